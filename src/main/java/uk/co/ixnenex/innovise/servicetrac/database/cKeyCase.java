/*
 * Maps key case records between the inno_keycase SQLite table, a JSON entity and this object.
 * LoadFromCursor and LoadFromEntity fill the fields, and toContentValues turns them back into a
 * row. SaveToDatabase first snapshots any stored row as the pristine copy, then updates by LocalId
 * and inserts only when no row matched. CreateTableIfMissing builds the table, or adds any absent
 * columns to an existing one. The state code is stored as an integer through the nested enum.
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

public class cKeyCase extends aDatabaseTable
{

	public static final String kNAME_OF_COL_KeyCaseId = "inno_keycaseid";
	public static final String kNAME_OF_COL_Name = "inno_name";
	public static final String kNAME_OF_COL_Description = "inno_description";
	public static final String kNAME_OF_COL_Statecode = "statecode";

	public static final String kNAME_OF_TABLE = "inno_keycase";

	private static final String TAG = "cKeyCase";

	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	private static final String kTYPE_OF_COL_KeyCaseId = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	private static final String kTYPE_OF_COL_Description = "TEXT";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";

	/**
	 * Exposes SQLite's implicit rowid under the name _id, the column name that Android cursor
	 * adapters look for.
	 */
	protected static final String[] kALL_COLS = { kNAME_OF_COL_KeyCaseId, kNAME_OF_COL_Name, kNAME_OF_COL_Description, kNAME_OF_COL_Statecode, "rowid _id" };


	public static Uri DataUri(Context oContext)
	{
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	/**
	 * Null if this instance is fresh from the database, or a copy of what was in the database
	 * before this instance was updated.
	 */
	private cKeyCase moPristineCopy = null;

	/**
	 * Serves as both the record id and the local id returned by getLocalId, so it is also the
	 * LocalId primary key of the row.
	 */
	private UUID mguidKeyCaseId;

	public eStatecodeEnumerator Statecode;

	private String Name;

	private String Description;

	@Override
    public UUID getLocalId() { return mguidKeyCaseId; };

	public UUID getKeyCaseId() { return mguidKeyCaseId; }

	public void setKeyCaseId(UUID value) { mguidKeyCaseId = value; }


    public cKeyCase()
    {
		// A new instance gets a random id at once, and LoadFromCursor or LoadFromEntity later
		// overwrite it.
		this.mguidKeyCaseId = UUID.randomUUID();
		this.Statecode = null;
		this.Name = null;
		this.Description = null;
    }

    public cKeyCase(Cursor oCursor) throws ParseException
    {
        this();
        LoadFromCursor(oCursor);
    }

	@Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		// Each column is treated the same way: if the cursor lacks the column or holds SQL NULL,
		// the field becomes null. A narrow projection therefore clears fields, including the
		// constructor's random id.
		if(oCursor.getColumnIndex(kNAME_OF_COL_KeyCaseId)==-1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)))
		{
			mguidKeyCaseId = null;
		}
		else
		{
			mguidKeyCaseId = java.util.UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyCaseId)));
		}
		if(oCursor.getColumnIndex(kNAME_OF_COL_Name)==-1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
		{
			Name = null;
		}
		else
		{
			Name = (oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)));
		}
		if(oCursor.getColumnIndex(kNAME_OF_COL_Description)==-1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description)))
		{
			Description = null;
		}
		else
		{
			Description = (oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description)));
		}
		if(oCursor.getColumnIndex(kNAME_OF_COL_Statecode)==-1 || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
		{
			Statecode = null;
		}
		else
		{
			// An integer that matches no enum id becomes UNKNOWN rather than null, so a stored 5
			// reads back as UNKNOWN.
			Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		}
	} 

    @Override
    public void SaveWithoutOperationQueue(Context oContext) throws Exception
    {
        super.SaveWithoutOperationQueue(oContext);
    }

    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
	{
		// The stored row is read into a separate instance before writing, so moPristineCopy holds
		// the old values, or null when no row exists yet. mguidKeyCaseId must be non-null here,
		// because LoadFromDatabase calls toString on it.
		cKeyCase oPristineCopy = new cKeyCase();

		if (oPristineCopy.LoadFromDatabase(mguidKeyCaseId, oDatabase))
			this.moPristineCopy = oPristineCopy;
		else
			this.moPristineCopy = null;

		ContentValues oCV = toContentValues();

		// A return of 0 means no row has this LocalId, and the insert below then creates one.
		int rowCount = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oCV, "LocalId=?", new String[] { String.valueOf(mguidKeyCaseId) }, SQLiteDatabase.CONFLICT_IGNORE);
		
		if (rowCount >= 1)
		{
			return eSyncOperationType.UPDATE;
		}
		else
		{
			// insertOrThrow raises SQLException on failure instead of returning -1.
			long rowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oCV);
			if (rowId >= 0)
			{
				return eSyncOperationType.INSERT;
			}
			else
			{
				return eSyncOperationType.UNKNOWN;
			}
		}
	} 

    protected ContentValues toContentValues()
	{
		ContentValues oCV = new ContentValues();

		if (mguidKeyCaseId == null)
		{
			// LocalId and inno_keycaseid are both filled from the same UUID string, so the primary
			// key and the id column always hold equal values.
			oCV.putNull("LocalId");
		}
		else
		{
			oCV.put("LocalId", mguidKeyCaseId.toString());
		}
		if (mguidKeyCaseId == null)
		{
			oCV.putNull(kNAME_OF_COL_KeyCaseId);
		}
		else
		{
			oCV.put(kNAME_OF_COL_KeyCaseId, mguidKeyCaseId.toString());
		}
		if (Name == null)
		{
			oCV.putNull(kNAME_OF_COL_Name);
		}
		else
		{
			oCV.put(kNAME_OF_COL_Name, Name);
		}
		if (Description == null)
		{
			oCV.putNull(kNAME_OF_COL_Description);
		}
		else
		{
			oCV.put(kNAME_OF_COL_Description, Description);
		}
		if (Statecode == null)
		{
			oCV.putNull(kNAME_OF_COL_Statecode);
		}
		else
		{
			// The enum is stored by its numeric id, so INACTIVE is written as 1.
			oCV.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		}
		return oCV;
    } 

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
	{ 
		// Returns true if at least one row with this LocalId was removed.
		int rowCount = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidKeyCaseId) });

		return (rowCount > 0);
    } 

    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null));
    } 

    /**
     * Reads only the first row, and closes the cursor on every path, including when LoadFromCursor
     * throws, so callers must not use the cursor afterwards.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			if (oCursor != null && oCursor.getCount() != 0)
			{
				oCursor.moveToFirst();

				if (!oCursor.isAfterLast())
				{

					LoadFromCursor(oCursor);

					return true;

				} 

			} 

			return false;

		}
		finally
		{
			if (oCursor != null)
			{
				oCursor.close();
			}
		}
    } 

    @Override
    public String[] getAllColumns()
	{
		return kALL_COLS;
    } 

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
	{
		// Throws JSONException if "id" is absent and IllegalArgumentException if it is not a valid
		// UUID string.
		mguidKeyCaseId = java.util.UUID.fromString(oEntity.getString("id"));
		Name = (mGetAttributeValueString(oEntity, kNAME_OF_COL_Name));
		Description = (mGetAttributeValueString(oEntity, kNAME_OF_COL_Description));
		// parseOrNull accepts either the numeric id or the display name, and yields null for an
		// empty or unmatched value.
		Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
    } 

    @Override
    protected String getLogicalName()
	{
		return kNAME_OF_TABLE;
    } 

    @Override
    protected int getWSMajorVersion()
	{
		return kWEBSERVICE_MAJOR_VERSION;
    } 

    @Override
    protected int getWSMinorVersion()
	{
		return kWEBSERVICE_MINOR_VERSION;
    } 

    public static cKeyCase Load(UUID guidLocalId, Context oContext) throws Exception
	{
		cDatabaseManager oDBM = cDatabaseManager.getInstance();
		// The fresh instance is the target the manager loads into, and the cast assumes the same
		// type comes back.
		return (cKeyCase) oDBM.Load(guidLocalId, new cKeyCase(), oContext);
    } 

    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
	} 



	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		Cursor oCursor = null;

		try
		{
			// sqlite_master lists every table, so zero rows means inno_keycase has not been
			// created.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE });

			if(oCursor == null || oCursor.getCount() == 0)
			{
				Log.d(TAG, "Table does not exist");
				if(oCursor != null) oCursor.close();
				oCursor = null;
				// LocalId is the primary key, and the other column names and types come from the
				// constants, so a new column needs both a constant and a line here.
				oDatabase.execSQL(
					"CREATE TABLE " + kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY " + 
					", " + kNAME_OF_COL_KeyCaseId + " " + kTYPE_OF_COL_KeyCaseId +
					", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " "+
					", " + kNAME_OF_COL_Description + " " + kTYPE_OF_COL_Description + " "+
					", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " +
					")");
			}
			else
			{
				oCursor.close();
				oCursor = null;
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0)
				{
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyCaseId, kTYPE_OF_COL_KeyCaseId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Description, kTYPE_OF_COL_Description);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
				}
			}
		}
		finally
		{
			// The branches above set oCursor to null after closing it, so this close only covers
			// the cursor still open, or one left open by an exception.
			if(oCursor != null) oCursor.close();
		}
	}

	/**
	 * Pairs each state with a numeric id used in the database and a display name. UNKNOWN (-1) is
	 * the fallback for lookups that match nothing.
	 */
	public enum eStatecodeEnumerator
	{
		UNKNOWN(-1, "Unknown"),
		ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");

		private final int mintEnumID;
		private final String mstrName;

		private eStatecodeEnumerator(int intEnumID, String strName)
		{
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		/**
		 * Never returns null, because an unmatched id falls through to UNKNOWN.
		 */
		public static eStatecodeEnumerator getByEnumID(int intEnumID)
		{
			for(eStatecodeEnumerator eItem : values())
			{
				if(eItem.getEnumID() == intEnumID)
				{
					return eItem;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Uses a case-sensitive exact match, so "active" returns UNKNOWN while "Active" returns
		 * ACTIVE.
		 */
		public static eStatecodeEnumerator getByName(String strName)
		{
			for(eStatecodeEnumerator eItem : values())
			{
				if(eItem.getName().equals(strName))
				{
					return eItem;
				}
			}
			return UNKNOWN;
		}

		/**
		 * Unlike the getters, this returns null rather than UNKNOWN when nothing matches. For
		 * example, "1" gives INACTIVE, "-1" gives UNKNOWN, "7" parses but matches no id or name
		 * and gives null, and null or "" gives null.
		 */
		public static eStatecodeEnumerator parseOrNull(String strValue)
		{
			if(TextUtils.isEmpty(strValue))
			{
				return null;
			}

			int intPos = -1;
			try
			{
				intPos = Integer.parseInt(strValue);
				for(eStatecodeEnumerator eItem : values())
				{
					if(eItem.getEnumID() == intPos)
					{
						return eItem;
					}
				}
			}
			catch(NumberFormatException oEx)
			{
				// A non-numeric value such as "Active" lands here after its stack trace is
				// printed, then is tried against the names below.
				oEx.printStackTrace();
			}
			for(eStatecodeEnumerator eItem : values())
			{
				if(eItem.getName().equals(strValue))
				{
					return eItem;
				}
			}
			return null;
		}
	}
}
