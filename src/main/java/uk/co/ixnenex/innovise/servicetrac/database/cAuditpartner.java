/*
 * Maps rows of the inno_auditpartner SQLite table to objects and back, and writes the record's
 * attributes as JSON for sync. Data comes in from a Cursor through LoadFromCursor or from a JSON
 * entity through LoadFromEntity, and goes out through toContentValues when SaveToDatabase updates
 * or inserts by LocalId. Before writing, SaveToDatabase loads the stored row as a pristine copy.
 * EntityAttributesJSON compares each attribute against that copy and, unless a full dump is asked
 * for, writes only those that differ; until a save has run the copy is null, so every attribute is
 * written. CreateTableIfMissing either creates the table or passes its existing column list to a
 * helper once per known column.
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

public class cAuditpartner extends aDatabaseTable {
    /**
     * Maps the integer codes stored in inno_required to named values; UNKNOWN (-1) is what the two
     * getBy lookups return when nothing matches.
     */
    public enum eRequiredEnumerator {
        UNKNOWN(-1, "Unknown"),
        YES(341380000, "Yes"),
        OPTIONAL(341380001, "Optional");

        private final int mintEnumID;
        private final String mstrName;

        eRequiredEnumerator(int intEnumID, String strName) {
            this.mintEnumID = intEnumID;
            this.mstrName = strName;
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
         * Linear scan over the constants; a code that is not listed, such as 5, gives UNKNOWN,
         * never null.
         */
        public static eRequiredEnumerator getByEnumID(int intEnumID) {
            eRequiredEnumerator[] avalues = eRequiredEnumerator.values();
            for (eRequiredEnumerator eValue : avalues) {
                if (eValue.getEnumID() == intEnumID)
                    return eValue;
            }
            return UNKNOWN;
        }

        /**
         * Exact, case-sensitive match on the display name, so "yes" gives UNKNOWN.
         */
        public static eRequiredEnumerator getByName(String strName) {
            eRequiredEnumerator[] avalues = eRequiredEnumerator.values();
            for (eRequiredEnumerator eValue : avalues) {
                if (eValue.getName().equals(strName))
                    return eValue;
            }
            return UNKNOWN;
        }

        /**
         * Unlike the getBy lookups, this returns null for empty or unmatched text. It tries the
         * text as a numeric code first and then as a display name: "341380001" and "Optional" both
         * give OPTIONAL, while "7" gives null.
         */
        public static eRequiredEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue))
                return null;

            try {
                // Non-numeric text throws here; the stack trace is printed and control falls
                // through to the name match below.
                int intValue = Integer.parseInt(strValue);
                eRequiredEnumerator[] aeValues = eRequiredEnumerator.values();
                for (eRequiredEnumerator eValue : aeValues) {
                    if (eValue.getEnumID() == intValue)
                        return eValue;
                }
            } catch (NumberFormatException exParseException) {
                exParseException.printStackTrace();
            }

            // Also reached when the text was numeric but matched no code.
            eRequiredEnumerator[] aeValues = eRequiredEnumerator.values();
            for (eRequiredEnumerator eValue : aeValues) {
                if (eValue.getName().equals(strValue))
                    return eValue;
            }

            return null;
        }
    }

    private static final String TAG = "cAuditpartner";
    // The logical name of the table
    public static final String kNAME_OF_TABLE =  "inno_auditpartner";
    public static final String kNAME_OF_OBJECT =  "";


    public static final String kNAME_OF_COL_Auditpartner_teamid = "inno_auditpartner_teamid" ;
    public static final String kNAME_OF_FLD_Auditpartner_teamid = "Auditpartner_teamid" ;
    /**
     * Stored as the UUID's string form in a VARCHAR(36) column; null is written as SQL NULL.
     */
    public UUID Auditpartner_teamid;

    public static final String kNAME_OF_COL_Auditpartnerid = "inno_auditpartnerid" ;
    public static final String kNAME_OF_FLD_Auditpartnerid = "Auditpartnerid" ;
    public UUID getAuditpartnerid() {
        return mguidAuditpartnerid;
    }
    public void setAuditpartnerid(UUID pGuid){
        mguidAuditpartnerid = pGuid;
    }
    /**
     * The record's key. toContentValues writes it to both LocalId and inno_auditpartnerid, and
     * LocalId is the column that every update, delete and load here matches on.
     */
    private UUID mguidAuditpartnerid;

    public static final String kNAME_OF_COL_Name = "inno_name" ;
    public static final String kNAME_OF_FLD_Name = "Name" ;
    public String Name;

    public static final String kNAME_OF_COL_Questionset = "inno_questionset" ;
    public static final String kNAME_OF_FLD_Questionset = "Questionset" ;
    public UUID Questionset;

    public static final String kNAME_OF_COL_Required = "inno_required" ;
    public static final String kNAME_OF_FLD_Required = "Required" ;
    /**
     * Persisted as the enum's integer code, not as its name.
     */
    public eRequiredEnumerator Required;

    public static final String kXML_ELEMENT_NAME =  "";
    public static final String kXML_GROUP_ELEMENT_NAME =  "s";

    // The _id is included here, so we can use this in the same way as getAllColumns for other table adaptors too
    protected static final String[] kALL_COLS = new String[] {
        kNAME_OF_COL_Auditpartner_teamid,
        kNAME_OF_COL_Auditpartnerid,
        kNAME_OF_COL_Name,
        kNAME_OF_COL_Questionset,
        kNAME_OF_COL_Required, "rowid _id"
    };

    /**
     * These SQL types are used both in CREATE TABLE and when CreateTableIfMissing passes each
     * column to mCreateColumnIfMissing.
     */
    private static final String kTYPE_OF_COL_Auditpartner_teamid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Auditpartnerid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Name = "TEXT";
    private static final String kTYPE_OF_COL_Questionset = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Required = "INTEGER";

    /**
     * Both versions are zero and are returned by getWSMinorVersion and getWSMajorVersion.
     */
    private static final int kWEBSERVICE_MINOR_VERSION = 0;
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;

    /***********************************************************/

    public static Uri DataUri(final Context oContext)
    {
        // The content URI comes from the provider, keyed by the table name.
        return cContentProvider.getUriFor(oContext,kNAME_OF_TABLE);
    }

    /***********************************************************/
    // We use this to hold a pristine copy of the record, if it is loaded, to compare our values if we are saving
    private cAuditpartner moPristineCopy = null;

    /***********************************************************/

    public cAuditpartner()
    {
        Auditpartner_teamid = null;
        // A new object gets a random id straight away, so it has a key before its first save;
        // loading from a cursor or entity replaces it.
        mguidAuditpartnerid = UUID.randomUUID();
        Name = null;
        Questionset = null;
        Required = null;
    }

    @Override
    public UUID getLocalId() {
        return mguidAuditpartnerid;
    }

    /**
     * The default constructor runs first, but LoadFromCursor sets any absent or NULL column to
     * null, so a cursor without inno_auditpartnerid leaves the id null rather than random.
     */
    public cAuditpartner(final Cursor oCursor) throws ParseException {
        this();
        LoadFromCursor(oCursor);
    }

    @Override
    public void LoadFromCursor(final Cursor oCursor) throws ParseException {
        // Each field is read only when its column is in the cursor's projection and not NULL;
        // otherwise it is set to null. UUID.fromString throws on malformed text.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Auditpartner_teamid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditpartner_teamid))) {
            this.Auditpartner_teamid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditpartner_teamid)));
        } else {
            this.Auditpartner_teamid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Auditpartnerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditpartnerid))) {
            this.mguidAuditpartnerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditpartnerid)));
        } else {
            this.mguidAuditpartnerid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
            this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        } else {
            this.Name = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Questionset) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionset))) {
            this.Questionset = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionset)));
        } else {
            this.Questionset = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Required) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Required))) {
            // Any stored integer that is not a known code becomes UNKNOWN; only SQL NULL gives
            // null.
            this.Required =  cAuditpartner.eRequiredEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Required)));
        } else {
            this.Required =  null;
        }
    }

    @Override
    protected eSyncOperationType SaveToDatabase(final SQLiteDatabase oDatabase) throws ParseException {
        // Try to find the matching record and store a copy as the "pristine" copy
        cAuditpartner oPristineCopy = new cAuditpartner();
        // Loads the currently stored row into a fresh object. If a row exists it becomes the
        // baseline for change detection; if not, the null baseline makes EntityAttributesJSON
        // treat every attribute as changed.
        if (oPristineCopy.LoadFromDatabase(mguidAuditpartnerid,oDatabase)) {
            this.moPristineCopy = oPristineCopy;
        }
        else {
            this.moPristineCopy = null;
        }

        // Build the values
        ContentValues oValues = toContentValues();

        // Heavy-handed just-update, assuming what we have now is right
        int intRowsAffected =
                oDatabase.updateWithOnConflict(kNAME_OF_TABLE,
                        oValues, "LocalId=?",
                        new String[]{String.valueOf(mguidAuditpartnerid)},
                        SQLiteDatabase.CONFLICT_IGNORE);

        // The update matched no row with this LocalId, so the values are inserted; a matched
        // update returns UPDATE.
        if (intRowsAffected < 1) {
            long lngInsertedID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);

            if (lngInsertedID >= 0)
                return eSyncOperationType.INSERT;
            else
                return eSyncOperationType.UNKNOWN;
        }
        else
            return eSyncOperationType.UPDATE;
    }

    /**
     * Every column is put explicitly, with putNull for null fields, so an update overwrites stored
     * values with NULL rather than leaving them as they were.
     */
    protected ContentValues toContentValues() {
        ContentValues oValues = new ContentValues();

        // LocalId is the primary key and mirrors mguidAuditpartnerid, so the two columns always
        // hold the same value.
        if (this.mguidAuditpartnerid ==  null)
            oValues.putNull("LocalId");
        else
            oValues.put("LocalId", this.mguidAuditpartnerid.toString());

        if (this.Auditpartner_teamid ==  null)
            oValues.putNull(kNAME_OF_COL_Auditpartner_teamid);
        else
            oValues.put(kNAME_OF_COL_Auditpartner_teamid, this.Auditpartner_teamid.toString());

        if (this.mguidAuditpartnerid ==  null)
            oValues.putNull(kNAME_OF_COL_Auditpartnerid);
        else
            oValues.put(kNAME_OF_COL_Auditpartnerid, this.mguidAuditpartnerid.toString());

        if (this.Name ==  null)
            oValues.putNull(kNAME_OF_COL_Name);
        else
            oValues.put(kNAME_OF_COL_Name, this.Name);

        if (this.Questionset ==  null)
            oValues.putNull(kNAME_OF_COL_Questionset);
        else
            oValues.put(kNAME_OF_COL_Questionset, this.Questionset.toString());

        if (this.Required ==  null)
            oValues.putNull(kNAME_OF_COL_Required);
        else
            oValues.put(kNAME_OF_COL_Required, this.Required.getEnumID());

        return oValues;
    }

    @Override
    protected boolean DeleteFromDatabase(final SQLiteDatabase oDatabase) {
        // Deletes by LocalId and reports true only when at least one row was removed.
        int intRowsDeleted =
                oDatabase.delete(kNAME_OF_TABLE,
                        "LocalId=?",
                        new String[]{String.valueOf(mguidAuditpartnerid)});

        return intRowsDeleted > 0;
    }

    @Override
    protected boolean LoadFromDatabase(final UUID guidLocalId, final SQLiteDatabase oDatabase) throws ParseException {
        // A null projection selects every column of the row with this LocalId; the overload below
        // closes the cursor.
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null,
                "LocalId=?",
                new String[]{String.valueOf(guidLocalId)},
                null, null, null);

        return LoadFromDatabase(oCursor);
    }

    /**
     * Reads only the first row and returns false for a null or empty cursor. The finally block
     * closes the cursor on every path, including when LoadFromCursor throws.
     */
    protected boolean LoadFromDatabase(final Cursor oCursor) throws ParseException {
        try {
            if (oCursor != null && oCursor.getCount() != 0) {
                oCursor.moveToFirst();

                if (!oCursor.isAfterLast()) {
                    LoadFromCursor(oCursor);

                    return true; // SUCCEED - something was loaded
                }
            }

            return false; // FAIL - nothing was loaded
        }
        finally {
            if (oCursor != null)
                oCursor.close();
        }
    }

    @Override
    public String[] getAllColumns() {
        return kALL_COLS;
    }

    /***********************************************************/


    @Override
    protected void LoadFromEntity(final JSONObject oEntity) throws JSONException, ParseException {
        // The entity must carry an "id": getString throws JSONException if it is missing, and
        // fromString throws if it is malformed.
        mguidAuditpartnerid = UUID.fromString(oEntity.getString("id"));

        this.Auditpartner_teamid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Auditpartner_teamid);
        this.Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
        this.Questionset = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Questionset);
        // Required arrives as text and is accepted as either a numeric code or a display name;
        // unrecognised text leaves the field null.
        this.Required = eRequiredEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Required));
    }

    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON
        , final boolean blnFull
        , final int intMajorVersion
        , final int intMinorVersion)
    {
        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Auditpartner_teamid, this.Auditpartner_teamid))
        {
            // The team is written as an entity reference of type "team"; a null value is written
            // as an explicit null attribute.
            if (this.Auditpartner_teamid == null)
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Auditpartner_teamid);
            else
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Auditpartner_teamid, this.Auditpartner_teamid.toString(), "team");
        }

        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getAuditpartnerid(), this.getAuditpartnerid()))
        {
            // A null id is written as a fixed constant string rather than as a null attribute.
            if (getAuditpartnerid() == null)
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Auditpartnerid, "00000000-0000-0000-0000-000000000000");
            else
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Auditpartnerid, getAuditpartnerid().toString());
        }

        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, this.Name))
        {
            if (this.Name == null)
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
            else
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, this.Name);
        }

        // Questionset is written only when the requested version is 15.0 or later. Major 14 with
        // any minor skips it; major 15 with minor 0 includes it.
        if (intMajorVersion > 15 || (intMajorVersion == 15 && intMinorVersion >= 0))
        {
            if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Questionset, this.Questionset))
            {
                // The entity reference's type is the column name itself.
                if (this.Questionset == null)
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Questionset);
                else
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Questionset, this.Questionset.toString(), kNAME_OF_COL_Questionset);
            }
        } // Column only since v15

        if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Required, this.Required))
        {
            // Written as a number attribute holding the integer code, so YES is written as
            // 341380000.
            if (this.Required == null)
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Required);
            else
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Required, String.valueOf(this.Required.getEnumID()));
        }
    }

    /***********************************************************/

    public static cAuditpartner Load(final UUID guidLocalId, final Context oContext) throws Exception {
        // Delegates to the database manager with an empty instance for it to fill, and casts the
        // result back to cAuditpartner.
        return (cAuditpartner)cDatabaseManager.getInstance().Load(guidLocalId,new cAuditpartner(),oContext);
    }

    protected static void CreateTableIfMissing(final SQLiteDatabase oDatabase) {
        Cursor oCursor = null;

        try { // FINALLY -> Close the cursor

            // Looks the table up by name in sqlite_master.
            oCursor =
                oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                    new String[]{kNAME_OF_TABLE});

            // With no matching row the table is created; otherwise its existing columns are
            // examined. The cursor is closed and nulled first so the finally block does not close
            // it a second time.
            if (oCursor == null || oCursor.getCount() == 0) {
                Log.d(TAG,"Table does not exist");

                // Empty cursor (could be empty or null cursor)

                if (oCursor != null)
                    oCursor.close();
                oCursor = null;

                // LocalId is the primary key here but is not in kALL_COLS, even though every
                // lookup in this class filters on it.
                oDatabase.execSQL(
                    "CREATE TABLE " + kNAME_OF_TABLE + " ("
                        + "LocalId VARCHAR(36) PRIMARY KEY , "
                            + kNAME_OF_COL_Auditpartnerid + " "+ kTYPE_OF_COL_Auditpartnerid+", "+ kNAME_OF_COL_Auditpartner_teamid + " "+ kTYPE_OF_COL_Auditpartner_teamid+" "
                            + " , " + kNAME_OF_COL_Name + " "+ kTYPE_OF_COL_Name+" "
                            + " , " + kNAME_OF_COL_Questionset + " "+ kTYPE_OF_COL_Questionset+" "
                            + " , " + kNAME_OF_COL_Required + " "+ kTYPE_OF_COL_Required+" "
                            + " )" );
            } else {
                oCursor.close();
                oCursor = null;

                oCursor =
                    oDatabase.rawQuery(
                            "PRAGMA table_info("+kNAME_OF_TABLE+")",
                            null);

                if (oCursor != null && oCursor.getCount() > 0){
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Auditpartner_teamid, kTYPE_OF_COL_Auditpartner_teamid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Auditpartnerid, kTYPE_OF_COL_Auditpartnerid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionset, kTYPE_OF_COL_Questionset);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Required, kTYPE_OF_COL_Required);
                }
            }

        }
        finally {
            if (oCursor != null)
                oCursor.close();
        }
    }

    @Override
// The logical name of the table
    protected String getLogicalName() {
        // The logical name is the same string used as the SQLite table name.
        return kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMinorVersion() {
        // Both web-service versions here come from the zero constants above.
        return kWEBSERVICE_MINOR_VERSION;
    }

    @Override
    protected int getWSMajorVersion() {
        return kWEBSERVICE_MAJOR_VERSION;
    }
}
