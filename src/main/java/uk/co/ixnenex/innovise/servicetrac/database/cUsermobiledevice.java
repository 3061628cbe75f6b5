/*
 * Maps one row of the inno_usermobiledevice SQLite table to an object holding two UUID lookups, a
 * state code and its own id, and moves that data between cursors, ContentValues and JSON entities.
 * Rows are keyed by a LocalId column that is written from the same id field as
 * inno_usermobiledeviceid, so loading, updating and deleting all match on that id. SaveToDatabase
 * first reloads the stored row into a pristine copy, and EntityAttributesJSON later compares
 * against that copy so that, unless a full dump is requested, only changed attributes are written.
 * CreateTableIfMissing builds the table or adds absent columns, so it has to have run before
 * queries against the table.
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

public class cUsermobiledevice extends aDatabaseTable {
    private static final String TAG = "cUsermobiledevice";
    /**
     * Both web-service version numbers are 0; EntityAttributesJSON receives requested version
     * numbers but does not branch on them.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;
    /**
     * These SQL types feed both CREATE TABLE and the add-missing-column path, so editing one keeps
     * new and upgraded tables alike.
     */
    private static final String kTYPE_OF_COL_Mobiledeviceuserlookup = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Usermobiledeviceid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Usermobiledevicelookup = "VARCHAR(36)";

    /**
     * Snapshot of the stored row taken at the start of SaveToDatabase; null when no row with this
     * id existed, which makes EntityAttributesJSON emit every attribute.
     */
    private cUsermobiledevice moPristineCopy = null;

    // FIELDS
    public UUID Mobiledeviceuserlookup = null;
	/**
	 * The database and JSON both carry the integer ID of a state; only parseOrNull also accepts
	 * the display name.
	 */
	public enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        INACTIVE(1, "Inactive");

		private final int mintEnumID;
		private final String mstrName;

		eStatecodeEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}
		
		public int getEnumID() {
			return this.mintEnumID;
		}
		
		public String getEnumIdAsString() {
			return String.valueOf(this.mintEnumID);
		}

		public String getName() {
			return this.mstrName;
		}

		/**
		 * Unmatched IDs give UNKNOWN rather than null, e.g. 7 yields UNKNOWN, so an unexpected
		 * stored code still loads, and toContentValues would then write it back as -1.
		 */
		public static eStatecodeEnumerator getByEnumID(int intEnumID) {
			for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
				if (oItem.getEnumID() == intEnumID) return oItem;
			return UNKNOWN;
		}

		/**
		 * Exact, case-sensitive match on the display name, so "active" gives UNKNOWN.
		 */
		public static eStatecodeEnumerator getByName(String strName) {
			for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
				if (oItem.getName().equals(strName)) return oItem;
			return UNKNOWN;
		}
		
		/**
		 * Tries the text as an integer ID first, then as a display name, e.g. "1" and "Inactive"
		 * both give INACTIVE; null, empty or unmatched text gives null, not UNKNOWN, so "-1" gives
		 * UNKNOWN but "5" gives null.
		 */
		public static eStatecodeEnumerator parseOrNull(String strValue) {	
			if (TextUtils.isEmpty(strValue)) return null;		
			
			try {
		    	int intID = Integer.parseInt(strValue);	    	
				for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
					if (oItem.getEnumID() == intID) 
						return oItem;
				
			} catch (NumberFormatException ex) {
		    	// Non-numeric text lands here and then falls through to the name lookup below.
		    	ex.printStackTrace();
			}
			
			for (eStatecodeEnumerator oItem : eStatecodeEnumerator.values())
				if (oItem.getName().equals(strValue)) return oItem;
				
			return null;
		}
	}
	/**
	 * Null means no value was stored or received, kept apart from UNKNOWN, and is written as SQL
	 * or JSON null.
	 */
	public eStatecodeEnumerator Statecode = null;
    /**
     * A fresh random UUID gives a new object a LocalId key before its first save; LoadFromCursor
     * and LoadFromEntity overwrite it.
     */
    private UUID mguidUsermobiledeviceid = UUID.randomUUID();
	public UUID Usermobiledevicelookup = null;
    
    // COLUMNS
    public static final String kNAME_OF_COL_Mobiledeviceuserlookup = "inno_mobiledeviceuserlookup";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_Usermobiledeviceid = "inno_usermobiledeviceid";
	public static final String kNAME_OF_COL_Usermobiledevicelookup = "inno_usermobiledevicelookup";
    
    // TABLE
    public static final String kNAME_OF_TABLE = "inno_usermobiledevice";
    public static final String kNAME_OF_OBJECT = "";

    // FIELD NAMES
    public static final String kNAME_OF_FLD_Mobiledeviceuserlookup = "Mobiledeviceuserlookup";
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	public static final String kNAME_OF_FLD_Usermobiledeviceid = "Usermobiledeviceid";
	public static final String kNAME_OF_FLD_Usermobiledevicelookup = "Usermobiledevicelookup";

    // XML ELEMENT NAMES
    public static final String kXML_GROUP_ELEMENT_NAME = "s";
    public static final String kXML_ELEMENT_NAME = "";
    
    /**
     * Content URI for this table, built by the content provider from the table name.
     */
    public static Uri DataUri(Context oContext) { return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE); }


    /**
     * Load and SaveToDatabase start from this empty instance and let a load fill it.
     */
    public cUsermobiledevice() {}


    /**
     * The local id and the row id are one field, so the LocalId key and the
     * inno_usermobiledeviceid column always hold the same value.
     */
    @Override
    public UUID getLocalId() { return this.mguidUsermobiledeviceid; }


    public UUID getUsermobiledeviceid() {
        return this.mguidUsermobiledeviceid;
    }

    public void setUsermobiledeviceid(UUID value) {
        this.mguidUsermobiledeviceid = value;
    }


    @Override
    protected String getLogicalName() {
        return cUsermobiledevice.kNAME_OF_TABLE;
    }

    @Override
    protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }

    @Override
    protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }


    /**
     * Fills every field from the cursor's current row; the caller must have positioned the cursor.
     */
    public cUsermobiledevice(Cursor oCursor) throws ParseException {

        this();
        
        this.LoadFromCursor(oCursor);        
    }

    
    /**
     * Each column is read only when the cursor includes it and it is non-null; otherwise the field
     * is set to null, so a projection lacking statecode leaves Statecode null instead of keeping
     * its old value.
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {

        if ((oCursor.getColumnIndex(kNAME_OF_COL_Mobiledeviceuserlookup) != -1) && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceuserlookup)))) {
            this.Mobiledeviceuserlookup = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mobiledeviceuserlookup)));
        } else {
            this.Mobiledeviceuserlookup = null;
        }
			
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))) {
            // The stored integer goes through getByEnumID, so an unrecognised code becomes
            // UNKNOWN.
            this.Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        } else {
            this.Statecode = null;
        }
			
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Usermobiledeviceid) != -1) && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usermobiledeviceid)))) {
            this.mguidUsermobiledeviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usermobiledeviceid)));
        } else {
            this.mguidUsermobiledeviceid = null;
        }
			
		if ((oCursor.getColumnIndex(kNAME_OF_COL_Usermobiledevicelookup) != -1) && (!oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usermobiledevicelookup)))) {
            this.Usermobiledevicelookup = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usermobiledevicelookup)));
        } else {
            this.Usermobiledevicelookup = null;
        }
			
    }

    
    // --- LOCAL DATABASE RELATED METHODS ---

    protected ContentValues toContentValues() {

        // ************************************************************************************************
        // WARNING: (FOR DATABASE INSERTS)
        //      All fields of the database table (column list) must correspond to fields in the data object 
        //      (field list) and vice versa.
        // ************************************************************************************************

        ContentValues oValues = new ContentValues();

        // LocalId is the primary key and comes from the same id as the inno_usermobiledeviceid
        // column below, so the two never differ in a written row.
        if (this.mguidUsermobiledeviceid == null) oValues.putNull("LocalId"); else oValues.put("LocalId", this.mguidUsermobiledeviceid.toString());
			
		if (this.Mobiledeviceuserlookup == null) oValues.putNull(kNAME_OF_COL_Mobiledeviceuserlookup); else oValues.put(kNAME_OF_COL_Mobiledeviceuserlookup, this.Mobiledeviceuserlookup.toString());
			
		// Stored as the integer ID, which LoadFromCursor reads back through getByEnumID.
		if (this.Statecode == null) oValues.putNull(kNAME_OF_COL_Statecode); else oValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
			
		if (this.mguidUsermobiledeviceid == null) oValues.putNull(kNAME_OF_COL_Usermobiledeviceid); else oValues.put(kNAME_OF_COL_Usermobiledeviceid, this.mguidUsermobiledeviceid.toString());
			
		if (this.Usermobiledevicelookup == null) oValues.putNull(kNAME_OF_COL_Usermobiledevicelookup); else oValues.put(kNAME_OF_COL_Usermobiledevicelookup, this.Usermobiledevicelookup.toString());
			

        return oValues;

    }


    /**
     * Tries an UPDATE matched on LocalId and falls back to an INSERT when no row changed,
     * returning UPDATE, INSERT, or UNKNOWN for a negative insert row id.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {

        int intRowCount;
        long lngRowId;

        // Record the pristine (from-database) copy, if any.
        cUsermobiledevice oCopy = new cUsermobiledevice();
        // The stored row is read before writing so the copy holds the old values; reading it after
        // the update would make the copy equal the new values and hide every change from
        // EntityAttributesJSON.
        if (oCopy.LoadFromDatabase(this.mguidUsermobiledeviceid, oDatabase)) {
            this.moPristineCopy = oCopy;
        } else {
            this.moPristineCopy = null;
        }

        final ContentValues oValues = this.toContentValues();

        // A zero count, from no matching LocalId or a conflict skipped by CONFLICT_IGNORE, sends
        // control to the insert below.
        intRowCount = oDatabase.updateWithOnConflict(kNAME_OF_TABLE,
                                                        oValues, 
                                                        "LocalId=?",
                                                        new String[] {String.valueOf(this.mguidUsermobiledeviceid)},
                                                        SQLiteDatabase.CONFLICT_IGNORE);

		if (intRowCount < 1) {
            lngRowId = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
			if (lngRowId < 0) 
				return eSyncOperationType.UNKNOWN;
			else
				return eSyncOperationType.INSERT;
		}
		
		return eSyncOperationType.UPDATE;		
    }


    /**
     * Returns true when at least one row with this LocalId was removed, false when none matched.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {

        int intRowCount;

        intRowCount = oDatabase.delete(kNAME_OF_TABLE, 
                                        "LocalId=?", 
                                        new String[] {String.valueOf(this.mguidUsermobiledeviceid)});

        if (intRowCount < 1) {
            return false;
        } else {
            return true;
        }

    }


    /**
     * Queries all columns of the row whose LocalId equals guidLocalId and hands the cursor to the
     * overload below, which closes it.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
        Cursor oCursor;
        oCursor = oDatabase.query(kNAME_OF_TABLE, null,
                                    "LocalId=?",
                                    new String[] {guidLocalId.toString()}, null, null, null);
        return this.LoadFromDatabase(oCursor);
    }


    /**
     * Loads only the first row; a null or empty cursor returns false and leaves the fields
     * untouched.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        try {
            if ((oCursor == null) || (oCursor.getCount() == 0)) return false;
            oCursor.moveToFirst();
            if (oCursor.isAfterLast()) { 
                return false;
            } else {              
                this.LoadFromCursor(oCursor);
                return true;
            }
        } finally {
            // Closes the cursor on every path, including a ParseException from LoadFromCursor, so
            // callers must not reuse it afterwards.
            if (oCursor != null) oCursor.close();
        }
    }


    @Override
    public String[] getAllColumns() { return kALL_COLS; }

    /**
     * The "rowid _id" entry exposes SQLite's rowid under the _id name Android cursor adapters
     * expect; LocalId is absent, so a cursor from this projection fills the id through
     * inno_usermobiledeviceid.
     */
    protected static final String[] kALL_COLS = {
        kNAME_OF_COL_Mobiledeviceuserlookup, 
		kNAME_OF_COL_Statecode, 
		kNAME_OF_COL_Usermobiledeviceid, 
		kNAME_OF_COL_Usermobiledevicelookup, 
        "rowid _id"
    };


    // --- WEBSERVICE RELATED METHODS ---

    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {

        // NOTE: omit fields that must not be overwritten.

        this.mguidUsermobiledeviceid = UUID.fromString(oEntity.getString("id")); 
        // The entity's "id" value, read just above, also becomes the local id, so a server record
        // maps onto the row with that LocalId.
        this.Mobiledeviceuserlookup = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Mobiledeviceuserlookup);
			
		// The state code is read as text and parsed by parseOrNull, so a missing or unmatched
		// value gives null rather than UNKNOWN.
		this.Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
			
		this.Usermobiledevicelookup = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Usermobiledevicelookup);
			
    }


    /**
     * All four attributes pass the same gate, with mEqual comparing the pristine value to the
     * current one; lookups go out as entity references naming their target entity, the state code
     * as a number.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intWSMajorVersion, int intWSMinorVersion) {

        // Appends every attribute when blnFull is set, otherwise only those that differ
        // from the pristine copy (or all of them if there is no pristine copy).

        if (blnFull || (this.moPristineCopy == null) || (!mEqual(this.moPristineCopy.Mobiledeviceuserlookup, this.Mobiledeviceuserlookup))) {
            // A cleared lookup is sent as an explicit null so that the removal is carried over.
            if (this.Mobiledeviceuserlookup == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Mobiledeviceuserlookup);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Mobiledeviceuserlookup, this.Mobiledeviceuserlookup.toString(), "inno_mobiledevice");
           }
        }

        if (blnFull || (this.moPristineCopy == null) || (!mEqual(this.moPristineCopy.Statecode, this.Statecode))) {
            if (this.Statecode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
            } else {
                // Sent as the integer ID, e.g. INACTIVE as 1.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(this.Statecode.getEnumID()));
            }
        }

        if (blnFull || (this.moPristineCopy == null) || (!mEqual(this.moPristineCopy.getUsermobiledeviceid(), this.getUsermobiledeviceid()))) {
            // Unlike the other attributes, a null id is never sent as JSON null; a fixed literal
            // string goes out instead.
            if (this.getUsermobiledeviceid() == null) {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Usermobiledeviceid, "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Usermobiledeviceid, this.getUsermobiledeviceid().toString());
            }
        }

        if (blnFull || (this.moPristineCopy == null) || (!mEqual(this.moPristineCopy.Usermobiledevicelookup, this.Usermobiledevicelookup))) {
            if (this.Usermobiledevicelookup == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Usermobiledevicelookup);
            } else {
                // This lookup references a systemuser record, while the first one references
                // inno_mobiledevice.
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Usermobiledevicelookup, this.Usermobiledevicelookup.toString(), "systemuser");
           }
        }

    }
    
    // --- UTILITY METHODS ---
    
    public static cUsermobiledevice Load(final UUID guidLocalId, final Context oContext) throws Exception {
        // Delegates to the shared cDatabaseManager with an empty instance to fill; the cast
        // requires the manager to return that same type.
        return (cUsermobiledevice)cDatabaseManager.getInstance().Load(guidLocalId, new cUsermobiledevice(), oContext);
    }


    // Creates the table if it does not exist, otherwise adds any missing columns.
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        Cursor oCursor = null;
        try {
            // Zero rows from sqlite_master for this name means the table has to be created.
            oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{cUsermobiledevice.kNAME_OF_TABLE});
            if((oCursor == null) || (oCursor.getCount() == 0)) {                    
                Log.d(TAG, "Table does not exist");
                // The lookup cursor is closed before the next statement and nulled so the finally
                // block does not close it again.
                if(oCursor!=null) oCursor.close(); oCursor = null;
                // LocalId is the primary key; inno_usermobiledeviceid uses a literal VARCHAR(36)
                // here, matching its type constant used on the upgrade path.
                oDatabase.execSQL("CREATE TABLE " + cUsermobiledevice.kNAME_OF_TABLE + " (" +
                        "LocalId" + " VARCHAR(36) PRIMARY KEY " +
                        ", " + kNAME_OF_COL_Usermobiledeviceid + " VARCHAR(36)" +
								", " + kNAME_OF_COL_Mobiledeviceuserlookup + " " + kTYPE_OF_COL_Mobiledeviceuserlookup + " " +
                " " + ", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + " " +
                " " + ", " + kNAME_OF_COL_Usermobiledevicelookup + " " + kTYPE_OF_COL_Usermobiledevicelookup + " " +
                " " + ")");
            } else {                
                if(oCursor!=null) oCursor.close(); oCursor = null;
                // table_info returns one row per existing column, and each call below gets that
                // cursor along with the column name and type to add.
                oCursor = oDatabase.rawQuery("PRAGMA table_info(" + cUsermobiledevice.kNAME_OF_TABLE + ")", null);
                if((oCursor != null) && (oCursor.getCount() > 0)) {
					mCreateColumnIfMissing(oDatabase, oCursor, cUsermobiledevice.kNAME_OF_TABLE, kNAME_OF_COL_Mobiledeviceuserlookup, kTYPE_OF_COL_Mobiledeviceuserlookup);
					mCreateColumnIfMissing(oDatabase, oCursor, cUsermobiledevice.kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCursor, cUsermobiledevice.kNAME_OF_TABLE, kNAME_OF_COL_Usermobiledeviceid, kTYPE_OF_COL_Usermobiledeviceid);
					mCreateColumnIfMissing(oDatabase, oCursor, cUsermobiledevice.kNAME_OF_TABLE, kNAME_OF_COL_Usermobiledevicelookup, kTYPE_OF_COL_Usermobiledevicelookup);
                    }
                }
        } finally {
            // Closes whichever cursor is still open, including after an exception from rawQuery or
            // execSQL.
            if (oCursor != null)
                oCursor.close();
        }
    }

}
