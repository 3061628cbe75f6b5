/*
 * Maps rows of the inno_keytype SQLite table to key-type objects and back, and also fills one from
 * a JSON entity. Rows come in through LoadFromCursor, reached from the cursor constructor or from
 * LoadFromDatabase, and go out through toContentValues inside SaveToDatabase. Before writing,
 * SaveToDatabase reads the stored row into a pristine copy, then tries an update keyed on LocalId
 * and falls back to an insert. The key-type id doubles as the LocalId primary key, so both columns
 * get the same string on every save. CreateTableIfMissing builds the table on first use, or adds
 * any absent columns later.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

//--------------------------------------------------------------------------------------------------
//		DatabaseTable class
//		cKeyType.java
//--------------------------------------------------------------------------------------------------
public class cKeyType extends aDatabaseTable
{
//----- private static constants ---------------------------------------------------------------
	private static final String TAG = "cKeyType";
	/**
	 * Web service version pair returned by getWSMajorVersion and getWSMinorVersion; both are zero
	 * here.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	/**
	 * Set by SaveToDatabase to the row as stored before the current save, or to null when no row
	 * with this LocalId exists yet.
	 */
	private cKeyType moPristineCopy = null;

//----- public static constants ----------------------------------------------------------------
	public static final String kNAME_OF_TABLE = "inno_keytype";
	
	/**
	 * Each column-name constant is paired with a SQL type constant, which CreateTableIfMissing
	 * uses both when creating the table and when adding a missing column.
	 */
	public static final String kNAME_OF_COL_Name = "inno_name";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	
	public static final String kNAME_OF_COL_Description = "inno_description";
	private static final String kTYPE_OF_COL_Description = "TEXT";
	
	public static final String kNAME_OF_COL_KeyTypeId = "inno_keytypeid";
	private static final String kTYPE_OF_COL_KeyTypeId = "VARCHAR(36)";
	
	public static final String kNAME_OF_COL_Statecode = "statecode";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	
//----- protected static constants -------------------------------------------------------------
	protected static final String[] kALL_COLS = {
		kNAME_OF_COL_KeyTypeId,
		kNAME_OF_COL_Name,
		kNAME_OF_COL_Description,
		kNAME_OF_COL_Statecode,
		"rowid _id"
	};
	
//----- private members ------------------------------------------------------------------------
	private UUID mguidKeyTypeId = UUID.randomUUID();
	/**
	 * May be null, and toContentValues then writes SQL NULL to the statecode column.
	 */
	public eStatecodeEnumerator Statecode = null;
	private String Name = null;
	private String Description = null;
		
	/**
	 * Holds the integer stored in the statecode column and a display name; UNKNOWN (-1) is the
	 * fallback for the two lookup methods below.
	 */
	public enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"),
		ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");
		
		private final int mintEnumID;
		private final String mstrName;
		
		eStatecodeEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}
		
		public int getEnumID() {
			return this.mintEnumID;
		}
		
		public String getEnumIdAsString() {
			return String.valueOf(this.mintEnumID);
		}
		
		public String getName() {
			return this.mstrName;
		}
		
		/**
		 * Convert numeric val to enum value
		 * @param intEnumID
		 * @return - Enum value or UNKNOWN if not found
		 */
		public static eStatecodeEnumerator getByEnumID(int intEnumID) {
			// Linear scan over the three values: getByEnumID(1) returns INACTIVE, and
			// getByEnumID(7) finds no match and returns UNKNOWN.
			for (eStatecodeEnumerator e : eStatecodeEnumerator.values()) {
				if (e.getEnumID() == intEnumID) return e;
			}
			return UNKNOWN;
		}
		
		/**
		 * Return enum value by name
		 * @param strName
		 * @return - Enum value or UNKNOWN if not found
		 */
		public static eStatecodeEnumerator getByName(String strName) {
			for (eStatecodeEnumerator e : eStatecodeEnumerator.values()) {
				// Case-sensitive match, so "Active" gives ACTIVE but "active" gives UNKNOWN; a
				// null name matches nothing and also gives UNKNOWN.
				if (e.getName().equals(strName)) return e;
			}
			return UNKNOWN;
		}		
		
		/**
		 * Unlike the lookups above, returns null rather than UNKNOWN when nothing matches, and
		 * accepts either the numeric id or the display name: "1" gives INACTIVE, "Inactive" fails
		 * the parse and then matches by name, "5" matches neither loop and gives null, and null or
		 * "" gives null at once.
		 */
		public static eStatecodeEnumerator parseOrNull(String strEnumIdOrName) {
			if (TextUtils.isEmpty(strEnumIdOrName)) return null;
			
			try {
				int intEnumId = Integer.parseInt(strEnumIdOrName);
				for (eStatecodeEnumerator e : eStatecodeEnumerator.values()) {
					if (e.getEnumID() == intEnumId) return e;
				}
			} catch (NumberFormatException e) {
				// Text that is not a number lands here and falls through to the name match below.
				e.printStackTrace();
			}
			
			for (eStatecodeEnumerator e : eStatecodeEnumerator.values()) {
				if (e.getName().equals(strEnumIdOrName)) return e;
			}
			
			return null;
		}
	}
	
//----- public API -----------------------------------------------------------------------------
    public static Uri DataUri (Context oContext)
    {
        // Content URI for this table, built by the provider from the table name.
        return cContentProvider.getUriFor( oContext, kNAME_OF_TABLE );
    }
    
//----- constructor ---------------------------------------------------------------------------
	public cKeyType ()
	{
		super();
	}
	
//----- accessors ------------------------------------------------------------------------------
    @Override
	public UUID getLocalId() {
		// The key-type id is also the local id, which SaveToDatabase, DeleteFromDatabase and
		// LoadFromDatabase match against LocalId.
		return this.mguidKeyTypeId;
	}
	
	public UUID getKeyTypeId() {
		return this.mguidKeyTypeId;
	}
	
	public String getName() {
		return this.Name;
	}
	
	/**
	 * Changing the id changes which row a later save or delete targets.
	 */
	public void setKeyTypeId(UUID value) {
		this.mguidKeyTypeId = value;
	}
	
//----- constructor ----------------------------------------------------------------------------
	//constructor
	public cKeyType (Cursor oCursor) throws ParseException
	{
		// this() runs the field initialisers, so the random id is then replaced by the cursor's
		// value, or by null.
		this();

		LoadFromCursor(oCursor);
	}

//----- data load/create -----------------------------------------------------------------------
    @Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		// Each column is read only if the cursor has it and it is not NULL; otherwise the field
		// becomes null, so a projection that leaves out a column clears that field.
		// UUID.fromString throws IllegalArgumentException on a malformed id.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_KeyTypeId) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyTypeId)))
			this.mguidKeyTypeId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyTypeId)));
		else
			this.mguidKeyTypeId = null;
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
			this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		else
			this.Name = null;
		
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Description) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description)))
			this.Description = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description));
		else
			this.Description = null;
		
		
		
		// An integer with no matching value maps to UNKNOWN; only a missing or NULL column yields
		// null.
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
			this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		else
			this.Statecode = null;
	}
	
    @Override
	public void SaveWithoutOperationQueue(Context oContext) throws Exception
	{
    	super.SaveWithoutOperationQueue(oContext);
	}

	//----- database access ---------------------------------------------------------------------
    @Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
		int intUpdated;
		long lngInserted;
		
		// Loads into a separate instance so this object's fields are not overwritten;
		// mguidKeyTypeId must be non-null here, because LoadFromDatabase calls toString on it.
		cKeyType oSavedVersion = new cKeyType();
		if (oSavedVersion.LoadFromDatabase(mguidKeyTypeId, oDatabase))
			this.moPristineCopy = oSavedVersion;
		else
			this.moPristineCopy = null;
		
		ContentValues oValues = this.toContentValues();

		// Zero rows updated means no row with this LocalId exists yet, so the values are inserted
		// instead. CONFLICT_IGNORE makes a constraint conflict also return 0, which sends the
		// values on to insertOrThrow.
		intUpdated = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[]{String.valueOf(this.mguidKeyTypeId)}, SQLiteDatabase.CONFLICT_IGNORE);
		if (intUpdated < 1)
		{
			// insertOrThrow raises an exception if the insert fails, and that exception propagates
			// out of this method.
			lngInserted = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
			if (lngInserted >= 0)
				return eSyncOperationType.INSERT;
			return eSyncOperationType.UNKNOWN;
		}
		else
		{
			return eSyncOperationType.UPDATE;
		}
	}

	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();
		// LocalId and inno_keytypeid are both written from the same UUID. Null fields are written
		// as explicit NULLs, so an update clears stored values instead of keeping them.
		if (this.mguidKeyTypeId == null)
			oValues.putNull("LocalId");
		else
			oValues.put("LocalId", this.mguidKeyTypeId.toString());
		if (this.mguidKeyTypeId == null)
			oValues.putNull(kNAME_OF_COL_KeyTypeId);
		else
			oValues.put(kNAME_OF_COL_KeyTypeId, this.mguidKeyTypeId.toString());
		if (this.Name == null)
			oValues.putNull(kNAME_OF_COL_Name);
		else
			oValues.put(kNAME_OF_COL_Name, this.Name);
		if (this.Description == null)
			oValues.putNull(kNAME_OF_COL_Description);
		else
			oValues.put(kNAME_OF_COL_Description, this.Description);
		if (this.Statecode == null)
			oValues.putNull(kNAME_OF_COL_Statecode);
		else
			oValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
		return oValues;	
	}
	
 	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
		int intDeleted;
	
		// True only if at least one row with this LocalId was removed.
		intDeleted = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(this.mguidKeyTypeId)});
		if (intDeleted > 0)
			return true;
		return false;
	}

 	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// Selects every column for the given LocalId; the overload below closes the cursor.
		return this.LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null));
	}

	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			// A null or empty cursor returns false. The finally block closes the cursor on every
			// path, including when LoadFromCursor throws.
			if ((oCursor == null) || (oCursor.getCount() == 0))
				return false;
			
			// Only the first row is read, and LocalId being the primary key allows at most one
			// match.
			oCursor.moveToFirst();
			if (oCursor.isAfterLast() == false)
			{
				//--- have one row in cursor, so load it into this object
				this.LoadFromCursor(oCursor);
				return true;
			}
			else
			{
				return false;
			}
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
		}		
	}
 	@Override
	public String[] getAllColumns()
	{
		// The list ends with rowid aliased as _id, the column name Android cursor adapters expect.
		return kALL_COLS;
	}
	
	@Override
	
	protected String getLogicalName() {
		// The table name also serves as the logical name.
		return kNAME_OF_TABLE;
	}

	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException,
			ParseException {
		// getString throws JSONException if "id" is absent. The statecode text goes through
		// parseOrNull, so an empty or unmatched value becomes null rather than UNKNOWN.
		this.mguidKeyTypeId = UUID.fromString(oEntity.getString("id"));
		this.Name = this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
		this.Description = this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Description);
		this.Statecode = eStatecodeEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
	}
	
    @Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull,
			int intMajorVersion, int intMinorVersion) {
		//no attributes are written for cKeyType
	}
	
	public static cKeyType Load(UUID guidLocalId, Context oContext) throws Exception
	{
		// Hands a blank instance to the database manager singleton to fill, and casts the result
		// back.
		return (cKeyType) cDatabaseManager.getInstance().Load(guidLocalId, new cKeyType(), oContext);
	}
	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		Cursor oCursor = null;
		StringBuilder sbSQL;
		try
		{
			// see if the table exists
				oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] {kNAME_OF_TABLE});
			
				// sqlite_master returns no row for this name when the table has not been created
				// yet.
				if ((oCursor == null) || (oCursor.getCount() == 0))
				{
					// table does not exist so create it
					if (oCursor != null)
					{
						// Closed and nulled here so that the finally block does not close it a
						// second time.
						oCursor.close();
						oCursor = null;
					}
					Log.d(TAG, "Table does not exist" );
					// Builds "CREATE TABLE inno_keytype (LocalId VARCHAR(36) PRIMARY KEY ,
					// inno_keytypeid VARCHAR(36), inno_name TEXT  , inno_description TEXT  ,
					// statecode INTEGER  )"; SQLite ignores the extra spaces.
					sbSQL = new StringBuilder();
					sbSQL.append("CREATE TABLE ");
					sbSQL.append(kNAME_OF_TABLE);
					sbSQL.append(" (");
					sbSQL.append("LocalId");
					sbSQL.append(" ");
					sbSQL.append("VARCHAR(36)");
					sbSQL.append(" PRIMARY KEY ");
					sbSQL.append(", ");
					sbSQL.append(kNAME_OF_COL_KeyTypeId);
					sbSQL.append(" ");
					sbSQL.append(kTYPE_OF_COL_KeyTypeId);
					sbSQL.append(", ");
					sbSQL.append(kNAME_OF_COL_Name);
					sbSQL.append(" ");
					sbSQL.append(kTYPE_OF_COL_Name);
					sbSQL.append(" ");
					
					sbSQL.append(" , ");
					
					sbSQL.append(kNAME_OF_COL_Description);
					sbSQL.append(" ");
					sbSQL.append(kTYPE_OF_COL_Description);
					sbSQL.append(" ");
					
					sbSQL.append(" , ");
					sbSQL.append(kNAME_OF_COL_Statecode);
					sbSQL.append(" ");
					sbSQL.append(kTYPE_OF_COL_Statecode);
					sbSQL.append(" ");
					sbSQL.append(" ");
					
					sbSQL.append(")");
					
					oDatabase.execSQL(sbSQL.toString());
				}
				else
				{
					oCursor.close();
					oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyTypeId, kTYPE_OF_COL_KeyTypeId);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Description, kTYPE_OF_COL_Description);	
						mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);			
					}
			}
		}
		finally
		{
			if (oCursor != null)
				oCursor.close();
			oCursor = null;
		}
	}
}
