/*
 * Keeps attachment records (photo, signature or note) in step between the local SQLite table
 * "attachments", Android cursors, JSON entities received during sync and JSON text sent back.
 * Server data enters through LoadFromEntity, is written by SaveToDatabase as an update-then-insert
 * keyed on AnnotationID, and is read back by LoadFromDatabase through LoadFromCursor. Serialize
 * wraps the attribute output of EntityAttributesJSON in a typed JSON object for upload.
 * CreateTableIfMissing must run before any read or write; it creates the table or adds any missing
 * columns. The annotation UUID is both the table's primary key and the value returned as the local
 * id.
 */
package uk.co.ixnenex.innovise.servicetrac.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.text.ParseException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * The JSON and column helpers used below (mGetAttributeValueString, mJsonFormatAttr,
 * mCreateColumnIfMissing and others) come from aDatabaseTable, which this class plugs its table,
 * columns and JSON keys into.
 */
public class cAttachment extends aDatabaseTable {
    private static final String TAG = "cAttachment";

    public static final String kNAME_OF_TABLE = "attachments";

    /**
     * Each constant pairs the integer that is stored in the Type column and sent as the JSON Type
     * value with a display name; UNKNOWN (-1) is what a null Type is saved and serialized as.
     */
    public static enum eTypeEnumerator{

        UNKNOWN(-1,"Unknown"),
        PHOTO(0,"Photo"),
        SIGNATURE(1,"Signature"),
        NOTE(2,"Note");

        private final int mintEnumID;
        private final String mstrName;

        eTypeEnumerator(int intEnumID, String strName){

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
         * Linear scan over values(); an id with no matching constant, for example 7, returns null
         * rather than UNKNOWN, so callers can end up holding a null Type.
         */
        public static eTypeEnumerator getByEnumID(int intEnumID){


            for (eTypeEnumerator enumval : values()){

                if ((enumval.getEnumID() == intEnumID)){
                    return enumval;
                }

            }

            return null;
        }

        /**
         * Matches on the display name with a case-sensitive equals, so "Photo" gives PHOTO but
         * "photo" or a null argument gives null.
         */
        public static eTypeEnumerator getByEnumID(String strName){


            for (eTypeEnumerator enumval : values()){

                if ((enumval.getName().equals(strName))){
                    return enumval;
                }

            }

            return null;
        }
    }

    // private fields / variables
    private UUID mguidAnnotationID = UUID.randomUUID();
    /**
     * The public fields mirror the table columns one to one; null is saved as SQL NULL and
     * serialized as an empty string.
     */
    public String DocBody = null;
    public String FileName = null;
    public String MimeType = null;
    public UUID RelatedEntityID = null;
    public String RelatedEntityLogicalName = null;
    public String ServerFileName = null;
    public String Subject = null;
    /**
     * PHOTO is the default both for a new instance and for a row whose Type column is NULL or
     * absent.
     */
    public eTypeEnumerator Type = eTypeEnumerator.PHOTO;

    // JSON constants
    private static final String kJSON_ELM_DocBody = "DocBody";
    /**
     * These keys are used both when reading server entities and when writing attributes, so
     * changing one alters both directions of sync.
     */
    private static final String kJSON_ELM_FileName = "FileName";
    private static final String kJSON_ELM_MimeType = "MimeType";
    private static final String kJSON_ELM_RelatedEntityID = "RelatedEntityID";
    private static final String kJSON_ELM_RelatedEntityLogicalName = "RelatedEntityLogicalName";
    private static final String kJSON_ELM_ServerFileName = "ServerFileName";
    private static final String kJSON_ELM_Subject = "Subject";
    private static final String kJSON_ELM_Type = "Type";

    // static methods
    public static Uri DataUri(Context oContext){
        // Builds the content provider URI for this table, the URI to use when going through the
        // provider instead of SQLiteDatabase directly.
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    // private / protected methods

    @Override
    protected int getWSMajorVersion(){
        return 0;
    }

    @Override
    protected int getWSMinorVersion(){
        return 0;
    }

    @Override
    public UUID getLocalId(){
        // Returns the same field as getAnnotationID, so the annotation UUID is the key the base
        // class uses for local lookup, update and delete.
        return mguidAnnotationID;
    }

    public UUID getAnnotationID(){
        return mguidAnnotationID;
    }

    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {

        // Each column is read only when it is present in the cursor's projection and not NULL;
        // otherwise the field is reset to null, so a narrower projection clears fields instead of
        // keeping earlier values. UUID.fromString throws IllegalArgumentException on malformed
        // text.
        if (oCursor.getColumnIndex(kNAME_OF_COL_AnnotationID) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_AnnotationID))) {
            this.mguidAnnotationID = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_AnnotationID)));
        } else {
            this.mguidAnnotationID = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_DocBody) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_DocBody))) {
            this.DocBody = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_DocBody));
        } else {
            this.DocBody = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_FileName) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FileName))) {
            this.FileName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_FileName));
        } else {
            this.FileName = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_MimeType) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_MimeType))) {
            this.MimeType = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_MimeType));
        } else {
            this.MimeType = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_RelatedEntityID) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_RelatedEntityID))) {
            this.RelatedEntityID = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_RelatedEntityID)));
        } else {
            this.RelatedEntityID = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_RelatedEntityLogicalName) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_RelatedEntityLogicalName))) {
            this.RelatedEntityLogicalName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_RelatedEntityLogicalName));
        } else {
            this.RelatedEntityLogicalName = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_ServerFileName) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServerFileName))) {
            this.ServerFileName = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServerFileName));
        } else {
            this.ServerFileName = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Subject) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject))) {
            this.Subject = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject));
        } else {
            this.Subject = null;
        }

        // A stored id maps back through getByEnumID, so -1 gives UNKNOWN and 1 gives SIGNATURE,
        // while an id not in the enum gives null.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Type) != -1
                && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Type))) {
            this.Type = eTypeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Type)));
        } else {
            this.Type = eTypeEnumerator.PHOTO;
        }

    }

    @Override
    protected String getLogicalName(){
        return kNAME_OF_TABLE;
    }

    /**
     * Writes every column, including the key, then updates rows whose AnnotationID matches.
     * CONFLICT_IGNORE makes a constraint conflict skip the row rather than throw. When no row was
     * updated it inserts instead, and the result reports INSERT_ATTACHEMENT, UPDATE_ATTACHEMENT,
     * or UNKNOWN when insert returns -1, so the sync layer knows which operation to queue.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase){

        // make the values to store
        ContentValues oContentValues = new ContentValues();

        if (mguidAnnotationID == null){
            oContentValues.putNull(kNAME_OF_COL_AnnotationID);
        } else {
            oContentValues.put(kNAME_OF_COL_AnnotationID, mguidAnnotationID.toString());
        }

        if (DocBody == null){
            oContentValues.putNull(kNAME_OF_COL_DocBody);
        } else {
            oContentValues.put(kNAME_OF_COL_DocBody, DocBody);
        }

        if (FileName == null){
            oContentValues.putNull(kNAME_OF_COL_FileName);
        } else {
            oContentValues.put(kNAME_OF_COL_FileName, FileName);
        }

        if (MimeType == null){
            oContentValues.putNull(kNAME_OF_COL_MimeType);
        } else {
            oContentValues.put(kNAME_OF_COL_MimeType, MimeType);
        }

        if (RelatedEntityID == null){
            oContentValues.putNull(kNAME_OF_COL_RelatedEntityID);
        } else {
            oContentValues.put(kNAME_OF_COL_RelatedEntityID, RelatedEntityID.toString());
        }

        if (RelatedEntityLogicalName == null){
            oContentValues.putNull(kNAME_OF_COL_RelatedEntityLogicalName);
        } else {
            oContentValues.put(kNAME_OF_COL_RelatedEntityLogicalName, RelatedEntityLogicalName);
        }

        if (ServerFileName == null){
            oContentValues.putNull(kNAME_OF_COL_ServerFileName);
        } else {
            oContentValues.put(kNAME_OF_COL_ServerFileName, ServerFileName);
        }

        if (Subject == null){
            oContentValues.putNull(kNAME_OF_COL_Subject);
        } else {
            oContentValues.put(kNAME_OF_COL_Subject, Subject);
        }
        // A null Type is stored as -1, so after a save and reload the field holds UNKNOWN rather
        // than null.
        oContentValues.put(kNAME_OF_COL_Type, (Type == null ? eTypeEnumerator.UNKNOWN : Type).getEnumID());

        // attempt an update
        int intUpdateRowCount = oDatabase.updateWithOnConflict(
                kNAME_OF_TABLE,
                oContentValues,
                kNAME_OF_COL_AnnotationID + "=?",
                new String[]{String.valueOf(mguidAnnotationID)},
                SQLiteDatabase.CONFLICT_IGNORE
        );

        // if the update failed...
        if (intUpdateRowCount < 1) {

            // make sure the insert was successful
            if (oDatabase.insert(kNAME_OF_TABLE, null, oContentValues) > 0) {

                // Inserted Operation
                return eSyncOperationType.INSERT_ATTACHEMENT;
            }else{
                // insert failed
                return eSyncOperationType.UNKNOWN;
            }
        }else{
            // Update Operation
            return eSyncOperationType.UPDATE_ATTACHEMENT;
        }
    }

    /**
     * Deletes rows keyed by the current annotation id and reports true only when at least one row
     * went.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase){

        // attempt to delete the row
        return oDatabase.delete(
                kNAME_OF_TABLE,
                kNAME_OF_COL_AnnotationID + "=?",
                new String[]{String.valueOf(mguidAnnotationID)})>0;

    }

    /**
     * Queries all columns for the row whose AnnotationID equals guidID's string form; a null
     * guidID throws NullPointerException before any query is run.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidID, SQLiteDatabase oDatabase) throws ParseException {

        // try to load from database
        Cursor oCursor = null;

        try {
            oCursor =
                    oDatabase.query(
                            kNAME_OF_TABLE,
                            null,
                            kNAME_OF_COL_AnnotationID + "=?",
                            new String[]{guidID.toString()}, null, null, null);

            // Only the first row is loaded: the loop body returns true on its first pass. With
            // AnnotationID as primary key at most one row is expected, and an empty result falls
            // through to false.
            if (oCursor != null) {
                if (oCursor.getCount() != 0) {
                    oCursor.moveToFirst();
                    while (!oCursor.isAfterLast()) {

                        LoadFromCursor(oCursor);

                        return true;

                    }
                }
            }
        }finally{
            // The finally block closes the cursor on the early return and when LoadFromCursor
            // throws ParseException.
            if (oCursor != null){ oCursor.close();}
        }

        return false;
    }

    @Override
    public String[] getAllColumns(){
        // kALL_COLS ends with "rowid _id", aliasing SQLite's rowid as the _id column that
        // Android's CursorAdapter requires.
        return kALL_COLS;
    }

    /**
     * Column names are public so callers and the provider can build selections; the type strings
     * are used only when creating or altering the table. VARCHAR(36) fits the 36-character text
     * form of a UUID, though SQLite does not enforce VARCHAR lengths.
     */
    public final static String kNAME_OF_COL_AnnotationID = "AnnotationID";
    private final static String kTYPE_OF_COL_AnnotationID = "VARCHAR(36)";
    public final static String kNAME_OF_COL_DocBody = "DocBody";
    private final static String kTYPE_OF_COL_DocBody = "VARCHAR(140)";
    public final static String kNAME_OF_COL_FileName = "FileName";
    private final static String kTYPE_OF_COL_FileName = "VARCHAR(140)";
    public final static String kNAME_OF_COL_MimeType = "MimeType";
    private final static String kTYPE_OF_COL_MimeType = "VARCHAR(140)";
    public final static String kNAME_OF_COL_RelatedEntityID = "RelatedEntityID";
    private final static String kTYPE_OF_COL_RelatedEntityID = "VARCHAR(36)";
    public final static String kNAME_OF_COL_RelatedEntityLogicalName = "RelatedEntityLogicalName";
    private final static String kTYPE_OF_COL_RelatedEntityLogicalName = "VARCHAR(140)";
    public final static String kNAME_OF_COL_ServerFileName = "ServerFileName";
    private final static String kTYPE_OF_COL_ServerFileName = "VARCHAR(140)";
    public final static String kNAME_OF_COL_Subject = "Subject";
    private final static String kTYPE_OF_COL_Subject = "VARCHAR(140)";
    public final static String kNAME_OF_COL_Type = "Type";
    private final static String kTYPE_OF_COL_Type = "INTEGER";

    /**
     * Lists each schema column plus the rowid alias; a new column must be added here, to the
     * create statement, to the column checks and to both load and save paths.
     */
    protected final static String[] kALL_COLS = {
            kNAME_OF_COL_AnnotationID,
            kNAME_OF_COL_DocBody,
            kNAME_OF_COL_FileName,
            kNAME_OF_COL_MimeType,
            kNAME_OF_COL_RelatedEntityID,
            kNAME_OF_COL_RelatedEntityLogicalName,
            kNAME_OF_COL_ServerFileName,
            kNAME_OF_COL_Subject,
            kNAME_OF_COL_Type,
            "rowid _id"
    };

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {

        // The key "id" is required: getString throws JSONException if it is missing, and a
        // malformed value makes UUID.fromString throw. The remaining attributes are read through
        // base class helpers.
        this.mguidAnnotationID = UUID.fromString(oEntity.getString("id"));
        this.DocBody = mGetAttributeValueString(oEntity, kJSON_ELM_DocBody);
        this.FileName = mGetAttributeValueString(oEntity, kJSON_ELM_FileName);
        this.MimeType = mGetAttributeValueString(oEntity, kJSON_ELM_MimeType);
        this.RelatedEntityID = mGetAttributeValueUUID(oEntity, kJSON_ELM_RelatedEntityID);
        this.RelatedEntityLogicalName = mGetAttributeValueString(oEntity, kJSON_ELM_RelatedEntityLogicalName);
        this.ServerFileName = mGetAttributeValueString(oEntity, kJSON_ELM_ServerFileName);
        this.Subject = mGetAttributeValueString(oEntity, kJSON_ELM_Subject);
        // A Type number that no constant carries leaves Type null, which SaveToDatabase later
        // stores as -1.
        this.Type = eTypeEnumerator.getByEnumID(mGetAttributeValueInt(oEntity, kJSON_ELM_Type));

    }

    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFullSet, int intMajorVersion, int intMinorVersion) {

        // Every attribute is written even when its field is null, so the output always carries the
        // same set of keys; nulls become empty strings, except RelatedEntityID, which gets a fixed
        // UUID string. The id is written under the column-name constant AnnotationID.
        if (getAnnotationID() == null){
            this.mJsonFormatAttr(sbJSON, kNAME_OF_COL_AnnotationID, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kNAME_OF_COL_AnnotationID, getAnnotationID().toString());
        }
        if (RelatedEntityID == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_RelatedEntityID, "00000000-0000-0000-0000-000000000000");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_RelatedEntityID, RelatedEntityID.toString());
        }
        if (RelatedEntityLogicalName == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_RelatedEntityLogicalName, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_RelatedEntityLogicalName, RelatedEntityLogicalName);
        }

        if (FileName == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_FileName, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_FileName, FileName);
        }
        if (ServerFileName == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_ServerFileName, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_ServerFileName, ServerFileName);
        }
        if (MimeType == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_MimeType, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_MimeType, MimeType);
        }
        if (Subject == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_Subject, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_Subject, Subject);
        }
        if (DocBody == null){
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_DocBody, "");
        } else {
            this.mJsonFormatAttr(sbJSON, kJSON_ELM_DocBody, DocBody);
        }

        // Type goes out through the number formatter rather than the string one, with a null Type
        // sent as -1.
        this.mJsonFormatNumberAttr(sbJSON, kJSON_ELM_Type, String.valueOf((Type == null ? eTypeEnumerator.UNKNOWN : Type).getEnumID()));

    }

    /**
     * Output starts as {"$type":"attachments, ss", then the attributes written by
     * EntityAttributesJSON, then a closing brace; separators between attributes are left to the
     * base class formatters.
     */
    @Override
    protected String Serialize(Context oContext, eSyncOperationType enumSyncOperationType) throws IOException {

        // all good, build the JSON for the update method
        StringBuilder sbJSON = new StringBuilder();

        // start with the type declaration : {"$type":"attachments, ss"
        sbJSON.append("{\"$type\":\"");
        // The type name comes from the table-name constant, so renaming the table also changes the
        // type the server receives.
        sbJSON.append(kNAME_OF_TABLE);
        sbJSON.append(", ss\"");

        // write in all the entity attributes
        EntityAttributesJSON(sbJSON, true, cSyncAgentSettings.getWSMajorVersion(oContext), cSyncAgentSettings.getWSMinorVersion(oContext));

        // complete the entity JSON
        sbJSON.append("}");

        // return what we produced
        return sbJSON.toString();
    }

    /**
     * Hands a fresh instance to the shared cDatabaseManager, which fills it; the cast relies on
     * the manager returning that same object type.
     */
    public static cAttachment Load(UUID guidAnnotationID, Context oContext) throws Exception {
        return (cAttachment) cDatabaseManager.getInstance().Load(guidAnnotationID, new cAttachment(), oContext);
    }

    // database manager table create method
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase){

        Cursor oCursor = null;

        // check if the table is present...
        try{
            oCursor =
                    oDatabase.rawQuery(
                            "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
                            new String[]{kNAME_OF_TABLE});

            // if we have no results, create the table...
            if ((oCursor == null) || (oCursor.getCount() == 0)){
                oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" +
                kNAME_OF_COL_AnnotationID + " " + kTYPE_OF_COL_AnnotationID + " PRIMARY KEY " +
                                ", " + kNAME_OF_COL_DocBody + " " + kTYPE_OF_COL_DocBody +
                                ", " + kNAME_OF_COL_FileName + " " + kTYPE_OF_COL_FileName +
                                ", " + kNAME_OF_COL_MimeType + " " + kTYPE_OF_COL_MimeType +
                                ", " + kNAME_OF_COL_RelatedEntityID + " " + kTYPE_OF_COL_RelatedEntityID +
                                ", " + kNAME_OF_COL_RelatedEntityLogicalName + " " + kTYPE_OF_COL_RelatedEntityLogicalName +
                                ", " + kNAME_OF_COL_ServerFileName + " " + kTYPE_OF_COL_ServerFileName +
                                ", " + kNAME_OF_COL_Subject + " " + kTYPE_OF_COL_Subject +
                                ", " + kNAME_OF_COL_Type + " " + kTYPE_OF_COL_Type +
                        ")");
            }else{
                // The first cursor is closed here before the variable is reused, because the
                // finally block only closes whichever cursor is held last.
                oCursor.close();

                // ensure that all the columns are present
                oCursor =
                        oDatabase.rawQuery(
                                "PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                // Every check gets the same table_info cursor, so the column list used is the one
                // read before any column is added here.
                if ((oCursor != null)&&(oCursor.getCount() > 0)){
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_AnnotationID, kTYPE_OF_COL_AnnotationID);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_DocBody, kTYPE_OF_COL_DocBody);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_FileName, kTYPE_OF_COL_FileName);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_MimeType, kTYPE_OF_COL_MimeType);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_RelatedEntityID, kTYPE_OF_COL_RelatedEntityID);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_RelatedEntityLogicalName, kTYPE_OF_COL_RelatedEntityLogicalName);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_ServerFileName, kTYPE_OF_COL_ServerFileName);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Subject, kTYPE_OF_COL_Subject);
                    mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Type, kTYPE_OF_COL_Type);
                }
            }

        }finally{
            // Closes whichever cursor is still held, whether the table was created, extended or an
            // exception was thrown.
            if (oCursor!=null){oCursor.close();}
        }

    }
}
