/*
 * Maps one row of the local SQLite incident table to a mutable record whose public fields hold
 * typed values: UUIDs, dates, booleans, text and five nested code enumerations. Rows come in
 * through LoadFromCursor (directly or via the database and cursor loaders), and JSON entities come
 * in through LoadFromEntity. SaveToDatabase first snapshots the stored row into moPristineCopy and
 * then updates or inserts it, keyed on LocalId, which always holds the same UUID as the incidentid
 * column. EntityAttributesJSON later compares each field against that snapshot so that, unless a
 * full write is asked for, only changed attributes are appended, with some attributes gated on the
 * service version passed in. CreateTableIfMissing builds the table on first use and otherwise adds
 * any listed column that an older schema lacks.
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
 * Fills in the aDatabaseTable hooks for this table: row loading, saving, deleting, JSON import and
 * export, logical name and service version. The field list, the column constants, the type
 * constants, the create statement and the column-migration list must all stay in step when a
 * column is added.
 */
public class cIncident extends aDatabaseTable {
    private static final String TAG = "cIncident";

    public static final String kNAME_OF_OBJECT = "";
    /**
     * Used in three roles: the SQLite table name in every query here, the key passed to the
     * content provider for DataUri, and the logical name returned by getLogicalName.
     */
    public static final String kNAME_OF_TABLE = "incident";
    public static final String kNAME_OF_TABLE_REACTIVE_JOB = "inno_reactivejob";
    public static final String kXML_ELEMENT_NAME = "";
    public static final String kXML_GROUP_ELEMENT_NAME = "s";

    public static final String kNAME_OF_FLD_Alertgroup = "Alertgroup";
    public static final String kNAME_OF_FLD_Assignedto = "Assignedto";
    public static final String kNAME_OF_FLD_Casetypecode = "Casetypecode";
    public static final String kNAME_OF_FLD_Createalerts = "Createalerts";
    public static final String kNAME_OF_FLD_Customerid = "Customerid";
    public static final String kNAME_OF_FLD_Drivercomments = "Drivercomments";
    public static final String kNAME_OF_FLD_Followupby = "Followupby";
    public static final String kNAME_OF_FLD_Hidestatusdropdown = "Hidestatusdropdown";
    public static final String kNAME_OF_FLD_Incident_assignedteamid = "Incident_assignedteamid";
    public static final String kNAME_OF_FLD_Incident_casetemplateid = "Incident_casetemplateid";
    public static final String kNAME_OF_FLD_Incident_failureresultid = "Incident_failureresultid";
    public static final String kNAME_OF_FLD_Incidentid = "Incidentid";
    public static final String kNAME_OF_FLD_Location = "Location";
    public static final String kNAME_OF_FLD_Overriddencreatedon = "Overriddencreatedon";
    public static final String kNAME_OF_FLD_CreatedOn = "createdon";
    public static final String kNAME_OF_FLD_Ownerid = "Ownerid";
    public static final String kNAME_OF_FLD_Owningteam = "Owningteam";
    public static final String kNAME_OF_FLD_Prioritycode = "Prioritycode";
    public static final String kNAME_OF_FLD_Questionsetid = "Questionsetid";
    public static final String kNAME_OF_FLD_Serviceid = "Serviceid";
    public static final String kNAME_OF_FLD_Servicelevel = "Servicelevel";
    public static final String kNAME_OF_FLD_Sessionid = "Sessionid";
    public static final String kNAME_OF_FLD_Statecode = "Statecode";
    public static final String kNAME_OF_FLD_Statuscode = "Statuscode";
    public static final String kNAME_OF_FLD_Statusdt = "Statusdt";
    public static final String kNAME_OF_FLD_Statusid = "Statusid";
    public static final String kNAME_OF_FLD_Statusnotes = "Statusnotes";
    public static final String kNAME_OF_FLD_Statussource = "Statussource";
    public static final String kNAME_OF_FLD_Subjectid = "Subjectid";
    public static final String kNAME_OF_FLD_Title = "Title";

    /**
     * These column names serve both as SQLite column names and as the JSON attribute keys read in
     * LoadFromEntity and written in EntityAttributesJSON, so renaming one changes the local schema
     * and the wire format together.
     */
    public static final String kNAME_OF_COL_Alertgroup = "inno_alertgroup";
    public static final String kNAME_OF_COL_Assignedto = "inno_assignedto";
    public static final String kNAME_OF_COL_Casetypecode = "casetypecode";
    public static final String kNAME_OF_COL_Createalerts = "inno_createalerts";
    public static final String kNAME_OF_COL_Customerid = "customerid";
    public static final String kNAME_OF_COL_Drivercomments = "inno_drivercomments";
    public static final String kNAME_OF_COL_Followupby = "followupby";
    public static final String kNAME_OF_COL_Hidestatusdropdown = "inno_hidestatusdropdown";
    public static final String kNAME_OF_COL_Incident_assignedteamid = "inno_incident_assignedteamid";
    public static final String kNAME_OF_COL_Incident_casetemplateid = "inno_incident_casetemplateid";
    public static final String kNAME_OF_COL_Incident_failureresultid = "inno_incident_failureresultid";
    public static final String kNAME_OF_COL_Incidentid = "incidentid";
    public static final String kNAME_OF_COL_Location = "inno_location";
    public static final String kNAME_OF_COL_Overriddencreatedon = "overriddencreatedon";
    public static final String kNAME_OF_COL_CreatedOn = "createdon";
    public static final String kNAME_OF_COL_Ownerid = "ownerid";
    public static final String kNAME_OF_COL_Owningteam = "owningteam";
    public static final String kNAME_OF_COL_Prioritycode = "prioritycode";
    public static final String kNAME_OF_COL_Questionsetid = "inno_questionsetid";
    public static final String kNAME_OF_COL_Serviceid = "inno_serviceid";
    public static final String kNAME_OF_COL_Servicelevel = "inno_servicelevel";
    public static final String kNAME_OF_COL_Sessionid = "inno_sessionid";
    public static final String kNAME_OF_COL_Statecode = "statecode";
    public static final String kNAME_OF_COL_Statuscode = "statuscode";
    public static final String kNAME_OF_COL_Statusdt = "inno_statusdt";
    public static final String kNAME_OF_COL_Statusid = "inno_statusid";
    public static final String kNAME_OF_COL_Statusnotes = "inno_statusnotes";
    public static final String kNAME_OF_COL_Statussource = "inno_statussource";
    public static final String kNAME_OF_COL_Subjectid = "subjectid";
    public static final String kNAME_OF_COL_Title = "title";
    /**
     * ProofOfPresence and TicketNumber are written to JSON only when the caller passes a service
     * version of at least 18.2 and 18.3 respectively; locally they are stored like the other
     * columns.
     */
    public static final String kNAME_OF_COL_ProofOfPresence = "inno_proofofpresence";
    public static final String kNAME_OF_COL_TicketNumber = "ticketnumber";

    /**
     * VARCHAR(36) fits the canonical UUID text form written by UUID.toString: 32 hex digits plus 4
     * hyphens make 36 characters.
     */
    private static final String kTYPE_OF_COL_Alertgroup = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Assignedto = "VARCHAR(36)";
    /**
     * INTEGER columns hold the numeric enum ID from getEnumID, not the enum name, so the stored
     * value survives reordering of the enum constants.
     */
    private static final String kTYPE_OF_COL_Casetypecode = "INTEGER";
    private static final String kTYPE_OF_COL_Createalerts = "INTEGER";
    private static final String kTYPE_OF_COL_Customerid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Drivercomments = "TEXT";
    /**
     * NUMERIC columns hold the dates written as text by mDateToString and the booleans that
     * ContentValues stores for a Boolean; LoadFromCursor reads dates back with getString and
     * booleans with getInt.
     */
    private static final String kTYPE_OF_COL_Followupby = "NUMERIC";
    private static final String kTYPE_OF_COL_Hidestatusdropdown = "NUMERIC";
    private static final String kTYPE_OF_COL_Incident_assignedteamid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Incident_casetemplateid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Incident_failureresultid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Incidentid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Location = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Overriddencreatedon = "NUMERIC";
    private static final String kTYPE_OF_COL_CreatedOn = "NUMERIC";
    private static final String kTYPE_OF_COL_Ownerid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Owningteam = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Prioritycode = "INTEGER";
    private static final String kTYPE_OF_COL_Questionsetid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Serviceid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Servicelevel = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Sessionid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Statecode = "INTEGER";
    private static final String kTYPE_OF_COL_Statuscode = "INTEGER";
    private static final String kTYPE_OF_COL_Statusdt = "NUMERIC";
    private static final String kTYPE_OF_COL_Statusid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Statusnotes = "TEXT";
    private static final String kTYPE_OF_COL_Statussource = "TEXT";
    private static final String kTYPE_OF_COL_Subjectid = "VARCHAR(36)";
    private static final String kTYPE_OF_COL_Title = "TEXT";
    private static final String kTYPE_OF_COL_ProofOfPresence = "NUMERIC";
    private static final String kTYPE_OF_COL_TicketNumber = "TEXT";

    /**
     * Both values are returned as-is by getWSMajorVersion and getWSMinorVersion.
     */
    private static final int kWEBSERVICE_MAJOR_VERSION = 0;
    private static final int kWEBSERVICE_MINOR_VERSION = 0;

    /**
     * The projection returned by getAllColumns. The trailing "rowid _id" aliases SQLite's implicit
     * rowid as _id, the column name Android cursor adapters look up. LocalId is not listed, so a
     * cursor built from this projection supplies the record id only through incidentid, which
     * LoadFromCursor reads.
     */
    protected static final String[] kALL_COLS = {
            kNAME_OF_COL_Alertgroup,
            kNAME_OF_COL_Assignedto,
            kNAME_OF_COL_Casetypecode,
            kNAME_OF_COL_Createalerts,
            kNAME_OF_COL_Customerid,
            kNAME_OF_COL_Drivercomments,
            kNAME_OF_COL_Followupby,
            kNAME_OF_COL_Hidestatusdropdown,
            kNAME_OF_COL_Incident_assignedteamid,
            kNAME_OF_COL_Incident_casetemplateid,
            kNAME_OF_COL_Incident_failureresultid,
            kNAME_OF_COL_Incidentid,
            kNAME_OF_COL_Location,
            kNAME_OF_COL_Overriddencreatedon,
            kNAME_OF_COL_Ownerid,
            kNAME_OF_COL_Owningteam,
            kNAME_OF_COL_Prioritycode,
            kNAME_OF_COL_Questionsetid,
            kNAME_OF_COL_Serviceid,
            kNAME_OF_COL_Servicelevel,
            kNAME_OF_COL_Sessionid,
            kNAME_OF_COL_Statecode,
            kNAME_OF_COL_Statuscode,
            kNAME_OF_COL_Statusdt,
            kNAME_OF_COL_Statusid,
            kNAME_OF_COL_Statusnotes,
            kNAME_OF_COL_Statussource,
            kNAME_OF_COL_Subjectid,
            kNAME_OF_COL_Title,
            kNAME_OF_COL_ProofOfPresence,
            kNAME_OF_COL_TicketNumber,
            kNAME_OF_COL_CreatedOn,
            "rowid _id"
    };

    /**
     * Snapshot of the stored row taken at the start of SaveToDatabase. It is null when no row with
     * this id existed then, or when no save has run yet on this object; in either case
     * EntityAttributesJSON treats every attribute as changed.
     */
    private cIncident moPristineCopy = null;

    public UUID Alertgroup = null;
    public UUID Assignedto = null;
    public eCasetypecodeEnumerator Casetypecode = null;
    public eCreatealertsEnumerator Createalerts = null;
    public UUID Customerid = null;
    public String Drivercomments = null;
    public Date Followupby = null;
    public Boolean Hidestatusdropdown = null;
    public UUID Incident_assignedteamid = null;
    public UUID Incident_casetemplateid = null;
    public UUID Incident_failureresultid = null;
    /**
     * Starts as a fresh random UUID so that a new record already has a key for LocalId and
     * incidentid before its first save. A load from a cursor or a JSON entity replaces it.
     */
    private UUID mguidIncidentid = UUID.randomUUID();
    public UUID Location = null;
    public Date Overriddencreatedon = null;
    public Date CreatedOn = null;
    public UUID Ownerid = null;
    public UUID Owningteam = null;
    public ePrioritycodeEnumerator Prioritycode = null;
    public UUID Questionsetid = null;
    public UUID Serviceid = null;
    public UUID Servicelevel = null;
    public UUID Sessionid = null;
    public eStatecodeEnumerator Statecode = null;
    public eStatuscodeEnumerator Statuscode = null;
    public Date Statusdt = null;
    public UUID Statusid = null;
    public String Statusnotes = null;
    public String Statussource = null;
    public UUID Subjectid = null;
    public String Title = null;
    public Boolean ProofofPresence = null;
    public String TicketNumber;

    /**
     * Builds the content URI for this table through cContentProvider, keyed by kNAME_OF_TABLE.
     */
    public static Uri DataUri(Context oContext) {
        return cContentProvider.getUriFor(oContext, kNAME_OF_TABLE);
    }

    /**
     * Leaves every public field null and keeps the random id from the field initializer.
     */
    public cIncident() {
        super();
    }

    /**
     * The local primary key and the incident id are the same value here, so SaveToDatabase,
     * DeleteFromDatabase and this getter all key on mguidIncidentid.
     */
    @Override
    public UUID getLocalId() {
        return mguidIncidentid;
    }

    public UUID getIncidentid() {
        return mguidIncidentid;
    }

    /**
     * Changing the id also changes which LocalId row a later save updates or a delete removes.
     * Once moPristineCopy is set, it also makes the incidentid attribute count as changed in
     * EntityAttributesJSON.
     */
    public void setIncidentid(UUID guidValue) {
        mguidIncidentid = guidValue;
    }

    /**
     * The random id set by this() is overwritten inside LoadFromCursor: with the row's incidentid,
     * or with null when that column is absent or NULL.
     */
    public cIncident(Cursor oCursor) throws ParseException {
        this();
        LoadFromCursor(oCursor);
    }

    /**
     * Reads the cursor's current row without moving it. Each field is set from its column when the
     * column exists in the projection and is not NULL; otherwise the field becomes null, so a
     * partial projection clears every field it omits. Malformed UUID text makes UUID.fromString
     * throw IllegalArgumentException, and a bad date propagates ParseException from mStringToDate.
     */
    @Override
    public void LoadFromCursor(Cursor oCursor) throws ParseException {
        // getColumnIndex returns -1 for a column missing from the projection, and that test runs
        // before isNull, so getColumnIndexOrThrow in the rest of the condition is reached only for
        // columns that are present and cannot throw.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Alertgroup) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Alertgroup))) {
            Alertgroup = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Alertgroup)));
        } else {
            Alertgroup = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Assignedto) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto))) {
            Assignedto = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Assignedto)));
        } else {
            Assignedto = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Casetypecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetypecode))) {
            // getByEnumID maps an unrecognised stored number to UNKNOWN rather than null. For
            // example, a stored 9 gives UNKNOWN, while a NULL column gives null.
            Casetypecode = eCasetypecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Casetypecode)));
        } else {
            Casetypecode = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Createalerts) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createalerts))) {
            Createalerts = eCreatealertsEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Createalerts)));
        } else {
            Createalerts = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Customerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Customerid))) {
            Customerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Customerid)));
        } else {
            Customerid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Drivercomments) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Drivercomments))) {
            Drivercomments = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Drivercomments));
        } else {
            Drivercomments = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Followupby) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Followupby))) {
            // Dates are fetched as strings even though the column type is NUMERIC, and
            // mStringToDate converts them back. It is the inverse of the mDateToString call used
            // when saving.
            Followupby = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Followupby)));
        } else {
            Followupby = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Hidestatusdropdown) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Hidestatusdropdown))) {
            // Only the stored integer 1 reads back as true. Saving true stores 1 and saving false
            // stores 0, so the round trip holds; any other stored number would read as false.
            Hidestatusdropdown = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Hidestatusdropdown)) == 1;
        } else {
            Hidestatusdropdown = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Incident_assignedteamid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_assignedteamid))) {
            Incident_assignedteamid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_assignedteamid)));
        } else {
            Incident_assignedteamid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Incident_casetemplateid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_casetemplateid))) {
            Incident_casetemplateid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_casetemplateid)));
        } else {
            Incident_casetemplateid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Incident_failureresultid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_failureresultid))) {
            Incident_failureresultid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incident_failureresultid)));
        } else {
            Incident_failureresultid = null;
        }

        // Unlike the other fields, this branch replaces the key itself. When incidentid is missing
        // or NULL the record ends up with a null id, and getLocalId then returns null.
        if (oCursor.getColumnIndex(kNAME_OF_COL_Incidentid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incidentid))) {
            mguidIncidentid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Incidentid)));
        } else {
            mguidIncidentid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Location) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location))) {
            Location = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Location)));
        } else {
            Location = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Overriddencreatedon) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon))) {
            Overriddencreatedon = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Overriddencreatedon)));
        } else {
            Overriddencreatedon = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_CreatedOn) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_CreatedOn))) {
            CreatedOn = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_CreatedOn)));
        } else {
            CreatedOn = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Ownerid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid))) {
            Ownerid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Ownerid)));
        } else {
            Ownerid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Owningteam) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam))) {
            Owningteam = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Owningteam)));
        } else {
            Owningteam = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Prioritycode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Prioritycode))) {
            Prioritycode = ePrioritycodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Prioritycode)));
        } else {
            Prioritycode = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Questionsetid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid))) {
            Questionsetid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Questionsetid)));
        } else {
            Questionsetid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Serviceid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid))) {
            Serviceid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Serviceid)));
        } else {
            Serviceid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Servicelevel) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevel))) {
            Servicelevel = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Servicelevel)));
        } else {
            Servicelevel = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Sessionid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Sessionid))) {
            Sessionid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Sessionid)));
        } else {
            Sessionid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statecode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode))) {
            Statecode = eStatecodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statecode)));
        } else {
            Statecode = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statuscode) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode))) {
            Statuscode = eStatuscodeEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statuscode)));
        } else {
            Statuscode = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statusdt) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdt))) {
            Statusdt = mStringToDate(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusdt)));
        } else {
            Statusdt = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statusid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid))) {
            Statusid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusid)));
        } else {
            Statusid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statusnotes) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes))) {
            Statusnotes = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statusnotes));
        } else {
            Statusnotes = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Statussource) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource))) {
            Statussource = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Statussource));
        } else {
            Statussource = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Subjectid) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subjectid))) {
            Subjectid = UUID.fromString(oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Subjectid)));
        } else {
            Subjectid = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_Title) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Title))) {
            Title = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_Title));
        } else {
            Title = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_ProofOfPresence) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ProofOfPresence))) {
            ProofofPresence = oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_ProofOfPresence)) == 1;
        } else {
            ProofofPresence = null;
        }

        if (oCursor.getColumnIndex(kNAME_OF_COL_TicketNumber) != -1 && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TicketNumber))) {
            TicketNumber = oCursor.getString(oCursor.getColumnIndexOrThrow(kNAME_OF_COL_TicketNumber));
        } else {
            TicketNumber = null;
        }
    }

    /**
     * Snapshots the stored version of this record first, then writes the current fields. The write
     * is an update of the row whose LocalId matches the id, falling back to an insert when no row
     * matched. The returned value tells the caller whether an INSERT or an UPDATE happened.
     */
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDB) throws ParseException {
        // load the pristine copy
        cIncident oPristine = new cIncident();

        // The snapshot must be read before the update below. Read after the update, it would equal
        // the current fields, and EntityAttributesJSON would find no changes to send.
        if (oPristine.LoadFromDatabase(mguidIncidentid, oDB)) {
            moPristineCopy = oPristine;
        } else {
            moPristineCopy = null;
        }

        // Stays UNKNOWN only if the insert path is taken and returns a negative row id.
        eSyncOperationType eResultType = eSyncOperationType.UNKNOWN;

        // The same ContentValues serve both the update and the insert, so they include LocalId as
        // well as every data column.
        ContentValues oValues = toContentValues();

        // CONFLICT_IGNORE makes a constraint clash skip the row instead of failing. A skipped row
        // counts as 0 updated, which sends control to the insert below.
        int intRecsUpdated = oDB.updateWithOnConflict(kNAME_OF_TABLE, oValues, "LocalId=?", new String[]{String.valueOf(mguidIncidentid)}, SQLiteDatabase.CONFLICT_IGNORE);
        if (intRecsUpdated < 1) {
            // insertOrThrow raises SQLException on failure instead of returning -1, so an insert
            // that collides on the LocalId primary key surfaces as an exception to the caller.
            long lngNewID = oDB.insertOrThrow(kNAME_OF_TABLE, null, oValues);
            if (lngNewID >= 0) {
                eResultType = eSyncOperationType.INSERT;
            }
        } else {
            eResultType = eSyncOperationType.UPDATE;
        }

        return eResultType;
    }

    /**
     * Produces one entry per stored column plus LocalId. A null field is written with putNull
     * rather than left out, so an update clears that column instead of keeping its old value.
     */
    protected ContentValues toContentValues() {

        ContentValues oValues = new ContentValues();

        // LocalId and incidentid, written further down, are both taken from mguidIncidentid, so
        // the two columns always hold the same text after a save.
        if (mguidIncidentid == null) {
            oValues.putNull("LocalId");
        } else {
            oValues.put("LocalId", mguidIncidentid.toString());
        }

        if (this.Alertgroup == null) {
            oValues.putNull(kNAME_OF_COL_Alertgroup);
        } else {
            oValues.put(kNAME_OF_COL_Alertgroup, this.Alertgroup.toString());
        }

        if (this.Assignedto == null) {
            oValues.putNull(kNAME_OF_COL_Assignedto);
        } else {
            oValues.put(kNAME_OF_COL_Assignedto, this.Assignedto.toString());
        }

        if (this.Casetypecode == null) {
            oValues.putNull(kNAME_OF_COL_Casetypecode);
        } else {
            // Enums are stored as their numeric ID. For example, Prioritycode NORMAL stores 2, and
            // LoadFromCursor maps 2 back to NORMAL through getByEnumID.
            oValues.put(kNAME_OF_COL_Casetypecode, this.Casetypecode.getEnumID());
        }

        if (this.Createalerts == null) {
            oValues.putNull(kNAME_OF_COL_Createalerts);
        } else {
            oValues.put(kNAME_OF_COL_Createalerts, this.Createalerts.getEnumID());
        }

        if (this.Customerid == null) {
            oValues.putNull(kNAME_OF_COL_Customerid);
        } else {
            oValues.put(kNAME_OF_COL_Customerid, this.Customerid.toString());
        }

        if (this.Drivercomments == null) {
            oValues.putNull(kNAME_OF_COL_Drivercomments);
        } else {
            oValues.put(kNAME_OF_COL_Drivercomments, this.Drivercomments);
        }

        if (this.Followupby == null) {
            oValues.putNull(kNAME_OF_COL_Followupby);
        } else {
            // Dates go through mDateToString, and LoadFromCursor reverses this with mStringToDate;
            // changing one format without the other breaks reading rows already stored.
            oValues.put(kNAME_OF_COL_Followupby, mDateToString(this.Followupby));
        }

        if (this.Hidestatusdropdown == null) {
            oValues.putNull(kNAME_OF_COL_Hidestatusdropdown);
        } else {
            // ContentValues.put with a Boolean lets SQLite store 1 or 0, which matches the getInt
            // comparison with 1 in LoadFromCursor.
            oValues.put(kNAME_OF_COL_Hidestatusdropdown, this.Hidestatusdropdown);
        }

        if (this.Incident_assignedteamid == null) {
            oValues.putNull(kNAME_OF_COL_Incident_assignedteamid);
        } else {
            oValues.put(kNAME_OF_COL_Incident_assignedteamid, this.Incident_assignedteamid.toString());
        }

        if (this.Incident_casetemplateid == null) {
            oValues.putNull(kNAME_OF_COL_Incident_casetemplateid);
        } else {
            oValues.put(kNAME_OF_COL_Incident_casetemplateid, this.Incident_casetemplateid.toString());
        }

        if (this.Incident_failureresultid == null) {
            oValues.putNull(kNAME_OF_COL_Incident_failureresultid);
        } else {
            oValues.put(kNAME_OF_COL_Incident_failureresultid, this.Incident_failureresultid.toString());
        }

        if (this.mguidIncidentid == null) {
            oValues.putNull(kNAME_OF_COL_Incidentid);
        } else {
            oValues.put(kNAME_OF_COL_Incidentid, this.mguidIncidentid.toString());
        }

        if (this.Location == null) {
            oValues.putNull(kNAME_OF_COL_Location);
        } else {
            oValues.put(kNAME_OF_COL_Location, this.Location.toString());
        }

        if (this.Overriddencreatedon == null) {
            oValues.putNull(kNAME_OF_COL_Overriddencreatedon);
        } else {
            oValues.put(kNAME_OF_COL_Overriddencreatedon, mDateToString(this.Overriddencreatedon));
        }

        if (this.CreatedOn == null) {
            oValues.putNull(kNAME_OF_COL_CreatedOn);
        } else {
            oValues.put(kNAME_OF_COL_CreatedOn, mDateToString(this.CreatedOn));
        }

        if (this.Ownerid == null) {
            oValues.putNull(kNAME_OF_COL_Ownerid);
        } else {
            oValues.put(kNAME_OF_COL_Ownerid, this.Ownerid.toString());
        }

        if (this.Owningteam == null) {
            oValues.putNull(kNAME_OF_COL_Owningteam);
        } else {
            oValues.put(kNAME_OF_COL_Owningteam, this.Owningteam.toString());
        }

        if (this.Prioritycode == null) {
            oValues.putNull(kNAME_OF_COL_Prioritycode);
        } else {
            oValues.put(kNAME_OF_COL_Prioritycode, this.Prioritycode.getEnumID());
        }

        if (this.Questionsetid == null) {
            oValues.putNull(kNAME_OF_COL_Questionsetid);
        } else {
            oValues.put(kNAME_OF_COL_Questionsetid, this.Questionsetid.toString());
        }

        if (this.Serviceid == null) {
            oValues.putNull(kNAME_OF_COL_Serviceid);
        } else {
            oValues.put(kNAME_OF_COL_Serviceid, this.Serviceid.toString());
        }

        if (this.Servicelevel == null) {
            oValues.putNull(kNAME_OF_COL_Servicelevel);
        } else {
            oValues.put(kNAME_OF_COL_Servicelevel, this.Servicelevel.toString());
        }

        if (this.Sessionid == null) {
            oValues.putNull(kNAME_OF_COL_Sessionid);
        } else {
            oValues.put(kNAME_OF_COL_Sessionid, this.Sessionid.toString());
        }

        if (this.Statecode == null) {
            oValues.putNull(kNAME_OF_COL_Statecode);
        } else {
            oValues.put(kNAME_OF_COL_Statecode, this.Statecode.getEnumID());
        }

        if (this.Statuscode == null) {
            oValues.putNull(kNAME_OF_COL_Statuscode);
        } else {
            oValues.put(kNAME_OF_COL_Statuscode, this.Statuscode.getEnumID());
        }

        if (this.Statusdt == null) {
            oValues.putNull(kNAME_OF_COL_Statusdt);
        } else {
            oValues.put(kNAME_OF_COL_Statusdt, mDateToString(this.Statusdt));
        }

        if (this.Statusid == null) {
            oValues.putNull(kNAME_OF_COL_Statusid);
        } else {
            oValues.put(kNAME_OF_COL_Statusid, this.Statusid.toString());
        }

        if (this.Statusnotes == null) {
            oValues.putNull(kNAME_OF_COL_Statusnotes);
        } else {
            oValues.put(kNAME_OF_COL_Statusnotes, this.Statusnotes);
        }

        if (this.Statussource == null) {
            oValues.putNull(kNAME_OF_COL_Statussource);
        } else {
            oValues.put(kNAME_OF_COL_Statussource, this.Statussource);
        }

        if (this.Subjectid == null) {
            oValues.putNull(kNAME_OF_COL_Subjectid);
        } else {
            oValues.put(kNAME_OF_COL_Subjectid, this.Subjectid.toString());
        }

        if (this.Title == null) {
            oValues.putNull(kNAME_OF_COL_Title);
        } else {
            oValues.put(kNAME_OF_COL_Title, this.Title);
        }

        if (this.ProofofPresence == null) {
            oValues.putNull(kNAME_OF_COL_ProofOfPresence);
        } else {
            oValues.put(kNAME_OF_COL_ProofOfPresence, this.ProofofPresence);
        }

        if (this.TicketNumber == null) {
            oValues.putNull(kNAME_OF_COL_TicketNumber);
        } else {
            oValues.put(kNAME_OF_COL_TicketNumber, this.TicketNumber);
        }

        return oValues;
    }


    /**
     * Removes the row whose LocalId equals the current id and reports true only if at least one
     * row was deleted. A record that was never saved returns false.
     */
    @Override
    protected boolean DeleteFromDatabase(SQLiteDatabase oDB) {
        return (oDB.delete(kNAME_OF_TABLE, "LocalId=?", new String[]{String.valueOf(mguidIncidentid)})) > 0;
    }

    /**
     * Queries every column of the row with this LocalId and hands the cursor to
     * LoadFromDatabase(Cursor), which fills this object and closes the cursor. guidLocalId must be
     * non-null because toString is called on it.
     */
    @Override
    protected boolean LoadFromDatabase(UUID guidLocalId, SQLiteDatabase oDB) throws ParseException {
        Cursor oCursor = oDB.query(kNAME_OF_TABLE, null, "LocalId=?", new String[]{guidLocalId.toString()}, null, null, null);
        return LoadFromDatabase(oCursor);
    }

    /**
     * Returns one record per row in the table. The cursor variant closes the cursor once it has
     * read every row.
     */
    public static ArrayList<cIncident> LoadAllFromDatabase(SQLiteDatabase oDB) throws ParseException {
        ArrayList<cIncident> oResultSet;
        try {
            // Any exception from the query or from loading rows lands in the catch, which returns
            // a new empty list. A failure on one row therefore drops the rows already read, not
            // just the bad one.
            Cursor oCursor = oDB.query(kNAME_OF_TABLE, null, null, null, null, null, null);
            oResultSet = LoadAllFromDatabase(oCursor);
        } catch (Exception e) {
            // Return an empty list if the query fails.
            oResultSet = new ArrayList<cIncident>();
        }
        return oResultSet;
    }

    /**
     * Loads only the first row of the cursor into this object. It returns true when a row was
     * found and false for a null or empty cursor. The cursor is always closed, even when
     * LoadFromCursor throws, so callers must not reuse it.
     */
    protected boolean LoadFromDatabase(Cursor oCursor) throws ParseException {
        boolean blnResult = false;

        try {
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                // No rows to load.
            } else {
                // Positions the cursor on the first row; without this the cursor would sit before
                // the first row and reading columns would fail.
                oCursor.moveToFirst();

                if (!oCursor.isAfterLast()) {
                    blnResult = true;

                    LoadFromCursor(oCursor);
                }
            }
        } finally {
            // Closing in finally also covers a ParseException or IllegalArgumentException thrown
            // while reading the row.
            if (oCursor != null) {
                oCursor.close();
            }
        }

        return blnResult;
    }

    /**
     * Builds a new record for each row from first to last, collecting them in cursor order. A null
     * or empty cursor yields an empty list. The cursor is closed whether or not loading succeeds,
     * and an exception on any row discards the partial list.
     */
    protected static ArrayList<cIncident> LoadAllFromDatabase(Cursor oCursor) throws ParseException {
        ArrayList<cIncident> oResultSet = new ArrayList<cIncident>();

        try {
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                // No rows to load.
            } else {
                oCursor.moveToFirst();

                if (!oCursor.isAfterLast()) {
                    // moveToNext after the last row sets isAfterLast, which ends the loop. For a
                    // 3-row cursor the body runs 3 times.
                    while (!oCursor.isAfterLast()) {
                        cIncident oRecord = new cIncident();
                        oRecord.LoadFromCursor(oCursor);

                        oResultSet.add(oRecord);

                        oCursor.moveToNext();
                    }
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }

        return oResultSet;
    }

    /**
     * The same shared static array is returned on every call, so callers that modify it would
     * change the projection for every other user.
     */
    @Override
    public String[] getAllColumns() {
        return kALL_COLS;
    }

    /**
     * Copies a JSON entity into this record. The id comes from the entity's "id" key, while the
     * attributes come from keys equal to the column names. getString throws JSONException when
     * "id" is absent, and UUID.fromString throws IllegalArgumentException on malformed text, so
     * the other fields are only read once the id has parsed.
     */
    @Override
    protected void LoadFromEntity(JSONObject oEntity) throws JSONException, ParseException {
        mguidIncidentid = UUID.fromString(oEntity.getString("id"));
        Alertgroup = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Alertgroup);
        Assignedto = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Assignedto);
        // Code values are read as text and resolved with parseOrNull, which accepts either the
        // numeric ID or the exact name, and gives null for empty or unknown input. This differs
        // from the cursor path, which gives UNKNOWN for unknown numbers.
        Casetypecode = eCasetypecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Casetypecode));
        Createalerts = eCreatealertsEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Createalerts));
        Customerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Customerid);
        Drivercomments = mGetAttributeValueString(oEntity, kNAME_OF_COL_Drivercomments);
        Followupby = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Followupby);
        Hidestatusdropdown = mGetAttributeValueBoolean(oEntity, kNAME_OF_COL_Hidestatusdropdown);
        Incident_assignedteamid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Incident_assignedteamid);
        Incident_casetemplateid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Incident_casetemplateid);
        Incident_failureresultid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Incident_failureresultid);
        Location = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Location);
        Overriddencreatedon = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Overriddencreatedon);
        // CreatedOn is taken in from the entity and stored locally, although EntityAttributesJSON
        // never writes it back out.
        CreatedOn = mGetAttributeValueDate(oEntity, kNAME_OF_COL_CreatedOn);
        Ownerid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Ownerid);
        Owningteam = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Owningteam);
        Prioritycode = ePrioritycodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Prioritycode));
        Questionsetid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Questionsetid);
        Serviceid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Serviceid);
        Servicelevel = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Servicelevel);
        Sessionid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Sessionid);
        Statecode = eStatecodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statecode));
        Statuscode = eStatuscodeEnumerator.parseOrNull(mGetAttributeValueString(oEntity, kNAME_OF_COL_Statuscode));
        Statusdt = mGetAttributeValueDate(oEntity, kNAME_OF_COL_Statusdt);
        Statusid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Statusid);
        Statusnotes = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statusnotes);
        Statussource = mGetAttributeValueString(oEntity, kNAME_OF_COL_Statussource);
        Subjectid = mGetAttributeValueUUID(oEntity, kNAME_OF_COL_Subjectid);
        Title = mGetAttributeValueString(oEntity, kNAME_OF_COL_Title);
        ProofofPresence = mGetAttributeValueBoolean(oEntity, kNAME_OF_COL_ProofOfPresence);
        TicketNumber = mGetAttributeValueString(oEntity, kNAME_OF_COL_TicketNumber);
    }


    /**
     * Appends the attribute fragments of this record to sbJSON. With blnFull set, or with no
     * pristine snapshot, every attribute is considered. Otherwise only those whose mEqual
     * comparison with moPristineCopy fails are considered. Some attributes are further limited by
     * the major and minor service version passed in. Lookup IDs are written as entity references
     * carrying a target logical name, codes as number attributes, dates in the ISO_Z form, and
     * nulls as explicit null attributes.
     */
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
        // The same three-way test guards each attribute. For example, with blnFull false and a
        // snapshot whose Alertgroup equals the current one, nothing is written for Alertgroup.
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Alertgroup, Alertgroup))) {
            if (Alertgroup == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Alertgroup);
            } else {
                // The last argument names the entity the UUID refers to. It is a fixed string per
                // attribute, and it differs from the column name for several fields, for example
                // systemuser for Assignedto and team for the two team fields.
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Alertgroup, Alertgroup.toString(), "inno_alertgroup");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Assignedto, Assignedto))) {
            if (Assignedto == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Assignedto);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Assignedto, Assignedto.toString(), "systemuser");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Casetypecode, Casetypecode))) {
            if (Casetypecode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Casetypecode);
            } else {
                // Numeric codes are sent as their enum ID text. UNKNOWN, loaded from an
                // unrecognised stored number, would be sent as -1.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Casetypecode, String.valueOf(Casetypecode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Createalerts, Createalerts))) {
            if (Createalerts == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Createalerts);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Createalerts, String.valueOf(Createalerts.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Customerid, Customerid))) {
            if (Customerid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Customerid);
            } else {
                // Customerid and Ownerid are sent as plain string attributes holding the UUID
                // text, not as entity references with a target name.
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Customerid, Customerid.toString());
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Drivercomments, Drivercomments))) {
            if (Drivercomments == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Drivercomments);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Drivercomments, Drivercomments);
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Followupby, Followupby))) {
            if (Followupby == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Followupby);
            } else {
                // Dates sent to the service use mDateToStringISO_Z, a separate formatter from the
                // mDateToString used for local storage.
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Followupby, mDateToStringISO_Z(Followupby));
            }
        }

        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Hidestatusdropdown, Hidestatusdropdown))) {
            // Only sent for service version 16.0 and later.
            if ((intMajorVersion > 16) || ((intMajorVersion == 16) && (intMinorVersion >= 0))) {
                // This branch has no null check. String.valueOf on a null Boolean yields the text
                // null, so the attribute is written through mJsonFormatNumberAttr with that text
                // rather than through mJsonFormatAttrNULL. Version 16.0 or 17.4 sends it; version
                // 15.9 skips it.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Hidestatusdropdown, String.valueOf(Hidestatusdropdown));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Incident_assignedteamid, Incident_assignedteamid))) {
            if (Incident_assignedteamid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Incident_assignedteamid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Incident_assignedteamid, Incident_assignedteamid.toString(), "team");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Incident_casetemplateid, Incident_casetemplateid))) {
            if (Incident_casetemplateid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Incident_casetemplateid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Incident_casetemplateid, Incident_casetemplateid.toString(), "inno_casetemplate");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Incident_failureresultid, Incident_failureresultid))) {
            if (Incident_failureresultid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Incident_failureresultid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Incident_failureresultid, Incident_failureresultid.toString(), "inno_failureresult");
            }
        }
        // getIncidentid is compared on both sides, so with a snapshot present the id is sent only
        // when setIncidentid has changed it since the save.
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.getIncidentid(), getIncidentid()))) {
            if (getIncidentid() == null) {
                // A null id is written as a fixed all-zero UUID text under the incidentid key
                // rather than as a null attribute.
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Incidentid, "00000000-0000-0000-0000-000000000000");
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Incidentid, getIncidentid().toString());
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Location, Location))) {
            if (Location == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Location);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Location, Location.toString(), "inno_location");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Overriddencreatedon, Overriddencreatedon))) {
            if (Overriddencreatedon == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Overriddencreatedon);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Overriddencreatedon, mDateToStringISO_Z(Overriddencreatedon));
            }
        }
        if (!blnFull && moPristineCopy != null && mEqual(moPristineCopy.CreatedOn, CreatedOn)) {

        } else {
            // CreatedOn is never sent.
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Ownerid, Ownerid))) {
            if (Ownerid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Ownerid);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Ownerid, Ownerid.toString());
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Owningteam, Owningteam))) {
            if (Owningteam == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Owningteam);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Owningteam, Owningteam.toString(), "team");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Prioritycode, Prioritycode))) {
            if (Prioritycode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Prioritycode);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Prioritycode, String.valueOf(Prioritycode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Questionsetid, Questionsetid))) {
            if (Questionsetid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Questionsetid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Questionsetid, Questionsetid.toString(), "inno_questionset");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Serviceid, Serviceid))) {
            if (Serviceid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Serviceid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Serviceid, Serviceid.toString(), "service");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Servicelevel, Servicelevel))) {
            if (Servicelevel == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Servicelevel);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Servicelevel, Servicelevel.toString(), "inno_servicelevel");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Sessionid, Sessionid))) {
            if (Sessionid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Sessionid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Sessionid, Sessionid.toString(), "inno_auditsession");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statecode, Statecode))) {
            if (Statecode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statecode);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statecode, String.valueOf(Statecode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statuscode, Statuscode))) {
            if (Statuscode == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statuscode);
            } else {
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_Statuscode, String.valueOf(Statuscode.getEnumID()));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statusdt, Statusdt))) {
            // Only sent for service version 4.5 and later.
            if ((intMajorVersion > 4) || ((intMajorVersion == 4) && (intMinorVersion >= 5))) {
                if (Statusdt == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statusdt);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Statusdt, mDateToStringISO_Z(Statusdt));
                }
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statusid, Statusid))) {
            if (Statusid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statusid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Statusid, Statusid.toString(), "inno_status");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statusnotes, Statusnotes))) {
            if (Statusnotes == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statusnotes);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Statusnotes, Statusnotes);
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statussource, Statussource))) {
            // Only sent for service version 15.1 and later.
            if ((intMajorVersion > 15) || ((intMajorVersion == 15) && (intMinorVersion >= 1))) {
                if (Statussource == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Statussource);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_Statussource, Statussource);
                }
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Subjectid, Subjectid))) {
            if (Subjectid == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Subjectid);
            } else {
                mJsonFormatEntityRef(sbJSON, kNAME_OF_COL_Subjectid, Subjectid.toString(), "subject");
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.Title, Title))) {
            if (Title == null) {
                mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_Title);
            } else {
                mJsonFormatAttr(sbJSON, kNAME_OF_COL_Title, Title);
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.ProofofPresence, ProofofPresence))) {
            // Only sent for service version 18.2 and later.
            if ((intMajorVersion > 18) || ((intMajorVersion == 18) && (intMinorVersion >= 2))) {
                // Written the same way as Hidestatusdropdown: no null check, so a null field
                // becomes the text null, and it is only sent from service version 18.2.
                mJsonFormatNumberAttr(sbJSON, kNAME_OF_COL_ProofOfPresence, String.valueOf(ProofofPresence));
            }
        }
        if (blnFull || (moPristineCopy == null) || (!mEqual(moPristineCopy.TicketNumber, TicketNumber))) {
            // Only sent for service version 18.3 and later.
            if ((intMajorVersion > 18) || ((intMajorVersion == 18) && (intMinorVersion >= 3))) {
                if (TicketNumber == null) {
                    mJsonFormatAttrNULL(sbJSON, kNAME_OF_COL_TicketNumber);
                } else {
                    mJsonFormatAttr(sbJSON, kNAME_OF_COL_TicketNumber, TicketNumber);
                }
            }
        }
    }

    /**
     * Priority code with numeric IDs 1 to 3 and UNKNOWN as -1. The ID is what is stored locally
     * and sent to the service, and the name is the text form accepted by getByName and
     * parseOrNull.
     */
    public enum ePrioritycodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        HIGH(1, "High"),
        NORMAL(2, "Normal"),
        LOW(3, "Low");

        private final int mintEnumID;
        private final String mstrName;

        ePrioritycodeEnumerator(int intEnumID, String strName) {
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
         * Linear scan in declaration order. For example, getByEnumID(3) gives LOW and
         * getByEnumID(4) gives UNKNOWN. Passing -1 also gives UNKNOWN, because that is its own ID.
         */
        public static ePrioritycodeEnumerator getByEnumID(int intEnumID) {
            ePrioritycodeEnumerator matchingEnum = UNKNOWN;

            for (ePrioritycodeEnumerator oEnumVal : ePrioritycodeEnumerator.values()) {
                if (oEnumVal.getEnumID() == intEnumID) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Exact, case-sensitive match on the name. getByName("Low") gives LOW, while
         * getByName("low") or null give UNKNOWN, since equals on a null argument returns false.
         */
        public static ePrioritycodeEnumerator getByName(String strName) {
            ePrioritycodeEnumerator matchingEnum = UNKNOWN;

            for (ePrioritycodeEnumerator oEnumVal : ePrioritycodeEnumerator.values()) {
                if (oEnumVal.getName().equals(strName)) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Looks the value up first as an enum ID, then as a name;
         * returns null if it is empty or no match is found.
         */
        public static ePrioritycodeEnumerator parseOrNull(String strValue) {
            ePrioritycodeEnumerator oResult = null;

            // TextUtils.isEmpty treats both null and "" as empty, so either returns null without
            // trying a lookup.
            if (TextUtils.isEmpty(strValue)) {
            } else {
                // First experiment with it being the enum ID
                try {
                    // Non-numeric text makes parseInt throw, which skips the ID scan. Numeric text
                    // that matches no ID leaves oResult null, so the name search below still runs;
                    // for example "9" finds no ID and no name and returns null.
                    int intEnumID = Integer.parseInt(strValue);
                    for (ePrioritycodeEnumerator oEnumVal : ePrioritycodeEnumerator.values()) {
                        if (oEnumVal.getEnumID() == intEnumID) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    // The stack trace is printed for every non-numeric value, including valid
                    // names such as "High", before the name search runs.
                    e.printStackTrace();
                }

                // If that failed, then search by name.
                if (oResult == null) {
                    // Reached for text that is not a known ID. "Normal" matches NORMAL here, while
                    // "normal" returns null because the comparison is case-sensitive.
                    for (ePrioritycodeEnumerator oEnumVal : ePrioritycodeEnumerator.values()) {
                        if (oEnumVal.getName().equals(strValue)) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                }
            }

            return oResult;
        }
    }

    /**
     * Status reason codes drawn from two ranges: small values from 1 to 6 plus 1000 and 2000, and
     * values from 341380000 to 341380007. Declaration order does not follow the numbers, but each
     * ID is unique, so the first match found by the scans is the only one.
     */
    public enum eStatuscodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        REQUESTED(341380007, "Requested"),
        PENDING(341380000, "Pending"),
        TENTATIVE(341380005, "Tentative"),
        RESERVED(341380006, "Reserved"),
        ACCEPTED(341380001, "Accepted"),
        ARRIVED(341380002, "Arrived"),
        STARTED(341380003, "Started"),
        REJECTED(341380004, "Rejected"),
        OPEN(1, "Open"),
        ONHOLD(2, "OnHold"),
        WAITINGFORDETAILS(3, "WaitingforDetails"),
        RESEARCHING(4, "Researching"),
        INFORMATIONPROVIDED(1000, "InformationProvided"),
        PROBLEMSOLVED(5, "ProblemSolved"),
        CANCELED(6, "Canceled"),
        MERGED(2000, "Merged");

        private final int mintEnumID;
        private final String mstrName;

        eStatuscodeEnumerator(int intEnumID, String strName) {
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
         * For example, getByEnumID(341380002) gives ARRIVED and getByEnumID(1000) gives
         * INFORMATIONPROVIDED, while a number in neither range, such as 7, gives UNKNOWN.
         */
        public static eStatuscodeEnumerator getByEnumID(int intEnumID) {
            eStatuscodeEnumerator matchingEnum = UNKNOWN;

            for (eStatuscodeEnumerator oEnumVal : eStatuscodeEnumerator.values()) {
                if (oEnumVal.getEnumID() == intEnumID) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Names are compared exactly, so "OnHold" matches ONHOLD but "On Hold" or "onhold" give
         * UNKNOWN.
         */
        public static eStatuscodeEnumerator getByName(String strName) {
            eStatuscodeEnumerator matchingEnum = UNKNOWN;

            for (eStatuscodeEnumerator oEnumVal : eStatuscodeEnumerator.values()) {
                if (oEnumVal.getName().equals(strName)) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Looks the value up first as an enum ID, then as a name;
         * returns null if it is empty or no match is found.
         */
        public static eStatuscodeEnumerator parseOrNull(String strValue) {
            // "2000" resolves by ID to MERGED. "Merged" fails parseInt, prints a stack trace and
            // then resolves by name. "-1" resolves by ID to UNKNOWN rather than to null.
            eStatuscodeEnumerator oResult = null;

            if (TextUtils.isEmpty(strValue)) {
            } else {
                // First experiment with it being the enum ID
                try {
                    int intEnumID = Integer.parseInt(strValue);
                    for (eStatuscodeEnumerator oEnumVal : eStatuscodeEnumerator.values()) {
                        if (oEnumVal.getEnumID() == intEnumID) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // If that failed, then search by name.
                if (oResult == null) {
                    for (eStatuscodeEnumerator oEnumVal : eStatuscodeEnumerator.values()) {
                        if (oEnumVal.getName().equals(strValue)) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                }
            }

            return oResult;
        }
    }

    /**
     * Record state with ACTIVE as 0, RESOLVED as 1 and CANCELED as 2, and UNKNOWN as -1.
     */
    public enum eStatecodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        ACTIVE(0, "Active"),
        RESOLVED(1, "Resolved"),
        CANCELED(2, "Canceled");

        private final int mintEnumID;
        private final String mstrName;

        eStatecodeEnumerator(int intEnumID, String strName) {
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
         * A stored 0 maps to ACTIVE, not to UNKNOWN, so zero is a real state here; any number
         * other than -1 to 2 gives UNKNOWN.
         */
        public static eStatecodeEnumerator getByEnumID(int intEnumID) {
            eStatecodeEnumerator matchingEnum = UNKNOWN;

            for (eStatecodeEnumerator oEnumVal : eStatecodeEnumerator.values()) {
                if (oEnumVal.getEnumID() == intEnumID) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * "Resolved" gives RESOLVED, while "RESOLVED" gives UNKNOWN because names are compared
         * exactly.
         */
        public static eStatecodeEnumerator getByName(String strName) {
            eStatecodeEnumerator matchingEnum = UNKNOWN;

            for (eStatecodeEnumerator oEnumVal : eStatecodeEnumerator.values()) {
                if (oEnumVal.getName().equals(strName)) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Looks the value up first as an enum ID, then as a name;
         * returns null if it is empty or no match is found.
         */
        public static eStatecodeEnumerator parseOrNull(String strValue) {
            // "0" gives ACTIVE through the ID scan. "Canceled" reaches the name scan and gives
            // CANCELED. An empty string gives null, not ACTIVE.
            eStatecodeEnumerator oResult = null;

            if (TextUtils.isEmpty(strValue)) {
            } else {
                // First experiment with it being the enum ID
                try {
                    int intEnumID = Integer.parseInt(strValue);
                    for (eStatecodeEnumerator oEnumVal : eStatecodeEnumerator.values()) {
                        if (oEnumVal.getEnumID() == intEnumID) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // If that failed, then search by name.
                if (oResult == null) {
                    for (eStatecodeEnumerator oEnumVal : eStatecodeEnumerator.values()) {
                        if (oEnumVal.getName().equals(strValue)) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                }
            }

            return oResult;
        }
    }

    /**
     * Alert-creation setting with IDs 341380000 to 341380004 and UNKNOWN as -1; it is stored and
     * sent by its numeric ID.
     */
    public enum eCreatealertsEnumerator {
        UNKNOWN(-1, "Unknown"),
        NONE(341380000, "None"),
        CREATED(341380001, "Created"),
        RESOLVED(341380002, "Resolved"),
        CREATEDORRESOLVED(341380003, "CreatedorResolved"),
        ALLSTATUSCHANGES(341380004, "AllStatusChanges");

        private final int mintEnumID;
        private final String mstrName;

        eCreatealertsEnumerator(int intEnumID, String strName) {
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
         * getByEnumID(341380003) gives CREATEDORRESOLVED, while getByEnumID(0) gives UNKNOWN
         * because no constant uses 0.
         */
        public static eCreatealertsEnumerator getByEnumID(int intEnumID) {
            eCreatealertsEnumerator matchingEnum = UNKNOWN;

            for (eCreatealertsEnumerator oEnumVal : eCreatealertsEnumerator.values()) {
                if (oEnumVal.getEnumID() == intEnumID) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * The name "CreatedorResolved" has a lowercase "or", and equals is case-sensitive, so
         * "CreatedOrResolved" gives UNKNOWN.
         */
        public static eCreatealertsEnumerator getByName(String strName) {
            eCreatealertsEnumerator matchingEnum = UNKNOWN;

            for (eCreatealertsEnumerator oEnumVal : eCreatealertsEnumerator.values()) {
                if (oEnumVal.getName().equals(strName)) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Looks the value up first as an enum ID, then as a name;
         * returns null if it is empty or no match is found.
         */
        public static eCreatealertsEnumerator parseOrNull(String strValue) {
            // "341380004" gives ALLSTATUSCHANGES by ID, and "None" gives NONE by name after
            // parseInt fails.
            eCreatealertsEnumerator oResult = null;

            if (TextUtils.isEmpty(strValue)) {
            } else {
                // First experiment with it being the enum ID
                try {
                    int intEnumID = Integer.parseInt(strValue);
                    for (eCreatealertsEnumerator oEnumVal : eCreatealertsEnumerator.values()) {
                        if (oEnumVal.getEnumID() == intEnumID) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // If that failed, then search by name.
                if (oResult == null) {
                    for (eCreatealertsEnumerator oEnumVal : eCreatealertsEnumerator.values()) {
                        if (oEnumVal.getName().equals(strValue)) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                }
            }

            return oResult;
        }
    }

    /**
     * Case type with IDs 1 to 7 and UNKNOWN as -1; QUESTION (1) is declared after PROBLEM (2),
     * which makes no difference because lookups compare IDs, not positions.
     */
    public enum eCasetypecodeEnumerator {
        UNKNOWN(-1, "Unknown"),
        PROBLEM(2, "Problem"),
        QUESTION(1, "Question"),
        REQUEST(3, "Request"),
        REACTIVE(4, "Reactive"),
        SERVICEFAILURE(5, "Service Failure"),
        QUERY(6, "Query"),
        OOSOUTOFSCOPE(7, "OOS out of scope");

        private final int mintEnumID;
        private final String mstrName;

        eCasetypecodeEnumerator(int intEnumID, String strName) {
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
         * getByEnumID(4) gives REACTIVE and getByEnumID(8) gives UNKNOWN.
         */
        public static eCasetypecodeEnumerator getByEnumID(int intEnumID) {
            eCasetypecodeEnumerator matchingEnum = UNKNOWN;

            for (eCasetypecodeEnumerator oEnumVal : eCasetypecodeEnumerator.values()) {
                if (oEnumVal.getEnumID() == intEnumID) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Some names contain spaces, so the input must match exactly: "Service Failure" gives
         * SERVICEFAILURE, but "ServiceFailure" gives UNKNOWN.
         */
        public static eCasetypecodeEnumerator getByName(String strName) {
            eCasetypecodeEnumerator matchingEnum = UNKNOWN;

            for (eCasetypecodeEnumerator oEnumVal : eCasetypecodeEnumerator.values()) {
                if (oEnumVal.getName().equals(strName)) {
                    matchingEnum = oEnumVal;
                    break;
                }
            }

            return matchingEnum;
        }

        /**
         * Looks the value up first as an enum ID, then as a name;
         * returns null if it is empty or no match is found.
         */
        public static eCasetypecodeEnumerator parseOrNull(String strValue) {
            // "5" and "Service Failure" both yield SERVICEFAILURE, the first by ID and the second
            // by name; "OOS out of scope" must match including its spaces and case.
            eCasetypecodeEnumerator oResult = null;

            if (TextUtils.isEmpty(strValue)) {
            } else {
                // First experiment with it being the enum ID
                try {
                    int intEnumID = Integer.parseInt(strValue);
                    for (eCasetypecodeEnumerator oEnumVal : eCasetypecodeEnumerator.values()) {
                        if (oEnumVal.getEnumID() == intEnumID) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // If that failed, then search by name.
                if (oResult == null) {
                    for (eCasetypecodeEnumerator oEnumVal : eCasetypecodeEnumerator.values()) {
                        if (oEnumVal.getName().equals(strValue)) {
                            oResult = oEnumVal;
                            break;
                        }
                    }
                }
            }

            return oResult;
        }
    }

    /**
     * Delegates to the shared cDatabaseManager instance, passing a new empty record for it to
     * fill, and casts the result back to cIncident. Any failure reaches the caller as an
     * Exception.
     */
    public static cIncident Load(UUID guidLocalId, Context oContext) throws Exception {
        return (cIncident) cDatabaseManager.getInstance().Load(guidLocalId, new cIncident(), oContext);
    }

    /**
     * Returns the table name, which is also the logical name used by the base class.
     */
    @Override
    protected String getLogicalName() {
        return kNAME_OF_TABLE;
    }

    /**
     * Returns kWEBSERVICE_MAJOR_VERSION unchanged.
     */
    @Override
    protected int getWSMajorVersion() {
        return kWEBSERVICE_MAJOR_VERSION;
    }

    /**
     * Returns kWEBSERVICE_MINOR_VERSION unchanged.
     */
    @Override
    protected int getWSMinorVersion() {
        return kWEBSERVICE_MINOR_VERSION;
    }

    /**
     * Creates the incident table when sqlite_master has no table of that name. Otherwise it reads
     * the existing column list and asks mCreateColumnIfMissing to add each listed column it needs.
     * A column added to the class must appear both in the create statement and in the migration
     * list, or new installs and upgraded databases will differ.
     */
    protected static void CreateTableIfMissing(SQLiteDatabase oDatabase) {
        // Check table exists.
        boolean blnTableDoesntExist = false;
        Cursor oTableCursor = null;

        try {
            // The table name is passed as a bound argument, so the lookup compares the name text
            // exactly and returns at most one row because of DISTINCT.
            oTableCursor = oDatabase.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE type='table' AND tbl_name = ?", new String[]{kNAME_OF_TABLE});
            // A null cursor is treated the same as no matching row, so the code goes on to create
            // the table.
            if ((oTableCursor == null) || (oTableCursor.getCount() == 0)) {
                blnTableDoesntExist = true;
                Log.d(TAG, "Table does not exist");
            } else {
                // Table exists; missing columns are added below.
            }
        } finally {
            // The cursor is closed before any schema change runs below, so it is not left open
            // while the table is created or altered.
            if (oTableCursor != null) {
                oTableCursor.close();
            }
        }

        if (blnTableDoesntExist) {
            // If the table doesn't exist, then create it.
            StringBuilder sbSQL = new StringBuilder();
            sbSQL.append("CREATE TABLE " + kNAME_OF_TABLE + " (");

            // LocalId is the primary key that SaveToDatabase, DeleteFromDatabase and
            // LoadFromDatabase all match on. It is only ever created here, because the migration
            // list below does not include it.
            sbSQL.append("LocalId");
            sbSQL.append(" VARCHAR(36) PRIMARY KEY");

            // Each column is declared from its name and type constants, for example incidentid
            // VARCHAR(36). Editing a kTYPE_OF_COL value changes new tables only, because columns
            // that already exist are not altered.
            sbSQL.append(", " + kNAME_OF_COL_Incidentid + " " + kTYPE_OF_COL_Incidentid);
            sbSQL.append(", " + kNAME_OF_COL_Alertgroup + " " + kTYPE_OF_COL_Alertgroup);
            sbSQL.append(", " + kNAME_OF_COL_Assignedto + " " + kTYPE_OF_COL_Assignedto);
            sbSQL.append(", " + kNAME_OF_COL_Casetypecode + " " + kTYPE_OF_COL_Casetypecode);
            sbSQL.append(", " + kNAME_OF_COL_Createalerts + " " + kTYPE_OF_COL_Createalerts);
            sbSQL.append(", " + kNAME_OF_COL_Customerid + " " + kTYPE_OF_COL_Customerid);
            sbSQL.append(", " + kNAME_OF_COL_Drivercomments + " " + kTYPE_OF_COL_Drivercomments);
            sbSQL.append(", " + kNAME_OF_COL_Followupby + " " + kTYPE_OF_COL_Followupby);
            sbSQL.append(", " + kNAME_OF_COL_Hidestatusdropdown + " " + kTYPE_OF_COL_Hidestatusdropdown);
            sbSQL.append(", " + kNAME_OF_COL_Incident_assignedteamid + " " + kTYPE_OF_COL_Incident_assignedteamid);
            sbSQL.append(", " + kNAME_OF_COL_Incident_casetemplateid + " " + kTYPE_OF_COL_Incident_casetemplateid);
            sbSQL.append(", " + kNAME_OF_COL_Incident_failureresultid + " " + kTYPE_OF_COL_Incident_failureresultid);
            sbSQL.append(", " + kNAME_OF_COL_Location + " " + kTYPE_OF_COL_Location);
            sbSQL.append(", " + kNAME_OF_COL_Overriddencreatedon + " " + kTYPE_OF_COL_Overriddencreatedon);
            sbSQL.append(", " + kNAME_OF_COL_CreatedOn + " " + kTYPE_OF_COL_CreatedOn);
            sbSQL.append(", " + kNAME_OF_COL_Ownerid + " " + kTYPE_OF_COL_Ownerid);
            sbSQL.append(", " + kNAME_OF_COL_Owningteam + " " + kTYPE_OF_COL_Owningteam);
            sbSQL.append(", " + kNAME_OF_COL_Prioritycode + " " + kTYPE_OF_COL_Prioritycode);
            sbSQL.append(", " + kNAME_OF_COL_Questionsetid + " " + kTYPE_OF_COL_Questionsetid);
            sbSQL.append(", " + kNAME_OF_COL_Serviceid + " " + kTYPE_OF_COL_Serviceid);
            sbSQL.append(", " + kNAME_OF_COL_Servicelevel + " " + kTYPE_OF_COL_Servicelevel);
            sbSQL.append(", " + kNAME_OF_COL_Sessionid + " " + kTYPE_OF_COL_Sessionid);
            sbSQL.append(", " + kNAME_OF_COL_Statecode + " " + kTYPE_OF_COL_Statecode);
            sbSQL.append(", " + kNAME_OF_COL_Statuscode + " " + kTYPE_OF_COL_Statuscode);
            sbSQL.append(", " + kNAME_OF_COL_Statusdt + " " + kTYPE_OF_COL_Statusdt);
            sbSQL.append(", " + kNAME_OF_COL_Statusid + " " + kTYPE_OF_COL_Statusid);
            sbSQL.append(", " + kNAME_OF_COL_Statusnotes + " " + kTYPE_OF_COL_Statusnotes);
            sbSQL.append(", " + kNAME_OF_COL_Statussource + " " + kTYPE_OF_COL_Statussource);
            sbSQL.append(", " + kNAME_OF_COL_Subjectid + " " + kTYPE_OF_COL_Subjectid);
            sbSQL.append(", " + kNAME_OF_COL_Title + " " + kTYPE_OF_COL_Title);
            sbSQL.append(", " + kNAME_OF_COL_ProofOfPresence + " " + kTYPE_OF_COL_ProofOfPresence);
            sbSQL.append(", " + kNAME_OF_COL_TicketNumber + " " + kTYPE_OF_COL_TicketNumber);

            // Closes the column list. The statement is built by string concatenation, so every
            // name and type constant must be valid SQL as written.
            sbSQL.append(")");

            // Execute create table statement.
            oDatabase.execSQL(sbSQL.toString());
        } else {
            Cursor oColCursor = null;

            try {
                // Check whether we need to add any columns
                oColCursor = oDatabase.rawQuery("PRAGMA table_info(" + kNAME_OF_TABLE + ")", null);
                if ((oColCursor != null) && (oColCursor.getCount() > 0)) {
                    // Add each column that isn't present yet.
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Alertgroup, kTYPE_OF_COL_Alertgroup);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Assignedto, kTYPE_OF_COL_Assignedto);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Casetypecode, kTYPE_OF_COL_Casetypecode);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Createalerts, kTYPE_OF_COL_Createalerts);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Customerid, kTYPE_OF_COL_Customerid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Drivercomments, kTYPE_OF_COL_Drivercomments);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Followupby, kTYPE_OF_COL_Followupby);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Hidestatusdropdown, kTYPE_OF_COL_Hidestatusdropdown);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Incident_assignedteamid, kTYPE_OF_COL_Incident_assignedteamid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Incident_casetemplateid, kTYPE_OF_COL_Incident_casetemplateid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Incident_failureresultid, kTYPE_OF_COL_Incident_failureresultid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Incidentid, kTYPE_OF_COL_Incidentid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Location, kTYPE_OF_COL_Location);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Overriddencreatedon, kTYPE_OF_COL_Overriddencreatedon);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_CreatedOn, kTYPE_OF_COL_CreatedOn);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Ownerid, kTYPE_OF_COL_Ownerid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Owningteam, kTYPE_OF_COL_Owningteam);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Prioritycode, kTYPE_OF_COL_Prioritycode);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Questionsetid, kTYPE_OF_COL_Questionsetid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Serviceid, kTYPE_OF_COL_Serviceid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Servicelevel, kTYPE_OF_COL_Servicelevel);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Sessionid, kTYPE_OF_COL_Sessionid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statecode, kTYPE_OF_COL_Statecode);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statuscode, kTYPE_OF_COL_Statuscode);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusdt, kTYPE_OF_COL_Statusdt);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusid, kTYPE_OF_COL_Statusid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statusnotes, kTYPE_OF_COL_Statusnotes);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Statussource, kTYPE_OF_COL_Statussource);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Subjectid, kTYPE_OF_COL_Subjectid);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_Title, kTYPE_OF_COL_Title);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_ProofOfPresence, kTYPE_OF_COL_ProofOfPresence);
                    mCreateColumnIfMissing(oDatabase, oColCursor, kNAME_OF_TABLE, kNAME_OF_COL_TicketNumber, kTYPE_OF_COL_TicketNumber);
                }
            } finally {
                // Closes the table_info cursor even if adding a column throws, so a failed
                // migration does not leave it open.
                if (oColCursor != null) {
                    oColCursor.close();
                }
            }
        }
    }
}
