package uk.co.ixnenex.innovise.servicetrac.app;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.customview.MultiSelectionSpinner;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditsession;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cStatus;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;

public class FrmUpdateTaskActivity extends aFrmNfcActivity implements AdapterView.OnItemSelectedListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener, cTagIssueDialogFragment.iTagIssueListener,
        MultiSelectionSpinner.iKeyRingsSelectedistener {

    private TextView lblTitle;
    private TextView lblLocation;
    private TextView lblJob;
    private TextView lblDue;
    private TextView lblStart;
    private TextView lblType;
    private TextView lblTypeTitle;
    private TextView lblId;
    private TextView lblStatus_value;

    private LinearLayout layoutStart;

    private EditText txtStatusInfo;

    TextView lblSectionTitleId;
    private TextView lblPriority;

    private Spinner spStatus;
    private ArrayList<cStatus_SpinnerWrapper> mStatusList;

    private cTaskItem moSelectedTaskItem;
    private cStatus_SpinnerWrapper moSelectedStatus;
    private String mstrServAppointTeamId;
    private String mstrServAppointLocationId;
    private String mstrServAppointQuestionSetId;
    private boolean mblnIsResumeSession = false;
    private boolean mblnIsResumeSessionGotoResults = false;
    private int mintNextAction;

    private boolean mblnResumeSaveAfterSync = false;
    private boolean mblnResumeRejectAfterSync = false;
    private boolean mblnResumeHoldAfterSync = false;

    private String ErrorMessage;

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
        try {
            switch (intAction) {
                case 0: {
                    if (blnSuccess) {
                        if (moSelectedTaskItem == null) {
                            throw new Exception("Task not found");
                        }

                        lblTitle.setText(moSelectedTaskItem.Name);
                        txtStatusInfo.setText("");
                        txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);
                        lblLocation.setText(cSite.getFormattedPath(moSelectedTaskItem.Location));
                        
                        if (moSelectedTaskItem.Priority == null) {
                            lblPriority.setText("");
                        } else {
                            lblPriority.setText(moSelectedTaskItem.Priority.getName());
                        }
                        
                        lblJob.setText(moSelectedTaskItem.JobInfo);

                        mSetupActionBar();

                        if (moSelectedTaskItem.NextAuditTime != null) {
                            DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                            DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                            String strDateTime = formatDate.format(moSelectedTaskItem.NextAuditTime) + " " + formatTime.format(moSelectedTaskItem.NextAuditTime);

                            lblDue.setText(strDateTime);
                        } else {
                            lblDue.setText("");
                        }

                        // The epoch is used as a lower bound: dates at or before it are treated as
                        // unset and hide the start row.
                        Date oJan1st1970 = new Date(0L);

                        if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                            cServiceappointment oAppoint = moSelectedTaskItem.getServiceAppointment();

                            if (oAppoint != null && oAppoint.Scheduledstart != null && oAppoint.Scheduledstart.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oAppoint.Scheduledstart) + " " + formatTime.format(oAppoint.Scheduledstart);

                                lblStart.setText(strDateTime);
                            } else {
                                layoutStart.setVisibility(View.GONE);
                            }
                            lblTypeTitle.setVisibility(View.GONE);
                        } else if (moSelectedTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.CASE) {
                            cIncident oIncident = moSelectedTaskItem.getIncident();
                            // The overridden creation date is shown only when CreatedOn is
                            // unusable and the web service is version 19.2 or later.
                            boolean blnShouldDisplayOverrideDateTime = cSyncAgentSettings.isWebserviceVersion_19_2_orAbove(this.getApplicationContext());

                            if (oIncident != null && oIncident.CreatedOn != null && oIncident.CreatedOn.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oIncident.CreatedOn) + " " + formatTime.format(oIncident.CreatedOn);

                                lblStart.setText(strDateTime);
                            } else if (blnShouldDisplayOverrideDateTime
                                    && oIncident != null
                                    && oIncident.Overriddencreatedon != null
                                    && oIncident.Overriddencreatedon.after(oJan1st1970)) {
                                layoutStart.setVisibility(View.VISIBLE);
                                DateFormat formatDate = android.text.format.DateFormat.getDateFormat(this);
                                DateFormat formatTime = android.text.format.DateFormat.getTimeFormat(this);
                                String strDateTime = formatDate.format(oIncident.Overriddencreatedon) + " " + formatTime.format(oIncident.Overriddencreatedon);

                                lblStart.setText(strDateTime);
                            } else {
                                layoutStart.setVisibility(View.GONE);
                            }

                            if (moSelectedTaskItem.TypeName != null) {
                                lblTypeTitle.setVisibility(View.VISIBLE);
                                lblType.setText(moSelectedTaskItem.TypeName);
                            }
                        }

                        if (!TextUtils.isEmpty(moSelectedTaskItem.ReferenceId)) {
                            lblSectionTitleId.setVisibility(View.VISIBLE);
                            lblId.setVisibility(View.VISIBLE);
                            lblId.setText(moSelectedTaskItem.ReferenceId);
                        } else {
                            lblSectionTitleId.setVisibility(View.GONE);
                            lblId.setVisibility(View.GONE);
                        }

                        mPopulateStatusSpinner();
                        mPopulateKeysSpinner();
                        mSetSelectedKeyRings();
                        mUpdateNextStatusButton();
                        mUpdateStatusSpinnerSelected();

                        // This runs after mUpdateStatusSpinnerSelected, so moSelectedStatus is
                        // expected to be set; if it is null here the resulting exception is logged
                        // by the outer catch.
                        if (moSelectedTaskItem.Hidestatusdropdown) {
                            spStatus.setVisibility(View.GONE);
                            lblStatus_value.setVisibility(View.VISIBLE);
                            lblStatus_value.setText(moSelectedStatus.Statusname);
                        } else {
                            spStatus.setVisibility(View.VISIBLE);
                            lblStatus_value.setVisibility(View.GONE);
                        }

                        // Checks run in order and stop at the first failure: no statuses gives
                        // pop-over 101; an empty status id, no selected status, or a selected
                        // status that differs from the task's status gives 102. Resuming a session
                        // is skipped in all these cases.
                        if (mStatusList == null || mStatusList.size() == 0) {
                            mShowPopOver(101);
                            break;
                        }

                        if (cApplicationData.IsEmptyUUID(moSelectedTaskItem.StatusId)) {
                            mShowPopOver(102);
                            break;
                        }

                        if (moSelectedStatus == null) {
                            mShowPopOver(102);
                            break;
                        }

                        if (!moSelectedStatus.getStatusid().equals(moSelectedTaskItem.StatusId)) {
                            mShowPopOver(102);
                            break;
                        }

                        // The flag is cleared before acting so a later reload of the task does not
                        // resume the session a second time.
                        if (mblnIsResumeSession) {
                            mblnIsResumeSession = false;

                            cApplicationData oApp = cApplicationData.sharedApplicationData(this);
                            if (oApp.getCurrentAuditSession(this.getApplicationContext()).Status == cAuditsession.eStatusEnumerator.COMPLETED) {
                                boolean blnCaptureGpsData = false;

                                // GPS capture is only read from settings on web service 15.02 or
                                // later; older services always validate without a location
                                // request.
                                if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())) {
                                    blnCaptureGpsData = cSyncAgentSettings.getCaptureGpsData(this.getApplicationContext());
                                }

                                if (blnCaptureGpsData) {
                                    requestLocation(1);
                                } else {
                                    StartBackgroundTask(1, "Validating");
                                }
                            } else {
                                // The reports screen is opened only when asked for and the session
                                // already has a non-draft result; otherwise the session is resumed
                                // in the background.
                                if (mblnIsResumeSessionGotoResults && oApp.getCurrentAuditSession(this.getApplicationContext()).hasNonDraftQsr(this.getApplicationContext())) {
                                    Intent oIntent = new Intent(this, FrmAuditReportsActivity.class);
                                    startActivityForResult(oIntent, 102);
                                } else {
                                    StartBackgroundTask(2, "Resuming Audit Session");
                                }
                            }
                        }

                        break;
                    } else {
                        if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }

                        break;
                    }
                }

                // Actions 1 to 4 share one result handler; mintNextAction, not the action number,
                // decides what happens after a successful update.
                case 1:
                case 2:
                case 3:
                case 4: {
                    if (blnSuccess) {
                        // The next status, button and spinner are refreshed before the follow-up
                        // action so they reflect the saved status.
                        mFindNextSelectedStatus();
                        mUpdateNextStatusButton();
                        mUpdateStatusSpinnerSelected();

                        txtStatusInfo.setText("");
                        txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);

                        switch (mintNextAction) {
                            case 0:
                                cApplicationData.ShowToast(getApplicationContext(), R.string.updatetask_save_successful);
                                break;

                            case 1:
                                Intent intRecruitSession = new Intent(getApplicationContext(), FrmSessionHomeActivity.class);

                                intRecruitSession.putExtra("teamid", mstrServAppointTeamId);
                                intRecruitSession.putExtra("locationid", mstrServAppointLocationId);

                                if (!TextUtils.isEmpty(mstrServAppointQuestionSetId)) {
                                    intRecruitSession.putExtra("questionsetid", mstrServAppointQuestionSetId);
                                }

                                startActivityForResult(intRecruitSession, 100);
                                break;

                            case 2:
                                Intent intSelectQuestionSet = new Intent(getApplicationContext(), FrmQuestionSetRecyclerActivity.class);
                                startActivityForResult(intSelectQuestionSet, 101);

                                break;

                            case 3:
                                cApplicationData.ShowToast(getApplicationContext(), R.string.updatetask_save_successful);
                                setResult(Activity.RESULT_OK);
                                finish();

                                break;

                            case 4:
                                // The assignment inside the condition is intentional: it records
                                // whether a sync was running, so onSyncComplete can start the save
                                // once the sync finishes instead of racing it.
                                if (mblnResumeSaveAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(1, true, "Validating");
                                } else {
                                    StartBackgroundTask(1, "Validating");
                                }

                                break;

                            case 5:
                                // Same pattern as the save branch: the flag remembers the reject
                                // was deferred until onSyncComplete.
                                if (mblnResumeRejectAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(3, true, "Rejecting Task");
                                } else {
                                    StartBackgroundTask(3, "Rejecting Task");
                                }

                                break;

                            case 6:
                                Intent intRequestSpecialReasons = new Intent(getApplicationContext(), FrmKeyRingListActivity.class);
                                intRequestSpecialReasons.putExtra(getString(R.string.jobId), moSelectedTaskItem.Id.toString());
                                intRequestSpecialReasons.putExtra(getString(R.string.askForSkipReason), true);
                                startActivityForResult(intRequestSpecialReasons, 400);

                                break;

                            case 7:
                                // Same pattern for hold: the flag defers the hold task until
                                // onSyncComplete runs.
                                if (mblnResumeHoldAfterSync = cSyncAdaptor.getIsSyncRunning()) {
                                    ShowActivityIndicatorAndLockUI(4, true, "Holding Task");
                                } else {
                                    StartBackgroundTask(4, "Holding Task");
                                }

                                break;

                            default:
                                break;
                        }
                    } else {
                        // Proof-of-presence and geofence messages are not toasted because they
                        // open their own dialog or pop-over below; the different-location
                        // proof-of-presence message is toasted and also opens the dialog.
                        if (!TextUtils.isEmpty(ErrorMessage) && !ErrorMessage.equals(getString(R.string.pop_message)) && !ErrorMessage.equals(getString(R.string.geofence_message))) {
                            cApplicationData.ShowToast(this, ErrorMessage);
                        }

                        // ErrorMessage is dereferenced here without a null check, unlike the test
                        // above, so a failed task must leave it non-null to reach these branches.
                        if (ErrorMessage.equals(getString(R.string.pop_message)) || ErrorMessage.equals(getString(R.string.pop_diff_loc_message))) {
                            mShowProofOfPresenceDialog();
                        } else if (ErrorMessage.equals(getString(R.string.geofence_message))) {
                            mShowLocationRefreshPopOver(1);
                        } else {
                            mFindNextSelectedStatus();
                            mUpdateNextStatusButton();
                            mUpdateStatusSpinnerSelected();

                            // On a plain failure the typed status info is replaced with the stored
                            // value, discarding the user's text.
                            txtStatusInfo.setText(moSelectedTaskItem.StatusInfo);
                            txtStatusInfo.setHint(moSelectedTaskItem.StatusInfo);
                        }
                    }

                    break;
                }

                // Action 20 and scan result 3002 both go on to validation when they succeed; a
                // failure shows a message and resets the task.
                case 20: {
                    if (blnSuccess) {
                        StartBackgroundTask(1, "Validating");
                    } else {
                        if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }

                        mResetTask();
                    }

                    break;
                }

                case 3002: {
                    if (blnSuccess) {
                        StartBackgroundTask(1, "Validating");
                    } else {
                        // An empty scan error, or one reporting that the scan audit log was saved,
                        // ends handling silently without resetting the task.
                        if (TextUtils.isEmpty(ScanErrorMessage) || ScanErrorMessage.contains("Scan audit log saved")) {
                            break;
                        }

                        // ScanErrorMessage is known to be non-empty at this point, so the
                        // ErrorMessage and generic fallbacks below are never reached.
                        if (!TextUtils.isEmpty(ScanErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ScanErrorMessage);
                        } else if (!TextUtils.isEmpty(ErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }

                        mResetTask();
                    }

                    break;
                }

                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);

                    break;
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "BackgroundTaskResult()", this, ex);
        }
    }

    /**
     * The indicator is toggled on the UI thread because this may be called from a background task;
     * the base class is then called as well.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(final int intAction, final boolean blnLock, final String strMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LinearLayout myView = (LinearLayout) findViewById(R.id.activity_indicator);
                    TextView actionDescription = (TextView) findViewById(R.id.progressTitle);
                    actionDescription.setText(strMessage);

                    if (blnLock) {
                        myView.setVisibility(View.VISIBLE);
                    } else {
                        myView.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) { }
            }
        });

        super.ShowActivityIndicatorAndLockUI(intAction, blnLock, strMessage);
    }

    @Override
    public void KeyRingsSelected(int intAction) {
        // Actions 1 and 4 carry on with save or hold after key rings are chosen; any other value
        // reloads the task with action 0.
        switch (intAction) {
            case 1:
                StartBackgroundTask(1, "Validating");
                break;

            case 4:
                StartBackgroundTask(4, "Validating");
                break;

            default:
                StartBackgroundTask(0, "Validating");
                break;
        }
    }

    @Override
    public void onSyncComplete(final cSyncUpdateResult oResult) {
        try {
            // A task update, delete or reassignment from the sync takes priority over any deferred
            // save, reject or hold, which is then dropped along with this activity.
            if (oResult != null && (oResult.OpenTaskUpdated || oResult.OpenTaskDeleted || oResult.OpenTaskReassigned)) {
                if (oResult.OpenTaskReassigned || oResult.OpenTaskDeleted) {
                    // finish() only schedules teardown, so the toast posted below still runs on
                    // the UI thread.
                    finish();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (oResult.OpenTaskReassigned) {
                                    cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.taskalert_openjob_reassigned);
                                } else if (oResult.OpenTaskDeleted) {
                                    cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.taskalert_openjob_deleted);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } else {
                    // Reopening with the same intent reloads the task with the synced data rather
                    // than patching the current screen.
                    finish();
                    startActivity(getIntent());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cApplicationData.ShowToast(FrmUpdateTaskActivity.this.getApplicationContext(), R.string.updatetask_page_job_updated);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } else if (mblnResumeSaveAfterSync) {
                mblnResumeSaveAfterSync = false;
                StartBackgroundTask(1, "Validating");
            } else if (mblnResumeRejectAfterSync) {
                mblnResumeRejectAfterSync = false;
                StartBackgroundTask(3, "Rejecting Task");
            } else if (mblnResumeHoldAfterSync) {
                mblnResumeHoldAfterSync = false;
                StartBackgroundTask(4, "Holding Task");
            }
        } catch (Exception oEx) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmUpdateTaskActivity", "onSyncComplete", this, oEx);
        }

    }

    @Override
    public boolean AllowSyncProcessDownload() {
        return true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Wraps a status so the spinner's default adapter shows Statusname, which comes from
     * toString().
     */
    private class cStatus_SpinnerWrapper extends cStatus {
        cStatus_SpinnerWrapper(Cursor oCursor) throws ParseException {
            super(oCursor);
        }

        @Override
        public String toString() {
            return this.Statusname;
        }
    }
}
