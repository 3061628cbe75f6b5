/*
 * Maps one row of the SQLite table "systemuser" to an object holding a first name, full name,
 * disabled flag, mobile password and a UUID id, and converts it to and from cursors, ContentValues
 * and JSON entities. The same UUID is both the LocalId primary key and the systemuserid column.
 * SaveToDatabase first reloads the stored row into moPristineCopy, then updates by LocalId and
 * falls back to an insert when no row matched. EntityAttributesJSON compares against that copy to
 * emit only changed attributes, and the copy is set only by SaveToDatabase, so before any save
 * every attribute is written. CreateTableIfMissing builds the table, or adds any data column an
 * existing table lacks.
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

public class cSystemuser extends aDatabaseTable {
    private static final String TAG = cSystemuser.class.getSimpleName();

    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    public static final String kNAME_OF_OBJECT = "";

    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    public static Uri DataUri(Context oContext)  {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    public static final String kNAME_OF_TABLE = "systemuser";

    public static final String kNAME_OF_FLD_Firstname = "Firstname";
    private static final String kTYPE_OF_COL_Firstname = "TEXT";
    public static final String kNAME_OF_COL_Firstname = "firstname";

    public static final String kNAME_OF_FLD_Fullname = "Fullname";
    private static final String kTYPE_OF_COL_Fullname = "TEXT";
    public static final String kNAME_OF_COL_Fullname = "fullname";

    public static final String kNAME_OF_FLD_Isdisabled = "Isdisabled";
    private static final String kTYPE_OF_COL_Isdisabled = "NUMERIC";
    public static final String kNAME_OF_COL_Isdisabled = "isdisabled";

    public static final String kNAME_OF_FLD_Mobilepassword = "Mobilepassword";
    private static final String kTYPE_OF_COL_Mobilepassword = "TEXT";
    public static final String kNAME_OF_COL_Mobilepassword = "inno_mobilepassword";

    public static final String kNAME_OF_FLD_Systemuserid = "Systemuserid";
    private static final String kTYPE_OF_COL_Systemuserid = "VARCHAR(36)";
    public static final String kNAME_OF_COL_Systemuserid = "systemuserid";

    /**
     * The projection is the five data columns plus SQLite's rowid aliased as _id, the cursor
     * column name Android list adapters look for.
     */
    protected static final String[] kALL_COLS = new String[] {
            kNAME_OF_COL_Firstname, kNAME_OF_COL_Fullname, kNAME_OF_COL_Isdisabled, kNAME_OF_COL_Mobilepassword, kNAME_OF_COL_Systemuserid, "rowid _id"
    };

    /**
     * Snapshot of the row as it was stored just before the last SaveToDatabase call; it stays null
     * if no row existed then, and EntityAttributesJSON then treats every attribute as changed.
     */
    private cSystemuser moPristineCopy = null;

	/* Declare the fields */
    public String Firstname = null;
    public String Fullname = null;
    public Boolean Isdisabled = null;
    public String Mobilepassword = null;
    /**
     * Starts as a random UUID so a new object already has a key before its first save.
     */
    private UUID mguidSystemuserid = UUID.randomUUID();

    @Override
    public UUID getLocalId()
    {
        // Returns the same UUID as getSystemuserid, which is why toContentValues writes one value
        // into both LocalId and systemuserid.
        return mguidSystemuserid;
    }

    public UUID getSystemuserid()
    {
        return mguidSystemuserid;
    }
    public void setSystemuserid(UUID value)
    {
        mguidSystemuserid = value;
    }

    public cSystemuser() {}

    /**
     * Reads whatever row the cursor is positioned on, so the caller must move the cursor to a row
     * first.
     */
    public cSystemuser(Cursor oCursor) throws ParseException {
        this();
        LoadFromCursor(oCursor);
    }


    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // getColumnIndex returns -1 for a column the projection left out; an absent or NULL column
        // sets the field to null instead of keeping its previous value.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Firstname) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Firstname))) {
            this.Firstname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Firstname));
        } else {
            this.Firstname = null;
        }
        if (oCursor.getColumnIndex(kNAME_OF_COL_Fullname) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Fullname))) {
            this.Fullname = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Fullname));
        } else {
            this.Fullname = null;
        }
        if (oCursor.getColumnIndex(kNAME_OF_COL_Isdisabled) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Isdisabled))) {
            // Only a stored 1 reads as true; 0, 2 or any other integer read as false.
            this.Isdisabled = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Isdisabled)) == 1;
        } else {
            this.Isdisabled = null;
        }
        if (oCursor.getColumnIndex(kNAME_OF_COL_Mobilepassword) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobilepassword))) {
            this.Mobilepassword = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobilepassword));
        } else {
            this.Mobilepassword = null;
        }
        if (oCursor.getColumnIndex(kNAME_OF_COL_Systemuserid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid))) {
            // A missing or NULL id column leaves the id null, replacing the random UUID the field
            // started with.
            this.mguidSystemuserid = UUID.fromString( oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Systemuserid)));
        } else {
            this.mguidSystemuserid = null;
        }
    }

    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException
    {
        int nResult;

        // Reloads the row currently stored under this id into a separate object before overwriting
        // it, so moPristineCopy reflects the old values, or null when the row is new.
        cSystemuser oOriginalUser = new cSystemuser();
        if (oOriginalUser.LoadFromDatabase(mguidSystemuserid, oDatabase)) {
            moPristineCopy = oOriginalUser;
        }else{
            moPristineCopy = null;
        }

        ContentValues oValues = this.toContentValues();
        // Rows are matched on LocalId; CONFLICT_FAIL aborts the statement with an exception on a
        // constraint violation. nResult is the count of rows changed, so 0 means no row had this
        // key and an insert follows.
        nResult = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId" + "=?",
                new String[]{String.valueOf(mguidSystemuserid)}, SQLiteDatabase.CONFLICT_FAIL);
        if (nResult < 1) {
            long nRowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
            if (nRowId >= 0){
                return eSyncOperationType.INSERT;
            }
            return eSyncOperationType.UNKNOWN;
        }

        return eSyncOperationType.UPDATE;
    }

    protected ContentValues toContentValues()
    {
        ContentValues oCV = new ContentValues();

        // A null id writes NULL to both LocalId and systemuserid, matching the two null cases in
        // LoadFromCursor.
        if (this.mguidSystemuserid==null)
        {
            oCV.putNull("LocalId");
        }else {
            oCV.put("LocalId", this.mguidSystemuserid.toString());
        }

        if (this.Firstname==null)
        {
            oCV.putNull(kNAME_OF_COL_Firstname);
        }else {
            oCV.put(kNAME_OF_COL_Firstname, this.Firstname);
        }

        if (this.Fullname==null)
        {
            oCV.putNull(kNAME_OF_COL_Fullname);
        }else {
            oCV.put(kNAME_OF_COL_Fullname, this.Fullname);
        }

        if (this.Isdisabled==null)
        {
            oCV.putNull(kNAME_OF_COL_Isdisabled);
        }else {
            // Android stores a Boolean as 1 or 0, which LoadFromCursor turns back into true or
            // false.
            oCV.put(kNAME_OF_COL_Isdisabled, this.Isdisabled);
        }

        if (this.Mobilepassword==null)
        {
            oCV.putNull(kNAME_OF_COL_Mobilepassword);
        }else {
            oCV.put(kNAME_OF_COL_Mobilepassword, this.Mobilepassword);
        }
        if (this.mguidSystemuserid==null)
        {
            oCV.putNull(kNAME_OF_COL_Systemuserid);
        }else {
            oCV.put(kNAME_OF_COL_Systemuserid, this.mguidSystemuserid.toString());
        }

        return oCV;
    }

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase)
    {
        // Deletes by LocalId and reports true when at least one row was removed.
        return oDatabase.delete(kNAME_OF_TABLE, "LocalId" + "=?", new String[] { String.valueOf(mguidSystemuserid) }) > 0;
    }

    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        // A null projection returns every column, LocalId included; guidLocalId must not be null
        // because toString is called on it.
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE,
                null, "LocalId" + "=?",
                new String[] {guidLocalId.toString()},
                null, null, null
        );

        return LoadFromDatabase(oCursor);
    }

    /**
     * Reads only the first row and returns false for a null or empty cursor. The finally block
     * closes the cursor on every path, including when LoadFromCursor throws.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
    {
        try {
            if (oCursor != null && oCursor.getCount() != 0) {
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast()) {
                    LoadFromCursor(oCursor);
                    return true;
                }
            }
            return false;

        }finally{
            if (oCursor!=null) {
                oCursor.close();
            }
        }
    }

    @Override
    public String[] getAllColumns(){ return kALL_COLS;    }

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException
    {
        // The "id" attribute is required: getString throws JSONException when it is absent, and
        // UUID.fromString throws IllegalArgumentException on text that is not a UUID.
        this.mguidSystemuserid = UUID.fromString(oEntity.getString("id"));

        this.Firstname = mGetAttributeValueString(oEntity, "firstname");

        this.Fullname = mGetAttributeValueString(oEntity, "fullname");

        this.Isdisabled = mGetAttributeValueBoolean(oEntity, "isdisabled");

       this.Mobilepassword = mGetAttributeValueString(oEntity, "inno_mobilepassword");

    }


    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
        // Only changed attributes are written unless a full entity is requested
        if ((blnFull == true) || (moPristineCopy == null) || !mEqual(this.moPristineCopy.Firstname, this.Firstname)) {
            if (this.Firstname == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Firstname);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Firstname, this.Firstname);
            }
        }
        if ((blnFull == true) || (moPristineCopy == null) || !mEqual(this.moPristineCopy.Fullname, this.Fullname)) {
            if (this.Fullname == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Fullname);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Fullname, this.Fullname);
            }
        }
        if ((blnFull == true) || (moPristineCopy == null) || !mEqual(this.moPristineCopy.Isdisabled, this.Isdisabled)) {
            if (this.Isdisabled == null) {
                // The flag goes through the number formatter as the text "null", "true" or "false"
                // produced by String.valueOf.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Isdisabled, "null");
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Isdisabled, String.valueOf(this.Isdisabled));
            }
        }

        if ((blnFull == true) || (moPristineCopy == null) || !mEqual(this.moPristineCopy.Mobilepassword, this.Mobilepassword)) {
            if (this.Mobilepassword == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Mobilepassword);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Mobilepassword, this.Mobilepassword);
            }
        }


        if ((blnFull == true) || (moPristineCopy == null) || !mEqual(this.moPristineCopy.getSystemuserid(), this.getSystemuserid())) {
                if (this.getSystemuserid() == null) {
                    // A null id is sent as a constant UUID string rather than through
                    // mJsonFormatAttrNULL as the other null fields are.
                    mJsonFormatAttr(sbJSON, "systemuserid", "00000000-0000-0000-0000-000000000000");
                } else {
                    mJsonFormatAttr(sbJSON, "systemuserid", this.getSystemuserid().toString());
                }

        }

        return;
    }



    /**
     * Passes an empty instance to the cDatabaseManager singleton as the object to load into, and
     * casts the returned value back to cSystemuser.
     */
    public static cSystemuser Load(UUID guidLocalId, Context oContext) throws Exception {
        cDatabaseManager o = cDatabaseManager.getInstance();
        cSystemuser oFullObjectWebService = new cSystemuser();
        oFullObjectWebService = (cSystemuser)o.Load(guidLocalId, oFullObjectWebService, oContext);
        return oFullObjectWebService;
    }

    /**
     * Looks the table up by name in sqlite_master; when it is absent, it creates it with LocalId
     * as VARCHAR(36) primary key followed by the five data columns. LocalId is not rechecked when
     * the table already exists.
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        Cursor oCheckCurs = null;
        try {
            oCheckCurs = oDatabase
                    .rawQuery(
                            "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                            new String[] { kNAME_OF_TABLE });
            if (oCheckCurs == null || oCheckCurs.getCount() == 0) {
                Log.d(TAG, "Table does not exist");
                // The check cursor is closed and nulled before CREATE TABLE runs, so the finally
                // block does not close it a second time.
                if (oCheckCurs!=null) {
                    oCheckCurs.close();
                   oCheckCurs=null;
                }
                oDatabase.execSQL("CREATE TABLE "
                        + kNAME_OF_TABLE
                        + " ("+ "LocalId" +" VARCHAR(36) PRIMARY KEY "
                        + ", " + kNAME_OF_COL_Systemuserid + " " + kTYPE_OF_COL_Systemuserid
                        + ", " + kNAME_OF_COL_Firstname + " " + kTYPE_OF_COL_Firstname + "  "
                        + ", " + kNAME_OF_COL_Fullname + " " + kTYPE_OF_COL_Fullname + "  "
                        + ", " + kNAME_OF_COL_Isdisabled + " " + kTYPE_OF_COL_Isdisabled + "  "
                        + ", " + kNAME_OF_COL_Mobilepassword + " " + kTYPE_OF_COL_Mobilepassword + " " + " " + ")");
            } else {
                oCheckCurs.close();
                oCheckCurs = null;
                // The table exists: add any columns that are missing from it
                oCheckCurs = oDatabase.rawQuery("PRAGMA table_info("+ kNAME_OF_TABLE +")", null);
                if(oCheckCurs != null && oCheckCurs.getCount() > 0) {
                    mCreateColumnIfMissing(oDatabase, oCheckCurs, kNAME_OF_TABLE,
                            kNAME_OF_COL_Firstname, kTYPE_OF_COL_Firstname);
                    mCreateColumnIfMissing(oDatabase, oCheckCurs, kNAME_OF_TABLE,
                            kNAME_OF_COL_Fullname, kTYPE_OF_COL_Fullname);
                    mCreateColumnIfMissing(oDatabase, oCheckCurs, kNAME_OF_TABLE,
                            kNAME_OF_COL_Isdisabled, kTYPE_OF_COL_Isdisabled);
                    mCreateColumnIfMissing(oDatabase, oCheckCurs, kNAME_OF_TABLE,
                            kNAME_OF_COL_Mobilepassword, kTYPE_OF_COL_Mobilepassword);
                    mCreateColumnIfMissing(oDatabase, oCheckCurs, kNAME_OF_TABLE,
                            kNAME_OF_COL_Systemuserid, kTYPE_OF_COL_Systemuserid);
                }
            }
        } finally {
            if(oCheckCurs != null) {
                oCheckCurs.close();
                oCheckCurs = null;
            }
        }


    }

    @Override
    protected String getLogicalName() {
        // The logical name is the table name itself.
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

}
