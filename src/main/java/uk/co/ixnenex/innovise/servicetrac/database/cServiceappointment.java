/*
 * Maps a service-appointment record between three forms: a row in a local SQLite table, a JSON
 * entity received from a server, and a JSON attribute list built for sending back. Rows are read
 * by LoadFromCursor and written by SaveToDatabase. SaveToDatabase first reads the stored row into
 * moPristineCopy, then updates or inserts keyed on the LocalId column. EntityAttributesJSON then
 * compares each field with that snapshot so that only changed attributes are written, some of them
 * only for a high enough schema version. CreateTableIfMissing builds the table or adds absent
 * columns, and three nested enums turn integer codes into typed values and back.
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

/**
 * Each persisted column appears in many places that must agree: its name constant, kALL_COLS, its
 * type constant, the CREATE TABLE text, the column-adding list, LoadFromCursor, toContentValues,
 * LoadFromEntity and EntityAttributesJSON. Adding or renaming a column means touching every one of
 * them.
 */
public class cServiceappointment extends aDatabaseTable
{
	private static final String TAG = "cServiceappointment";

	public static final String kXML_GROUP_ELEMENT_NAME = "s";
	public static final String kNAME_OF_OBJECT = "";
	/**
	 * Used by every query, insert, update and delete here, by DataUri, by getLogicalName and by
	 * CreateTableIfMissing, so renaming it moves all local storage to a different table.
	 */
	public static final String kNAME_OF_TABLE = "serviceappointment";
	public static final String kNAME_OF_TABLE_PLANNED_JOB = "inno_plannedjob";

	/**
	 * These capitalised names are not the storage names; the Col constants below hold the real
	 * SQLite column names, which are also the JSON keys read in LoadFromEntity.
	 */
	public static final String kNAME_OF_FLD_Activityid = "Activityid";
	public static final String kNAME_OF_FLD_Assignedto = "Assignedto";
	public static final String kNAME_OF_FLD_Defaultquestionset = "Defaultquestionset";
	public static final String kNAME_OF_FLD_Drivercomments = "Drivercomments";
	public static final String kNAME_OF_FLD_Hidestatusdropdown = "Hidestatusdropdown";
	public static final String kNAME_OF_FLD_Location = "Location";
	public static final String kNAME_OF_FLD_Mandatoryaudit = "Mandatoryaudit";
	public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
	public static final String kNAME_OF_FLD_Prioritycode = "Prioritycode";
	public static final String kNAME_OF_FLD_Proofofpresence = "Proofofpresence";
	public static final String kNAME_OF_FLD_Resources = "Resources";
	public static final String kNAME_OF_FLD_Scheduledend = "Scheduledend";
	public static final String kNAME_OF_FLD_Scheduledstart = "Scheduledstart";
	public static final String kNAME_OF_FLD_Serviceid = "Serviceid";
	public static final String kNAME_OF_FLD_Sessionid = "Sessionid";
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
	public static final String kNAME_OF_FLD_Statusdt = "Statusdt";
	public static final String kNAME_OF_FLD_Statusid = "Statusid";
	public static final String kNAME_OF_FLD_Statusnotes = "Statusnotes";
	public static final String kNAME_OF_FLD_Statussource = "Statussource";
	public static final String kNAME_OF_FLD_Subject = "Subject";

	/**
	 * activityid holds the same value that toContentValues also writes into the LocalId key
	 * column.
	 */
	public static final String kNAME_OF_COL_Activityid = "activityid";
	public static final String kNAME_OF_COL_Assignedto = "inno_assignedto";
	public static final String kNAME_OF_COL_Defaultquestionset = "inno_defaultquestionset";
	public static final String kNAME_OF_COL_Drivercomments = "inno_drivercomments";
	public static final String kNAME_OF_COL_Hidestatusdropdown = "inno_hidestatusdropdown";
	public static final String kNAME_OF_COL_Location = "inno_location";
	public static final String kNAME_OF_COL_Mandatoryaudit = "inno_mandatoryaudit";
	public static final String kNAME_OF_COL_Ownerid = "ownerid";
	public static final String kNAME_OF_COL_Prioritycode = "prioritycode";
	public static final String kNAME_OF_COL_Proofofpresence = "inno_proofofpresence";
	public static final String kNAME_OF_COL_Resources = "resources";
	public static final String kNAME_OF_COL_Scheduledend = "scheduledend";
	public static final String kNAME_OF_COL_Scheduledstart = "scheduledstart";
	public static final String kNAME_OF_COL_Serviceid = "serviceid";
	public static final String kNAME_OF_COL_Sessionid = "inno_sessionid";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_Statuscode = "statuscode";
	public static final String kNAME_OF_COL_Statusdt = "inno_statusdt";
	public static final String kNAME_OF_COL_Statusid = "inno_statusid";
	public static final String kNAME_OF_COL_Statusnotes = "inno_statusnotes";
	public static final String kNAME_OF_COL_Statussource= "inno_statussource";
	public static final String kNAME_OF_COL_Subject = "subject";
	public static final String kNAME_OF_COL_ServiceActivityId = "inno_serviceactivityid";
	public static final String kNAME_OF_COL_SubCategory = "subcategory";


	/**
	 * Projection returned by getAllColumns. "rowid _id" exposes SQLite's implicit rowid under the
	 * alias _id, the column name Android cursor adapters expect. LocalId is not listed, but
	 * activityid carries the same value.
	 */
	protected static final String[] kALL_COLS = { 
			  kNAME_OF_COL_Activityid
			, kNAME_OF_COL_Assignedto
			, kNAME_OF_COL_Defaultquestionset
			, kNAME_OF_COL_Drivercomments
			, kNAME_OF_COL_Hidestatusdropdown
			, kNAME_OF_COL_Location
			, kNAME_OF_COL_Mandatoryaudit
			, kNAME_OF_COL_Ownerid
			, kNAME_OF_COL_Prioritycode
			, kNAME_OF_COL_Proofofpresence
			, kNAME_OF_COL_Resources
			, kNAME_OF_COL_Scheduledend
			, kNAME_OF_COL_Scheduledstart
			, kNAME_OF_COL_Serviceid
			, kNAME_OF_COL_Sessionid
			, kNAME_OF_COL_Statecode
			, kNAME_OF_COL_Statuscode
			, kNAME_OF_COL_Statusdt
			, kNAME_OF_COL_Statusid
			, kNAME_OF_COL_Statusnotes
			, kNAME_OF_COL_Statussource
			, kNAME_OF_COL_Subject
			, kNAME_OF_COL_ServiceActivityId
			, kNAME_OF_COL_SubCategory
			,"rowid _id"
	};

	/**
	 * The SQL types are used both in CREATE TABLE and when adding a missing column. VARCHAR(36)
	 * fits the text form of a UUID: 32 hex digits plus 4 hyphens. Boolean fields are stored in
	 * NUMERIC columns as 1 or 0, and the date columns hold the text produced by mDateToString.
	 */
	private static final String kTYPE_OF_COL_Activityid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Assignedto = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Defaultquestionset = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Drivercomments = "TEXT";
	private static final String kTYPE_OF_COL_Hidestatusdropdown = "NUMERIC";
	private static final String kTYPE_OF_COL_Location = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Mandatoryaudit = "NUMERIC";
	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Prioritycode = "INTEGER";
	private static final String kTYPE_OF_COL_Proofofpresence = "NUMERIC";
	private static final String kTYPE_OF_COL_Resources = "TEXT";
	private static final String kTYPE_OF_COL_Scheduledend = "NUMERIC";
	private static final String kTYPE_OF_COL_Scheduledstart = "NUMERIC";
	private static final String kTYPE_OF_COL_Serviceid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Sessionid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
	private static final String kTYPE_OF_COL_Statusdt = "NUMERIC";
	private static final String kTYPE_OF_COL_Statusid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Statusnotes = "TEXT";
	private static final String kTYPE_OF_COL_Statussource = "TEXT";
	private static final String kTYPE_OF_COL_Subject = "TEXT";
	private static final String kTYPE_OF_COL_ServiceActivityId = "TEXT";
	private static final String kTYPE_OF_COL_SubCategory = "TEXT";
	
	public static final String kXML_ELEMENT_NAME = "";

	/**
	 * Both are zero and are returned unchanged by getWSMinorVersion and getWSMajorVersion.
	 */
	private static final int kWEBSERVICE_MINOR_VERSION = 0;
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;

	/**
	 * Snapshot of the row as it was stored just before the latest SaveToDatabase, or null when no
	 * row existed. Only SaveToDatabase sets it, so an instance that was never saved sends every
	 * attribute from EntityAttributesJSON.
	 */
	private cServiceappointment moPristineCopy = null;

	/**
	 * Starts as a fresh random UUID, so a new instance has a key before its first save.
	 * LoadFromCursor and LoadFromEntity replace it. A cursor without the activityid column sets it
	 * to null.
	 */
	private UUID mguidActivityid = UUID.randomUUID();
	/**
	 * Public fields mirror the columns one to one. A null field becomes SQL NULL in
	 * toContentValues and, for most attributes, an explicit null in EntityAttributesJSON.
	 */
	public UUID Assignedto = null;
	public UUID Defaultquestionset = null;
	public String Drivercomments = null;
	public Boolean Hidestatusdropdown = null;
	public UUID Location = null;
	public Boolean Mandatoryaudit = null;
	public UUID Ownerid = null;
	public ePrioritycodeEnumerator Prioritycode = null;
	public Boolean Proofofpresence = null;
	public String Resources = null;
	public java.util.Date Scheduledend = null;
	public java.util.Date Scheduledstart = null;
	public UUID Serviceid = null;
	public UUID Sessionid = null;
	public eStatecodeEnumerator Statecode = null;
	public eStatuscodeEnumerator Statuscode = null;
	public java.util.Date Statusdt = null;
	public UUID Statusid = null;
	public String Statusnotes = null;
	public String Statussource = null;
	public String Subject = null;
	public String ServiceActivityId = null;
	public String SubCategory = null;
	
	/**
	 * Builds the content-provider URI for this table, for use by code that goes through the
	 * provider rather than a raw SQLiteDatabase.
	 */
	public static Uri DataUri(Context oContext)
	{
		return cContentProvider.getUriFor( oContext, kNAME_OF_TABLE );
	}

	public cServiceappointment()
	{
	}

	/**
	 * The activity id is also the local primary key, so this returns the same UUID that
	 * SaveToDatabase and DeleteFromDatabase match against LocalId.
	 */
	@Override
	public UUID getLocalId()
	{
		return this.mguidActivityid;
	}

	public UUID getActivityid()
	{
		return mguidActivityid;
	}

	/**
	 * Changing the id changes which row later saves and deletes target, because both key on
	 * LocalId equal to this value.
	 */
	public void setActivityid(UUID value) {
		mguidActivityid = value;
	}

	/**
	 * this() first assigns a random id, which LoadFromCursor then overwrites, or sets to null if
	 * the cursor lacks activityid.
	 */
	public cServiceappointment(Cursor oCursor) throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}

	/**
	 * Every field is assigned on every call, either the parsed value or null, so no value from an
	 * earlier load survives. getColumnIndex is checked first so that a cursor with a narrower
	 * projection leaves a field null instead of making getColumnIndexOrThrow throw.
	 */
	@Override
	public void LoadFromCursor(Cursor oCursor) throws ParseException
	{
		 // UUID.fromString throws IllegalArgumentException on text that is not a valid UUID, and
		 // nothing here catches it.
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Activityid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Activityid))) { mguidActivityid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Activityid))); } else { mguidActivityid = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Assignedto) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto))) { Assignedto = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto))); } else { Assignedto = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Defaultquestionset) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionset))) { Defaultquestionset = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Defaultquestionset))); } else { Defaultquestionset = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Drivercomments) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Drivercomments))) { Drivercomments = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Drivercomments)); } else { Drivercomments = null; }
		 // Only the integer 1 reads as true; 0 and any other value read as false. This matches
		 // toContentValues, where a Boolean is bound to SQLite as 1 or 0.
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Hidestatusdropdown) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Hidestatusdropdown))) { Hidestatusdropdown = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Hidestatusdropdown)) == 1); } else { Hidestatusdropdown = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Location) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location))) { Location = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location))); } else { Location = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Mandatoryaudit) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mandatoryaudit))) { Mandatoryaudit = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Mandatoryaudit)) == 1); } else { Mandatoryaudit = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))) { Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))); } else { Ownerid = null; }
		 // getByEnumID maps an unrecognised integer to UNKNOWN, not null. For example, a stored 5
		 // becomes UNKNOWN, and a later save writes it back as -1.
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Prioritycode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Prioritycode))) { Prioritycode = ePrioritycodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Prioritycode))); } else { Prioritycode = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Proofofpresence) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Proofofpresence))) { Proofofpresence = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Proofofpresence)) == 1); } else { Proofofpresence = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Resources) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Resources))) { Resources = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Resources)); } else { Resources = null; }
		 // Dates are stored as text by mDateToString and parsed back here by mStringToDate. Any
		 // ParseException goes up to the caller through the throws clause.
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Scheduledend) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scheduledend))) { Scheduledend = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scheduledend))); } else { Scheduledend = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Scheduledstart) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scheduledstart))) { Scheduledstart = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Scheduledstart))); } else { Scheduledstart = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Serviceid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid))) { Serviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid))); } else { Serviceid = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Sessionid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Sessionid))) { Sessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Sessionid))); } else { Sessionid = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) { Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))); } else { Statecode = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))) { Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))); } else { Statuscode = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statusdt) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdt))) { Statusdt = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdt))); } else { Statusdt = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statusid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid))) { Statusid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid))); } else { Statusid = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statusnotes) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes))) { Statusnotes = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes)); } else { Statusnotes = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Statussource) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource))) { Statussource = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource)); } else { Statussource = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_Subject) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject))) { Subject = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subject)); } else { Subject = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_ServiceActivityId) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServiceActivityId))) { ServiceActivityId = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServiceActivityId)); } else { ServiceActivityId = null; }
		 if (oCursor.getColumnIndex(kNAME_OF_COL_SubCategory) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SubCategory))) { SubCategory = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SubCategory)); } else { SubCategory = null; }
	}

	/**
	 * The existing row is read before the update so that the snapshot keeps the old values, not
	 * the ones about to be written. mguidActivityid must be non-null here, because
	 * LoadFromDatabase calls toString on it.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException	{
		eSyncOperationType eResultType;
		int intRowsAffected = 0;
		
		cServiceappointment oExisting = new cServiceappointment();
		if( oExisting.LoadFromDatabase(mguidActivityid, oDatabase) )
		{
			// A copy of the pristine data received must be stored so that if it is resubmitted unchanged it does not trigger unnecessary *JSON.
			this.moPristineCopy = oExisting;
		}
		else
		{
			// No stored row means nothing to compare against, so the next EntityAttributesJSON
			// writes every attribute.
			this.moPristineCopy = null;
		}

		ContentValues oValues = toContentValues();
		// The update is tried first. Zero affected rows means no row has this LocalId, so the code
		// falls through to an insert. Example: the first save of a new appointment updates 0 rows,
		// inserts, and returns INSERT; saving the same object again updates 1 row and returns
		// UPDATE.
		intRowsAffected = oDatabase.updateWithOnConflict( cServiceappointment.kNAME_OF_TABLE, oValues, "LocalId=?", new String[] { String.valueOf(mguidActivityid) }, SQLiteDatabase.CONFLICT_IGNORE );
		if( intRowsAffected < 1 )
		{
			// insertOrThrow returns the new rowid. Only a non-negative id is reported as INSERT;
			// any other value gives UNKNOWN.
			long uLocalId = oDatabase.insertOrThrow( cServiceappointment.kNAME_OF_TABLE, null, oValues );
			if( uLocalId >= 0 ) 
				eResultType = eSyncOperationType.INSERT;
			else
				eResultType = eSyncOperationType.UNKNOWN;
		}
		else
		{
			eResultType = eSyncOperationType.UPDATE;
		}

		return eResultType;
	}
	
	/**
	 * Every column is put, with putNull for null fields, so an update clears any column whose
	 * field is null instead of keeping the old value. This is also what makes the update in
	 * SaveToDatabase a full overwrite of the row.
	 */
	protected ContentValues toContentValues() {
		ContentValues oValues = new ContentValues();
		// LocalId and activityid always receive the same string, so the key column and the
		// activityid column stay in step.
		if( mguidActivityid == null ) { oValues.putNull("LocalId"); } else { oValues.put("LocalId", mguidActivityid.toString()); }
		if (mguidActivityid == null) { oValues.putNull(kNAME_OF_COL_Activityid); } else { oValues.put(kNAME_OF_COL_Activityid, mguidActivityid.toString()); }
		if (Assignedto == null) { oValues.putNull(kNAME_OF_COL_Assignedto); } else { oValues.put(kNAME_OF_COL_Assignedto, Assignedto.toString()); }
		if (Defaultquestionset == null) { oValues.putNull(kNAME_OF_COL_Defaultquestionset); } else { oValues.put(kNAME_OF_COL_Defaultquestionset, Defaultquestionset.toString()); }
		if (Drivercomments == null) { oValues.putNull(kNAME_OF_COL_Drivercomments); } else { oValues.put(kNAME_OF_COL_Drivercomments, Drivercomments); }
		// The Boolean goes in as is; SQLite stores it as 1 or 0, which LoadFromCursor reads back
		// with its equals-1 test.
		if (Hidestatusdropdown == null) { oValues.putNull(kNAME_OF_COL_Hidestatusdropdown); } else { oValues.put(kNAME_OF_COL_Hidestatusdropdown, Hidestatusdropdown); }
		if (Location == null) { oValues.putNull(kNAME_OF_COL_Location); } else { oValues.put(kNAME_OF_COL_Location, Location.toString()); }
		if (Mandatoryaudit == null) { oValues.putNull(kNAME_OF_COL_Mandatoryaudit); } else { oValues.put(kNAME_OF_COL_Mandatoryaudit, Mandatoryaudit); }
		if (Ownerid == null) { oValues.putNull(kNAME_OF_COL_Ownerid); } else { oValues.put(kNAME_OF_COL_Ownerid, Ownerid.toString()); }
		// Enums are stored as their integer id, so UNKNOWN is written as -1.
		if (Prioritycode == null) { oValues.putNull(kNAME_OF_COL_Prioritycode); } else { oValues.put(kNAME_OF_COL_Prioritycode, Prioritycode.getEnumID()); }
		if (Proofofpresence == null) { oValues.putNull(kNAME_OF_COL_Proofofpresence); } else { oValues.put(kNAME_OF_COL_Proofofpresence, Proofofpresence); }
		if (Resources == null) { oValues.putNull(kNAME_OF_COL_Resources); } else { oValues.put(kNAME_OF_COL_Resources, Resources); }
		if (Scheduledend == null) { oValues.putNull(kNAME_OF_COL_Scheduledend); } else { oValues.put(kNAME_OF_COL_Scheduledend, mDateToString(Scheduledend)); }
		if (Scheduledstart == null) { oValues.putNull(kNAME_OF_COL_Scheduledstart); } else { oValues.put(kNAME_OF_COL_Scheduledstart, mDateToString(Scheduledstart)); }
		if (Serviceid == null) { oValues.putNull(kNAME_OF_COL_Serviceid); } else { oValues.put(kNAME_OF_COL_Serviceid, Serviceid.toString()); }
		if (Sessionid == null) { oValues.putNull(kNAME_OF_COL_Sessionid); } else { oValues.put(kNAME_OF_COL_Sessionid, Sessionid.toString()); }
		if (Statecode == null) { oValues.putNull(kNAME_OF_COL_Statecode); } else { oValues.put(kNAME_OF_COL_Statecode, Statecode.getEnumID()); }
		if (Statuscode == null) { oValues.putNull(kNAME_OF_COL_Statuscode); } else { oValues.put(kNAME_OF_COL_Statuscode, Statuscode.getEnumID()); }
		if (Statusdt == null) { oValues.putNull(kNAME_OF_COL_Statusdt); } else { oValues.put(kNAME_OF_COL_Statusdt, mDateToString(Statusdt)); }
		if (Statusid == null) { oValues.putNull(kNAME_OF_COL_Statusid); } else { oValues.put(kNAME_OF_COL_Statusid, Statusid.toString()); }
		if (Statusnotes == null) { oValues.putNull(kNAME_OF_COL_Statusnotes); } else { oValues.put(kNAME_OF_COL_Statusnotes, Statusnotes); }
		if (Statussource == null) { oValues.putNull(kNAME_OF_COL_Statussource); } else { oValues.put(kNAME_OF_COL_Statussource, Statussource); }
		if (Subject == null) { oValues.putNull(kNAME_OF_COL_Subject); } else { oValues.put(kNAME_OF_COL_Subject, Subject); }
		if (ServiceActivityId == null) { oValues.putNull(kNAME_OF_COL_ServiceActivityId); } else { oValues.put(kNAME_OF_COL_ServiceActivityId, ServiceActivityId); }
		if (SubCategory == null) { oValues.putNull(kNAME_OF_COL_SubCategory); } else { oValues.put(kNAME_OF_COL_SubCategory, SubCategory); }

		return oValues;
		}

	/**
	 * Deletes the row whose LocalId matches this id and reports whether at least one row was
	 * removed. moPristineCopy is left as it was.
	 */
	@Override
	protected boolean DeleteFromDatabase(SQLiteDatabase oDatabase) {
		// String.valueOf on a null UUID gives the text "null", which matches no stored key, so the
		// call returns false.
		int intRowsAffected = oDatabase.delete(cServiceappointment.kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidActivityid)});
		return intRowsAffected > 0;
		}

	/**
	 * A null projection selects every column, LocalId included; LoadFromCursor ignores LocalId and
	 * reads activityid instead.
	 */
	@Override
	protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDatabase) throws ParseException
	{
		Cursor oCursor = oDatabase.query(cServiceappointment.kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);

		return LoadFromDatabase(oCursor);
	}

	/**
	 * Returns false for a null or empty cursor and reads only the first row. The finally block
	 * closes the cursor on every path, including when LoadFromCursor throws, so the caller must
	 * not use the cursor afterwards.
	 */
	protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException
	{
		try
		{
			if (oCursor == null) return false;
			if (oCursor.getCount() == 0) return false;
			oCursor.moveToFirst();
			if (oCursor.isAfterLast()) return false;
			LoadFromCursor(oCursor);
			return true;
		}
		finally
		{
			if (oCursor != null) oCursor.close();
		}
	}
	
	/**
	 * Returns the shared static array itself, not a copy, so changing its contents would change
	 * the projection for every caller.
	 */
	@Override
	public String[] getAllColumns()
	{
		return kALL_COLS;
	}

	/**
	 * "id" is required: getString throws JSONException if it is absent, and UUID.fromString throws
	 * on malformed text. All other attributes are read through the inherited helpers.
	 * moPristineCopy is not changed here, so a following SaveToDatabase still snapshots whatever
	 * is stored.
	 */
	@Override
	protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException { 
		mguidActivityid = UUID.fromString(oEntity.getString("id"));
		Assignedto = mGetAttributeValueUUID(oEntity, "inno_assignedto");
		Defaultquestionset = mGetAttributeValueUUID(oEntity, "inno_defaultquestionset");
		Drivercomments = mGetAttributeValueString(oEntity, "inno_drivercomments");
		Hidestatusdropdown = mGetAttributeValueBoolean(oEntity, "inno_hidestatusdropdown");
		Location = mGetAttributeValueUUID(oEntity, "inno_location");
		Mandatoryaudit = mGetAttributeValueBoolean(oEntity, "inno_mandatoryaudit");
		Ownerid = mGetAttributeValueUUID(oEntity, "ownerid");
		// parseOrNull yields null, not UNKNOWN, for an empty or unmatched code. This differs from
		// the getByEnumID path used when reading from the database.
		Prioritycode = ePrioritycodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "prioritycode"));
		Proofofpresence = mGetAttributeValueBoolean(oEntity, "inno_proofofpresence");
		Resources = mGetAttributeValueString(oEntity, "resources");
		Scheduledend = mGetAttributeValueDate(oEntity, "scheduledend");
		Scheduledstart = mGetAttributeValueDate(oEntity, "scheduledstart");
		Serviceid = mGetAttributeValueUUID(oEntity, "serviceid");
		Sessionid = mGetAttributeValueUUID(oEntity, "inno_sessionid");
		Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statecode"));
		Statuscode = eStatuscodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, "statuscode"));
		Statusdt = mGetAttributeValueDate(oEntity, "inno_statusdt");
		Statusid = mGetAttributeValueUUID(oEntity, "inno_statusid");
		Statusnotes = mGetAttributeValueString(oEntity, "inno_statusnotes");
		Statussource = mGetAttributeValueString(oEntity, "inno_statussource");
		Subject = mGetAttributeValueString(oEntity, "subject");
		ServiceActivityId = mGetAttributeValueString(oEntity, "inno_serviceactivityid");
		SubCategory = mGetAttributeValueString(oEntity, "subcategory");
		}

	@Override
	protected String getLogicalName()
	{
		return kNAME_OF_TABLE;
	}

	/**
	 * An attribute is appended when blnFullRecord is set, when there is no pristine snapshot, or
	 * when mEqual reports that the field differs from the snapshot. Some attributes are also gated
	 * on the schema version. The test "major > M || (major == M && minor >= m)" means the version
	 * must be at least M.m, compared major first.
	 */
	@Override
	public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFullRecord, int intMajorSchemaVersion, int intMinorSchemaVersion) {
		
		// activityid has no version gate, so it is written whenever the full-record or change test
		// passes.
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.getActivityid(), getActivityid()) )
		{
			if (getActivityid() == null) { mJsonFormatAttr(sbJSON, "activityid","00000000-0000-0000-0000-000000000000");  } else { mJsonFormatAttr(sbJSON, "activityid", getActivityid().toString()); }
		}
		// The version gate applies even to a full record. Example with threshold 15.2: schema 15.1
		// omits inno_assignedto, while 15.2 and 16.0 include it.
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Assignedto, Assignedto) ) && (intMajorSchemaVersion > 15 || (intMajorSchemaVersion == 15 && intMinorSchemaVersion >= 2)) ){
			// A reference is written through mJsonFormatEntityRef with its target entity name,
			// here "systemuser". A null reference is written as an explicit null attribute.
			if (Assignedto == null) { mJsonFormatAttrNULL(sbJSON, "inno_assignedto");  } else { mJsonFormatEntityRef(sbJSON, "inno_assignedto", Assignedto.toString(), "systemuser"); }
			}
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Defaultquestionset, Defaultquestionset) ) && (intMajorSchemaVersion > 4 || (intMajorSchemaVersion == 4 && intMinorSchemaVersion >= 5)) ){
			if (Defaultquestionset == null) { mJsonFormatAttrNULL(sbJSON, "inno_defaultquestionset");  } else { mJsonFormatEntityRef(sbJSON, "inno_defaultquestionset", Defaultquestionset.toString(), "inno_questionset"); }
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Drivercomments, Drivercomments) )
		{
			if (Drivercomments == null) { mJsonFormatAttrNULL(sbJSON, "inno_drivercomments");  } else { mJsonFormatAttr(sbJSON, "inno_drivercomments", Drivercomments); }
		}
		// A threshold of 16.0 amounts to any major version of 16 or more. The Boolean is formatted
		// with String.valueOf, so a null field becomes the text "null" instead of going through
		// mJsonFormatAttrNULL, and true becomes "true".
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Hidestatusdropdown, Hidestatusdropdown) ) && (intMajorSchemaVersion > 16 || (intMajorSchemaVersion == 16 && intMinorSchemaVersion >= 0)) ){
			mJsonFormatNumberAttr(sbJSON, "inno_hidestatusdropdown", String.valueOf(Hidestatusdropdown));
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Location, Location) )
		{
			if (Location == null) { mJsonFormatAttrNULL(sbJSON, "inno_location");  } else { mJsonFormatEntityRef(sbJSON, "inno_location", Location.toString(), "inno_location"); }
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Mandatoryaudit, Mandatoryaudit) )
		{
			// Unlike Hidestatusdropdown, this Boolean has no version gate.
			mJsonFormatNumberAttr(sbJSON, "inno_mandatoryaudit", String.valueOf(Mandatoryaudit));
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid) )
		{
			if (Ownerid == null) { mJsonFormatAttrNULL(sbJSON, "ownerid");  } else { mJsonFormatAttr(sbJSON, "ownerid", Ownerid.toString()); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Prioritycode, Prioritycode) )
		{
			if (Prioritycode == null) { mJsonFormatAttrNULL(sbJSON, "prioritycode");  } else { mJsonFormatNumberAttr(sbJSON, "prioritycode", String.valueOf(Prioritycode.getEnumID())); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Proofofpresence, Proofofpresence) )
		{
			mJsonFormatNumberAttr(sbJSON, "inno_proofofpresence", String.valueOf(Proofofpresence));
		}
		// Resources has no null branch: the raw string, possibly null, is handed to
		// mJsonFormatEntityCollection with the entity name "systemuser".
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Resources, Resources) ) && (intMajorSchemaVersion > 15 || (intMajorSchemaVersion == 15 && intMinorSchemaVersion >= 2)) ){
			mJsonFormatEntityCollection(sbJSON, "resources", Resources, "systemuser");
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Scheduledend, Scheduledend) )
		{
			// Output dates use mDateToStringISO_Z, a different formatter from the mDateToString
			// used for the database column.
			if (Scheduledend == null) { mJsonFormatAttrNULL(sbJSON, "scheduledend");  } else { mJsonFormatAttr(sbJSON, "scheduledend", mDateToStringISO_Z(Scheduledend)); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Scheduledstart, Scheduledstart) )
		{
			if (Scheduledstart == null) { mJsonFormatAttrNULL(sbJSON, "scheduledstart");  } else { mJsonFormatAttr(sbJSON, "scheduledstart", mDateToStringISO_Z(Scheduledstart)); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Serviceid, Serviceid) )
		{
			if (Serviceid == null) { mJsonFormatAttrNULL(sbJSON, "serviceid");  } else { mJsonFormatEntityRef(sbJSON, "serviceid", Serviceid.toString(), "service"); }
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Sessionid, Sessionid) )
		{
			if (Sessionid == null) { mJsonFormatAttrNULL(sbJSON, "inno_sessionid");  } else { mJsonFormatEntityRef(sbJSON, "inno_sessionid", Sessionid.toString(), "inno_auditsession"); }
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode) )
		{
			if (Statecode == null) { mJsonFormatAttrNULL(sbJSON, "statecode");  } else { mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(Statecode.getEnumID())); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode, Statuscode) )
		{
			if (Statuscode == null) { mJsonFormatAttrNULL(sbJSON, "statuscode");  } else { mJsonFormatNumberAttr(sbJSON, "statuscode", String.valueOf(Statuscode.getEnumID())); }
		}
		// Same 4.5 threshold as inno_defaultquestionset.
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statusdt, Statusdt) ) && (intMajorSchemaVersion > 4 || (intMajorSchemaVersion == 4 && intMinorSchemaVersion >= 5)) ){
			if (Statusdt == null) { mJsonFormatAttrNULL(sbJSON, "inno_statusdt");  } else { mJsonFormatAttr(sbJSON, "inno_statusdt", mDateToStringISO_Z(Statusdt)); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statusid, Statusid) )
		{
			if (Statusid == null) { mJsonFormatAttrNULL(sbJSON, "inno_statusid");  } else { mJsonFormatEntityRef(sbJSON, "inno_statusid", Statusid.toString(), "inno_status"); }
			}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statusnotes, Statusnotes) )
		{
			if (Statusnotes == null) { mJsonFormatAttrNULL(sbJSON, "inno_statusnotes");  } else { mJsonFormatAttr(sbJSON, "inno_statusnotes", Statusnotes); }
		}
		// Threshold 15.1, one minor version below inno_assignedto and resources.
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Statussource, Statussource) ) && (intMajorSchemaVersion > 15 || (intMajorSchemaVersion == 15 && intMinorSchemaVersion >= 1)) ){
			if (Statussource == null) { mJsonFormatAttrNULL(sbJSON, "inno_statussource");  } else { mJsonFormatAttr(sbJSON, "inno_statussource", Statussource); }
		}
		if( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.Subject, Subject) )
		{
			if (Subject == null) { mJsonFormatAttrNULL(sbJSON, "subject");  } else { mJsonFormatAttr(sbJSON, "subject", Subject); }
		}
		// Highest gate in this method: at schema 18.2 inno_serviceactivityid is left out, at 18.3
		// or 19.0 it is sent.
		if( ( blnFullRecord || moPristineCopy == null || !mEqual(moPristineCopy.ServiceActivityId, ServiceActivityId) ) && (intMajorSchemaVersion > 18 || (intMajorSchemaVersion == 18 && intMinorSchemaVersion >= 3)) ){
			if (ServiceActivityId == null) { mJsonFormatAttrNULL(sbJSON, "inno_serviceactivityid");  } else { mJsonFormatAttr(sbJSON, "inno_serviceactivityid", ServiceActivityId); }
		}
	}

	/**
	 * Gives the shared cDatabaseManager an empty instance to fill for the given id. The cast
	 * assumes the manager returns that same type.
	 */
	public static cServiceappointment Load(java.util.UUID guidActivityId, Context oContext) throws Exception
	{
		cDatabaseManager oDbMgr = cDatabaseManager.getInstance();

		return (cServiceappointment)oDbMgr.Load( guidActivityId, new cServiceappointment(), oContext );
	}

	/**
	 * Both version getters return the zero constants above.
	 */
	@Override
	protected int getWSMinorVersion() { return kWEBSERVICE_MINOR_VERSION; }

	@Override
	protected int getWSMajorVersion() { return kWEBSERVICE_MAJOR_VERSION; }

	/**
	 * Has two paths. If the table is absent, it is created with every column and the method
	 * returns. If it exists, each known column is added when missing. Columns are only ever added;
	 * nothing is dropped or retyped. The LocalId primary key is created only on the CREATE path.
	 */
	protected static void CreateTableIfMissing(SQLiteDatabase oDatabase)
	{
		// Check if table exists.
		String strSQL_TablePresent = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?";
		Cursor oCursorExists = null;

		try
		{
			// The table name is bound as a parameter to the sqlite_master lookup, so any row
			// returned means the table exists.
			oCursorExists = oDatabase.rawQuery(strSQL_TablePresent, new String[] { kNAME_OF_TABLE });
			if( oCursorExists != null && oCursorExists.getCount() != 0 )
			{
				oCursorExists.close();
			}
			else //No rows returned. Table does not exist
			{
				Log.d(TAG, "Table does not exist");
				if( oCursorExists != null ) oCursorExists.close();

				// Table does not exist. Create a new one.
				String strSQL_CreateTable = "CREATE TABLE " + kNAME_OF_TABLE + " (" 
					  + "LocalId VARCHAR(36) PRIMARY KEY "

					+ ", " + kNAME_OF_COL_Activityid + " " + kTYPE_OF_COL_Activityid 
					+ ", " + kNAME_OF_COL_Assignedto + " " + kTYPE_OF_COL_Assignedto + "  " 
					+ ", " + kNAME_OF_COL_Defaultquestionset + " " + kTYPE_OF_COL_Defaultquestionset + "  " 
					+ ", " + kNAME_OF_COL_Drivercomments + " " + kTYPE_OF_COL_Drivercomments + "  " 
					+ ", " + kNAME_OF_COL_Hidestatusdropdown + " " + kTYPE_OF_COL_Hidestatusdropdown + "  " 
					+ ", " + kNAME_OF_COL_Location + " " + kTYPE_OF_COL_Location + "  " 
					+ ", " + kNAME_OF_COL_Mandatoryaudit + " " + kTYPE_OF_COL_Mandatoryaudit + "  " 
					+ ", " + kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  " 
					+ ", " + kNAME_OF_COL_Prioritycode + " " + kTYPE_OF_COL_Prioritycode + "  " 
					+ ", " + kNAME_OF_COL_Proofofpresence + " " + kTYPE_OF_COL_Proofofpresence + "  " 
					+ ", " + kNAME_OF_COL_Resources + " " + kTYPE_OF_COL_Resources + "  " 
					+ ", " + kNAME_OF_COL_Scheduledend + " " + kTYPE_OF_COL_Scheduledend + "  " 
					+ ", " + kNAME_OF_COL_Scheduledstart + " " + kTYPE_OF_COL_Scheduledstart + "  " 
					+ ", " + kNAME_OF_COL_Serviceid + " " + kTYPE_OF_COL_Serviceid + "  " 
					+ ", " + kNAME_OF_COL_Sessionid + " " + kTYPE_OF_COL_Sessionid + "  " 
					+ ", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  " 
					+ ", " + kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + "  " 
					+ ", " + kNAME_OF_COL_Statusdt + " " + kTYPE_OF_COL_Statusdt + "  " 
					+ ", " + kNAME_OF_COL_Statusid + " " + kTYPE_OF_COL_Statusid + "  " 
					+ ", " + kNAME_OF_COL_Statusnotes + " " + kTYPE_OF_COL_Statusnotes + "  " 
					+ ", " + kNAME_OF_COL_Statussource + " " + kTYPE_OF_COL_Statussource + "  " 
					+ ", " + kNAME_OF_COL_Subject + " " + kTYPE_OF_COL_Subject + "  " 
					+ ", " + kNAME_OF_COL_ServiceActivityId + " " + kTYPE_OF_COL_ServiceActivityId + "  " 
					+ ", " + kNAME_OF_COL_SubCategory + " " + kTYPE_OF_COL_SubCategory + "  " 

					+ ")";
				// Returning here skips the column check, since a freshly created table already has
				// every column; the finally block still runs.
				oDatabase.execSQL(strSQL_CreateTable);
				return;
			}  

			// Check the table for missing columns using PRAGMA
			String strSQL_FindColumnNames = "PRAGMA table_info(" + kNAME_OF_TABLE + ")";
			oCursorExists = oDatabase.rawQuery(strSQL_FindColumnNames, null);

			if( oCursorExists != null && oCursorExists.getCount() > 0 )
			{
				// Check and add column 'Activityid'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Activityid, kTYPE_OF_COL_Activityid );
				// Check and add column 'Assignedto'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Assignedto, kTYPE_OF_COL_Assignedto );
				// Check and add column 'Defaultquestionset'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Defaultquestionset, kTYPE_OF_COL_Defaultquestionset );
				// Check and add column 'Drivercomments'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Drivercomments, kTYPE_OF_COL_Drivercomments );
				// Check and add column 'Hidestatusdropdown'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Hidestatusdropdown, kTYPE_OF_COL_Hidestatusdropdown );
				// Check and add column 'Location'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Location, kTYPE_OF_COL_Location );
				// Check and add column 'Mandatoryaudit'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Mandatoryaudit, kTYPE_OF_COL_Mandatoryaudit );
				// Check and add column 'Ownerid'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid );
				// Check and add column 'Prioritycode'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Prioritycode, kTYPE_OF_COL_Prioritycode );
				// Check and add column 'Proofofpresence'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Proofofpresence, kTYPE_OF_COL_Proofofpresence );
				// Check and add column 'Resources'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Resources, kTYPE_OF_COL_Resources );
				// Check and add column 'Scheduledend'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Scheduledend, kTYPE_OF_COL_Scheduledend );
				// Check and add column 'Scheduledstart'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Scheduledstart, kTYPE_OF_COL_Scheduledstart );
				// Check and add column 'Serviceid'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Serviceid, kTYPE_OF_COL_Serviceid );
				// Check and add column 'Sessionid'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Sessionid, kTYPE_OF_COL_Sessionid );
				// Check and add column 'Statecode'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode );
				// Check and add column 'Statuscode'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode );
				// Check and add column 'Statusdt'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statusdt, kTYPE_OF_COL_Statusdt );
				// Check and add column 'Statusid'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statusid, kTYPE_OF_COL_Statusid );
				// Check and add column 'Statusnotes'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statusnotes, kTYPE_OF_COL_Statusnotes );
				// Check and add column 'Statussource'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Statussource, kTYPE_OF_COL_Statussource );
				// Check and add column 'Subject'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_Subject, kTYPE_OF_COL_Subject );
				// Check and add column 'ServiceActivityId'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_ServiceActivityId, kTYPE_OF_COL_ServiceActivityId );
				// Check and add column 'SubCategory'
				mCreateColumnIfMissing( oDatabase, oCursorExists, kNAME_OF_TABLE, kNAME_OF_COL_SubCategory, kTYPE_OF_COL_SubCategory );

			}
		}
		finally				
		{
			if( oCursorExists != null ) oCursorExists.close();
		}
	}
		
	/**
	 * Each constant pairs the integer stored in the database and sent in JSON with a display name.
	 * The three lookups differ on a miss: getByEnumID and getByName return UNKNOWN, while
	 * parseOrNull returns null.
	 */
	public enum eStatecodeEnumerator
	{
		  UNKNOWN     (-1, "Unknown")
		, OPEN        ( 0, "Open")
		, CLOSED      ( 1, "Closed")
		, CANCELED    ( 2, "Canceled")
		, SCHEDULED   ( 3, "Scheduled")
		 ;
		
		private final int mintEnumID;
		private final String mstrName;
		
		eStatecodeEnumerator(int enumId, String strName)
		{
			this.mintEnumID = enumId;
			this.mstrName = strName;
		}
		
		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}
		
		public String getName()
		{
			return this.mstrName;
		}
		
		/**
		 * Linear scan over values(); the ids are distinct, so the first match is the only one.
		 */
		public static eStatecodeEnumerator getByEnumID( int intColumnEnumID )
		{
			for( eStatecodeEnumerator action : values() )
			{
				if( action.getEnumID() == intColumnEnumID ) return action;
			}
			
			return UNKNOWN;
		}
		
		/**
		 * The match is case-sensitive, so "closed" gives UNKNOWN. A null argument also gives
		 * UNKNOWN, because equals(null) is false for every name.
		 */
		public static eStatecodeEnumerator getByName( String strActionName )
		{
			for( eStatecodeEnumerator action : values() )
			{
				if( action.getName().equals(strActionName) ) return action;
			}
			
			return UNKNOWN;
		}

		/**
		 * Tries the input as an integer id, then as an exact name. Traces: "3" gives SCHEDULED.
		 * "Closed" fails parseInt, prints the trace, then matches by name and gives CLOSED. "7"
		 * parses but matches no id or name and gives null. Empty or null input returns null at
		 * once.
		 */
		public static eStatecodeEnumerator parseOrNull(String value) {
			if (TextUtils.isEmpty(value)) return null;

			try {
				int intColumnEnumID = Integer.parseInt(value);
				for (eStatecodeEnumerator action : values()) {
					if (action.getEnumID() == intColumnEnumID) return action;
				}
			} catch (NumberFormatException e) {
				// A stack trace is printed for every non-numeric input, including valid names such
				// as "Open"; the method then carries on to the name search.
				e.printStackTrace();
			}

			for (eStatecodeEnumerator action : values()) {
				if (action.getName().equals(value)) return action;
			}

			return null;
		}
	}

	/**
	 * The ids are not contiguous and not in declaration order: some are small integers, others
	 * start at 341380000. Example: a stored 341380003 maps to ONHOLD, and 4 maps to RESERVED.
	 */
	public enum eStatuscodeEnumerator
	{
		UNKNOWN                  (-1, "Unknown")
		, ONHOLD             (341380003, "OnHold")
		, WAITINGFORDETAILS  (341380004, "WaitingforDetails")
		, RESEARCHING        (341380005, "Researching")
		, PENDING            (1, "Pending")
		, TENTATIVE          (2, "Tentative")
		, PROBLEMSOLVED      (8, "ProblemSolved")
		, INFORMATIONPROVIDED  (341380007, "InformationProvided")
		, CANCELED           (9, "Canceled")
		, REQUESTED          (3, "Requested")
		, ACCEPTED           (341380000, "Accepted")
		, ARRIVED            (7, "Arrived")
		, STARTED            (341380001, "Started")
		, REJECTED           (341380002, "Rejected")
		, RESERVED           (4, "Reserved")
		, INPROGRESS         (6, "InProgress")
		, NOSHOW             (10, "NoShow")
		;

		private final int mintEnumID;
		private final String mstrName;

		eStatuscodeEnumerator(int enumId, String strName)
		{
			this.mintEnumID = enumId;
			this.mstrName = strName;
		}

		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}

		public String getName()
		{
			return this.mstrName;
		}

		/**
		 * As with the other enums, an id missing from the list, such as 5, gives UNKNOWN, and a
		 * save then writes -1.
		 */
		public static eStatuscodeEnumerator getByEnumID( int intColumnEnumID )
		{
			for( eStatuscodeEnumerator action : values() )
			{
				if( action.getEnumID() == intColumnEnumID ) return action;
			}

			return UNKNOWN;
		}

		public static eStatuscodeEnumerator getByName( String strActionName )
		{
			for( eStatuscodeEnumerator action : values() )
			{
				if( action.getName().equals(strActionName) ) return action;
			}

			return UNKNOWN;
		}

		/**
		 * Same steps as the state-code parser: for example "341380001" gives STARTED, "NoShow"
		 * gives NOSHOW, and "noshow" gives null.
		 */
		public static eStatuscodeEnumerator parseOrNull(String value) {
			if (TextUtils.isEmpty(value)) return null;

			try {
				int intColumnEnumID = Integer.parseInt(value);
				for (eStatuscodeEnumerator action : values()) {
					if (action.getEnumID() == intColumnEnumID) return action;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			for (eStatuscodeEnumerator action : values()) {
				if (action.getName().equals(value)) return action;
			}

			return null;
		}
	}

	/**
	 * Priorities are stored as 0, 1 or 2; UNKNOWN is -1 and comes only from getByEnumID or
	 * getByName misses or from an explicit "-1" or "Unknown".
	 */
	public enum ePrioritycodeEnumerator
	{
		  UNKNOWN       (-1, "Unknown")
		, LOW           ( 0, "Low")
		, NORMAL        ( 1, "Normal")
		, HIGH          ( 2, "High")
		 ;
		
		private final int mintEnumID;
		private final String mstrName;
		
		ePrioritycodeEnumerator(int enumId, String strName)
		{
			this.mintEnumID = enumId;
			this.mstrName = strName;
		}
		
		public int getEnumID()
		{
			return this.mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(this.mintEnumID);
		}
		
		public String getName()
		{
			return this.mstrName;
		}
		
		public static ePrioritycodeEnumerator getByEnumID( int intColumnEnumID )
		{
			for( ePrioritycodeEnumerator action : values() )
			{
				if( action.getEnumID() == intColumnEnumID ) return action;
			}
			
			return UNKNOWN;
		}
		
		public static ePrioritycodeEnumerator getByName( String strActionName )
		{
			for( ePrioritycodeEnumerator action : values() )
			{
				if( action.getName().equals(strActionName) ) return action;
			}
			
			return UNKNOWN;
		}

		/**
		 * Example traces: "2" gives HIGH by id. "High" gives HIGH by name after a printed
		 * NumberFormatException. "high" gives null because the name match is case-sensitive.
		 */
		public static ePrioritycodeEnumerator parseOrNull(String value) {
			if (TextUtils.isEmpty(value)) return null;

			try {
				int intColumnEnumID = Integer.parseInt(value);
				for (ePrioritycodeEnumerator action : values()) {
					if (action.getEnumID() == intColumnEnumID) return action;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			for (ePrioritycodeEnumerator action : values()) {
				if (action.getName().equals(value)) return action;
			}

			return null;
		}
	}

}
