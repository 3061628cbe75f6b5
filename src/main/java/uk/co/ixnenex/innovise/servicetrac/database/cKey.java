/*
 * Maps one key record between a local SQLite table, Android cursors, JSON entities received from a
 * web service, and JSON attribute fragments sent back to it. LoadFromCursor and LoadFromEntity
 * fill the fields, SaveToDatabase writes them through toContentValues, and EntityAttributesJSON
 * serialises them. SaveToDatabase first reloads the stored row into moPristineCopy, and
 * EntityAttributesJSON compares each attribute against that snapshot. A save before serialising
 * therefore limits the output to changed attributes, while with no snapshot every attribute passes
 * the check. One UUID fills both the LocalId primary key and the inno_keyid column, and
 * CreateTableIfMissing builds or extends the table.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * The date, JSON and column helpers called below without qualification (mStringToDate,
 * mJsonFormatAttr, mCreateColumnIfMissing and the rest) are inherited through aDatabaseTable. The
 * overrides here supply the table-specific parts of loading, saving, deleting and serialising.
 */
public class cKey extends aDatabaseTable {

    // LOGCAT TAG
    private final static String TAG = "cKey";


    // Table Name
    public static final String kNAME_OF_TABLE = "inno_key";

    /**
     * Maps the integer stored in the statecode column to a named state. UNKNOWN with id -1 is the
     * fallback that getByEnumID and getByName return when nothing matches.
     */
    public enum eStatecodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0,"Active" ),
        INACTIVE(1,"Inactive" );

        private final int mintEnumID;
        private final String mstrName;
        eStatecodeEnumerator(int intEnumID, String strName) {
            mintEnumID = intEnumID;
            mstrName = strName;
        }
        public int getEnumID() { return mintEnumID; }
        /**
         * String form of the id, used by EntityAttributesJSON when writing the state as a numeric
         * attribute.
         */
        public String getEnumIdAsString() { return String.valueOf(mintEnumID); }
        public String getName() { return mstrName; }
        /**
         * Linear scan over the constants, so an unmatched id such as 5 gives UNKNOWN and never
         * null. This is why LoadFromCursor always produces a non-null state for a non-NULL column.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            for (eStatecodeEnumerator oEnum : values()) {
                if (oEnum.getEnumID() == intEnumID) {
                    return oEnum;
                }
            }
            return UNKNOWN;
        }

        /**
         * Exact, case-sensitive comparison with the display name: "Active" gives ACTIVE, but
         * "active" gives UNKNOWN.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            for (eStatecodeEnumerator oEnum : values()) {
                if (oEnum.getName().equals(strName)) {
                    return oEnum;
                }
            }
            return UNKNOWN;
        }

        /**
         * Unlike the two lookups above, this returns null rather than UNKNOWN when nothing fits,
         * and null or empty input also gives null. The text is tried first as an id and then as a
         * name. "1" gives INACTIVE. "Inactive" fails to parse, prints the stack trace, then
         * matches by name. "7" parses but matches no id and no name, so the result is null.
         */
        public static eStatecodeEnumerator parseOrNull(String strValue) {
            if (TextUtils.isEmpty(strValue)) {
                return null;
            }
            int intOptionCode = -1;
            try {
                intOptionCode = Integer.parseInt(strValue);
                for (eStatecodeEnumerator oOptionCode : values()) {
                    if (oOptionCode.getEnumID() == intOptionCode) {
                        return oOptionCode;
                    }
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // fall back to matching by name
            for (eStatecodeEnumerator oOptionCode : values()) {
                if (oOptionCode.getName().equals(strValue)) {
                    return oOptionCode;
                }
            }
            return null;
        }
    }

    // Column Names
    public static final String kNAME_OF_COL_KeyId = "inno_keyid";
    /**
     * The private kTYPE_OF_COL constants are SQLite declared types. They are read only by
     * CreateTableIfMissing, both in the CREATE statement and when adding a column to an existing
     * table.
     */
    private static final String kTYPE_OF_COL_KeyId = "VARCHAR(36)";
    public static final String kNAME_OF_COL_KeyRingId = "inno_keyringid";
    private static final String kTYPE_OF_COL_KeyRingId = "VARCHAR(36)";
    /**
     * The key type id column is declared with this constant in both the create path and the
     * add-column path.
     */
    private static final String kTYPE_OF_COL_KeyRingTypeId = "VARCHAR(36)";
    public static final String kNAME_OF_COL_KeyTypeId = "inno_keytypeid";
    public static final String kNAME_OF_COL_DateReceived = "inno_datereceived";
    private static final String kTYPE_OF_COL_DateRecieved = "NUMERIC";
    public static final String kNAME_OF_COL_Name = "inno_name";
    private static final String kTYPE_OF_COL_Name = "TEXT";
    public static final String kNAME_OF_COL_Purpose = "inno_purpose";
    private static final String kTYPE_OF_COL_Purpose = "TEXT";
    public static final String kNAME_OF_COL_ImageUrl = "inno_imageurl";
    private static final String kTYPE_OF_COL_ImageUrl = "TEXT";
    /**
     * The column holds the enum's integer id, not its name, and the JSON output sends that id as
     * well.
     */
    public static final String kNAME_OF_COL_Statecode = "statecode";
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    public static final String kNAME_OF_COL_Identifier = "inno_identifier";
    private static final String kTYPE_OF_COL_Identifier = "TEXT";
    public static final String kNAME_OF_COL_ReceivedBy = "inno_receivedby";
    private static final String kTYPE_OF_COL_ReceivedBy = "VARCHAR(36)";
    public static final String kNAME_OF_COL_ReceivedFrom= "inno_receivedfrom";
    private static final String kTYPE_OF_COL_ReceivedFrom = "TEXT";
    public static final String kNAME_OF_COL_ReturnedBy = "inno_returnedby";
    private static final String kTYPE_OF_COL_ReturnedBy = "VARCHAR(36)";
    public static final String kNAME_OF_COL_ReturnedTo = "inno_returnedto";
    private static final String kTYPE_OF_COL_ReturnedTo = "TEXT";
    public static final String kNAME_OF_COL_ReturnedDate = "inno_returneddate";
    private static final String kTYPE_OF_COL_ReturnedDate = "NUMERIC";

    private static final int kWEBSERVICE_MAJOR_VERSION = 0;

    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * Projection returned by getAllColumns. "rowid _id" exposes SQLite's rowid under the name _id,
     * which Android cursor adapters expect. LocalId is not in the list, so a cursor built from it
     * gives LoadFromCursor the id through inno_keyid instead.
     */
    protected static final String[] kALL_COLS = {kNAME_OF_COL_DateReceived, kNAME_OF_COL_KeyId, kNAME_OF_COL_ImageUrl, kNAME_OF_COL_KeyRingId, kNAME_OF_COL_KeyTypeId, kNAME_OF_COL_Name, kNAME_OF_COL_Purpose, kNAME_OF_COL_Statecode, kNAME_OF_COL_Identifier, kNAME_OF_COL_ReceivedBy, kNAME_OF_COL_ReceivedFrom, kNAME_OF_COL_ReturnedBy, kNAME_OF_COL_ReturnedTo, kNAME_OF_COL_ReturnedDate, "rowid _id"};

    // keep a pristine copy
    private cKey moPristineCopy = null;


    /**
     * The accessors use the DateRecieved spelling, while the column constant is
     * kNAME_OF_COL_DateReceived; both refer to the same inno_datereceived value.
     */
    public Date getDateRecieved() {
        return DateRecieved;
    }
    public void setDateRecieved(Date i_DateRecieved) {
        DateRecieved=i_DateRecieved;
    }

    public UUID getKeyTypeId() {
        return KeyTypeId;
    }
    public void setKeyTypeId(UUID i_KeyTypeId) {
        KeyTypeId=i_KeyTypeId;
    }

    /**
     * In-memory companion to KeyTypeId. The cursor loader, the JSON loader, toContentValues and
     * EntityAttributesJSON never touch it, and within this class only LoadForKeyring fills it.
     */
    private cKeyType KeyType;
    public cKeyType getKeyType() {
        return KeyType;
    }
    public void setKeyType(cKeyType i_KeyType) {
        KeyType=i_KeyType;
    }

    public String getName() {
        return Name;
    }
    public void setName(String i_Name) {
        Name=i_Name;
    }

    public String getPurpose() {
        return Purpose;
    }
    public void setPurpose(String i_Purpose) {
        Purpose=i_Purpose;
    }

    public String getImageUrl() {
        return ImageUrl;
    }
    public void setImageUrl(String i_ImageUrl) {
        ImageUrl =i_ImageUrl;
    }

    public String getIdentifier() {
        return Identifier;
    }
    /**
     * The setter's name differs from the getter's, but it assigns the same Identifier field that
     * getIdentifier returns.
     */
    public void setkNAME_OF_COL_Identifier(String i_Identifier) {
        Identifier=i_Identifier;
    }
    /**
     * Gets the content:// URI required to access the Key data
     *
     * @param context A Context used to get the package name of the application that owns the ContentProvider
     * @return A URI with a schema of content://, an authority of the package name owning the content provider, and the key table name as the content path
     */
    public static Uri DataUri(Context context) {
        return cContentProvider.getUriFor(context,kNAME_OF_TABLE);
    }

    /**
     * Starts as a fresh random UUID, so a new cKey already has a LocalId before its first save.
     * LoadFromEntity replaces it, and LoadFromCursor replaces it or sets it to null when the
     * inno_keyid column is absent or NULL.
     */
    private UUID mguidKeyId = UUID.randomUUID();

    public cKey() {}

    /**
     * getLocalId and getKeyId both return mguidKeyId. Changing it through setKeyId therefore also
     * changes which row SaveToDatabase and DeleteFromDatabase address.
     */
    @Override
    public UUID getLocalId() {return mguidKeyId;};
    public UUID getKeyId() {
        return mguidKeyId;
    }

    public void setKeyId(UUID val) {
        mguidKeyId = val;
    }


    /**
     * Public and nullable. A null state is stored as SQL NULL and sent as a JSON null, which
     * differs from UNKNOWN: its id -1 is stored and sent as a number.
     */
    public eStatecodeEnumerator Statecode = null;
    private String Name = null;
    private String Purpose = null;
    private Date DateRecieved = null;
    private String ImageUrl = null;
    private UUID KeyRingId = null;
    private UUID KeyTypeId = null;
    private String Identifier = null;
    private UUID ReceivedBy = null;
    private String ReceivedFrom = null;
    private UUID ReturnedBy = null;
    private String ReturnedTo = null;
    private Date ReturnedDate = null;

    /**
     * This method loads the data from a cursor and populates the attributes of this object
     * It should be called ONCE for each object and MUST be called if the instance of this object is to populated from the database.
     * The cursor used for the population of this object should be created using the getAllColumns method
     *
     * @param oCursor A Cursor positioned to the record that is to be loaded into this object
     */
    public cKey(Cursor oCursor) throws ParseException {
        // this() first assigns a random id, which LoadFromCursor then overwrites or clears from
        // the current row.
        this();
        LoadFromCursor(oCursor);
    }

    /**
     * Every column is optional: when the cursor lacks the column or holds NULL, the field becomes
     * null. Loading from a narrower projection therefore clears fields rather than keeping earlier
     * values. UUID columns go through UUID.fromString, which throws IllegalArgumentException on
     * malformed text. Dates go through mStringToDate, whose ParseException propagates. The cursor
     * must already sit on a row, and it is neither moved nor closed here.
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {

        //load key id
        if ((oCursor.getColumnIndex(kNAME_OF_COL_KeyId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyId))) {
            mguidKeyId = null;
        } else {
            mguidKeyId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyId)));
        }

        //load key ring id
        if ((oCursor.getColumnIndex(kNAME_OF_COL_KeyRingId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId))) {
            KeyRingId = null;
        } else {
            KeyRingId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)));
        }

        //load key type id
        if ((oCursor.getColumnIndex(kNAME_OF_COL_KeyTypeId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyTypeId))) {
            KeyTypeId = null;
        } else {
            KeyTypeId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyTypeId)));
        }

        //load the date of recieved
        if ((oCursor.getColumnIndex(kNAME_OF_COL_DateReceived) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_DateReceived))) {
            DateRecieved = null;
        } else {
            DateRecieved = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_DateReceived)));
        }

        //load name
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
            Name = null;
        } else {
            Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
        }

        //load purpose
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Purpose) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Purpose))) {
            Purpose = null;
        } else {
            Purpose = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Purpose));
        }

        //load image URL
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ImageUrl) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ImageUrl))) {
            ImageUrl = null;
        } else {
            ImageUrl = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ImageUrl));
        }

        //load the state code
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
            Statecode = null;
        } else {
            // getByEnumID turns an unmatched integer into UNKNOWN, so a non-NULL statecode never
            // loads as null here.
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        }

        //load the identifier
        if ((oCursor.getColumnIndex(kNAME_OF_COL_Identifier) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Identifier))) {
            Identifier = null;
        } else {
            Identifier = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Identifier));
        }

        // ReceivedBy
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReceivedBy) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReceivedBy))) {
            ReceivedBy = null;
        } else {
            ReceivedBy = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReceivedBy)));
        }

        //load ReceivedFrom
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReceivedFrom) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReceivedFrom))) {
            ReceivedFrom = null;
        } else {
            ReceivedFrom = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReceivedFrom));
        }

        //load ReturnedBy
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReturnedBy) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedBy))) {
            ReturnedBy = null;
        } else {
            ReturnedBy = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedBy)));
        }

        //load ReturnedTo
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReturnedTo) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedTo))) {
            ReturnedTo = null;
        } else {
            ReturnedTo = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedTo));
        }

        //load ReturnedDate
        if ((oCursor.getColumnIndex(kNAME_OF_COL_ReturnedDate) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedDate))) {
            ReturnedDate = null;
        } else {
            ReturnedDate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ReturnedDate)));
        }
    }

    /**
     * The override only forwards to the base save and adds no behaviour of its own.
     */
    @Override
    public void SaveWithoutOperationQueue(Context oContext) throws Exception {
        // perform super's save
        super.SaveWithoutOperationQueue(oContext);
    }

    /**
     * Snapshots the row as currently stored before overwriting it, so moPristineCopy reflects the
     * last persisted state for EntityAttributesJSON. The write is an update-then-insert keyed on
     * LocalId. One or more updated rows gives UPDATE. Zero rows falls through to insertOrThrow,
     * which returns the new rowid (giving INSERT) or throws SQLException on failure.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        eSyncOperationType enumOperation;
        // A throwaway instance. Its random id does not matter, because a successful
        // LoadFromDatabase overwrites every field from the stored row.
        cKey oPristineCopy = new cKey();
        // LoadFromDatabase closes its own cursor and returns false when no row has this LocalId.
        if (oPristineCopy.LoadFromDatabase(mguidKeyId, oDatabase)) {
            this.moPristineCopy = oPristineCopy;
        } else {
            // No stored row means a first save, so the snapshot is cleared and the next
            // serialisation sends every attribute.
            this.moPristineCopy = null;
        }
        ContentValues oContentValues = this.toContentValues();
        // A count below 1 means no row was changed, either because none matched or because the
        // update was skipped under CONFLICT_IGNORE. Only then is an insert tried.
        if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oContentValues, "LocalId=?", new String[]{String.valueOf(mguidKeyId)}, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
            if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oContentValues) >= 0) {
                enumOperation = eSyncOperationType.INSERT;
            } else {
                enumOperation = eSyncOperationType.UNKNOWN;
            }
        } else {
            enumOperation = eSyncOperationType.UPDATE;
        }
        return enumOperation;
    }

    /**
     * Builds a full row image: every column is present, with putNull for null fields, so an update
     * with these values also clears columns whose fields are null. LocalId and inno_keyid are both
     * written from mguidKeyId, which keeps the primary key and the id column identical. The state
     * is stored as its integer id, UUIDs as their standard text form, and dates via mDateToString.
     * Only KeyTypeId is stored, not the KeyType object.
     */
    protected ContentValues toContentValues() {
        ContentValues oContentValues = new ContentValues();

        // add LocalId
        if (mguidKeyId == null) {
            oContentValues.putNull("LocalId");
        } else {
            oContentValues.put("LocalId", mguidKeyId.toString());
        }
        // key id
        if (mguidKeyId == null) {
            oContentValues.putNull(kNAME_OF_COL_KeyId);
        } else {
            oContentValues.put(kNAME_OF_COL_KeyId, mguidKeyId.toString());
        }

        // key ring id
        if (KeyRingId == null) {
            oContentValues.putNull(kNAME_OF_COL_KeyRingId);
        } else {
            oContentValues.put(kNAME_OF_COL_KeyRingId, KeyRingId.toString());
        }

        // key type id
        if (KeyTypeId == null) {
            oContentValues.putNull(kNAME_OF_COL_KeyTypeId);
        } else {
            oContentValues.put(kNAME_OF_COL_KeyTypeId, KeyTypeId.toString());
        }

        // date received
        if (DateRecieved == null) {
            oContentValues.putNull(kNAME_OF_COL_DateReceived);
        } else {
            oContentValues.put(kNAME_OF_COL_DateReceived, mDateToString(DateRecieved));
        }

        // name
        if (Name == null) {
            oContentValues.putNull(kNAME_OF_COL_Name);
        } else {
            oContentValues.put(kNAME_OF_COL_Name, Name);
        }

        // Purpose
        if (Purpose == null) {
            oContentValues.putNull(kNAME_OF_COL_Purpose);
        } else {
            oContentValues.put(kNAME_OF_COL_Purpose, Purpose);
        }

        // ImageUrl
        if (ImageUrl == null) {
            oContentValues.putNull(kNAME_OF_COL_ImageUrl);
        } else {
            oContentValues.put(kNAME_OF_COL_ImageUrl, ImageUrl);
        }

        //state code
        if (Statecode == null) {
            oContentValues.putNull(kNAME_OF_COL_Statecode);
        } else {
            oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
        }

        //identifier
        if (Identifier == null) {
            oContentValues.putNull(kNAME_OF_COL_Identifier);
        } else {
            oContentValues.put(kNAME_OF_COL_Identifier, Identifier);
        }

        // add ReceivedBy
        if (ReceivedBy == null) {
            oContentValues.putNull(kNAME_OF_COL_ReceivedBy);
        } else {
            oContentValues.put(kNAME_OF_COL_ReceivedBy, ReceivedBy.toString());
        }

        //add ReceivedFrom
        if (ReceivedFrom == null) {
            oContentValues.putNull(kNAME_OF_COL_ReceivedFrom);
        } else {
            oContentValues.put(kNAME_OF_COL_ReceivedFrom, ReceivedFrom);
        }

        //add ReturnedBy
        if (ReturnedBy == null) {
            oContentValues.putNull(kNAME_OF_COL_ReturnedBy);
        } else {
            oContentValues.put(kNAME_OF_COL_ReturnedBy, ReturnedBy.toString());
        }

        //add ReturnedTo
        if (ReturnedTo == null) {
            oContentValues.putNull(kNAME_OF_COL_ReturnedTo);
        } else {
            oContentValues.put(kNAME_OF_COL_ReturnedTo, ReturnedTo);
        }

        //add ReturnedDate
        if (ReturnedDate == null) {
            oContentValues.putNull(kNAME_OF_COL_ReturnedDate);
        } else {
            oContentValues.put(kNAME_OF_COL_ReturnedDate, mDateToString(ReturnedDate));
        }
        return oContentValues;
    }

    /**
     * True when at least one row with this LocalId was removed; false when no such row exists.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
        return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidKeyId)}) > 0);
    }

    /**
     * A null projection selects every column, including LocalId, so LoadFromCursor sees all
     * fields. A null guidLocalId throws NullPointerException from toString before any query runs.
     * The cursor is handed to the overload below, which closes it.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null));
    }

    /**
     * Owns the cursor and closes it on every path, including when LoadFromCursor throws. Returns
     * false for a null or empty cursor. Otherwise only the first row is loaded, even if the query
     * matched several.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if (oCursor == null || oCursor.getCount() == 0) {
                return false;
            }
            oCursor.moveToFirst();
            if (oCursor.isAfterLast()) {
                return false;
            }
            LoadFromCursor(oCursor);
            return true;
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * Returns the shared static array itself, so a caller that modified it would change the
     * projection for every later caller.
     */
    @Override
    public String[] getAllColumns() {
        return kALL_COLS;
    }

    /**
     * The "id" attribute is mandatory and is read first. getString throws JSONException when it is
     * missing, and UUID.fromString throws on malformed text, both before any other field is
     * touched. The remaining attributes use the inherited mGetAttributeValue helpers. KeyType and
     * moPristineCopy are left untouched.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity)
            throws JSONException, ParseException {

        mguidKeyId = UUID.fromString(oEntity.getString("id"));

        KeyRingId = mGetAttributeValueUUID(oEntity, "inno_keyringid");
        KeyTypeId = mGetAttributeValueUUID(oEntity, "inno_keytypeid");
        DateRecieved = mGetAttributeValueDate(oEntity, "inno_datereceived");
        Name = mGetAttributeValueString(oEntity, "inno_name");
        Purpose = mGetAttributeValueString(oEntity,"inno_purpose");
        ImageUrl = mGetAttributeValueString(oEntity, "inno_imageurl");
        //state code
        String strStatecodeVal = mGetAttributeValueString(oEntity,"statecode");
        Statecode  = eStatecodeEnumerator.parseOrNull(strStatecodeVal);
        ReceivedBy = mGetAttributeValueUUID(oEntity, "inno_receivedby");
        Identifier = mGetAttributeValueString(oEntity,"inno_identifier");
        ReceivedFrom = mGetAttributeValueString(oEntity,"inno_receivedfrom");
        ReturnedBy = mGetAttributeValueUUID(oEntity, "inno_returnedby");
        ReturnedDate = mGetAttributeValueDate(oEntity, "inno_returneddate");

        ReturnedTo = mGetAttributeValueString(oEntity,"inno_returnedto");
    }

    /**
     * Appends this key's attributes only when the caller's version is 21.3 or later: 21.2 appends
     * nothing, while 21.3 and 22.0 proceed. Each attribute is written when blnFull is set, when
     * there is no snapshot, or when mEqual finds a difference from the snapshot taken by
     * SaveToDatabase. Null values are written as explicit JSON nulls, so clearing a field is
     * transmitted. Ids of related records go out as entity references that name the target entity.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {

        // only sent to web service 21.3 or later
        if (intMajorVersion > 21 || (intMajorVersion == 21 && intMinorVersion >= 3)) {

            // key id
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.getKeyId(), this.getKeyId())) {

                if (getKeyId() == null) {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyId, "00000000-0000-0000-0000-000000000000");
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_KeyId, getKeyId().toString());
                }
            }

            // keyring id
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.KeyRingId, this.KeyRingId)) {
                if (KeyRingId == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_KeyRingId);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_KeyRingId, KeyRingId.toString(), "inno_keyring");
                }
            }

            // key type id
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.KeyTypeId, this.KeyTypeId)) {
                if (KeyTypeId == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_KeyTypeId);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_KeyTypeId, KeyTypeId.toString(), "inno_keytype");
                }

            }

            // date recieved;
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.DateRecieved, this.DateRecieved)) {
                // JSON dates use mDateToStringISO_Z, a different helper from the mDateToString
                // used when writing the table.
                if (DateRecieved == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_DateReceived);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_DateReceived, mDateToStringISO_Z(DateRecieved));
                }
            }

            // name
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Name, this.Name)) {
                if (Name == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
                }
            }

            // Purpose
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Purpose, this.Purpose)) {
                if (Purpose == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Purpose);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Purpose, Purpose);
                }
            }

            //state code
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Statecode, this.Statecode)) {
                if (Statecode == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
                } else {
                    mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, Statecode.getEnumIdAsString());
                }
            }

            //identifier
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.Identifier, this.Identifier)) {
                if (Identifier == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Identifier);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Identifier, Identifier);
                }
            }

            // ReturnedBy
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.ReturnedBy, this.ReturnedBy)) {
                if (ReturnedBy == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReturnedBy);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_ReturnedBy, ReturnedBy.toString(), "systemuser");
                }
            }

            // ReceivedBy
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.ReceivedBy, this.ReceivedBy)) {
                if (ReceivedBy == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReceivedBy);
                } else {
                    mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_ReceivedBy, ReceivedBy.toString(), "systemuser");
                }
            }

            // ReceivedFrom
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.ReceivedFrom, this.ReceivedFrom)) {
                if (ReceivedFrom == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReceivedFrom);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_ReceivedFrom, ReceivedFrom);
                }
            }

            // ReturnedTo
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.ReturnedTo, this.ReturnedTo)) {
                if (ReturnedTo == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReturnedTo);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_ReturnedTo, ReturnedTo);
                }
            }

            // ReturnedDate;
            if (blnFull || this.moPristineCopy == null || !mEqual(this.moPristineCopy.ReturnedDate, this.ReturnedDate)) {
                if (ReturnedDate == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ReturnedDate);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_ReturnedDate, mDateToStringISO_Z(ReturnedDate));
                }
            }

        }
    }

    /**
     * Loads a cKey matching the LocalId specified
     *
     * @param guidLocalId A UUID containing the LocalId of the required item
     * @param oContext    A Context used to get the db
     * @return The matching cKey, or null if not found
     */
    public static cKey Load(UUID guidLocalId, Context oContext) throws Exception {

        // cDatabaseManager fills the fresh cKey passed as its template, and the result is cast
        // back to cKey; the cast also passes a null result through.
        return (cKey) cDatabaseManager.getInstance().Load(guidLocalId, new cKey(), oContext);
    }




    /**
     * Loads an array of keys matching the keyring
     *
     * @param guidKeyRingId A String containing the keyRingId to search for
     * @param oContext      A Context used to get the db
     * @return The ArrayList of cKey objects, or empty if nothing is found
     */
    public static ArrayList<cKey> LoadForKeyring(String guidKeyRingId, Context oContext) {
        // Queries all columns of rows whose inno_keyringid equals the argument and builds one cKey
        // per row. For rows with a KeyTypeId it also loads and attaches the cKeyType, which costs
        // one extra load per such row. Any exception stops the walk and returns the keys gathered
        // so far, so a failure partway through yields a partial list rather than an error.
        Cursor oCursor = null;
        ArrayList<cKey> lstResult = new ArrayList<cKey>();
        String strSelection = "inno_keyringid = ?";
        String[] lstArgs = null;
        try {
            ArrayList<String> lstParams = new ArrayList<String>();

            if (guidKeyRingId != null) {
                lstParams.add(guidKeyRingId.toString());
            }

            // build the array args for query
            lstArgs = lstParams.toArray(new String[lstParams.size()]);

            oCursor = cDatabaseManager.getInstance().query(kNAME_OF_TABLE, null, strSelection, lstArgs, null, oContext);

            // A null or empty result skips the loop and leaves the list empty.
            if ((oCursor != null) && (oCursor.getCount() >= 1)) {
                oCursor.moveToFirst();
                while (!oCursor.isAfterLast()) {
                    // The cursor constructor reads only the current row; moveToNext below advances
                    // to the next one.
                    cKey oResult = new cKey(oCursor);
                    if (oResult.getKeyTypeId() != null) {
                        cKeyType oKeyType =   cKeyType.Load(oResult.getKeyTypeId(), oContext);
                        oResult.setKeyType(oKeyType);
                    }
                    lstResult.add(oResult);
                    oCursor.moveToNext();
                }
            }

        } catch (Exception e) {
            // The exception is swallowed, and the finally block still closes the cursor before the
            // partial list is returned.
            return lstResult;
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return lstResult;
    }

    @Override
    protected String getLogicalName() {
        // The logical entity name is the table name itself.
        return cKey.kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMajorVersion() {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    @Override
    protected int getWSMinorVersion() {
        return kWEBSERVICE_MINOR_VERSION;
    }


    /**
     * Create the table in the passed Database if it does not already exist.
     * During this check, if any columns which should exist, are not in the database then an attempt
     * will be made to add them as NULLABLE columns.
     *
     * @param oDatabase An open, writeable SQLiteDatabase in which the table may be created
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        Cursor oTableQueryCursor = null;
        Cursor oTableInfoCursor = null;
        try {
            oTableQueryCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
            if ((oTableQueryCursor == null) || (oTableQueryCursor.getCount() == 0)) {
                Log.d(TAG, "Table does not exist");

                if (oTableQueryCursor != null) {
                    oTableQueryCursor.close();
                }
                // The order of columns here affects only the physical layout. Reads go through
                // column names, so it need not match kALL_COLS.
                oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" +
                        "LocalId VARCHAR(36) PRIMARY KEY , " +
                        kNAME_OF_COL_KeyId + " " + kTYPE_OF_COL_KeyId + ", " +
                        kNAME_OF_COL_KeyRingId + " " + kTYPE_OF_COL_KeyRingId + " " + " , " +
                        kNAME_OF_COL_KeyTypeId + " " + kTYPE_OF_COL_KeyRingTypeId + " " + " , " +
                        kNAME_OF_COL_DateReceived + " " + kTYPE_OF_COL_DateRecieved + " " + " , " +
                        kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + " " + " , " +
                        kNAME_OF_COL_Purpose + " " + kTYPE_OF_COL_Purpose + " " + " , " +
                        kNAME_OF_COL_ImageUrl + " " + kTYPE_OF_COL_ImageUrl + " " + " , " +
                        kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " + " , " +
                        kNAME_OF_COL_Identifier + " " + kTYPE_OF_COL_Identifier + " " + " , " +
                        kNAME_OF_COL_ReceivedBy + " " + kTYPE_OF_COL_ReceivedBy + " " + " , " +
                        kNAME_OF_COL_ReceivedFrom + " " + kTYPE_OF_COL_ReceivedFrom + " " + " , " +
                        kNAME_OF_COL_ReturnedBy + " " + kTYPE_OF_COL_ReturnedBy + " " + " , " +
                        kNAME_OF_COL_ReturnedDate + " " + kTYPE_OF_COL_ReturnedDate + " " + " , " +
                        kNAME_OF_COL_ReturnedTo + " " + kTYPE_OF_COL_ReturnedTo + " " +
                        " )");
            } else {
                oTableQueryCursor.close();
                // table exists - run a pragma to get the table info and check columns
                oTableInfoCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if ((oTableInfoCursor != null) && (oTableInfoCursor.getCount() > 0)) {
                    // check for existence of columns

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyId, kTYPE_OF_COL_KeyId);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyRingId, kTYPE_OF_COL_KeyRingId);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyTypeId, kTYPE_OF_COL_KeyRingTypeId);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_DateReceived, kTYPE_OF_COL_DateRecieved);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_Purpose, kTYPE_OF_COL_Purpose);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ImageUrl, kTYPE_OF_COL_ImageUrl);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_Identifier, kTYPE_OF_COL_Identifier);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReceivedBy, kTYPE_OF_COL_ReceivedBy);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReceivedFrom, kTYPE_OF_COL_ReceivedFrom);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReturnedBy, kTYPE_OF_COL_ReturnedBy);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReturnedDate, kTYPE_OF_COL_ReturnedDate);

                    mCreateColumnIfMissing(oDatabase, oTableInfoCursor, kNAME_OF_TABLE, kNAME_OF_COL_ReturnedTo, kTYPE_OF_COL_ReturnedTo);
                }
            }
        } finally {
            // Runs on success and on any SQL exception, so neither cursor is left open.
            if (oTableQueryCursor != null) {
                oTableQueryCursor.close();
            }
            if (oTableInfoCursor != null) {
                oTableInfoCursor.close();
            }
        }
    }

}
