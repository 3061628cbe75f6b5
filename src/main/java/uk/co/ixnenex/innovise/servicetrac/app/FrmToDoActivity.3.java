package uk.co.ixnenex.innovise.servicetrac.app;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class  FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
                                                                    cLevelFilterDialogFragment.iLevelFilterListener,
                                                                    cTimesFilterDialogFragment.iTimesFilterListener,
                                                                    BubbleDialog.ShowListener,                              // Interface for pop up dialog
                                                                    cProofOfPresenceDialogFragment.iProofOfPresenceListener,
                                                                    cTagIssueDialogFragment.iTagIssueListener
{


//region ..PROPERTIES..
        //region ***PRIVATE***
        private cLVPagerAdapter mLVAdapter;
        private ViewPager mViewPager;

        private cSite moPopLocation;
        //endregion
        //region ***FLAGS***
        cSitesListAdapter moSitesListAdapter = null;

        private boolean     mblnIsUsingDatabase         = false;
        private boolean     mblnManualRunSync           = false;
        private boolean     mblnSkipLoadOnActivityResume = false;
        private boolean     mReturnedFromReportsPage    = false;
        private boolean     mblnAuditSessionMode        = false;
        private boolean     mblnHighPriorityMode        = false;
        private UUID        moUpdatedTaskId             = null;
        private UUID        moViewedTaskId              = null;

        //endregion
//endregion

//region ..DELEGATE FUNCTIONS..
         @Override
         protected void onActivityResult(int requestCode, int resultCode, Intent oResultData)
         {
             super.onActivityResult(requestCode, resultCode, oResultData);
             try
             {

                if (!cSyncAdaptor.getIsSyncRunning())
                {
                    // A full sync starts on return from any child screen, but only when one is
                    // due, none is running and no session is open. Syncing under an open session
                    // could change data the user is still editing.
                    if (cSyncAgentSettings.getFullSyncDue(getApplicationContext()) && (!getApplicationData().hasOpenSessions()))
                    {
                        // Full sync
                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, false, false);
                    }
                }

                cApplicationData data = cApplicationData.sharedApplicationData(getApplicationContext());

                 if (requestCode == 2001)
                 {
                     // This is the return from high priority work. The high priority session is
                     // removed before the empty sessions are cleared, and both happen before the
                     // tabs are rebuilt, so the list shows the remaining state.
                     data.removeHighPrioritySession(getApplicationContext());
                     data.clearEmptySessions(getApplicationContext());
                     mSetupLVTabs_CheckHP();
                     mResumeCurrentSessionHP();

                 } else if (requestCode == 300) {
                     // On return from the about screen, a user who is no longer logged in closes
                     // this screen with result 2, so the caller can react to the logout.
                     if (!data.getIsLoggedIn()) {
                         setResult(2);
                         finish();
                     }
                 } else if (requestCode == 200)
                 {
                     cAuditSessionWrapper currentAuditSession = data.getCurrentAuditSession(getApplicationContext());

                     // Only a known session that is not high priority switches high priority mode
                     // off. With no current session, the flag keeps whatever value it had.
                     if (currentAuditSession != null && !currentAuditSession.IsHighPriority)
                     {
                         mblnHighPriorityMode = false;
                     }
                     // The high priority session is dropped whenever the mode is off. This covers
                     // both the case just switched off above and a mode that was never on.
                     if (!mblnHighPriorityMode)
                     {
                        data.removeHighPrioritySession(getApplicationContext());
                     }
                     //region kAUDIT
                     if (currentAuditSession != null && currentAuditSession.isSaved() && currentAuditSession.isTaskOpen()) {
                         setResult(0);
                         finish();
                     } else // simply clear the task in memory
                     {
                         // This branch is reached when the current session is missing, unsaved or
                         // has no open task. A non-empty task id is remembered in moUpdatedTaskId
                         // before the task is cleared, so the list can still point at the task
                         // just worked on. An empty id keeps the value from the previous return.
                         if (!cApplicationData.IsEmptyUUID(data.getCurrentAuditSession(getApplicationContext()).CurrentTaskId)) {
                             moUpdatedTaskId = data.getCurrentAuditSession(getApplicationContext()).CurrentTaskId;
                         }
                         // moViewedTaskId follows moUpdatedTaskId even when no new id was taken
                         // above. It may therefore hold the id from an earlier return rather than
                         // null.
                         moViewedTaskId = moUpdatedTaskId;
                         // The task is cleared in memory first and then the session ids are saved.
                         // If the order were reversed, the saved ids would still name the task
                         // that was just closed.
                         data.getCurrentAuditSession(getApplicationContext()).clearCurrentTask();
                         data.saveCurrentSessionIds(getApplicationContext());
                         // The high priority tab check runs before the full tab rebuild, so
                         // mSetupLVTabs sees the mode as it stands after the session changes
                         // above.
                         mSetupLVTabs_CheckHP();
                         mSetupLVTabs();

                         if (!cSyncAdaptor.getIsSyncRunning())
                         {
                             // Updates that arrived during a sync are applied only when no sync is
                             // running. The work runs as background task 410 rather than on the UI
                             // thread.
                             if (cSyncAdaptor.PendingUpdates > 0) {
                                 // Do This on a separate background thread
                                 this.StartBackgroundTask(410, "Applying Sync Updates To Database");
                             }
                         }
                     }
                     //endregion
                 } else if (requestCode == 301 || requestCode == 302) {
                     // When the child asks for the access denied questions, they are loaded
                     // straight away and the next resume skips its own reload. Without that skip
                     // the resume reload would run on top of this load.
                     if (oResultData != null && oResultData.getBooleanExtra("query_accessdeniedqs", false)) {
                         mblnSkipLoadOnActivityResume = true;
                         LoadAccessDeniedQs(null);
                     } else {
                         // The tabs are rebuilt only when the saved state of the session differs
                         // from the cached mode flag. This avoids a full rebuild on every return.
                         if (getApplicationData().getCurrentAuditSession(getApplicationContext()) != null
                                 && mblnAuditSessionMode != getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved()) {
                             mblnAuditSessionMode = getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved();
                             mSetupLVTabs();
                         }

                         if (resultCode == RESULT_OK) {
                             // A sign-off setting below 1 turns auto sign-off off. A value of 2
                             // passes true to mGoToAuditResultPage, and any other value of 1 or
                             // more passes false.
                             int intAutoSignOffSampFromSettings = cSyncAgentSettings.getSampAutoSignOffValue(getApplicationContext());
                             if (intAutoSignOffSampFromSettings >= 1) {
                                 // Check whether at least one sample audit has been completed for the selected team
                                 String[] sampleAuditInfo = GetSampleAuditsDoneAndTarget(getApplicationContext(), "000%", mGetSelectedTeamId().toString(), true);
                                 // Index 3 holds the sample status text. A shorter or null result
                                 // skips auto sign-off instead of risking an out-of-range read.
                                 if (sampleAuditInfo != null && sampleAuditInfo.length >= 4) {
                                     String sampleStatus = sampleAuditInfo[3];
                                     // Auto sign-off needs the status to match the localised "at
                                     // least one completed" string exactly. Any other text, or an
                                     // empty one, leaves the user on this screen.
                                     if (!TextUtils.isEmpty(sampleStatus) && sampleStatus.equals(getString(R.string.todo_samps_atleastonecompleted))) {
                                         mGoToAuditResultPage(intAutoSignOffSampFromSettings == 2);
                                         cApplicationData.ShowToast(this, R.string.todo_samps_completed);
                                     }
                                 }
                             }
                         }
                     }
                 } else if (requestCode != 303 && requestCode != 304 && requestCode != 400) {

                     if (resultCode == RESULT_OK) {

                         if (requestCode == 2002) {
                             if (oResultData != null) {
                                 // The scanned contents are not read here. The flag only stops the
                                 // next resume from reloading the list.
                                 if (oResultData.hasExtra("contents")) {
                                     //region kACTIVITY_SCAN_BARCODE
                                     mblnSkipLoadOnActivityResume = true;
                                     //endregion
                                 } else {
                                     cApplicationData.ShowToast(this, getString(R.string.error_scanning));
                                 }
                             }

                         } else if (requestCode == 101) {

                             // A search started from the tree view returns a location id to
                             // select. One started from the list view returns a task id and a
                             // numeric type string, which open a helpdesk task.
                             if (mIsOnTV()) {
                                 if (oResultData != null) {
                                     //region kACTIVITY_FIND_LOCATION : TV
                                     if (oResultData.hasExtra("location_id"))
                                     {
                                         cSite location = cSite.Load(UUID.fromString(oResultData.getStringExtra("location_id")), getApplicationContext());
                                         getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(location);
                                     }
                                     //endregion
                                 }
                             } else {
                                 if (oResultData != null) {
                                     //region kACTIVITY_FIND_LOCATION : LV
                                     String taskId = oResultData.getStringExtra("task_id");
                                     // The task type is sent as a string and parsed here. A
                                     // missing or non-numeric extra throws, and the outer catch
                                     // logs it.
                                     cTaskItem.eTaskTypeEnumerator oTaskType = cTaskItem.eTaskTypeEnumerator.getByEnumID(Integer.parseInt(oResultData.getStringExtra("task_type")));

                                     // Load the selected task
                                     cTaskItem oTaskItem = cTaskItem.Load(getApplicationContext(), oTaskType, UUID.fromString(taskId));
                                     //endregion
                                     if (oTaskItem != null) {
                                         mblnSkipLoadOnActivityResume = true;
                                         mOpenHelpdeskTask(oTaskItem);
                                     }
                                 }
                             }
                         } else if (requestCode == 103) {
                             // When leaving reports changes the saved state, saving rebuilds the
                             // tabs. Unsaving finishes this screen only in legacy login mode, and
                             // otherwise rebuilds the tabs.
                             if (mblnAuditSessionMode != getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved()) {
                                 mblnAuditSessionMode = getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved();
                                 if (mblnAuditSessionMode) {
                                     mSetupLVTabs();
                                 } else {
                                     if (eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext())) == eAppLoginModeEnumerator.LEGACY_BEHAVIOR) {
                                         finish();
                                     } else {
                                         mSetupLVTabs();
                                     }
                                 }
                             }
                         } else if (requestCode == 501) {
                             if (oResultData != null) {
                                 //region kACTIVITY_ADD_LOCATION
                                 if (oResultData.hasExtra("inno_locationid")) {
                                     String selectedParentLocationId = oResultData.getStringExtra("inno_locationid");

                                     // The new location's parent is reloaded for the team
                                     // currently selected in the adapter. This lets the children
                                     // of that parent, including the new one, show in the tree.
                                     if (!TextUtils.isEmpty(selectedParentLocationId)) {
                                         // Refresh TV and make this added parent new location childs visible

                                         final UUID parentLocationId = UUID.fromString(selectedParentLocationId);
                                         if (moSitesListAdapter != null) {
                                             // The callback may run off the UI thread, so the
                                             // refresh is posted with runOnUiThread. Each layer
                                             // logs its own failure because this method's outer
                                             // catch has already returned by then.
                                             moSitesListAdapter.setSelectedTeamAndLoadForSite(moSitesListAdapter.getSelectedTeamId(), parentLocationId, false, false, FrmToDoActivity.this, new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     try {
                                                         runOnUiThread(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 try {
                                                                     mRefreshUIForCurrentSelection();
                                                                 } catch (Exception e) {
                                                                     cApplicationData.LogExceptionInGoogleAnalytics(
                                                                             FrmToDoActivity.class.getSimpleName(),
                                                                             "onActivityResult - kACTIVITY_ADD_LOCATION - callback - UI thread call",
                                                                             getApplicationContext(),
                                                                             e);
                                                                 }
                                                             }
                                                         });
                                                     } catch (Exception e) {
                                                         cApplicationData.LogExceptionInGoogleAnalytics(
                                                                 FrmToDoActivity.class.getSimpleName(),
                                                                 "onActivityResult - kACTIVITY_ADD_LOCATION - callback",
                                                                 getApplicationContext(),
                                                                 e);
                                                     }
                                                 }
                                             });
                                         }
                                     }
                                 }
                                 //endregion
                             }
                         } else if (requestCode == 502) {

                             // Refresh TV Item and children
                             if (moSitesListAdapter != null) {
                                 // The selection is reloaded after an edit. The UI refresh is
                                 // posted to the UI thread for the same reason as the add-location
                                 // callback.
                                 moSitesListAdapter.refreshCurrentSelection(this, new Runnable() {
                                     @Override
                                     public void run() {
                                         try {
                                             runOnUiThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     try {

                                                         mRefreshUIForCurrentSelection();

                                                     } catch (Exception e) {
                                                         cApplicationData.LogExceptionInGoogleAnalytics(
                                                                 FrmToDoActivity.class.getSimpleName(),
                                                                 "onActivityResult - kACTIVITY_EDIT_LOCATION - callback - UI thread call",
                                                                 getApplicationContext(),
                                                                 e);
                                                     }
                                                 }
                                             });
                                         } catch (Exception e) {
                                             cApplicationData.LogExceptionInGoogleAnalytics(
                                                     FrmToDoActivity.class.getSimpleName(),
                                                     "onActivityResult - kACTIVITY_EDIT_LOCATION - callback",
                                                     getApplicationContext(),
                                                     e);
                                         }
                                     }
                                 });
                             }
                         }
                     } else if (resultCode == RESULT_CANCELED) {
                         if (requestCode == 103) {
                             // Cancelling out of reports is only recorded here, as a flag. Other
                             // parts of the activity act on it.
                             mReturnedFromReportsPage = true;
                         }
                     }
                 }
             }
             catch (Exception oException)
             {
                 cApplicationData.LogExceptionInGoogleAnalytics(
                         FrmToDoActivity.class.getSimpleName(),
                         "onActivityResult()",
                         this,
                         oException);
             }
         }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {

            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.frm_todo, menu);
            mSetupMenuItems(menu);
        }
        //region .. CATCH ..
        catch (Exception oException) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    FrmToDoActivity.class.getSimpleName(),
                    "onCreateOptionsMenu()",
                    this,
                    oException);
        }
        //endregion
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try
        {
            //region kMENUSETUP
            mSetupMenuItems(menu);
            // The menu items are set up again before each display, so their visibility follows the
            // current view and selection. A failure returns false, which stops the menu from
            // showing.
            return super.onPrepareOptionsMenu(menu);
            //endregion
        }
        //region .. CATCH ..
        catch (Exception oException) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    FrmToDoActivity.class.getSimpleName(),
                    "onPrepareOptionsMenu()",
                    this,
                    oException);
            return false;
        }
        //endregion
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            // Handle item selection
            switch (item.getItemId()) {
                case android.R.id.home: {
                    // Switch Between ListView and TreeView
                    if (mIsOnTV()) {
                        mShowLV();
                    } else {
                        mShowTV();
                    }
                    break;
                }
                //region EXTRA LEFT :: lvi_level_filter_main, lvi_scan_tag_main, lvi_search_main, lvi_times_filter_main
                case R.id.action_level_filter_main:
                case R.id.action_level_filter: {
                    cApplicationData.showLevelFilterDialog(this);
                    break;
                }
                case R.id.action_times_filter_main:
                case R.id.action_times_filter: {
                    cApplicationData.showTimesFilterDialog(this);
                    break;
                }
                case R.id.action_scan_tag_main:
                case R.id.action_scan_tag: {
                    // Scan Bar Code On Screen
                    super.startBarcodeScannner();
                    break;
                }
                case R.id.action_search_main:
                case R.id.action_search: {
                    Intent oActivityIntent = new Intent(this, FrmSearchLocationActivity.class);

                    // Setup information going through this activity
                    if (mIsOnTV()) {
                        // This extra is only set from the tree view, so the search screen returns
                        // a location instead of a task.
                        oActivityIntent.putExtra("caller_activity_tree_view", true);
                    }

                    startActivityForResult(oActivityIntent, 101);
                    break;
                }
                //endregion
                //region MENU
                case R.id.action_logout: {
                    mLogout();
                    break;
                }
                case R.id.action_info: {
                    Intent oIntent = new Intent(getApplicationContext(), FrmAboutActivity.class);
                    startActivityForResult(oIntent, 300);
                    break;
                }
                //endregion
                //region LOCATION LEVEL MENU
                case R.id.action_edit_schedule: {
                    if (!mIsOnTV()) {
                        cApplicationData.sharedApplicationData(this).toggleIsALSEditMode();
                        // The visible audits tab is redrawn only when data is held in memory. When
                        // it reads from the database, the change is not redrawn here.
                        if (!mblnIsUsingDatabase && mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kAUDITS) {
                            if (mViewPager != null) {
                                // This reaches through mLVAdapter without checking it. Only
                                // mViewPager is checked for null.
                                mLVAdapter.getRegisteredFragment(mViewPager.getCurrentItem()).LVTabAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case R.id.action_add_schedule: {

                    // Pass through information, team, location and locationname
                    if (mHasSelectedTeam() && mHasSelectedSite()) {
                        Intent oIntent = new Intent(this, FrmAddAuditScheduleActivity.class);
                        oIntent.putExtra("teamid", mGetSelectedTeamId().toString());
                        oIntent.putExtra("locationid", mGetSelectedSiteId().toString());
                        oIntent.putExtra("locationname", mGetSelectedSite().Name);

                        // New schedules and cases are blocked while the sync is applying updates,
                        // and a busy toast is shown instead.
                        if (!cSyncAdaptor.getIsApplyingUpdates()) {
                            startActivityForResult(oIntent, 304);
                        } else {
                            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                        }
                    }
                    break;
                }
                case R.id.action_add_location: {
                    // Show Add Location : edit mode on
                    Intent oIntent = new Intent(this, FrmAddNewLocationActivity.class);

                    // Pass through information, team and parent location
                    // Only show this if there is a team selected on the TV
                    if (mHasSelectedTeam()) {

                        cLocation oParent = null;
                        // A selected site becomes the parent. With no site selected, the tree's
                        // current parent is used, and with no parent at all nothing opens.
                        if (mHasSelectedSite()) {
                            oIntent.putExtra("team", mGetSelectedTeamId().toString());
                            oIntent.putExtra("parent", mGetSelectedSiteId().toString());
                            startActivityForResult(oIntent, 501);
                        } else if (moSitesListAdapter != null) {
                            oParent = moSitesListAdapter.getParentSite();

                            if (oParent != null) {
                                oIntent.putExtra("team", mGetSelectedTeamId().toString());
                                oIntent.putExtra("parent", oParent.getLocationid().toString());
                                startActivityForResult(oIntent, 501);
                            }
                        }
                    }
                    break;
                }
                case R.id.action_edit_location: {
                    // Show Add Location : edit mode on
                    Intent oIntent = new Intent(this, FrmAddNewLocationActivity.class);

                    if (mHasSelectedTeam() && mHasSelectedSite()) {
                        // Pass through information, team and location
                        // Only show this if there is a team and location selected on the TV
                        oIntent.putExtra("team", mGetSelectedTeamId().toString());
                        oIntent.putExtra("location", mGetSelectedSiteId().toString());
                        startActivityForResult(oIntent, 502);
                    }
                    break;
                }
                case R.id.action_delete_tag: {
                    // Deleting a tag needs a selected site that has a tag. Pop-over 101 asks
                    // before acting.
                    if (moSitesListAdapter != null && moSitesListAdapter.getSelectedSite() != null && moSitesListAdapter.getSelectedSite().Tag != null) {
                        mShowPopOver(101, null);
                    }
                    break;
                }
                case R.id.action_save: {
                    mGoToAuditResultPage(false);
                    break;
                }
                    //region CASE + LIST OF CASES MENU
                case R.id.action_add_case: {
                    // Add Case Item and Save
                    Intent oIntent = new Intent(this, FrmNewCaseActivity.class);
                    if (!cSyncAdaptor.getIsApplyingUpdates()) {
                        startActivityForResult(oIntent, 400);
                    } else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                    }
                    break;
                }
                //endregion

                //region FILTERS
                case R.id.action_sort: {
                    cApplicationData.showJobSortDialog(this);
                    break;
                }
                case R.id.action_sort_als: {
                    cApplicationData.showAlsSortDialog(this);
                    break;
                }
                case R.id.action_job_filter: {
                    cApplicationData.showJobFilterDialog(this);
                    break;
                }
                case R.id.action_resettree: {
                    if (mIsOnTV()) {
                        if (this.moSitesListAdapter != null) {
                            this.moSitesListAdapter.collapseToROOT();
                        }
                        mRefreshTV();
                    }
                    break;
                }
                case R.id.action_sync: {
                    TrySync();
                    break;
                }

                case R.id.action_als_filter: {
                    cApplicationData.showAlsFilterDialog(this);
                    break;
                }

                case R.id.action_access_denied: {
                    if (mIsOnTV()) {
                        mShowLV();
                    }
                    // Access denied mode works on the audits tab, so the app switches to the list
                    // view and that tab first.
                    if (mViewPager != null && mLVAdapter != null && mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS) {
                        SelectLvTab(cLVFragment.eTabTypeEnumerator.kAUDITS, false);
                    }

                    cApplicationData data = cApplicationData.sharedApplicationData(this);

                    // The mode is toggled, so a second press turns it off. The hint appears only
                    // when the mode turns on.
                    data.toggleIsAccessDeniedMode();

                    if (data.isAccessDeniedMode()) {
                        cApplicationData.ShowToast(getApplicationContext(), "Please select the ALS which cannot be audited");
                    }

                    if (!mblnIsUsingDatabase && mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kAUDITS) {
                        if (mViewPager != null) {
                            mLVAdapter.getRegisteredFragment(mViewPager.getCurrentItem()).LVTabAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                case R.id.action_hptask: {
                    // High priority work checks its own busy flag, separate from the general
                    // updates flag used by the other actions.
                    if (!cSyncAdaptor.getIsApplyingUpdatesHP()) {
                        gotoHelpdeskHighPriority();
                    } else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                    }
                    break;
                }
                case R.id.action_tag_issue: {
                    if (mIsOnTV() && mHasSelectedSite()) {
                        // The pop location is cleared so the tag issue dialog acts on the selected
                        // tree site, not on a location left from an earlier pop-up.
                        moPopLocation = null;
                        mShowTagIssueDialog();
                    }
                    break;
                }

                case R.id.action_keys_management: {
                    startActivityForResult(new Intent(getApplicationContext(), FrmKeyRingListActivity.class), 503);
                    break;
                }

                //endregion
            }
        } catch (Exception oException) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    FrmToDoActivity.class.getSimpleName(),
                    "onOptionsItemSelected()",
                    this,
                    oException);
        }
        // Every item is reported as handled, including unknown ids and failures, so nothing falls
        // through to the super class.
        return true;
    }

    /**
     * Starts a manual full sync unless one is already running. The manual flag is set before the
     * connectivity check, so it stays set even when offline.
     */
    private void TrySync()
    {
        if (!cSyncAdaptor.getIsSyncRunning())
        {
            mblnManualRunSync = true;

            if (cHTTPHelper.checkConnectivity(getApplicationContext())) {
                // Do a full sync
                cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, false, true);
                cApplicationData.ShowToast(getApplicationContext(), R.string.app_sync_starting_now);
            } else {
                // When there is no connection, the user gets a short toast and also a cloud
                // notification, and no sync is started.
                cApplicationData.ShowToast(getApplicationContext(), R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
                cSyncAdaptor.showCloudNotificationFromApp(this, true, R.string.error_no_internet_connection);
            }
        }
        else
        {
            cApplicationData.ShowToast(getApplicationContext(), R.string.sync_agent_busy_message);
        }
    }

//endregion
}
