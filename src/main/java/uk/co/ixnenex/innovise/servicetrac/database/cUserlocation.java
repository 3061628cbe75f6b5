/*
 * Maps one user-location record between a row in an Android SQLite table, a JSON entity received
 * from a remote service, and a JSON attribute list built for sending back. Rows are read into the
 * public fields by LoadFromCursor and entities by LoadFromEntity. Fields are written through
 * toContentValues in SaveToDatabase, which tries an update keyed on LocalId and falls back to an
 * insert. Before writing, SaveToDatabase reloads the stored row as a pristine copy, and
 * EntityAttributesJSON compares against it so that non-full output lists only changed attributes.
 * CreateTableIfMissing builds the table or adds missing columns, and a nested enum converts state
 * codes between integers, names and text.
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

/**
 * Each instance is one row; helpers called below without qualification, such as
 * mGetAttributeValueUUID, mJsonFormatAttr and mCreateColumnIfMissing, come from the class
 * hierarchy, since none is declared here.
 */
public class cUserlocation extends aDatabaseTable {
    /**
     * Log tag, used only when the table is found missing.
     */
    private static final String TAG = "cUserlocation";

    /**
     * Logical name of the entity in the MS CRM database
     */
    public static final String kNAME_OF_TABLE = "inno_userlocation";
    public static final String kNAME_OF_OBJECT = "";

    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * The kNAME_OF_COL_ values serve both as SQLite column names and as attribute keys when
     * reading and writing entity JSON.
     */
    public static final String kNAME_OF_COL_Ownerid = "ownerid";
    public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
    public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kNAME_OF_FLD_Statecode = "Statecode";
    public static final String kNAME_OF_COL_Userlocation_locationid = "inno_userlocation_locationid";
    public static final String kNAME_OF_FLD_Userlocation_locationid = "Userlocation_locationid";
    public static final String kNAME_OF_COL_Userlocation_userid = "inno_userlocation_userid";
    public static final String kNAME_OF_FLD_Userlocation_userid = "Userlocation_userid";
    /**
     * Entity in MS CRM specific fields
     */
    public static final String kNAME_OF_COL_Userlocationid = "inno_userlocationid";
    public static final String kNAME_OF_FLD_Userlocationid = "Userlocationid";
    /**
     * Database column and column attribute constants
     */
    private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
    /**
     * These types feed both the CREATE TABLE statement and mCreateColumnIfMissing; VARCHAR(36)
     * fits a UUID's canonical hyphenated string, which is 36 characters, and Statecode is stored
     * as its integer enum id.
     */
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    private static final String kTYPE_OF_COL_Userlocation_locationid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Userlocation_userid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Userlocationid = "VARCHAR(36)";

    /**
     * The MS Dynamics CRM web services version number from the minor SDK
     */
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * The MS Dynamics CRM web services version number from the major SDK
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;

    /**
     * The set of all columns defined against this table
     */
    protected static final String[] kALL_COLS = new String[]{
        kNAME_OF_COL_Ownerid,
        kNAME_OF_COL_Statecode,
        kNAME_OF_COL_Userlocation_locationid,
        kNAME_OF_COL_Userlocation_userid,
        kNAME_OF_COL_Userlocationid,
        "rowid _id"
    };

    /**
     * The pristine copy loaded from the database before saving
     */
    private cUserlocation moPristineCopy = null;

    /**
     * The MS CRM BusinessObject properties
     */
    public UUID Ownerid = null;
    /**
     * Holds the enum, not the raw int; a stored integer that matches no constant loads as UNKNOWN
     * through getByEnumID.
     */
    public eStatecodeEnumerator Statecode = null;
    public UUID Userlocation_locationid = null;
    public UUID Userlocation_userid = null;
    /**
     * The record's identity, written to both the LocalId primary key and the inno_userlocationid
     * column; a new instance gets a random UUID so it can be saved at once, and LoadFromCursor or
     * LoadFromEntity replace it.
     */
    private UUID mguidUserlocationid = UUID.randomUUID();

    /**
     * Returns the base Uri that should be used to access this BusinessObject
     *
     * @param oContext
     * @return The base Uri that should be used to access this BusinessObject
     */
    public static Uri DataUri(Context oContext) {
        // The Uri is derived from the table name alone, so every instance shares it.
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    public cUserlocation() {
    }

    @Override
    public UUID getLocalId() {
        // getLocalId and getUserlocationid return the same field, so the local key and the entity
        // id cannot differ.
        return mguidUserlocationid;
    }

    public UUID getUserlocationid() {
        return mguidUserlocationid;
    }

    /**
     * Changing the id before SaveToDatabase points the update at a different LocalId row, and a
     * null id makes toContentValues write NULL into both id columns.
     */
    public void setUserlocationid(UUID value) {
        mguidUserlocationid = value;
    }

    /**
     * Constructor overload that is used to create a cBusinessObject decendent from a cursor
     *
     * @param oCursor
     */
    public cUserlocation(Cursor oCursor) throws ParseException {
        this();
        // Runs after this() has assigned a random id, which LoadFromCursor then overwrites. Each
        // field is set only when its column is in the cursor (getColumnIndex is not -1) and
        // non-NULL, and is otherwise reset to null, so a missing id column leaves the id null.
        // UUID.fromString throws IllegalArgumentException on a malformed stored string.
        LoadFromCursor(oCursor);
    }

    /**
     * Loads the mapped Fields and Properties from the specified cursor
     *
     * @param oCursor
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // If the columns are null the cursor's returns '0' for numeric columns
        // we actually want to use null value so we need to check for this
        // when populating as a result of using a cusrsor

        // Ownerid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))
            Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
        else
            Ownerid = null;

        // Statecode
        if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        else
            Statecode = null;

        // Userlocation_locationid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Userlocation_locationid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocation_locationid)))
            Userlocation_locationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocation_locationid)));
        else
            Userlocation_locationid = null;

        // Userlocation_userid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Userlocation_userid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocation_userid)))
            Userlocation_userid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocation_userid)));
        else
            Userlocation_userid = null;

        // mguidUserlocationid
        if (oCursor.getColumnIndex(kNAME_OF_COL_Userlocationid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocationid)))
            mguidUserlocationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Userlocationid)));
        else
            mguidUserlocationid = null;
    }

    /**
     * Returns INSERT, UPDATE or UNKNOWN. It first reloads the currently stored row into
     * moPristineCopy, so EntityAttributesJSON can compare against what was on disk before this
     * save.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // update the pristine copy
        cUserlocation oPristineCopy = new cUserlocation();
        // If no row exists yet, the pristine copy is cleared, which makes a later
        // EntityAttributesJSON emit every attribute.
        if (oPristineCopy.LoadFromDatabase(mguidUserlocationid, oDatabase))
            moPristineCopy = oPristineCopy;
        else
            moPristineCopy = null;

        ContentValues oContentValues = this.toContentValues();
        // The count is the number of rows changed: 1 when a row with this LocalId exists, 0 when
        // none does. With CONFLICT_IGNORE, a constraint conflict leaves the row as it was instead
        // of throwing.
        int intRowCount = oDatabase.updateWithOnConflict(kNAME_OF_TABLE,
                oContentValues,
                "LocalId=?",
                new String[]{String.valueOf(mguidUserlocationid)},
                SQLiteDatabase.CONFLICT_IGNORE);

        // Nothing matched, so the same values are inserted; a row id of 0 or more counts as an
        // insert.
        if (intRowCount < 1) {
            // Try to insert a new row with the ContentValues provided
            long lngInstertResult = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues);
            if (lngInstertResult >= 0) {
                return eSyncOperationType.INSERT;
            } else {
                return eSyncOperationType.UNKNOWN;
            }
        } else {
            return eSyncOperationType.UPDATE;
        }
    }

    /**
     * Every column is written, with explicit NULLs for null fields, so an update also clears
     * values set earlier; the id goes into both LocalId and inno_userlocationid.
     */
    protected ContentValues toContentValues() {
        ContentValues oContentValues = new ContentValues();
        if (mguidUserlocationid == null)
            oContentValues.putNull("LocalId");
        else
            oContentValues.put("LocalId", mguidUserlocationid.toString());

        if (Ownerid == null)
            oContentValues.putNull(kNAME_OF_COL_Ownerid);
        else
            oContentValues.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
        // Stored as the integer id, e.g. INACTIVE becomes 1.
        if (Statecode == null)
            oContentValues.putNull(kNAME_OF_COL_Statecode);
        else
            oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
        if (Userlocation_locationid == null)
            oContentValues.putNull(kNAME_OF_COL_Userlocation_locationid);
        else
            oContentValues.put(kNAME_OF_COL_Userlocation_locationid, Userlocation_locationid.toString());
        if (Userlocation_userid == null)
            oContentValues.putNull(kNAME_OF_COL_Userlocation_userid);
        else
            oContentValues.put(kNAME_OF_COL_Userlocation_userid, Userlocation_userid.toString());
        if (mguidUserlocationid == null)
            oContentValues.putNull(kNAME_OF_COL_Userlocationid);
        else
            oContentValues.put(kNAME_OF_COL_Userlocationid, mguidUserlocationid.toString());

        return oContentValues;
    }

    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        // True only if at least one row with this LocalId was removed.
        return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidUserlocationid)}) > 0);
    }

    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        // A null projection selects all columns of the row whose LocalId equals the given id; a
        // null guidLocalId throws NullPointerException at toString.
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Loads the cursor's first row into this object and reports whether one was found. The finally
     * clause closes the cursor on every path, including when LoadFromCursor throws, so callers
     * cannot reuse it.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if (oCursor != null && oCursor.getCount() != 0) {
                // getCount was checked to be non-zero, so moveToFirst lands on a row; isAfterLast
                // is an extra guard.
                oCursor.moveToFirst();
                if (!oCursor.isAfterLast()) {
                    this.LoadFromCursor(oCursor);
                    oCursor.close();
                    return true;
                } else {
                    oCursor.close();
                    return false;
                }
            } else {
                if (oCursor != null)
                    oCursor.close();
                return false;
            }
        } finally {
            if (oCursor != null)
                oCursor.close();
        }
    }

    @Override
    public String[] getAllColumns() {
        // Returns the static array itself; its last entry exposes SQLite's rowid under the alias
        // _id, the column name Android cursor adapters require.
        return kALL_COLS;
    }

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
        // The entity's id key becomes the local id, so a record from the service replaces the
        // random UUID and is saved under the service's id; getString throws JSONException if id is
        // absent.
        mguidUserlocationid = UUID.fromString(oEntity.getString("id"));
        Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
        // The state code is read as text and passed to parseOrNull, which accepts either the
        // integer id or the display name, so "1" and "Inactive" both give INACTIVE.
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
        Userlocation_locationid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Userlocation_locationid);
        Userlocation_userid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Userlocation_userid);
    }

    /**
     * Appends one formatted attribute per field to sbJSON. When blnFull is true or no pristine
     * copy exists, every field is written; otherwise only fields whose value differs from the
     * pristine copy.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull,
                                     int intMajorVersion, int intMinorVersion) {
        // Example: SaveToDatabase loaded a pristine row with Ownerid A. Called with blnFull false
        // and Ownerid still A, this attribute is skipped. Changing Ownerid to B emits B, and
        // setting it to null emits it through the null formatter.
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid)) {
            if (Ownerid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
            }
        }
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode)) {
            if (Statecode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
            } else {
                // Written as a number attribute holding the integer id, the same form that is
                // stored in SQLite.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
            }
        }
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Userlocation_locationid, Userlocation_locationid)) {
            if (Userlocation_locationid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Userlocation_locationid);
            } else {
                // The two lookup fields are written as entity references naming their target type:
                // inno_location for the location and systemuser for the user.
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Userlocation_locationid, Userlocation_locationid.toString(), "inno_location");
            }
        }
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Userlocation_userid, Userlocation_userid)) {
            if (Userlocation_userid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Userlocation_userid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Userlocation_userid, Userlocation_userid.toString(), "systemuser");
            }
        }
        // The id goes through the same change test. On a diffed save of an existing row it
        // normally matches, because the pristine copy was loaded by this id and toContentValues
        // stores the id in both id columns.
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getUserlocationid(), getUserlocationid())) {
            if (getUserlocationid() == null) {
                // Unlike the other fields, a null id is written through the plain attribute
                // formatter as a fixed literal, not through the null formatter.
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Userlocationid, "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Userlocationid, getUserlocationid().toString());
            }
        }
    }

    /**
     * A common method which is used to load a single database entry by is GUID
     *
     * @param guidLocalId
     * @param oContext
     * @return The Loaded cUserlocation object or null if no matching ID was found.
     * @throws Exception
     */
    public static cUserlocation Load(UUID guidLocalId, Context oContext) throws Exception {
        // Delegates to the database manager singleton, passing a fresh instance for it to fill,
        // and casts the returned object back to cUserlocation.
        return (cUserlocation) cDatabaseManager.getInstance().Load(guidLocalId, new cUserlocation(), oContext);
    }

    /**
     * A common method used to create the appropriate table within the database is it does not exist
     *
     * @param oDatabase
     * @throws Exception
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        // Both cursors are declared outside the try blocks so the finally clauses can close
        // whichever was opened, even if a query or execSQL throws.
        Cursor oTableCursor = null;
        Cursor oColumnCursor = null;

        try {
            // Looks the table up in sqlite_master; a count of zero means it does not exist yet.
            oTableCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
            if (oTableCursor == null || oTableCursor.getCount() == 0) {
                // Failed to find the table in the database, create a new one
                Log.d(TAG, "Table does not exist");

                if (oTableCursor != null)
                    oTableCursor.close();

                StringBuilder oStatementBuilder = new StringBuilder();

                // Create the First Level nodes
                oStatementBuilder.append("CREATE TABLE ");
                // The finished statement reads, for example: CREATE TABLE inno_userlocation
                // (LocalId VARCHAR(36) PRIMARY KEY , inno_userlocationid VARCHAR(36), ownerid
                // VARCHAR(36)  , statecode INTEGER  , inno_userlocation_locationid VARCHAR(36)  ,
                // inno_userlocation_userid VARCHAR(36)  ), where the extra spaces are harmless to
                // SQLite.
                oStatementBuilder.append(kNAME_OF_TABLE);
                oStatementBuilder.append(" (");
                oStatementBuilder.append("LocalId");
                oStatementBuilder.append(" ");
                oStatementBuilder.append("VARCHAR(36)");
                // The primary key on LocalId is what the update-then-insert in SaveToDatabase
                // relies on to keep one row per id value.
                oStatementBuilder.append(" PRIMARY KEY ");
                oStatementBuilder.append(", ");
                oStatementBuilder.append(kNAME_OF_COL_Userlocationid);
                oStatementBuilder.append(" ");
                oStatementBuilder.append(kTYPE_OF_COL_Userlocationid);

                // Add in any column defintions
                oStatementBuilder.append(", ");
                oStatementBuilder.append(kNAME_OF_COL_Ownerid);
                oStatementBuilder.append(" ");
                oStatementBuilder.append(kTYPE_OF_COL_Ownerid);
                oStatementBuilder.append("  ");
                oStatementBuilder.append(", ");
                oStatementBuilder.append(kNAME_OF_COL_Statecode);
                oStatementBuilder.append(" ");
                oStatementBuilder.append(kTYPE_OF_COL_Statecode);
                oStatementBuilder.append("  ");
                oStatementBuilder.append(", ");
                oStatementBuilder.append(kNAME_OF_COL_Userlocation_locationid);
                oStatementBuilder.append(" ");
                oStatementBuilder.append(kTYPE_OF_COL_Userlocation_locationid);
                oStatementBuilder.append("  ");
                oStatementBuilder.append(", ");
                oStatementBuilder.append(kNAME_OF_COL_Userlocation_userid);
                oStatementBuilder.append(" ");
                oStatementBuilder.append(kTYPE_OF_COL_Userlocation_userid);
                oStatementBuilder.append("  ");

                // Close the block
                oStatementBuilder.append(")");

                // Try to create the new tabls
                oDatabase.execSQL(oStatementBuilder.toString());
            } else {
                try {
                    // Ensure the table is correct
                    oColumnCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                    if (oColumnCursor != null && oColumnCursor.getCount() > 0) {
                        // cool, lets check the columns are correct
                        // Ownerid
                        mCreateColumnIfMissing(oDatabase, oColumnCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
                        // Statecode
                        mCreateColumnIfMissing(oDatabase, oColumnCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
                        // Userlocation_locationid
                        mCreateColumnIfMissing(oDatabase, oColumnCursor, kNAME_OF_TABLE, kNAME_OF_COL_Userlocation_locationid, kTYPE_OF_COL_Userlocation_locationid);
                        // Userlocation_userid
                        mCreateColumnIfMissing(oDatabase, oColumnCursor, kNAME_OF_TABLE, kNAME_OF_COL_Userlocation_userid, kTYPE_OF_COL_Userlocation_userid);
                        // mguidUserlocationid
                        mCreateColumnIfMissing(oDatabase, oColumnCursor, kNAME_OF_TABLE, kNAME_OF_COL_Userlocationid, kTYPE_OF_COL_Userlocationid);
                    }
                } finally {
                    // The column cursor is closed here, and the table cursor in the outer finally,
                    // whether or not adding a column throws.
                    if (oColumnCursor != null)
                        oColumnCursor.close();
                }
            }
        } finally {
            if (oTableCursor != null)
                oTableCursor.close();
        }
    }

    @Override
    protected String getLogicalName() {
        // The logical name is the same string as the table name.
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

    // Enumerators
    public enum eStatecodeEnumerator {
        /**
         * UNKNOWN (-1) is the fallback that getByEnumID and getByName return for unmatched input;
         * parseOrNull returns null in that case instead.
         */
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        eStatecodeEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }

        public int getEnumID() {
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName() {
            return mstrName;
        }

        /**
         * Linear scan over the three constants, e.g. 0 gives ACTIVE, 1 gives INACTIVE, 7 gives
         * UNKNOWN.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values()) {
                if (oEnum.getEnumID() == intEnumID) {
                    return oEnum;
                }
            }
            return UNKNOWN;
        }

        /**
         * The match is exact and case-sensitive; a null strName also gives UNKNOWN, since equals
         * on a constant's name returns false.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            for (eStatecodeEnumerator oEnum : eStatecodeEnumerator.values()) {
                if (oEnum.getName().equals(strName)) {
                    return oEnum;
                }
            }
            return UNKNOWN;
        }

        /**
         * Tries the text as an integer id first and then as a display name; null, empty or text
         * matching neither gives null. For example, "0" gives ACTIVE, "Active" gives ACTIVE after
         * the parse fails, and "5" parses but matches no id, fails the name scan and returns null.
         */
        public static eStatecodeEnumerator parseOrNull(String strVal) {
            if (TextUtils.isEmpty(strVal))
                return null;
            try {
                int index = Integer.parseInt(strVal);
                for (eStatecodeEnumerator oEnum :  eStatecodeEnumerator.values()){
                    if(oEnum.getEnumID() == index)
                        return oEnum;
                }
            } catch (NumberFormatException e) {
                // The parse failure only prints a stack trace; execution continues to the name
                // scan below.
                e.printStackTrace();
            }
            for (eStatecodeEnumerator oEnum :  eStatecodeEnumerator.values()){
                if(oEnum.getName().equals(strVal))
                    return  oEnum;
            }
            return null;
        }
    }
}
