/*
 * Maps one audit session record between three forms: a row in a local SQLite table, a JSON entity
 * read from a web service, and a JSON attribute list sent back to it. LoadFromCursor and
 * LoadFromEntity fill the public fields, and toContentValues and SaveToDatabase write them back
 * under a LocalId key that always equals the session id. SaveToDatabase first reloads the stored
 * row into moPristineCopy, and EntityAttributesJSON compares against that copy so that it emits
 * only changed attributes; if this instance has never been saved, every attribute is emitted.
 * CreateTableIfMissing builds the table or adds missing columns, and three nested enums convert
 * between stored integer codes and named values.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cAuditsession extends aDatabaseTable {
    // region Constants
    private static final String TAG = cAuditsession.class.getSimpleName();

    /**
     * Used as the SQLite table name, as the path key for DataUri, and as the logical name returned
     * by getLogicalName.
     */
    public final static String kNAME_OF_TABLE = "inno_auditsession";
    public static final String kNAME_OF_OBJECT = "";
    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";

    /**
     * getWSMajorVersion and getWSMinorVersion return these two values unchanged.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * Each column has three constants: a field label, a column name and a SQL type. The column
     * name is also the JSON attribute key used by LoadFromEntity and EntityAttributesJSON. The
     * type is read only by CreateTableIfMissing. A new column must be added to kALL_COLS,
     * LoadFromCursor, toContentValues, LoadFromEntity, EntityAttributesJSON, and both branches of
     * CreateTableIfMissing.
     */
    public static final String kNAME_OF_FLD_Auditsessionid = "Auditsessionid";
    public static final String kNAME_OF_COL_Auditsessionid = "inno_auditsessionid";
    private static final String kTYPE_OF_COL_Auditsessionid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Deviceendeddatetime = "Deviceendeddatetime";
    public static final String kNAME_OF_COL_Deviceendeddatetime = "inno_deviceendeddatetime";
    /**
     * Dates are stored as the string from mDateToString and read back with mStringToDate, so those
     * two helpers must agree on one format.
     */
    private static final String kTYPE_OF_COL_Deviceendeddatetime = "NUMERIC";
    public static final String kNAME_OF_FLD_Duration = "Duration";
    public static final String kNAME_OF_COL_Duration = "inno_duration";
    private static final String kTYPE_OF_COL_Duration = "TEXT";
    public static final String kNAME_OF_FLD_Mobiledeviceid = "Mobiledeviceid";
    public static final String kNAME_OF_COL_Mobiledeviceid = "inno_mobiledeviceid";
    private static final String kTYPE_OF_COL_Mobiledeviceid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Modifiedon = "Modifiedon";
    public static final String kNAME_OF_COL_Modifiedon = "modifiedon";
    private static final String kTYPE_OF_COL_Modifiedon = "NUMERIC";
    public static final String kNAME_OF_FLD_Name = "Name";
    public static final String kNAME_OF_COL_Name = "inno_name";
    private static final String kTYPE_OF_COL_Name = "TEXT";
    public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
    public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
    private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
    public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
    public static final String kNAME_OF_COL_Ownerid = "ownerid";
    private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Owningteam = "Owningteam";
    public static final String kNAME_OF_COL_Owningteam = "owningteam";
    private static final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)";
    public static final String kNAME_OF_FLD_Percentage = "Percentage";
    public static final String kNAME_OF_COL_Percentage = "inno_percentage";
    /**
     * TEXT affinity keeps the string exactly as written, so a value saved as "12.50" reads back as
     * 12.50 with its scale, not as 12.5.
     */
    private static final String kTYPE_OF_COL_Percentage = "TEXT";
    public static final String kNAME_OF_FLD_Statecode = "Statecode";
    public static final String kNAME_OF_COL_Statecode = "statecode";
    /**
     * The three enum columns hold the getEnumID integer, not the name.
     */
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    public static final String kNAME_OF_FLD_Status = "Status";
    public static final String kNAME_OF_COL_Status = "inno_status";
    private static final String kTYPE_OF_COL_Status = "INTEGER";
    public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
    public static final String kNAME_OF_COL_Statuscode = "statuscode";
    private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
    public static final String kNAME_OF_FLD_EmailAddresses = "EmailAddress";
    public static final String kNAME_OF_COL_EmailAddresses = "inno_emailaddress";
    /**
     * SQLite does not enforce the length in VARCHAR(250), so longer strings are stored in full.
     */
    private static final String kTYPE_OF_COL_EmailAddresses = "VARCHAR(250)";
    // endregion

    // region Content Provider Definition
    public static Uri DataUri(Context oContext) {
        // Builds the content URI for this table through the app's provider, using the table name
        // as the key.
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }
    // endregion

    protected static final String kALL_COLS[] = {
            kNAME_OF_COL_Auditsessionid,
            kNAME_OF_COL_Deviceendeddatetime,
            kNAME_OF_COL_Duration,
            kNAME_OF_COL_Mobiledeviceid,
            kNAME_OF_COL_Modifiedon,
            kNAME_OF_COL_Name,
            kNAME_OF_COL_Overriddencreatedon,
            kNAME_OF_COL_Ownerid,
            kNAME_OF_COL_Owningteam,
            kNAME_OF_COL_Percentage,
            kNAME_OF_COL_Statecode,
            kNAME_OF_COL_Status,
            kNAME_OF_COL_Statuscode,
            kNAME_OF_COL_EmailAddresses,
            "rowid _id"
    };

    /**
     * Snapshot of the row as stored before the last SaveToDatabase call, or null if no row
     * existed. EntityAttributesJSON diffs against it.
     */
    private cAuditsession moPristineCopy = null;

    // region Fields
    // Local fields
    private UUID mguidAuditsessionid = UUID.randomUUID();

    // Web service fields
    public java.util.Date Deviceendeddatetime = null;
    public String Duration = null;
    public java.util.UUID Mobiledeviceid = null;
    public java.util.Date Modifiedon = null;
    public String Name = null;
    public java.util.Date Overriddencreatedon = null;
    public java.util.UUID Ownerid = null;
    public java.util.UUID Owningteam = null;
    public java.math.BigDecimal Percentage = null;
    public eStatecodeEnumerator Statecode = null;
    public eStatusEnumerator Status = null;
    public eStatuscodeEnumerator Statuscode = null;
    public String EmailAddresses = null;
    // endregion

    // region Enumerated Types
    public enum eStatecodeEnumerator {
        /**
         * The IDs are the values stored in the statecode column and sent to the web service.
         * Changing one would misread rows and payloads already written with the old number.
         */
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        eStatecodeEnumerator (int intEnumID, String strName) {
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
         * Linear scan over the values. An unmatched number such as 5 gives UNKNOWN (-1) rather
         * than null, and that -1 is then written back on the next save.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values()) {
                if (oItem.getEnumID() == intEnumID) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * Uses a case-sensitive equals, so "active" does not match "Active" and yields UNKNOWN.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values()) {
                if (oItem.getName().equals(strName)) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * Tries the text as a number, then as a name. "1" gives INACTIVE at once. "Inactive"
         * throws NumberFormatException, is logged, then matches by name. "7" parses but matches
         * nothing, fails the name loop too, and yields null. Empty or null text yields null
         * immediately.
         */
        public static eStatecodeEnumerator parseOrNull(String strEnum) {
            if (TextUtils.isEmpty(strEnum)) {
                return null;
            }
            // Firstly assume strEnum is a number, and try and parse it as such
            try
            {
                // Parse the string as an Integer
                int intEnum = Integer.parseInt(strEnum);

                // If we got this far, then the string is a number, so search for the number
                for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values()) {
                    if (oItem.getEnumID() == intEnum) {
                        return oItem;
                    }
                }
            }
            catch ( NumberFormatException ex ) {
                // Any non-numeric input lands here, including valid names, so a stack trace in the
                // log is expected and not an error. Execution continues to the name search.
                ex.printStackTrace();
            }

            // If the number parse was unsuccessful, then the string may have contained a name.
            for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values()) {
                if (oItem.getName().equals(strEnum)) {
                    return oItem;
                }
            }
            // Unlike getByEnumID and getByName, this returns null rather than UNKNOWN when nothing
            // matches. A field loaded from JSON can therefore be null where one loaded from SQLite
            // would be UNKNOWN.
            return null;
        }
    }

    public enum eStatusEnumerator {
        UNKNOWN(-1, "Unknown"),
        /**
         * These numbers are the stored and transmitted values and must stay as they are. Lookups
         * by number, name and text work exactly as in eStatecodeEnumerator.
         */
        INPROGRESS(341380000, "InProgress"),
        ABANDONED(341380001, "Abandoned"),
        COMPLETED(341380002, "Completed");

        private final int mintEnumID;
        private final String mstrName;

        eStatusEnumerator (int intEnumID, String strName) {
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
         * Returns UNKNOWN for any number not listed, for example 0.
         */
        public static eStatusEnumerator getByEnumID(int intEnumID) {
            for (eStatusEnumerator oItem : eStatusEnumerator.values()) {
                if (oItem.getEnumID() == intEnumID) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        public static eStatusEnumerator getByName(String strName) {
            for (eStatusEnumerator oItem : eStatusEnumerator.values()) {
                if (oItem.getName().equals(strName)) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * Same number-then-name search as eStatecodeEnumerator.parseOrNull, returning null when
         * nothing matches.
         */
        public static eStatusEnumerator parseOrNull(String strEnum) {
            if (TextUtils.isEmpty(strEnum)) {
                return null;
            }
            // Firstly assume strEnum is a number, and try and parse it as such
            try
            {
                // Parse the string as an Integer
                int intEnum = Integer.parseInt(strEnum);

                // If we got this far, then the string is a number, so search for the number
                for (eStatusEnumerator oItem : eStatusEnumerator.values()) {
                    if (oItem.getEnumID() == intEnum) {
                        return oItem;
                    }
                }
            }
            catch ( NumberFormatException ex ) {
                ex.printStackTrace();
            }

            // If the number parse was unsuccessful, then the string may have contained a name.
            for (eStatusEnumerator oItem : eStatusEnumerator.values()) {
                if (oItem.getName().equals(strEnum)) {
                    return oItem;
                }
            }
            return null;
        }
    }

    public enum eStatuscodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        /**
         * Here ACTIVE is 1 and INACTIVE is 2, while in eStatecodeEnumerator they are 0 and 1. The
         * two enums are not interchangeable, even though the names match.
         */
        ACTIVE(1, "Active"),
        INACTIVE(2, "Inactive");

        private final int mintEnumID;
        private final String mstrName;

        eStatuscodeEnumerator (int intEnumID, String strName) {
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
         * Unlisted numbers, including 0, give UNKNOWN.
         */
        public static eStatuscodeEnumerator getByEnumID(int intEnumID) {
            for (eStatuscodeEnumerator oItem : eStatuscodeEnumerator.values()) {
                if (oItem.getEnumID() == intEnumID) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        public static eStatuscodeEnumerator getByName(String strName) {
            for (eStatuscodeEnumerator oItem : eStatuscodeEnumerator.values()) {
                if (oItem.getName().equals(strName)) {
                    return oItem;
                }
            }
            return UNKNOWN;
        }

        /**
         * Number-then-name search; for example, "2" gives INACTIVE and "Archived" gives null.
         */
        public static eStatuscodeEnumerator parseOrNull(String strEnum) {
            if (TextUtils.isEmpty(strEnum)) {
                return null;
            }
            // Firstly assume strEnum is a number, and try and parse it as such
            try
            {
                // Parse the string as an Integer
                int intEnum = Integer.parseInt(strEnum);

                // If we got this far, then the string is a number, so search for the number
                for (eStatuscodeEnumerator oItem : eStatuscodeEnumerator.values()) {
                    if (oItem.getEnumID() == intEnum) {
                        return oItem;
                    }
                }
            }
            catch ( NumberFormatException ex ) {
                ex.printStackTrace();
            }

            // If the number parse was unsuccessful, then the string may have contained a name.
            for (eStatuscodeEnumerator oItem : eStatuscodeEnumerator.values()) {
                if (oItem.getName().equals(strEnum)) {
                    return oItem;
                }
            }
            return null;
        }
    }
    // endregion

    // region Constructor Methods
    public cAuditsession() { }

    /**
     * The local id and the audit session id are the same value. It keys the LocalId column in
     * every update, delete and load.
     */
    @Override
    public UUID getLocalId() { return mguidAuditsessionid; }

    public UUID getAuditsessionid() {
        return mguidAuditsessionid;
    }

    /**
     * Changing this before SaveToDatabase changes which row is updated. An id with no matching
     * LocalId leads to an insert rather than an update.
     */
    public void setAuditsessionid(UUID value) {
        mguidAuditsessionid = value;
    }

    /**
     * The cursor must already be on a row. This constructor reads that row and neither moves nor
     * closes the cursor.
     */
    public cAuditsession(Cursor oCursor) throws ParseException {
        this();
        LoadFromCursor(oCursor);
    }
    // endregion

    // region Database Methods
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // Reads the current cursor row into the fields. A column that is missing from the
        // projection is treated the same as SQL NULL. Loading from a narrow projection therefore
        // clears every field outside it, including the id.
        int intColumnIndex;

        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Auditsessionid);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid))) {
            mguidAuditsessionid = null;
        }
        else {
            // UUID.fromString throws IllegalArgumentException if the stored text is not a valid
            // UUID; the same applies to the other UUID columns.
            mguidAuditsessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditsessionid)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Deviceendeddatetime);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Deviceendeddatetime))) {
            Deviceendeddatetime = null;
        }
        else {
            // mStringToDate may throw ParseException, which propagates out of this method and out
            // of the cursor constructor.
            Deviceendeddatetime = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Deviceendeddatetime)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Duration);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration))) {
            Duration = null;
        }
        else {
            Duration = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceid);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid))) {
            Mobiledeviceid = null;
        }
        else {
            Mobiledeviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceid)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Modifiedon);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Modifiedon))) {
            Modifiedon = null;
        }
        else {
            Modifiedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Modifiedon)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Name);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
            Name = null;
        }
        else {
            Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon))) {
            Overriddencreatedon = null;
        }
        else {
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Ownerid);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))) {
            Ownerid = null;
        }
        else {
            Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Owningteam);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam))) {
            Owningteam = null;
        }
        else {
            Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Percentage);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Percentage))) {
            Percentage = null;
        }
        else {
            // The column holds the plain-string form written by toContentValues, and it is read
            // back as a string so that the exact decimal value is kept.
            Percentage = new BigDecimal(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Percentage)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Statecode);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
            Statecode = null;
        }
        else {
            // Stored codes go through getByEnumID, so an unknown integer becomes UNKNOWN here, not
            // null.
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Status);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status))) {
            Status = null;
        }
        else {
            Status = eStatusEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_Statuscode);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))) {
            Statuscode = null;
        }
        else {
            Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
        }
        intColumnIndex = oCursor.getColumnIndex(kNAME_OF_COL_EmailAddresses);
        if ((intColumnIndex == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_EmailAddresses))) {
            EmailAddresses = null;
        }
        else {
            EmailAddresses = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_EmailAddresses));
        }
    }

    /**
     * Captures the stored version first, then upserts. It returns INSERT or UPDATE so the caller
     * knows which sync operation applies; it returns UNKNOWN only if the insert reports a negative
     * row id.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // A separate instance is used so that loading the old row does not overwrite this object's
        // fields. A missing row leaves moPristineCopy null, which later makes EntityAttributesJSON
        // send every attribute.
        cAuditsession oDBEntity = new cAuditsession();
        if (oDBEntity.LoadFromDatabase(mguidAuditsessionid, oDatabase)) {
            moPristineCopy = oDBEntity;
        }
        else {
            moPristineCopy = null;
        }
        ContentValues oValues = toContentValues();
        // The update is tried first. If it changes no row, either because no row has this LocalId
        // or because a conflict is ignored, an insert follows. A null id becomes the literal text
        // "null" through String.valueOf.
        if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[]{String.valueOf(mguidAuditsessionid)}, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
            // insertOrThrow raises SQLException on failure instead of returning silently, so a
            // failed insert surfaces to the caller.
            long lngRowID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
            if (lngRowID >= 0) {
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
     * Builds the full row, including every column even when null. An update therefore overwrites
     * all stored values, not just changed ones.
     */
    protected ContentValues toContentValues() {
        ContentValues oValues = new ContentValues();
        // The id is written twice, as the LocalId primary key and as inno_auditsessionid, so both
        // always hold the same string.
        if (mguidAuditsessionid == null) {
            oValues.putNull("LocalId");
        }
        else {
            oValues.put("LocalId", mguidAuditsessionid.toString());
        }
        if (mguidAuditsessionid == null) {
            oValues.putNull(kNAME_OF_COL_Auditsessionid);
        }
        else {
            oValues.put(kNAME_OF_COL_Auditsessionid, mguidAuditsessionid.toString());
        }
        if (Deviceendeddatetime == null) {
            oValues.putNull(kNAME_OF_COL_Deviceendeddatetime);
        }
        else {
            oValues.put(kNAME_OF_COL_Deviceendeddatetime, mDateToString(Deviceendeddatetime));
        }
        if (Duration == null) {
            oValues.putNull(kNAME_OF_COL_Duration);
        }
        else {
            oValues.put(kNAME_OF_COL_Duration, Duration);
        }
        if (Mobiledeviceid == null) {
            oValues.putNull(kNAME_OF_COL_Mobiledeviceid);
        }
        else {
            oValues.put(kNAME_OF_COL_Mobiledeviceid, Mobiledeviceid.toString());
        }
        if (Modifiedon == null) {
            oValues.putNull(kNAME_OF_COL_Modifiedon);
        }
        else {
            oValues.put(kNAME_OF_COL_Modifiedon, mDateToString(Modifiedon));
        }
        if (Name == null) {
            oValues.putNull(kNAME_OF_COL_Name);
        }
        else {
            oValues.put(kNAME_OF_COL_Name, Name);
        }
        if (Overriddencreatedon == null) {
            oValues.putNull(kNAME_OF_COL_Overriddencreatedon);
        }
        else {
            oValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));
        }
        if (Ownerid == null) {
            oValues.putNull(kNAME_OF_COL_Ownerid);
        }
        else {
            oValues.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
        }
        if (Owningteam == null) {
            oValues.putNull(kNAME_OF_COL_Owningteam);
        }
        else {
            oValues.put(kNAME_OF_COL_Owningteam, Owningteam.toString());
        }
        if (Percentage == null) {
            oValues.putNull(kNAME_OF_COL_Percentage);
        }
        else {
            // toPlainString avoids exponent notation. A value of 1E+3 is stored as "1000", which
            // new BigDecimal reads back exactly.
            oValues.put(kNAME_OF_COL_Percentage, Percentage.toPlainString());
        }
        if (Statecode == null) {
            oValues.putNull(kNAME_OF_COL_Statecode);
        }
        else {
            // Stores the integer code, so UNKNOWN is saved as -1 and read back as UNKNOWN.
            oValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
        }
        if (Status == null) {
            oValues.putNull(kNAME_OF_COL_Status);
        }
        else {
            oValues.put(kNAME_OF_COL_Status, Status.getEnumID());
        }
        if (Statuscode == null) {
            oValues.putNull(kNAME_OF_COL_Statuscode);
        }
        else {
            oValues.put(kNAME_OF_COL_Statuscode, Statuscode.getEnumID());
        }
        if (EmailAddresses == null) {
            oValues.putNull(kNAME_OF_COL_EmailAddresses);
        }
        else {
            oValues.put(kNAME_OF_COL_EmailAddresses, EmailAddresses);
        }
        return oValues;
    }

    /**
     * Deletes by LocalId and returns true only if at least one row was removed; an id with no row
     * gives false.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        return oDatabase.delete(kNAME_OF_TABLE,
                "LocalId=?",
                new String[]{String.valueOf(mguidAuditsessionid)}) > 0;
    }

    /**
     * Queries every column of the row whose LocalId equals the given id. The overload below closes
     * the cursor and returns whether a row was loaded. The id must not be null because toString is
     * called on it.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Takes ownership of the cursor and closes it in every case, including when LoadFromCursor
     * throws. Only the first row is read, and a null or empty cursor returns false without
     * touching the fields.
     */
    @SuppressWarnings("UnusedReturnValue")
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                // Record does not exist in the database
                return false;
            }

            // The cursor arrives before its first row, so it must be moved before reading.
            oCursor.moveToFirst();
            if (oCursor.isAfterLast()) {
                return false;
            }
            LoadFromCursor(oCursor);
        } finally {
            // Runs on every exit path, so callers must not use the cursor afterwards.
            if (oCursor != null) {
                oCursor.close();
            }
        }

        // Record exists in the database
        return true;
    }

    /**
     * Returns the shared static array itself, so callers must not modify it.
     */
    @Override
    public String[] getAllColumns() { return kALL_COLS; }
    // endregion

    // region Web Service Methods
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
        // The "id" key is required; getString throws JSONException if it is absent. The other
        // attributes are read with helpers keyed by column name.
        mguidAuditsessionid = UUID.fromString(oEntity.getString("id"));
        // Dates are read with mGetAttributeValueDate, which can throw ParseException.
        Deviceendeddatetime = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Deviceendeddatetime);
        Duration = mGetAttributeValueString(oEntity, kNAME_OF_COL_Duration);
        Mobiledeviceid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Mobiledeviceid);
        Modifiedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Modifiedon);
        Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
        Overriddencreatedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Overriddencreatedon);
        Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
        Owningteam = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Owningteam);
        Percentage = mGetAttributeValueBigDecimal(oEntity, kNAME_OF_COL_Percentage);
        // Enum attributes are read as text and parsed with parseOrNull, so both "1" and "Inactive"
        // are accepted. Anything unmatched becomes null.
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
        Status = eStatusEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Status));
        Statuscode = eStatuscodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statuscode));
        EmailAddresses = mGetAttributeValueString(oEntity, kNAME_OF_COL_EmailAddresses);
    }

    /**
     * Reports the web service version constants declared at the top of the class.
     */
    @Override
    protected int getWSMajorVersion() {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    @Override
    protected int getWSMinorVersion() {
        return kWEBSERVICE_MINOR_VERSION;
    }

    /**
     * Appends one attribute per qualifying field to oJSON. A field qualifies when blnFull is set,
     * when there is no pristine copy, or when its value differs from the copy according to mEqual.
     * The NAV version numbers gate fields that only newer server versions accept.
     */
    @Override
    public void EntityAttributesJSON(final StringBuilder oJSON, boolean blnFull, int intNAV_MajorVersion, int intNAV_MinorVersion) {
        // With a pristine copy whose id equals the current one, and blnFull false, the id
        // attribute is omitted.
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.getAuditsessionid(), getAuditsessionid())) {
            if (getAuditsessionid() == null) {
                // A null id is sent as the constant string shown rather than as a JSON null,
                // unlike every other attribute.
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Auditsessionid, "00000000-0000-0000-0000-000000000000");
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Auditsessionid, getAuditsessionid().toString());
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Deviceendeddatetime, Deviceendeddatetime)) {
            if (Deviceendeddatetime == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Deviceendeddatetime);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Deviceendeddatetime, mDateToStringISO_Z(Deviceendeddatetime));
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Duration, Duration)) {
            if (Duration == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Duration);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Duration, Duration);
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Mobiledeviceid, Mobiledeviceid)) {
            // Sent only for server versions 15.2 and later. For example, 15.1 skips the field
            // while 15.2 and 16.0 include it. On older versions the field is omitted even when it
            // has changed.
            if ((intNAV_MajorVersion > 15) || ((intNAV_MajorVersion == 15) && (intNAV_MinorVersion >= 2))) {
                if (Mobiledeviceid == null) {
                    mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Mobiledeviceid);
                } else {
                    // Written as a reference to an inno_mobiledevice record rather than as a plain
                    // value.
                    mJsonFormatEntityRef(oJSON, kNAME_OF_COL_Mobiledeviceid, Mobiledeviceid.toString(), "inno_mobiledevice");
                }
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Modifiedon, Modifiedon)) {
            if (Modifiedon == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Modifiedon);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Modifiedon, mDateToStringISO_Z(Modifiedon));
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Name, Name)) {
            if (Name == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Name);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Name, Name);
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon)) {
            if (Overriddencreatedon == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Overriddencreatedon);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
            }
        }
        // Ownerid is sent as a plain string attribute, while Owningteam below is sent as a
        // reference to a team record.
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Ownerid, Ownerid)) {
            if (Ownerid == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Ownerid);
            }
            else {
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Owningteam, Owningteam)) {
            if (Owningteam == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Owningteam);
            }
            else {
                mJsonFormatEntityRef(oJSON, kNAME_OF_COL_Owningteam, Owningteam.toString(), "team");
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Percentage, Percentage)) {
            if (Percentage == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Percentage);
            }
            else {
                // The value is truncated, not rounded, to ten decimal places. For example,
                // 12.345678901234 is sent as 12.3456789012 and 0.5 as 0.5000000000.
                mJsonFormatAttr(oJSON, kNAME_OF_COL_Percentage, Percentage.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Statecode, Statecode)) {
            if (Statecode == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Statecode);
            }
            else {
                // Enum codes are sent as JSON numbers, not quoted strings; for example, Status
                // COMPLETED is sent as its integer ID.
                mJsonFormatNumberAttr(oJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Status, Status)) {
            if (Status == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Status);
            }
            else {
                mJsonFormatNumberAttr(oJSON, kNAME_OF_COL_Status, String.valueOf(Status.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.Statuscode, Statuscode)) {
            if (Statuscode == null) {
                mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_Statuscode);
            }
            else {
                mJsonFormatNumberAttr(oJSON, kNAME_OF_COL_Statuscode, String.valueOf(Statuscode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || !mEqual(moPristineCopy.EmailAddresses, EmailAddresses)) {
            // Sent only for server version 18.0 and later; 17.x omits the field whatever its
            // value.
            if ((intNAV_MajorVersion > 18) || ((intNAV_MajorVersion == 18) && (intNAV_MinorVersion >= 0))) {
                if (EmailAddresses == null) {
                    mJsonFormatAttrNULL(oJSON, kNAME_OF_COL_EmailAddresses);
                } else {
                    mJsonFormatAttr(oJSON, kNAME_OF_COL_EmailAddresses, EmailAddresses);
                }
            }
        }
    }

    /**
     * The table name doubles as the entity name used for the web service.
     */
    @Override
    protected String getLogicalName() {
        return kNAME_OF_TABLE;
    }
    // endregion

    // region Static Methods
    public static cAuditsession Load(UUID guidAuditsessionId, Context oContext) throws Exception {
        // Delegates to the shared cDatabaseManager and passes a blank instance that it can fill.
        // The cast assumes the manager returns that same type.
        cDatabaseManager oDBM = cDatabaseManager.getInstance();
        cAuditsession oTable = new cAuditsession();
        return (cAuditsession)oDBM.Load(guidAuditsessionId, oTable, oContext);
    }
    // endregion

    // region Database Structural Enhancement Methods
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        // Idempotent schema setup. It creates the table when absent; otherwise it adds any column
        // from the current list that the existing table lacks. Existing columns are never altered
        // or dropped.
        Cursor oCursor = null;
        String strSQL;

        // Step 1: Check whether we have the table in our database
        try {
            // The name is bound as a parameter; a count of zero means no table with that name
            // exists yet.
            oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                Log.d(TAG, "Table does not exist");
                // The cursor is closed and nulled before the CREATE, so the finally block does not
                // close it a second time.
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }
                // LocalId is the only primary key and uniqueness constraint; every other column
                // may be NULL.
                strSQL = "CREATE TABLE " + kNAME_OF_TABLE + " (" +
                    "LocalId VARCHAR(36) PRIMARY KEY"
                    + ", " + kNAME_OF_COL_Auditsessionid + " " + kTYPE_OF_COL_Auditsessionid
                    + ", " + kNAME_OF_COL_Deviceendeddatetime + " " + kTYPE_OF_COL_Deviceendeddatetime + " "
                    + ", " + kNAME_OF_COL_Duration + " " + kTYPE_OF_COL_Duration + " "
                    + ", " + kNAME_OF_COL_Mobiledeviceid + " " + kTYPE_OF_COL_Mobiledeviceid + " "
                    + ", " + kNAME_OF_COL_Modifiedon + " " + kTYPE_OF_COL_Modifiedon + " "
                    + ", " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " "
                    + ", " + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + " "
                    + ", " + kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + " "
                    + ", " + kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam + " "
                    + ", " + kNAME_OF_COL_Percentage + " " + kTYPE_OF_COL_Percentage + " "
                    + ", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " "
                    + ", " + kNAME_OF_COL_Status + " " + kTYPE_OF_COL_Status + " "
                    + ", " + kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + " "
                    + ", " + kNAME_OF_COL_EmailAddresses + " " + kTYPE_OF_COL_EmailAddresses + " "
                    + ")";
                oDatabase.execSQL(strSQL);
            }
            else {
                if (oCursor != null) {
                    oCursor.close();
                    oCursor = null;
                }
                // table_info returns one row per existing column. Each mCreateColumnIfMissing call
                // below checks that cursor and adds its column only if it is absent.
                oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if ((oCursor != null) && (oCursor.getCount() > 0)) {
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Auditsessionid, kTYPE_OF_COL_Auditsessionid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Deviceendeddatetime, kTYPE_OF_COL_Deviceendeddatetime);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Duration, kTYPE_OF_COL_Duration);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceid, kTYPE_OF_COL_Mobiledeviceid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Modifiedon, kTYPE_OF_COL_Modifiedon);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Percentage, kTYPE_OF_COL_Percentage);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Status, kTYPE_OF_COL_Status);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_EmailAddresses, kTYPE_OF_COL_EmailAddresses);
                }
            }
        }
        finally {
            // Closes whichever cursor is still open, whether from the existence check or from
            // table_info.
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }
    // endregion
}
