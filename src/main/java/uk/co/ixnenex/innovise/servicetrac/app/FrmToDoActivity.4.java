package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVTabAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment.eTabTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * To-do list screen: a pager of list tabs plus a sites list, reacting to filter, sort, team,
 * proof-of-presence and tag-issue dialog callbacks. Reloads triggered by those callbacks are
 * suppressed while mblnSkipLoadOnActivityResume is set or the activity is not active.
 */
public class FrmToDoActivity extends aFrmNfcActivity
        implements cTeamSelectionDialogFragment.iTeamSelectionListener,
                    cLevelFilterDialogFragment.iLevelFilterListener,
                    cTimesFilterDialogFragment.iTimesFilterListener, BubbleDialog.ShowListener,
                    cProofOfPresenceDialogFragment.iProofOfPresenceListener,
                    cTagIssueDialogFragment.iTagIssueListener {

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back first returns to the TV view when a team is chosen and high-priority mode is
            // off, then collapses an expanded site level. Only at the top level does it leave the
            // screen, warning first if the current audit session is saved.
            if (!mblnHighPriorityMode && !mIsOnTV() && mHasSelectedTeam())
            {
                this.mShowTV();
            } else if (moSitesListAdapter != null && moSitesListAdapter.getLevel() != 0)
            {
                this.mCollapseSite();
            }
            else
            {
                if (getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved())
                {
                    mShowAuditSessionAlert(getString(R.string.frmaudithome_auditinprogress));
                } else {
                    mShowLogOffConfirmationAlert();
                }
            }
        }
        catch (Exception oEx)
        {
            // The method name logged here is not this method's.
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onOptionsItemSelected()",
                    FrmToDoActivity.this, oEx);
        }
    }

    cSitesListAdapter moSitesListAdapter = null;
    private ViewPager mViewPager;
    private cLVPagerAdapter mLVAdapter;
    private boolean mblnIsUsingDatabase = false;
    private boolean mblnIsActivityActive = false;
    private boolean mblnSkipLoadOnActivityResume = false;
    private boolean mblnHighPriorityMode = false;
    int mintHighPriorityTaskCount = 0;

    private Dialog moLocationNotesDialog;
    public void btnOpInfoClose_click(View oView)
    {
        if (moLocationNotesDialog != null)
            moLocationNotesDialog.cancel();
    }

    private void SelectLvTab(eTabTypeEnumerator enumDefaultTabType, boolean advancedSelect)
    {
        eTabTypeEnumerator foundTabType = null;
        if (advancedSelect)
        {
            // High-priority tasks take precedence over everything else, including the requested
            // default tab.
            if (mintHighPriorityTaskCount > 0)
            {
                foundTabType = eTabTypeEnumerator.kHIGH_PRIORITY;
                mViewPager.setCurrentItem(mLVAdapter.getTabPosition(foundTabType), false);
                return;
            }
            if (enumDefaultTabType != null) {
                foundTabType = getTabTypeWithItems(enumDefaultTabType);
            }
            // If the default tab is empty or absent, the first tab in adapter order that has items
            // is chosen.
            if (foundTabType == null) {
                for (eTabTypeEnumerator tabType: mLVAdapter.getTabs()) {
                    foundTabType = getTabTypeWithItems(tabType);
                    if (foundTabType != null) {
                        break;
                    }
                }
            }
        }
        // When the search found the default tab itself, the pager is left where it is. Otherwise
        // the found tab wins, falling back to the default, and nothing moves if both are null.
        // With advancedSelect false, foundTabType stays null, so this simply selects
        // enumDefaultTabType.
        if (advancedSelect && foundTabType == enumDefaultTabType) {
            //the default tab is the one to show, so leave the current selection alone
        }
        else
        {
            eTabTypeEnumerator tabType = foundTabType;
            if (tabType == null) {
                tabType = enumDefaultTabType;
            }
            if (tabType != null)
            {
                mViewPager.setCurrentItem(mLVAdapter.getTabPosition(tabType), false);
            }
        }
    }

    /**
     * Reads the item count from the tab's page title by stripping every non-digit and parsing the
     * rest. Example: a title of "Tasks (12)" gives "12", so the tab counts as having items. A
     * title with no digits, a count of zero, an unknown tab (negative position) or any parse
     * failure, such as a digit run too long for an int, yields null.
     */
    private eTabTypeEnumerator getTabTypeWithItems(eTabTypeEnumerator tabType)
    {
        try {
            int position = mLVAdapter.getTabPosition(tabType);
            if (position >=0 ) {
                String title = String.valueOf(mLVAdapter.getPageTitle(position));
                if (!TextUtils.isEmpty(title)) {
                    // All digit runs are joined, so any digits elsewhere in the title become part
                    // of the count.
                    String count = title.replaceAll("\\D+", "");
                    if (!TextUtils.isEmpty(count)) {
                        int intCount = Integer.parseInt(count);
                        if (intCount > 0) { return tabType; }
                    }
                }
            }
        } catch (Exception ex) { }
        return null;
    }

    /**
     * Marks the tab as manually selected before reloading, so the reload does not auto-pick a tab.
     */
    public void OnCheckedChange()
    {
        try
        {
            if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
            {
                mSetTabManuallySelected(true);
                mLoadData();
            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnCheckedChange",
                    FrmToDoActivity.this, oEx);
        }
    }

    public void OnLVTabItem_Click(eTabTypeEnumerator enumTabType, View oView, int intPosition, boolean isRedo)
    {
        try
        {
            // Clicks are ignored on the TV view and when they come from a tab other than the one
            // currently shown.
            if (!mIsOnTV() && mGetTabTypeLV() == enumTabType)
            {
                final cLVTabAdapter lvAdapter = mLVAdapter.getRegisteredFragment(
                        mViewPager.getCurrentItem()).LVTabAdapter;
                // The position is bounds-checked against the current tab's adapter, because the
                // list may have changed since the view that raised the event was bound.
                if (lvAdapter != null && lvAdapter.getItemCount() > intPosition)
                {
                    Object oObject = lvAdapter.getItem(intPosition);
                    mOpenItemLV(oObject, isRedo);
                }

            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnLVTabItem_Click",
                    FrmToDoActivity.this, oEx);
        }
    }

    public void OnLVTabItem_LongPress(eTabTypeEnumerator enumTabType, View oView, int intPosition)
    {
        try
        {
            // Long press does anything only when access-denied handling is enabled in the sync
            // settings.
            if (!mIsOnTV() && cSyncAgentSettings.getEnableAccessDenied(getApplicationContext())
                    && mGetTabTypeLV() == enumTabType)
            {
                final cLVTabAdapter lvAdapter = mLVAdapter.getRegisteredFragment(
                        mViewPager.getCurrentItem()).LVTabAdapter;
                if (lvAdapter != null && lvAdapter.getItemCount() > intPosition)
                {
                    Object oObject = lvAdapter.getItem(intPosition);
                    if (oObject != null)
                    {
                        cApplicationData appData = cApplicationData.sharedApplicationData(this);
                        // Entering access-denied mode needs web service 18.2 or later, the mode
                        // not already on, and an ALS item whose audit frequency is not 1; a null
                        // frequency qualifies. The mode is toggled before opening the item so that
                        // it opens in that mode. Every other item opens as a normal click, without
                        // redo.
                        if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext())
                                && !appData.isAccessDeniedMode() && oObject instanceof cALSDisplayItem
                                && (((cALSDisplayItem) oObject).Auditfrequency == null
                                    || ((cALSDisplayItem) oObject).Auditfrequency != 1))
                        {
                            appData.toggleIsAccessDeniedMode();
                            mOpenALS((cALSDisplayItem) oObject, false);
                        }
                        else
                        {
                            mOpenItemLV(oObject, false);
                        }
                    }
                }

            }
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnLVTabItem_Click",
                    FrmToDoActivity.this, oEx);
        }
    }

    /**
     * A double click behaves as a single click with redo off.
     */
    public void OnLVTabItem_DoubleClick(eTabTypeEnumerator enumTabType, View oView, int intPosition)
    {
        try
        {
            OnLVTabItem_Click(enumTabType, oView, intPosition, false);
        } catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnLVTabItem_DoubleClick",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onTimesFilterSet()
    {
        try
        {
            if (!mIsOnTV())
            {
                // The ad hoc tab only refreshes the counts of the other tabs instead of reloading
                // its own list.
                switch (mGetTabTypeLV())
                {
                    case kAUDITS:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                            mLoadData();
                        break;
                    case kTASKS:
                    if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        mLoadData();
                    break;
                    case kHIGH_PRIORITY:
                    if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        mLoadData();
                    break;
                    case kADHOC:
                    if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        mTriggerCountForOtherTabs();
                    break;
                }
            }
            // The options menu is rebuilt on every path, including the TV view, so filter state
            // shown in the menu stays current.
            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTimesFilterSet",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onJobFilterSet()
    {
        try
        {
            if (!mIsOnTV())
            {
                switch (mGetTabTypeLV())
                {
                    case kAUDITS:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        {
                            mLoadData();
                            // After a job filter change the high-priority task check is also
                            // rerun, so the high-priority count follows the new filter.
                            cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                        }
                        break;
                    case kTASKS:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        {
                            mLoadData();
                            cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                        }
                        break;
                    case kHIGH_PRIORITY:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        {
                            mLoadData();
                            cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                        }
                        break;
                    case kADHOC:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        {
                            mTriggerCountForOtherTabs();
                            cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                        }
                        break;
                }
            }

            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onJobFilterSet",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onJobSortSet()
    {
        try
        {
            boolean showToast = false;
            // Sorting is skipped while the database is in use. Each tab's sort is refused with a
            // busy message while the sync adapter is applying updates for that tab's data: normal
            // updates for tasks, high-priority updates for the high-priority tab.
            if (!mIsOnTV() && !mblnIsUsingDatabase)
            {
                // Default label; used only when showToast is set, which happens only after a sort.
                int strResourceId = R.string.helpdeskhome_page_sortedby_starttime;
                switch (mGetTabTypeLV())
                {
                    case kAUDITS:
                        break;
                    case kTASKS:
                        if (!cSyncAdaptor.getIsApplyingUpdates())
                        {
                            final cLVTabAdapter lvAdapter = mLVAdapter
                                    .getRegisteredFragment(mViewPager.getCurrentItem()).LVTabAdapter;
                            lvAdapter.sort(getApplicationContext());
                            // The toast names the active sort: status takes precedence, then start
                            // date, otherwise due time.
                            strResourceId = getApplicationData().getIsSortByStatusLV()
                                    ? R.string.helpdeskhome_page_sortedby_status
                                    : ( getApplicationData().getIsSortByStartDate()
                                        ? R.string.helpdeskhome_page_sortedby_starttime
                                        : R.string.helpdeskhome_page_sortedby_duetime);
                            showToast = true;
                        }
                        else
                            cApplicationData.ShowToast(FrmToDoActivity.this, R.string.sync_agent_busy_message);
                        break;
                    case kHIGH_PRIORITY:
                        if (!cSyncAdaptor.getIsApplyingUpdatesHP())
                        {
                            final cLVTabAdapter lvAdapter = mLVAdapter
                                    .getRegisteredFragment(mViewPager.getCurrentItem()).LVTabAdapter;
                            lvAdapter.sort(getApplicationContext());
                            strResourceId = getApplicationData().getIsSortByStatusLV()
                                    ? R.string.helpdeskhome_page_sortedby_status
                                    : ( getApplicationData().getIsSortByStartDate()
                                        ? R.string.helpdeskhome_page_sortedby_starttime
                                        : R.string.helpdeskhome_page_sortedby_duetime);
                            showToast = true;
                        }
                        else
                            cApplicationData.ShowToast(FrmToDoActivity.this, R.string.sync_agent_busy_message);
                        break;
                }
                if (showToast)
                    cApplicationData.ShowToast(getApplicationContext(), R.string.helpdeskhome_page_listsortedby,
                            getString(strResourceId));
            }

            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onJobSortSet",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onAlsFilterSet()
    {
        try
        {
            if (!mIsOnTV())
            {
                switch (mGetTabTypeLV())
                {
                    case kAUDITS:
                    if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        mLoadData();
                    break;
                    case kADHOC:
                    if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                        mTriggerCountForOtherTabs();
                    break;
                }
            }
            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onAlsFilterSet",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onAlsSortSet()
    {
        try
        {
            if (!mIsOnTV() && !mblnIsUsingDatabase)
            {
                // The toast is shown before the reload, and both are skipped while loads are
                // suppressed.
                if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                {
                    cApplicationData.ShowToast(getApplicationContext(), R.string.helpdeskhome_page_listsortedby,
                            getString(getApplicationData().getIsSortByLastAuditDate()
                                    ? R.string.helpdeskhome_page_sortedby_status_als_lastdt
                                    : R.string.helpdeskhome_page_sortedby_status_als_nextdt));
                    mLoadData();
                }
            }
            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onAlsSortSet",
                    FrmToDoActivity.this, oEx);
        }
    }

    @Override
    public void onLevelFilterSet()
    {
        try
        {
            if (!mIsOnTV())
            {
                switch (mGetTabTypeLV())
                {
                    case kAUDITS:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                            mLoadData();
                        break;
                    case kTASKS:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                            mLoadData();
                        break;
                    // Unlike the other tabs, the high-priority tab refreshes the counts even while
                    // loads are suppressed or the activity is inactive.
                    case kHIGH_PRIORITY:
                        mTriggerCountForOtherTabs();
                        break;
                    case kADHOC:
                        if (!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                            mTriggerCountForOtherTabs();
                        break;
                }
            }

            supportInvalidateOptionsMenu();
        }
        catch (Exception oEx)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onLevelFilterSet",
                    FrmToDoActivity.this, oEx);
        }
    }
}
