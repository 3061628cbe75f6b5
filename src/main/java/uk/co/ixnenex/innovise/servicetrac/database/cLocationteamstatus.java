/*
 * Maps one record of the inno_locationteamstatus SQLite table to a Java object and moves it
 * between a database cursor, ContentValues, a JSON entity and JSON attribute text. Rows come in
 * through LoadFromCursor, either directly or via LoadFromDatabase, and go out through
 * SaveToDatabase, which updates by LocalId and inserts when no row was updated. SaveToDatabase
 * first reloads the stored row into moPristineCopy, and EntityAttributesJSON compares against that
 * copy so that only changed fields are emitted unless all are forced. CreateTableIfMissing builds
 * the table or adds absent columns, and the nested enumerator converts the statecode between its
 * integer id, its name and free text.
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
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

/**
 * The Class cLocationteamstatus, backed by the inno_locationteamstatus table.
 */
public class cLocationteamstatus extends aDatabaseTable {

	/**
	 * Log tag used by CreateTableIfMissing when the table has to be created.
	 */
	private static final String TAG = "cLocationteamstatus";
	
    /**
     * Statecode values keyed by the integer stored in the statecode column; UNKNOWN (-1) is the
     * fallback of the two lookup methods, while parseOrNull returns null instead.
     */
    public static enum eStatecodeEnumerator {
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
            return mintEnumID;
        }

        public String getEnumIdAsString() {
            return String.valueOf(mintEnumID);
        }

        public String getName() {
            return mstrName;
        }

        /**
         * Linear scan over the three constants; an id with no match, such as 7, yields UNKNOWN
         * rather than null, so a caller cannot tell a stored -1 from an unrecognised id.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            for (eStatecodeEnumerator oStatecode : eStatecodeEnumerator.values()) {
                if (oStatecode.getEnumID() == intEnumID) {
                    return oStatecode;
                }
            }
            return UNKNOWN;
        }

        /**
         * Case-sensitive match on the display name; "active" or a null name both fall through to
         * UNKNOWN because equals never matches them.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            for (eStatecodeEnumerator oStatecode : eStatecodeEnumerator.values()) {
                if (oStatecode.getName().equals(strName)) {
                    return oStatecode;
                }
            }
            return UNKNOWN;
        }

        /**
         * Accepts either the numeric id or the display name and returns null, not UNKNOWN, for
         * empty or unmatched text.
         */
        public static eStatecodeEnumerator parseOrNull(String strName) {
            if (TextUtils.isEmpty(strName)){
                return null;
            }

            try {
                // A numeric string that parses but matches no id, such as "5", raises no exception
                // and drops through to the name loop, which also fails, so null is returned; "-1"
                // matches UNKNOWN here.
                int intEnumID = Integer.parseInt(strName);
                for (eStatecodeEnumerator oStatecode : eStatecodeEnumerator.values()) {
                    if (oStatecode.getEnumID() == intEnumID) {
                        return oStatecode;
                    }
                }

            } catch (NumberFormatException e){
                // Non-numeric text like "Inactive" lands here, prints the trace and then continues
                // to the name comparison below, which returns INACTIVE.
                e.printStackTrace();
            }

            for (eStatecodeEnumerator oStatecode : eStatecodeEnumerator.values()) {
                if (oStatecode.getName().equals(strName)) {
                    return oStatecode;
                }
            }

            return null;
        }

    }

	/** The major version of the web service associated with this table. */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	/** The minor version of the web service associated with this table. */
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	/** The a URI to access the data of this table. */
	public static Uri DataUri(Context oContext) {
		// The URI is resolved by the content provider from the table name, so it changes if
		// kNAME_OF_TABLE does.
		return cContentProvider.getUriFor(oContext, cLocationteamstatus.kNAME_OF_TABLE);
	}
	
	/** The full name of the Locationteamstatus in CRM. */
	public static final String kNAME_OF_OBJECT = "";
	/** The name of the Locationteamstatus table. */
	public static final String kNAME_OF_TABLE = "inno_locationteamstatus";

	/** The name of the field for the Locationteamstatus_descendantoverduedate column. */
	public static final String kNAME_OF_FLD_Descendantoverduedate = "Descendantoverduedate";
	/** The name of the field for the Locationteamstatus_descendantwarningdate column. */
	public static final String kNAME_OF_FLD_Descendantwarningdate = "Descendantwarningdate";
	/** The name of the field for the Locationteamstatus_locationteamstatus_locationid column. */
	public static final String kNAME_OF_FLD_Locationteamstatus_locationid = "Locationteamstatus_locationid";
	/** The name of the field for the Locationteamstatus_locationteamstatusid column. */
	public static final String kNAME_OF_FLD_Locationteamstatusid = "Locationteamstatusid";
	/** The name of the field for the Locationteamstatus_overduedate column. */
	public static final String kNAME_OF_FLD_Overduedate = "Overduedate";
	/** The name of the field for the Locationteamstatus_ownerid column. */
	public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
	/** The name of the field for the Locationteamstatus_statecode column. */
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	/** The name of the field for the Locationteamstatus_warningdate column. */
	public static final String kNAME_OF_FLD_Warningdate = "Warningdate";

	/** The name of the Locationteamstatus_descendantoverduedate column in the database. */
	public static final String kNAME_OF_COL_Descendantoverduedate = "inno_descendantoverduedate";
	/** The name of the Locationteamstatus_descendantwarningdate column in the database. */
	public static final String kNAME_OF_COL_Descendantwarningdate = "inno_descendantwarningdate";
	/** The name of the Locationteamstatus_locationteamstatus_locationid column in the database. */
	public static final String kNAME_OF_COL_Locationteamstatus_locationid = "inno_locationteamstatus_locationid";
	/** The name of the Locationteamstatus_locationteamstatusid column in the database. */
	public static final String kNAME_OF_COL_Locationteamstatusid = "inno_locationteamstatusid";
	/** The name of the Locationteamstatus_overduedate column in the database. */
	public static final String kNAME_OF_COL_Overduedate = "inno_overduedate";
	/** The name of the Locationteamstatus_ownerid column in the database. */
	public static final String kNAME_OF_COL_Ownerid = "ownerid";
	/** The name of the Locationteamstatus_statecode column in the database. */
	public static final String kNAME_OF_COL_Statecode = "statecode";
	/** The name of the Locationteamstatus_warningdate column in the database. */
	public static final String kNAME_OF_COL_Warningdate = "inno_warningdate";
	
	/** The name of the element in the XML WS. */
	public static final String kXML_ELEMENT_NAME = "";
	/** The name of the group in the XML WS. */
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	/** The type of the Locationteamstatus_descendantoverduedate column in the database. */
	private static final String kTYPE_OF_COL_Descendantoverduedate = "NUMERIC";
	/** The type of the Locationteamstatus_descendantwarningdate column in the database. */
	private static final String kTYPE_OF_COL_Descendantwarningdate = "NUMERIC";
	/** The type of the Locationteamstatus_locationteamstatus_locationid column in the database. */
	private static final String kTYPE_OF_COL_Locationteamstatus_locationid = "VARCHAR(36)";
	/** The type of the Locationteamstatus_locationteamstatusid column in the database. */
	private static final String kTYPE_OF_COL_Locationteamstatusid = "VARCHAR(36)";
	/** The type of the Locationteamstatus_overduedate column in the database. */
	private static final String kTYPE_OF_COL_Overduedate = "NUMERIC";
	/** The type of the Locationteamstatus_ownerid column in the database. */
	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
	/** The type of the Locationteamstatus_statecode column in the database. */
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	/** The type of the Locationteamstatus_warningdate column in the database. */
	private static final String kTYPE_OF_COL_Warningdate = "NUMERIC";

	/** All the columns in the database table. */
	protected static final String[] kALL_COLS = new String[] {
		kNAME_OF_COL_Descendantoverduedate,
		kNAME_OF_COL_Descendantwarningdate,
		kNAME_OF_COL_Locationteamstatus_locationid,
		kNAME_OF_COL_Locationteamstatusid,
		kNAME_OF_COL_Overduedate,
		kNAME_OF_COL_Ownerid,
		kNAME_OF_COL_Statecode,
		kNAME_OF_COL_Warningdate,
		"rowid _id",
	};

	/** A pristine copy of this object */
	private cLocationteamstatus moPristineCopy = null;

	/**
	 * Public column fields; each null value is written as SQL NULL by toContentValues and as an
	 * explicit JSON null by EntityAttributesJSON.
	 */
	public Date Descendantoverduedate = null;
	public Date Descendantwarningdate = null;
	/**
	 * Kept outside the accessors: the record id lives only in mguidLocationteamstatusid and is
	 * reached through getLocalId or getLocationteamstatusid.
	 */
	public java.util.UUID Locationteamstatus_locationid = null;
	//This LocalID stores the record ID (inno_locationteamstatusid)
    private java.util.UUID mguidLocationteamstatusid = null;
	public Date Overduedate = null;
	public java.util.UUID Ownerid = null;
	/**
	 * Null means the column was absent or NULL; an unrecognised stored id becomes UNKNOWN instead,
	 * see LoadFromCursor.
	 */
	public cLocationteamstatus.eStatecodeEnumerator Statecode = null;
	public Date Warningdate = null;

	@Override
	public UUID getLocalId() {
		// The local id and the record id are the same value, so LocalId and
		// inno_locationteamstatusid always get the same string in toContentValues.
		return mguidLocationteamstatusid;
	}

    public UUID getLocationteamstatusid() {
		return mguidLocationteamstatusid;
	}

	public void setLocationteamstatusid(UUID guidLocationteamstatusid) {
		mguidLocationteamstatusid = guidLocationteamstatusid;
	}

	/** Instantiates a new cLocationteamstatus with a random id. */
	public cLocationteamstatus() {
		// A new object starts with a random id so that SaveToDatabase has a key even before any
		// load.
		mguidLocationteamstatusid = java.util.UUID.randomUUID();
	}

	/** Instantiates a new cLocationteamstatus from the current cursor row. */
	public cLocationteamstatus(Cursor oCursor) throws ParseException {
		// The random id from this() is then overwritten by the cursor value, or set to null when
		// the record id column is missing or NULL.
		this(); LoadFromCursor(oCursor);
	}
	
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {
		// Each column is read only when the cursor has it and it is not NULL; otherwise the field
		// is reset to null, so loading from a narrow projection clears every field the projection
		// leaves out.
		String strValue = null;

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Descendantoverduedate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Descendantoverduedate))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Descendantoverduedate));
			Descendantoverduedate = mStringToDate(strValue);
		} else {
			Descendantoverduedate = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Descendantwarningdate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Descendantwarningdate))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Descendantwarningdate));
			Descendantwarningdate = mStringToDate(strValue);
		} else {
			Descendantwarningdate = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Locationteamstatus_locationid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationteamstatus_locationid))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationteamstatus_locationid));
			// UUID.fromString throws IllegalArgumentException on malformed text, which escapes
			// this method as it is not caught.
			Locationteamstatus_locationid = UUID.fromString(strValue);
		} else {
			Locationteamstatus_locationid = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Locationteamstatusid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationteamstatusid))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationteamstatusid));
			// Replaces the constructor's random id; when this column is absent the id becomes
			// null.
			mguidLocationteamstatusid = UUID.fromString(strValue);
		} else {
			mguidLocationteamstatusid = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Overduedate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overduedate))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overduedate));
			Overduedate = mStringToDate(strValue);
		} else {
			Overduedate = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid));
			Ownerid = UUID.fromString(strValue);
		} else {
			Ownerid = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
			// Read as an int rather than a string and mapped with getByEnumID, so a stored 1 gives
			// INACTIVE and an unknown number gives UNKNOWN.
			Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		} else {
			Statecode = null;
		}

		if ((oCursor.getColumnIndex(kNAME_OF_COL_Warningdate) != -1) && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningdate))) {
			strValue = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningdate));
			Warningdate = mStringToDate(strValue);
		} else {
			Warningdate = null;
		}
	}

	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {

		// The stored row is loaded before anything is written; doing the write first would make
		// the pristine copy equal the new values and EntityAttributesJSON would then omit every
		// changed field.
		cLocationteamstatus oPristine = new cLocationteamstatus();
		if (oPristine.LoadFromDatabase(mguidLocationteamstatusid, oDatabase)) {
			moPristineCopy = oPristine;
		} else {
			// No stored row means there is nothing to diff against, so EntityAttributesJSON will
			// emit every field.
			moPristineCopy = null;
		}

		ContentValues contentValues = toContentValues();
		// Update first, keyed on LocalId with conflicts ignored; fewer than one affected row means
		// no matching row exists yet, so the same values are inserted instead.
		if (oDatabase.updateWithOnConflict(cLocationteamstatus.kNAME_OF_TABLE, contentValues, "LocalId=?", new String[] { String.valueOf(mguidLocationteamstatusid) }, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
			// insertOrThrow reports SQL failure by throwing; a non-negative row id here reports
			// INSERT to the sync layer.
			if (oDatabase.insertOrThrow(cLocationteamstatus.kNAME_OF_TABLE, null, contentValues) >= 0 ) {
				return eSyncOperationType.INSERT;
			}

			return eSyncOperationType.UNKNOWN;
		}

        // At least one existing row was overwritten.
        return eSyncOperationType.UPDATE;
	}

	protected ContentValues toContentValues() {
		ContentValues oContentValues = new ContentValues();

		// LocalId is the primary key created by CreateTableIfMissing and the key used by update,
		// delete and query.
		if (mguidLocationteamstatusid == null) {
			oContentValues.putNull("LocalId");
		} else {
			oContentValues.put("LocalId", mguidLocationteamstatusid.toString());
		}

		if( Descendantoverduedate == null){
			oContentValues.putNull(kNAME_OF_COL_Descendantoverduedate);
		} else {
	        oContentValues.put(kNAME_OF_COL_Descendantoverduedate, mDateToString(Descendantoverduedate));
		}

		if( Descendantwarningdate == null){
			oContentValues.putNull(kNAME_OF_COL_Descendantwarningdate);
		} else {
	        oContentValues.put(kNAME_OF_COL_Descendantwarningdate, mDateToString(Descendantwarningdate));
		}

		if( Locationteamstatus_locationid == null){
			oContentValues.putNull(kNAME_OF_COL_Locationteamstatus_locationid);
		} else {
	        oContentValues.put(kNAME_OF_COL_Locationteamstatus_locationid, Locationteamstatus_locationid.toString());
		}

		if( mguidLocationteamstatusid == null){
			oContentValues.putNull(kNAME_OF_COL_Locationteamstatusid);
		} else {
	        oContentValues.put(kNAME_OF_COL_Locationteamstatusid, mguidLocationteamstatusid.toString());
		}

		if( Overduedate == null){
			oContentValues.putNull(kNAME_OF_COL_Overduedate);
		} else {
	        oContentValues.put(kNAME_OF_COL_Overduedate, mDateToString(Overduedate));
		}

		if( Ownerid == null){
			oContentValues.putNull(kNAME_OF_COL_Ownerid);
		} else {
	        oContentValues.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
		}

		if( Statecode == null){
			oContentValues.putNull(kNAME_OF_COL_Statecode);
		} else {
	        // Stored as the enum id, so UNKNOWN is written as -1 and ACTIVE as 0.
	        oContentValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		}

		if( Warningdate == null){
			oContentValues.putNull(kNAME_OF_COL_Warningdate);
		} else {
	        oContentValues.put(kNAME_OF_COL_Warningdate, mDateToString(Warningdate));
		}

		return oContentValues;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// Returns true only when at least one row with this LocalId was removed.
		return oDatabase.delete(cLocationteamstatus.kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidLocationteamstatusid) }) > 0;
	}

	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		// A null projection selects every table column; guidLocalId must not be null because
		// toString is called on it.
		Cursor oCursor = oDatabase.query(cLocationteamstatus.kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null);
		return LoadFromDatabase(oCursor);
	}

	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		try {
			// Returns false for a null or empty cursor, and otherwise loads only the first row.
			if (oCursor != null && oCursor.getCount() != 0) {
				oCursor.moveToFirst();
				if (!oCursor.isAfterLast()) {
					LoadFromCursor(oCursor);
					return true;
				}
			}
			return false;
		}  finally {
	        // The cursor is closed on every path, including when LoadFromCursor throws, so callers
	        // must not reuse it.
	        if (oCursor != null) {
	            oCursor.close();
	        }
		}
	}

	@Override
	public String[] getAllColumns() {
		return kALL_COLS;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity)
			throws JSONException, ParseException {

		// getString throws JSONException when the "id" key is absent, so an entity without an id
		// aborts the load before any field is changed.
		mguidLocationteamstatusid = java.util.UUID.fromString(oEntity.getString("id"));

		Descendantoverduedate = mGetAttributeValueDate(oEntity, "inno_descendantoverduedate");
		Descendantwarningdate = mGetAttributeValueDate(oEntity, "inno_descendantwarningdate");
		Locationteamstatus_locationid = mGetAttributeValueUUID(oEntity, "inno_locationteamstatus_locationid");
		Overduedate = mGetAttributeValueDate(oEntity, "inno_overduedate");
		Ownerid = mGetAttributeValueUUID(oEntity, "ownerid");
		// The statecode is read as text and passed to parseOrNull, so "1" or "Inactive" both give
		// INACTIVE, while unmatched text gives null, unlike the cursor path which gives UNKNOWN.
		Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));
		Warningdate = mGetAttributeValueDate(oEntity, "inno_warningdate");
	}

    /**
     * Appends the entity attributes as JSON; unless all fields are forced, only those
     * that differ from the pristine copy are written.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnForceIncludeAllFields, int intWSMajorVer, int intWSMinorVer) {

        // Each field is written when all fields are forced, when no pristine copy exists, or when
        // its value differs from the pristine copy; for example, if only Statecode changed from
        // ACTIVE to INACTIVE, just "statecode" with 1 is appended.
        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Descendantoverduedate, Descendantoverduedate)){
    		if( Descendantoverduedate == null){
            	mJsonFormatAttrNULL(sbJSON,"inno_descendantoverduedate");
    		} else {
                mJsonFormatAttr(sbJSON, "inno_descendantoverduedate", mDateToStringISO_Z(Descendantoverduedate));
    		}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Descendantwarningdate, Descendantwarningdate)){
    		if( Descendantwarningdate == null){
            	mJsonFormatAttrNULL(sbJSON,"inno_descendantwarningdate");
    		} else {
                mJsonFormatAttr(sbJSON, "inno_descendantwarningdate", mDateToStringISO_Z(Descendantwarningdate));
    		}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Locationteamstatus_locationid, Locationteamstatus_locationid)){
			if( Locationteamstatus_locationid == null){
	        	mJsonFormatAttrNULL(sbJSON,"inno_locationteamstatus_locationid");
        	} else {
                // The location id is written as an entity reference to inno_location rather than
                // as a plain attribute, unlike ownerid below.
                mJsonFormatEntityRef(sbJSON,"inno_locationteamstatus_locationid", Locationteamstatus_locationid.toString(), "inno_location");
        	}
        }

        // Compared through the accessors because the id field is private to each instance; a null
        // id is written as a fixed GUID string through mJsonFormatAttr rather than through the
        // null formatter.
        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.getLocationteamstatusid(), getLocationteamstatusid())){
        	if( getLocationteamstatusid() == null){
	        	mJsonFormatAttr(sbJSON,"inno_locationteamstatusid", "00000000-0000-0000-0000-000000000000");
        	} else {
            	mJsonFormatAttr(sbJSON, "inno_locationteamstatusid", getLocationteamstatusid().toString());
        	}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Overduedate, Overduedate)){
    		if( Overduedate == null){
            	mJsonFormatAttrNULL(sbJSON,"inno_overduedate");
    		} else {
                mJsonFormatAttr(sbJSON, "inno_overduedate", mDateToStringISO_Z(Overduedate));
    		}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Ownerid, Ownerid)){
			if( Ownerid == null){
	        	mJsonFormatAttrNULL(sbJSON,"ownerid");
        	} else {
                mJsonFormatAttr(sbJSON, "ownerid", Ownerid.toString());
        	}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Statecode, Statecode)){
			if( Statecode == null){
	        	mJsonFormatAttrNULL(sbJSON,"statecode");
        	} else {
                // Written with the number formatter using the enum id, matching what
                // toContentValues stores.
                mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(Statecode.getEnumID()));
        	}
        }

        if (blnForceIncludeAllFields || (moPristineCopy == null) || !mEqual(moPristineCopy.Warningdate, Warningdate)){
    		if( Warningdate == null){
            	mJsonFormatAttrNULL(sbJSON,"inno_warningdate");
    		} else {
                mJsonFormatAttr(sbJSON, "inno_warningdate", mDateToStringISO_Z(Warningdate));
    		}
        }
    }
	
	/**
	 * Loads a cLocationteamstatus by its local id through the database manager.
	 *
	 * @throws Exception
	 */
	public static cLocationteamstatus Load( UUID guidLocalId, Context oContext)  throws Exception {
		// Delegates to the shared database manager, passing a fresh instance for it to fill; the
		// cast relies on the manager returning that instance type.
		cDatabaseManager oDM = cDatabaseManager.getInstance();
		return (cLocationteamstatus) oDM.Load(guidLocalId, new cLocationteamstatus(), oContext);
	}
	
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {

		Cursor oCursor = null;
		try {
			// Asks sqlite_master whether the table exists, binding the table name as a parameter.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { cLocationteamstatus.kNAME_OF_TABLE });
	
			if (oCursor == null || oCursor.getCount() == 0) {
				Log.d(TAG, "Table does not exist");
				
				if (oCursor != null) {
	        		oCursor.close();
	            }
				
				// Creates the table with LocalId as the primary key followed by each column with
				// its declared type; the record id column is separate from LocalId.
				StringBuilder sbCreate = new StringBuilder();
				sbCreate.append("CREATE TABLE ");
				sbCreate.append(cLocationteamstatus.kNAME_OF_TABLE);
				sbCreate.append(" (");
				sbCreate.append("LocalId VARCHAR(36) PRIMARY KEY , ");
				sbCreate.append(kNAME_OF_COL_Locationteamstatusid + " " + kTYPE_OF_COL_Locationteamstatusid + ", ");
				sbCreate.append(kNAME_OF_COL_Descendantoverduedate + " " + kTYPE_OF_COL_Descendantoverduedate + "  , ");
				sbCreate.append(kNAME_OF_COL_Descendantwarningdate + " " + kTYPE_OF_COL_Descendantwarningdate + "  , ");
				sbCreate.append(kNAME_OF_COL_Locationteamstatus_locationid + " " + kTYPE_OF_COL_Locationteamstatus_locationid + "  , ");
				sbCreate.append(kNAME_OF_COL_Overduedate + " " + kTYPE_OF_COL_Overduedate + "  , ");
				sbCreate.append(kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  , ");
				sbCreate.append(kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  , ");
				sbCreate.append(kNAME_OF_COL_Warningdate + " " + kTYPE_OF_COL_Warningdate + "  ");
				sbCreate.append(")");
	
				oDatabase.execSQL(sbCreate.toString());
			} else {
	            if (oCursor != null) {
	                oCursor.close();
	            }
	
				// The table already exists, so its column list is read to add any column that it
				// lacks.
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + cLocationteamstatus.kNAME_OF_TABLE + ")", null);
	
				if ((oCursor != null) && (oCursor.getCount() > 0)) {
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Descendantoverduedate,kTYPE_OF_COL_Descendantoverduedate);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Descendantwarningdate,kTYPE_OF_COL_Descendantwarningdate);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Locationteamstatus_locationid,kTYPE_OF_COL_Locationteamstatus_locationid);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Locationteamstatusid,kTYPE_OF_COL_Locationteamstatusid);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Overduedate,kTYPE_OF_COL_Overduedate);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Ownerid,kTYPE_OF_COL_Ownerid);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Statecode,kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCursor, cLocationteamstatus.kNAME_OF_TABLE, kNAME_OF_COL_Warningdate,kTYPE_OF_COL_Warningdate);
				}
			}
		} finally {
            // Closes whichever cursor is current, covering a thrown exception in either branch.
            if (oCursor != null) {
                oCursor.close();
            }
		}
	}

    @Override
    protected int getWSMajorVersion() {
        // Both web service version numbers are fixed at zero for this table.
        return kWEBSERVICE_MAJOR_VERSION;
    }

    @Override
    protected int getWSMinorVersion() {
        return kWEBSERVICE_MINOR_VERSION;
    }

    @Override
    protected String getLogicalName() {
        // The logical name used by the base class is the table name itself.
        return cLocationteamstatus.kNAME_OF_TABLE;
    }
}
