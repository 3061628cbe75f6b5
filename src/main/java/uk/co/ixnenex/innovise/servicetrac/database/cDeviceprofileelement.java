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
 * Row object for the inno_deviceprofileelement table, keyed locally by LocalId, which always holds
 * the same UUID as the inno_deviceprofileelementid column.
 */
public class cDeviceprofileelement extends aDatabaseTable {

    // Logging tag
    private final static String TAG = "cDeviceprofileelement";

    /** The content provider Uri of this table */
    public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext,kNAME_OF_TABLE); }

    /** Workflow server major object version */
    private final static int kWEBSERVICE_MAJOR_VERSION = 4;

    /** Workflow server minor object version */
    private final static int kWEBSERVICE_MINOR_VERSION = 5;

    /** Dynamics entity name */
    public final static String kNAME_OF_OBJECT = "";

    /** Dynamics table/entity name */
    public final static String kNAME_OF_TABLE = "inno_deviceprofileelement";

    /** XML (SOAP) full name of the EntityCollection group element, for serialise and de-serialise */
    public final static String kXML_GROUP_ELEMENT_NAME = "s"; /* Plural */

    /** XML (SOAP) full name of the Entity element, for serialise and de-serialise, when used inside the group element */
    public final static String kXML_ELEMENT_NAME = ""; /* Singular */

    /** Generated code local name for all fields and attributes */
    public final static String kNAME_OF_FLD_Deviceprofileelementid = "Deviceprofileelementid";
    public final static String kNAME_OF_FLD_Deviceprofileuniqueid = "Deviceprofileuniqueid";
    public final static String kNAME_OF_FLD_Name = "Name";
    public final static String kNAME_OF_FLD_Value = "Value";

    /** Generated code table column names for all fields and attributes */
    public final static String kNAME_OF_COL_Deviceprofileelementid = "inno_deviceprofileelementid";
    public final static String kNAME_OF_COL_Deviceprofileuniqueid = "inno_deviceprofileuniqueid";
    public final static String kNAME_OF_COL_Name = "inno_name";
    public final static String kNAME_OF_COL_Value = "inno_value";

    /** Copy of the record as held in the database before the last save operation */
    private cDeviceprofileelement moPristineCopy = null;

	/** Member variable for Deviceprofileelement field */
	private UUID mguidDeviceprofileelementid;

	/** Deviceprofileuniqueid attribute */
	public Integer Deviceprofileuniqueid = null;

	/** Name attribute */
	public String Name = null;

	/** Value attribute */
	public String Value = null;

	/** Base method to obtain unique identifier */
	@Override
	public UUID getLocalId() {
        return mguidDeviceprofileelementid;
    }

    /** Method to obtain Deviceprofileelementid field */
	public UUID getDeviceprofileelementid() {
        return mguidDeviceprofileelementid;
	}

    /** Method to set Deviceprofileelementid field */
	public void setDeviceprofileelementid(UUID guidValue) {
        mguidDeviceprofileelementid = guidValue;
	}

	// class constructor
	public cDeviceprofileelement(){
        // The no-argument constructor assigns a random UUID, so every new object already has a key
        // before anything is saved; loading from a cursor or JSON then overwrites it.
        super();

        // This needs to be here, as this uniquely defines the new record in Android's world
        this.mguidDeviceprofileelementid = UUID.randomUUID();
	}

	/** Constructor with cursor - reads values from the cursor */
	public cDeviceprofileelement(Cursor oCursor) throws ParseException {
		// Runs the random-UUID constructor first, then LoadFromCursor replaces the id, or clears
		// it to null when the id column is missing or null.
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

        if (oCursor.getColumnIndex("inno_deviceprofileelementid") != -1  && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_deviceprofileelementid"))) {
            // found this column in the cursor, which is populated (not null)
            this.setDeviceprofileelementid(UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow("inno_deviceprofileelementid"))));
        } else {
            // A missing or null id column leaves the object with a null id rather than the random
            // one from the constructor, and toContentValues then writes a null LocalId.
            this.setDeviceprofileelementid(null);
        }

        // Each column is read only when it is present in the cursor and not null; otherwise the
        // field is reset to null, so a narrow projection clears fields it does not carry.
        if (oCursor.getColumnIndex("inno_deviceprofileuniqueid") != -1  && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_deviceprofileuniqueid"))) {
            // found this column in the cursor, which is populated (not null)
            this.Deviceprofileuniqueid = oCursor.getInt(oCursor.getColumnIndexOrThrow("inno_deviceprofileuniqueid"));
        } else {
            this.Deviceprofileuniqueid = null;
        }

        if (oCursor.getColumnIndex("inno_name") != -1  && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_name"))) {
            // found this column in the cursor, which is populated (not null)
            this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_name"));
        } else {
            this.Name = null;
        }

        if (oCursor.getColumnIndex("inno_value") != -1  && !oCursor.isNull(oCursor.getColumnIndexOrThrow("inno_value"))) {
            // found this column in the cursor, which is populated (not null)
            this.Value = oCursor.getString(oCursor.getColumnIndexOrThrow("inno_value"));
        } else {
            this.Value = null;
        }
    }

    /** Base method to save content to database */
    @Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDb) throws ParseException {
        // First retrieve a pristine copy of the content as currently held in the database
        cDeviceprofileelement oPristine = new cDeviceprofileelement();
        // Keeps the row as it stood before this save, so EntityAttributesJSON can send only the
        // attributes that differ from it; with no stored row, every attribute counts as changed.
        if (oPristine.LoadFromDatabase(this.mguidDeviceprofileelementid, oDb)){
            // Record was found, so this was prior content.
            moPristineCopy = oPristine;
        } else {
            // Record not found, so there is no pristine copy
            moPristineCopy = null;
        }

        // Write to database
        ContentValues oContentValues = toContentValues();

        // try update
        int intRows = oDb.updateWithOnConflict(kNAME_OF_TABLE,oContentValues, "LocalId=?",new String[]{String.valueOf(this.mguidDeviceprofileelementid)},SQLiteDatabase.CONFLICT_IGNORE);

        // No row has this LocalId, so the row is inserted; insertOrThrow raises on a constraint
        // failure instead of returning -1.
        if(intRows<1){
            //update failed, so now try the insert
            long inInternalRecordId = oDb.insertOrThrow(kNAME_OF_TABLE,null,oContentValues);
            // insertOrThrow returns the new rowid, which is zero or greater on success.
            if(inInternalRecordId >= 0){
                return eSyncOperationType.INSERT;
            }

            return eSyncOperationType.UNKNOWN;

        } else {
            return eSyncOperationType.UPDATE;
        }
	}

	/**
	 * LocalId and the id column are filled from the same UUID, so the local key and the id sent to
	 * the server stay identical.
	 */
	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();

		if(this.mguidDeviceprofileelementid == null){
			oValues.putNull("LocalId");
		} else {
			oValues.put("LocalId", this.mguidDeviceprofileelementid.toString());
		}
		
		if(this.mguidDeviceprofileelementid == null){
			oValues.putNull(kNAME_OF_COL_Deviceprofileelementid);
		} else {
			oValues.put(kNAME_OF_COL_Deviceprofileelementid, this.mguidDeviceprofileelementid.toString());
		}
		
		// Null fields are written as explicit NULLs so that an update clears values the object no
		// longer has.
		if(this.Deviceprofileuniqueid == null){
			oValues.putNull(kNAME_OF_COL_Deviceprofileuniqueid);
		} else {
			oValues.put(kNAME_OF_COL_Deviceprofileuniqueid, this.Deviceprofileuniqueid);
		}
		
		if(this.Name == null){
			oValues.putNull(kNAME_OF_COL_Name);
		} else {
			oValues.put(kNAME_OF_COL_Name, this.Name);
		}
		
		if(this.Value == null){
			oValues.putNull(kNAME_OF_COL_Value);
		} else {
			oValues.put(kNAME_OF_COL_Value, this.Value);
		}
		
		return oValues;
	}

	/** Base method to delete record from database */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDb) {
		// Deletes by LocalId; returns true only when at least one row was removed.
		int intRows = oDb.delete(kNAME_OF_TABLE,
                "LocalId=?",
                new String[]{String.valueOf(this.mguidDeviceprofileelementid)});
		return intRows>0;
	}

	/** Base method to load record from database */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDb) throws ParseException {
		// Run a query on the local Id (this should return only a single record)
		Cursor oCursor = oDb.query(kNAME_OF_TABLE, null,
                "LocalId=?",
				new String[]{guidLocalId.toString()}, null, null, null);
		
		// The cursor overload closes the cursor in every case.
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
		// Returns false for a null or empty cursor; only the first row is read when several match.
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
		// Throws JSONException when "id" is absent and IllegalArgumentException when it is not a
		// UUID string.
		mguidDeviceprofileelementid = UUID.fromString(oJsonObject.getString("id"));
		
		this.Deviceprofileuniqueid = mGetAttributeValueInt(oJsonObject, "inno_deviceprofileuniqueid");
		
		this.Name = mGetAttributeValueString(oJsonObject, "inno_name");
		
		this.Value = mGetAttributeValueString(oJsonObject, "inno_value");
		
	}

    /** Base method to provide Entity Attributes JSON content for Create and Update messages */
    @Override
    public void EntityAttributesJSON(StringBuilder sbRequest, boolean blnCompletePayload, int inRemoteVersionMajor, int inRemoteVersionMinor) {

        // Uniqueidentifier must be included in record, so that the server knows the actual id to use
        if (blnCompletePayload || moPristineCopy == null || !mEqual(moPristineCopy.getDeviceprofileelementid(),this.getDeviceprofileelementid())) {
            // Field and therefore attribute has changed (or general sync request)
            if (inRemoteVersionMajor > cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION ||
                    (inRemoteVersionMajor == cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION &&
                            inRemoteVersionMinor >= cDeviceprofileelement.kWEBSERVICE_MINOR_VERSION)) {
                // State supported at targeted remote version
                if (getDeviceprofileelementid() == null) { // has no pkid value
                    // Server must generate the primary key if not provided
                    mJsonFormatAttr(sbRequest, cDeviceprofileelement.kNAME_OF_COL_Deviceprofileelementid, "00000000-0000-0000-0000-000000000000");
                } else {
                    // A null id is sent as the all-zero UUID so that the server assigns the key
                    // itself.
                    mJsonFormatAttr(sbRequest, cDeviceprofileelement.kNAME_OF_COL_Deviceprofileelementid, getDeviceprofileelementid().toString());
                }
            }
        }

        // Each attribute is written when a complete payload is asked for, when there is no
        // pristine copy, or when its value differs from that copy; it is also written only when
        // the remote version is 4.5 or later, for example 4.5 or 5.0 but not 4.4.
        if (blnCompletePayload || moPristineCopy == null || !mEqual(moPristineCopy.Deviceprofileuniqueid,this.Deviceprofileuniqueid)) {
            // Field and therefore attribute has changed (or general sync request)
            if (inRemoteVersionMajor > cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION || (inRemoteVersionMajor == cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION && inRemoteVersionMinor >= cDeviceprofileelement.kWEBSERVICE_MINOR_VERSION)) {
                // State supported at targeted remote version
                mJsonFormatNumberAttr(sbRequest, kNAME_OF_COL_Deviceprofileuniqueid, String.valueOf(this.Deviceprofileuniqueid));
            }
        }

        if (blnCompletePayload || moPristineCopy == null || !mEqual(moPristineCopy.Name,this.Name)) {
            // Field and therefore attribute has changed (or general sync request)
            if (inRemoteVersionMajor > cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION || (inRemoteVersionMajor == cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION && inRemoteVersionMinor >= cDeviceprofileelement.kWEBSERVICE_MINOR_VERSION)) {
                // State supported at targeted remote version
                if (this.Name == null) {
                    // Strings that are null are sent as explicit JSON nulls, so the server clears
                    // the field instead of keeping its old value.
                    mJsonFormatAttrNULL(sbRequest, kNAME_OF_COL_Name);
                } else {
                    mJsonFormatAttr(sbRequest, kNAME_OF_COL_Name, this.Name);
                }
            }
        }

        if (blnCompletePayload || moPristineCopy == null || !mEqual(moPristineCopy.Value,this.Value)) {
            // Field and therefore attribute has changed (or general sync request)
            if (inRemoteVersionMajor > cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION || (inRemoteVersionMajor == cDeviceprofileelement.kWEBSERVICE_MAJOR_VERSION && inRemoteVersionMinor >= cDeviceprofileelement.kWEBSERVICE_MINOR_VERSION)) {
                // State supported at targeted remote version
                if (this.Value == null) {
                    mJsonFormatAttrNULL(sbRequest, kNAME_OF_COL_Value);
                } else {
                    mJsonFormatAttr(sbRequest, kNAME_OF_COL_Value, this.Value);
                }
            }
        }

    }

	/** Static method to create new instance, load, and return if loaded */
	public static cDeviceprofileelement Load(UUID guidLocalId, Context oContext) throws Exception {
        cDatabaseManager oDatabaseManager = cDatabaseManager.getInstance();
        // Passes in a fresh instance for the manager to fill; its random UUID gets replaced when
        // the load succeeds.
        return (cDeviceprofileelement)oDatabaseManager.Load(guidLocalId, new cDeviceprofileelement(), oContext);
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
			
			// A null or empty sqlite_master result means the table does not exist yet, so it is
			// created with every current column.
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
                            ", " + kNAME_OF_COL_Deviceprofileelementid + " " + kTYPE_OF_COL_Deviceprofileelementid + // this is not the local id for this record on this device, but rather the remote object id for this record
                            ", " + kNAME_OF_COL_Deviceprofileuniqueid + " " + kTYPE_OF_COL_Deviceprofileuniqueid + " " +
                            ", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " " +
                            ", " + kNAME_OF_COL_Value + " " + kTYPE_OF_COL_Value + " " +
                            " )"
                );

			} else {
				// - table does exist ***********************************************************
				oCursor.close();

				// Add any columns that were added to the later version of the table
				oCursor = oDb.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE  + ")", null);   // All columns returned - no selection argument required
				// When the table already exists, columns added since it was created are appended
				// from table_info; columns that are already there are left untouched.
				if (oCursor != null && oCursor.getCount() > 0) {
						// Table exists and has columns

						// Add new columns below
						mCreateColumnIfMissing(oDb, oCursor, kNAME_OF_TABLE,kNAME_OF_COL_Deviceprofileelementid,kTYPE_OF_COL_Deviceprofileelementid);
						// Every column added to the CREATE statement also needs a call here, or
						// devices that already have the table never get that column.
						mCreateColumnIfMissing(oDb, oCursor, kNAME_OF_TABLE,kNAME_OF_COL_Deviceprofileuniqueid,kTYPE_OF_COL_Deviceprofileuniqueid);
						mCreateColumnIfMissing(oDb, oCursor, kNAME_OF_TABLE,kNAME_OF_COL_Name,kTYPE_OF_COL_Name);
						mCreateColumnIfMissing(oDb, oCursor, kNAME_OF_TABLE,kNAME_OF_COL_Value,kTYPE_OF_COL_Value);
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
	private final static String kTYPE_OF_COL_Deviceprofileelementid = "VARCHAR(36)";
	private final static String kTYPE_OF_COL_Deviceprofileuniqueid = "INTEGER";
	private final static String kTYPE_OF_COL_Name = "TEXT";
	private final static String kTYPE_OF_COL_Value = "TEXT";
	
	/** Fixed string constants for columns names list - always required */
	protected final static String[] kALL_COLS = {
				kNAME_OF_COL_Deviceprofileelementid,
				kNAME_OF_COL_Deviceprofileuniqueid,
				kNAME_OF_COL_Name,
				kNAME_OF_COL_Value,
                "rowid _id"};
	
}
