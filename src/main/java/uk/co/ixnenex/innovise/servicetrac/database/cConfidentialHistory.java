/*
 * Maps one row of the inno_confidentialhistory SQLite table to an object, and moves that record
 * between a cursor, the local database and the web service's JSON. Rows are keyed by a LocalId
 * column that holds the same GUID as the record's own id column, and every save, delete and load
 * matches on that column. SaveToDatabase first reads the stored row into a pristine copy and then
 * updates the row or inserts a new one. EntityAttributesJSON later compares the fields with that
 * copy, so it can send only the attributes that changed. CreateTableIfMissing builds the table
 * when it is absent; when the table already exists, it passes each column to
 * mCreateColumnIfMissing.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

// Provides a database interface for table inno_confidentialhistory.
public class cConfidentialHistory extends aDatabaseTable
{

    /** TAG to use for logging */
    private static final String  TAG                                 = "cConfidentialhistory";


    /** Constants for the database table columns (logical names) */
    public static final String   kNAME_OF_TABLE                      = "inno_confidentialhistory";
    /**
     * These column names are the same strings used as attribute keys in LoadFromEntity and
     * EntityAttributesJSON, so the local columns and the service attributes line up one to one.
     */
    public static final String   kNAME_OF_COL_Confidentialhistoryid  = "inno_confidentialhistoryid";
    public static final String   kNAME_OF_COL_Name                   = "inno_name";
    public static final String   kNAME_OF_COL_Overriddencreatedon    = "overriddencreatedon";
    public static final String   kNAME_OF_COL_Details                = "inno_details";
    public static final String   kNAME_OF_COL_Locationid             = "inno_locationid";
    public static final String   kNAME_OF_COL_Mobiledeviceid         = "inno_mobiledeviceid";
    public static final String   kNAME_OF_COL_Userid                 = "inno_userid";

    /** Constants for the field names */
    public static final String   kNAME_OF_FLD_Name                   = "Name";
    public static final String   kNAME_OF_FLD_Overriddencreatedon    = "Overriddencreatedon";

    /** Constants for the database table columns types (logical names) */
    private static final String  kTYPE_OF_COL_Confidentialhistoryid = "VARCHAR(36)";
    /**
     * SQL type fragments spliced directly into the CREATE TABLE statement and into the
     * mCreateColumnIfMissing calls, so each value must be a valid SQLite column type.
     */
    private static final String  kTYPE_OF_COL_Name                   = "TEXT";
    private static final String  kTYPE_OF_COL_Overriddencreatedon    = "NUMERIC";
    private static final String  kTYPE_OF_COL_Details                = "TEXT";
    private static final String  kTYPE_OF_COL_Locationid             = "VARCHAR(36)";
    private static final String  kTYPE_OF_COL_Mobiledeviceid         = "VARCHAR(36)";
    /**
     * Despite its name, this type is the one given to the inno_userid column, both when the table
     * is created and when the column is checked.
     */
    private static final String  kTYPE_OF_COL_Userdeviceid           = "VARCHAR(36)";


    /**
     * Projection of every stored column; "rowid _id" exposes SQLite's implicit rowid under the
     * alias _id.
     */
    protected static final String[]    kALL_COLS                        = new String[] {
            kNAME_OF_COL_Confidentialhistoryid, kNAME_OF_COL_Name, kNAME_OF_COL_Overriddencreatedon, kNAME_OF_COL_Details,
            kNAME_OF_COL_Locationid, kNAME_OF_COL_Mobiledeviceid, kNAME_OF_COL_Userid, "rowid _id" };

    /** Constants for the webservice (logical names) */
    public static final String   kNAME_OF_OBJECT                     = "";

    /**
     * Together with the minor version, this is the lowest service version that receives
     * attributes: EntityAttributesJSON writes nothing for any version below 19.1.
     */
    private static final int     kWEBSERVICE_MAJOR_VERSION           = 19;
    private static final int     kWEBSERVICE_MINOR_VERSION           = 1;
    public static final String   kXML_ELEMENT_NAME                   = "";
    public static final String   kXML_GROUP_ELEMENT_NAME             = "s";

    /** Static method to obtain content provider URI for the relevant records in this table */
    public static Uri DataUri( Context oContext )
    {
        // The URI is looked up by table name, so it follows kNAME_OF_TABLE.
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    /**
     * Snapshot of the row as it was stored before the last SaveToDatabase. It is null before any
     * save, and also when no row with this id existed; in both cases EntityAttributesJSON treats
     * every attribute as changed.
     */
    private cConfidentialHistory moPristineCopy = null;


    /** Fields containing the API data */
    public String                Details                             = null;
    /**
     * Stored locally as the text produced by mDateToString and read back with mStringToDate, but
     * sent to the service in the format produced by mDateToStringISO_Z.
     */
    public Date                  Overriddencreatedon                 = null;
    public String                Name                                = null;
    public UUID                  MobileDeviceId                      = null;
    public UUID                  UserId                              = null;
    public UUID                  LocationId                          = null;



    /** Field holding the local id */
    private UUID                 mguidConfidentialhistoryid          = UUID.randomUUID(); // Assign a new ID up front


    /** Constructor */
    public cConfidentialHistory()
    {
        // empty
    }


    /** ********************* **
     *  Support for LOCAL ID   *
     *  ********************* */
    @Override
    public UUID getLocalId()
    {
        // The local id and the primary key getter return the same field, so LocalId and
        // inno_confidentialhistoryid always hold the same value in rows written by
        // toContentValues.
        return mguidConfidentialhistoryid;
    }


    /** ********************************
     *  GETTER for primary key field   *
     *  ******************************* */
    public UUID getConfidentialhistoryid()
    {
        return mguidConfidentialhistoryid;
    }


    /** ********************************
     *  SETTER for primary key field   *
     *  ******************************* */
    public void setConfidentialhistoryidid( UUID value )
    {
        // Changing the id also changes which LocalId later saves and deletes match. If this is set
        // after a save, the next SaveToDatabase updates no row and inserts a new one.
        mguidConfidentialhistoryid = value;
    }



    /** Constructor - the values are populated from the specified cursor
     *
     * @param cursor
     * @throws ParseException
     */
    public cConfidentialHistory( Cursor cursor ) throws ParseException
    {
        // this() assigns a random id, but LoadFromCursor replaces it, and sets it to null when the
        // cursor lacks the id column or holds NULL there.
        this();
        LoadFromCursor(cursor);
    }



    /** Utility method that populates the fields from the cursor - it is assumed
     *  that this has been retrieved by query to the relevant database table
     * @param cursor
     * @throws ParseException
     */
    @Override
    public void LoadFromCursor( Cursor cursor ) throws ParseException
    {
        // Check whether each column exists in the cursor (and only populate the field if it does)
        if ((cursor.getColumnIndex(kNAME_OF_COL_Confidentialhistoryid) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Confidentialhistoryid))) {
            // UUID.fromString throws IllegalArgumentException on text that is not a GUID, and that
            // exception is not a ParseException.
            mguidConfidentialhistoryid = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Confidentialhistoryid)));
        }
        else {
            mguidConfidentialhistoryid = null;
        }

        // Each field is reset to null when its column is absent or NULL, so reloading into an
        // existing instance never leaves stale values behind.
        if ((cursor.getColumnIndex(kNAME_OF_COL_Name) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
            Name = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        }
        else {
            Name = null;
        }

        if ((cursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon))) {
            // A date string that mStringToDate cannot parse surfaces as the ParseException
            // declared on this method.
            Overriddencreatedon = mStringToDate(cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        }
        else {
            Overriddencreatedon = null;
        }

        if ((cursor.getColumnIndex(kNAME_OF_COL_Details) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Details))) {
            Details = cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Details));
        }
        else {
            Details = null;
        }

        if ((cursor.getColumnIndex(kNAME_OF_COL_Locationid) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid))) {
            LocationId = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationid)));
        }
        else {
            LocationId = null;
        }

        if ((cursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceid) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid))) {
            MobileDeviceId = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)));
        }
        else {
            MobileDeviceId = null;
        }

        if ((cursor.getColumnIndex(kNAME_OF_COL_Userid) != -1) && !cursor.isNull(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Userid))) {
            UserId = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(kNAME_OF_COL_Userid)));
        }
        else {
            UserId = null;
        }
    }



    /** ***********************
     *  Protected methods  *
     *  *********************** */
    @Override
    protected eSyncOperationType SaveToDatabase( SQLiteDatabase oDatabase ) throws ParseException
    {
        // Load any existing values (if there are any) so that we can track changes
        cConfidentialHistory oOldValues = new cConfidentialHistory();
        // The stored row is loaded into a separate instance, keyed by this object's id, so the
        // unsaved field values on this object are not overwritten.
        boolean blnSuccess = oOldValues.LoadFromDatabase(mguidConfidentialhistoryid, oDatabase);
        // The snapshot is taken before the write, so it records the values as they were before
        // this save.
        moPristineCopy = (blnSuccess) ? oOldValues : null;


        ContentValues values = toContentValues();
        // Update is tried first and matched on LocalId. CONFLICT_IGNORE makes a constraint
        // conflict report zero rows here, which sends control on to the insert path.
        int rows = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, values, "LocalId=?",
                new String[] { String.valueOf(this.mguidConfidentialhistoryid) }, SQLiteDatabase.CONFLICT_IGNORE);
        // Zero rows updated means no row had this LocalId, so the record is new.
        if (rows < 1) {

            // insertOrThrow raises SQLException on failure instead of returning -1.
            long rowid = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, values);

            if (rowid >= 0) {
                return eSyncOperationType.INSERT;
            }
            else {
                return eSyncOperationType.UNKNOWN;
            }
        }
        else {
            return eSyncOperationType.UPDATE;
        }
    }

    /**
     * Builds one value for every column, writing NULL explicitly for null fields, so an update
     * clears columns rather than leaving their old values. UUIDs and the date are written as
     * strings.
     */
    protected ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // The id is written twice: once as LocalId, the table's primary key, and once as the
        // entity's own id column.
        if (this.mguidConfidentialhistoryid == null) {
            values.putNull("LocalId");
        }
        else {
            values.put("LocalId", this.mguidConfidentialhistoryid.toString());
        }
        if (this.mguidConfidentialhistoryid == null) {
            values.putNull(kNAME_OF_COL_Confidentialhistoryid);
        }
        else {
            values.put(kNAME_OF_COL_Confidentialhistoryid, this.mguidConfidentialhistoryid.toString());
        }


        if (this.Name == null) {
            values.putNull(kNAME_OF_COL_Name);
        }
        else {
            values.put(kNAME_OF_COL_Name, this.Name);
        }

        if (this.Overriddencreatedon == null) {
            values.putNull(kNAME_OF_COL_Overriddencreatedon);
        }
        else {
            values.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(this.Overriddencreatedon));
        }

        if (this.Details == null) {
            values.putNull(kNAME_OF_COL_Details);
        }
        else {
            values.put(kNAME_OF_COL_Details, this.Details);
        }


        if (this.LocationId == null) {
            values.putNull(kNAME_OF_COL_Locationid);
        }
        else {
            values.put(kNAME_OF_COL_Locationid, this.LocationId.toString());
        }

        if (this.MobileDeviceId == null) {
            values.putNull(kNAME_OF_COL_Mobiledeviceid);
        }
        else {
            values.put(kNAME_OF_COL_Mobiledeviceid, this.MobileDeviceId.toString());
        }

        if (this.UserId == null) {
            values.putNull(kNAME_OF_COL_Userid);
        }
        else {
            values.put(kNAME_OF_COL_Userid, this.UserId.toString());
        }

        return values;
    }

    @Override
    protected boolean DeleteFromDatabase( SQLiteDatabase oDatabase )
    {
        // The delete matches on LocalId. A result of false means no row carried this id, for
        // example a record that was never saved.
        int intRowsDeleted = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidConfidentialhistoryid) });

        return intRowsDeleted > 0;
    }

    @Override
    protected boolean LoadFromDatabase( UUID guidLocalId, SQLiteDatabase database ) throws ParseException
    {
        // The cursor is closed by LoadFromDatabase(Cursor)
        Cursor oCursor = database.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null);
        // The overload below closes the cursor on every path, including when LoadFromCursor
        // throws.
        return LoadFromDatabase(oCursor);
    }

    protected boolean LoadFromDatabase( Cursor oCursor ) throws ParseException
    {
        try {
            // A null or empty result returns false and leaves this object's fields untouched.
            if ((oCursor != null) && (oCursor.getCount() != 0)) {

                oCursor.moveToFirst();
                if (oCursor.isAfterLast() == false) {

                    LoadFromCursor(oCursor);
                    oCursor.close();
                    return true;
                }
            }
        }
        finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }

        return false;

    }


    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#getAllColumns()
     */
    @Override
    public String[] getAllColumns()
    {
        return kALL_COLS;
    }



    /** ***********************
     *  Support for REMOTE ID   *
     *  *********************** */

    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#LoadFromEntity(org.json.JSONObject)
     */
    @Override
    protected void LoadFromEntity( JSONObject oEntity ) throws JSONException, ParseException
    {
        // getString throws JSONException when "id" is missing, and the value must parse as a GUID.
        // The service id becomes the local id, so a record downloaded again maps onto the same
        // LocalId row.
        mguidConfidentialhistoryid = UUID.fromString(oEntity.getString("id"));
        Name = mGetAttributeValueString(oEntity, "inno_name");
        Overriddencreatedon = mGetAttributeValueDate(oEntity, "overriddencreatedon");
        Details = mGetAttributeValueString(oEntity, "inno_details");
        LocationId = mGetAttributeValueUUID(oEntity, "inno_locationid");
        MobileDeviceId = mGetAttributeValueUUID(oEntity, "inno_mobiledeviceid");
        UserId = mGetAttributeValueUUID(oEntity, "inno_userid");
    }


    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#EntityAttributesJSON(java.lang.StringBuilder, boolean, int, int)
     */
    @Override
    public void EntityAttributesJSON( StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion )
    {
        // The version gate, worked through: 19.0 fails both tests and writes nothing; 19.1 passes
        // the second test; 20.0 passes the first test whatever its minor version.
        if ((intMajorVersion > kWEBSERVICE_MAJOR_VERSION) || ((intMajorVersion == kWEBSERVICE_MAJOR_VERSION) && (intMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
            
            // Each attribute is written when blnFull is set, when there is no pristine copy, or
            // when mEqual reports a difference. For example, if the stored Name was "A" and is now
            // "B" while the other fields are unchanged, a non-full call writes only inno_name.
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.getConfidentialhistoryid(), this.getConfidentialhistoryid()) == false)) {
                if (this.getConfidentialhistoryid() == null) {
                    // Unlike the other attributes, a null id is not written with
                    // mJsonFormatAttrNULL; a fixed GUID string is written instead.
                    mJsonFormatAttr(sbJSON, "inno_confidentialhistoryid", "00000000-0000-0000-0000-000000000000");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_confidentialhistoryid", this.getConfidentialhistoryid().toString());
                }
            }


            
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.Name, this.Name) == false)) {
                if (this.Name == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_name");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_name", this.Name);
                }
            }


            
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.Overriddencreatedon, this.Overriddencreatedon) == false)) {
                if (this.Overriddencreatedon == null) {
                    mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
                }
                else {
                    // Dates go out through mDateToStringISO_Z, which differs from the
                    // mDateToString format used for the local column.
                    mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(this.Overriddencreatedon));
                }
            }


            
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.Details, this.Details) == false)) {
                if (this.Details == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_details");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_details", this.Details);
                }
            }


            
            // Lookup fields are sent as entity references that name their target entity, and as a
            // plain null attribute when they are unset.
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.LocationId, this.LocationId) == false)) {
                if (this.LocationId == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_locationid");
                }
                else {
                    mJsonFormatEntityRef(sbJSON, "inno_locationid", this.LocationId.toString(), "inno_location");
                }
            }


            
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.MobileDeviceId, this.MobileDeviceId) == false)) {
                if (this.MobileDeviceId == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_mobiledeviceid");
                }
                else {
                    mJsonFormatEntityRef(sbJSON, "inno_mobiledeviceid", this.MobileDeviceId.toString(), "inno_mobiledevice");
                }
            }


            
            if (blnFull || (this.moPristineCopy == null) || (mEqual(this.moPristineCopy.UserId, this.UserId) == false)) {
                if (this.UserId == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_userid");
                }
                else {
                    // The user lookup points at the systemuser entity, not an inno_ entity.
                    mJsonFormatEntityRef(sbJSON, "inno_userid", this.UserId.toString(), "systemuser");
                }
            }

        }


    }


    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#getLogicalName()
     */
    @Override
    protected String getLogicalName()
    {
        // The table name doubles as the entity's logical name.
        return kNAME_OF_TABLE;
    }



    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#getWSMajorVersion()
     */
    @Override
    protected int getWSMajorVersion()
    {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    /* (non-Javadoc)
     * @see uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable#getWSMinorVersion()
     */
    @Override
    protected int getWSMinorVersion()
    {
        return kWEBSERVICE_MINOR_VERSION;
    }


    /** ***********************
     *  Static methods       *
     *  *********************** */

    /** Method to load database fields into an instance of the cConfidentialHistory object
     * @param oLocalId
     * @param oContext
     * @return cConfidentialHistory
     * @throws Exception
     */
    public static cConfidentialHistory Load( UUID oLocalId, Context oContext ) throws Exception
    {
        cDatabaseManager oDatabaseManager = cDatabaseManager.getInstance();
        // The database manager fills a fresh instance, and its result is cast back to this type.
        return (cConfidentialHistory) oDatabaseManager.Load(oLocalId, new cConfidentialHistory(), oContext);
    }



    /** Method is called by the database manager to "Create Table If Missing"
     * @param oDatabase
     */
    protected static void CreateTableIfMissing( SQLiteDatabase oDatabase )
    {
        Cursor oCursor = null;
        try {
            // Check if the table already exists...
            oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE });
            try {
                // A null or empty result means the table is absent, so it is created with LocalId
                // as its primary key followed by the seven entity columns.
                if ((oCursor == null) || (oCursor.getCount() == 0)) {
                    Log.d(TAG, "Table does not exist");

                    // Create the table using the SQL statement below
                    String  strSQL = "CREATE TABLE " + kNAME_OF_TABLE + " (LocalId VARCHAR(36) PRIMARY KEY , "
                    + kNAME_OF_COL_Confidentialhistoryid + " " + kTYPE_OF_COL_Confidentialhistoryid + ", "
                    + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " " + " , "
                    + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + " " + " , "
                    + kNAME_OF_COL_Details + " " + kTYPE_OF_COL_Details + " " + " , "
                    + kNAME_OF_COL_Locationid + " " + kTYPE_OF_COL_Locationid + ", "
                    + kNAME_OF_COL_Mobiledeviceid + " " + kTYPE_OF_COL_Mobiledeviceid + ", "
                    + kNAME_OF_COL_Userid + " " + kTYPE_OF_COL_Userdeviceid + ")";

                    oDatabase.execSQL(strSQL);
                }
                else {

                    // We need to verify that the relevant columns exist within the table

                    oCursor.close();
                    oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                    if ((oCursor != null) && (oCursor.getCount() > 0)) {

                        // LocalId is not among these checks; only the seven entity columns are
                        // passed.
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Confidentialhistoryid, kTYPE_OF_COL_Confidentialhistoryid);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Details, kTYPE_OF_COL_Details);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Locationid, kTYPE_OF_COL_Locationid);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceid, kTYPE_OF_COL_Mobiledeviceid);
                        mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Userid, kTYPE_OF_COL_Userdeviceid);
                    }
                }
            }
            finally {
                if (oCursor != null) {
                    oCursor.close();
                }
            }
        }
        finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }



}
