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

public class cService extends aDatabaseTable {

	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;

	public final static String kNAME_OF_TABLE = "service";
	public final static String kNAME_OF_OBJECT = "";

	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	private static final String TAG = "cService";

	/**
	 * PRIVATE INCLUDED COLUMNS
	 * -------------------------------------------------
	 * Shadow members that store the original
	 * state of the object when loaded from the db,
	 * if the record is new and thus was not loaded
	 * from the db it will check for null to see if it is new.
	 */
	private cService moPristineCopy = null;

	/**
	 * INCLUDED COLUMNS
	 * -------------------------------------------------
	 */

	// POPULATED TABLE COLUMNS

	// COLUMN=name FIELD=Name
	public String Name = null;

	public static final String kNAME_OF_FLD_Name = "Name";


	public static final String kNAME_OF_COL_Name = "name";

	private static final String kTYPE_OF_COL_Name = "TEXT";


	// END BLOCK - POPULATED TABLE COLUMNS

	// COLUMN=serviceid FIELD=Serviceid
	private UUID mguidServiceid = null;

	public static final String kNAME_OF_FLD_Serviceid = "Serviceid";


	public static final String kNAME_OF_COL_Serviceid = "serviceid";

	private static final String kTYPE_OF_COL_Serviceid = "VARCHAR(36)";


	// --------------------------------------
	// The Serviceid column serves as the Local Id of the record

	// Implements the mandatory abstract getter for the primary field value
	public UUID getLocalId()
	{
		// The LocalId is the same as the Serviceid, this is the primary key for
		// the record
		return mguidServiceid;
	}

	// Public getter and setter for the Serviceid column
	public UUID getServiceid() {
		return mguidServiceid;
	}
	public void setServiceid(UUID pVal) {
		mguidServiceid = pVal;
	}


	// END BLOCK - INCLUDED COLUMNS







	// Specifies all the columns including rowid
	protected static final String[] kALL_COLS = { kNAME_OF_COL_Name, kNAME_OF_COL_Serviceid, "rowid _id"};

	public cService(){
		super();

		// Every new instance gets a fresh random UUID, so a record built in memory always has a
		// key before its first save.
		mguidServiceid = UUID.randomUUID();


	}


	public cService(Cursor oCursor) throws ParseException {
		this();
		this.LoadFromCursor(oCursor);
	}

	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1)
				&& (!oCursor.isNull(oCursor
						.getColumnIndexOrThrow(kNAME_OF_COL_Name)))) {
			Name = oCursor.getString(oCursor
					.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		} else {
			Name = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Serviceid) != -1)
				&& (!oCursor.isNull(oCursor
						.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid)))) {
			// UUID.fromString throws IllegalArgumentException on a malformed stored value, so a
			// corrupt serviceid aborts the whole load.
			mguidServiceid = UUID.fromString(oCursor.getString(oCursor
					.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid)));
		} else {
			// A missing or NULL serviceid leaves the local id null, replacing the random UUID
			// assigned by the constructor.
			mguidServiceid = null;
		}

	}

	// Insert or Update the items database record
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)
			throws ParseException {
		int oRecordsAffected = 0;
		// The previous row is read before writing so moPristineCopy holds the stored values;
		// EntityAttributesJSON then sends only fields that differ from it unless a full copy is
		// requested.
		cService oForOldValue = new cService();
		if (oForOldValue.LoadFromDatabase(mguidServiceid, oDatabase)) {
			// THIS WAS AN UPDATE
			this.moPristineCopy = oForOldValue;
		} else {
			// THIS IS A NEW RECORD
			this.moPristineCopy = null;
		}

		ContentValues oValues = toContentValues();

		// The WHERE clause matches the LocalId column, which toContentValues fills with the same
		// UUID string as serviceid, so the two columns must stay equal for updates and deletes to
		// find the row.
		oRecordsAffected = oDatabase.updateWithOnConflict(kNAME_OF_TABLE,
				oValues, "LocalId=?",
				new String[] { String.valueOf(mguidServiceid) },
				SQLiteDatabase.CONFLICT_IGNORE);
		// No row was updated, so the record is new and is inserted; insertOrThrow throws on a
		// constraint failure rather than returning -1, so UNKNOWN is reached only if it returns a
		// negative id without throwing.
		if (oRecordsAffected < 1) {
			// This will set the local id on the recordset as well (assigned
			// above)
			long intItemValue;
			intItemValue = oDatabase.insertOrThrow(kNAME_OF_TABLE, null,
					oValues);
			if (intItemValue >= 0) {
				return eSyncOperationType.INSERT;
			} else {
				return eSyncOperationType.UNKNOWN;
			}

		} else {
			return eSyncOperationType.UPDATE;
		}
	}

	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();
		if (mguidServiceid == null) {
			oValues.putNull("LocalId");
		} else {
			oValues.put("LocalId", mguidServiceid
					.toString());
		}
		if (Name == null) {
			oValues.putNull(kNAME_OF_COL_Name);
		} else {
			oValues.put(kNAME_OF_COL_Name, Name);
		}
		if (mguidServiceid == null) {
			oValues.putNull(kNAME_OF_COL_Serviceid);
		} else {
			oValues.put(kNAME_OF_COL_Serviceid, mguidServiceid.toString());
		}

		return oValues;
	}

	// The main delete based on LocalId
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		int intRows = 0;
		intRows = oDatabase.delete(kNAME_OF_TABLE, "LocalId"
				+ "=?", new String[] { String.valueOf(mguidServiceid) });
		return (intRows > 0);

	}

	// Loads the record based on the LocalId
	protected boolean LoadFromDatabase(UUID LocalId, SQLiteDatabase oDatabase)
			throws ParseException {
		Cursor oCursor = null;

		// Passing null for the columns selects every column, including LocalId, which
		// LoadFromCursor ignores.
		oCursor = oDatabase.query(kNAME_OF_TABLE, null,
				"LocalId=?",
				new String[] { String.valueOf(LocalId) }, null, null, null);

		return LoadFromDatabase(oCursor);
	}

	// Populates this item instance from the first row of the cursor,
	// closing the cursor afterwards
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {

		try {
			// An empty or null cursor reports no record; in every case the cursor is closed in the
			// finally block, so callers must not reuse it.
			if ((oCursor != null) && (oCursor.getCount() != 0)) {
				oCursor.moveToFirst();
				if (!oCursor.isAfterLast()) {
					LoadFromCursor(oCursor);
					return true;
				}

			}
			return false;

		} finally {
			if (oCursor != null) {
				oCursor.close();
			}
		}
	}



	public String[] getAllColumns() {
		return kALL_COLS;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException,ParseException {
		// The server entity's "id" becomes the local key, so a record loaded from the server keeps
		// the same identity locally; getString throws JSONException if "id" is absent.
		mguidServiceid = UUID.fromString(oEntity
				.getString("id"));
		Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);


	}

	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull,
			int intMajorVersion, int intMinorVersion) {
		// ATTRIBUTE FOR FIELD =  Name
		if (blnFull || (this.moPristineCopy == null)
				|| !mEqual(this.moPristineCopy.Name, this.Name)) {
			if (Name == null) {
				mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
			}
		}

		// BEGIN ENTITY UUID TAG for FIELD =  Serviceid
		if (blnFull
				|| (this.moPristineCopy == null)
				|| !mEqual(this.moPristineCopy.getServiceid(),
						this.getServiceid())) {
			// A null id is sent as the all-zero UUID string rather than as a JSON null, unlike
			// Name.
			if (getServiceid() == null) {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Serviceid,
						"00000000-0000-0000-0000-000000000000");
			} else {
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Serviceid,
						getServiceid().toString());
			}
		}

	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	// Used to create an instance on load
	public static cService Load(UUID guidLocalId, Context oContext)
			throws Exception {

		return (cService) cDatabaseManager.getInstance().Load(
				guidLocalId, new cService(), oContext);

	}

	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		Cursor oCursor = null;
		boolean blnExists = false;
		try {
			// Checks sqlite_master for the table name; any returned row means the table exists.
			oCursor = oDatabase
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
							new String[] { kNAME_OF_TABLE });
			if ((oCursor != null) && (oCursor.getCount() != 0)) {
				blnExists = true;
			}

		} finally {
			if (oCursor != null) {
				oCursor.close();
				oCursor = null;
			}
		}
		if (!blnExists) {
			Log.d(TAG, "Table does not exist");

			// We need to create the table as it does not exist
			String sbSQL = ("CREATE TABLE " + kNAME_OF_TABLE + " ("
					+ "LocalId VARCHAR(36) PRIMARY KEY , "
					+ kNAME_OF_COL_Serviceid + " "
					+ kTYPE_OF_COL_Serviceid  + ", " + kNAME_OF_COL_Name
					+ " " + kTYPE_OF_COL_Name + " " + " )");
			oDatabase.execSQL(sbSQL);
		} else {
			// We need to check that the columns have been created
			try {
				oCursor = oDatabase.rawQuery("PRAGMA table_info("
						+ kNAME_OF_TABLE + ")", null);
				if ((oCursor != null) && (oCursor.getCount() > 0)) {

					// COLUMN to Field  = Name
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE,
							kNAME_OF_COL_Name, kTYPE_OF_COL_Name);

					// COLUMN to Field  = Serviceid
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE,
							kNAME_OF_COL_Serviceid, kTYPE_OF_COL_Serviceid);

				}
			} finally {
				if (oCursor != null) {
					oCursor.close();
					oCursor = null;
				}
			}
		}
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}


}
