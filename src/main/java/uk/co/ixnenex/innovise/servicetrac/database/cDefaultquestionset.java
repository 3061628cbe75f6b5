/*
 * Maps rows of the SQLite table inno_defaultquestionset to objects holding three UUIDs: the
 * record's own id and references to a question set and a service. Objects are filled from a
 * Cursor, from a JSON entity or by id, and are written back or deleted by the LocalId key.
 * SaveToDatabase keeps the row as it stood before the write in moPristineCopy, and
 * EntityAttributesJSON later compares against it, so calling save before serialising limits the
 * JSON to changed attributes. CreateTableIfMissing builds the table, or passes the existing column
 * list along for each data column.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * This object relates to data stored in the database table 'inno_defaultquestionset'.
 */
public class cDefaultquestionset extends aDatabaseTable
{

	private static final String TAG = "cDefaultquestionset";
	
	public static final String kNAME_OF_TABLE = "inno_defaultquestionset";
	public static final String kNAME_OF_OBJECT = "";
	/**
	 * The COL names serve both as SQLite column names and as attribute names in the JSON written
	 * by EntityAttributesJSON.
	 */
	public static final String kNAME_OF_COL_Defaultquestionsetid = "inno_defaultquestionsetid";
	public static final String kNAME_OF_FLD_Defaultquestionsetid = "Defaultquestionsetid";
	public static final String kNAME_OF_COL_Questionset = "inno_questionset";
	public static final String kNAME_OF_FLD_Questionset = "Questionset";
	public static final String kNAME_OF_COL_Service = "inno_service";
	public static final String kNAME_OF_FLD_Service = "Service";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";

	private static final String kTYPE_OF_COL_Defaultquestionsetid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Questionset = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Service = "VARCHAR(36)";

	/**
	 * Row as it was stored just before the last SaveToDatabase; null means no stored row was found
	 * or no save has happened, which makes EntityAttributesJSON write every attribute.
	 */
	private cDefaultquestionset moPristineCopy = null;

	/**
	 * Content URI for this table, built by the content provider from the table name.
	 */
	public static Uri DataUri(Context oContext)
	{
		return cContentProvider.getUriFor(oContext, cDefaultquestionset.kNAME_OF_TABLE);
	}

	/**
	 * Projection returned by getAllColumns; it exposes SQLite's implicit rowid under the name _id
	 * and does not list LocalId.
	 */
	protected static final String[] kALL_COLS = new String[] {
		kNAME_OF_COL_Defaultquestionsetid, kNAME_OF_COL_Questionset, kNAME_OF_COL_Service, "rowid _id" };
	/**
	 * A new object gets a random id, so it has a key before its first save; LoadFromCursor
	 * replaces it and can set it to null.
	 */
	private UUID	mguidDefaultquestionsetid = UUID.randomUUID();
	public UUID	Questionset = null;
	public UUID	Service = null;
	public cDefaultquestionset() 
	{
		// Nothing
	}

	@Override
	public UUID getLocalId()
	{
		return mguidDefaultquestionsetid;
	}

	public UUID getDefaultquestionsetid()
	{
		return mguidDefaultquestionsetid;
	}

	public void setDefaultquestionsetid(UUID value)
	{
		mguidDefaultquestionsetid = value;
	}

	/**
	 * Reads the cursor's current row, so the caller must position the cursor first.
	 */
	public cDefaultquestionset(Cursor oCursor) throws ParseException {
		this();
		LoadFromCursor(oCursor);
	}
	/**
	 * Load a cDefaultquestionset object from a Cursor.
	 * 
	 * @param oCursor The Cursor containing rows from 'inno_defaultquestionset'.
	 * @throws ParseException
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
 		// Each column is read only if the cursor's projection has it and it is not NULL; otherwise
 		// the field becomes null, including the id. Text that is not a valid UUID makes
 		// UUID.fromString throw IllegalArgumentException.
 		if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultquestionsetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionsetid)))
			mguidDefaultquestionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionsetid)));
		else
			mguidDefaultquestionsetid = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_Questionset) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionset)))
			Questionset = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionset)));
		else
			Questionset = null;

		if (oCursor.getColumnIndex(kNAME_OF_COL_Service) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Service)))
			Service = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Service)));
		else
			Service = null;

	}

	/**
	 * Write the cDefaultquestionset object to the local database.
	 * 
	 * @param oDatabase The SQLiteDatabase to write the cDefaultquestionset to.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
		// The stored version must be loaded before the write below, or the pristine copy would
		// already hold the new values.
		cDefaultquestionset	oDatabaseVersion = new cDefaultquestionset();
		if (oDatabaseVersion.LoadFromDatabase(mguidDefaultquestionsetid, oDatabase))
			moPristineCopy = oDatabaseVersion;
		else
			moPristineCopy = null;
	
		ContentValues	oValues = toContentValues();
		// Tries an update by LocalId first; if fewer than one row is affected (no matching row, or
		// a conflict skipped by CONFLICT_IGNORE), it inserts instead. For example, a new object
		// whose id is not stored updates 0 rows, is inserted, and INSERT is returned.
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[] { String.valueOf(mguidDefaultquestionsetid) },
				SQLiteDatabase.CONFLICT_IGNORE) < 1)
		{
			// insertOrThrow raises SQLException on failure; a negative row id is reported as
			// UNKNOWN.
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues) >= 0)
				return eSyncOperationType.INSERT;
			else
				return eSyncOperationType.UNKNOWN;
		}
		else
			return eSyncOperationType.UPDATE;
	}
	
	protected ContentValues toContentValues() 
	{
		ContentValues	oValues = new ContentValues();
		  
		// The id is written both to LocalId and to inno_defaultquestionsetid, so the key and the
		// id column stay equal after each save.
		if (mguidDefaultquestionsetid == null)
			oValues.putNull("LocalId");
		else
			oValues.put("LocalId", mguidDefaultquestionsetid.toString());
		if (mguidDefaultquestionsetid == null)
			oValues.putNull(kNAME_OF_COL_Defaultquestionsetid);
		else
			oValues.put(kNAME_OF_COL_Defaultquestionsetid, mguidDefaultquestionsetid.toString());
			if (Questionset == null)
				oValues.putNull(kNAME_OF_COL_Questionset);
			else
				oValues.put(kNAME_OF_COL_Questionset, Questionset.toString());
			if (Service == null)
				oValues.putNull(kNAME_OF_COL_Service);
			else
				oValues.put(kNAME_OF_COL_Service, Service.toString());
		return oValues;
	}
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{
		// True only when at least one row with this LocalId was removed.
		return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?",
				new String[] { String.valueOf(mguidDefaultquestionsetid) }) > 0);
	}
	/**
	 * Load the cDefaultquestionset object by primary key.
	 * 
	 * @param guidMyLocalId The Guid that is the local primary key of the cDefaultquestionset object to load.
	 * @param oDatabase A SQLiteDatabase that that the data is in.
	 * 
	 * @return Returns true if the cDefaultquestionset was loaded or false if it wasn't.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidMyLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		// Queries every column for the key; a null guidMyLocalId throws NullPointerException at
		// toString.
		return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?",
				new String[] { guidMyLocalId.toString() }, null, null, null));
	}
	
	/**
	 * Takes ownership of the cursor and closes it on every path. Only the first row is loaded, and
	 * a null or empty cursor gives false.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			if (oCursor != null && oCursor.getCount() != 0)
			{
				oCursor.moveToFirst();
				if (oCursor.isAfterLast() == false)
				{
					LoadFromCursor(oCursor);
					oCursor.close();
					// Nulled after closing so the finally block does not close it again.
					oCursor = null;
					return true;
				}
			}
			return false;
		}
		finally 
		{
			if (oCursor != null)
				oCursor.close();
		}
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	@Override
	protected int getWSMajorVersion()
	{
		return WS_VERSION_MAJOR;
	}

	@Override
	protected int getWSMinorVersion()
	{
		return WS_VERSION_MINOR;
	}

	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	/**
	 * Oldest web service version, 4.5, that receives these attributes: EntityAttributesJSON writes
	 * nothing for 4.4, but writes for 4.5 or 5.0.
	 */
	private static final int WS_VERSION_MAJOR = 4;
	private static final int WS_VERSION_MINOR = 5;
	
 	/**
	 * Create a cDefaultquestionset from a JSON entity
	 * @param oEntity JSON entity to populate the cDefaultquestionset from
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// The "id" value is required; getString throws JSONException when it is missing, while the
		// two references are read through mGetAttributeValueUUID.
		mguidDefaultquestionsetid = UUID.fromString(oEntity.getString("id"));
		Questionset = mGetAttributeValueUUID(oEntity, "inno_questionset");
		Service = mGetAttributeValueUUID(oEntity, "inno_service");
	}
	
	/**
	 * Write appropriate attributes (in JSON format) of the cDefaultquestionset object out to a StringBuilder 
	 * @param sbJSON The StringBuilder to write client formatted attributes of the cDefaultquestionset object out to. 
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnForceAttributes, int intMajorVersion, int intMinorVersion)
	{

		// Write attributes for the property Defaultquestionsetid
		if ((blnForceAttributes || moPristineCopy == null || !mEqual(moPristineCopy.getDefaultquestionsetid(), getDefaultquestionsetid())) &&
				(intMajorVersion > WS_VERSION_MAJOR ||
				(intMajorVersion == WS_VERSION_MAJOR && intMinorVersion >= WS_VERSION_MINOR)))
		{
			// Reached when attributes are forced, no pristine copy exists, or the id differs from
			// the stored one. A null id is written as a fixed placeholder string, not through
			// mJsonFormatAttrNULL.
			if (getDefaultquestionsetid() == null)
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Defaultquestionsetid, "00000000-0000-0000-0000-000000000000");
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Defaultquestionsetid, getDefaultquestionsetid().toString());
		}

		// Write attributes for the property Questionset
		if ((blnForceAttributes || moPristineCopy == null || !mEqual(moPristineCopy.Questionset, Questionset)) &&
				(intMajorVersion > WS_VERSION_MAJOR ||
				(intMajorVersion == WS_VERSION_MAJOR && intMinorVersion >= WS_VERSION_MINOR)))
		{
			// A set reference is written as an entity reference with logical name
			// inno_questionset; a null one is written as an explicit null attribute.
			if (Questionset == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Questionset);
			else
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Questionset, Questionset.toString(), "inno_questionset");
		}

		// Write attributes for the property Service
		if ((blnForceAttributes || moPristineCopy == null || !mEqual(moPristineCopy.Service, Service)) &&
				(intMajorVersion > WS_VERSION_MAJOR ||
				(intMajorVersion == WS_VERSION_MAJOR && intMinorVersion >= WS_VERSION_MINOR)))
		{
			// The service reference uses the logical name "service", not the column name
			// inno_service.
			if (Service == null)
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Service);
			else
				mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Service, Service.toString(), "service");
		}
		
	}

	/**
	 * Delegates to the cDatabaseManager singleton, passing a blank instance to fill, and casts the
	 * result back to this type.
	 */
	public static cDefaultquestionset Load(UUID guid, Context oContext) throws Exception
	{
		return (cDefaultquestionset)cDatabaseManager.getInstance().Load(guid, new cDefaultquestionset(), oContext);
	}

	/**
	 * Create the database table for cDefaultquestionset object if it doesn't already exist.
	 * @param oDatabase The SQLiteDatabase to create the table in.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		Cursor oCursor = null;
		try
		{
			// Checks sqlite_master for a table with this exact name; the name is passed as a bound
			// parameter.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
					new String[] { kNAME_OF_TABLE });

			if (oCursor == null || oCursor.getCount() == 0)
			{
				Log.d(TAG, "Table does not exist");
				if (oCursor != null)
				{
					oCursor.close();
					oCursor = null;
				}
				// LocalId is the primary key; each data column is VARCHAR(36), the length of a
				// UUID's text form.
				oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY , " +
					kNAME_OF_COL_Defaultquestionsetid + " " + kTYPE_OF_COL_Defaultquestionsetid + ", " +
					kNAME_OF_COL_Questionset + " " + kTYPE_OF_COL_Questionset + "  , " +
					kNAME_OF_COL_Service + " " + kTYPE_OF_COL_Service + "  " +
						 ")");
			}
			else
			{
				// Table exists so add any missing columns
				oCursor.close();
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0)
				{
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Defaultquestionsetid, kTYPE_OF_COL_Defaultquestionsetid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionset, kTYPE_OF_COL_Questionset);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Service, kTYPE_OF_COL_Service);
				 }
			}
		}
		finally
		{
			// Closes whichever cursor is still open, including when execSQL or a column call
			// throws.
			if (oCursor != null)
				oCursor.close();
		}
	}

}
