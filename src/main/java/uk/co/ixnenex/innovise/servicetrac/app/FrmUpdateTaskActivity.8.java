package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRing;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements
        AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener,
        MultiSelectionSpinner.iKeyRingsSelectedistener {

    private TextView txtMandatoryStatusInfo;

    private class cStatus_SpinnerWrapper extends cStatus {
        cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException {
            super(oCursor);
        }

        @Override
        public String toString() {
            return Statusname;
        }
    }

    private UUID mAccessDeniedQsId = null;

    private String mstrTagIssueValue;

    /* Variables */
    private String ErrorMessage;
    private int mintNextAction;
    private cTaskItem moSelectedTaskItem;
    private cStatus_SpinnerWrapper moSelectedStatus;
    private ArrayList<cStatus_SpinnerWrapper> mStatusList;
    private cSite moScannedLocation;

    /**
     * Resets the seal status (true = seal is broken) of the given keyrings,
     * stamping them with the current server time. The "no keyrings required"
     * keyring is skipped. Errors are ignored.
     */
    private void revertSealStatusOnUnusedKeyrings(List<UUID> moUsedKeyringIds){
        try {
            // Any exception stops the loop, so keyrings after the failing one keep their seal
            // state; nothing is logged and the caller is not told.
            for (UUID tempKeyrindId : moUsedKeyringIds) {
                cKeyRing tempKeyRing = new cKeyRing();
                tempKeyRing = cKeyRing.Load(tempKeyrindId, getApplicationContext());
                // The "no keyrings required" entry is matched by its localized display name, so it
                // is only skipped when its stored Name equals this resource string in the current
                // locale.
                if(tempKeyRing.Name.equals(getString(R.string.nokeyringsrequired))){
                    // skip No Keyring Required Name based keyring!
                    continue;
                }
                // SealBroken false means the seal is intact again, and OverriddenModifiedOn takes
                // server time rather than device time so the change orders correctly against
                // server data.
                tempKeyRing.SealBroken = false;
                tempKeyRing.OverriddenModifiedOn = cServerTime.Now(getApplicationContext());
                tempKeyRing.Save(getApplicationContext());
            }
        }catch (Exception ex){
            // donothing, if exception !!!
        }
    }
    /**
     * Validates mandatory requirement for the status-information
     */
    private boolean mAreMandatoryNotesEntered(cStatus oCurrentlySelectedStatus) {
        boolean blnPassed = true;
        // A null status passes validation, so a task with no statuses to choose from is not
        // blocked here.
        if (oCurrentlySelectedStatus != null) {
            if (oCurrentlySelectedStatus.Statusrequiresnotes == true) {
                // Only the task's StatusInfo is checked, so any non-empty text passes and a null
                // or empty string fails. ErrorMessage is set only on failure and is not cleared on
                // success.
                if (TextUtils.isEmpty(moSelectedTaskItem.StatusInfo)) {
                    ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired);
                    blnPassed = false;
                }
            }
        }
        return blnPassed;
    }

    /**
     * Sets/hides the mandatory information filed next to the Status Info
     */
    private void mSetMandatoryFieldForStatusInfo(cStatus oCurrentlySelectedStatus) {
        // Unlike the validation above, this dereferences the status without a null check, so
        // callers must pass a non-null status.
        if (oCurrentlySelectedStatus.Statusrequiresnotes == true) {
            txtMandatoryStatusInfo.setVisibility(View.VISIBLE);
        } else {
            txtMandatoryStatusInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Displays an alert to enter mandatory notes
     */
    private void mShowMandatoryNotesAlert() {
        // Setting the dialog as cancelable and cancelable on outside touch lets it close without
        // the OK button, and closing it that way does nothing beyond dismissing.
        final Dialog oCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_alert);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        TextView txtMessage = oCustomAlert.findViewById(R.id.customalert_message);
        txtMessage.setText(R.string.frmupdatetask_error_statusinforequired);
        Button btnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
        btnPositive.setText(getString(R.string.customalert_Ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    oCustomAlert.dismiss();
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                            "mShowMandatoryNotesAlert - Yes clicked", FrmUpdateTaskActivity.this, ex);
                }
            }
        });
        Button btnNegative = oCustomAlert.findViewById(R.id.customalert_btnnegative);
        // The custom_alert layout has two buttons, and hiding the negative one turns it into a
        // single-button notice.
        btnNegative.setVisibility(View.GONE);
        oCustomAlert.show();
    }

     /**
      * Displays an alert that the audit is mandatory
      */
     private void mShowAuditMandatoryAlert() {
        final Dialog oCustomAlert = new Dialog(FrmUpdateTaskActivity.this);
        oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        oCustomAlert.setContentView(R.layout.custom_alert);
        oCustomAlert.setCancelable(true);
        oCustomAlert.setCanceledOnTouchOutside(true);
        TextView txtMessage = oCustomAlert.findViewById(R.id.customalert_message);
        txtMessage.setText(R.string.audit_mandatory_dialog);
        Button btnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
        btnPositive.setText(getString(R.string.customalert_Ok));
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    oCustomAlert.dismiss();
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                            "mShowAuditMandatoryAlert - Yes clicked", FrmUpdateTaskActivity.this, ex);
                }
            }
        });
        Button btnNegative = oCustomAlert.findViewById(R.id.customalert_btnnegative);
        btnNegative.setVisibility(View.GONE);
        oCustomAlert.show();
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction,
                                           cBackgroundWorker_AsyncTask oAsyncTask) {
        try {
            cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());

            /*
             * Pending updates are only applied when no sync is running and
             * there are no sessions opened for auditing.
             */
            if (!cSyncAdaptor.getIsSyncRunning()
                    && cSyncAdaptor.PendingUpdates > 0
                    && !oApplicationData.hasOpenSessions()) {
                cSyncAdaptor.applyUpdates(this.getApplicationContext());
            }

            // The meaning of each action code, and of the mintNextAction values set below, depends
            // on how the foreground completion handler reads them. Changing a number here means
            // changing it there too.
            switch (intAction) {
                case 0:
                    /* Load the current task for editing */
                    moSelectedTaskItem = cTaskItem.Load(getApplicationContext(),
                            oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskType,
                            oApplicationData.getCurrentAuditSession(getApplicationContext()).CurrentTaskId);

                    // A null load means the task is no longer available locally. The session is
                    // cleaned up and synced, the current task is cleared and the activity finishes
                    // with RESULT_CANCELED.
                    if (moSelectedTaskItem == null) {
                        ErrorMessage = getString(R.string.taskdetails_taskclosed);
                        // Servers at web service version 18.1 or above get the "job closed"
                        // wording in place of the "task closed" wording.
                        if (cSyncAgentSettings
                                .isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                            ErrorMessage = getString(R.string.taskdetails_jobclosed);
                        }
                        // The task is closed: clean up the audit session
                        oApplicationData.AuditSessionCleanupAndSync(getApplicationContext(),false);
                        // IsHighPriority is read after AuditSessionCleanupAndSync, so the cleanup
                        // must leave that flag in place for the high-priority check to run.
                        if(oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority){
                            cDatabaseManager.getInstance().CheckForHPTasks(this.getApplicationContext(), false, false);
                        }
                        oApplicationData.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();

                        mintNextAction = 3;
                        setResult(RESULT_CANCELED);
                        finish();
                        return false;

                    } else {
                        // The task data is loaded before the status and keyring lists are filled,
                        // because those steps read fields such as StatusId.
                        moSelectedTaskItem.LoadData_InBackground(this.getApplicationContext(), false);
                    }
                    /* Load selected status list     */
                    mFillInTaskStatusList_InBackground(moSelectedTaskItem.StatusId);

                     /* Fill keyring list    */
                    mFillKeyRingsList_InBackground();

                    /* make shown status option correct     */
                    mSetSelectedStatus(moSelectedTaskItem.StatusId);

                    /* if no status found, default to the first one in the list */
                    if (moSelectedStatus == null && mStatusList.size() > 0) {
                        moSelectedStatus = mStatusList.get(0);
                    }
                    mFindNextSelectedStatus();

                    return true;
                case 20:
                    boolean blnTagAlreadyScanned = false;
                    // Checking if the tag was scanned on the same task already
                    blnTagAlreadyScanned = !oApplicationData
                            .getCurrentAuditSession(getApplicationContext())
                            .hasNonDraftQsr(getApplicationContext());
                    cScanauditlog oScanLog = new cScanauditlog();
                    oScanLog.Scandatetime = cServerTime.Now(getApplicationContext());
                    // The log gets the session id only when the session is already saved and
                    // blnTagAlreadyScanned is false. In every other case it is attached through
                    // addTagScan after saving.
                    if (oApplicationData
                            .getCurrentAuditSession(getApplicationContext())
                            .isSaved()
                            && !blnTagAlreadyScanned)
                        oScanLog.Auditsessionid = oApplicationData
                                .getCurrentAuditSession(getApplicationContext())
                                .getAuditsessionid();
                    oScanLog.Createdby = oApplicationData.getUserId();
                    if (moSelectedTaskItem != null) {
                        cSite oScannedLocation = null;
                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE)
                            oScannedLocation = cSite.Load(
                                    moSelectedTaskItem.getIncident().Location,
                                    this.getApplicationContext());
                        else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE)
                            oScannedLocation = cSite
                                    .Load(moSelectedTaskItem
                                                    .getServiceAppointment().Location,
                                            this.getApplicationContext());
                        // If the site has no tag loaded, one is looked up through the sites
                        // adapter. An adapter created with null is used here only as a holder for
                        // that lookup.
                        if (oScannedLocation != null
                                && oScannedLocation.Tag == null)
                            oScannedLocation.Tag = new cSitesListAdapter(null)
                                    .getLocationTagForSite(this.getApplicationContext(),
                                            oScannedLocation);
                        // Tag fields and moScannedLocation are set only when the tag has a
                        // non-empty id. Otherwise the log is saved without a tag, location or tag
                        // type.
                        if (oScannedLocation != null
                                && oScannedLocation.Tag != null
                                && !cApplicationData.IsEmptyUUID(oScannedLocation.Tag
                                .getTagid())) {
                            // parseOrNull can return null when the tag type name has no match in
                            // eTagtypeEnumerator, and the log then has no tag type.
                            oScanLog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(oScannedLocation.Tag.Type.getName());
                            oScanLog.Tagid = oScannedLocation.Tag.getTagid();
                            oScanLog.Locationid = oScannedLocation
                                    .getLocationid();
                            moScannedLocation = oScannedLocation;
                        }

                        // The task id goes into ReactiveJobId for a CASE and into PlannedJobId for
                        // a SERVICE. Any other task type leaves both empty.
                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            oScanLog.ReactiveJobId = moSelectedTaskItem.Id;
                        } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            oScanLog.PlannedJobId = moSelectedTaskItem.Id;
                        }

                        oScanLog.Info = mstrTagIssueValue;

                        oScanLog.Save(this.getApplicationContext());
                        // This condition is the exact inverse of the one that set Auditsessionid,
                        // so each scan log is tied to the session in exactly one way.
                        if (!oApplicationData.getCurrentAuditSession(
                                this.getApplicationContext()).isSaved()
                                || blnTagAlreadyScanned) {
                            oApplicationData.getCurrentAuditSession(
                                    this.getApplicationContext()).addTagScan(oScanLog);
                        }
                        cApplicationData.sharedApplicationData(this.getApplicationContext()).getCurrentAuditSession(this.getApplicationContext()).setLocationScanAuditLog(oScanLog);
                        super.logTagScanGeolocation(oScanLog);
                        return true;
                    } else {
                        ErrorMessage = "Job Not Found";
                        return false;
                    }
                // If the sync adaptor is applying updates, the save is not attempted.
                // mintNextAction is set to 4 and true is returned so the foreground can retry or
                // report.
                case 1:
                    /* Validate and save the task update */
                    mintNextAction = 0;
                    if (mValidateTaskUpdate_InBackground()) {
                        if (cSyncAdaptor.getIsApplyingUpdates()) {
                            mintNextAction = 4;
                            return true;
                        } else {
                            return mSaveTaskUpdate_InBackground();
                        }

                    } else {
                        return false;
                    }

                case 2:
                    return mCheckTaskTypeAndNavigateToAuditSession(
                            null, null, false, mAccessDeniedQsId);
                case 3:
                    /* Reject this task */
                    mintNextAction = 0;
                    if (cSyncAdaptor.getIsApplyingUpdates()) {
                        mintNextAction = 5;
                        return true;
                    } else {

                        // The reject and on-hold cases differ only in the mapped status, their
                        // error text and their busy code (5 or 7). A change to one case usually
                        // needs the same change in the other.
                        cStatus_SpinnerWrapper oStatus = null;
                        Cursor c = null;
                        try {
                            c = cDatabaseManager.getInstance().query(
                                    "inno_status",
                                    null,
                                    "inno_mappedstatusname =? ",
                                    new String[]{cStatus.eMappedstatusnameEnumerator.REJECTED
                                            .getEnumIdAsString()}, null,
                                    this.getApplicationContext());

                            // When several statuses map to REJECTED, only the first row the query
                            // returns is used.
                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                oStatus = new cStatus_SpinnerWrapper(c);
                            }
                        } finally {
                            if (c != null)
                                c.close();
                        }
                        if (oStatus != null) {
                            moSelectedStatus = oStatus;
                            // The rejected status can require notes of its own, so this check
                            // cannot rely on the earlier validation for the chosen spinner status.
                            if (oStatus.Statusrequiresnotes
                                    && TextUtils
                                    .isEmpty(moSelectedTaskItem.StatusInfo)) {
                                ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_reject);
                                return false;
                            } else {
                                mintNextAction = 3;
                                return mSaveTaskUpdate_InBackground();
                            }

                        } else {
                            ErrorMessage = "Rejected status not found";
                            return false;
                        }
                    }
                case 4:
                    /* Put this task on hold */
                    mintNextAction = 0;
                    if (cSyncAdaptor.getIsApplyingUpdates()) {
                        mintNextAction = 7;
                        return true;
                    } else {

                        cStatus_SpinnerWrapper oStatus = null;
                        Cursor c = null;
                        try {
                            c = cDatabaseManager.getInstance().query(
                                    "inno_status",
                                    null,
                                    "inno_mappedstatusname =? ",
                                    new String[]{cStatus.eMappedstatusnameEnumerator.ONHOLD
                                            .getEnumIdAsString()}, null,
                                    this.getApplicationContext());

                            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                                oStatus = new cStatus_SpinnerWrapper(c);
                            }
                        } finally {
                            if (c != null)
                                c.close();
                        }
                        if (oStatus != null) {
                            moSelectedStatus = oStatus;
                            if (oStatus.Statusrequiresnotes
                                    && TextUtils
                                    .isEmpty(moSelectedTaskItem.StatusInfo)) {
                                ErrorMessage = getString(R.string.frmupdatetask_error_statusinforequired_hold);
                                return false;
                            } else {
                                mintNextAction = 3;
                                return mSaveTaskUpdate_InBackground();
                            }

                        } else {
                            ErrorMessage = "Hold status not found";
                            return false;
                        }
                    }
                default:
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity",
                    "BackgroundTaskDoWork()", this, ex);
            // The error message shown to the user is the exception's localized message, which can
            // be null.
            ErrorMessage = ex.getLocalizedMessage();
            return false;
        }
    }

}
