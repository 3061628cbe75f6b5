package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.BubbleDialog;
import uk.co.ixnenex.innovise.servicetrac.app.customview.CustomSlidingPaneLayout;
import uk.co.ixnenex.innovise.servicetrac.app.customview.HorizontalListView;
import uk.co.ixnenex.innovise.servicetrac.app.customview.PagerEnabledSlidingPaneLayout;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLevelFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cProofOfPresenceDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTagIssueDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmToDoActivity extends aFrmNfcActivity implements
        cTeamSelectionDialogFragment.iTeamSelectionListener,
        cLevelFilterDialogFragment.iLevelFilterListener,
        cTimesFilterDialogFragment.iTimesFilterListener,
        BubbleDialog.ShowListener,
        cProofOfPresenceDialogFragment.iProofOfPresenceListener,
        cTagIssueDialogFragment.iTagIssueListener {

    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private ActionBar actionBar;
    private Dialog moLocationNotesDialog;
    private TextView mlblTeamSelection;
    private TextView mlblSessionInfo;
    private PagerEnabledSlidingPaneLayout mSlidingPanel;
    private ListView lstSitesUI;
    private HorizontalListView lstLocationBreadcrumb;
    private GestureDetector moSiteListGestureDetector;
    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;
    private ArrayList<cSite> marrBreadcrumb;

    private FloatingActionButton mfabActionButton;
    private TextView mfabHiddenTextView;

    private boolean mblnIsOnTV = false;
    private cSite moCurrentSite;

    private Location moLocation = null;

    private boolean mblnIsResumeTask = false;
    private boolean mblnStopLookup = false;
    private boolean mblnResumeCurrentSessionHP = false;
    private boolean mblnIsActivityActive = false;
    private boolean mblnSkipLoadOnActivityResume = false;
    private boolean mblnAuditSessionMode = false;
    private boolean mblnHighPriorityMode = false;

    int mintHighPriorityTaskCount = 0;

    cSitesListAdapter moSitesListAdapter = null;

//region Event Handlers
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_todo);

            mblnIsActivityActive = false;

            mAppBarLayout = (AppBarLayout) findViewById(R.id.todo_appbarlayout);
            mToolbar = (Toolbar) findViewById(R.id.todo_toolbar);

            setSupportActionBar(mToolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);

            int intOpenLvFlag = 0;

            Bundle extras = getIntent().getExtras();

            cLVFragment.eTabTypeEnumerator enumDefaultTabType = cLVFragment.eTabTypeEnumerator.UNKNOWN;
            if (extras != null) {
                if (extras.containsKey("highpriority")) {
                    mblnHighPriorityMode = true;
                    getApplicationData().addHighPrioritySession(getApplicationContext());
                }

                if (extras.containsKey("open_tv")) {
                    enumDefaultTabType = cLVFragment.eTabTypeEnumerator.getByEnumID(extras.getInt("open_tv"));
                }

                if (extras.containsKey("open_lv")) {
                    // Checked after "open_tv", so when both extras are present the list view tab
                    // wins and the list view is also opened below.
                    enumDefaultTabType = cLVFragment.eTabTypeEnumerator.getByEnumID(extras.getInt("open_lv"));
                    intOpenLvFlag = 1;
                }
            }

            cApplicationData data = cApplicationData.sharedApplicationData(getApplicationContext());
            cAuditSessionWrapper currentSession = null;
            if (data != null) {
                currentSession = data.getCurrentAuditSession(getApplicationContext());
            }

            if (currentSession != null)
                mblnAuditSessionMode = currentSession.isSaved();

            // Team Selection
            mlblTeamSelection = (TextView) findViewById(R.id.todo_lblTeamSelection);
            mlblTeamSelection.setOnClickListener(lblTeamSelection_Click);

            mlblSessionInfo = (TextView) findViewById(R.id.todo_lblSessionInfo);
            DateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
            if (currentSession != null) {
                if (currentSession.Overriddencreatedon != null && currentSession.isSaved()) {
                    mlblSessionInfo.setText("Started: " + formatter.format(currentSession.Overriddencreatedon));
                }
            }

            // Sliding panel
            mSlidingPanel = (PagerEnabledSlidingPaneLayout) findViewById(R.id.todo_SlidingPanel);
            mSlidingPanel.setPanelSlideListener(panelListener);

            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            eAppLoginModeEnumerator enumAppMode =
                    eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
            // High priority mode and the two list-view-only login modes have no tree view, so any
            // selected location is dropped and the list layout is stretched to fill the whole
            // width without margins.
            if (mblnHighPriorityMode
                    || enumAppMode == eAppLoginModeEnumerator.TEAM_LV_ONLY
                    || enumAppMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY) {
                this.moCurrentSite = null;
                if (currentSession != null) {
                    currentSession.setSelectedLocation(null);
                }

                // The breadcrumb list is only created further down in onCreate, so on a first
                // create this is still null and the block is skipped.
                if (this.marrBreadcrumb != null) {
                    this.marrBreadcrumb.clear();
                    this.moBreadcrumbAdapter.notifyDataSetChanged();
                }

                findViewById(R.id.lv_right_spacing).setVisibility(View.GONE);

                LinearLayout lstLeft = (LinearLayout) findViewById(R.id.lv_layout);
                CustomSlidingPaneLayout.LayoutParams pl = new CustomSlidingPaneLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                pl.setMargins(0, 0, 0, 0);
                lstLeft.setLayoutParams(pl);
            } else {
                // Calculate parallax % dependent on the screen size
                mSlidingPanel.setParallaxDistance((int) (metrics.widthPixels / 1.15));
                mUpdateParallaxDistance();
            }


            // List of site details
            lstSitesUI = (ListView) findViewById(R.id.todo_lstSites);
            lstSitesUI.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            moSiteListGestureDetector = new GestureDetector(getApplicationContext(), new SiteListGestureListener());
            lstSitesUI.setOnTouchListener(moSiteListGestureListener);
            registerForContextMenu(lstSitesUI);
            ViewCompat.setNestedScrollingEnabled(lstSitesUI, true);

            // Breadcrumb List
            lstLocationBreadcrumb = (HorizontalListView) findViewById(R.id.lstLocationBreadcrumb);
            marrBreadcrumb = new ArrayList<>();
            moBreadcrumbAdapter = new cBreadcrumbListArrayAdapter(FrmToDoActivity.this, marrBreadcrumb);
            lstLocationBreadcrumb.setAdapter(moBreadcrumbAdapter);
            lstLocationBreadcrumb.setOnItemClickListener(moBreadcrumbListener);

            mintHighPriorityTaskCount = getApplicationData().HighPriorityTaskCount;

            // Let the current audit session determine the default team selection
            if (currentSession != null) {
                cTeam selectedTeam = currentSession.getSelectedTeam(getApplicationContext());
                if (selectedTeam != null) {
                    // The session's team takes precedence over the stored selection; only when the
                    // session has no team does the stored team id get loaded and pushed into the
                    // session.
                    if (!cApplicationData.IsEmptyUUID(selectedTeam.getLocalId())) {
                        data.setSelectedTeamId(getApplicationContext(), selectedTeam.getLocalId());
                    }
                } else {
                    // Reached only when the session has a current audit session, so the data
                    // object is known to be non-null here because the session came from it.
                    if (!cApplicationData.IsEmptyUUID(data.getSelectedTeamId())) {
                        selectedTeam = cTeam.Load(data.getSelectedTeamId(), getApplicationContext());
                        if (selectedTeam != null) {
                            currentSession.setSelectedTeam(selectedTeam);
                        }
                    }
                }
            }

            mSetupLVTabs();

            mfabActionButton = (FloatingActionButton) findViewById(R.id.fab);
            mfabHiddenTextView = (TextView) findViewById(R.id.hiddenFabText);
            if (mfabActionButton != null) {
                mfabActionButton.setOnClickListener(fabAction_Click);
            }

            // Open the lv if either requested or in HP mode
            if (intOpenLvFlag != 0
                    || mblnHighPriorityMode) {
                this.actionBar.setTitle(R.string.listview_title);
                this.mblnIsOnTV = false;
                mSlidingPanel.closePane();
            } else {
                this.actionBar.setTitle(R.string.treeview_title);
                this.mblnIsOnTV = true;
                mSlidingPanel.openPane();
            }

            // Do we want to open to a specific lv tab
            if (enumDefaultTabType != cLVFragment.eTabTypeEnumerator.UNKNOWN) {
                this.SelectLvTab(enumDefaultTabType, false);
            }

            mResumeCurrentSessionHP();

            if (currentSession != null) {
                if (currentSession.getTempQsrCount(getApplicationContext()) > 0) {
                    if (currentSession.AuditMode == eAuditMode.NORMAL) {
                        getApplicationData().mShowDraftQsrReminder(
                                this,
                                this,
                                103,
                                false,
                                false,
                                null,
                                false);
                    }
                }
            }

            cDatabaseManager dbManager = cDatabaseManager.getInstance();
            dbManager.CheckForHPTasks(getApplicationContext(), false, true);

            // Only an auto sign-off value of 2 jumps straight to the audit result page, and only
            // for a session that has already been saved.
            if (cSyncAgentSettings.getMustSignOff(getApplicationContext())
                    && cSyncAgentSettings.getSampAutoSignOffValue(getApplicationContext()) == 2) {
                if (currentSession != null) {
                    if (currentSession.isSaved()) {
                        mGoToAuditResultPage(true);
                        cApplicationData.ShowToast(this, R.string.todo_samps_completed);
                    }
                }
            }

            // Refresh on swipe of screen
            // Lookup the SwipeRefreshLayout and set listener
            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
            pullToRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Start a sync unless one is already running, then stop the refresh indicator
                            if (!cSyncAdaptor.getIsSyncRunning()) {
                                TrySync();
                            }
                            pullToRefresh.setRefreshing(false);
                        }
                    }
            );
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onCreate()", this, ex);
        }
    }

    // Lifecycle
    @Override
    protected void onResume() {
        super.onResume();
        mblnIsActivityActive = true;

        try {
            if (moLocationNotesDialog != null && moLocationNotesDialog.isShowing()) {
                moLocationNotesDialog.dismiss();
                moLocationNotesDialog = null;
            }

            // Result code 2 tells the caller this screen closed because the user is no longer
            // logged in.
            if (!getApplicationData().getIsLoggedIn()) {
                setResult(2);
                finish();
                return;
            }

            // A forced full sync while this screen is showing triggers a log off; team modes
            // record the last known location first and hand the log off to background task 1001,
            // every other mode just closes the screen.
            if (cSyncAdaptor.getIsSyncRunning()) {
                if (cSyncAdaptor.getIsForceFull()) {
                    eAppLoginModeEnumerator enumAppMode =
                            eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
                    if (enumAppMode != null) {
                        switch (enumAppMode) {
                            case TEAM_LV:
                            case TEAM_LV_ONLY:
                            case TEAM_TIMES_LV:
                            case TEAM_TIMES_LV_ONLY:
                            case TEAM_TV:
                            case TEAM_TIMES_TV:
                                // Lookup your current location
                                moLocation = getLastLocation();

                                StartBackgroundTask(1001, "Performing Log Off Action");

                                return;
                            default:
                                finish();
                                return;
                        }
                    }
                }
            }

            mblnStopLookup = false;

            // While a high priority session resume is pending, none of the normal resume work
            // runs, including the data load and the sync listener registration.
            if (!mblnResumeCurrentSessionHP) {
                // A pending task resume opens the update task screen instead of loading data, and
                // stops location lookup until that screen returns with request code 200.
                if (mblnIsResumeTask) {
                    mblnIsResumeTask = false;
                    mblnStopLookup = true;
                    Intent frmUpdateTask = new Intent(this, FrmUpdateTaskActivity.class);
                    startActivityForResult(frmUpdateTask, 200);
                } else {
                    cSyncAdaptor.setOnSyncEventListener(this);

                    // Update the add new task floating action button
                    mUpdateFloatingActionButton();

                    // If there is no tree view and the panel is open - close it
                    if (mblnHighPriorityMode) {
                        // High priority mode has no tree view, so the screen is forced to the list
                        // view and sliding and team selection are disabled.
                        if (mIsOnTV()) {
                            // Switch to the lv
                            mShowLV();
                        }

                        mSlidingPanel.setSlidingEnabled(false);
                        mlblTeamSelection.setVisibility(View.GONE);
                    }

                    // Brings the panel back in line with the remembered view after a resume, open
                    // for the tree view and closed for the list view.
                    if (mblnIsOnTV) {
                        if (mSlidingPanel != null) {
                            if (!mSlidingPanel.isOpen()) {
                                mSlidingPanel.openPane();
                            }
                        }
                    }

                    if (!mblnIsOnTV) {
                        if (mSlidingPanel != null) {
                            if (mSlidingPanel.isOpen()) {
                                mSlidingPanel.closePane();
                            }
                        }
                    }

                    // Load the data
                    if (!mblnSkipLoadOnActivityResume) {
                        // Set before loading so that a breadcrumb tap arriving while this load is
                        // in progress is ignored by the listener's skip check; the finally block
                        // clears it again.
                        mblnSkipLoadOnActivityResume = true;
                        mLoadData();
                    }
                }
            }

            // The first time bubble is skipped in high priority mode.
            if (!this.mblnHighPriorityMode) {
                // Show the first time bubble
                this.mShowFirstBubble(1000);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onResume", this, ex);
        } finally {
            // Runs on every exit path, including the early returns for log-off and a background
            // task, so the skip flag only suppresses the load within one onResume call and never
            // carries over to the next resume.
            mblnSkipLoadOnActivityResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            mblnIsActivityActive = false;
            mblnStopLookup = true;

            // The sync listener is registered again in onResume, so events are only received while
            // the screen is in the foreground.
            cSyncAdaptor.removeOnSyncEventListener(this);

            // The adapter is cleared and dropped on pause, stop and destroy; any later use of it
            // before it is recreated will meet null.
            if (moSitesListAdapter != null) {
                moSitesListAdapter.clear();
            }
            moSitesListAdapter = null;
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPause", this, ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            mblnIsActivityActive = false;
            mblnStopLookup = true;

            if (moSitesListAdapter != null) {
                moSitesListAdapter.clear();
            }
            moSitesListAdapter = null;
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onStop", this, ex);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            mblnIsActivityActive = false;
            mblnStopLookup = true;

            if (moSitesListAdapter != null) {
                moSitesListAdapter.clear();
            }
            moSitesListAdapter = null;
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onDestroy", this, ex);
        }

        super.onDestroy();
    }

    // Breadcrumb list
    private AdapterView.OnItemClickListener moBreadcrumbListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try {
                cSite s = marrBreadcrumb.get(position);

                if (mIsOnTV()) {
                    // In tree view the tap reloads the sites for that location on the current team
                    // and refreshes the tree through the runnable; the null and state checks below
                    // apply only to the list view branch.
                    moSitesListAdapter.setSelectedTeamAndLoadForSite(
                            moSitesListAdapter.getSelectedTeamId(),
                            s.getLocationid(),
                            true,
                            false,
                            FrmToDoActivity.this,
                            moRunnableRefreshTV);
                } else {
                    // Taps are ignored while a resume-time load is in progress or the screen is
                    // not active, so a tap after pause or during loading does nothing.
                    if (s == null)
                        return;

                    if (mblnSkipLoadOnActivityResume == true)
                        return;

                    if (!mblnIsActivityActive)
                        return;

                    // Scrolling to the end is turned off while the selection redraws, so the
                    // breadcrumb stays on the tapped item, then turned back on for later changes.
                    lstLocationBreadcrumb.setShouldScrollToEnd(false);
                    moBreadcrumbAdapter.setSelectedItem(position);
                    moBreadcrumbAdapter.notifyDataSetChanged();
                    lstLocationBreadcrumb.setShouldScrollToEnd(true);

                    // The tapped location becomes the session's selected location before the list
                    // is reloaded for it.
                    getApplicationData()
                            .getCurrentAuditSession(getApplicationContext())
                            .setSelectedLocation(s);
                    moCurrentSite = s;

                    mLoadData();
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
            }
        }
    };

    //region Site List Tasks
    // Scroll and Free Scrolling
    private View.OnTouchListener moSiteListGestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Touches the gesture detector consumes are not passed on; others go to the list's
                // normal handling. When handling throws, the event is reported as consumed.
                if (moSiteListGestureDetector.onTouchEvent(event))
                    return true;
                else
                    return lstSitesUI.onTouchEvent(event);
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTouch()", getApplicationContext(), ex);
                return true;
            }
        }
    };

    // Runnables
    Runnable moRunnableRefreshTV = new Runnable() {
        public void run() {
            try {
                // The callback may come from a background load, so the tree refresh is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mRefreshTV();
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BreadcrumbListener - onItemClick() - callback - UI thread call", getApplicationContext(), ex);
                        }
                    }
                });
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
            }
        }
    };
//endregion
//endregion
}
