package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;

/**
 * Runs the mandatory audit of a service appointment (old SA workflow of FrmUpdateTaskActivity):
 * begins the audit session for the extras teamid, locationid and questionsetid, opens the question
 * set, then the audit report. Returns RESULT_OK once the report is signed off, RESULT_CANCELED if
 * the audit could not begin or the user backed out.
 */
public class FrmSessionHomeActivity extends aFrmNfcActivity {
    private static final String TAG = "FrmSessionHomeActivity";

    private static final int kACTIVITY_QUESTIONSET = 101;
    private static final int kACTIVITY_REPORTS = 102;

    private static final int kBKG_BEGIN_SESSION = 100;

    private String mstrTeamId;
    private String mstrLocationId;
    private String mstrQuestionSetId;
    private String mstrErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_sessionhome);

            mstrTeamId = getIntent().getStringExtra("teamid");
            mstrLocationId = getIntent().getStringExtra("locationid");
            mstrQuestionSetId = getIntent().getStringExtra("questionsetid");

            ActionBar oActionBar = getSupportActionBar();
            oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            oActionBar.setTitle(R.string.frmsessionhome_title);

            StartBackgroundTask(kBKG_BEGIN_SESSION, "Beginning Audit Session");
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == kACTIVITY_QUESTIONSET && resultCode == Activity.RESULT_OK) {
                // The audit is saved, so the session goes on to its report and sign-off.
                startActivityForResult(new Intent(this, FrmAuditReportsActivity.class), kACTIVITY_REPORTS);
            } else if (requestCode == kACTIVITY_QUESTIONSET || requestCode == kACTIVITY_REPORTS) {
                setResult(resultCode);
                finish();
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, e);
        }
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
        switch (intAction) {
            case kBKG_BEGIN_SESSION:
                try {
                    cApplicationData oApp = cApplicationData.sharedApplicationData(getApplicationContext());
                    cAuditSessionWrapper oAuditSession = oApp.getCurrentAuditSession(getApplicationContext());

                    cTeam oTeam = cTeam.Load(UUID.fromString(mstrTeamId), getApplicationContext());
                    if (oTeam != null)
                        oAuditSession.setSelectedTeam(oTeam);

                    cLocation oLocation = cLocation.Load(UUID.fromString(mstrLocationId), getApplicationContext());
                    UUID oQuestionSetId = TextUtils.isEmpty(mstrQuestionSetId) ? null : UUID.fromString(mstrQuestionSetId);

                    // The appointment's question set on its location, audited for the open task
                    // (the appointment), as the new SA workflow does in FrmUpdateTaskActivity.
                    cInspectionItem oInspectionItem = cInspectionItem.createCase(getApplicationContext(), oQuestionSetId, oLocation, oTeam, oAuditSession.CurrentTaskId, true);
                    mstrErrorMessage = oInspectionItem.ErrorMessage;

                    cAuditSessionWrapper.eAuditBeginResult oResult = oAuditSession.BeginAuditScheduleSession_InBackground(getApplicationContext(), oInspectionItem, false);
                    if (oResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || oResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING) {
                        oApp.PrepareQuestionSetPhotosForEditing(getApplicationContext());
                        return true;
                    }

                    if (!TextUtils.isEmpty(oAuditSession.ErrorMessage))
                        mstrErrorMessage = oAuditSession.ErrorMessage;
                    return false;
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", this, e);
                    return false;
                }

            default:
                return super.BackgroundTaskDoWork(intAction, oAsyncTask);
        }
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
        try {
            switch (intAction) {
                case kBKG_BEGIN_SESSION:
                    if (blnSuccess) {
                        startActivityForResult(new Intent(this, FrmQuestionSetRecyclerActivity.class), kACTIVITY_QUESTIONSET);
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage))
                            cApplicationData.ShowToast(this, mstrErrorMessage);
                        else
                            cApplicationData.ShowToast(this, R.string.error_no_questionsets_available);

                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;

                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", this, e);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strTitle) {
        LinearLayout oLayout = (LinearLayout) findViewById(R.id.activity_indicator);
        TextView oTitle = (TextView) findViewById(R.id.progressTitle);
        oTitle.setText(strTitle);

        if (blnLock)
            oLayout.setVisibility(View.VISIBLE);
        else
            oLayout.setVisibility(View.GONE);
    }
}
