package uk.co.ixnenex.innovise.servicetrac.app;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.customview.PagerEnabledSlidingPaneLayout;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
                                                                cLevelFilterDialogFragment.iLevelFilterListener,
                                                                cTimesFilterDialogFragment.iTimesFilterListener,
                                                                BubbleDialog.ShowListener,
                                                                cProofOfPresenceDialogFragment.iProofOfPresenceListener,
                                                                cTagIssueDialogFragment.iTagIssueListener{

    private ActionBar actionBar;
    private ListView lstSitesUI;
    private AppBarLayout mAppBarLayout;
    private cLVPagerAdapter mLVAdapter;
    private PagerEnabledSlidingPaneLayout mSlidingPanel;
    private ViewPager mViewPager;
    private boolean mblnShowingSnackBar;
    private TextView mfabHiddenTextView;
    private TextView mlblSessionInfo;
    private TextView mlblTeamSelection;
    private cSite moCurrentSite;
    private cLocation moScannedLocation;
    private Snackbar moSnackbarAudit;
    // Local Object Variables
    cSitesListAdapter moSitesListAdapter = null;

    // Local Data Storage Variables
    private boolean mblnIsOnTV = false;
    private boolean mblnTagIssueEnabled = false;
    private boolean mblnNeedsRefreshAfterApplyUpdates = false;
    private boolean mblnIsActivityActive = false;
    private boolean mblnSkipLoadOnActivityResume = false;
    private boolean mblnHighPriorityMode = false;



    /**
     * Shows, updates or hides the indefinite audit snackbar. isAuditButtonEnabled only changes the
     * action colour; the action stays clickable. Every failure is swallowed.
     */
    private void makeSnackbar(boolean isAuditButtonEnabled){
        boolean canCreate =true;
        try
        {

            cApplicationData goAppData = cApplicationData.sharedApplicationData(getApplicationContext());
            cTeam oSelectedTeam = goAppData.getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext());

            // Helpdesk teams never get the audit snackbar, even when auditing is allowed.
            if(oSelectedTeam!=null && oSelectedTeam.Teamtype == cTeam.eTeamtypeEnumerator.SERVICETRACHELPDESK)
                canCreate = false;

            if(mIsOnTV() && goAppData.getIsAuditAllowed() && canCreate) {


                    int nEnabledColor;
                    if (isAuditButtonEnabled)
                        nEnabledColor = R.color.snackbar_action;
                    else
                        nEnabledColor = R.color.disabled_snackbar_action;



                    // The snackbar is created once and reused. Later calls only restyle it and
                    // change its text and action, so repeated calls do not stack snackbars.
                    if (moSnackbarAudit == null) {
                        moSnackbarAudit = Snackbar.make(findViewById(R.id.todo_coordinator), R.string.tagreg_page_barcode, Snackbar.LENGTH_INDEFINITE);
                    }

                    moSnackbarAudit.setActionTextColor(ContextCompat.getColor(getApplicationContext(), nEnabledColor));
                    moSnackbarAudit.getView().setBackgroundColor(getResources().getColor(R.color.blue_text));

                    moSnackbarAudit.setAction(getString(R.string.todo_btnaudit), btnAudit_Click);
                    // The tag-scan text and its click handler are only attached when the selected
                    // site has a non-empty scancode. Otherwise the text is cleared.
                    if (mGetSelectedSite()!=null && mGetSelectedSite().Tag!=null && !TextUtils.isEmpty(mGetSelectedSite().Tag.Scancode))
                    {
                        moSnackbarAudit.setText(R.string.tagreg_page_barcode);
                        TextView snackBarTxt = (TextView) moSnackbarAudit.getView().findViewById(R.id.snackbar_text);

                        if(snackBarTxt!=null) {
                            snackBarTxt.setOnClickListener(btTag_Click);
                            View snackBarAction = moSnackbarAudit.getView().findViewById(R.id.snackbar_action);
                            // The action button is pushed 200 pixels right, not dp, so the gap
                            // grows smaller on denser screens.
                            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            para.setMargins(200, 0, 0, 0);
                            snackBarAction.setLayoutParams(para);
                        }
                    }
                    else
                       moSnackbarAudit.setText(null);


                    mblnShowingSnackBar = true;
                    // The snackbar is shown only if it is not already shown or queued, so calling
                    // this again while it is visible just updates it in place.
                    if (!moSnackbarAudit.isShownOrQueued()) {
                        moSnackbarAudit.show();
                    }


            }
            else {
                // When auditing does not apply, the existing snackbar is dismissed but kept for
                // reuse.
                if (moSnackbarAudit != null && moSnackbarAudit.isShownOrQueued()) {
                    moSnackbarAudit.dismiss();
                }

            }
        }
        catch (Exception ex)
        {

        }
    }

    private View.OnClickListener btTag_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(getShowBarcodeScanButton(getApplicationContext()))
                onPOP_Scan_Click();

        }
    };

    private void setisTagIssueEnabled(cApplicationData goAppData) throws Exception
    {


        if(goAppData.getIsUserProofOfPresence()) {

            if(mGetSelectedSite().Tag!=null) {

                // The tag-issue flag is only ever set here, never cleared. It is set when no
                // location has been scanned or the scanned one is not the selected site.
                if (moScannedLocation == null || !moScannedLocation.getLocalId().equals(mGetSelectedSite().getLocalId()))
                     mblnTagIssueEnabled = mGetSelectedSite().Tag != null;
            }

        }
    }

    /**
     * Does nothing until the activity is active. Tree view loads the site list and list view loads
     * the current tab. While sync updates are being applied, loading is deferred:
     * mblnNeedsRefreshAfterApplyUpdates is set and the UI is locked instead.
     */
    private void mLoadData() throws Exception {

        if (!mblnIsActivityActive)
            return;

        if (mIsOnTV()) {

            actionBar.setTitle(R.string.treeview_title);

            if(!mblnSkipLoadOnActivityResume) {
                mShowSwipeRightBubble();
            }

            // All list tabs are unloaded, including the current one, because the tree view
            // replaces them.
            mStopSearchAndUnloadDataLV(true);

            if (!mHasSelectedTeam()){

                cApplicationData.showTeamSelectionDialog(FrmToDoActivity.this, false,true);
            }
            else{

                if (!cSyncAdaptor.getIsApplyingUpdates())
                    mPopulateSitesList();
                else {
                    cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                    mblnNeedsRefreshAfterApplyUpdates = true;
                    // 410 is the indicator id shared by every "sync busy" branch in this method.
                    ShowActivityIndicatorAndLockUI(410, true, "");
                }

            }
        }
        else {

            actionBar.setTitle(R.string.listview_title);

            mShowSwipeLeftBubble();

            if (lstSitesUI != null) lstSitesUI.setAdapter(null);
            if (moSitesListAdapter != null) moSitesListAdapter.clear();
            moSitesListAdapter = null;

            // The current tab is kept, so only the other tabs are cancelled and cleared before it
            // reloads.
            mStopSearchAndUnloadDataLV(false);

            if (mHasSelectedTeam()) {

                cTeam oSelectedTeam = cTeam.Load(mGetSelectedTeamId(), getApplicationContext());
                if(oSelectedTeam!=null && oSelectedTeam.Teamtype!=null)
                {
                    mAddToBreadCrumbList();
                }
            }

            switch (mGetTabTypeLV())
            {
                case kHIGH_PRIORITY:
                    // Both the high-priority and the tasks tabs check the high-priority update
                    // flag. The ad hoc and audit tabs check the general one.
                    if (!cSyncAdaptor.getIsApplyingUpdatesHP())
                        StartBackgroundTask(30, "Loading High Priority Tasks");
                    else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                        mblnNeedsRefreshAfterApplyUpdates = true;
                        ShowActivityIndicatorAndLockUI(410, true, "");
                    }
                    break;
                case kTASKS:
                    if (!cSyncAdaptor.getIsApplyingUpdatesHP())
                        StartBackgroundTask(40, "Loading Tasks");
                    else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                        mblnNeedsRefreshAfterApplyUpdates = true;
                        ShowActivityIndicatorAndLockUI(410, true, "");
                    }
                    break;
                case kADHOC:

                    // This can be null if the pager has not created the fragment yet, so every use
                    // is guarded.
                    cLVFragment oFragment = mLVAdapter.getRegisteredFragment(mViewPager.getCurrentItem());

                    if (!mHasSelectedSite()) {

                        if (oFragment != null) oFragment.ShowAdHocErrorMessage(true);
                        if (oFragment != null && oFragment.LVTabAdapter != null)
                            oFragment.LVTabAdapter.clear();
                    } else {

                        if (oFragment != null) oFragment.ShowAdHocErrorMessage(false);
                        if (!cSyncAdaptor.getIsApplyingUpdates())
                            StartBackgroundTask(60, "Loading AdHoc Question Sets");
                        else {
                            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                            mblnNeedsRefreshAfterApplyUpdates = true;
                            ShowActivityIndicatorAndLockUI(410, true, "");
                        }
                    }
                    break;
                  case kAUDITS:

                    if (!mHasSelectedTeam()){
                        cApplicationData.showTeamSelectionDialog(FrmToDoActivity.this, false,true);
                    }
                    else{
                        if (!cSyncAdaptor.getIsApplyingUpdates())
                            StartBackgroundTask(50, "Loading Audit Location Schedules");
                        else {
                            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                            mblnNeedsRefreshAfterApplyUpdates = true;
                            ShowActivityIndicatorAndLockUI(410, true, "Applying Sync Updates To Database");
                        }
                    }
                    break;
            }
        }

        // Used before its null check below, so a missing session fails here rather than being
        // skipped.
        cAuditSessionWrapper goAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
        mlblTeamSelection.setText(goAuditSession.getSelectedTeamName(getApplicationContext()));
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
        if(goAuditSession!=null && goAuditSession.Overriddencreatedon!=null && goAuditSession.isSaved())
            mlblSessionInfo.setText("Started: "+dateFormat.format(goAuditSession.Overriddencreatedon));
        else
            mlblSessionInfo.setText("");

    }

    /**
     * Task ids pair with tabs: 30 high priority, 40/41 tasks, 50/51 audits, 60 ad hoc; 32/42/52/62
     * are the count tasks. Count tasks are always cancelled, whatever blnIncludeCurrent says.
     */
    private void mStopSearchAndUnloadDataLV(boolean blnIncludeCurrent){
        //Cancel Each Loading Task
        if (mLVAdapter != null){
            for (int intTabCounter = 0; intTabCounter < mLVAdapter.getCount(); intTabCounter++){
                if (blnIncludeCurrent || (intTabCounter != mViewPager.getCurrentItem())){
                    cLVFragment.eTabTypeEnumerator eTabType = mLVAdapter.getTabType(intTabCounter);
                    // Tabs sharing the current tab type are also spared when blnIncludeCurrent is
                    // false, not only the current page.
                    if (blnIncludeCurrent || mGetTabTypeLV() != eTabType){
                        switch (eTabType){

                            case kHIGH_PRIORITY:
                                CancelBackgroundTask(30);
                                break;
                            case kTASKS:
                                CancelBackgroundTask(40);
                                CancelBackgroundTask(41);
                                break;
                            case kAUDITS:
                                CancelBackgroundTask(50);
                                CancelBackgroundTask(51);
                                break;
                            case kADHOC:
                                CancelBackgroundTask(60);
                                break;
                        }
                    }
                    cLVFragment oFragment = mLVAdapter.getRegisteredFragment(intTabCounter);
                    if (oFragment != null && oFragment.LVTabAdapter != null)
                        oFragment.LVTabAdapter.clear();
                }
            }
        }
        //Cancel Each Counting Task
        CancelBackgroundTask(32);
        CancelBackgroundTask(42);
        CancelBackgroundTask(52);
        CancelBackgroundTask(62);
    }

    /**
     * A count task starts only if the same id is not already queued, so repeated calls do not pile
     * up duplicate counts. High priority is counted only when helpdesk is allowed. Other tabs are
     * counted only when they differ from the current one.
     */
    private void mTriggerCountForOtherTabs() throws Exception{

        if (getApplicationData().getIsHelpDeskAllowed() && mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY && !isBackgroundTaskInQueue(32))
            StartBackgroundTask(32, "Counting High Priority Tasks");

        if (mLVAdapter != null){
            for (int intTabCounter = 0; intTabCounter < mLVAdapter.getCount(); intTabCounter++){
                if (intTabCounter != mViewPager.getCurrentItem()){
                    cLVFragment.eTabTypeEnumerator eTabType = mLVAdapter.getTabType(intTabCounter);
                    if (mGetTabTypeLV() != eTabType){
                        switch (eTabType){

                            case kTASKS:
                                if (!isBackgroundTaskInQueue(42))
                                    StartBackgroundTask(42, "Counting Tasks");
                                break;
                            case kAUDITS:
                                if (!isBackgroundTaskInQueue(52))
                                    StartBackgroundTask(52, "Counting Audits");
                                break;
                            case kADHOC:
                                if (!isBackgroundTaskInQueue(62))
                                    StartBackgroundTask(62, "Counting AdHoc QS");
                                break;
                            }
                        }
                    }
                }
            }
    }

    //BUBBLES
    private boolean mShowTeamSelectorBubble() throws Exception{
        // In high-priority mode bubbles are suppressed and true is returned as if one was shown.
        // The same holds for the other bubble helpers.
        if (mblnHighPriorityMode)
            return true;
        else
            return cApplicationData.sharedApplicationData(FrmToDoActivity.this).ShowBubble(FrmToDoActivity.this, mAppBarLayout, R.string.team_selector_bubble_text, "team_selector_bubble_text");
    }

    /**
     * The bubble is delayed on the main-thread handler. It only appears when no single team is set
     * on the application data.
     */
    private void mShowFirstBubble(final int intDelayMilliseconds){
        Handler oHandler = new Handler();
        oHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (getApplicationData().singleTeam == null){
                        mShowTeamSelectorBubble();
                    }
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "oHandler - mShowFirstBubble", FrmToDoActivity.this, e);
                }
            }
        }, intDelayMilliseconds);
    }

    private boolean mShowSwipeLeftBubble() throws Exception{
        if (mblnHighPriorityMode)
            return true;
        else
            return cApplicationData.sharedApplicationData(FrmToDoActivity.this).ShowBubbleEdge(FrmToDoActivity.this, mlblTeamSelection, R.string.todo_screen_swipe_left, "todo_screen_swipe_left", true);
    }

    private boolean mShowSwipeRightBubble() throws Exception{
        if (mblnHighPriorityMode)
            return true;
        else
            return cApplicationData.sharedApplicationData(FrmToDoActivity.this).ShowBubbleEdge(FrmToDoActivity.this, mlblTeamSelection, R.string.todo_screen_swipe_right, "todo_screen_swipe_right", false);
    }

    private boolean mShowSampleAuditBubble() throws Exception {

        if (mblnHighPriorityMode)
            return true;
        else
            return cApplicationData.sharedApplicationData(FrmToDoActivity.this).ShowBubble(FrmToDoActivity.this, mfabHiddenTextView, R.string.todo_screen_samp_right, "todo_screen_samp_right");

    }

    //PARALLAX DISTANCE
    private void mUpdateParallaxDistance(){

        final RelativeLayout lblTVLayout = (RelativeLayout) FrmToDoActivity.this.findViewById(R.id.contentlayout);
        final LinearLayout lblLVLayout = (LinearLayout) FrmToDoActivity.this.findViewById(R.id.lv_layout);
        if (lblTVLayout != null){
            // The widths are read in a posted runnable so that they are measured after layout.
            // Read straight away, before the first layout pass, they would be zero.
            lblTVLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parallax distance is the tree-view pane width minus the width by which
                        // the list layout exceeds it. With a tree-view width of 400 and a list
                        // layout of 1000, the result is 400 - (1000 - 400) = -200. Any failure is
                        // swallowed here, including a missing list layout, which is only looked up
                        // and never checked.
                        mSlidingPanel.setParallaxDistance((lblTVLayout.getWidth() - (lblLVLayout.getWidth() - lblTVLayout.getWidth())));
                    }
                    catch (Exception e) {
                    }
                }
            });
        }
    }

    private int mGetdpInPixels(int padding_in_dp){
        // Adding 0.5 rounds to the nearest pixel; for example 10 dp at density 1.5 gives (int)15.5
        // = 15.
        return (int) (padding_in_dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    //SELECTED SITE AND TEAM HELPERS
    private UUID mGetSelectedSiteId() throws Exception{
        UUID oLocationselected = null;

        cAuditSessionWrapper goAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
        if (goAuditSession!=null)
             oLocationselected =  goAuditSession.getSelectedLocationId();

        return oLocationselected;
    }

    private boolean mHasSelectedSite() throws Exception{
        cAuditSessionWrapper goAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
        return (goAuditSession!=null && goAuditSession.hasSelectedLocation())? true:false;
    }

    private cSite mGetSelectedSite() throws Exception{
        //Reload the cached site when none is cached or the selection has changed.
        if ((moCurrentSite == null && mHasSelectedSite()) || (moCurrentSite != null && mHasSelectedSite() && !moCurrentSite.getLocationid().equals(mGetSelectedSiteId())))
        {
            cSite oSite = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());
            // A tag is only looked up for the site when proof of presence or tag editing is
            // allowed. Otherwise Tag stays null, and callers treat that as "no tag".
            if(oSite.Tag==null && (getApplicationData().getIsUserProofOfPresence() || getApplicationData().getIsEditingTagsAllowed()))
            {
                // This creates a list adapter only to reach getLocationTagForSite. The same field
                // is later cleared by mLoadData when switching to the list view.
                if (moSitesListAdapter == null) moSitesListAdapter = new cSitesListAdapter(null);
                oSite.Tag =moSitesListAdapter.getLocationTagForSite(getApplicationContext(),oSite);
            }
            moCurrentSite = oSite;
        }
        return moCurrentSite;
    }

    private boolean mHasSelectedTeam() throws Exception{
        cAuditSessionWrapper goAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
        return (goAuditSession!=null && goAuditSession.hasSelectedTeam())? true:false;
    }

    private UUID mGetSelectedTeamId() throws Exception{
        UUID oTeamSelected = null;

        cAuditSessionWrapper goAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
        if (goAuditSession!=null)
            oTeamSelected =  goAuditSession.getSelectedTeamId();

        return oTeamSelected;
    }

    //TREEVIEW / LISTVIEW switching
    private boolean mIsOnTV(){
        return mblnIsOnTV;
    }

    /**
     * List-only login modes never open the tree pane, and mblnIsOnTV stays unchanged.
     */
    private void mShowTV(){

        eAppLoginModeEnumerator currentAppMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));

        if (currentAppMode == eAppLoginModeEnumerator.TEAM_LV_ONLY || currentAppMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY) {
            return;
        }

        // The pane is opened only on a real change. The flag is set even when there is no panel,
        // so the state still tracks the intended view.
        if (!mblnIsOnTV && mSlidingPanel != null) mSlidingPanel.openPane();
        mblnIsOnTV = true;
    }

    private void mShowLV(){
        if (mblnIsOnTV && mSlidingPanel != null) mSlidingPanel.closePane();
        mblnIsOnTV = false;
    }

    /**
     * UNKNOWN is returned before the adapter or pager exists. No case in mLoadData handles it, so
     * nothing loads then.
     */
    private cLVFragment.eTabTypeEnumerator mGetTabTypeLV(){

        if ((mLVAdapter != null) && (mViewPager != null))
            return mLVAdapter.getTabType(mViewPager.getCurrentItem());
        else
            return cLVFragment.eTabTypeEnumerator.UNKNOWN;
    }

}
