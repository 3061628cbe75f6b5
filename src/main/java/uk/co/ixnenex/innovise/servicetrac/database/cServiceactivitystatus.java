/*
 * Maps one service-activity status record between a local SQLite table, Android cursors, JSON
 * entities from a web service and JSON attribute text sent back to it. The record's values sit in
 * public fields plus a private UUID that acts as the row key. LoadFromCursor and LoadFromEntity
 * fill those fields, and toContentValues and EntityAttributesJSON read them out. SaveToDatabase
 * first reloads the stored row as a pristine copy and then updates or inserts by LocalId;
 * EntityAttributesJSON later uses that copy to leave out unchanged attributes.
 * CreateTableIfMissing creates the table, or adds any absent columns to an existing one.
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

public class cServiceactivitystatus extends aDatabaseTable {

	private final static java.lang.String TAG = "cServiceactivitystatus";

	/**
	 * Table name used in every SQL statement here, in the content URI built by DataUri, and as the
	 * value returned by getLogicalName.
	 */
	public final static String kNAME_OF_TABLE = "inno_serviceactivitystatus";

	public final static String kNAME_OF_OBJECT = "";

	/**
	 * Lowest web service version, 16.0, at which EntityAttributesJSON emits any attribute of this
	 * record.
	 */
	private final static int kWEBSERVICE_MAJOR_VERSION = 16;
	private final static int kWEBSERVICE_MINOR_VERSION = 0;

	/**
	 * Each column has three constants: a field name, the SQLite column name (also used as the JSON
	 * attribute key in both directions), and the SQL type used when the table or a missing column
	 * is created.
	 */
	public final static String kNAME_OF_FLD_Assignedto = "Assignedto";
	public final static String kNAME_OF_COL_Assignedto = "inno_assignedto";
	private final static String kTYPE_OF_COL_Assignedto = "VARCHAR(36)";

	public final static String kNAME_OF_FLD_Name = "Name";
	public final static String kNAME_OF_COL_Name = "inno_name";
	private final static String kTYPE_OF_COL_Name = "TEXT";

	public final static String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
	public final static String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
	private final static String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";

	public final static String kNAME_OF_FLD_Serviceactivityid = "Serviceactivityid";
	public final static String kNAME_OF_COL_Serviceactivityid = "inno_serviceactivityid";
	private final static String kTYPE_OF_COL_Serviceactivityid = "VARCHAR(36)";

	public final static String kNAME_OF_FLD_Serviceactivitystatusid = "Serviceactivitystatusid";
	public final static String kNAME_OF_COL_Serviceactivitystatusid = "inno_serviceactivitystatusid";
	private final static String kTYPE_OF_COL_Serviceactivitystatusid = "VARCHAR(36)";

	public final static String kNAME_OF_FLD_Statusid = "Statusid";
	public final static String kNAME_OF_COL_Statusid = "inno_statusid";
	private final static String kTYPE_OF_COL_Statusid = "VARCHAR(36)";

	public final static String kNAME_OF_FLD_Statusnotes = "Statusnotes";
	public final static String kNAME_OF_COL_Statusnotes = "inno_statusnotes";
	private final static String kTYPE_OF_COL_Statusnotes = "TEXT";

	public final static String kNAME_OF_FLD_Statussource = "Statussource";
	public final static String kNAME_OF_COL_Statussource = "inno_statussource";
	private final static String kTYPE_OF_COL_Statussource = "TEXT";

	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kXML_ELEMENT_NAME = "";

	/**
	 * Query projection returned by getAllColumns; "rowid _id" exposes SQLite's implicit rowid
	 * under the _id name that Android cursor adapters look for.
	 */
	protected static final String[] kALL_COLS = {
			cServiceactivitystatus.kNAME_OF_COL_Assignedto,
			cServiceactivitystatus.kNAME_OF_COL_Name,
			cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon,
			cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid,
			cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid,
			cServiceactivitystatus.kNAME_OF_COL_Statusid,
			cServiceactivitystatus.kNAME_OF_COL_Statusnotes,
			cServiceactivitystatus.kNAME_OF_COL_Statussource,
			"rowid _id" };

	/**
	 * Builds the URI for this table by passing the table name to the provider's lookup.
	 */
	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext,
				cServiceactivitystatus.kNAME_OF_TABLE);
	}

	/**
	 * Set only by SaveToDatabase to the row as it was stored before that save, or null when no row
	 * existed; EntityAttributesJSON compares against it to skip unchanged attributes.
	 */
	private cServiceactivitystatus moPristineCopy = null;

	public java.util.UUID Assignedto = null;
	public java.lang.String Name = null;
	public java.util.Date Overriddencreatedon = null;
	public java.util.UUID Serviceactivityid = null;
	/**
	 * Starts as a random UUID so a new, unsaved object already has a key; LoadFromCursor,
	 * LoadFromEntity and the setter overwrite it.
	 */
	private java.util.UUID mguidServiceactivitystatusid = java.util.UUID
			.randomUUID();
	public java.util.UUID Statusid = null;
	public java.lang.String Statusnotes = null;
	public java.lang.String Statussource = null;

	public cServiceactivitystatus() {
		super();
	}

	/**
	 * Returns the same UUID as getServiceactivitystatusid, because one value serves both as the
	 * LocalId key and as the inno_serviceactivitystatusid column.
	 */
	@Override
	public java.util.UUID getLocalId() {
		return mguidServiceactivitystatusid;
	}

	public java.util.UUID getServiceactivitystatusid() {
		return mguidServiceactivitystatusid;
	}

	public void setServiceactivitystatusid(java.util.UUID value) {
		this.mguidServiceactivitystatusid = value;
	}

	/**
	 * this() runs first and assigns a random id, then LoadFromCursor replaces it; the result is
	 * null if the cursor lacks that column or holds SQL NULL there.
	 */
	public cServiceactivitystatus(Cursor oCursor) throws ParseException {
		this();
		LoadFromCursor(oCursor);
	}

	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {

		if (oCursor
				.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Assignedto) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Assignedto))) {
			this.Assignedto = java.util.UUID.fromString(oCursor.getString(oCursor
					.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Assignedto)));
		} else {
			this.Assignedto = null;
		}

		if (oCursor.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Name) != -1
				&& !oCursor.isNull(oCursor
						.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Name))) {
			this.Name = oCursor.getString(oCursor
					.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Name));
		} else {
			this.Name = null;
		}

		if (oCursor
				.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon))) {
			// Dates are stored as text written by mDateToString in toContentValues and are read
			// back through mStringToDate, which can throw the ParseException declared here.
			this.Overriddencreatedon = mStringToDate(oCursor
					.getString(oCursor
							.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon)));
		} else {
			this.Overriddencreatedon = null;
		}

		if (oCursor
				.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid))) {
			this.Serviceactivityid = java.util.UUID.fromString(oCursor
					.getString(oCursor
							.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid)));
		} else {
			this.Serviceactivityid = null;
		}

		if (oCursor
				.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid))) {
			// Reads the id from the inno_serviceactivitystatusid column, not from LocalId;
			// toContentValues writes the same UUID to both.
			this.mguidServiceactivitystatusid = java.util.UUID.fromString(oCursor
					.getString(oCursor
							.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid)));
		} else {
			this.mguidServiceactivitystatusid = null;
		}

		if (oCursor.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Statusid) != -1
				&& !oCursor.isNull(oCursor
						.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statusid))) {
			this.Statusid = java.util.UUID.fromString(oCursor.getString(oCursor
					.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statusid)));
		} else {
			this.Statusid = null;
		}

		if (oCursor.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Statusnotes) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statusnotes))) {
			this.Statusnotes = oCursor.getString(oCursor
					.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statusnotes));
		} else {
			this.Statusnotes = null;
		}

		if (oCursor
				.getColumnIndex(cServiceactivitystatus.kNAME_OF_COL_Statussource) != -1
				&& !oCursor
						.isNull(oCursor
								.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statussource))) {
			this.Statussource = oCursor.getString(oCursor
					.getColumnIndexOrThrow(cServiceactivitystatus.kNAME_OF_COL_Statussource));
		} else {
			this.Statussource = null;
		}

	}

	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase)
			throws ParseException {
		// Loads the row as it is before this save into a separate object. This must happen before
		// the update below, because reading afterwards would give a copy equal to the new values,
		// and EntityAttributesJSON would then treat every field as unchanged.
		cServiceactivitystatus oEvent = new cServiceactivitystatus();
		if (oEvent.LoadFromDatabase(mguidServiceactivitystatusid, oDatabase)) {
			moPristineCopy = oEvent;
		} else {
			moPristineCopy = null;
		}

		ContentValues oCV = toContentValues();
		// Updates the row whose LocalId equals this object's UUID string; the returned count tells
		// whether such a row existed.
		int encUpdateCount = oDatabase.updateWithOnConflict(
				cServiceactivitystatus.kNAME_OF_TABLE, oCV,
				"LocalId" + "=?",
				new String[] { String.valueOf(mguidServiceactivitystatusid) },
				SQLiteDatabase.CONFLICT_IGNORE);
		// No row was updated, so the record is new and gets inserted. insertOrThrow throws
		// SQLException on failure instead of returning -1, so failures normally surface as
		// exceptions rather than as UNKNOWN.
		if (encUpdateCount < 1) {
			long lngNewId = oDatabase.insertOrThrow(
					cServiceactivitystatus.kNAME_OF_TABLE, null, oCV);
			if (lngNewId >= 0) {
				return eSyncOperationType.INSERT;
			} else {
				return eSyncOperationType.UNKNOWN;
			}
		} else {
			return eSyncOperationType.UPDATE;
		}
	}

	/**
	 * Every column is written, with putNull for null fields, so an update clears stored values
	 * instead of leaving old ones. UUIDs go in as their 36-character string form to match the
	 * VARCHAR(36) columns.
	 */
	protected ContentValues toContentValues() {
		ContentValues oCV = new ContentValues();
		// LocalId is the primary key in the created table; it gets the same UUID that is also
		// written to the inno_serviceactivitystatusid column further down.
		if (mguidServiceactivitystatusid == null)
			oCV.putNull("LocalId");
		else
			oCV.put("LocalId",
					mguidServiceactivitystatusid.toString());
		if (this.Assignedto == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Assignedto);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Assignedto,
					this.Assignedto.toString());
		}
		if (this.Name == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Name);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Name, this.Name);
		}
		if (this.Overriddencreatedon == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon);
		} else {
			// Dates are stored as text via mDateToString, which LoadFromCursor reverses with
			// mStringToDate.
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon,
					mDateToString(this.Overriddencreatedon));
		}
		if (this.Serviceactivityid == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid,
					this.Serviceactivityid.toString());
		}
		if (this.mguidServiceactivitystatusid == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid,
					this.mguidServiceactivitystatusid.toString());
		}
		if (this.Statusid == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Statusid);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Statusid,
					this.Statusid.toString());
		}
		if (this.Statusnotes == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Statusnotes);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Statusnotes,
					this.Statusnotes);
		}
		if (this.Statussource == null) {
			oCV.putNull(cServiceactivitystatus.kNAME_OF_COL_Statussource);
		} else {
			oCV.put(cServiceactivitystatus.kNAME_OF_COL_Statussource,
					this.Statussource);
		}
		return oCV;
	}

	/**
	 * Deletes by LocalId and returns true when at least one row was removed; false means no stored
	 * row had this id.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		int encDeleteCount = oDatabase.delete(
				cServiceactivitystatus.kNAME_OF_TABLE,
				"LocalId" + "=?",
				new String[] { String.valueOf(mguidServiceactivitystatusid) });
		if (encDeleteCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null projection selects every column of the matching row. guidLCID must not be null, since
	 * toString is called on it directly.
	 */
	@Override
	protected boolean LoadFromDatabase(java.util.UUID guidLCID,
			SQLiteDatabase oDatabase) throws ParseException {
		Cursor oCursor = oDatabase.query(
				cServiceactivitystatus.kNAME_OF_TABLE, null,
				"LocalId" + "=?", new String[] { guidLCID
						.toString() }, null, null, null);
		return LoadFromDatabase(oCursor);
	}

	/**
	 * Returns false for a null or empty cursor and true after filling this object from the first
	 * row. The finally block closes the cursor on every path, including when LoadFromCursor
	 * throws.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		try {
			if (oCursor != null && oCursor.getCount() != 0) {
				oCursor.moveToFirst();
				if (!oCursor.isAfterLast()) {
					LoadFromCursor(oCursor);
					oCursor.close();
					return true;
				}
			}
			return false;
		} finally {
			if (oCursor != null)
				oCursor.close();
		}
	}

	@Override
	public String[] getAllColumns() {
		return cServiceactivitystatus.kALL_COLS;
	}

	/**
	 * The id comes from the entity's "id" key, and getString throws JSONException if that key is
	 * missing. Every other attribute is read by its column name through base-class helpers, so the
	 * JSON keys must match the column constants.
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException,
			ParseException {

		mguidServiceactivitystatusid = java.util.UUID.fromString(oEntity
				.getString("id"));

		this.Assignedto = this.mGetAttributeValueUUID(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Assignedto);

		this.Name = this.mGetAttributeValueString(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Name);

		this.Overriddencreatedon = this
				.mGetAttributeValueDate(
						oEntity,
						cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon);

		this.Serviceactivityid = this.mGetAttributeValueUUID(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid);

		this.Statusid = this.mGetAttributeValueUUID(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Statusid);

		this.Statusnotes = this.mGetAttributeValueString(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Statusnotes);

		this.Statussource = this.mGetAttributeValueString(oEntity,
				cServiceactivitystatus.kNAME_OF_COL_Statussource);

	}

	/**
	 * The logical name sent to the service is the table name itself.
	 */
	@Override
	protected String getLogicalName() {
		return cServiceactivitystatus.kNAME_OF_TABLE;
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
	 * With blnFull false and a pristine copy present, an attribute is written only when mEqual
	 * reports it differs from the stored value. This keeps partial updates limited to edited
	 * fields. Every attribute is also gated on the service version being 16.0 or later, as set
	 * by kWEBSERVICE_MAJOR_VERSION and kWEBSERVICE_MINOR_VERSION. For example, a service at
	 * 15.9 receives none of these attributes and 16.0 receives all of them.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder oSB, boolean blnFull,
			int encServiceMajorVersion, int encServiceMinorVersion) {

		/*
		 * If the pristine copy exists and an attribute has not changed, then
		 * don't add that attribute
		 */

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Assignedto, this.Assignedto)) {
			// Same version test in every block. For example, 17.0 passes on the major number alone
			// and 16.3 passes on equal major and minor 3 >= 0. A failing test skips the attribute
			// even when it changed.
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				// A null value is sent as an explicit null attribute rather than omitted, so the
				// service clears the field instead of keeping its old value.
				if (this.Assignedto == null) {
					mJsonFormatAttrNULL(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Assignedto);
				} else {
					// Assignedto is sent as a reference to a "systemuser" entity, not as plain
					// text.
					mJsonFormatEntityRef(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Assignedto,
							this.Assignedto.toString(),
							"systemuser");
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Name, this.Name)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Name == null) {
					mJsonFormatAttrNULL(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Name);
				} else {
					mJsonFormatAttr(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Name,
							this.Name);
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Overriddencreatedon,
						this.Overriddencreatedon)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Overriddencreatedon == null) {
					mJsonFormatAttrNULL(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon);
				} else {
					// Outgoing dates use mDateToStringISO_Z, a different formatter from the
					// mDateToString used for local storage.
					mJsonFormatAttr(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon,
							mDateToStringISO_Z(this.Overriddencreatedon));
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Serviceactivityid,
						this.Serviceactivityid)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Serviceactivityid == null) {
					mJsonFormatAttrNULL(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid);
				} else {
					// Serviceactivityid is sent as a reference to a "serviceappointment" entity.
					mJsonFormatEntityRef(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid,
							this.Serviceactivityid.toString(),
							"serviceappointment");
				}
			}
		}

		// The pristine copy was loaded under this object's own id, so in a partial update this
		// attribute is normally unchanged and left out; it is sent only when the setter changed
		// the id after the save.
		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.getServiceactivitystatusid(),
						this.getServiceactivitystatusid())) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.getServiceactivitystatusid() == null) {
					mJsonFormatAttr(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid,
							"00000000-0000-0000-0000-000000000000");
				} else {
					// The record's own id goes out as a plain attribute string, unlike the other
					// UUID fields, which go out as entity references.
					mJsonFormatAttr(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid,
							this.getServiceactivitystatusid().toString());
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Statusid, this.Statusid)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Statusid == null) {
					mJsonFormatAttrNULL(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statusid);
				} else {
					// Statusid is sent as a reference to an "inno_status" entity.
					mJsonFormatEntityRef(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statusid,
							this.Statusid.toString(), "inno_status");
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Statusnotes, this.Statusnotes)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Statusnotes == null) {
					mJsonFormatAttrNULL(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statusnotes);
				} else {
					// Notes and source are free text, sent unchanged as plain attributes.
					mJsonFormatAttr(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statusnotes,
							this.Statusnotes);
				}
			}
		}

		if (blnFull || moPristineCopy == null
				|| !mEqual(moPristineCopy.Statussource, this.Statussource)) {
			if ((encServiceMajorVersion > kWEBSERVICE_MAJOR_VERSION
					|| (encServiceMajorVersion == kWEBSERVICE_MAJOR_VERSION && encServiceMinorVersion >= kWEBSERVICE_MINOR_VERSION))) {
				if (this.Statussource == null) {
					mJsonFormatAttrNULL(oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statussource);
				} else {
					mJsonFormatAttr(
							oSB,
							cServiceactivitystatus.kNAME_OF_COL_Statussource,
							this.Statussource);
				}
			}
		}

	}

	/**
	 * Hands a fresh, empty instance and the id to the database manager singleton, and casts the
	 * object it returns back to this type. Any exception from the manager propagates to the
	 * caller.
	 */
	public static cServiceactivitystatus Load(java.util.UUID guidLCID,
			Context oContext) throws Exception {
		cServiceactivitystatus oEvent = (cServiceactivitystatus) cDatabaseManager
				.getInstance().Load(guidLCID, new cServiceactivitystatus(),
						oContext);
		return oEvent;
	}

	/**
	 * Make sure the local database contains this class's table
	 * 
	 * @param oDatabase
	 *            The database we should check
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		// Does the table exist?
		Cursor oCursor = null;
		try {
			// Looks up the table in sqlite_master, with its name bound as a query parameter; no
			// rows means the table is missing.
			oCursor = oDatabase
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?",
							new String[] { cServiceactivitystatus.kNAME_OF_TABLE });
			// A missing table is created with every column at once. The cursor is closed before
			// execSQL, and LocalId is declared as the VARCHAR(36) primary key used by every
			// lookup, update and delete here.
			if (oCursor == null || oCursor.getCount() == 0) {
				Log.d(TAG, "Table does not exist");
				if (oCursor != null)
					oCursor.close();
				oDatabase
						.execSQL("CREATE TABLE "
								+ cServiceactivitystatus.kNAME_OF_TABLE
								+ " ("
								+ "LocalId"
								+ " VARCHAR(36) PRIMARY KEY "
								+ ","
								+ " "
								+ cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid
								+ " VARCHAR(36)"
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Assignedto
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Assignedto
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Name
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Name
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Overriddencreatedon
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Serviceactivityid
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Statusid
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Statusid
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Statusnotes
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Statusnotes
								+ "  "
								+ ", "
								+ cServiceactivitystatus.kNAME_OF_COL_Statussource
								+ " "
								+ cServiceactivitystatus.kTYPE_OF_COL_Statussource + "  " + ")");
			} else {
				oCursor.close();
				oCursor = oDatabase.rawQuery("PRAGMA table_info("
						+ cServiceactivitystatus.kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0) {
					// The same table_info cursor is passed to every call, one per column; this
					// adds columns defined after the table was first created to older databases.
					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Assignedto,
							cServiceactivitystatus.kTYPE_OF_COL_Assignedto);

					mCreateColumnIfMissing(oDatabase, oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Name,
							cServiceactivitystatus.kTYPE_OF_COL_Name);

					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Overriddencreatedon,
							cServiceactivitystatus.kTYPE_OF_COL_Overriddencreatedon);

					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivityid,
							cServiceactivitystatus.kTYPE_OF_COL_Serviceactivityid);

					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Serviceactivitystatusid,
							cServiceactivitystatus.kTYPE_OF_COL_Serviceactivitystatusid);

					mCreateColumnIfMissing(oDatabase, oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Statusid,
							cServiceactivitystatus.kTYPE_OF_COL_Statusid);

					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Statusnotes,
							cServiceactivitystatus.kTYPE_OF_COL_Statusnotes);

					mCreateColumnIfMissing(
							oDatabase,
							oCursor,
							cServiceactivitystatus.kNAME_OF_TABLE,
							cServiceactivitystatus.kNAME_OF_COL_Statussource,
							cServiceactivitystatus.kTYPE_OF_COL_Statussource);

				}
			}
		} finally {
			if (oCursor != null)
				oCursor.close();
		}
	}

}
