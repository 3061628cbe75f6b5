/*
 * Maps one audit location schedule record between a local SQLite row, a JSON entity from the web
 * service, and an outgoing JSON attribute list. Rows come in through LoadFromCursor and go out
 * through SaveToDatabase. Before writing, SaveToDatabase reads the stored row back as a pristine
 * copy, so EntityAttributesJSON can later emit only the attributes that differ from it.
 * LoadFromEntity fills the fields from a service entity, and CreateTableIfMissing either creates
 * the table or adds the columns it lacks. The kNAME_OF_COL strings serve as the SQLite column
 * names and as the JSON attribute keys, and the nested enums convert option-set ids and names in
 * both directions.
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
 * Fills the hooks of aDatabaseTable for the inno_auditlocationschedule table. Each row is keyed by
 * a LocalId column that holds the string form of the same UUID that getLocalId returns.
 */
public class cAuditlocationschedule
	extends aDatabaseTable
{
	/**
	 * Log tag, used only by the missing-table message in CreateTableIfMissing.
	 */
	private static final String TAG = "cAuditlocationschedule";

	public static final String kNAME_OF_OBJECT = "";
	/**
	 * Serves as the SQLite table name, as the logical name returned by getLogicalName, and as the
	 * key used to build the content URI in DataUri.
	 */
	public static final String kNAME_OF_TABLE = "inno_auditlocationschedule";
	public static final String kXML_ELEMENT_NAME = "";
	public static final String kXML_GROUP_ELEMENT_NAME = "s";

	/**
	 * These names are used unchanged as SQLite columns, as keys read by LoadFromEntity and as keys
	 * written by EntityAttributesJSON. Renaming one changes the schema and the wire format
	 * together.
	 */
	public static final String kNAME_OF_COL_Auditfrequency = "inno_auditfrequency";
	public static final String kNAME_OF_COL_Auditinterval = "inno_auditinterval";
	public static final String kNAME_OF_COL_Auditlocationschedule_locationid = "inno_auditlocationschedule_locationid";
	public static final String kNAME_OF_COL_Auditlocationscheduleid = "inno_auditlocationscheduleid";
	public static final String kNAME_OF_COL_Lastauditdate = "inno_lastauditdate";
	public static final String kNAME_OF_COL_Locationschedule_questionsetid = "inno_locationschedule_questionsetid";
	public static final String kNAME_OF_COL_Name = "inno_name";
	public static final String kNAME_OF_COL_Nextauditdate = "inno_nextauditdate";
	public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
	public static final String kNAME_OF_COL_Ownerid = "ownerid";
	public static final String kNAME_OF_COL_Owningteam = "owningteam";
	public static final String kNAME_OF_COL_Repeatpatternid = "inno_repeatpatternid";
	public static final String kNAME_OF_COL_Startdate = "inno_startdate";
	public static final String kNAME_OF_COL_Statecode = "statecode";
	public static final String kNAME_OF_COL_Status = "inno_status";
	public static final String kNAME_OF_COL_Statuscode = "statuscode";
	public static final String kNAME_OF_COL_Usedefaultschedule = "inno_usedefaultschedule";
	public static final String kNAME_OF_COL_Warningfrequency = "inno_warningfrequency";
	public static final String kNAME_OF_COL_Warninginterval = "inno_warninginterval";
	public static final String kNAME_OF_COL_Warningrepeatpatternid = "inno_warningrepeatpatternid";
	public static final String kNAME_OF_COL_Warningstartdate = "inno_warningstartdate";
	/**
	 * These two columns are also listed in the add-column pass of CreateTableIfMissing, so older
	 * tables gain them on upgrade. EntityAttributesJSON sends them only for newer service
	 * versions.
	 */
	public static final String kNAME_OF_COL_SampleAuditPeriodid = "inno_sampleauditperiodid";
	public static final String kNAME_OF_COL_ServiceLevel = "inno_servicelevel";
	
	public static final String kNAME_OF_FLD_Auditfrequency = "Auditfrequency";
	public static final String kNAME_OF_FLD_Auditinterval = "Auditinterval";
	public static final String kNAME_OF_FLD_Auditlocationschedule_locationid = "Auditlocationschedule_locationid";
	public static final String kNAME_OF_FLD_Auditlocationscheduleid = "Auditlocationscheduleid";
	public static final String kNAME_OF_FLD_Lastauditdate = "Lastauditdate";
	public static final String kNAME_OF_FLD_Locationschedule_questionsetid = "Locationschedule_questionsetid";
	public static final String kNAME_OF_FLD_Name = "Name";
	public static final String kNAME_OF_FLD_Nextauditdate = "Nextauditdate";
	public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
	public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
	public static final String kNAME_OF_FLD_Owningteam = "Owningteam";
	public static final String kNAME_OF_FLD_Repeatpatternid = "Repeatpatternid";
	public static final String kNAME_OF_FLD_Startdate = "Startdate";
	public static final String kNAME_OF_FLD_Statecode = "Statecode";
	public static final String kNAME_OF_FLD_Status = "Status";
	public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
	public static final String kNAME_OF_FLD_Usedefaultschedule = "Usedefaultschedule";
	public static final String kNAME_OF_FLD_Warningfrequency = "Warningfrequency";
	public static final String kNAME_OF_FLD_Warninginterval = "Warninginterval";
	public static final String kNAME_OF_FLD_Warningrepeatpatternid = "Warningrepeatpatternid";
	public static final String kNAME_OF_FLD_Warningstartdate = "Warningstartdate";

	/**
	 * Returns the content provider URI for this table, built by cContentProvider from the table
	 * name and the given context.
	 */
	public static final Uri DataUri(final Context oContext)
	{
		return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
	}

	/**
	 * SQL types for the columns, used both by the CREATE TABLE statement and by
	 * mCreateColumnIfMissing. UUIDs are stored as their 36-character string form, and dates are
	 * stored in NUMERIC columns as the strings produced by mDateToString.
	 */
	private static final String kTYPE_OF_COL_Auditfrequency = "INTEGER";
	private static final String kTYPE_OF_COL_Auditinterval = "INTEGER";
	private static final String kTYPE_OF_COL_Auditlocationschedule_locationid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Auditlocationscheduleid = "VARCHAR(36)";	// GUID
	private static final String kTYPE_OF_COL_Lastauditdate = "NUMERIC";
	private static final String kTYPE_OF_COL_Locationschedule_questionsetid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Name = "TEXT";
	private static final String kTYPE_OF_COL_Nextauditdate = "NUMERIC";
	private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
	private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Repeatpatternid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Startdate = "NUMERIC";
	private static final String kTYPE_OF_COL_Statecode = "INTEGER";
	private static final String kTYPE_OF_COL_Status = "INTEGER";
	private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
	/**
	 * Holds a Boolean. LoadFromCursor reads it back with getInt and maps exactly 1 to true, so any
	 * other stored number reads as false.
	 */
	private static final String kTYPE_OF_COL_Usedefaultschedule = "NUMERIC";
	private static final String kTYPE_OF_COL_Warningfrequency = "INTEGER";
	private static final String kTYPE_OF_COL_Warninginterval = "INTEGER";
	private static final String kTYPE_OF_COL_Warningrepeatpatternid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_Warningstartdate = "NUMERIC";
	private static final String kTYPE_OF_COL_SampleAuditPeriodid = "VARCHAR(36)";
	private static final String kTYPE_OF_COL_ServiceLevel = "TEXT";

	/**
	 * Leaves every field null except the id, which the field initializer already sets to a fresh
	 * random UUID. A new object therefore has a usable LocalId before it is first saved.
	 */
	public cAuditlocationschedule()
	{
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * onto a row first. Date parsing failures surface as ParseException.
	 */
	public cAuditlocationschedule(final Cursor oCursor) throws ParseException
	{
		this();
		LoadFromCursor(oCursor);
	}

	/**
	 * Returns the same UUID that is written to the LocalId column and matched by SaveToDatabase,
	 * DeleteFromDatabase and LoadFromDatabase.
	 */
	@Override
	public UUID getLocalId()
	{
		return mguidAuditlocationscheduleid;
	}

	/**
	 * The public fields are all nullable. Null is stored as SQL NULL and, for most fields, sent as
	 * a JSON null.
	 */
	public Integer Auditfrequency = null;
	/**
	 * Holds an enum rather than the raw int. The int id is stored in SQLite and sent to the
	 * service through getEnumID.
	 */
	public eAuditintervalEnumerator Auditinterval = null;
	public UUID Auditlocationschedule_locationid = null;
	/**
	 * The row key, kept private behind getter and setter. It is assigned in LoadFromCursor and
	 * LoadFromEntity and is written to both the LocalId column and the
	 * inno_auditlocationscheduleid column.
	 */
	private UUID mguidAuditlocationscheduleid = UUID.randomUUID();
	public Date Lastauditdate = null;
	public UUID Locationschedule_questionsetid = null;
	public String Name = null;
	public Date Nextauditdate = null;
	public Date Overriddencreatedon = null;
	public UUID Ownerid = null;
	public UUID Owningteam = null;
	public UUID Repeatpatternid = null;
	public Date Startdate = null;
	public eStatecodeEnumerator Statecode = null;
	public eStatusEnumerator Status = null;
	public eStatuscodeEnumerator Statuscode = null;
	public Boolean Usedefaultschedule = null;
	public Integer Warningfrequency = null;
	public eWarningintervalEnumerator Warninginterval = null;
	public UUID Warningrepeatpatternid = null;
	public Date Warningstartdate = null;
	public UUID SampleAuditPeriodid = null;
    public String ServiceLevel;

	public UUID getAuditlocationscheduleid()
	{
		return mguidAuditlocationscheduleid;
	}

	/**
	 * Changing the id changes which row SaveToDatabase updates and DeleteFromDatabase removes. The
	 * old row is not touched.
	 */
	public void setAuditlocationscheduleid(UUID uAuditlocationscheduleid)
	{
		mguidAuditlocationscheduleid = uAuditlocationscheduleid;
	}

	/**
	 * Each column is read only if the cursor contains it (getColumnIndex is not -1) and it is not
	 * NULL. Otherwise the field is set to null, so a cursor with a narrow projection clears the
	 * fields it omits, including the id.
	 */
	@Override
	public void LoadFromCursor(final Cursor oCursor) throws ParseException
	{
		if (oCursor.getColumnIndex(kNAME_OF_COL_Auditfrequency) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditfrequency)))
		{
			Auditfrequency = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditfrequency));
		} else Auditfrequency = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Auditinterval) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditinterval)))
		{
			// getByEnumID maps an id that matches no constant to UNKNOWN, not to null. For
			// example, a stored 7 reads back as eAuditintervalEnumerator.UNKNOWN.
			Auditinterval = eAuditintervalEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditinterval)));
		} else Auditinterval = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Auditlocationschedule_locationid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationschedule_locationid)))
		{
			// UUID.fromString throws IllegalArgumentException if the stored text is not a
			// well-formed UUID string.
			Auditlocationschedule_locationid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationschedule_locationid)));
		} else Auditlocationschedule_locationid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Auditlocationscheduleid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationscheduleid)))
		{
			// When this column is missing or NULL, the id becomes null. That replaces the random
			// id from the field initializer.
			mguidAuditlocationscheduleid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Auditlocationscheduleid)));
		} else mguidAuditlocationscheduleid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Lastauditdate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lastauditdate)))
		{
			// Dates are parsed by the base-class helper mStringToDate, and a text it cannot parse
			// raises ParseException, which ends the whole load.
			Lastauditdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Lastauditdate)));
		} else Lastauditdate = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Locationschedule_questionsetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationschedule_questionsetid)))
		{
			Locationschedule_questionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Locationschedule_questionsetid)));
		} else Locationschedule_questionsetid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Name) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name)))
		{
			Name = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Name));
		} else Name = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Nextauditdate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Nextauditdate)))
		{
			Nextauditdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Nextauditdate)));
		} else Nextauditdate = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)))
		{
			Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
		} else Overriddencreatedon = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)))
		{
			Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
		} else Ownerid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)))
		{
			Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
		} else Owningteam = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Repeatpatternid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid)))
		{
			Repeatpatternid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Repeatpatternid)));
		} else Repeatpatternid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Startdate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Startdate)))
		{
			Startdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Startdate)));
		} else Startdate = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)))
		{
			Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
		} else Statecode = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Status) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)))
		{
			Status = eStatusEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Status)));
		} else Status = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)))
		{
			Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
		} else Statuscode = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Usedefaultschedule) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usedefaultschedule)))
		{
			// Rebuilds the Boolean from the integer SQLite stores for it: 1 gives true, and 0 or
			// any other number gives false.
			Usedefaultschedule = (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Usedefaultschedule)) == 1);
		} else Usedefaultschedule = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Warningfrequency) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningfrequency)))
		{
			Warningfrequency = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningfrequency));
		} else Warningfrequency = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Warninginterval) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warninginterval)))
		{
			Warninginterval = eWarningintervalEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warninginterval)));
		} else Warninginterval = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Warningrepeatpatternid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningrepeatpatternid)))
		{
			Warningrepeatpatternid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningrepeatpatternid)));
		} else Warningrepeatpatternid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_Warningstartdate) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningstartdate)))
		{
			Warningstartdate = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Warningstartdate)));
		} else Warningstartdate = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_SampleAuditPeriodid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodid)))
		{
			SampleAuditPeriodid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_SampleAuditPeriodid)));
		} else SampleAuditPeriodid = null;
		if (oCursor.getColumnIndex(kNAME_OF_COL_ServiceLevel) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServiceLevel)))
		{
			ServiceLevel = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ServiceLevel));
		} else ServiceLevel = null;

	}

	
	/**
	 * Snapshot of the row as it stood in the database before the latest SaveToDatabase, or null if
	 * no such row existed. EntityAttributesJSON compares against it to decide which attributes
	 * have changed.
	 */
	private cAuditlocationschedule moPristineCopy = null;
	
	/**
	 * Takes the snapshot first, then writes the row. It tries an UPDATE on LocalId, falls back to
	 * an INSERT if no row matched, and reports which of the two happened.
	 */
	@Override
	protected eSyncOperationType SaveToDatabase(final SQLiteDatabase oDatabase) throws ParseException
	{
		cAuditlocationschedule oPristineCopy = new cAuditlocationschedule();
		// This must run before the write below. Reading afterwards would load the new values, and
		// the change detection in EntityAttributesJSON would then see no differences.
		if (oPristineCopy.LoadFromDatabase(mguidAuditlocationscheduleid, oDatabase))
		{
			moPristineCopy = oPristineCopy;
		}
		else
		{
			moPristineCopy = null;
		}
		
		// Builds the values map once and uses it for both the update and the fallback insert.
		final ContentValues oTable = toContentValues();

		// Returns the number of rows changed. With CONFLICT_IGNORE, a constraint conflict leaves
		// the row as it was and counts as zero rather than throwing.
		final int intUpdateCount = oDatabase.updateWithOnConflict(kNAME_OF_TABLE, oTable, "LocalId=?", new
				String[]{String.valueOf(mguidAuditlocationscheduleid)}, SQLiteDatabase.CONFLICT_IGNORE);
		if (intUpdateCount < 1)
		{
			// insertOrThrow raises SQLException when the insert fails instead of returning -1, so
			// the non-negative check only guards the return code.
			final long lngNewID = oDatabase.insertOrThrow(kNAME_OF_TABLE, null, oTable);
			if (lngNewID >= 0) return eSyncOperationType.INSERT;
		}
		else
		{
			return eSyncOperationType.UPDATE;
		}
		// Reached only when the insert returned a negative row id without throwing.
		return eSyncOperationType.UNKNOWN;
	}

	/**
	 * Writes every field explicitly, with putNull for null values, so an UPDATE also clears
	 * columns whose field is null.
	 */
	protected ContentValues toContentValues()
	{
		final ContentValues oMap = new ContentValues();
		// The LocalId key column gets the same UUID string as the id column written further down.
		if (mguidAuditlocationscheduleid == null) oMap.putNull("LocalId");
		else oMap.put("LocalId", mguidAuditlocationscheduleid.toString());
		if (Auditfrequency == null) oMap.putNull(kNAME_OF_COL_Auditfrequency);
		else oMap.put(kNAME_OF_COL_Auditfrequency, Auditfrequency);
		if (Auditinterval == null) oMap.putNull(kNAME_OF_COL_Auditinterval);
		else oMap.put(kNAME_OF_COL_Auditinterval, Auditinterval.getEnumID());
		if (Auditlocationschedule_locationid == null) oMap.putNull(kNAME_OF_COL_Auditlocationschedule_locationid);
		else oMap.put(kNAME_OF_COL_Auditlocationschedule_locationid, Auditlocationschedule_locationid.toString());
		if (mguidAuditlocationscheduleid == null) oMap.putNull(kNAME_OF_COL_Auditlocationscheduleid);
		else oMap.put(kNAME_OF_COL_Auditlocationscheduleid, mguidAuditlocationscheduleid.toString());
		if (Lastauditdate == null) oMap.putNull(kNAME_OF_COL_Lastauditdate);
		else oMap.put(kNAME_OF_COL_Lastauditdate, mDateToString(Lastauditdate));
		if (Locationschedule_questionsetid == null) oMap.putNull(kNAME_OF_COL_Locationschedule_questionsetid);
		else oMap.put(kNAME_OF_COL_Locationschedule_questionsetid, Locationschedule_questionsetid.toString());
		if (Name == null) oMap.putNull(kNAME_OF_COL_Name);
		else oMap.put(kNAME_OF_COL_Name, Name);
		if (Nextauditdate == null) oMap.putNull(kNAME_OF_COL_Nextauditdate);
		else oMap.put(kNAME_OF_COL_Nextauditdate, mDateToString(Nextauditdate));
		if (Overriddencreatedon == null) oMap.putNull(kNAME_OF_COL_Overriddencreatedon);
		else oMap.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(Overriddencreatedon));
		if (Ownerid == null) oMap.putNull(kNAME_OF_COL_Ownerid);
		else oMap.put(kNAME_OF_COL_Ownerid, Ownerid.toString());
		if (Owningteam == null) oMap.putNull(kNAME_OF_COL_Owningteam);
		else oMap.put(kNAME_OF_COL_Owningteam, Owningteam.toString());
		if (Repeatpatternid == null) oMap.putNull(kNAME_OF_COL_Repeatpatternid);
		else oMap.put(kNAME_OF_COL_Repeatpatternid, Repeatpatternid.toString());
		if (Startdate == null) oMap.putNull(kNAME_OF_COL_Startdate);
		else oMap.put(kNAME_OF_COL_Startdate, mDateToString(Startdate));
		if (Statecode == null) oMap.putNull(kNAME_OF_COL_Statecode);
		else oMap.put(kNAME_OF_COL_Statecode, Statecode.getEnumID());
		if (Status == null) oMap.putNull(kNAME_OF_COL_Status);
		else oMap.put(kNAME_OF_COL_Status, Status.getEnumID());
		if (Statuscode == null) oMap.putNull(kNAME_OF_COL_Statuscode);
		else oMap.put(kNAME_OF_COL_Statuscode, Statuscode.getEnumID());
		// ContentValues keeps the Boolean, and SQLite stores it as 1 or 0, which matches the check
		// LoadFromCursor makes on read.
		if (Usedefaultschedule == null) oMap.putNull(kNAME_OF_COL_Usedefaultschedule);
		else oMap.put(kNAME_OF_COL_Usedefaultschedule, Usedefaultschedule);
		if (Warningfrequency == null) oMap.putNull(kNAME_OF_COL_Warningfrequency);
		else oMap.put(kNAME_OF_COL_Warningfrequency, Warningfrequency);
		if (Warninginterval == null) oMap.putNull(kNAME_OF_COL_Warninginterval);
		else oMap.put(kNAME_OF_COL_Warninginterval, Warninginterval.getEnumID());
		if (Warningrepeatpatternid == null) oMap.putNull(kNAME_OF_COL_Warningrepeatpatternid);
		else oMap.put(kNAME_OF_COL_Warningrepeatpatternid, Warningrepeatpatternid.toString());
		if (Warningstartdate == null) oMap.putNull(kNAME_OF_COL_Warningstartdate);
		else oMap.put(kNAME_OF_COL_Warningstartdate, mDateToString(Warningstartdate));
		if (SampleAuditPeriodid == null) oMap.putNull(kNAME_OF_COL_SampleAuditPeriodid);
		else oMap.put(kNAME_OF_COL_SampleAuditPeriodid, SampleAuditPeriodid.toString());
        if (ServiceLevel == null) oMap.putNull(kNAME_OF_COL_ServiceLevel);
        else oMap.put(kNAME_OF_COL_ServiceLevel, ServiceLevel);
		return oMap;
	}

	/**
	 * Deletes by LocalId and reports whether at least one row was removed. It returns false when
	 * no row had this id.
	 */
	@Override
	protected boolean DeleteFromDatabase(final SQLiteDatabase oDatabase)
	{
		final int intDeleted = oDatabase.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidAuditlocationscheduleid)});
		return intDeleted > 0;
	}

	/**
	 * Requires a non-null id, because it is converted with toString for the LocalId match. The
	 * query's cursor is closed by the overload below.
	 */
	@Override
	protected boolean LoadFromDatabase(final UUID guidLocalId, final SQLiteDatabase oDatabase) throws ParseException
	{
		final Cursor oCursor = oDatabase.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
		return LoadFromDatabase(oCursor);
	}

	/**
	 * Loads the first row of the cursor and closes the cursor in every case, including when
	 * LoadFromCursor throws ParseException.
	 */
	protected boolean LoadFromDatabase(final Cursor oCursor) throws ParseException
	{
		try
		{
			// A null or empty cursor means no matching row. The method returns false, and the
			// finally block still runs.
			if (oCursor == null || oCursor.getCount() == 0) return false;
			oCursor.moveToFirst();
			// After moveToFirst on a non-empty cursor this check is true, so the row is loaded and
			// the method returns true.
			if (!oCursor.isAfterLast())
			{
				LoadFromCursor(oCursor);
				return true;
			}
		}
		finally
		{
			if (oCursor != null) oCursor.close();
		}
		return false;
	}

	/**
	 * Both version getters return this class's constants, declared further down.
	 */
	@Override
	protected int getWSMajorVersion()
	{
		return kWEBSERVICE_MAJOR_VERSION;
	}

	@Override
	protected int getWSMinorVersion()
	{
		return kWEBSERVICE_MINOR_VERSION;
	}
	
	/**
	 * kALL_COLS is the shared array itself, so callers that change its elements change them for
	 * every later query.
	 */
	@Override
	public String[] getAllColumns()
	{
		return kALL_COLS;
	}
	
	/**
	 * Reads the entity's id with getString, which throws JSONException if "id" is absent. A
	 * malformed id makes UUID.fromString throw IllegalArgumentException. The other attributes go
	 * through base-class helpers keyed by the same column names.
	 */
	@Override
	protected void LoadFromEntity(final JSONObject oEntity) throws JSONException, ParseException
	{
		mguidAuditlocationscheduleid = UUID.fromString(oEntity.getString("id"));
		Auditfrequency = mGetAttributeValueInt(oEntity, kNAME_OF_COL_Auditfrequency);
		// Option sets arrive as strings and are parsed with parseOrNull. An empty, unknown or
		// unmatched value therefore gives null here, whereas the cursor path gives UNKNOWN.
		final String strAuditinterval = mGetAttributeValueString(oEntity, kNAME_OF_COL_Auditinterval);
		Auditinterval = eAuditintervalEnumerator.parseOrNull(strAuditinterval);
		Auditlocationschedule_locationid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Auditlocationschedule_locationid);
		Lastauditdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Lastauditdate);
		Locationschedule_questionsetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Locationschedule_questionsetid);
		Name = mGetAttributeValueString(oEntity, kNAME_OF_COL_Name);
		Nextauditdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Nextauditdate);
		Overriddencreatedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Overriddencreatedon);
		Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
		Owningteam = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Owningteam);
		Repeatpatternid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Repeatpatternid);
		Startdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Startdate);
		final String strStatecode = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode);
		Statecode = eStatecodeEnumerator.parseOrNull(strStatecode);
		final String strStatus = mGetAttributeValueString(oEntity, kNAME_OF_COL_Status);
		Status = eStatusEnumerator.parseOrNull(strStatus);
		final String strStatuscode = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statuscode);
		Statuscode = eStatuscodeEnumerator.parseOrNull(strStatuscode);
		// Booleans, ints, UUIDs and dates are converted by the typed base-class helpers, whose
		// behaviour for absent attributes is defined there.
		Usedefaultschedule = mGetAttributeValueBoolean(oEntity, kNAME_OF_COL_Usedefaultschedule);
		Warningfrequency = mGetAttributeValueInt(oEntity, kNAME_OF_COL_Warningfrequency);
		final String strWarninginterval = mGetAttributeValueString(oEntity, kNAME_OF_COL_Warninginterval);
		Warninginterval = eWarningintervalEnumerator.parseOrNull(strWarninginterval);
		Warningrepeatpatternid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Warningrepeatpatternid);
		Warningstartdate = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Warningstartdate);
		
		SampleAuditPeriodid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_SampleAuditPeriodid);
		
		ServiceLevel = mGetAttributeValueString(oEntity, kNAME_OF_COL_ServiceLevel);
		
	}

	/**
	 * Projection for queries on this table. The final entry, "rowid _id", exposes SQLite's rowid
	 * under the name _id, the column Android cursor adapters expect.
	 */
	protected static final String[] kALL_COLS =
	{
			kNAME_OF_COL_Auditfrequency,
			kNAME_OF_COL_Auditinterval,
			kNAME_OF_COL_Auditlocationschedule_locationid,
			kNAME_OF_COL_Auditlocationscheduleid,
			kNAME_OF_COL_Lastauditdate,
			kNAME_OF_COL_Locationschedule_questionsetid,
			kNAME_OF_COL_Name,
			kNAME_OF_COL_Nextauditdate,
			kNAME_OF_COL_Overriddencreatedon,
			kNAME_OF_COL_Ownerid,
			kNAME_OF_COL_Owningteam,
			kNAME_OF_COL_Repeatpatternid,
			kNAME_OF_COL_Startdate,
			kNAME_OF_COL_Statecode,
			kNAME_OF_COL_Status,
			kNAME_OF_COL_Statuscode,
			kNAME_OF_COL_Usedefaultschedule,
			kNAME_OF_COL_Warningfrequency,
			kNAME_OF_COL_Warninginterval,
			kNAME_OF_COL_Warningrepeatpatternid,
			kNAME_OF_COL_Warningstartdate,
			kNAME_OF_COL_SampleAuditPeriodid,
            kNAME_OF_COL_ServiceLevel,
			"rowid _id"
	};

	/**
	 * Returned by getWSMajorVersion and getWSMinorVersion.
	 */
	private static final int kWEBSERVICE_MAJOR_VERSION = 0;
	private static final int kWEBSERVICE_MINOR_VERSION = 0;

	/**
	 * option set enumerator
	 */
	public enum eStatecodeEnumerator
	{
		/**
		 * ACTIVE is 0 and INACTIVE is 1 here, while eStatuscodeEnumerator uses 1 and 2 for the
		 * same names. Mixing the two enums would store the wrong code.
		 */
		UNKNOWN(-1, "Unknown"), ACTIVE(0, "Active"), INACTIVE(1, "Inactive");
		private final int mintEnumID;
		private final String mstrName;

		eStatecodeEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}

		/**
		 * Linear search over the constants, with UNKNOWN as the fallback when no id matches. For
		 * example, getByEnumID(0) gives ACTIVE and getByEnumID(5) gives UNKNOWN.
		 */
		public static eStatecodeEnumerator getByEnumID(final int intEnumID)
		{
			for (eStatecodeEnumerator value : values())
				if (value.getEnumID() == intEnumID)
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Compares names exactly and case-sensitively. "active" matches nothing and returns
		 * UNKNOWN, and a null argument also gives UNKNOWN because equals(null) is false.
		 */
		public static eStatecodeEnumerator getByName(final String strName)
		{
			for (eStatecodeEnumerator value : values())
				if (value.getName().equals(strName))
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Tries the string as an int id first, then as a name, and returns null instead of UNKNOWN
		 * when neither matches. "1" gives INACTIVE, "Active" gives ACTIVE after the number parse
		 * fails, and "9" gives null.
		 */
		public static eStatecodeEnumerator parseOrNull(final String strValue)
		{
			// Both null and "" return null before any parsing is attempted.
			if (TextUtils.isEmpty(strValue)) return null;
			try
			{
				// A number that parses but matches no id drops out of the loop. It then goes on to
				// the name search, which a numeric string will not match.
				final int intValue = Integer.parseInt(strValue);
				for (eStatecodeEnumerator value : values())
				{
					if (value.getEnumID() == intValue) return value;
				}
			}
			catch (NumberFormatException e)
			{
				// A non-numeric value is expected on the name path. The stack trace is printed and
				// the code continues with the name search below.
				e.printStackTrace();
			}
			for (eStatecodeEnumerator value : values())
			{
				if (value.getName().equals(strValue)) return value;
			}
			return null;
		}
	}

	/**
	 * option set enumerator
	 */
	public enum eAuditintervalEnumerator
	{
		/**
		 * These are the ids stored in SQLite and sent to the service. eWarningintervalEnumerator
		 * uses the same ids and names but is a separate type, so the two cannot be assigned to
		 * each other.
		 */
		UNKNOWN(-1, "Unknown"), MINUTES(341380000, "Minutes"), HOURS(341380001, "Hours"), DAYS(341380002, "Days"), WEEKS(341380003, "Weeks"), MONTHS(341380004, "Months"), YEARS(341380005, "Years");
		private final int mintEnumID;
		private final String mstrName;

		eAuditintervalEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}

		/**
		 * Same contract as in eStatecodeEnumerator: an exact id match, else UNKNOWN.
		 */
		public static eAuditintervalEnumerator getByEnumID(final int intEnumID)
		{
			for (eAuditintervalEnumerator value : values())
				if (value.getEnumID() == intEnumID)
				{
					return value;
				}
			return UNKNOWN;
		}

		public static eAuditintervalEnumerator getByName(final String strName)
		{
			for (eAuditintervalEnumerator value : values())
				if (value.getName().equals(strName))
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Same contract as in eStatecodeEnumerator. For example, "341380002" gives DAYS, "Days"
		 * gives DAYS after the number parse fails, and "" gives null.
		 */
		public static eAuditintervalEnumerator parseOrNull(final String strValue)
		{
			if (TextUtils.isEmpty(strValue)) return null;
			try
			{
				final int intValue = Integer.parseInt(strValue);
				for (eAuditintervalEnumerator value : values())
				{
					if (value.getEnumID() == intValue) return value;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			for (eAuditintervalEnumerator value : values())
			{
				if (value.getName().equals(strValue)) return value;
			}
			return null;
		}
	}

	/**
	 * option set enumerator
	 */
	public enum eWarningintervalEnumerator
	{
		/**
		 * Same ids and names as eAuditintervalEnumerator, kept as a separate type for the warning
		 * interval field.
		 */
		UNKNOWN(-1, "Unknown"), MINUTES(341380000, "Minutes"), HOURS(341380001, "Hours"), DAYS(341380002, "Days"), WEEKS(341380003, "Weeks"), MONTHS(341380004, "Months"), YEARS(341380005, "Years");
		private final int mintEnumID;
		private final String mstrName;

		eWarningintervalEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}

		public static eWarningintervalEnumerator getByEnumID(final int intEnumID)
		{
			for (eWarningintervalEnumerator value : values())
				if (value.getEnumID() == intEnumID)
				{
					return value;
				}
			return UNKNOWN;
		}

		public static eWarningintervalEnumerator getByName(final String strName)
		{
			for (eWarningintervalEnumerator value : values())
				if (value.getName().equals(strName))
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Same contract as in eStatecodeEnumerator: numeric id first, then exact name, and null
		 * when neither matches.
		 */
		public static eWarningintervalEnumerator parseOrNull(final String strValue)
		{
			if (TextUtils.isEmpty(strValue)) return null;
			try
			{
				final int intValue = Integer.parseInt(strValue);
				for (eWarningintervalEnumerator value : values())
				{
					if (value.getEnumID() == intValue) return value;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			for (eWarningintervalEnumerator value : values())
			{
				if (value.getName().equals(strValue)) return value;
			}
			return null;
		}
	}

	/**
	 * option set enumerator
	 */
	public enum eStatuscodeEnumerator
	{
		/**
		 * The same names as eStatecodeEnumerator but with different ids, 1 and 2. The SQLite
		 * column and the JSON attribute carry these numbers.
		 */
		UNKNOWN(-1, "Unknown"), ACTIVE(1, "Active"), INACTIVE(2, "Inactive");
		private final int mintEnumID;
		private final String mstrName;

		eStatuscodeEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}

		public static eStatuscodeEnumerator getByEnumID(final int intEnumID)
		{
			for (eStatuscodeEnumerator value : values())
				if (value.getEnumID() == intEnumID)
				{
					return value;
				}
			return UNKNOWN;
		}

		public static eStatuscodeEnumerator getByName(final String strName)
		{
			for (eStatuscodeEnumerator value : values())
				if (value.getName().equals(strName))
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Same contract as in eStatecodeEnumerator. For example, "2" gives INACTIVE and "0" gives
		 * null, because no status code uses 0.
		 */
		public static eStatuscodeEnumerator parseOrNull(final String strValue)
		{
			if (TextUtils.isEmpty(strValue)) return null;
			try
			{
				final int intValue = Integer.parseInt(strValue);
				for (eStatuscodeEnumerator value : values())
				{
					if (value.getEnumID() == intValue) return value;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			for (eStatuscodeEnumerator value : values())
			{
				if (value.getName().equals(strValue)) return value;
			}
			return null;
		}
	}

	/**
	 * option set enumerator
	 */
	public enum eStatusEnumerator
	{
		/**
		 * Values for the inno_status column, stored and sent as these ids.
		 */
		UNKNOWN(-1, "Unknown"), OK(341380000, "Ok"), WARNING(341380001, "Warning"), OVERDUE(341380002, "Overdue");
		private final int mintEnumID;
		private final String mstrName;

		eStatusEnumerator(final int intEnumID, final String strName)
		{
			mintEnumID = intEnumID;
			mstrName = strName;
		}

		public int getEnumID()
		{
			return mintEnumID;
		}

		public String getEnumIdAsString()
		{
			return String.valueOf(mintEnumID);
		}

		public String getName()
		{
			return mstrName;
		}

		public static eStatusEnumerator getByEnumID(final int intEnumID)
		{
			for (eStatusEnumerator value : values())
				if (value.getEnumID() == intEnumID)
				{
					return value;
				}
			return UNKNOWN;
		}

		public static eStatusEnumerator getByName(final String strName)
		{
			for (eStatusEnumerator value : values())
				if (value.getName().equals(strName))
				{
					return value;
				}
			return UNKNOWN;
		}

		/**
		 * Same contract as in eStatecodeEnumerator. For example, "Overdue" gives OVERDUE and
		 * "overdue" gives null because names compare case-sensitively.
		 */
		public static eStatusEnumerator parseOrNull(final String strValue)
		{
			if (TextUtils.isEmpty(strValue)) return null;
			try
			{
				final int intValue = Integer.parseInt(strValue);
				for (eStatusEnumerator value : values())
				{
					if (value.getEnumID() == intValue) return value;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			for (eStatusEnumerator value : values())
			{
				if (value.getName().equals(strValue)) return value;
			}
			return null;
		}
	}

	/**
	 * Passes a fresh instance to the cDatabaseManager singleton and casts the object it returns
	 * back to this class. Any exception from that call propagates to the caller.
	 */
	public static cAuditlocationschedule Load(final UUID guid, final Context oContext) throws Exception
	{
		final cDatabaseManager oDatabase = cDatabaseManager.getInstance();
		return (cAuditlocationschedule) oDatabase.Load(guid, new cAuditlocationschedule(), oContext);
	}

	/**
	 * Appends one JSON attribute per field to sbJSON. A field is written when blnFull is set, when
	 * there is no pristine copy (a new row or no save yet), or when mEqual reports that it differs
	 * from the pristine copy. Unchanged fields are left out of incremental updates.
	 */
	@Override
	public void EntityAttributesJSON(final StringBuilder sbJSON, final boolean blnFull, final int intMajorVersion, final int intMinorVersion)
	{
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Auditfrequency, Auditfrequency))
		{
			// Always written as a number attribute, with no separate null branch as the other
			// fields have.
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Auditfrequency, String.valueOf(Auditfrequency));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Auditinterval, Auditinterval))
		{
			if (Auditinterval == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Auditinterval);
			else mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Auditinterval, String.valueOf(Auditinterval.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Auditlocationschedule_locationid, Auditlocationschedule_locationid))
		{
			// Lookup fields are sent as entity references that name their target logical name,
			// here inno_location, rather than as plain strings.
			if (Auditlocationschedule_locationid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Auditlocationschedule_locationid);
			else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Auditlocationschedule_locationid, Auditlocationschedule_locationid.toString(), "inno_location");
		}
		// Compared through the getters, unlike the other fields. When the id is null, a fixed
		// constant string is sent instead of a JSON null.
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.getAuditlocationscheduleid(), getAuditlocationscheduleid()))
		{
			if (getAuditlocationscheduleid() == null)
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Auditlocationscheduleid, "00000000-0000-0000-0000-000000000000");
			else
				mJsonFormatAttr(sbJSON, kNAME_OF_COL_Auditlocationscheduleid, getAuditlocationscheduleid().toString());
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Lastauditdate, Lastauditdate))
		{
			// Dates are sent in the form produced by mDateToStringISO_Z, which is a different
			// helper from the mDateToString used for SQLite storage.
			if (Lastauditdate == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Lastauditdate);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Lastauditdate, mDateToStringISO_Z(Lastauditdate));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Locationschedule_questionsetid, Locationschedule_questionsetid))
		{
			if (Locationschedule_questionsetid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Locationschedule_questionsetid);
			else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Locationschedule_questionsetid, Locationschedule_questionsetid.toString(), "inno_questionset");
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Name, Name))
		{
			if (Name == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Name);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Name, Name);
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Nextauditdate, Nextauditdate))
		{
			if (Nextauditdate == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Nextauditdate);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Nextauditdate, mDateToStringISO_Z(Nextauditdate));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon))
		{
			if (Overriddencreatedon == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Overriddencreatedon);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Ownerid, Ownerid))
		{
			// Ownerid is sent as a plain string attribute, while Owningteam below is sent as an
			// entity reference to team.
			if (Ownerid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Owningteam, Owningteam))
		{
			if (Owningteam == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Owningteam);
			else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Owningteam, Owningteam.toString(), "team");
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Repeatpatternid, Repeatpatternid))
		{
			if (Repeatpatternid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Repeatpatternid);
			else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Repeatpatternid, Repeatpatternid.toString(), "inno_repeatpattern");
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Startdate, Startdate))
		{
			if (Startdate == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Startdate);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Startdate, mDateToStringISO_Z(Startdate));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statecode, Statecode))
		{
			if (Statecode == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
			else mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Status, Status))
		{
			if (Status == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Status);
			else mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Status, String.valueOf(Status.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Statuscode, Statuscode))
		{
			if (Statuscode == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statuscode);
			else mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statuscode, String.valueOf(Statuscode.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Usedefaultschedule, Usedefaultschedule))
		{
			// Sent as a number attribute built from String.valueOf, so true and false are sent as
			// the text of the Boolean.
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Usedefaultschedule, String.valueOf(Usedefaultschedule));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Warningfrequency, Warningfrequency))
		{
			mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Warningfrequency, String.valueOf(Warningfrequency));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Warninginterval, Warninginterval))
		{
			if (Warninginterval == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Warninginterval);
			else mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Warninginterval, String.valueOf(Warninginterval.getEnumID()));
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Warningrepeatpatternid, Warningrepeatpatternid))
		{
			if (Warningrepeatpatternid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Warningrepeatpatternid);
			else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Warningrepeatpatternid, Warningrepeatpatternid.toString(), "inno_repeatpattern");
		}
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.Warningstartdate, Warningstartdate))
		{
			if (Warningstartdate == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Warningstartdate);
			else mJsonFormatAttr(sbJSON, kNAME_OF_COL_Warningstartdate, mDateToStringISO_Z(Warningstartdate));
		}

		// Only sent to service version 18.2 or later. With 18.1 the attribute is skipped even when
		// it has changed, while 18.2 and 19.0 both send it.
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.SampleAuditPeriodid, SampleAuditPeriodid))
		{
			if (intMajorVersion > 18 || intMajorVersion == 18 && intMinorVersion >= 2)
			{
				if (SampleAuditPeriodid == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_SampleAuditPeriodid);
				else mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_SampleAuditPeriodid, SampleAuditPeriodid.toString(), "inno_sampleauditperiod");
			}
		}

		// Only sent to service version 20.1 or later. For example, 20.0 skips the attribute, and
		// 20.1 and 21.0 send it.
		if (blnFull || moPristineCopy == null || !mEqual(moPristineCopy.ServiceLevel, ServiceLevel))
		{
			if (intMajorVersion > 20 || intMajorVersion == 20 && intMinorVersion >= 1)
			{
				if (ServiceLevel == null) mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_ServiceLevel);
				else mJsonFormatAttr(sbJSON, kNAME_OF_COL_ServiceLevel, ServiceLevel);
			}
		}
	}

	/**
	 * Returns the table name, so the local table and the service entity share one logical name.
	 */
	@Override
	protected String getLogicalName()
	{
		return kNAME_OF_TABLE;
	}

	protected static void CreateTableIfMissing(final SQLiteDatabase oDatabase)
	{
		Cursor oColumns = null;
		try
		{
			boolean blnTableExists = false;
			// Checks sqlite_master for a table of this name, passing the name as a bound argument.
			final Cursor oTable = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
			try
			{
				// A null or empty result means the table is absent. The flag stays false and the
				// CREATE TABLE below runs.
				if (oTable == null || oTable.getCount() == 0)
				{
					Log.d(TAG, "Table does not exist");
				}
				else
				{
					blnTableExists = true;
				}
			}
			finally
			{
				// Closes the lookup cursor before any schema change is made.
				if (oTable != null) oTable.close();
			}
			if (blnTableExists)
			{
				// the table exists, so only add the columns it lacks
				oColumns = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
				// The same table_info cursor is handed to every mCreateColumnIfMissing call, which
				// decides from it whether each column already exists. An empty result skips the
				// whole add-column pass.
				if (oColumns != null && oColumns.getCount() > 0)
				{
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Auditfrequency, kTYPE_OF_COL_Auditfrequency);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Auditinterval, kTYPE_OF_COL_Auditinterval);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Auditlocationschedule_locationid, kTYPE_OF_COL_Auditlocationschedule_locationid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Auditlocationscheduleid, kTYPE_OF_COL_Auditlocationscheduleid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Lastauditdate, kTYPE_OF_COL_Lastauditdate);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Locationschedule_questionsetid, kTYPE_OF_COL_Locationschedule_questionsetid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Name, kTYPE_OF_COL_Name);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Nextauditdate, kTYPE_OF_COL_Nextauditdate);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Repeatpatternid, kTYPE_OF_COL_Repeatpatternid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Startdate, kTYPE_OF_COL_Startdate);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Status, kTYPE_OF_COL_Status);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Usedefaultschedule, kTYPE_OF_COL_Usedefaultschedule);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Warningfrequency, kTYPE_OF_COL_Warningfrequency);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Warninginterval, kTYPE_OF_COL_Warninginterval);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Warningrepeatpatternid, kTYPE_OF_COL_Warningrepeatpatternid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_Warningstartdate, kTYPE_OF_COL_Warningstartdate);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_SampleAuditPeriodid, kTYPE_OF_COL_SampleAuditPeriodid);
					mCreateColumnIfMissing(oDatabase, oColumns, kNAME_OF_TABLE, kNAME_OF_COL_ServiceLevel, kTYPE_OF_COL_ServiceLevel);
				}
				// Returning here keeps the CREATE TABLE from running against a table that already
				// exists. The finally block still closes the columns cursor.
				return;
			}
			// LocalId is the primary key, and it holds the same UUID string that toContentValues
			// also writes into the inno_auditlocationscheduleid column.
			oDatabase.execSQL("CREATE TABLE " + kNAME_OF_TABLE + " (" +
					"LocalId VARCHAR(36) PRIMARY KEY , " +
					kNAME_OF_COL_Auditlocationscheduleid + " " + kTYPE_OF_COL_Auditlocationscheduleid + ", " +
					kNAME_OF_COL_Auditfrequency + " " + kTYPE_OF_COL_Auditfrequency + "  , " +
					kNAME_OF_COL_Auditinterval + " " + kTYPE_OF_COL_Auditinterval + "  , " +
					kNAME_OF_COL_Auditlocationschedule_locationid + " " + kTYPE_OF_COL_Auditlocationschedule_locationid + "  , " +
					kNAME_OF_COL_Lastauditdate + " " + kTYPE_OF_COL_Lastauditdate + "  , " +
					kNAME_OF_COL_Locationschedule_questionsetid + " " + kTYPE_OF_COL_Locationschedule_questionsetid + "  , " +
					kNAME_OF_COL_Name + " " + kTYPE_OF_COL_Name + "  , " +
					kNAME_OF_COL_Nextauditdate + " " + kTYPE_OF_COL_Nextauditdate + "  , " +
					kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon + "  , " +
					kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid + "  , " +
					kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam + "  , " +
					kNAME_OF_COL_Repeatpatternid + " " + kTYPE_OF_COL_Repeatpatternid + "  , " +
					kNAME_OF_COL_Startdate + " " + kTYPE_OF_COL_Startdate + "  , " +
					kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode + "  , " +
					kNAME_OF_COL_Status + " " + kTYPE_OF_COL_Status + "  , " +
					kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode + "  , " +
					kNAME_OF_COL_Usedefaultschedule + " " + kTYPE_OF_COL_Usedefaultschedule + "  , " +
					kNAME_OF_COL_Warningfrequency + " " + kTYPE_OF_COL_Warningfrequency + "  , " +
					kNAME_OF_COL_Warninginterval + " " + kTYPE_OF_COL_Warninginterval + "  , " +
					kNAME_OF_COL_Warningrepeatpatternid + " " + kTYPE_OF_COL_Warningrepeatpatternid + "  , " +
					kNAME_OF_COL_Warningstartdate + " " + kTYPE_OF_COL_Warningstartdate + "  , " +
					kNAME_OF_COL_SampleAuditPeriodid + " " + kTYPE_OF_COL_SampleAuditPeriodid + "  , " +
                    kNAME_OF_COL_ServiceLevel + " " + kTYPE_OF_COL_ServiceLevel + "  " +
					")");
		}
		finally
		{
			// The columns cursor is only opened on the existing-table path, so it can still be
			// null here.
			if (oColumns != null) oColumns.close();
		}
	}
}
