package uk.co.ixnenex.innovise.servicetrac.app;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.widget.AdapterView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cIncidentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cKeyRing_SpinnerWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cServiceappointmentItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener,
        MultiSelectionSpinner.iKeyRingsSelectedistener {

    private class cStatus_SpinnerWrapper extends cStatus {

        cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException {
            super(oCursor);
        }

        @Override
        public String toString() {
            return this.Statusname;
        }

    }

    private String ErrorMessage;

    private cTaskItem moSelectedTaskItem;

    private android.location.Location moLocation = null;

    private int mintNextAction;

    private ArrayList<cStatus_SpinnerWrapper> mStatusList;

    private cStatus_SpinnerWrapper moSelectedStatus;

    private cSite moScannedLocation;

    private String mstrTagIssueValue;


    private UUID mAccessDeniedQsId = null;

    private MultiSelectionSpinner multiKeyringsSpinner;

    private ArrayList<cKeyRing_SpinnerWrapper> moSelectedKeyRings;


    private boolean mValidateTaskUpdate_InBackground() throws Exception {
        cLocation oLocationAtBase;
        mAccessDeniedQsId = null;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());


        // When the saved audit session is present and the chosen status is neither PROBLEMSOLVED
        // nor DONE, the status is forced to the first PROBLEMSOLVED or DONE entry in the spinner
        // list, and the task's status notes are cleared.
        if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && this.moSelectedStatus.Mappedstatusname != cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED && this.moSelectedStatus.Mappedstatusname != cStatus.eMappedstatusnameEnumerator.DONE) {
            Iterator<cStatus_SpinnerWrapper> iterator = mStatusList.iterator();

            boolean boolStatusFound = false;
            cStatus_SpinnerWrapper oPS = null;
            while (iterator.hasNext()) {
                oPS = iterator.next();
                if (oPS.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED || oPS.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE) {
                    boolStatusFound = true;
                    break;
                }
            }

            // Fails when the status list has no completion status, so the save cannot go ahead
            // with a status the session cannot be closed under.
            if (!boolStatusFound) {
                String strErrorMessage = getString(R.string.frmupdatetask_error_completionstatusnotfound);
                ErrorMessage = strErrorMessage;
                return false;
            }

            // oPS holds the matching entry only because the loop breaks on it. Without the break
            // it would end up as the last item in the list.
            this.moSelectedStatus = oPS;
            mFindNextSelectedStatus();

            if ((this.moSelectedTaskItem != null)) {
                this.moSelectedTaskItem.StatusInfo = "";
            }

        }

        if (!mAreMandatoryNotesEntered(moSelectedStatus)) {
            return false;
        }

        // The base location comes from the incident for a CASE and from the service appointment
        // for a SERVICE. Any other task type has no base location, and the geofence check below is
        // then skipped.
        if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
            oLocationAtBase = cLocation.Load(this.moSelectedTaskItem.getIncident().Location, getApplicationContext());
        } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
            oLocationAtBase = cLocation.Load(this.moSelectedTaskItem.getServiceAppointment().Location, getApplicationContext());
        } else {
            oLocationAtBase = null;
        }

        // Proof of presence on STARTED needs a scanned tag that matches the base location. This
        // applies only when that location carries a non-empty tag. The scan audit log is updated
        // even when the location has no tag.
        if (this.moSelectedTaskItem.ProofOFPresence && this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {

                if (oLocationAtBase != null && oLocationAtBase.Tag != null && !cApplicationData.IsEmptyUUID(oLocationAtBase.Tag)) {

                    if (this.moScannedLocation == null) {
                        String strErrorMessage = getString(R.string.pop_message);
                        ErrorMessage = strErrorMessage;
                        return false;
                    }
                    if (!this.moScannedLocation.getLocationid().equals(oLocationAtBase.getLocationid())) {

                        String strErrorMessage = getString(R.string.pop_diff_loc_message);
                        ErrorMessage = strErrorMessage;
                        return false;
                    }

                }

                UpdateExistingScanAuditLog();
        }

        // A null location id makes isRequestGpsRefreshNeeded return false at once.
        UUID selectedLocId = oLocationAtBase!=null?oLocationAtBase.getLocalId():null;
        if (isRequestGpsRefreshNeeded(selectedLocId)){
            String strErrorMessage = getString(R.string.geofence_message);
            ErrorMessage = strErrorMessage;
            return false;
        }

        return true;
    }

    /**
     * Returns true when the user must refresh GPS before saving. This happens when a geofence
     * check applies and the last fix is missing, expired, or farther from the site than the
     * configured radius.
     */
    private boolean isRequestGpsRefreshNeeded(UUID selectedLocationId) throws Exception {
        if (selectedLocationId==null) {
            return false;
        }
        cSite location = cSite.Load(selectedLocationId, getApplicationContext());
        boolean isRequestGpsRefreshNeeded = false;
        int gpsEnabledFlag = cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext());

        // Only sites with known coordinates can be checked against the geofence
        if (this.moSelectedTaskItem != null && location != null && location.Long != null && location.Lat != null && !location.Long.toString().equals("0")
                && !location.Lat.toString().equals("0") && !skipRequestGpsRefresh) {
            // Geofence enabled value 1 always asks for a fresh fix; 3 does so only when the task
            // requires proof of presence. Value 2 is handled in the next branch, and any other
            // value never triggers a check here.
            if ((gpsEnabledFlag == 3 && moSelectedTaskItem.ProofOFPresence) || gpsEnabledFlag == 1) {
                isRequestGpsRefreshNeeded = true;
            } else if ((moScannedLocation != null && moScannedLocation.getLocationid().equals(location.getLocationid()) && !TextUtils.isEmpty(mstrTagIssueValue) && gpsEnabledFlag == 2 && moSelectedTaskItem.ProofOFPresence)
                    || (moScannedLocation == null && (gpsEnabledFlag == 2) && moSelectedTaskItem.ProofOFPresence)
                    || (moScannedLocation != null && !moScannedLocation.getLocationid().equals(location.getLocationid()) && (gpsEnabledFlag == 2) && moSelectedTaskItem.ProofOFPresence)) {
                isRequestGpsRefreshNeeded = true;
            }
        }

        if (isRequestGpsRefreshNeeded) {

            // A location held by this screen takes priority over the shared last-known location.
            Location lastLocation = moLocation != null ? moLocation : aFrmLocationActivity.getLastLocation();


            // A missing or expired fix cannot prove presence, so a refresh is requested.
            if (lastLocation == null || aFrmLocationActivity.IsLastLocationExpired(getApplicationContext())) {
                return true;
            }

            // The provider name is only a label on this Location. It exists to hold the site
            // coordinates for distanceTo.
            Location locationFromDb = new Location("dummyprovider");
            locationFromDb.setLatitude(Double.parseDouble(location.Lat.toString()));
            locationFromDb.setLongitude(Double.parseDouble(location.Long.toString()));

            double radius = cSyncAgentSettings.getGeoFenceRadius(getApplicationContext());
            // distanceTo returns metres, so the radius setting is compared in metres. For example,
            // a site 80 m away with a radius of 100 passes the check.
            float distance = locationFromDb.distanceTo(lastLocation);
            if (distance <= radius) {
                // Within the geofence: no refresh needed
                SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator.AUDITEVENT, location, lastLocation);
                return false;
            }

        }
        return isRequestGpsRefreshNeeded;
    }
    /**
     * When set, every geofence check is bypassed.
     */
    private boolean skipRequestGpsRefresh = false;

    /**
     * Writes the chosen status, notes, session and assignee onto the incident or service
     * appointment, logs GPS and key data, then saves. It returns false with ErrorMessage set when
     * nothing changed or a check fails. If the task no longer exists locally, the screen is
     * closed.
     */
    private boolean mSaveTaskUpdate_InBackground() throws Exception {
        Boolean blnUpdateTask = false;
        Boolean blnModifiedIncident, blnOldAssignedto, blnModifiedSA, blnOldAssignedresources, blnChangesMade;
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
        cIncidentItem oIncidentToUpdate = null;
        cServiceappointmentItem oSAToUpdate = null;

        if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
            oIncidentToUpdate = cIncidentItem.Load(this.moSelectedTaskItem.Id, getApplicationContext());
            if (oIncidentToUpdate != null) {
                blnUpdateTask = true;

            }
            if (blnUpdateTask) {
                //check if status changed
                if (this.moSelectedStatus!=null){
                    // Statusid is compared by local id. A null selected status counts as a change,
                    // but later lines still dereference moSelectedStatus.
                    blnModifiedIncident = !oIncidentToUpdate.Statusid.equals(this.moSelectedStatus.getLocalId());
                }else{
                    blnModifiedIncident=true;
                }
                Boolean isExistStatusNotes = oIncidentToUpdate.Statusnotes != null && !oIncidentToUpdate.Statusnotes.equals("");
                // This is true whenever either the stored notes or the entered notes are
                // non-empty. Saving with an unchanged status is therefore still allowed while any
                // notes exist.
                Boolean statusNotesModified = isExistStatusNotes || !this.moSelectedTaskItem.StatusInfo.equals("") || (oIncidentToUpdate.Statusnotes != null && !oIncidentToUpdate.Statusnotes.equals(this.moSelectedTaskItem.StatusInfo));
                //check if Audit session changed
                boolean blnModifiedSession = oIncidentToUpdate.Questionsetid != null && !oIncidentToUpdate.Questionsetid.equals("00000000-0000-0000-0000-000000000000") && oApplicationData.getCurrentAuditSession(getApplicationContext()) != null
                        && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                        || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && (oIncidentToUpdate.Sessionid != null
                        && !oIncidentToUpdate.Sessionid.equals(oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid()));

                //check if assignee changed

                blnOldAssignedto = (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && oIncidentToUpdate.Assignedto != null
                        && !oIncidentToUpdate.Assignedto.equals(oApplicationData.getUserId());

                //Check if KeyRings selection changed
                boolean isKeyRingSelectionModified = moSelectedKeyRings != null && !moSelectedKeyRings.containsAll(multiKeyringsSpinner.getSelectedItems());

                // ## Determine if changes have been made
                blnChangesMade = isKeyRingSelectionModified || blnModifiedIncident || statusNotesModified || blnModifiedSession || blnOldAssignedto;
                // Nothing changed, so the user is prompted instead of writing an identical record.
                if (!blnChangesMade) {
                    ErrorMessage = getString(R.string.updatetask_save_prompt);
                    return false;
                }

                oIncidentToUpdate.Statusdt = cServerTime.Now(getApplicationContext());
                oIncidentToUpdate.Statusid = this.moSelectedStatus.getLocalId();
                oIncidentToUpdate.Statusnotes = moSelectedTaskItem.StatusInfo;
                // The session id is only stamped once the audit session is saved.
                if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                    oIncidentToUpdate.Sessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
                }
                // Accepting or starting a task takes ownership of it for the current user.
                if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {
                    oIncidentToUpdate.Assignedto = oApplicationData.getUserId();
                    this.moSelectedTaskItem.Assignedto = oIncidentToUpdate.Assignedto;
                }
                // "D" marks the status as set from the device.
                oIncidentToUpdate.Statussource = "D";

            }
        } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
            oSAToUpdate = null;
            // This repeats the outer condition, so it is always true here.
            if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oSAToUpdate = cServiceappointmentItem.Load(this.moSelectedTaskItem.Id, getApplicationContext());
                if (oSAToUpdate != null) {
                    blnUpdateTask = true;

                }
                if (blnUpdateTask) {
                    //check if status changed
                    if (this.moSelectedStatus!=null) {
                        blnModifiedSA = !oSAToUpdate.Statusid.equals(this.moSelectedStatus.getLocalId());
                    }else{
                        blnModifiedSA=true;
                    }
                    Boolean isExistStatusNotes = oSAToUpdate.Statusnotes != null && !oSAToUpdate.Statusnotes.equals("");
                    Boolean statusNotesModified = isExistStatusNotes || !this.moSelectedTaskItem.StatusInfo.equals("") || (oSAToUpdate.Statusnotes != null && !oSAToUpdate.Statusnotes.equals(this.moSelectedTaskItem.StatusInfo));

                    //check if Audit session changed
                    boolean blnModifiedSession = (oSAToUpdate.Mandatoryaudit) && oApplicationData.getCurrentAuditSession(getApplicationContext()) != null
                            && (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED ||moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                            || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && (oSAToUpdate.Sessionid != null
                            && !oSAToUpdate.Sessionid.equals(oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid()));

                    //check if assignee changed
                    blnOldAssignedresources = (this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) && oSAToUpdate.Resources != null
                         && !oSAToUpdate.Resources.equals(oApplicationData.getUserId().toString());

                    //Check if KeyRings selection changed
                    boolean isKeyRingSelectionModified = moSelectedKeyRings != null && !moSelectedKeyRings.containsAll(multiKeyringsSpinner.getSelectedItems());

                    // ## Determine if changes have been made
                    blnChangesMade = isKeyRingSelectionModified || blnModifiedSA || statusNotesModified || blnModifiedSession || blnOldAssignedresources;
                    if (!blnChangesMade) {
                        ErrorMessage = getString(R.string.updatetask_save_prompt);
                        return false;
                    }
                    oSAToUpdate.Statusdt = cServerTime.Now(getApplicationContext());
                    oSAToUpdate.Statusid = this.moSelectedStatus.getLocalId();
                    oSAToUpdate.Statusnotes = this.moSelectedTaskItem.StatusInfo;
                    if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                        oSAToUpdate.Sessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
                    }
                    if (this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ACCEPTED || this.moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED) {
                        oSAToUpdate.Assignedto = oApplicationData.getUserId();
                        // Both Assignedto and the Resources string are set, keeping the two in
                        // step.
                        oSAToUpdate.Resources = oApplicationData.getUserId().toString();
                        this.moSelectedTaskItem.Assignedto = oSAToUpdate.Assignedto;
                    }
                    oSAToUpdate.Statussource = "D";
                }
            }
        }
        if ((blnUpdateTask)) {

            // Extra checks run before anything is saved. A fallback message is set so the caller
            // never shows an empty error.
            if (!mOkToSaveTaskStatus_InBackground()) {
                if (TextUtils.isEmpty(ErrorMessage)) {
                    ErrorMessage = "Error: Unable to save task status";
                }
                return false;
            }

            // The GPS log is written only when a fix exists, the web service is 15.02 or above,
            // and GPS capture is switched on.
            if (moLocation != null && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())&&cSyncAgentSettings.getCaptureGpsData(getApplicationContext())) {

                cGeocoordlog oGeoCoordLog = new cGeocoordlog();
                // BigDecimal(double) keeps the full binary value of the coordinate rather than its
                // decimal string form.
                oGeoCoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                oGeoCoordLog.Long = new BigDecimal(moLocation.getLongitude());
                cMobileDeviceItem oMobiledevice = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                if (oMobiledevice != null) {
                    oGeoCoordLog.Mobiledeviceid = oMobiledevice.getMobiledeviceid();
                }
                oGeoCoordLog.Mobileuserid = oApplicationData.getUserId();
                oGeoCoordLog.Overriddencreatedon = cServerTime.Now(getApplicationContext());
                if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.CASESTATUSUPDATE;
                    oGeoCoordLog.Incidentid = oIncidentToUpdate.getLocalId();
                } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    oGeoCoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.SERVICEACTIVITYSTATUSUPDATE;
                    oGeoCoordLog.Serviceappointmentid = oSAToUpdate.getLocalId();
                }
                oGeoCoordLog.Save(getApplicationContext());
            }

            // Key log entries are written only for on-site statuses: ARRIVED, STARTED, ONHOLD,
            // DONE and PROBLEMSOLVED.
            if (moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ARRIVED || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.STARTED
                    || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.ONHOLD || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.DONE
                    || moSelectedStatus.Mappedstatusname == cStatus.eMappedstatusnameEnumerator.PROBLEMSOLVED) {
                mSaveKeyLog();
            }

            // The record is saved after the logs and before the audit session cleanup.
            if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                oIncidentToUpdate.Save(getApplicationContext());
            } else if (this.moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                oSAToUpdate.Save(getApplicationContext());
            }

            boolean blnAuditSessionSaved = false;

            // Cleanup runs only for a saved session. The flag tells the navigation step that the
            // session has already been handled.
            if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
                oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(), false);
                blnAuditSessionSaved = true;

            }

            // The in-memory task is updated to match what was saved.
            this.moSelectedTaskItem.StatusId = this.moSelectedStatus.getLocalId();
            this.moSelectedTaskItem.Status = this.moSelectedStatus.Statusname;

            // Auto upload starts only when no sync is running. Without connectivity, a
            // notification is shown instead.
            if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0) {
                if (cHTTPHelper.checkConnectivity(getApplicationContext())) {
                    cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                } else {
                    cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                }
            }
            return mCheckTaskTypeAndNavigateToAuditSession(oSAToUpdate, oIncidentToUpdate, blnAuditSessionSaved, null);

        } else {
            // The task record is gone, so the audit session is cleaned up, the current task is
            // cleared, and the screen closes with RESULT_CANCELED.
            ErrorMessage = getString(R.string.taskdetails_taskclosed);
            oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(), false);
            if(oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority)
                cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, false);
            oApplicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();
            // 3 is passed on as the next action. Its meaning is defined where mintNextAction is
            // read.
            mintNextAction = 3;
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }

    }

}
