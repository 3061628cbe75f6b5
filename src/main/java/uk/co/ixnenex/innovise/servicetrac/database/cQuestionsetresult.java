/*
 * Maps one question-set result record between three forms: a row in the local SQLite table
 * inno_questionsetresult, a JSON entity received from the server, and JSON attribute text sent
 * back to it. Rows are read by LoadFromCursor, either directly or through LoadFromDatabase;
 * entities are read by LoadFromEntity; writes go through toContentValues inside SaveToDatabase.
 * Before writing, SaveToDatabase snapshots the stored row into moPristineCopy so that
 * EntityAttributesJSON can emit only the attributes that changed. The key held in
 * mguidQuestionsetresultid is written to both the LocalId primary key and
 * inno_questionsetresultid, and every lookup, update and delete matches on LocalId.
 * CreateTableIfMissing builds the table, or adds any absent columns, so an existing database gains
 * newer fields without losing rows.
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

/**
 * Extends aDatabaseTable, whose helpers are used here for date conversion, equality checks, JSON
 * formatting, attribute reading and column creation. This class supplies the column names,
 * attribute names, types and the order in which they are handled.
 */
public class cQuestionsetresult extends aDatabaseTable{
static private final String TAG = "cQuestionsetresult";
static public final String kXML_ELEMENT_NAME = "";
static public final String kNAME_OF_OBJECT = "";
/**
 * Serves as the SQLite table name, the key for the content-provider URI in DataUri, and the value
 * returned by getLogicalName.
 */
static public final String kNAME_OF_TABLE = "inno_questionsetresult";
static public final String kXML_GROUP_ELEMENT_NAME = "s";
static public final String kNAME_OF_FLD_Questionsetresultid = "Questionsetresultid";
static public final String kNAME_OF_COL_Questionsetresultid = "inno_questionsetresultid";
static public final String kNAME_OF_FLS_Istemp = "Istemp";
static public final String kNAME_OF_FLD_Actualscore = "Actualscore";
static public final String kNAME_OF_FLD_Auditdue = "Auditdue";
static public final String kNAME_OF_FLD_Auditlocationschedule = "Auditlocationschedule";
static public final String kNAME_OF_FLD_Maximumscore = "Maximumscore";
static public final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
static public final String kNAME_OF_FLD_Ownerid = "Ownerid";
static public final String kNAME_OF_FLD_Owningteam = "Owningteam";
static public final String kNAME_OF_FLD_Percentage = "Percentage";
static public final String kNAME_OF_FLD_Questionsetresult_auditsessionid = "Questionsetresult_auditsessionid";
static public final String kNAME_OF_FLD_Questionsetresult_locationid = "Questionsetresult_locationid";
static public final String kNAME_OF_FLD_Questionsetresult_questionsetid = "Questionsetresult_questionsetid";
static public final String kNAME_OF_FLD_Questionsetresult_tagid = "Questionsetresult_tagid";
static public final String kNAME_OF_FLD_Statecode = "Statecode";
/**
 * Both this constant and kNAME_OF_COL_Istemp name the same column. The load, save and schema code
 * all use this one.
 */
static public final String kNAME_OF_COL_Questionsetresult_istemp = "istemp";
static public final String kNAME_OF_COL_Istemp = "istemp";
static public final String kNAME_OF_COL_Actualscore = "inno_actualscore";
static public final String kNAME_OF_COL_Auditdue = "inno_auditdue";
static public final String kNAME_OF_COL_Auditlocationschedule = "inno_auditlocationschedule";
static public final String kNAME_OF_COL_Maximumscore = "inno_maximumscore";
static public final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
static public final String kNAME_OF_COL_Ownerid = "ownerid";
static public final String kNAME_OF_COL_Owningteam = "owningteam";
static public final String kNAME_OF_COL_Percentage = "inno_percentage";
static public final String kNAME_OF_COL_Questionsetresult_auditsessionid = "inno_questionsetresult_auditsessionid";
static public final String kNAME_OF_COL_Questionsetresult_locationid = "inno_questionsetresult_locationid";
static public final String kNAME_OF_COL_Questionsetresult_questionsetid = "inno_questionsetresult_questionsetid";
static public final String kNAME_OF_COL_Questionsetresult_tagid = "inno_questionsetresult_tagid";
static public final String kNAME_OF_COL_Statecode = "statecode";
static public final String kNAME_OF_COL_SampleAuditPeriodId = "inno_sampleauditperiodid";
static public final String kNAME_OF_COL_PreviousQsrId = "inno_previousqsr";
static public final String kNAME_OF_COL_Duration = "inno_durationvalue";
static public final String kNAME_OF_COL_TargetAlsId = "inno_targetauditlocationscheduleid";
static public final String kNAME_OF_COL_TargetPlannedJobId = "inno_targetplannedjobid";
static public final String kNAME_OF_COL_TargetReactiveJobId = "inno_targetreactivejobid";
/**
 * These are the SQLite column types used by CREATE TABLE and by the column-adding path. Scores are
 * stored as TEXT so that BigDecimal values round-trip exactly through toPlainString and new
 * BigDecimal(String). Ids are stored as 36-character UUID strings.
 */
static private final String kTYPE_OF_COL_Istemp = "NUMERIC";
static private final String kTYPE_OF_COL_Actualscore = "TEXT";
static private final String kTYPE_OF_COL_Auditdue = "NUMERIC";
static private final String kTYPE_OF_COL_Auditlocationschedule = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Maximumscore = "TEXT";
static private final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
static private final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Percentage = "TEXT";
static private final String kTYPE_OF_COL_Questionsetresult_auditsessionid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Questionsetresult_locationid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Questionsetresult_questionsetid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Questionsetresult_tagid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Questionsetresultid = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Statecode = "INTEGER";
static private final String kTYPE_OF_COL_TargetPlannedJobId = "VARCHAR(36)";
static private final String kTYPE_OF_COL_TargetReactiveJobId = "VARCHAR(36)";
/**
 * Query projection for callers of getAllColumns. It omits LocalId and appends SQLite's implicit
 * rowid aliased as _id, the column name Android's CursorAdapter expects.
 */
static protected final String[] kALL_COLS = {kNAME_OF_COL_Questionsetresult_istemp, kNAME_OF_COL_Actualscore, kNAME_OF_COL_Auditdue, kNAME_OF_COL_Auditlocationschedule, kNAME_OF_COL_Maximumscore, kNAME_OF_COL_Overriddencreatedon, kNAME_OF_COL_Ownerid, kNAME_OF_COL_Owningteam, kNAME_OF_COL_Percentage, kNAME_OF_COL_Questionsetresult_auditsessionid, kNAME_OF_COL_Questionsetresult_locationid, kNAME_OF_COL_Questionsetresult_questionsetid, kNAME_OF_COL_Questionsetresult_tagid, kNAME_OF_COL_Questionsetresultid, kNAME_OF_COL_Statecode, kNAME_OF_COL_SampleAuditPeriodId, kNAME_OF_COL_PreviousQsrId, kNAME_OF_COL_Duration, kNAME_OF_COL_TargetAlsId, kNAME_OF_COL_TargetPlannedJobId, kNAME_OF_COL_TargetReactiveJobId, "rowid _id"};
/**
 * Returned by getWSMajorVersion and getWSMinorVersion. These are separate from the major and minor
 * version numbers passed into EntityAttributesJSON.
 */
static private final int kWEBSERVICE_MAJOR_VERSION = 0;
static private final String kTYPE_OF_COL_TargetAlsId  = "VARCHAR(36)";
static private final int kWEBSERVICE_MINOR_VERSION = 0;
/**
 * Holds the row as it was stored before the most recent SaveToDatabase, or null if no row existed
 * then. EntityAttributesJSON compares against it to decide which attributes to emit.
 */
private cQuestionsetresult moPristineCopy = null;
/**
 * A new instance starts as false. LoadFromCursor replaces it with null when the column is absent
 * or NULL, so readers must handle all three states.
 */
public Boolean Istemp = false;
public BigDecimal Actualscore = null;
public Date Auditdue = null;
public UUID Auditlocationschedule = null;
public BigDecimal Maximumscore = null;
public Date Overriddencreatedon = null;
public UUID Ownerid = null;
public UUID Owningteam = null;
public BigDecimal Percentage = null;
public UUID Questionsetresult_auditsessionid = null;
public UUID Questionsetresult_locationid = null;
public UUID Questionsetresult_questionsetid = null;
public UUID Questionsetresult_tagid = null;
public UUID Questionsetresult_sampleauditperiodid = null;
public UUID Questionsetresult_previousqsrid = null;
/**
 * Stored in an INTEGER column, read with getInt and written as an Integer. Null is kept as SQL
 * NULL.
 */
public Integer Questionsetresult_duration = null;
public UUID Questionsetresult_TargetAlsId = null;
static private final String kTYPE_OF_COL_PreviousQsrId  = "VARCHAR(36)";
static private final String kTYPE_OF_COL_SampleAuditPeriodId  = "VARCHAR(36)";
static private final String kTYPE_OF_COL_Duration = "INTEGER";

	/**
	 * Maps the integer statecode stored locally and sent to the server onto named states. UNKNOWN
	 * (-1) is the fallback for unrecognised ids or names in the two getBy lookups.
	 */
	public enum eStatecodeEnumerator
	    {
	      UNKNOWN  (-1, "Unknown"),
	ACTIVE  (0, "Active"),
	INACTIVE  (1, "Inactive");
	             	 private final int mintEnumID;
	  private final String mstrName;
	  eStatecodeEnumerator(final int intEnumID, final String strName) {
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
	* Returns the Statecode which has the specified enum ID or
	*      UNKNOWN if the enum ID is not recognised.
	*/
	  public static eStatecodeEnumerator getByEnumID(int intEnumID) {
	    // Linear scan over the three constants. For example, 1 returns INACTIVE and 5 falls
	    // through to UNKNOWN.
	    for (eStatecodeEnumerator oTest : eStatecodeEnumerator.values()) {
	      if (oTest.getEnumID() == intEnumID)
	        return oTest;
	    }
	    return UNKNOWN;
	  }

	/**
	* Returns the Statecode which has the specified name or
	*      UNKNOWN if the name is not recognised.
	*/
	  public static eStatecodeEnumerator getByName(String strName) {
	    for (eStatecodeEnumerator oTest : eStatecodeEnumerator.values()) {
	      if (oTest.getName().equals(strName))
	        return oTest;
	    }
	    return UNKNOWN;
	  }

	/**
	* Returns the Statecode which has the same ID or name or
	*      null if the specified value is empty or unrecognized.
	*/
	  public static eStatecodeEnumerator parseOrNull(String strValue) {
	    // Null or "" returns null immediately, so a missing statecode stays unset rather than
	    // becoming UNKNOWN.
	    if (TextUtils.isEmpty(strValue)) {
	      return null;
	    }
	    // Try parsing by enum ID
	    try {
	      // Numeric text is tried first. "0" gives ACTIVE. "7" parses but matches no id, then also
	      // fails the name search below, so the method returns null.
	      final int intEnumID = Integer.parseInt(strValue);
	      for (eStatecodeEnumerator oTest : eStatecodeEnumerator.values()) {
	        if (oTest.getEnumID() == intEnumID) {
	          return oTest;
	        }
	      }
	    } catch (NumberFormatException e) {
	      // Text such as "Inactive" fails the integer parse and lands here; execution then
	      // continues to the name search, which matches INACTIVE.
	      e.printStackTrace();
	    }
	    // try parsing by name
	    for (eStatecodeEnumerator oTest : eStatecodeEnumerator.values()) {
	      if (oTest.getName().equals(strValue)) {
	        return oTest;
	      }
	    }
	    // Unlike getByEnumID and getByName, an unrecognised value yields null here, not UNKNOWN.
	    return null;
	  }
	}
/**
 * Null means no statecode is set. toContentValues stores it as SQL NULL, and EntityAttributesJSON
 * sends it as a null attribute.
 */
public eStatecodeEnumerator Statecode = null;

/**
 * Builds the content URI for this table through the app's content provider, keyed by
 * kNAME_OF_TABLE.
 */
public static Uri DataUri(Context oContext) {
  return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
}

	public String[] getAllColumns() {
	  return kALL_COLS;
	}

/**
 * Each new instance gets a fresh random key. Loading from a cursor or an entity overwrites it, and
 * a cursor without the id column sets it to null.
 */
private UUID mguidQuestionsetresultid = UUID.randomUUID();

/**
 * Returns the same UUID as getQuestionsetresultid. That value is written to both the LocalId
 * column and inno_questionsetresultid.
 */
public UUID getLocalId() {
	    return mguidQuestionsetresultid;
	  }

public UUID getQuestionsetresultid() {
	    return mguidQuestionsetresultid;
	  }
/**
 * Save, delete and the pristine-copy lookup all match LocalId against this value. Changing it
 * after a load therefore makes later saves target a different row.
 */
public void setQuestionsetresultid(final UUID _value) {
    this.mguidQuestionsetresultid = _value;
  }


public UUID Questionsetresult_TargetPlannedJobId = null;

public UUID Questionsetresult_TargetReactiveJobId = null;


public cQuestionsetresult() {
  
}

/**
 * Populates every field from the row the cursor currently points at. It does not move or close the
 * cursor.
 */
public cQuestionsetresult(Cursor oCursor) throws ParseException {
	    this.LoadFromCursor(oCursor);
	}

/**
 * The cursor must already be positioned on a row. Each column is optional: a column missing from
 * the projection, or NULL in the row, sets its field to null. Malformed stored text throws:
 * BigDecimal and UUID parsing throw unchecked exceptions, and dates throw ParseException.
 */
public void LoadFromCursor(Cursor oCursor) throws ParseException {
	// A stored 1 gives true and any other integer gives false. ContentValues stores a Boolean as 1
	// or 0, so values saved by toContentValues round-trip.
	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresult_istemp) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_istemp)))
	  Istemp = null;
	else
	  Istemp = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_istemp)) == 1);

	// Scores come back from TEXT. For example, "12.50" becomes a BigDecimal with scale 2, which
	// keeps the value exactly as it was written.
	if ((oCursor.getColumnIndex(kNAME_OF_COL_Actualscore) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Actualscore)))
	  Actualscore = null;
	else
	  Actualscore = new BigDecimal(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Actualscore)));

	// mStringToDate is the inverse of mDateToString used in toContentValues. Any change to one
	// format must be matched in the other.
	if ((oCursor.getColumnIndex(kNAME_OF_COL_Auditdue) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditdue)))
	  Auditdue = null;
	else
	  Auditdue = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditdue)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Auditlocationschedule) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationschedule)))
	  Auditlocationschedule = null;
	else
	  Auditlocationschedule = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationschedule)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Maximumscore) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Maximumscore)))
	  Maximumscore = null;
	else
	  Maximumscore = new BigDecimal(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Maximumscore)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
	  Overriddencreatedon = null;
	else
	  Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))
	  Ownerid = null;
	else
	  Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)))
	  Owningteam = null;
	else
	  Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Percentage) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Percentage)))
	  Percentage = null;
	else
	  Percentage = new BigDecimal(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Percentage)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresult_auditsessionid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_auditsessionid)))
	  Questionsetresult_auditsessionid = null;
	else
	  Questionsetresult_auditsessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_auditsessionid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresult_locationid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_locationid)))
	  Questionsetresult_locationid = null;
	else
	  Questionsetresult_locationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_locationid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresult_questionsetid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_questionsetid)))
	  Questionsetresult_questionsetid = null;
	else
	  Questionsetresult_questionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_questionsetid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresult_tagid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_tagid)))
	  Questionsetresult_tagid = null;
	else
	  Questionsetresult_tagid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresult_tagid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditPeriodId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodId)))
	  Questionsetresult_sampleauditperiodid = null;
	else
	  Questionsetresult_sampleauditperiodid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodId)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_PreviousQsrId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PreviousQsrId)))
	  Questionsetresult_previousqsrid = null;
	else
	  Questionsetresult_previousqsrid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_PreviousQsrId)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_Duration) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration)))
	  Questionsetresult_duration = null;
	else
	  Questionsetresult_duration = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Duration));

	// Unlike the constructor default, a missing or NULL id column leaves the key null.
	// LoadFromDatabase(UUID, ...) would then throw when called with that key.
	if ((oCursor.getColumnIndex(kNAME_OF_COL_Questionsetresultid) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresultid)))
	  mguidQuestionsetresultid = null;
	else
	  mguidQuestionsetresultid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetresultid)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_TargetAlsId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetAlsId)))
	  Questionsetresult_TargetAlsId = null;
	else
	  Questionsetresult_TargetAlsId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetAlsId)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_TargetPlannedJobId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetPlannedJobId)))
	  Questionsetresult_TargetPlannedJobId = null;
	else
	  Questionsetresult_TargetPlannedJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetPlannedJobId)));

	if ((oCursor.getColumnIndex(kNAME_OF_COL_TargetReactiveJobId) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetReactiveJobId)))
	  Questionsetresult_TargetReactiveJobId = null;
	else
	  Questionsetresult_TargetReactiveJobId = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TargetReactiveJobId)));

	// An unrecognised stored id becomes UNKNOWN rather than null. For example, a stored 7 loads as
	// UNKNOWN, and the next save writes it back as -1.
	if ((oCursor.getColumnIndex(kNAME_OF_COL_Statecode) == -1) || oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
	  Statecode = null;
	else
	  Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));

	}




/**
 * Upserts this record keyed on LocalId and reports the result: INSERT, UPDATE, or UNKNOWN if the
 * insert returned a negative row id. The previous stored state is captured first so that change
 * detection in EntityAttributesJSON reflects what was on disk before this save.
 */
protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
	// The snapshot is loaded into a separate instance so that this object's own fields are not
	// overwritten by the stored row.
	final cQuestionsetresult oOriginalValue = new cQuestionsetresult();
	if (oOriginalValue.LoadFromDatabase(mguidQuestionsetresultid, oDatabase))
	moPristineCopy = oOriginalValue;
	else
	moPristineCopy = null;
	final ContentValues oValues = toContentValues();
	  
	// Tries an update first. Zero affected rows means no row had this LocalId, and only then is an
	// insert attempted.
	final int intUpdated = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oValues,
	 "LocalId=?", new String[]{String.valueOf(mguidQuestionsetresultid)}, SQLiteDatabase.CONFLICT_IGNORE);
	if (intUpdated < 1)
	{
	 // insertOrThrow raises SQLException on failure, for example a duplicate LocalId, rather than
	 // returning -1.
	 final long lngInserted = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oValues);
	  if (lngInserted >= 0)
	  return eSyncOperationType.INSERT;

	  return eSyncOperationType.UNKNOWN;
	}
	else
	return eSyncOperationType.UPDATE;
	}



/**
 * Builds a value for every column, putting explicit NULLs for null fields. An update therefore
 * clears any stored column whose field is now null, instead of leaving the old value.
 */
protected ContentValues toContentValues()
	{
	    final ContentValues values = new ContentValues();


	// LocalId is the table's primary key and always receives the same value as
	// inno_questionsetresultid further down.
	if (mguidQuestionsetresultid == null) {
	    values.putNull("LocalId");
	  }
	else {
	    values.put("LocalId", mguidQuestionsetresultid.toString());
	  }


	if (Istemp == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresult_istemp);
	  }
	else {
	    // ContentValues stores a Boolean as the integer 1 or 0, matching the == 1 check in
	    // LoadFromCursor.
	    values.put(kNAME_OF_COL_Questionsetresult_istemp, Istemp);
	  }

	if (Actualscore == null) {
	    values.putNull(kNAME_OF_COL_Actualscore);
	  }
	else {
	    // toPlainString avoids exponent notation. For example, a BigDecimal of 1E+3 is stored as
	    // "1000", which new BigDecimal(String) reads back as the same value.
	    values.put(kNAME_OF_COL_Actualscore, Actualscore.toPlainString());
	  }

	if (Auditdue == null) {
	    values.putNull(kNAME_OF_COL_Auditdue);
	  }
	else {
	    // Dates are stored in the local string format that mStringToDate parses. This differs from
	    // the ISO form sent to the server in EntityAttributesJSON.
	    values.put(kNAME_OF_COL_Auditdue, mDateToString(Auditdue));
	  }

	if (Auditlocationschedule == null) {
	    values.putNull(kNAME_OF_COL_Auditlocationschedule);
	  }
	else {
	    values.put(kNAME_OF_COL_Auditlocationschedule, Auditlocationschedule.toString());
	  }

	if (Maximumscore == null) {
	    values.putNull(kNAME_OF_COL_Maximumscore);
	  }
	else {
	    values.put(kNAME_OF_COL_Maximumscore, Maximumscore.toPlainString());
	  }

	if (Overriddencreatedon == null) {
	    values.putNull(kNAME_OF_COL_Overriddencreatedon);
	  }
	else {
	    values.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));
	  }

	if (Ownerid == null) {
	    values.putNull(kNAME_OF_COL_Ownerid);
	  }
	else {
	    values.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
	  }

	if (Owningteam == null) {
	    values.putNull(kNAME_OF_COL_Owningteam);
	  }
	else {
	    values.put(kNAME_OF_COL_Owningteam, Owningteam.toString());
	  }

	if (Percentage == null) {
	    values.putNull(kNAME_OF_COL_Percentage);
	  }
	else {
	    values.put(kNAME_OF_COL_Percentage, Percentage.toPlainString());
	  }

	if (Questionsetresult_auditsessionid == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresult_auditsessionid);
	  }
	else {
	    values.put(kNAME_OF_COL_Questionsetresult_auditsessionid, Questionsetresult_auditsessionid.toString());
	  }

	if (Questionsetresult_locationid == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresult_locationid);
	  }
	else {
	    values.put(kNAME_OF_COL_Questionsetresult_locationid, Questionsetresult_locationid.toString());
	  }

	if (Questionsetresult_questionsetid == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresult_questionsetid);
	  }
	else {
	    values.put(kNAME_OF_COL_Questionsetresult_questionsetid, Questionsetresult_questionsetid.toString());
	  }

	if (Questionsetresult_tagid == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresult_tagid);
	  }
	else {
	    values.put(kNAME_OF_COL_Questionsetresult_tagid, Questionsetresult_tagid.toString());
	  }

	if (Questionsetresult_sampleauditperiodid == null) {
	    values.putNull(kNAME_OF_COL_SampleAuditPeriodId);
	  }
	else {
	    values.put(kNAME_OF_COL_SampleAuditPeriodId, Questionsetresult_sampleauditperiodid.toString());
	  }

	if (Questionsetresult_previousqsrid == null) {
	    values.putNull(kNAME_OF_COL_PreviousQsrId);
	  }
	else {
	    values.put(kNAME_OF_COL_PreviousQsrId, Questionsetresult_previousqsrid.toString());
	  }

	if (Questionsetresult_duration == null) {
	    values.putNull(kNAME_OF_COL_Duration);
	  }
	else {
	    values.put(kNAME_OF_COL_Duration, Questionsetresult_duration);
	  }

	// The same key is written here and to LocalId, so the two columns stay identical for rows
	// written by this class.
	if (mguidQuestionsetresultid == null) {
	    values.putNull(kNAME_OF_COL_Questionsetresultid);
	  }
	else {
	    values.put(kNAME_OF_COL_Questionsetresultid, mguidQuestionsetresultid.toString());
	  }

	if (Questionsetresult_TargetAlsId == null) {
	    values.putNull(kNAME_OF_COL_TargetAlsId);
	  }
	else {
	    values.put(kNAME_OF_COL_TargetAlsId, Questionsetresult_TargetAlsId.toString());
	  }

	if (Questionsetresult_TargetPlannedJobId == null) {
	    values.putNull(kNAME_OF_COL_TargetPlannedJobId);
	  }
	else {
	    values.put(kNAME_OF_COL_TargetPlannedJobId, Questionsetresult_TargetPlannedJobId.toString());
	  }

	if (Questionsetresult_TargetReactiveJobId == null) {
	    values.putNull(kNAME_OF_COL_TargetReactiveJobId);
	  }
	else {
	    values.put(kNAME_OF_COL_TargetReactiveJobId, Questionsetresult_TargetReactiveJobId.toString());
	  }

	if (Statecode == null) {
	    values.putNull(kNAME_OF_COL_Statecode);
	  }
	else {
	    // Stores the numeric id, for example ACTIVE as 0. UNKNOWN is stored as -1 and loads back
	    // as UNKNOWN.
	    values.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
	  }



	    return values;
	  }




/**
 * Deletes by LocalId and returns true only if at least one row was removed. If no matching row
 * exists it returns false without throwing.
 */
protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
	final int intDeleted = oDatabase.delete(kNAME_OF_TABLE,
	 "LocalId=?", new String[]{String.valueOf(mguidQuestionsetresultid)});
	return intDeleted > 0;
	}



/**
 * Looks up the row whose LocalId equals the given key. guidLocalId.toString() is called directly,
 * so the key must be non-null.
 */
protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException {
	final Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null,
	 "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
	return LoadFromDatabase(oCursor);
	}



/**
 * Takes ownership of the cursor: it is closed in the finally block on every path, including when
 * LoadFromCursor throws. Only the first row is read, and a null or empty cursor returns false.
 */
protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
	try {
	  if ((oCursor == null) || (oCursor.getCount() == 0))
	    return false;
	    // Positions the cursor on the first row, because LoadFromCursor reads from the current
	    // position.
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



/**
 * Fills the fields from a server JSON entity. The attribute names match the column names, except
 * for the key, which comes from "id". Each attribute goes through the base-class reader for its
 * type.
 */
protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
	// getString throws JSONException if "id" is absent, so an entity without an id is rejected
	// before any field is changed.
	mguidQuestionsetresultid = UUID.fromString(oEntity.getString("id"));


	Istemp = mGetAttributeValueBoolean(oEntity, "istemp");

	Actualscore = mGetAttributeValueBigDecimal(oEntity, "inno_actualscore");

	Auditdue = mGetAttributeValueDate(oEntity, "inno_auditdue");

	Auditlocationschedule = mGetAttributeValueUUID(oEntity, "inno_auditlocationschedule");

	Maximumscore = mGetAttributeValueBigDecimal(oEntity, "inno_maximumscore");

	Overriddencreatedon = mGetAttributeValueDate(oEntity, "overriddencreatedon");

	Ownerid = mGetAttributeValueUUID(oEntity, "ownerid");

	Owningteam = mGetAttributeValueUUID(oEntity, "owningteam");

	Percentage = mGetAttributeValueBigDecimal(oEntity, "inno_percentage");

	Questionsetresult_auditsessionid = mGetAttributeValueUUID(oEntity, "inno_questionsetresult_auditsessionid");

	Questionsetresult_locationid = mGetAttributeValueUUID(oEntity, "inno_questionsetresult_locationid");

	Questionsetresult_questionsetid = mGetAttributeValueUUID(oEntity, "inno_questionsetresult_questionsetid");

	Questionsetresult_tagid = mGetAttributeValueUUID(oEntity, "inno_questionsetresult_tagid");

	Questionsetresult_sampleauditperiodid = mGetAttributeValueUUID(oEntity, "inno_sampleauditperiodid");

	Questionsetresult_duration = mGetAttributeValueInt(oEntity, "inno_durationvalue");

	Questionsetresult_previousqsrid = mGetAttributeValueUUID(oEntity, "inno_previousqsr");

	Questionsetresult_TargetAlsId = mGetAttributeValueUUID(oEntity, "inno_targetauditlocationscheduleid");

	Questionsetresult_TargetPlannedJobId = mGetAttributeValueUUID(oEntity, "inno_targetplannedjobid");

	Questionsetresult_TargetReactiveJobId = mGetAttributeValueUUID(oEntity, "inno_targetreactivejobid");

	// The statecode is read as text and resolved by parseOrNull, so both "0" and "Active" give
	// ACTIVE. An empty or unrecognised value leaves Statecode null.
	Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));

	}






    /**
     * Appends attribute text to sbJSON for sending to the server. When blnFull is true, or no
     * pristine copy exists, every eligible attribute is written. Otherwise only attributes that
     * differ from moPristineCopy are written. Some attributes are written only when the server
     * version passed in is recent enough.
     */
    public void EntityAttributesJSON(final StringBuilder sbJSON, final boolean blnFull,
  //pass in the major version number so we can deal with server versions <> this
      final int intMajorVersion, final int intMinorVersion) {



		  // Each attribute uses this same three-way test: a full write, no snapshot to compare
		  // against, or a value that differs from the snapshot.
		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Actualscore, Actualscore)) {
		if (Actualscore == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_actualscore");
		    } else {
		      // Numbers are normalised to 10 decimal places, truncating. For example,
		      // 1.23456789012345 is sent as 1.2345678901, and 0.5 is sent as 0.5000000000.
		      mJsonFormatAttr(sbJSON, "inno_actualscore", Actualscore.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Auditdue, Auditdue)) {
		if (Auditdue == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_auditdue");
		    } else {
		      // The server receives dates in ISO form with a Z suffix, not the local storage
		      // format used by mDateToString.
		      mJsonFormatAttr(sbJSON, "inno_auditdue", mDateToStringISO_Z(Auditdue));
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Auditlocationschedule, Auditlocationschedule)) {
		if (Auditlocationschedule == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_auditlocationschedule");
		    } else {
		      // Lookup fields are written as entity references. The third argument is the id and
		      // the fourth is the logical name of the referenced entity.
		      mJsonFormatEntityRef(sbJSON, "inno_auditlocationschedule", Auditlocationschedule.toString(), "inno_auditlocationschedule");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Maximumscore, Maximumscore)) {
		if (Maximumscore == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_maximumscore");
		    } else {
		      mJsonFormatAttr(sbJSON, "inno_maximumscore", Maximumscore.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon)) {
		if (Overriddencreatedon == null) {
		      mJsonFormatAttrNULL(sbJSON, "overriddencreatedon");
		    } else {
		      mJsonFormatAttr(sbJSON, "overriddencreatedon", mDateToStringISO_Z(Overriddencreatedon));
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Ownerid, Ownerid)) {
		if (Ownerid == null) {
		      mJsonFormatAttrNULL(sbJSON, "ownerid");
		    } else {
		      // Unlike owningteam below, ownerid is sent as a plain attribute, not as an entity
		      // reference.
		      mJsonFormatAttr(sbJSON, "ownerid", Ownerid.toString());
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Owningteam, Owningteam)) {
		if (Owningteam == null) {
		      mJsonFormatAttrNULL(sbJSON, "owningteam");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "owningteam", Owningteam.toString(), "team");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Percentage, Percentage)) {
		if (Percentage == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_percentage");
		    } else {
		      mJsonFormatAttr(sbJSON, "inno_percentage", Percentage.setScale(10, BigDecimal.ROUND_DOWN).toPlainString());
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Questionsetresult_auditsessionid, Questionsetresult_auditsessionid)) {
		if (Questionsetresult_auditsessionid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_questionsetresult_auditsessionid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_questionsetresult_auditsessionid", Questionsetresult_auditsessionid.toString(), "inno_auditsession");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Questionsetresult_locationid, Questionsetresult_locationid)) {
		if (Questionsetresult_locationid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_questionsetresult_locationid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_questionsetresult_locationid", Questionsetresult_locationid.toString(), "inno_location");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Questionsetresult_questionsetid, Questionsetresult_questionsetid)) {
		if (Questionsetresult_questionsetid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_questionsetresult_questionsetid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_questionsetresult_questionsetid", Questionsetresult_questionsetid.toString(), "inno_questionset");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Questionsetresult_tagid, Questionsetresult_tagid)) {
		if (Questionsetresult_tagid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_questionsetresult_tagid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_questionsetresult_tagid", Questionsetresult_tagid.toString(), "inno_tag");
		    }
		  }

		  // Written only for server versions 18.2 and above. For example, 18.1 skips the
		  // attribute, while 18.2 and 19.0 include it. The same gate applies to previousqsr,
		  // duration and the target schedule id.
		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_sampleauditperiodid, Questionsetresult_sampleauditperiodid) ) && (intMajorVersion > 18 || (intMajorVersion == 18 && intMinorVersion >= 2) )) {
		if (Questionsetresult_sampleauditperiodid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_sampleauditperiodid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_sampleauditperiodid", Questionsetresult_sampleauditperiodid.toString(), "inno_sampleauditperiod");
		    }
		  }

		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_previousqsrid, Questionsetresult_previousqsrid) ) && (intMajorVersion > 18 || (intMajorVersion == 18 && intMinorVersion >= 2) )) {
		if (Questionsetresult_previousqsrid == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_previousqsr");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_previousqsr", Questionsetresult_previousqsrid.toString(), "inno_questionsetresult");
		    }
		  }

		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_duration, Questionsetresult_duration) ) && (intMajorVersion > 18 || (intMajorVersion == 18 && intMinorVersion >= 2) )) {
		mJsonFormatNumberAttr(sbJSON, "inno_durationvalue", String.valueOf(Questionsetresult_duration));
		  }

		  // as the ID is the PK, i.e. never changes, we can check if the original has been set
		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.getQuestionsetresultid(), getQuestionsetresultid())) {
		if (getQuestionsetresultid() == null) {
		      mJsonFormatAttr(sbJSON, "inno_questionsetresultid", "00000000-0000-0000-0000-000000000000");
		    } else {
		      mJsonFormatAttr(sbJSON,"inno_questionsetresultid", getQuestionsetresultid().toString());
		    }
		  }

		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_TargetAlsId, Questionsetresult_TargetAlsId) ) && (intMajorVersion > 18 || (intMajorVersion == 18 && intMinorVersion >= 2) )) {
		if (Questionsetresult_TargetAlsId == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_targetauditlocationscheduleid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_targetauditlocationscheduleid", Questionsetresult_TargetAlsId.toString(), "inno_auditlocationschedule");
		    }
		  }

		  // This and the next attribute need version 19.2 or above. For example, 19.1 omits them
		  // even though it passes the 18.2 gate above.
		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_TargetPlannedJobId, Questionsetresult_TargetPlannedJobId) ) && (intMajorVersion > 19 || (intMajorVersion == 19 && intMinorVersion >= 2) )) {
		if (Questionsetresult_TargetPlannedJobId == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_targetplannedjobid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_targetplannedjobid", Questionsetresult_TargetPlannedJobId.toString(), "inno_reactivejob");
		    }
		  }

		  if ((blnFull || (moPristineCopy == null) || ! mEqual(moPristineCopy.Questionsetresult_TargetReactiveJobId, Questionsetresult_TargetReactiveJobId) ) && (intMajorVersion > 19 || (intMajorVersion == 19 && intMinorVersion >= 2) )) {
		if (Questionsetresult_TargetReactiveJobId == null) {
		      mJsonFormatAttrNULL(sbJSON, "inno_targetreactivejobid");
		    } else {
		      mJsonFormatEntityRef(sbJSON, "inno_targetreactivejobid", Questionsetresult_TargetReactiveJobId.toString(), "inno_plannedjob");
		    }
		  }

		  if (blnFull || (moPristineCopy == null)|| !mEqual(moPristineCopy.Statecode, Statecode)) {
		if (Statecode == null) {
		      mJsonFormatAttrNULL(sbJSON, "statecode");
		    } else {
		      // The statecode is sent as a number, for example INACTIVE as 1, which parseOrNull
		      // accepts back in LoadFromEntity.
		      mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(Statecode.getEnumID()));
		    }
		  }
    }




/**
 * Loads a Questionsetresult record from the database.
 * @param guidLocalId the Id of the Questionsetresult record to load
 * @param oContext the context in which the database should be accessed
 * @return a Questionsetresult object
 * @throws Exception if there is a problem accessing the local database
 */
public static cQuestionsetresult Load(final UUID guidLocalId, final Context oContext) throws Exception {
  // Delegates to the shared cDatabaseManager instance, passing a fresh object for it to fill, and
  // casts the result back to this type.
  return (cQuestionsetresult) cDatabaseManager.getInstance().Load(guidLocalId, new cQuestionsetresult(),
    oContext);
}

 protected static void CreateTableIfMissing(final SQLiteDatabase oDatabase) {
  // Bound as a parameter, so the table name is matched literally against sqlite_master entries of
  // type 'table'.
  final String kstrSQL = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";
  final String[] argsSQL = {kNAME_OF_TABLE};
  Cursor oCursor = null;
  try {
    //find out whether the Questionsetresult table exists
    oCursor = oDatabase.rawQuery(kstrSQL, argsSQL);
    //if it doesn't then create it and return
    if ((oCursor == null) || (oCursor.getCount() == 0)) {
      Log.d(TAG, "Table does not exist");
      // The cursor is closed and cleared here so that the finally block does not close it a second
      // time.
      if (oCursor != null) {
        oCursor.close();
        oCursor = null;
      }
      //if we don't find a table then just create it
      final StringBuilder obSQL = new StringBuilder();
      obSQL.append("CREATE TABLE ").append(kNAME_OF_TABLE).append(" (");
      // LocalId is the primary key used by every update, delete and lookup in this class. It
      // appears only in the CREATE TABLE path and is not added to existing tables.
      obSQL.append("LocalId").append(" ").append("VARCHAR(36)").append(" PRIMARY KEY ");
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresultid).append(" ").append(kTYPE_OF_COL_Questionsetresultid);
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresult_istemp).append(" ").append(kTYPE_OF_COL_Istemp).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Actualscore).append(" ").append(kTYPE_OF_COL_Actualscore).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Auditdue).append(" ").append(kTYPE_OF_COL_Auditdue).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Auditlocationschedule).append(" ").append(kTYPE_OF_COL_Auditlocationschedule).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Maximumscore).append(" ").append(kTYPE_OF_COL_Maximumscore).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Overriddencreatedon).append(" ").append(kTYPE_OF_COL_Overriddencreatedon).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Ownerid).append(" ").append(kTYPE_OF_COL_Ownerid).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Owningteam).append(" ").append(kTYPE_OF_COL_Owningteam).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Percentage).append(" ").append(kTYPE_OF_COL_Percentage).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresult_auditsessionid).append(" ").append(kTYPE_OF_COL_Questionsetresult_auditsessionid).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresult_locationid).append(" ").append(kTYPE_OF_COL_Questionsetresult_locationid).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresult_questionsetid).append(" ").append(kTYPE_OF_COL_Questionsetresult_questionsetid).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Questionsetresult_tagid).append(" ").append(kTYPE_OF_COL_Questionsetresult_tagid).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_SampleAuditPeriodId).append(" ").append(kTYPE_OF_COL_SampleAuditPeriodId).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_PreviousQsrId).append(" ").append(kTYPE_OF_COL_PreviousQsrId).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Duration).append(" ").append(kTYPE_OF_COL_Duration).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_TargetAlsId).append(" ").append(kTYPE_OF_COL_TargetAlsId).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_TargetPlannedJobId).append(" ").append(kTYPE_OF_COL_TargetPlannedJobId).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_TargetReactiveJobId).append(" ").append(kTYPE_OF_COL_TargetReactiveJobId).append("  ");
      obSQL.append(", ").append(kNAME_OF_COL_Statecode).append(" ").append(kTYPE_OF_COL_Statecode).append("  ");
      obSQL.append(")");
      final String strSQL = obSQL.toString();
      oDatabase.execSQL(strSQL);
    } else {
	   // close the existing cursor
      //so we can reuse it
	  oCursor.close();
      final String strSQL_CARINFO = "PRAGMA table_info("+kNAME_OF_TABLE+")";
      oCursor = oDatabase.rawQuery(strSQL_CARINFO, null);
      if ((oCursor != null) && (oCursor.getCount() > 0)) {
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresult_istemp,kTYPE_OF_COL_Istemp);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Actualscore,kTYPE_OF_COL_Actualscore);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Auditdue,kTYPE_OF_COL_Auditdue);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Auditlocationschedule,kTYPE_OF_COL_Auditlocationschedule);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Maximumscore,kTYPE_OF_COL_Maximumscore);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Overriddencreatedon,kTYPE_OF_COL_Overriddencreatedon);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Ownerid,kTYPE_OF_COL_Ownerid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Owningteam,kTYPE_OF_COL_Owningteam);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Percentage,kTYPE_OF_COL_Percentage);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresult_auditsessionid,kTYPE_OF_COL_Questionsetresult_auditsessionid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresult_locationid,kTYPE_OF_COL_Questionsetresult_locationid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresult_questionsetid,kTYPE_OF_COL_Questionsetresult_questionsetid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresult_tagid,kTYPE_OF_COL_Questionsetresult_tagid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Questionsetresultid,kTYPE_OF_COL_Questionsetresultid);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Statecode,kTYPE_OF_COL_Statecode);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_SampleAuditPeriodId,kTYPE_OF_COL_SampleAuditPeriodId);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_PreviousQsrId,kTYPE_OF_COL_PreviousQsrId);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_Duration,kTYPE_OF_COL_Duration);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_TargetAlsId,kTYPE_OF_COL_TargetAlsId);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_TargetReactiveJobId,kTYPE_OF_COL_TargetReactiveJobId);
        mCreateColumnIfMissing(oDatabase,oCursor,kNAME_OF_TABLE,kNAME_OF_COL_TargetPlannedJobId,kTYPE_OF_COL_TargetPlannedJobId);
      }
    }
  } finally {
    if (oCursor != null) {
      oCursor.close();
    }
  }
 }

  /**
   * The logical name is the table name, which is also used for the content-provider URI.
   */
  protected String getLogicalName() {
    return kNAME_OF_TABLE;
  }

  /**
   * Both values are 0. They are returned as constants and do not depend on the version numbers
   * passed to EntityAttributesJSON.
   */
  protected int getWSMajorVersion() {
    return kWEBSERVICE_MAJOR_VERSION;
  }

  protected int getWSMinorVersion() {
    return kWEBSERVICE_MINOR_VERSION;
  }

}
