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
 * Row object for the inno_failureset table; its only column is the id, which matches LocalId.
 */
public class cFailureset extends aDatabaseTable {

    // Logging tag
    private final static String TAG = "cFailureset";

    /** The content provider Uri of this table */
    public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext,kNAME_OF_TABLE); }

    /** Workflow server major object version */
    private final static int kWEBSERVICE_MAJOR_VERSION = 0;

    /** Workflow server minor object version */
    private final static int kWEBSERVICE_MINOR_VERSION = 0;

    /** Dynamics entity name */
    public final static String kNAME_OF_OBJECT = "";

    /** Dynamics table/entity name */
    public final static String kNAME_OF_TABLE = "inno_failureset";

    /** XML (SOAP) full name of the EntityCollection group element, for serialise and de-serialise */
    public final static String kXML_GROUP_ELEMENT_NAME = "s"; /* Plural */

    /** XML (SOAP) full name of the Entity element, for serialise and de-serialise, when used inside the group element */
    public final static String kXML_ELEMENT_NAME = ""; /* Singular */

    /** Generated code local name for all fields and attributes */
    public final static String kNAME_OF_FLD_Failuresetid = "Failuresetid";

    /** Generated code table column names for all fields and attributes */
    public final static String kNAME_OF_COL_Failuresetid = "inno_failuresetid";

    /** Copy of the record as held in the database before the last save operation */
    private cFailureset moPristineCopy = null;

	/** Member variable for Failureset field */
	private UUID mguidFailuresetid;

	/** Base method to obtain unique identifier */
	@Override
	public UUID getLocalId() {
        return mguidFailuresetid;
    }

    /** Method to obtain Failuresetid field */
	public UUID getFailuresetid() {
        return mguidFailuresetid;
	}

    /** Method to set Failuresetid field */
	public void setFailuresetid(UUID guidValue) {
        mguidFailuresetid = guidValue;
	}

	// class constructor
	public cFailureset(){
        // Gives every new object a random UUID as its key before anything else is loaded into it.
        super();

        // This needs to be here, as this uniquely defines the new record in Android's world
        this.mguidFailuresetid = UUID.randomUUID();
	}

	/** Constructor with cursor - reads values from the cursor */
	public cFailureset(Cursor oCursor) throws ParseException {
		this();
		this.LoadFromCursor(oCursor); // This reads values from the cursor
	}

	/** Read row object using cursor */
	@Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // Notes:
        // -------------------------------------------------------------------------
        // getColumnIndex is used here, rather than getColumnIndexOrThrow so that column that are NOT in the
        // cursor can be accepted without error.
        // getColumnIndex=-1 means the column is not in the cursor.

        if (oCursor.getColumnIndex("inno_failuresetid") != -1  && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_failuresetid"))) {
            // found this column in the cursor, which is populated (not null)
            this.setFailuresetid(UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_failuresetid"))));
        } else {
            // A missing or null id column clears the id, and toContentValues then writes a null
            // LocalId.
            this.setFailuresetid(null);
        }
    }

    /** Base method to save content to database */
    @Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDb) throws ParseException {
        // First retrieve a pristine copy of the content as currently held in the database
        cFailureset oPristine = new cFailureset();
        // Keeps the stored row from before this save, so that the id is sent only when it differs;
        // with no stored row the id is always sent.
        if (oPristine.LoadFromDatabase(this.mguidFailuresetid, oDb)){
            // Record was found, so this was prior content.
            moPristineCopy = oPristine;
        } else {
            // Record not found, so there is no pristine copy
            moPristineCopy = null;
        }

        // Write to database
        ContentValues oContentValues = toContentValues();

        // try update
        int intRows = oDb.updateWithOnConflict(kNAME_OF_TABLE,oContentValues, "LocalId=?",new String[]{String.valueOf(this.mguidFailuresetid)},SQLiteDatabase.CONFLICT_IGNORE);

        // When no row has this LocalId, fall back to an insert; insertOrThrow raises on a conflict
        // rather than returning -1.
        if(intRows<1){
            //update failed, so now try the insert
            long inInternalRecordId = oDb.insertOrThrow(kNAME_OF_TABLE,null,oContentValues);
            if(inInternalRecordId >= 0){
                return eSyncOperationType.INSERT;
            }

            return eSyncOperationType.UNKNOWN;

        } else {
            return eSyncOperationType.UPDATE;
        }
	}

	/**
	 * LocalId and inno_failuresetid are written from the same UUID.
	 */
	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();

		if(this.mguidFailuresetid == null){
			oValues.putNull("LocalId");
		} else {
			oValues.put("LocalId", this.mguidFailuresetid.toString());
		}
		
		if(this.mguidFailuresetid == null){
			oValues.putNull(kNAME_OF_COL_Failuresetid);
		} else {
			oValues.put(kNAME_OF_COL_Failuresetid, this.mguidFailuresetid.toString());
		}
		
		return oValues;
	}

	/** Base method to delete record from database */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDb) {
		// Returns true only when a row with this LocalId was deleted.
		int intRows = oDb.delete(kNAME_OF_TABLE,
                "LocalId=?",
                new String[]{String.valueOf(this.mguidFailuresetid)});
		return intRows>0;
	}

	/** Base method to load record from database */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDb) throws ParseException {
		// Run a query on the local Id (this should return only a single record)
		Cursor oCursor = oDb.query(kNAME_OF_TABLE, null,
                "LocalId=?",
				new String[]{guidLocalId.toString()}, null, null, null);
		
		// The cursor overload closes the cursor on every path.
		return this.LoadFromDatabase(oCursor);
	}

    /**
     * Base method to load record from database
     * @param oCursor This is the cursor "on entry".  It will only contain one record;
     *                the record to be found for this object.
     *                it is responsibility on this method to move to this record,
     *                load it and close the cursor.
     * @return Returns true if the record was found
     * @throws ParseException
     */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		// Returns false for a null or empty cursor; when several rows match, only the first is
		// read.
		boolean blnReturn = false;
        try{
            if(oCursor != null){
                if(oCursor.getCount() != 0) {
                    // oCursor result set not empty -> record exists
                    oCursor.moveToFirst();  //There should only be one row, but move to the first row.

                    // Copy the values of the cursor to this object
                    if(!oCursor.isAfterLast()){
                        // Still something to read!
                        this.LoadFromCursor(oCursor);
                        blnReturn = true;
                    }
                }
            }
        }
        finally {
            if (oCursor != null) {
                // No longer required, and therefore close the cursor to release resources
                oCursor.close();
            }
        }

        // Returns false if no match found
		return blnReturn;
	}

	// Returns All Columns String Array
	@Override
	public String[] getAllColumns()	{
		return kALL_COLS;
	}

	/** Base method to fill object from jsonObject */
	@Override
	protected void LoadFromEntity(JSONObject oJsonObject) throws JSONException, ParseException {
		// Throws when "id" is absent or is not a valid UUID string.
		mguidFailuresetid = UUID.fromString(oJsonObject.getString("id"));
		
	}

    /** Base method to provide Entity Attributes JSON content for Create and Update messages */
    @Override
    public void EntityAttributesJSON(StringBuilder sbRequest, boolean blnCompletePayload, int inRemoteVersionMajor, int inRemoteVersionMinor) {

        // Uniqueidentifier must be included in record, so that the server knows the actual id to use
        if (blnCompletePayload || moPristineCopy == null || !mEqual(moPristineCopy.getFailuresetid(),this.getFailuresetid())) {
            // Field and therefore attribute has changed (or general sync request)
            if (getFailuresetid() == null) { // has no pkid value
                // Server must generate the primary key if not provided
                mJsonFormatAttr(sbRequest, cFailureset.kNAME_OF_COL_Failuresetid, "00000000-0000-0000-0000-000000000000");
            } else {
                // A null id is sent as the all-zero UUID so that the server generates the key.
                mJsonFormatAttr(sbRequest, cFailureset.kNAME_OF_COL_Failuresetid, getFailuresetid().toString());
            }
        }

    }

	/** Static method to create new instance, load, and return if loaded */
	public static cFailureset Load(UUID guidLocalId, Context oContext) throws Exception {
        cDatabaseManager oDatabaseManager = cDatabaseManager.getInstance();
        return (cFailureset)oDatabaseManager.Load(guidLocalId, new cFailureset(), oContext);
	}

	/**
	 * Static method to create this table in the database and add missing columns
	 * @param oDb Database reference to the SQLite database
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDb) {
		Cursor oCursor = null;
		try {

			// Run a query to determine if the table exists at all (get a list of names that match the provided tablename)
			oCursor = oDb.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",new String[]{kNAME_OF_TABLE});
			
			// A null or empty result means the table is absent, so it is created with LocalId as
			// the primary key.
			if (oCursor == null || oCursor.getCount() == 0 ) {	
				// - table does not exist ***********************************************************
				Log.d(TAG, "Table does not exist");

				if (oCursor != null) {
					oCursor.close();
				}

				// Create the table here
				oDb.execSQL(
                        "CREATE TABLE " + kNAME_OF_TABLE + " (" +
                               "LocalId VARCHAR(36) PRIMARY KEY " +
                            ", " + kNAME_OF_COL_Failuresetid + " " + kTYPE_OF_COL_Failuresetid + // this is not the local id for this record on this device, but rather the remote object id for this record
                            ")"
                );

			} else {
				// - table does exist ***********************************************************
				oCursor.close();

				// Add any columns that were added to the later version of the table
				oCursor = oDb.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE  + ")", null);   // All columns returned - no selection argument required
				// On an existing table, each current column is added only if table_info does not
				// already list it.
				if (oCursor != null && oCursor.getCount() > 0) {
						// Table exists and has columns

						// Add new columns below
						mCreateColumnIfMissing(oDb, oCursor, kNAME_OF_TABLE,kNAME_OF_COL_Failuresetid,kTYPE_OF_COL_Failuresetid);
				}
				
			}
		}

		finally {
			// Release resources
			if (oCursor != null) {
				oCursor.close();
			}
		}		
	}

	/** Base method to obtain name of database logical table name */
	@Override
	protected String getLogicalName(){
		return kNAME_OF_TABLE;
	}

	/** Base method to obtain workflow server object major version */
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	/** Base method to obtain workflow server object minor version */
	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}
	
	/** Fixed string constants for column creation types */
	private final static String kTYPE_OF_COL_Failuresetid = "VARCHAR(36)";
	
	/** Fixed string constants for columns names list - always required */
	protected final static String[] kALL_COLS = {
				kNAME_OF_COL_Failuresetid,
                "rowid _id"};
	
}
