/*
 * Maps one keyring-location record between an SQLite table, Android cursors and JSON entities used
 * for sync. Rows are keyed by a LocalId column that holds the same UUID as the keyring location id
 * column. Saving first reads the stored row as a pristine copy and then updates or inserts; the
 * JSON writer later compares against that copy so that only changed attributes are sent.
 * CreateTableIfMissing builds or extends the schema, and the nested enum converts the state code
 * between stored integers, names and text.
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

public class cKeyRingLocation extends aDatabaseTable {

    private static final String TAG = "cKeyRingLocation";

	public static final String kNAME_OF_TABLE = "inno_keyringlocation";


    public static final String kNAME_OF_COL_KeyRingLocationId = "inno_keyringlocationid";
    private static final String kTYPE_OF_COL_KeyRingLocationId = "VARCHAR(36)";

    public static final String kNAME_OF_COL_KeyRingId = "inno_keyringid";
    private static final String kTYPE_OF_COL_KeyRingId = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Name = "inno_name";
    private static final String kTYPE_OF_COL_Name = "TEXT";

    public static final String kNAME_OF_COL_LocationId = "inno_locationid";
    private static final String kTYPE_OF_COL_LocationId = "VARCHAR(36)";

    public static final String kNAME_OF_COL_Statecode = "statecode";
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";


	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;



	protected static final String[] kALL_COLS = {
		kNAME_OF_COL_KeyRingId,
        kNAME_OF_COL_KeyRingId,
        kNAME_OF_COL_KeyRingLocationId,
        kNAME_OF_COL_Name,
        kNAME_OF_COL_LocationId,
        kNAME_OF_COL_Statecode,
		"rowid _id"
    };



	/**
	 * Content URI for this table, obtained from the app's content provider by table name.
	 */
	public static Uri DataUri(Context oContext) {
    	return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }


	/**
	 * Snapshot of the row as stored before the latest SaveToDatabase, or null if no row existed
	 * then or no save has run yet; EntityAttributesJSON diffs against it.
	 */
	private cKeyRingLocation moPristineCopy = null;
	public cKeyRingLocation() {
		super();
	}

	@Override
	public UUID getLocalId() {
		return mguidKeyRingLocationId;
	}

    /**
     * Starts as a fresh random UUID, so a new entity can be saved without an id being set;
     * LoadFromCursor can later set it to null.
     */
    private UUID mguidKeyRingLocationId = UUID.randomUUID();
    public UUID getKeyRingLocationId() { return mguidKeyRingLocationId; }
    public void setKeyRingLocationId(UUID value) { mguidKeyRingLocationId = value; }
    public eStatecodeEnumerator Statecode = null;
    private String Name = null;
    private UUID KeyRingId = null;
    private UUID LocationId = null;



	public cKeyRingLocation(Cursor oCursor) throws ParseException {
		this();
		LoadFromCursor(oCursor);
	}
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		// Each column is optional: if the cursor lacks it or holds NULL, the field becomes null
		// rather than keeping its old value. A malformed UUID string makes UUID.fromString throw
		// IllegalArgumentException.
		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyRingLocationId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingLocationId))) {
			mguidKeyRingLocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingLocationId)));
		} else {
			mguidKeyRingLocationId = null;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_KeyRingId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId))) {
			KeyRingId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_KeyRingId)));
		} else {
			KeyRingId = null;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		} else {
			Name = null;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_LocationId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId))) {
			LocationId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_LocationId)));
		} else {
			LocationId = null;
		}

		if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
			// An integer with no matching constant maps to UNKNOWN here, e.g. 5 gives UNKNOWN.
			Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		} else {
			Statecode = null;
		}

	}



    @Override
    public void SaveWithoutOperationQueue(Context oContext) throws Exception {
		super.SaveWithoutOperationQueue(oContext);
	}
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {




		// Update or insert
		cKeyRingLocation oExistingEntity = new cKeyRingLocation();
		// Reads the currently stored row before writing, so moPristineCopy reflects the state
		// before this save.
		if (oExistingEntity.LoadFromDatabase(mguidKeyRingLocationId, oDatabase)){
			moPristineCopy = oExistingEntity;
		} else {
			moPristineCopy = null;
		}
		ContentValues oData = toContentValues();
		// Update by LocalId first; if no row was changed, insert instead. The result is INSERT,
		// UPDATE, or UNKNOWN when the insert returns a negative row id.
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oData, "LocalId=?", new String[]{String.valueOf(mguidKeyRingLocationId)}, SQLiteDatabase.CONFLICT_IGNORE) < 1){
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oData) >= 0L)
				return eSyncOperationType.INSERT;
			else
				return eSyncOperationType.UNKNOWN;
		} else {
			return eSyncOperationType.UPDATE;
		}

	}

	/**
	 * Writes the id twice, once as the LocalId key and once as the keyring location id column, so
	 * both columns always hold the same value. Null fields become explicit SQL NULLs.
	 */
	protected ContentValues toContentValues(){
		ContentValues oContentValues = new ContentValues();
		if (mguidKeyRingLocationId == null) {
			oContentValues.putNull("LocalId");
		} else {
			oContentValues.put("LocalId", mguidKeyRingLocationId.toString());
		}

		if (mguidKeyRingLocationId == null) {
			oContentValues.putNull(kNAME_OF_COL_KeyRingLocationId);
		} else {
			oContentValues.put(kNAME_OF_COL_KeyRingLocationId, mguidKeyRingLocationId.toString());
		}

		if (KeyRingId == null) {
			oContentValues.putNull(kNAME_OF_COL_KeyRingId);
		} else {
			oContentValues.put(kNAME_OF_COL_KeyRingId, KeyRingId.toString());
		}

		if (Name == null) {
			oContentValues.putNull(kNAME_OF_COL_Name);
		} else {
			oContentValues.put(kNAME_OF_COL_Name, Name);
		}

		if (LocationId == null) {
			oContentValues.putNull(kNAME_OF_COL_LocationId);
		} else {
			oContentValues.put(kNAME_OF_COL_LocationId, LocationId.toString());
		}

		if (Statecode == null) {
			oContentValues.putNull(kNAME_OF_COL_Statecode);
		} else {
			oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		}

		return oContentValues;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {

		// Returns true only when at least one row with this LocalId was removed.
		return oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidKeyRingLocationId)}) > 0;

	}
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		// Queries all columns for the row whose LocalId matches; a null guidLocalId throws on
		// toString().
		Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
		return LoadFromDatabase(oCursor);
	}
	/**
	 * Loads the first row only and reports false for a null or empty cursor. The cursor is closed
	 * in every case, including when LoadFromCursor throws.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		try {
			if (oCursor == null || oCursor.getCount() == 0)
				return false;

			oCursor.moveToFirst();
			if (oCursor.isAfterLast())
				return false;

			LoadFromCursor(oCursor);
			return true;

		} finally {
			if (oCursor != null)
				oCursor.close();
		}
	}
	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
		// The "id" key is required: getString throws JSONException if it is missing. Lookups are
		// read as UUIDs and the state code as text parsed by parseOrNull.
		mguidKeyRingLocationId = UUID.fromString(oEntity.getString("id"));
		KeyRingId = mGetAttributeValueUUID(oEntity, "inno_keyringid"); 		// Lookup
		Name = mGetAttributeValueString(oEntity, "inno_name");
		LocationId = mGetAttributeValueUUID(oEntity, "inno_locationid"); 		// Lookup
		Statecode = eStatecodeEnumerator.parseOrNull( mGetAttributeValueString(oEntity,"statecode"));	// Picklist

	}
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {

		// Attributes are written only for service versions above 21.2; for example 21.2 writes
		// nothing, while 21.3 and 22.0 write.
		if ((intMajorVersion > 21) || (intMajorVersion == 21 && intMinorVersion>=3)){
			// Each attribute is written when a full payload is asked for, when there is no
			// pristine copy, or when its value differs from the copy. A null id is sent as the
			// all-zero GUID string.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getKeyRingLocationId(), this.getKeyRingLocationId()))
				if (getKeyRingLocationId() == null)
					mJsonFormatAttr(sbJSON, cKeyRingLocation.kNAME_OF_COL_KeyRingLocationId, "00000000-0000-0000-0000-000000000000");
				else
					mJsonFormatAttr(sbJSON, cKeyRingLocation.kNAME_OF_COL_KeyRingLocationId, this.getKeyRingLocationId().toString());

			// Null lookups are sent as an explicit null so the remote value is cleared; non-null
			// ones become entity references to the named target entity.
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.KeyRingId, this.KeyRingId))
				if (KeyRingId == null) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_KeyRingId);
				} else {
					mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_KeyRingId, KeyRingId.toString(), "inno_keyring");
				}
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, this.Name))
				if (Name == null) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
				} else {
					mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
				}
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.LocationId, this.LocationId))
				if (LocationId == null) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_LocationId);
				} else {
					mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_LocationId, LocationId.toString(), "inno_location");
				}
			if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, this.Statecode))
				if (Statecode == null) {
					mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
				} else {
					// The state code is sent as its numeric id, e.g. INACTIVE as 1.
					mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
				}
		}

	}


	/**
	 * Delegates to the shared database manager, passing a blank instance to be filled.
	 */
	public static cKeyRingLocation Load(UUID guidLocalId, Context oContext) throws Exception {
		cDatabaseManager oDb = cDatabaseManager.getInstance();
		return (cKeyRingLocation)oDb.Load(guidLocalId, new cKeyRingLocation(), oContext);
    }

	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {

		Cursor oCursor = null;
		try {
			// Checks sqlite_master to see whether the table already exists.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
			if (oCursor == null || oCursor.getCount() == 0) {
				Log.d("cKeyRingLocation", "Table does not exist");
				if (oCursor != null)
					oCursor.close();
				// Cleared after closing so the finally block does not close it a second time.
				oCursor = null;
				// LocalId is the primary key; the other columns take their types from the
				// kTYPE_OF_COL constants.
				oDatabase.execSQL(
					"CREATE TABLE " + kNAME_OF_TABLE + " (" +
						"LocalId VARCHAR(36) PRIMARY KEY , " +
                        kNAME_OF_COL_KeyRingLocationId + " " + kTYPE_OF_COL_KeyRingLocationId + ", " +
                        kNAME_OF_COL_KeyRingId + " " + kTYPE_OF_COL_KeyRingId + "  , " +
                        kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " +
                        kNAME_OF_COL_LocationId + " " + kTYPE_OF_COL_LocationId + "  , " +
                        kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  " +
                    ")");
			} else {
				oCursor.close();
				oCursor = null;
				// For an existing table, reads its column list and adds any of the five data
				// columns that are missing.
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0){
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyRingLocationId, kTYPE_OF_COL_KeyRingLocationId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_KeyRingId, kTYPE_OF_COL_KeyRingId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_LocationId, kTYPE_OF_COL_LocationId);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
				}
				
			}

		} finally {
			if (oCursor != null)
				oCursor.close();
		}
	
	}

	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

    
    /**
     * The web service version reported for this table is 0.0.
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
     * Maps state codes between integer ids and display names; UNKNOWN (-1) is the fallback for
     * lookups that find no match.
     */
    public enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"),
		ACTIVE(0, "Active"),
		INACTIVE(1, "Inactive");

		// Declaring the private variables
	    private final  int mintEnumID;
	    private final  String mstrName;

		eStatecodeEnumerator(int intEnumID, String strName) {
	        this.mintEnumID = intEnumID;
		    this.mstrName = strName;
	    }

		public int getEnumID() {
			return mintEnumID;
		}

		/**
		 * Decimal string of the id, e.g. "0" for ACTIVE.
		 */
		public String getEnumIdAsString() {
			return String.valueOf(mintEnumID);
		}

	    public String getName() {
		    return mstrName;
	    }

	    public static eStatecodeEnumerator getByEnumID(int intRequired) {
    		for(eStatecodeEnumerator e : values()) {
    			if (e.getEnumID() == intRequired) {
    				return e;
    			}
    		}
    		return UNKNOWN;
    	}

        /**
         * Name matching is exact and case-sensitive; anything unmatched, including null, returns
         * UNKNOWN.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            for(eStatecodeEnumerator e : values()) {
                if (e.getName().equals(strName)) {
                    return e;
                }
            }
            return UNKNOWN;
        }

        /**
         * Unlike getByEnumID, this returns null rather than UNKNOWN when nothing matches. Null or
         * empty text gives null.
         */
        public static eStatecodeEnumerator parseOrNull(String strEnumId) {
            if (TextUtils.isEmpty(strEnumId))
                return null;

            try {
                // Numeric text is tried first: "1" gives INACTIVE and "-1" gives UNKNOWN, while
                // "7" matches no id and falls through to the name check.
                int intEnumId = Integer.parseInt(strEnumId);
                for (eStatecodeEnumerator e : values()) {
                    if (e.getEnumID() == intEnumId) {
                        return e;
                    }
                }
            } catch (NumberFormatException e) {
                // Non-numeric text such as "Active" lands here; the stack trace is printed and
                // matching continues by name.
                e.printStackTrace();
            }

            // Second pass matches display names, so "Active" gives ACTIVE; text matching neither
            // an id nor a name gives null.
            for(eStatecodeEnumerator e : values()) {
                if (e.getName().equals(strEnumId)) {
                    return e;
                }
            }

            return null;
        }
    }

}
