package uk.co.ixnenex.innovise.servicetrac.app;
import android.content.Intent;
import android.text.TextUtils;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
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
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity
				implements cTeamSelectionDialogFragment.iTeamSelectionListener,
                           cLevelFilterDialogFragment.iLevelFilterListener,
							cTimesFilterDialogFragment.iTimesFilterListener,
							BubbleDialog.ShowListener,
						    cProofOfPresenceDialogFragment.iProofOfPresenceListener,
                            cTagIssueDialogFragment.iTagIssueListener
{

	/*
	 **************************************************************************
     * ANDROID-NFC
	 **************************************************************************
	 */
	private cLocation moScannedLocation;	// The location object which was last scanned with an NFC tag.
	
	
	/*
	 **************************************************************************
     * Tab View And Pager
	 **************************************************************************
	 */
	private ViewPager mViewPager;
	private cLVPagerAdapter mLVAdapter;
	
	// holding arrays for the loaded list items, handed over to the tab adapters
	ArrayList<Object> marrLV_HP;     // array of high priority tasks
	ArrayList<Object> marrLV_Tasks;	// array of tasks (used to update list)
	ArrayList<Object> marrLV_Audit;	// array of schedules (used to update list)
    ArrayList<Object> marrLV_Adhoc;  // array of adhoc tasks (used to update the list)

	
	/*
	 **************************************************************************
     * TV Data (Sites & Tags)
	 **************************************************************************
	 */
	cSitesListAdapter moSitesListAdapter = null;	
		
	
	
	/*
	 **************************************************************************
     * Error Message
	 **************************************************************************
	 */
	private String mstrErrorMessage;
		
	
	/*
	 **************************************************************************
     * One-off Flags
	 **************************************************************************
	 */
	 private boolean mblnIsActivityActive = false;
	 private boolean mblnSkipLoadOnActivityResume = false;
	 private boolean mblnIsAuditButtonEnabled = false;
     private boolean mblnLvTabManuallySelected = false;
     private boolean mblnHighPriorityMode = false;

	 // Result of beginning an audit session, decides what happens once the audit log task has completed
     cAuditSessionWrapper.eAuditBeginResult menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;


	// LV: The item to open once a background task has completed
    cALSDisplayItem moSelectedALS = null;
    cAdhocItem moSelectedAdhoc = null;

	// ALS passed on to the question set screen in access denied mode
    UUID moTargetAlsId = null;

	boolean moAccessDeniedAffectsSAMCount = false;

    /*
      **************************************************************************
      * High Priority
      **************************************************************************
      */
    private UUID moUpdatedTaskId = null;
    private UUID moViewedTaskId = null;
    int mintHighPriorityTaskCount = 0;



	/*
	 **************************************************************************
    -->> BackgroundTaskResult
    In: Integer intAction, Boolean blnSuccess, Boolean blnCancelled
    Out:
    Called when a background task started with StartBackgroundTask(intAction, strMessage) is completed.
    * intAction is the identifier of the task that has completed.
    * blnSuccess indicates if the task was successful.
    * blnCancelled indicates if the task was cancelled, in which case nothing is done.
    *
    * This is so that tasks may be started at the same time and distinguished from each other in this result message.
	*
	 **************************************************************************
	 */
	 @Override
	 public void BackgroundTaskResult (int intAction, boolean blnSuccess, boolean blnCancelled)
	 {
        ArrayList<Object> arrLVItems = null; // The array which will be used as an input to update the list.
        cLVFragment.eTabTypeEnumerator requestedTabType = null; // The tab it must be viewed in.

        if (blnCancelled) { return; }

        try {

            switch (intAction) {

                case 20:
                    if (blnSuccess) {
                        if (mIsOnTV()) {
                            this.moSelectedAdhoc = null;
                            this.moSelectedALS = null;
                            mShowLV();
                        } else {
                            boolean canProceedWithOpening = true;
                            if (isRequestGpsRefreshNeeded()) {
                                mShowPopOver(104, intAction);
                                canProceedWithOpening = false;
                            }

                            if (canProceedWithOpening) {
                                if (null != moSelectedAdhoc) {
                                    mOpenAdhoc(moSelectedAdhoc);
                                } else if (null != moSelectedALS) {
                                    mOpenALS(moSelectedALS, false);
                                }
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }
                    break;

                case 30: // high priority tasks loaded
                case 40: // tasks loaded
                case 50: // schedules loaded
                case 60: // adhoc tasks loaded
                    if (blnSuccess) {

                        // An HP-mode load that left no high priority tasks ends the screen with
                        // RESULT_OK instead of showing an empty list; the count is checked before
                        // the list is read.
                        if ((intAction == 30)
                            && mblnHighPriorityMode
                            && mintHighPriorityTaskCount == 0) {

                            setResult(RESULT_OK);
                            finish();

                        } else {

                            // When the high priority tab has to be added or removed the tabs are
                            // rebuilt and everything reloads, so this result is dropped rather
                            // than shown in a tab that may no longer exist.
                            if (mSetupLVTabs_CheckHP()) {
                                mLoadData();
                            } else {

                                // Update high priority tasks
                                if (intAction == 30) {
                                    requestedTabType = cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY;
                                    arrLVItems = marrLV_HP;
                                    // The holding array is cleared once taken, so each loaded list
                                    // is handed to the tab adapter once; a repeated result for the
                                    // same action finds null.
                                    marrLV_HP = null;

                                    if (mblnHighPriorityMode) {
                                        // In HP mode an empty high priority list means there is
                                        // nothing left to do here, so the screen closes with
                                        // RESULT_OK.
                                        if (arrLVItems == null || arrLVItems.size() == 0) {
                                            setResult(RESULT_OK);
                                            finish();
                                            return;
                                        }

                                        //  ie Only one task and is not the last one that we have updated.
                                        if (arrLVItems != null
                                                && arrLVItems.size() == 1
                                                && (cApplicationData.IsEmptyUUID(moUpdatedTaskId) || !moUpdatedTaskId.equals(((cTaskItem) (arrLVItems.get(0))).Id))) {
                                            // A single remaining task is opened directly, unless
                                            // it is the task just updated; without that check the
                                            // user would be sent straight back into the task they
                                            // had just left.
                                            mOpenItemLV((cTaskItem) (arrLVItems.get(0)), false);
                                            return;
                                        }
                                    }

                                } else { // Only the high priority list is supported in HP mode
                                    // In HP mode only the high priority list is shown, so a result
                                    // for any other list is logged, the pager is moved back to the
                                    // high priority tab and reloaded, and nothing else happens.
                                    if (mblnHighPriorityMode) {
                                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BackgroundTaskResult", getApplicationContext(), null, "ACTION=" + intAction + " not supported for HP Mode see UV023-(1068426)");
                                        if (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY) {
                                            SelectLvTab(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY, false);
                                            mLoadData();
                                        }
                                        return;
                                    }

                                    // In this variable get the right array
                                    if (intAction == 40) {
                                        requestedTabType = cLVFragment.eTabTypeEnumerator.kTASKS;
                                        arrLVItems = marrLV_Tasks;
                                        marrLV_Tasks = null;
                                    } else if (intAction == 50) {
                                        requestedTabType = cLVFragment.eTabTypeEnumerator.kAUDITS;
                                        arrLVItems = marrLV_Audit;
                                        marrLV_Audit = null;
                                    } else if (intAction == 60) {
                                        requestedTabType = cLVFragment.eTabTypeEnumerator.kADHOC;
                                        arrLVItems = marrLV_Adhoc;
                                        marrLV_Adhoc = null;
									}
                                }

                                //Get the current tab type - only update for the appropriate tab!
                                cLVFragment.eTabTypeEnumerator currentTab = mGetTabTypeLV();
                                // Results are applied only when the visible tab matches the list
                                // that loaded; a result that arrives after the user has changed
                                // tab is ignored, so a list never lands in the wrong tab.
                                if (currentTab == requestedTabType) {
                                    // The fragment can be null when the pager has not yet created
                                    // the page, so the adapter update and the count are skipped in
                                    // that case.
                                    cLVFragment fragment = mLVAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                                    if ((null != fragment) && (null != fragment.LVTabAdapter)) {
                                        // Update the tab adapter with new results (if any)
                                        if (blnSuccess) {
                                            fragment.LVTabAdapter.updateList00(getApplicationContext(), arrLVItems);
                                        } else {
                                            fragment.LVTabAdapter.clear();
                                        }

                                        // Holds only the count of the tasks and audits for current tab.
                                        mLVAdapter.setPageResultCount(getApplicationContext(), requestedTabType, fragment.LVTabAdapter.getItemCount());
                                        mUpdateTabTitles();

                                        // moViewedTaskId is cleared only once the scroll
                                        // succeeded, so a later reload can still scroll to it if
                                        // this list did not hold it.
                                        if (fragment.scrollToItem(moViewedTaskId)){
                                            moViewedTaskId = null;
                                        }
                                    }

                                    // With a level filter set, load the level filtered tasks or schedules first
                                    if ((requestedTabType == cLVFragment.eTabTypeEnumerator.kTASKS || requestedTabType == cLVFragment.eTabTypeEnumerator.kAUDITS)
                                            && mHasSelectedTeam() && mHasSelectedSite() && getApplicationData().getLevelFilter() > 0) {
                                        // With a team, a site and a level filter above zero the
                                        // plain list is only a first pass; 41 or 51 then loads the
                                        // filtered list, and returning here leaves the count of
                                        // the other tabs and the empty-tab switch to that later
                                        // result.
                                        if (requestedTabType == cLVFragment.eTabTypeEnumerator.kTASKS) {
                                            StartBackgroundTask(41, "Loading Level Filtered Tasks");
                                        } else {
                                            StartBackgroundTask(51, "Loading Level Filtered Schedules");
                                        }
                                        return;
                                    }

                                    // Counts for the other tabs are started only after the current
                                    // tab is filled, so the titles show every tab's total.
                                    mTriggerCountForOtherTabs();

                                    // If the tab currently selected is empty then we will switch to one of the non zero tabs.
                                    // The only exception is when the tab was manually selected
                                    if (mblnLvTabManuallySelected == false
                                            && fragment != null
                                            && fragment.LVTabAdapter.getItemCount() <= 0
                                            && mGetTabTypeLV() != null) // to avoid manual filter select
                                    {
                                        // An empty tab that the user did not pick is left for a
                                        // non-empty one; the null check on the tab type keeps a
                                        // manual filter selection in place.
                                        SelectLvTab(mGetTabTypeLV(), true);
                                    }

                                    // To indicate that the tab has to be autoselected first time
                                    mSetTabManuallySelected(false);
                                }
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 32:
                case 42:
                case 52:
                case 62:
                    if (blnSuccess) {

                        // Same as 30: an HP-mode count of zero high priority tasks closes the
                        // screen with RESULT_OK.
                        if ((intAction == 32)
                                && mblnHighPriorityMode
                                && mintHighPriorityTaskCount == 0) {

                            setResult(RESULT_OK);
                            finish();

                        } else {

                            // Refresh the tab titles, or reload when the high priority tab has to be shown
                            if (mSetupLVTabs_CheckHP()) {
                                mLoadData();
                            } else {
                                mUpdateTabTitles();
                            }
                        }

                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 41:    // Level filtered tasks loaded
                case 51:    // Level filtered schedules loaded
                    if (blnSuccess) {
                        // Level filtered lists reuse the same holding arrays as the plain lists,
                        // 41 for tasks and 51 for schedules, and take them once by clearing them.
                        if (intAction == 41) {
                            arrLVItems = marrLV_Tasks;
                            marrLV_Tasks = null;
                            requestedTabType = cLVFragment.eTabTypeEnumerator.kTASKS;
                        } else if (intAction == 51) {
                            arrLVItems = marrLV_Audit;
                            marrLV_Audit = null;
                            requestedTabType = cLVFragment.eTabTypeEnumerator.kAUDITS;
                        }

                        //Get the current tab type - only update for the appropriate tab!
                        cLVFragment.eTabTypeEnumerator currentTab = mGetTabTypeLV();
                        if (currentTab == requestedTabType) {
                            cLVFragment fragment = mLVAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
                            if ((null != fragment) && (null != fragment.LVTabAdapter)) {
                                // Update the tab adapter with new results (if any)
                                if (blnSuccess) {
                                    // updateList01 is used here, and updateList00 for the first
                                    // pass, so the filtered result is applied differently from the
                                    // plain list.
                                    fragment.LVTabAdapter.updateList01(getApplicationContext(), arrLVItems);
                                } else {
                                    fragment.LVTabAdapter.clear();
                                }

                                // Holds only the count of the tasks and audits for current tab.
                                mLVAdapter.setPageResultCount(getApplicationContext(), requestedTabType, fragment.LVTabAdapter.getItemCount());
                                mUpdateTabTitles();

                                // Scroll to item
                                if (fragment.scrollToItem(moViewedTaskId)){
                                    moViewedTaskId = null;
                                }
                            }

                            // This runs whatever tab is shown, so the other tab counts are
                            // refreshed even when the current tab did not match.
                            mTriggerCountForOtherTabs();

                            // If the tab currently selected is empty then we will switch to one of the non zero tabs.
                            // The only exception is when the tab was manually selected
                            if (mblnLvTabManuallySelected == false
                                    && fragment != null
                                    && fragment.LVTabAdapter.getItemCount() <= 0
                                    && mGetTabTypeLV() != null) // to avoid manual filter select
                            {

                                SelectLvTab(mGetTabTypeLV(), true);
                            }

                            // To indicate that the tab has to be autoselected first time
                            mSetTabManuallySelected(false);
                        }
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 3002: // Scanned location

                    if (blnSuccess) {
                        if (mIsOnTV()) {
                            this.moSelectedAdhoc = null;
                            this.moSelectedALS = null;
                            // The sites adapter is created on first use, since a scan can arrive
                            // before the sites list was ever shown.
                            if (moSitesListAdapter == null) {
                                moCreateSitesListAdapter();
                            }
                            ShowActivityIndicatorAndLockUI(3002, true, "Loading Sites");
                            // When the load is delayed the indicator stays up until the callback,
                            // which hops to the UI thread to refresh and unlock; errors there are
                            // logged, not thrown, and the error message is reset either way.
                            boolean delayedResult = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), moScannedLocation.getLocationid(),
                                    false, false, this, new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                FrmToDoActivity.this.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        try {
                                                            mRefreshTV();
                                                            ShowActivityIndicatorAndLockUI(3002, false, "");
                                                        } catch (Exception mainEx) {
                                                            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "setSelectedTeamAndLoadForSite - callback - UI thread call", FrmToDoActivity.this.getApplicationContext(), mainEx);
                                                        } finally {
                                                            mstrErrorMessage = "";
                                                        }

                                                    }
                                                });
                                            } catch (Exception ex) {
                                                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "setSelectedTeamAndLoadForSite - callback", FrmToDoActivity.this.getApplicationContext(), ex);
                                            }

                                        }
                                    });

                            // A result that is not delayed means the callback will not unlock the
                            // UI, so the indicator is hidden here and the list reloads.
                            if (!delayedResult) {
                                ShowActivityIndicatorAndLockUI(3002, false, "");
                                mLoadData();
                            }

                        } else {
                            // Nothing is opened in the team-only login modes
                            eAppLoginModeEnumerator kMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
                            // In the team-only login modes a scan never opens an item or changes
                            // the location.
                            if (kMode != eAppLoginModeEnumerator.TEAM_LV_ONLY && kMode != eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY) {
                                // LV
                                if (moSelectedAdhoc != null) {
                                    mOpenAdhoc(moSelectedAdhoc);
                                } else {
                                    if ((moSelectedALS != null)) {
                                        mOpenALS(moSelectedALS, false);
                                    } else {
                                        // The list is reloaded for the scanned location only when
                                        // it differs from the site already selected, avoiding a
                                        // needless reload of the same site.
                                        if (!(mHasSelectedSite() && mGetSelectedSiteId().equals(moScannedLocation.getLocationid()))) {
                                            mLoadDataForLocation(null, false);
                                        }
                                    }
                                }
                            }
                        }

                        supportInvalidateOptionsMenu();

                    } else {
                        // A scan error starting with "Scan audit log saved for" is not shown, and
                        // the TV list is not repopulated in that case.
                        if (!TextUtils.isEmpty(ScanErrorMessage) && !ScanErrorMessage.startsWith("Scan audit log saved for")) {
                            if (!TextUtils.isEmpty(ScanErrorMessage)) {
                                cApplicationData.ShowToast(getApplicationContext(), ScanErrorMessage);
                            } else if (!TextUtils.isEmpty(mstrErrorMessage)) {
                                cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                            } else {
                                cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                            }

                            if (mIsOnTV()) {
                                mPopulateSitesList();
                            }
                        }
                    }

                    break;

                case 310: // Tag deleted
                    if (blnSuccess) {
                        // This assumes the sites adapter already exists, as a tag deletion follows
                        // from the TV screen; the toast names the selected site.
                        if (moSitesListAdapter.getSelectedSite() != null) {
                            cApplicationData.ShowToast(this, R.string.tagreg_page_tagdeleted, moSitesListAdapter.getSelectedSite().Name);
                            mRefreshTV();
                        }

                        supportInvalidateOptionsMenu();
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 410:
                    if (blnSuccess) {
                        // The reload is skipped when the activity is not active or resume has
                        // asked to skip it, so a late result does not reload a screen in the
                        // background.
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive) {
                            mLoadData();
                        }
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 1001:
                    if (blnSuccess) {
                        // Result code 2 tells the calling screen that this action completed, not
                        // that the user just backed out.
                        setResult(2);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case 500: // Audit session begun
                case 501:
                case 502:
                    if (blnSuccess) {
                        // Turn off Access Denied Mode
                        cApplicationData appData = cApplicationData.sharedApplicationData(this);
                        // Access denied mode is switched off before any branch below, so the next
                        // screen starts outside that mode.
                        if (appData.isAccessDeniedMode()) {
                            appData.toggleIsAccessDeniedMode();
                        }

						// menumAuditBeginResult is set before the audit task starts; UNKNOWN means
						// nothing is to follow.
						switch (menumAuditBeginResult) {

							case UNKNOWN:
								return;

							case BEGIN_NEW:
							case BEGIN_EXISTING:

                                Intent goToQuestionSetRecycler = new Intent(getApplicationContext(), FrmQuestionSetRecyclerActivity.class);
                                // The ALS id goes to the question set screen only when access
                                // denied mode affects the SAM count.
                                if (moTargetAlsId != null && moAccessDeniedAffectsSAMCount){
                                    goToQuestionSetRecycler.putExtra("ACCESS_DENIED_QS_ALS", moTargetAlsId.toString());
                                }

                                startActivityForResult(goToQuestionSetRecycler, 301);
								return;

                            case PICK_ALS:
                                // Move to the audits tab, or reload the list when already on it
                                if (mViewPager == null || mLVAdapter == null || mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kAUDITS) {
                                    if (! mIsOnTV()) {
                                        mLoadData();
                                    }
                                } else {
                                    SelectLvTab(cLVFragment.eTabTypeEnumerator.kAUDITS, false);
                                }

                                mShowLV();
                                return;

							case PICK_ADHOC:
                                // Move to the adhoc tab, or reload the list when already on it
                                if (mViewPager == null || mLVAdapter == null || mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kADHOC) {
                                    if (!mIsOnTV()) {
                                        mLoadData();
                                    }
                                } else {
                                    SelectLvTab(cLVFragment.eTabTypeEnumerator.kADHOC, false);
                                }
                                mShowLV();

								return;

							case GO_TO_QSR_LIST:
								Intent go_to_qsresultslist = new Intent(getApplicationContext(), FrmQuestionSetResultsListActivity.class);
								startActivityForResult(go_to_qsresultslist, 302);
								return;

							case PROOF_OF_PRESENCE:
                                mShowProofOfPresenceDialog();
								return;

							default:
                                cAuditSessionWrapper oAsw = getApplicationData().getCurrentAuditSession(getApplicationContext());
                                // Other results show the session's own error, if any, and offer
                                // the snackbar again with the current audit button state.
                                if (!TextUtils.isEmpty(oAsw.ErrorMessage)) {
                                    cApplicationData.ShowToast(getApplicationContext(), oAsw.ErrorMessage);
                                    makeSnackbar(mblnIsAuditButtonEnabled);
                                }
                                return;
						}

                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            // The text "requestGpsRefresh" is used as a signal rather than a
                            // message: it shows the GPS refresh popover instead of a toast.
                            if (mstrErrorMessage.equals("requestGpsRefresh")) {
                                mShowPopOver(104, intAction);
                            } else {
                                cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                                makeSnackbar(mblnIsAuditButtonEnabled);
                            }
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

				default:
					// Actions not handled here fall through to the parent, which owns the shared
					// task ids.
					super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
            }

		} catch (Exception e) {
			final String methodName = "BackgroundTaskResult";

			// Any exception is logged and swallowed, so a failing result never crashes the
			// activity but may leave the UI unchanged.
			cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", methodName, getApplicationContext(), e);
		}
	}



}
