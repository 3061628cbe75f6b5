/*
 * Adds sync behaviour to the service appointment record. Before each database write,
 * SaveToDatabase reloads the stored row into moPristineCopy. EntityAttributesJSON then compares
 * each attribute with that copy, so a partial payload carries only changed fields, each further
 * gated by a minimum server version. Only SaveToDatabase sets moPristineCopy, so without an
 * earlier SaveToDatabase on the same instance every attribute is written. When the web service is
 * at 16.00 or above, Save also builds a cServiceactivitystatus record from the appointment's
 * status fields and passes both records to the database manager in one call.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceactivitystatus;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.eSyncOperationType;

public class cServiceappointmentItem extends cServiceappointment {

    public cServiceappointmentItem() {
        super();
    }

    /**
     * Fills the item from the current cursor row through the base constructor, and a
     * ParseException from it propagates to the caller.
     */
    public cServiceappointmentItem(Cursor oCursor) throws ParseException {
        super(oCursor);
    }

    @Override
    public void Save(Context oContext) throws Exception {
        // On services at 16.00 or above, the appointment and a new status record are saved as a
        // pair. Older services take the base Save path and create no status record.
        if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(oContext)) {
            // create new serviceactivity status record and save it to DB
            cServiceactivitystatus serviceactivitystatus = new cServiceactivitystatus();
            // The status record is tied to this appointment by activity id and copies its status
            // fields, with Statusdt becoming the record's Overriddencreatedon.
            serviceactivitystatus.Serviceactivityid = this.getActivityid();
            serviceactivitystatus.Statusnotes = this.Statusnotes;
            serviceactivitystatus.Overriddencreatedon = this.Statusdt;
            serviceactivitystatus.Statusid = this.Statusid;
            serviceactivitystatus.Statussource = this.Statussource;
            serviceactivitystatus.Assignedto = this.Assignedto;
            // When Resources parses as a non-empty UUID, it replaces Assignedto on the status
            // record only; the appointment's own Assignedto is untouched. Text that is not a UUID
            // is printed by the catch below, and the copied Assignedto stays.
            if (!TextUtils.isEmpty(Resources)) {
                try {
                    UUID guidResource = UUID.fromString(Resources);
                    if (!cApplicationData.IsEmptyUUID(guidResource)) {
                        serviceactivitystatus.Assignedto = guidResource;
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

            }

            cStatus Status = null;
            // An empty Statusid skips the lookup entirely and leaves Status null.
            if (!cApplicationData.IsEmptyUUID(this.Statusid)) {
                Status = cStatus.Load(this.Statusid, oContext);
            }
            // The display name of the loaded status is preferred; without a status id or name the
            // Statuscode name is used when Statuscode is set.
            if ((Status != null) && (!TextUtils.isEmpty(Status.Statusname))) {
                serviceactivitystatus.Name = Status.Statusname;
            }
            else if (this.Statuscode != null) {
                // When neither the loaded status name nor Statuscode is available, Name is not set
                // here.
                serviceactivitystatus.Name = this.Statuscode.getName();
            }

            // Both records go to the manager in one array, appointment first. A result of UNKNOWN
            // counts as failure and is raised as an exception naming this table.
            if (cDatabaseManager.getInstance().SaveAndAddToOperationQueue(new aDatabaseTable[]{this, serviceactivitystatus }, oContext) == eSyncOperationType.UNKNOWN) {
                throw new Exception("Could not save record to table " + this.getLogicalName());
            }

        }
        else {
            super.Save(oContext);
        }
    }

    // overriden to get pristine copy of entity before any updates are done
    @Override
    protected eSyncOperationType SaveToDatabase(SQLiteDatabase oDatabase) throws ParseException {
        // A fresh instance is filled from the stored row with this activity id before
        // super.SaveToDatabase runs, so it holds the values as they were before this save.
        cServiceappointmentItem PristineItem = new cServiceappointmentItem();

        if (PristineItem.LoadFromDatabase(this.getActivityid(), oDatabase)) {
            moPristineCopy = PristineItem;
        }
        else {
            // With no stored row, as for an appointment not yet written, the copy is cleared so
            // the next JSON build writes every attribute.
            moPristineCopy = null;
        }

        return super.SaveToDatabase(oDatabase);
    }

    // compare appointmentItem to it's pristine copy and add only attributes that have changed
    @Override
    public void EntityAttributesJSON(StringBuilder sbJSON, boolean blnFull, int intMajorVersion, int intMinorVersion) {
        // Each block below uses the same test: write the attribute when a full payload is
        // requested, when there is no pristine copy, or when mEqual finds the value differs from
        // the copy. A null activity id is still written as the zero GUID string rather than
        // through mJsonFormatAttrNULL.
        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.getActivityid(),this.getActivityid()))) {
            if (this.getActivityid() == null) {
                mJsonFormatAttr(sbJSON, "activityid", "00000000-0000-0000-0000-000000000000");
            }
            else {
                mJsonFormatAttr(sbJSON, "activityid", this.getActivityid().toString());
            }
        }

        // Assignedto is sent only from 15.2 up to but not including 16.0. The outer test excludes
        // 16 and above and the inner test needs at least 15.2, so both 15.1 and 16.0 skip it.
        if (intMajorVersion < 16) {
            if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Assignedto,this.Assignedto))) {
                if ((intMajorVersion > 15) || ((intMajorVersion == 15) && (intMinorVersion >= 2)) ) {
                    if (Assignedto == null) {
                        mJsonFormatAttrNULL(sbJSON, "inno_assignedto");
                    } else {
                        mJsonFormatEntityRef(sbJSON, "inno_assignedto", Assignedto.toString(), "systemuser");
                    }
                }
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Defaultquestionset,this.Defaultquestionset))) {
            // Needs version 4.5 or above, so 4.4 skips the question set and 5.0 writes it.
            if ((intMajorVersion > 4) || ((intMajorVersion == 4) && (intMinorVersion >= 5)) ) {
                if (Defaultquestionset == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_defaultquestionset");
                } else {
                    mJsonFormatEntityRef(sbJSON, "inno_defaultquestionset", Defaultquestionset.toString(), "inno_questionset");
                }
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Drivercomments,this.Drivercomments))) {
            if (this.Drivercomments == null) {
                mJsonFormatAttrNULL(sbJSON, "inno_drivercomments");
            }
            else {
                mJsonFormatAttr(sbJSON, "inno_drivercomments", this.Drivercomments);
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Hidestatusdropdown,this.Hidestatusdropdown))) {
            // Hidestatusdropdown is written as a number, with no null branch, only from 16.0 on.
            if ((intMajorVersion > 16) || ((intMajorVersion == 16) && (intMinorVersion >= 0)) ) {
                mJsonFormatNumberAttr(sbJSON, "inno_hidestatusdropdown", String.valueOf(this.Hidestatusdropdown));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Location,this.Location))) {
            if (this.Location == null) {
                mJsonFormatAttrNULL(sbJSON, "inno_location");
            }
            else {
                mJsonFormatEntityRef(sbJSON, "inno_location", this.Location.toString(), "inno_location");
            }
        }

        // Mandatoryaudit and Proofofpresence are written as numbers for every server version, with
        // no null branch.
        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Mandatoryaudit,this.Mandatoryaudit))) {
            mJsonFormatNumberAttr(sbJSON, "inno_mandatoryaudit", String.valueOf(this.Mandatoryaudit));
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Ownerid,this.Ownerid))) {
            if (this.Ownerid == null) {
                mJsonFormatAttrNULL(sbJSON, "ownerid");
            }
            else {
                mJsonFormatAttr(sbJSON, "ownerid", this.Ownerid.toString());
            }
        }

        // Option values such as priority, state and status code are sent as their numeric enum id,
        // and a null one as an explicit null.
        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Prioritycode,this.Prioritycode))) {
            if (this.Prioritycode == null) {
                mJsonFormatAttrNULL(sbJSON, "prioritycode");
            }
            else {
                mJsonFormatNumberAttr(sbJSON, "prioritycode", String.valueOf(this.Prioritycode.getEnumID()));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Proofofpresence,this.Proofofpresence))) {
            mJsonFormatNumberAttr(sbJSON, "inno_proofofpresence", String.valueOf(this.Proofofpresence));
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Resources,this.Resources))) {
            // Resources goes out as an entity collection from 15.2 on. It has no null branch of
            // its own, so null is passed straight to mJsonFormatEntityCollection.
            if ((intMajorVersion > 15) || ((intMajorVersion == 15) && (intMinorVersion >= 2)) ) {
                mJsonFormatEntityCollection(sbJSON, "resources", this.Resources, "systemuser");
            }
        }

        // Dates are turned into text by mDateToStringISO_Z before being written.
        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Scheduledend,this.Scheduledend))) {
            if (this.Scheduledend == null) {
                mJsonFormatAttrNULL(sbJSON, "scheduledend");
            }
            else {
                mJsonFormatAttr(sbJSON, "scheduledend", mDateToStringISO_Z(this.Scheduledend));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Scheduledstart,this.Scheduledstart))) {
            if (this.Scheduledstart == null) {
                mJsonFormatAttrNULL(sbJSON, "scheduledstart");
            }
            else {
                mJsonFormatAttr(sbJSON, "scheduledstart", mDateToStringISO_Z(this.Scheduledstart));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Serviceid,this.Serviceid))) {
            if (this.Serviceid == null) {
                mJsonFormatAttrNULL(sbJSON, "serviceid");
            }
            else {
                mJsonFormatEntityRef(sbJSON, "serviceid", this.Serviceid.toString(), "service");
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Sessionid,this.Sessionid))) {
            if (this.Sessionid == null) {
                mJsonFormatAttrNULL(sbJSON, "inno_sessionid");
            }
            else {
                mJsonFormatEntityRef(sbJSON, "inno_sessionid", this.Sessionid.toString(), "inno_auditsession");
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Statecode,this.Statecode))) {
            if (this.Statecode == null) {
                mJsonFormatAttrNULL(sbJSON, "statecode");
            }
            else {
                mJsonFormatNumberAttr(sbJSON, "statecode", String.valueOf(this.Statecode.getEnumID()));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Statuscode,this.Statuscode))) {
            if (this.Statuscode == null) {
                mJsonFormatAttrNULL(sbJSON, "statuscode");
            } else {
                mJsonFormatNumberAttr(sbJSON, "statuscode", String.valueOf(this.Statuscode.getEnumID()));
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Statusdt,this.Statusdt))) {
            if ((intMajorVersion > 4) || ((intMajorVersion == 4) && (intMinorVersion >= 5)) ) {
                if (this.Statusdt == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_statusdt");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_statusdt", mDateToStringISO_Z(this.Statusdt));
                }
            }
        }

        // from 16.0 on, status changes go through the serviceactivitystatus record instead
        if ((blnFull) || (moPristineCopy == null) || !((intMajorVersion > 16) || ((intMajorVersion == 16) && (intMinorVersion >= 0)) ) ) {
            // With a pristine copy and a server at 16.0 or above, a partial payload omits Statusid
            // and Statusnotes even when they changed. Full payloads and first writes still include
            // them.
            if ((blnFull) || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statusid, this.Statusid))) {
                if (this.Statusid == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_statusid");
                } else {
                    mJsonFormatEntityRef(sbJSON, "inno_statusid", this.Statusid.toString(), "inno_status");
                }
            }

            if ((blnFull) || (moPristineCopy == null) || (!mEqual(moPristineCopy.Statusnotes, this.Statusnotes))) {
                if (this.Statusnotes == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_statusnotes");
                } else {
                    mJsonFormatAttr(sbJSON, "inno_statusnotes", this.Statusnotes);
                }
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Statussource,this.Statussource))) {
            // Statussource needs 15.1 or above, so 15.0 skips it.
            if ((intMajorVersion > 15) || ((intMajorVersion == 15) && (intMinorVersion >= 1)) ) {
                if (this.Statussource == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_statussource");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_statussource", this.Statussource);
                }
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.Subject,this.Subject))) {
            if (this.Subject == null) {
                mJsonFormatAttrNULL(sbJSON, "subject");
            }
            else {
                mJsonFormatAttr(sbJSON, "subject", Subject);
            }
        }

        if ((blnFull) || (moPristineCopy == null) || (! mEqual(moPristineCopy.ServiceActivityId,this.ServiceActivityId))) {
            // ServiceActivityId needs 18.3 or above, so 18.2 skips it and 19.0 writes it.
            if ((intMajorVersion > 18) || ((intMajorVersion == 18) && (intMinorVersion >= 3)) ) {
                if (this.ServiceActivityId == null) {
                    mJsonFormatAttrNULL(sbJSON, "inno_serviceactivityid");
                }
                else {
                    mJsonFormatAttr(sbJSON, "inno_serviceactivityid", ServiceActivityId);
                }
            }
        }
    }

    /**
     * Holds the row as stored before the latest SaveToDatabase on this instance. It is null until
     * that call, or when no stored row was found.
     */
    private cServiceappointmentItem moPristineCopy = null;

    /**
     * Loads by local id through the database manager, passing it a new cServiceappointmentItem and
     * casting the result back to this type so the overrides above apply to it.
     */
    public static cServiceappointmentItem Load(UUID guidLocalId, Context oContext) throws Exception {
        return ((cServiceappointmentItem) cDatabaseManager.getInstance().Load(guidLocalId, new cServiceappointmentItem(), oContext));
    }

}
