/*
 * Screen that applies downloaded sync updates and reports back to its caller with
 * kRESULT_UPDATES_APPLIED once they are in place. A tap on the apply button sets an in-progress
 * flag and shows the spinner. It then either runs the apply as a background task or, if a sync is
 * already running, waits for that sync's completion callback. The sync listener is registered only
 * while the screen is resumed, so completion events arriving while paused are not handled here.
 * The in-progress flag is shared by the click handler, the back key, the sync callback and the
 * background work, and decides whether the screen finishes with a result.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;

public class FrmApplyUpdatesActivity extends aFrmNfcActivity {
    private static final String TAG = "FrmApplyUpdatesActivity";

    /**
     * Result code returned to the caller; its value 1 equals Activity.RESULT_FIRST_USER.
     */
    public static final int kRESULT_UPDATES_APPLIED = 1;
    private static final int kBACKGROUND_TASK_ACTION_APPLY_UPDATES = 10;

    /**
     * Set when the user asks for updates to be applied, and cleared on completion, failure or back
     * press; only while it is set does a successful sync end the screen.
     */
    private boolean mblnApplyInProgress = false;

    /**
     * Busy spinner, shown while an apply or sync is under way.
     */
    private LinearLayout moActivityIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_applyupdates);

            mSetupActionBar();

            moActivityIndicator = (LinearLayout) findViewById(R.id.applyupdates_activityindicator);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered here and removed in onPause, so sync callbacks reach this screen only
            // while it is in the foreground.
            cSyncAdaptor.setOnSyncEventListener(this);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            cSyncAdaptor.removeOnSyncEventListener(this);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.frm_info, menu);

            MenuItem mItem = menu.findItem(R.id.action_hptask);
            // ShowHPicon decides whether the high-priority helpdesk item is shown; it is applied
            // again in onPrepareOptionsMenu so the menu follows later changes to it.
            mItem.setVisible(ShowHPicon);

        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem mItem = menu.findItem(R.id.action_hptask);
            mItem.setVisible(ShowHPicon);

            return super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_hptask:
                    gotoHelpdeskHighPriority();
                    break;

                case android.R.id.home:
                    // Going up counts as cancelling, so the caller does not treat updates as
                    // applied.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, e);
        }

        return super.onOptionsItemSelected(item);
    }

    public void btnApplyUpdates_click(View oView) {
        try {
            // Repeated taps are ignored while an apply is pending.
            if (!mblnApplyInProgress) {
                mblnApplyInProgress = true;
                moActivityIndicator.setVisibility(View.VISIBLE);

                // if there isn't a sync 'in process', hand off the 'apply updates' to a background thread
                if (!cSyncAdaptor.getIsSyncRunning()) {
                    // When a sync is running, no task is started; onSyncComplete later finishes
                    // the screen because the flag is now set.
                    StartBackgroundTask(kBACKGROUND_TASK_ACTION_APPLY_UPDATES, "Applying Sync Updates");

                } // display a busy spinner until the sync was completed

            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "btnApplyUpdates_click()", this, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is swallowed only while an apply is pending behind a running sync; the flag is
            // cleared regardless, so a second press leaves the screen.
            if (!(mblnApplyInProgress && cSyncAdaptor.getIsSyncRunning())) {
                super.onBackPressed();
            }
            mblnApplyInProgress = false;
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", this, e);
            // If the checks throw, the screen still goes back rather than trapping the user.
            super.onBackPressed();
        }
    }

    private void mSetupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setTitle(getString(R.string.frmapplyupdates_title));
    }

    @Override
    public void onSyncComplete(final cSyncUpdateResult oResult) {
        try {
            // Only a successful sync that leaves no pending updates counts as having applied them.
            if (oResult.Success && cSyncAdaptor.PendingUpdates <= 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            moActivityIndicator.setVisibility(View.GONE);
                            // The screen finishes only if the user had asked to apply; a
                            // background sync alone just hides the spinner.
                            if (mblnApplyInProgress) {
                                mblnApplyInProgress = false;

                                setResult(kRESULT_UPDATES_APPLIED);
                                finish();
                            }
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete.runOnUiThread", FrmApplyUpdatesActivity.this.getApplicationContext(), e);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            mblnApplyInProgress = false;
                            moActivityIndicator.setVisibility(View.GONE);
                        } catch (Exception e) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete.runOnUiThread", FrmApplyUpdatesActivity.this.getApplicationContext(), e);
                        }
                    }
                });
                // Failure or remaining updates fall through to the base handling after the spinner
                // is hidden.
                super.onSyncComplete(oResult);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete", this, e);
        }
    }

    @Override
    public boolean AllowSyncProcessDownload() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        moActivityIndicator.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart.runOnUiThread", FrmApplyUpdatesActivity.this.getApplicationContext(), e);
                    }
                }
            });
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", this, e);
        }

        return true;
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
        boolean blnSuccess = false;
        try {
            switch (intAction) {
                case kBACKGROUND_TASK_ACTION_APPLY_UPDATES:
                    cSyncAdaptor.applyUpdates(getApplicationContext());
                    mblnApplyInProgress = false;
                    blnSuccess = true;
                    break;
                default:
                    // Other actions are handed to the base activity, which supplies their result.
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", getApplicationContext(), e);
        }

        return blnSuccess;
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
        try {
            switch (intAction) {
                case kBACKGROUND_TASK_ACTION_APPLY_UPDATES:
                    // A failed apply leaves the screen open so the user can try again.
                    if (blnSuccess) {
                        setResult(kRESULT_UPDATES_APPLIED);
                        finish();
                    }
                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
                    break;
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", getApplicationContext(), e);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String actionDescription) {
        if (blnLock) {
            moActivityIndicator.setVisibility(View.VISIBLE);
        } else {
            moActivityIndicator.setVisibility(View.GONE);
        }
    }

}
