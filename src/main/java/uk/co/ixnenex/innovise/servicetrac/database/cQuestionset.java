/*
 * Maps one question set record between three forms: public fields on this object, a row of the
 * inno_questionset SQLite table, and JSON entities exchanged with a web service. Rows come in
 * through LoadFromCursor or LoadFromDatabase and entities through LoadFromEntity. toContentValues
 * and SaveToDatabase write rows, and EntityAttributesJSON writes attributes back out.
 * SaveToDatabase first snapshots the stored row into moPristineCopy, and EntityAttributesJSON then
 * emits only attributes that differ from it unless a full payload is asked for, so a save should
 * come before a partial JSON build. CreateTableIfMissing creates the table, or hands an existing
 * table's column list to a per-column check.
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

public class cQuestionset extends aDatabaseTable {
	private static final String TAG = "cQuestionset";

	/**
	 * Snapshot of the row as stored just before the most recent SaveToDatabase. It is null if no
	 * row with this id existed then or no save has happened yet. EntityAttributesJSON compares
	 * each field against it to decide what to send.
	 */
	private cQuestionset moPristineCopy = null;

	/**
	 * Table name, also returned by getLogicalName and passed to cContentProvider to build the data
	 * URI.
	 */
	public static final String kNAME_OF_TABLE = "inno_questionset";

	public static final String kNAME_OF_OBJECT = "";

	public static final String kXML_ELEMENT_NAME = "";

	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	private static final int kWEBSERVICE_MAJOR_VERSION = 0;

	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	public static final String kNAME_OF_FLD_Adhoc = "Adhoc";

	public static final String kNAME_OF_FLD_Defaultauditfrequency = "Defaultauditfrequency";

	public static final String kNAME_OF_FLD_Defaultauditinterval = "Defaultauditinterval";

	public static final String kNAME_OF_FLD_Defaultwarningfrequency = "Defaultwarningfrequency";

	public static final String kNAME_OF_FLD_Defaultwarninginterval = "Defaultwarninginterval";

	public static final String kNAME_OF_FLD_Name = "Name";

	public static final String kNAME_OF_FLD_Ownerid = "Ownerid";

	public static final String kNAME_OF_FLD_Questionsetid = "Questionsetid";

	public static final String kNAME_OF_FLD_Repeatpatternid = "Repeatpatternid";

	public static final String kNAME_OF_FLD_Startdate = "Startdate";

	public static final String kNAME_OF_FLD_Statecode = "Statecode";

	public static final String kNAME_OF_FLD_Warningrepeatpatternid = "Warningrepeatpatternid";

	public static final String kNAME_OF_FLD_Warningstartdate = "Warningstartdate";

	/**
	 * Column names also serve as the attribute keys read from and written to JSON entities, so
	 * renaming one changes both the SQLite schema and the web-service payload.
	 */
	public static final String kNAME_OF_COL_Adhoc = "inno_adhoc";

	public static final String kNAME_OF_COL_Defaultauditfrequency = "inno_defaultauditfrequency";

	public static final String kNAME_OF_COL_Defaultauditinterval = "inno_defaultauditinterval";

	public static final String kNAME_OF_COL_Defaultwarningfrequency = "inno_defaultwarningfrequency";

	public static final String kNAME_OF_COL_Defaultwarninginterval = "inno_defaultwarninginterval";

	public static final String kNAME_OF_COL_Name = "inno_name";

	public static final String kNAME_OF_COL_Ownerid = "ownerid";

	public static final String kNAME_OF_COL_Questionsetid = "inno_questionsetid";

	public static final String kNAME_OF_COL_Repeatpatternid = "inno_repeatpatternid";

	public static final String kNAME_OF_COL_Startdate = "inno_startdate";

	public static final String kNAME_OF_COL_Statecode = "statecode";

	public static final String kNAME_OF_COL_Warningrepeatpatternid = "inno_warningrepeatpatternid";

	public static final String kNAME_OF_COL_Warningstartdate = "inno_warningstartdate";

	/**
	 * Declared SQLite types, used both by the CREATE TABLE statement and by the per-column checks
	 * on an existing table.
	 */
	private static final String kTYPE_OF_COL_Adhoc = "INTEGER";

	private static final String kTYPE_OF_COL_Defaultauditfrequency = "INTEGER";

	private static final String kTYPE_OF_COL_Defaultauditinterval = "INTEGER";

	private static final String kTYPE_OF_COL_Defaultwarningfrequency = "INTEGER";

	private static final String kTYPE_OF_COL_Defaultwarninginterval = "INTEGER";

	private static final String kTYPE_OF_COL_Name = "TEXT";

	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";

	private static final String kTYPE_OF_COL_Questionsetid = "VARCHAR(36)";

	private static final String kTYPE_OF_COL_Repeatpatternid = "VARCHAR(36)";

	private static final String kTYPE_OF_COL_Startdate = "NUMERIC";

	private static final String kTYPE_OF_COL_Statecode = "INTEGER";

	private static final String kTYPE_OF_COL_Warningrepeatpatternid = "VARCHAR(36)";

	private static final String kTYPE_OF_COL_Warningstartdate = "NUMERIC";

	/**
	 * Projection of every mapped column. The last entry exposes SQLite's implicit rowid under the
	 * alias _id, the column name Android cursor adapters expect. LocalId is not listed;
	 * LoadFromCursor does not need it because it reads the id from inno_questionsetid.
	 */
	protected static final String[] kALL_COLS = new String[] {
		kNAME_OF_COL_Adhoc,
		kNAME_OF_COL_Defaultauditfrequency,
		kNAME_OF_COL_Defaultauditinterval,
		kNAME_OF_COL_Defaultwarningfrequency,
		kNAME_OF_COL_Defaultwarninginterval,
		kNAME_OF_COL_Name,
		kNAME_OF_COL_Ownerid,
		kNAME_OF_COL_Questionsetid,
		kNAME_OF_COL_Repeatpatternid,
		kNAME_OF_COL_Startdate,
		kNAME_OF_COL_Statecode,
		kNAME_OF_COL_Warningrepeatpatternid,
		kNAME_OF_COL_Warningstartdate,
		"rowid _id"
	};

	/**
	 * Each enum pairs the integer code stored in SQLite and sent in JSON with a display name, and
	 * offers the same three lookups.
	 */
	public enum eStatecodeEnumerator {
	UNKNOWN (-1, "Unknown"),
	ACTIVE (0, "Active"),
	INACTIVE (1, "Inactive");
		private final int mintEnumID;
		private final String mstrName;
		private eStatecodeEnumerator(final int intEnumID, final String strName) {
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
		 * Linear search by integer code. An unmatched code yields UNKNOWN rather than null, so a
		 * row holding 5 loads as UNKNOWN.
		 */
		public static eStatecodeEnumerator getByEnumID(final int intEnumID) {
		for (eStatecodeEnumerator o : eStatecodeEnumerator.values()) {
		if (o.getEnumID() == intEnumID) {
		return o;
		}
		}
		return UNKNOWN;
		}
		/**
		 * Exact, case-sensitive match on the display name. An unmatched name, or null, gives
		 * UNKNOWN.
		 */
		public static eStatecodeEnumerator getByName(final String strName) {
		for (eStatecodeEnumerator o : eStatecodeEnumerator.values()) {
		if (o.getName().equals(strName)) {
		return o;
		}
		}
		return UNKNOWN;
		}
		/**
		 * Accepts either form. Empty or null input gives null; otherwise the text is tried as an
		 * integer code, then as a display name. For example, "1" gives INACTIVE. "Active" fails to
		 * parse, its stack trace is printed, and it then matches by name. "7" parses but matches
		 * no code, falls through to the name loop and returns null. Unlike getByEnumID, an unknown
		 * value therefore yields null, not UNKNOWN.
		 */
		public static eStatecodeEnumerator parseOrNull(final String strValue) {
		if (TextUtils.isEmpty(strValue)) {return null;}
		try {
		final int intValue = Integer.parseInt(strValue);
		for (eStatecodeEnumerator o : eStatecodeEnumerator.values()) {
		if (o.getEnumID() == intValue) {
		return o;
		}
		}
		}
		catch (NumberFormatException e) { // Throws - but not critical. Check via string value.
		e.printStackTrace();
		}
		for (eStatecodeEnumerator o : eStatecodeEnumerator.values()) {
		if (o.getName().equals(strValue)) {
		return o;
		}
		}
		return null;
		}
	}
	/**
	 * Lookups behave as in eStatecodeEnumerator. eDefaultauditintervalEnumerator carries the same
	 * codes and names, yet the two are distinct Java types and cannot be assigned to each other's
	 * fields.
	 */
	public enum eDefaultwarningintervalEnumerator {
	UNKNOWN (-1, "Unknown"),
	MINUTES (341380000, "Minutes"),
	HOURS (341380001, "Hours"),
	DAYS (341380002, "Days"),
	WEEKS (341380003, "Weeks"),
	MONTHS (341380004, "Months"),
	YEARS (341380005, "Years");
		private final int mintEnumID;
		private final String mstrName;
		private eDefaultwarningintervalEnumerator(final int intEnumID, final String strName) {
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
		public static eDefaultwarningintervalEnumerator getByEnumID(final int intEnumID) {
		for (eDefaultwarningintervalEnumerator o : eDefaultwarningintervalEnumerator.values()) {
		if (o.getEnumID() == intEnumID) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eDefaultwarningintervalEnumerator getByName(final String strName) {
		for (eDefaultwarningintervalEnumerator o : eDefaultwarningintervalEnumerator.values()) {
		if (o.getName().equals(strName)) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eDefaultwarningintervalEnumerator parseOrNull(final String strValue) {
		if (TextUtils.isEmpty(strValue)) {return null;}
		try {
		final int intValue = Integer.parseInt(strValue);
		for (eDefaultwarningintervalEnumerator o : eDefaultwarningintervalEnumerator.values()) {
		if (o.getEnumID() == intValue) {
		return o;
		}
		}
		}
		catch (NumberFormatException e) { // Throws - but not critical. Check via string value.
		e.printStackTrace();
		}
		for (eDefaultwarningintervalEnumerator o : eDefaultwarningintervalEnumerator.values()) {
		if (o.getName().equals(strValue)) {
		return o;
		}
		}
		return null;
		}
	}
	/**
	 * Three-state flag. A null field means not set, NO and YES are stored as 0 and 1, and UNKNOWN
	 * is what getByEnumID returns for any other stored integer.
	 */
	public enum eAdhocEnumerator {
	UNKNOWN (-1, "Unknown"),
	NO (0, "No"),
	YES (1, "Yes");
		private final int mintEnumID;
		private final String mstrName;
		private eAdhocEnumerator(final int intEnumID, final String strName) {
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
		public static eAdhocEnumerator getByEnumID(final int intEnumID) {
		for (eAdhocEnumerator o : eAdhocEnumerator.values()) {
		if (o.getEnumID() == intEnumID) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eAdhocEnumerator getByName(final String strName) {
		for (eAdhocEnumerator o : eAdhocEnumerator.values()) {
		if (o.getName().equals(strName)) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eAdhocEnumerator parseOrNull(final String strValue) {
		if (TextUtils.isEmpty(strValue)) {return null;}
		try {
		final int intValue = Integer.parseInt(strValue);
		for (eAdhocEnumerator o : eAdhocEnumerator.values()) {
		if (o.getEnumID() == intValue) {
		return o;
		}
		}
		}
		catch (NumberFormatException e) { // Throws - but not critical. Check via string value.
		e.printStackTrace();
		}
		for (eAdhocEnumerator o : eAdhocEnumerator.values()) {
		if (o.getName().equals(strValue)) {
		return o;
		}
		}
		return null;
		}
	}
	/**
	 * Unit of the default audit interval; lookups behave as in eStatecodeEnumerator.
	 */
	public enum eDefaultauditintervalEnumerator {
	UNKNOWN (-1, "Unknown"),
	MINUTES (341380000, "Minutes"),
	HOURS (341380001, "Hours"),
	DAYS (341380002, "Days"),
	WEEKS (341380003, "Weeks"),
	MONTHS (341380004, "Months"),
	YEARS (341380005, "Years");
		private final int mintEnumID;
		private final String mstrName;
		private eDefaultauditintervalEnumerator(final int intEnumID, final String strName) {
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
		public static eDefaultauditintervalEnumerator getByEnumID(final int intEnumID) {
		for (eDefaultauditintervalEnumerator o : eDefaultauditintervalEnumerator.values()) {
		if (o.getEnumID() == intEnumID) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eDefaultauditintervalEnumerator getByName(final String strName) {
		for (eDefaultauditintervalEnumerator o : eDefaultauditintervalEnumerator.values()) {
		if (o.getName().equals(strName)) {
		return o;
		}
		}
		return UNKNOWN;
		}
		public static eDefaultauditintervalEnumerator parseOrNull(final String strValue) {
		if (TextUtils.isEmpty(strValue)) {return null;}
		try {
		final int intValue = Integer.parseInt(strValue);
		for (eDefaultauditintervalEnumerator o : eDefaultauditintervalEnumerator.values()) {
		if (o.getEnumID() == intValue) {
		return o;
		}
		}
		}
		catch (NumberFormatException e) { // Throws - but not critical. Check via string value.
		e.printStackTrace();
		}
		for (eDefaultauditintervalEnumerator o : eDefaultauditintervalEnumerator.values()) {
		if (o.getName().equals(strValue)) {
		return o;
		}
		}
		return null;
		}
	}
/**
 * Content URI for this table, resolved through cContentProvider for the given context.
 */
public static Uri DataUri(Context oContext) {
	return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
}

	/**
	 * Public mapped fields. Null means no value, which toContentValues writes as SQL NULL.
	 */
	public eAdhocEnumerator Adhoc = null;

	public Integer Defaultauditfrequency = null;

	public eDefaultauditintervalEnumerator Defaultauditinterval = null;

	public Integer Defaultwarningfrequency = null;

	public eDefaultwarningintervalEnumerator Defaultwarninginterval = null;

	public String Name = null;

	public UUID Ownerid = null;

	/**
	 * Primary identifier, also stored as LocalId. A fresh random UUID is assigned at construction
	 * so a new object has a key before its first save. LoadFromCursor and LoadFromEntity replace
	 * it.
	 */
	private UUID mguidQuestionsetid = UUID.randomUUID();

	public UUID Repeatpatternid = null;

	public Date Startdate = null;

	public eStatecodeEnumerator Statecode = null;

	public UUID Warningrepeatpatternid = null;

	public Date Warningstartdate = null;
public cQuestionset() {
super();
}
/**
 * Builds an object from the cursor's current row. The cursor must already be positioned, since
 * LoadFromCursor does not move it.
 */
public cQuestionset(final Cursor oCursor) throws ParseException {
	this();
	LoadFromCursor(oCursor);
}
/**
 * The local key and the question set id are the same value.
 */
@Override
public UUID getLocalId() {
	return mguidQuestionsetid;
}

public UUID getQuestionsetid() {
	return mguidQuestionsetid;
}
/**
 * Changing the id changes the LocalId key that SaveToDatabase and DeleteFromDatabase match. A save
 * after the change updates zero rows and inserts a new one, unless a row with the new id already
 * exists; the row under the old id stays.
 */
public void setQuestionsetid(UUID guidQuestionsetid) {
	mguidQuestionsetid = guidQuestionsetid;
}
/**
 * Each field follows the same three cases: a column absent from the cursor's projection gives
 * null, a SQL NULL gives null, and otherwise the value is converted. A narrow projection therefore
 * clears fields rather than leaving them untouched. Enum columns go through getByEnumID, so
 * unmatched integers become UNKNOWN.
 */
@Override
public void LoadFromCursor(Cursor oCursor) throws ParseException {
	if (oCursor.getColumnIndex(kNAME_OF_COL_Adhoc) == -1) { Adhoc = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Adhoc))) {
		Adhoc = null;
	} else {
		Adhoc = eAdhocEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Adhoc)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultauditfrequency) == -1) { Defaultauditfrequency = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultauditfrequency))) {
		Defaultauditfrequency = null;
	} else {
		Defaultauditfrequency = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultauditfrequency));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultauditinterval) == -1) { Defaultauditinterval = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultauditinterval))) {
		Defaultauditinterval = null;
	} else {
		Defaultauditinterval = eDefaultauditintervalEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultauditinterval)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultwarningfrequency) == -1) { Defaultwarningfrequency = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultwarningfrequency))) {
		Defaultwarningfrequency = null;
	} else {
		Defaultwarningfrequency = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultwarningfrequency));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultwarninginterval) == -1) { Defaultwarninginterval = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultwarninginterval))) {
		Defaultwarninginterval = null;
	} else {
		Defaultwarninginterval = eDefaultwarningintervalEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultwarninginterval)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Name) == -1) { Name = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name))) {
		Name = null;
	} else {
		Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) == -1) { Ownerid = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))) {
		Ownerid = null;
	} else {
		// UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID,
		// and that aborts the rest of the load.
		Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
	}
	// Unlike the constructor's random id, a missing or NULL column leaves the id null, and
	// getLocalId then returns null.
	if (oCursor.getColumnIndex(kNAME_OF_COL_Questionsetid) == -1) { mguidQuestionsetid = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid))) {
		mguidQuestionsetid = null;
	} else {
		mguidQuestionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternid) == -1) { Repeatpatternid = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid))) {
		Repeatpatternid = null;
	} else {
		Repeatpatternid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Startdate) == -1) { Startdate = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Startdate))) {
		Startdate = null;
	} else {
		// Dates are stored as text written by mDateToString and read back by mStringToDate, whose
		// ParseException propagates to the caller.
		Startdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Startdate)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) == -1) { Statecode = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
		Statecode = null;
	} else {
		Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Warningrepeatpatternid) == -1) { Warningrepeatpatternid = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningrepeatpatternid))) {
		Warningrepeatpatternid = null;
	} else {
		Warningrepeatpatternid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningrepeatpatternid)));
	}
	if (oCursor.getColumnIndex(kNAME_OF_COL_Warningstartdate) == -1) { Warningstartdate = null; }
	else if (oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningstartdate))) {
		Warningstartdate = null;
	} else {
		Warningstartdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningstartdate)));
	}
}
/**
 * Snapshots the current stored row, then tries an update keyed on LocalId and falls back to an
 * insert when no row was updated. The result tells the sync layer whether the write was an UPDATE
 * or an INSERT. mguidQuestionsetid must be non-null here, since LoadFromDatabase calls toString on
 * it.
 */
@Override
protected eSyncOperationType SaveToDatabase(final SQLiteDatabase oDatabase) throws ParseException {
	// The snapshot has to be read before the update below. Read afterwards, it would hold the new
	// values, and EntityAttributesJSON would find nothing changed.
	cQuestionset oPristineCopy = new cQuestionset();
	// Loading into the fresh instance replaces its random id with the stored one.
	if (oPristineCopy.LoadFromDatabase(mguidQuestionsetid, oDatabase)) {
		moPristineCopy = oPristineCopy;
	} else {
		moPristineCopy = null;
	}
	ContentValues oValues = toContentValues();
	// With CONFLICT_IGNORE, a conflicting update is skipped instead of aborting. A count of zero
	// then sends control to the insert.
	if (oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[] {String.valueOf(mguidQuestionsetid)}, SQLiteDatabase.CONFLICT_IGNORE) >= 1) {
		return eSyncOperationType.UPDATE;
	} else {
		// insertOrThrow throws SQLException on failure rather than returning -1, so insert errors
		// propagate to the caller.
		if (oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues) >= 0) {
			return eSyncOperationType.INSERT;
		} else {
			return eSyncOperationType.UNKNOWN;
		}
	}
}
/**
 * Every column is written on each call, with nulls as explicit SQL NULL, so an update replaces the
 * whole row rather than merging into it. The id goes into both LocalId and inno_questionsetid.
 * Enums are stored by integer code, UUIDs in their string form and dates through mDateToString.
 */
protected ContentValues toContentValues() {
	ContentValues oContent = new ContentValues();
	if (mguidQuestionsetid == null) {
		oContent.putNull("LocalId");
	} else {
		oContent.put("LocalId", mguidQuestionsetid.toString());
	}
	if (Adhoc == null) {
		oContent.putNull(kNAME_OF_COL_Adhoc);
	} else {
		oContent.put(kNAME_OF_COL_Adhoc, Adhoc.getEnumID());
	}
	if (Defaultauditfrequency == null) {
		oContent.putNull(kNAME_OF_COL_Defaultauditfrequency);
	} else {
		oContent.put(kNAME_OF_COL_Defaultauditfrequency, Defaultauditfrequency);
	}
	if (Defaultauditinterval == null) {
		oContent.putNull(kNAME_OF_COL_Defaultauditinterval);
	} else {
		oContent.put(kNAME_OF_COL_Defaultauditinterval, Defaultauditinterval.getEnumID());
	}
	if (Defaultwarningfrequency == null) {
		oContent.putNull(kNAME_OF_COL_Defaultwarningfrequency);
	} else {
		oContent.put(kNAME_OF_COL_Defaultwarningfrequency, Defaultwarningfrequency);
	}
	if (Defaultwarninginterval == null) {
		oContent.putNull(kNAME_OF_COL_Defaultwarninginterval);
	} else {
		oContent.put(kNAME_OF_COL_Defaultwarninginterval, Defaultwarninginterval.getEnumID());
	}
	if (Name == null) {
		oContent.putNull(kNAME_OF_COL_Name);
	} else {
		oContent.put(kNAME_OF_COL_Name, Name);
	}
	if (Ownerid == null) {
		oContent.putNull(kNAME_OF_COL_Ownerid);
	} else {
		oContent.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
	}
	if (mguidQuestionsetid == null) {
		oContent.putNull(kNAME_OF_COL_Questionsetid);
	} else {
		oContent.put(kNAME_OF_COL_Questionsetid, mguidQuestionsetid.toString());
	}
	if (Repeatpatternid == null) {
		oContent.putNull(kNAME_OF_COL_Repeatpatternid);
	} else {
		oContent.put(kNAME_OF_COL_Repeatpatternid, Repeatpatternid.toString());
	}
	if (Startdate == null) {
		oContent.putNull(kNAME_OF_COL_Startdate);
	} else {
		oContent.put(kNAME_OF_COL_Startdate, mDateToString(Startdate));
	}
	if (Statecode == null) {
		oContent.putNull(kNAME_OF_COL_Statecode);
	} else {
		oContent.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
	}
	if (Warningrepeatpatternid == null) {
		oContent.putNull(kNAME_OF_COL_Warningrepeatpatternid);
	} else {
		oContent.put(kNAME_OF_COL_Warningrepeatpatternid, Warningrepeatpatternid.toString());
	}
	if (Warningstartdate == null) {
		oContent.putNull(kNAME_OF_COL_Warningstartdate);
	} else {
		oContent.put(kNAME_OF_COL_Warningstartdate, mDateToString(Warningstartdate));
	}
	return oContent;
}
/**
 * Deletes by LocalId and reports true when at least one row was removed; false means no row had
 * this id.
 */
@Override
protected boolean DeleteFromDatabase(final SQLiteDatabase oDatabase) {
	return (oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[] {String.valueOf(mguidQuestionsetid)}) > 0);
}
/**
 * guidLocalId must be non-null. The query uses a null projection, so every column is selected, and
 * the cursor is handed to the overload below, which closes it.
 */
@Override
protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
	return LoadFromDatabase(oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[] {guidLocalId.toString()}, null, null, null));
}
/**
 * Reads only the first row and returns false for a null or empty cursor. It closes the cursor in
 * every case, including when LoadFromCursor throws, so callers must not use the cursor afterwards.
 */
protected boolean LoadFromDatabase(final Cursor oCursor) throws ParseException {
	try {
		if ((oCursor == null) || (oCursor.getCount() == 0)) {
			return false;
		}
		oCursor.moveToFirst();
		// Guard in case moveToFirst could not position on a row.
		if (oCursor.isAfterLast()) {
			return false;
		} else {
			LoadFromCursor(oCursor);
		}
		return true;
	} finally {
		if (oCursor != null) {
			oCursor.close();
		}
	}
}
/**
 * Returns the shared static array itself, so callers must not modify it or they change the
 * projection for every instance.
 */
@Override
public String[] getAllColumns() {
	return kALL_COLS;
}
@Override
protected int getWSMajorVersion() {
	return kWEBSERVICE_MAJOR_VERSION;
}
@Override
protected int getWSMinorVersion() {
	return kWEBSERVICE_MINOR_VERSION;
}
@Override
protected String getLogicalName() {
	return kNAME_OF_TABLE;
}
/**
 * Fills every field from a JSON entity. The id comes from its "id" key and enum attributes go
 * through parseOrNull, so unknown codes become null rather than UNKNOWN. The rest use the base
 * class's typed attribute readers. A missing id key raises JSONException and a malformed one
 * IllegalArgumentException, before any other field is assigned.
 */
@Override
protected void LoadFromEntity(final JSONObject oEntity) throws JSONException, ParseException {
	mguidQuestionsetid = UUID.fromString(oEntity.getString("id"));
	Adhoc = eAdhocEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Adhoc));
	Defaultauditfrequency = mGetAttributeValueInt(oEntity, kNAME_OF_COL_Defaultauditfrequency);
	Defaultauditinterval = eDefaultauditintervalEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Defaultauditinterval));
	Defaultwarningfrequency = mGetAttributeValueInt(oEntity, kNAME_OF_COL_Defaultwarningfrequency);
	Defaultwarninginterval = eDefaultwarningintervalEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Defaultwarninginterval));
	Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
	Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
	Repeatpatternid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Repeatpatternid);
	Startdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Startdate);
	Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
	Warningrepeatpatternid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Warningrepeatpatternid);
	Warningstartdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Warningstartdate);
}
/**
 * Appends one attribute per field to sbJSON. Each is written when blnFull is set, when there is no
 * pristine snapshot, or when mEqual reports the field differs from the snapshot; an unchanged
 * field is left out entirely. Repeat pattern ids go out as entity references to
 * inno_repeatpattern. Dates go out through mDateToStringISO_Z rather than the SQLite text format.
 */
@Override
public void EntityAttributesJSON(final StringBuilder sbJSON, final boolean blnFull, final int intMajorVersion, final int intMinorVersion)
{
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Adhoc, Adhoc))
	) {
	// Adhoc is only sent when the given version is 15.1 or later. Because && binds tighter than
	// ||, major 16 with any minor passes, 15.0 is skipped, 15.1 passes and 14.9 is skipped.
	if (intMajorVersion > 15 || intMajorVersion == 15 && intMinorVersion >= 1) {
	if (Adhoc == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Adhoc);
	} else {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Adhoc, String.valueOf(Adhoc.getEnumID()));
	}
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Defaultauditfrequency, Defaultauditfrequency))
	) {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Defaultauditfrequency, String.valueOf(Defaultauditfrequency));
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Defaultauditinterval, Defaultauditinterval))
	) {
	if (Defaultauditinterval == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Defaultauditinterval);
	} else {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Defaultauditinterval, String.valueOf(Defaultauditinterval.getEnumID()));
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Defaultwarningfrequency, Defaultwarningfrequency))
	) {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Defaultwarningfrequency, String.valueOf(Defaultwarningfrequency));
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Defaultwarninginterval, Defaultwarninginterval))
	) {
	if (Defaultwarninginterval == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Defaultwarninginterval);
	} else {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Defaultwarninginterval, String.valueOf(Defaultwarninginterval.getEnumID()));
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Name, Name))
	) {
	if (Name == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
	} else {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Ownerid, Ownerid))
	) {
	if (Ownerid == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
	} else {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
	}
}
// The id is compared and sent like any other attribute, so a partial payload omits it when it
// matches the snapshot.
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.getQuestionsetid(), getQuestionsetid()))
	) {
	if (getQuestionsetid() == null) {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Questionsetid, "00000000-0000-0000-0000-000000000000");
	} else {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Questionsetid, getQuestionsetid().toString());
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Repeatpatternid, Repeatpatternid))
	) {
	if (Repeatpatternid == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Repeatpatternid);
	} else {
	// Sent as a reference to an inno_repeatpattern entity, whereas Ownerid is sent as a plain
	// string attribute.
	mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Repeatpatternid, Repeatpatternid.toString(), "inno_repeatpattern");
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Startdate, Startdate))
	) {
	if (Startdate == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Startdate);
	} else {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Startdate, mDateToStringISO_Z(Startdate));
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Statecode, Statecode))
	) {
	if (Statecode == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
	} else {
	mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Warningrepeatpatternid, Warningrepeatpatternid))
	) {
	if (Warningrepeatpatternid == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Warningrepeatpatternid);
	} else {
	mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Warningrepeatpatternid, Warningrepeatpatternid.toString(), "inno_repeatpattern");
	}
}
if (
	blnFull ||
	(moPristineCopy == null) ||
	(!mEqual(moPristineCopy.Warningstartdate, Warningstartdate))
	) {
	if (Warningstartdate == null) {
	mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Warningstartdate);
	} else {
	mJsonFormatAttr(sbJSON, kNAME_OF_COL_Warningstartdate, mDateToStringISO_Z(Warningstartdate));
	}
}
}
/**
 * Creates an empty instance and passes it to the cDatabaseManager singleton, casting the returned
 * object back to cQuestionset. Any exception from the manager propagates.
 */
public static cQuestionset Load(final UUID guidLocalId, final Context oContext) throws Exception
{
final cQuestionset oQuestionset = new cQuestionset();
return (cQuestionset)cDatabaseManager.getInstance().Load(guidLocalId, oQuestionset, oContext);
}

protected static void CreateTableIfMissing(final SQLiteDatabase oDatabase) {
Cursor oCursor = null;
try {
oCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[] { kNAME_OF_TABLE });
if ((oCursor == null) || (oCursor.getCount() == 0)) {
Log.d(TAG, "Table does not exist");
// Closed and set to null here so the finally block does not close it a second time.
if (oCursor != null) {
oCursor.close();
oCursor = null;
}
// LocalId is the only key. inno_questionsetid is declared right after it with its type written
// inline, so kTYPE_OF_COL_Questionsetid is used only by the column checks below.
oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" + "LocalId" + " VARCHAR(36) PRIMARY KEY , " + kNAME_OF_COL_Questionsetid + " VARCHAR(36), " + kNAME_OF_COL_Adhoc + " " + kTYPE_OF_COL_Adhoc + "  , " + kNAME_OF_COL_Defaultauditfrequency + " " + kTYPE_OF_COL_Defaultauditfrequency + "  , " + kNAME_OF_COL_Defaultauditinterval + " " + kTYPE_OF_COL_Defaultauditinterval + "  , " + kNAME_OF_COL_Defaultwarningfrequency + " " + kTYPE_OF_COL_Defaultwarningfrequency + "  , " + kNAME_OF_COL_Defaultwarninginterval + " " + kTYPE_OF_COL_Defaultwarninginterval + "  , " + kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " + kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  , " + kNAME_OF_COL_Repeatpatternid + " " + kTYPE_OF_COL_Repeatpatternid + "  , " + kNAME_OF_COL_Startdate + " " + kTYPE_OF_COL_Startdate + "  , " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  , " + kNAME_OF_COL_Warningrepeatpatternid + " " + kTYPE_OF_COL_Warningrepeatpatternid + "  , " + kNAME_OF_COL_Warningstartdate + " " + kTYPE_OF_COL_Warningstartdate + "  )");
} else {
if (oCursor != null) {
oCursor.close();
oCursor = null;
}
oCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
// An empty table_info result skips the column checks altogether.
if ((oCursor == null) || (oCursor.getCount() <= 0)) {} else {
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Adhoc, kTYPE_OF_COL_Adhoc);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Defaultauditfrequency, kTYPE_OF_COL_Defaultauditfrequency);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Defaultauditinterval, kTYPE_OF_COL_Defaultauditinterval);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Defaultwarningfrequency, kTYPE_OF_COL_Defaultwarningfrequency);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Defaultwarninginterval, kTYPE_OF_COL_Defaultwarninginterval);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionsetid, kTYPE_OF_COL_Questionsetid);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternid, kTYPE_OF_COL_Repeatpatternid);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Startdate, kTYPE_OF_COL_Startdate);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Warningrepeatpatternid, kTYPE_OF_COL_Warningrepeatpatternid);
mCreateColumnIfMissing(oDatabase, oCursor, kNAME_OF_TABLE, kNAME_OF_COL_Warningstartdate, kTYPE_OF_COL_Warningstartdate);
}
}
} finally {
// Closes whichever cursor is still open on exit, including after an exception from execSQL or a
// column check.
if (oCursor != null) {
oCursor.close();
}
}
}
}
