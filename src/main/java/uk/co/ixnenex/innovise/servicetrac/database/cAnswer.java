/*
 * Maps one answer record between an SQLite table, Android cursors, ContentValues and the JSON
 * entities exchanged with a web service. A save first reads the row as currently stored into
 * moPristineCopy, then updates by LocalId and inserts only when no row matched.
 * EntityAttributesJSON later compares the live fields with that snapshot, so a partial upload
 * contains only changed attributes. CreateTableIfMissing builds the table on first use and
 * otherwise adds any listed column the existing table lacks. The nested enums translate between
 * the integers stored locally and the numeric IDs or display names found in JSON.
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

// =================================================================================================
// === Responsible for creating and managing a database table for cAnswer instances
// =================================================================================================
public class cAnswer extends aDatabaseTable {
	// =================================================================================================
	// === CONSTANTS
	// =================================================================================================

	// This is used to access classname in static context
	private static final String TAG = "cAnswer";
	// Table name
	public static final String kNAME_OF_TABLE = "inno_answer";

	public static final String kNAME_OF_OBJECT = "";
	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	// Column Names for the database
	public static final String kNAME_OF_COL_Answer_answersetid = "inno_answer_answersetid";
	/**
	 * Holds the same GUID as LocalId, because toContentValues writes mguidAnswerid to both
	 * columns.
	 */
	public static final String kNAME_OF_COL_Answerid = "inno_answerid";
	public static final String kNAME_OF_COL_Failurerequired = "inno_failurerequired";
	public static final String kNAME_OF_COL_Name = "inno_name";
	public static final String kNAME_OF_COL_Order = "inno_order";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_Statuscode = "statuscode";
	public static final String kNAME_OF_COL_Value = "inno_value";
	public static final String kNAME_OF_COL_Description = "inno_description";
	/**
	 * Only LoadFromCursor reads this column, and only when the cursor includes it; the
	 * table-building and save code in this class leave it out.
	 */
	public static final String kNAME_OF_COL_ConditionalAnswersetid = "ConditionalAnswerId";

	/**
	 * Projection returned by getAllColumns; the last entry exposes SQLite's rowid under the name
	 * _id, which Android cursor adapters expect, and LocalId is not in the list.
	 */
	protected static final String[] kALL_COLS = { //
	kNAME_OF_COL_Answer_answersetid, //
			kNAME_OF_COL_Answerid, //
			kNAME_OF_COL_Failurerequired, //
			kNAME_OF_COL_Name, //
			kNAME_OF_COL_Order, //
			kNAME_OF_COL_Statecode, //
			kNAME_OF_COL_Statuscode, //
			kNAME_OF_COL_Value, //
			kNAME_OF_COL_Description, //
			"rowid _id" //
	};

	// Fieldnames for the classes fields
	public static final String kNAME_OF_FLD_Answer_answersetid = "Answer_answersetid";
	public static final String kNAME_OF_FLD_Answerid = "Answerid";
	public static final String kNAME_OF_FLD_Failurerequired = "Failurerequired";
	public static final String kNAME_OF_FLD_Name = "Name";
	public static final String kNAME_OF_FLD_Order = "Order";
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
	public static final String kNAME_OF_FLD_Value = "Value";

	// The default types for crm fields in CREATE TABLE
	private static final String kTYPE_OF_COL_Answer_answersetid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Answerid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Failurerequired = "INTEGER";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	private static final String kTYPE_OF_COL_Order = "INTEGER";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
	private static final String kTYPE_OF_COL_Value = "REAL";
	private static final String kTYPE_OF_COL_Description = "TEXT";
	private static final String kTYPE_OF_COL_ConditionalAnswersetid = "VARCHAR(36)";

	/**
	 * Reported through getWSMajorVersion and getWSMinorVersion.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	/**
	 * Snapshot of the row as stored just before the last SaveToDatabase; null when no row existed,
	 * which makes EntityAttributesJSON send every attribute.
	 */
	private cAnswer moPristineCopy = null;

	public UUID Answer_answersetid = null;

	/**
	 * Each new instance starts with a random GUID so it has a LocalId before its first save;
	 * LoadFromCursor and LoadFromEntity overwrite it.
	 */
	private UUID mguidAnswerid = UUID.randomUUID();

	/**
	 * Enum fields are stored as integer IDs via getEnumID and read back with getByEnumID, so an
	 * unrecognised stored number comes back as UNKNOWN rather than null.
	 */
	public eFailurerequiredEnumerator Failurerequired = null;

	public String Name = null;

	public Integer Order = null;

	public eStatecodeEnumerator Statecode = null;

	public eStatuscodeEnumerator Statuscode = null;

	public Double Value = null;

	public String Description = null;

	public UUID ConditionalAnswerId = null;

	public cConditionalAnswer ConditionalAnswer = null;

	// Content URI of the answer table
	public static Uri DataUri(Context oContext) {
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	public cAnswer() {
		super();
	}

	@Override
	public UUID getLocalId() {
		// The local key and the answer id are the same GUID, so a row's LocalId always equals its
		// inno_answerid after a save.
		return mguidAnswerid;
	}

	public UUID getAnswerid() {
		return mguidAnswerid;
	}

	public void setAnswerid(UUID value) {
		mguidAnswerid = value;
	}

	// =================================================================================================
	// === Constructor that loads the answer from a cursor
	// =================================================================================================
	public cAnswer(Cursor oCursor) throws ParseException {
		this();
		LoadFromCursor(oCursor);
	}

	// Loads the field values from a cursor
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException {

		// Every field follows the same pattern: a column absent from the projection (index -1) or
		// holding NULL sets the field to null, so partial projections load and a reused instance
		// keeps no stale values. UUID.fromString throws IllegalArgumentException on malformed
		// text.
		if (oCursor.getColumnIndex(kNAME_OF_COL_Answer_answersetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answer_answersetid))) {
			this.Answer_answersetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answer_answersetid)));
		}
		else {
			this.Answer_answersetid = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Answerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answerid))) {
			this.mguidAnswerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Answerid)));
		}
		else {
			// Unlike the constructor, a cursor without a non-null inno_answerid leaves this
			// instance with no id.
			this.mguidAnswerid = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Failurerequired) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failurerequired))) {
			// An unlisted stored number, such as 5, maps to UNKNOWN here.
			this.Failurerequired = cAnswer.eFailurerequiredEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Failurerequired)));
		}
		else {
			this.Failurerequired = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
			this.Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		}
		else {
			this.Name = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Order) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order))) {
			this.Order = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Order));
		}
		else {
			this.Order = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
			this.Statecode = cAnswer.eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		}
		else {
			this.Statecode = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))) {
			this.Statuscode = cAnswer.eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
		}
		else {
			this.Statuscode = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Value) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Value))) {
			this.Value = oCursor.getDouble(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Value));
		}
		else {
			this.Value = null;
		}
		if (oCursor.getColumnIndex(kNAME_OF_COL_Description) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description))) {
			this.Description = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Description));
		}
		else {
			this.Description = null;
		}
	

	if (oCursor.getColumnIndex(kNAME_OF_COL_ConditionalAnswersetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ConditionalAnswersetid))) {
	this.ConditionalAnswerId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ConditionalAnswersetid)));
	} else {
	this.ConditionalAnswerId = null;
	}
	}

	// Save the field values to the local sqlite database
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
		// Keep a copy of the entity as it is currently saved in
		// the DB, so changed attributes can be detected
		cAnswer oOriginal = new cAnswer();
		// The snapshot is read into a separate instance so this object's unsaved values are not
		// overwritten, and it must happen before the update, or the snapshot would already hold
		// the new values and no attribute would count as changed.
		if (oOriginal.LoadFromDatabase(mguidAnswerid, oDatabase))
			moPristineCopy = oOriginal;
		else
			moPristineCopy = null;

		// Build the content values for this instance
		ContentValues ocvValues = toContentValues();
		// Update then Insert if not found
		if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, ocvValues, "LocalId=?", new String[] { String.valueOf(mguidAnswerid) }, SQLiteDatabase.CONFLICT_IGNORE) < 1) {
			if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, ocvValues) >= 0)
				return eSyncOperationType.INSERT;
		}
		else
			return eSyncOperationType.UPDATE;
		// Reached only when the insert reports a negative row ID.
		return eSyncOperationType.UNKNOWN;
	}

	// Build the content values for this instance
	protected ContentValues toContentValues() {

		// Every column is set explicitly, with putNull for null fields, because an update leaves
		// any key missing from ContentValues unchanged; this way clearing a field also clears the
		// stored column.
		ContentValues ocvValues = new ContentValues();
		// LocalId and inno_answerid are both filled from mguidAnswerid.
		if (this.mguidAnswerid == null)
			ocvValues.putNull("LocalId");
		else
			ocvValues.put("LocalId", mguidAnswerid.toString()); // Local GUID
		if (this.Answer_answersetid == null)
			ocvValues.putNull(kNAME_OF_COL_Answer_answersetid);
		else
			ocvValues.put(kNAME_OF_COL_Answer_answersetid, Answer_answersetid.toString());
		if (this.mguidAnswerid == null)
			ocvValues.putNull(kNAME_OF_COL_Answerid);
		else
			ocvValues.put(kNAME_OF_COL_Answerid, mguidAnswerid.toString());
		if (this.Failurerequired == null)
			ocvValues.putNull(kNAME_OF_COL_Failurerequired);
		else
			ocvValues.put(kNAME_OF_COL_Failurerequired, this.Failurerequired.getEnumID());
		if (this.Name == null)
			ocvValues.putNull(kNAME_OF_COL_Name);
		else
			ocvValues.put(kNAME_OF_COL_Name, Name);
		if (this.Order == null)
			ocvValues.putNull(kNAME_OF_COL_Order);
		else
			ocvValues.put(kNAME_OF_COL_Order, Order);
		if (this.Statecode == null)
			ocvValues.putNull(kNAME_OF_COL_Statecode);
		else
			ocvValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
		if (this.Statuscode == null)
			ocvValues.putNull(kNAME_OF_COL_Statuscode);
		else
			ocvValues.put(kNAME_OF_COL_Statuscode, this.Statuscode.getEnumID());
		if (this.Value == null)
			ocvValues.putNull(kNAME_OF_COL_Value);
		else
			ocvValues.put(kNAME_OF_COL_Value, Value);
		if (this.Description == null)
			ocvValues.putNull(kNAME_OF_COL_Description);
		else
			ocvValues.put(kNAME_OF_COL_Description, Description);

		return ocvValues;
	}

	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// Use the Delete method of the database to delete a row from the table that matches a passed in LocalId
		if (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] { String.valueOf(mguidAnswerid) }) > 0)
			return true;
		else
			return false;
	}

	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
		// A null projection returns every column, and the Cursor overload closes the cursor.
		return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] { guidLocalId.toString() }, null, null, null));
	}

	/**
	 * True only when the first row was loaded. The finally block closes the cursor on every path,
	 * including when LoadFromCursor throws, so callers must not use the cursor afterwards.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
		try {
			if (oCursor != null && oCursor.getCount() != 0) {
				oCursor.moveToFirst();
				if (!oCursor.isAfterLast()) {
					LoadFromCursor(oCursor);
					return true;
				}
			}
		}
		finally {
			if (oCursor != null)
				oCursor.close();
		}
		return false;
	}

	@Override
	public String[] getAllColumns() {
		// The same static array is returned on each call.
		return kALL_COLS;
	}

	// =================================================================================================
	// ===
	// === Methods implemented by aDatabaseTable
	// ===
	// =================================================================================================
	@Override
	protected String getLogicalName() {
		return kNAME_OF_TABLE;
	}

	// =================================================================================================
	// ===
	// === WebService version
	// ===
	// =================================================================================================
	@Override
	protected int getWSMajorVersion() {
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion() {
		return kWEBSERVICE_MINOR_VERSION;
	}

	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {

		// The "id" attribute is required: getString throws JSONException when it is missing. Enum
		// attributes go through parseOrNull, so a missing or empty value yields null here, whereas
		// the cursor path yields UNKNOWN for unknown numbers.
		mguidAnswerid = UUID.fromString(oEntity.getString("id"));
		this.Answer_answersetid = this.mGetAttributeValueUUID(oEntity, "inno_answer_answersetid");
		// parseOrNull accepts either the numeric ID or the display name.
		this.Failurerequired = cAnswer.eFailurerequiredEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, "inno_failurerequired"));
		this.Name = this.mGetAttributeValueString(oEntity, "inno_name");
		this.Order = this.mGetAttributeValueInt(oEntity, "inno_order");
		this.Statecode = cAnswer.eStatecodeEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, "statecode"));
		this.Statuscode = cAnswer.eStatuscodeEnumerator.parseOrNull(this.mGetAttributeValueString(oEntity, "statuscode"));
		this.Value = this.mGetAttributeValueDouble(oEntity, "inno_value");
		this.Description = this.mGetAttributeValueString(oEntity, "inno_description");
	}

	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {

		// Each attribute is appended when blnFull is set, when there is no snapshot, or when its
		// value differs from the snapshot. For example, with a snapshot Name of "A", a live Name
		// of "B" and blnFull false, only the inno_name block is written among unchanged fields.
		// The answer set id is sent as an entity reference to inno_answerset.
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Answer_answersetid, Answer_answersetid)) {
			if (this.Answer_answersetid == null)
				mJsonFormatAttrNULL(sbJSON, "inno_answer_answersetid");
			else
				mJsonFormatEntityRef(sbJSON, "inno_answer_answersetid", this.Answer_answersetid.toString(), "inno_answerset");
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getAnswerid(), getAnswerid())) {
			// A null id is not written as JSON null; a fixed GUID string is sent instead.
			if (getAnswerid() == null)
				mJsonFormatAttr(sbJSON, "inno_answerid", "00000000-0000-0000-0000-000000000000");
			else
				mJsonFormatAttr(sbJSON, "inno_answerid", getAnswerid().toString());
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Failurerequired, Failurerequired)) {
			if (this.Failurerequired == null)
				mJsonFormatAttrNULL(sbJSON, "inno_failurerequired");
			else
				mJsonFormatNumberAttr(sbJSON, "inno_failurerequired", String.valueOf(this.Failurerequired.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, Name)) {
			if (this.Name == null)
				mJsonFormatAttrNULL(sbJSON, "inno_name");
			else
				mJsonFormatAttr(sbJSON, "inno_name", this.Name);
		}
		// inno_order is only sent to web service version 15.2 or later
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Order, Order)) {
			// Version gate: 15.1 skips the attribute, while 15.2 or 16.0 send it.
			if (intMajorVersion > 15 || (intMajorVersion == 15 && intMinorVersion >= 2))
				mJsonFormatNumberAttr(sbJSON, "inno_order", String.valueOf(this.Order));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode)) {
			if (this.Statecode == null)
				mJsonFormatAttrNULL(sbJSON, "statecode");
			else
				mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(this.Statecode.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode, Statuscode)) {
			if (this.Statuscode == null)
				mJsonFormatAttrNULL(sbJSON, "statuscode");
			else
				mJsonFormatNumberAttr(sbJSON, "statuscode", String.valueOf(this.Statuscode.getEnumID()));
		}
		// This attribute has no separate null branch; the number is formatted with String.valueOf.
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Value, Value)) {
			mJsonFormatNumberAttr(sbJSON, "inno_value", String.valueOf(this.Value));
		}
		// inno_description is only sent to web service version 20.1 or later
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Description, Description)) {
			// Version gate: 20.0 skips the attribute, while 20.1 or 21.0 send it, with null
			// written as JSON null.
			if (intMajorVersion > 20 || (intMajorVersion == 20 && intMinorVersion >= 1)) {
				if (this.Description == null)
					mJsonFormatAttrNULL(sbJSON, "inno_description");
				else
					mJsonFormatAttr(sbJSON, "inno_description", this.Description);
			}
		}
	}

	/**
	 * Delegates to the cDatabaseManager singleton, passing a fresh cAnswer as the object to fill,
	 * and casts the result back.
	 */
	public static cAnswer Load(UUID guidLocalId, Context oContext) throws Exception {
		// Load the answer from the local database by GUID
		return (cAnswer) cDatabaseManager.getInstance().Load(guidLocalId, new cAnswer(), oContext);
	}

	// =================================================================================================
	// === ENUMERATORS
	// =================================================================================================
	public enum eFailurerequiredEnumerator {
		/**
		 * UNKNOWN is what getByEnumID and getByName return when nothing matches, while parseOrNull
		 * returns null in that case.
		 */
		UNKNOWN(-1, "Unknown"), YES(341380000, "Yes"), NO(341380001, "No"), OPTIONAL(341380002, "Optional");

		private final int mintEnumID;
		private final String mstrName;

		eFailurerequiredEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID() {
			return mintEnumID;
		}

		public String getEnumIdAsString() {
			return String.valueOf(this.mintEnumID);
		}

		public String getName() {
			return mstrName;
		}

		/**
		 * Linear scan over all constants; any unlisted number gives UNKNOWN.
		 */
		public static eFailurerequiredEnumerator getByEnumID(int intEnumID) {
			for (eFailurerequiredEnumerator value : eFailurerequiredEnumerator.values()) {
				if (value.getEnumID() == intEnumID) {
					return value;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Exact, case-sensitive match on the display name; a null name matches nothing and gives
		 * UNKNOWN.
		 */
		public static eFailurerequiredEnumerator getByName(String strName) {
			for (eFailurerequiredEnumerator value : eFailurerequiredEnumerator.values()) {
				if (value.getName().equals(strName)) {
					return value;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Null or empty text gives null. Numeric text is matched by ID first, so "341380001" gives
		 * NO. "Yes" fails to parse, then matches by name and gives YES. "7" parses but matches no
		 * ID and no name, so the result is null.
		 */
		public static eFailurerequiredEnumerator parseOrNull(String textValue) {

			if (TextUtils.isEmpty(textValue)) {
				return null;
			}
			// match by numeric enum ID first
			try {
				int intValue = Integer.parseInt(textValue);
				for (eFailurerequiredEnumerator value : eFailurerequiredEnumerator.values()) {
					if (value.getEnumID() == intValue) {
						return value;
					}
				}
			}
			catch (NumberFormatException e) {
				// A stack trace is printed for every non-numeric input, including valid names like
				// "Yes", before the name lookup runs.
				e.printStackTrace();
			}
			// otherwise match by name
			for (eFailurerequiredEnumerator value : eFailurerequiredEnumerator.values()) {
				if (value.getName().equals(textValue)) {
					return value;
				}
			}
			return null;
		}

	}

	/**
	 * Here ACTIVE is 0 and INACTIVE is 1, but in eStatuscodeEnumerator ACTIVE is 1 and INACTIVE is
	 * 2, so the two enums must not be swapped.
	 */
	public enum eStatecodeEnumerator {
		UNKNOWN(-1, "Unknown"), ACTIVE(0, "Active"), INACTIVE(1, "Inactive");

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
			return String.valueOf(this.mintEnumID);
		}

		public String getName() {
			return mstrName;
		}

		public static eStatecodeEnumerator getByEnumID(int intEnumID) {
			for (eStatecodeEnumerator value : eStatecodeEnumerator.values()) {
				if (value.getEnumID() == intEnumID) {
					return value;
				}
			}

			return UNKNOWN;
		}

		public static eStatecodeEnumerator getByName(String strName) {
			for (eStatecodeEnumerator value : eStatecodeEnumerator.values()) {
				if (value.getName().equals(strName)) {
					return value;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Same rules as the failure enum: empty gives null, then numeric ID, then display name,
		 * otherwise null; "Active" and "0" both give ACTIVE.
		 */
		public static eStatecodeEnumerator parseOrNull(String textValue) {

			if (TextUtils.isEmpty(textValue)) {
				return null;
			}
			// match by numeric enum ID first
			try {
				int intValue = Integer.parseInt(textValue);
				for (eStatecodeEnumerator value : eStatecodeEnumerator.values()) {
					if (value.getEnumID() == intValue) {
						return value;
					}
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// otherwise match by name
			for (eStatecodeEnumerator value : eStatecodeEnumerator.values()) {
				if (value.getName().equals(textValue)) {
					return value;
				}
			}
			return null;
		}

	}

	public enum eStatuscodeEnumerator {
		/**
		 * Status code IDs; getByEnumID maps any stored number other than -1, 1 or 2 to UNKNOWN.
		 */
		UNKNOWN(-1, "Unknown"), ACTIVE(1, "Active"), INACTIVE(2, "Inactive");

		private final int mintEnumID;
		private final String mstrName;

		eStatuscodeEnumerator(int intEnumID, String strName) {
			this.mintEnumID = intEnumID;
			this.mstrName = strName;
		}

		public int getEnumID() {
			return mintEnumID;
		}

		public String getEnumIdAsString() {
			return String.valueOf(this.mintEnumID);
		}

		public String getName() {
			return mstrName;
		}

		public static eStatuscodeEnumerator getByEnumID(int intEnumID) {
			for (eStatuscodeEnumerator value : eStatuscodeEnumerator.values()) {
				if (value.getEnumID() == intEnumID) {
					return value;
				}
			}

			return UNKNOWN;
		}

		public static eStatuscodeEnumerator getByName(String strName) {
			for (eStatuscodeEnumerator value : eStatuscodeEnumerator.values()) {
				if (value.getName().equals(strName)) {
					return value;
				}
			}

			return UNKNOWN;
		}

		/**
		 * Same lookup order as the other parseOrNull methods; "2" and "Inactive" both give
		 * INACTIVE, and "0" gives null here.
		 */
		public static eStatuscodeEnumerator parseOrNull(String textValue) {

			if (TextUtils.isEmpty(textValue)) {
				return null;
			}
			// match by numeric enum ID first
			try {
				int intValue = Integer.parseInt(textValue);
				for (eStatuscodeEnumerator value : eStatuscodeEnumerator.values()) {
					if (value.getEnumID() == intValue) {
						return value;
					}
				}
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// otherwise match by name
			for (eStatuscodeEnumerator value : eStatuscodeEnumerator.values()) {
				if (value.getName().equals(textValue)) {
					return value;
				}
			}
			return null;
		}

	}

	// Creates the table, or adds any missing columns to an existing one
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
		// Check if the table already exists e.g. if the
		// database itself has just been created
		Cursor oCursor = null;

		try {
			// sqlite_master lists every table in the database; the table name is bound as a
			// parameter, and no rows means the table has yet to be built.
			oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE });
			if (oCursor == null || oCursor.getCount() == 0) {
				// it does not, build the table
				Log.d(TAG, "Table does not exist");
				// LocalId is the primary key, which keeps at most one row per GUID for
				// SaveToDatabase's update-then-insert; inserting a duplicate LocalId makes
				// insertOrThrow throw.
				oDatabase.execSQL(//
						"CREATE TABLE " + kNAME_OF_TABLE + " (" //
								+ "LocalId VARCHAR(36) PRIMARY KEY , " //Local GUID
								+ kNAME_OF_COL_Answerid + " VARCHAR(36), " // Online GUID
								+ kNAME_OF_COL_Answer_answersetid + " " + kTYPE_OF_COL_Answer_answersetid + "  , " //
								+ kNAME_OF_COL_Failurerequired + " " + kTYPE_OF_COL_Failurerequired + "  , " //
								+ kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " //
								+ kNAME_OF_COL_Order + " " + kTYPE_OF_COL_Order + "  , " //
								+ kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  , " //
								+ kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + "  , " //
								+ kNAME_OF_COL_Value + " " + kTYPE_OF_COL_Value + "  , " //
								+ kNAME_OF_COL_Description + " " + kTYPE_OF_COL_Description + "  " //
								+ ")"//
				);
			}
			else {
				// close the lookup cursor before querying the table layout
				oCursor.close();
				// if and new field has been added then add the
				// column to the existing table
				oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				if (oCursor != null && oCursor.getCount() > 0) {

					// The same table_info cursor is passed to every call, and each call adds its
					// column with the matching type when the table lacks it.
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Answer_answersetid, kTYPE_OF_COL_Answer_answersetid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Answerid, kTYPE_OF_COL_Answerid);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Failurerequired, kTYPE_OF_COL_Failurerequired);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Order, kTYPE_OF_COL_Order);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Value, kTYPE_OF_COL_Value);
					mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Description, kTYPE_OF_COL_Description);
				}
			}
		}
		finally {
			// close the cursor
			if (oCursor != null)
				oCursor.close();
		}
	}

}
