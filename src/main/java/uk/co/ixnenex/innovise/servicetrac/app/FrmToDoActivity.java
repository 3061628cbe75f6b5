package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Dialog;
import android.location.Location;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVPagerAdapter;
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
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cALSDisplayItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAdhocItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cLVTabAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment.eTabTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cSampleAuditPeriod;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cInspectionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Screen for the to-do lists, holding the site list pane and the pager of list tabs. It also acts
 * as the callback target for its team, level, times, proof-of-presence and tag-issue dialogs.
 */
public class FrmToDoActivity extends aFrmNfcActivity implements cTeamSelectionDialogFragment.iTeamSelectionListener,
														 cLevelFilterDialogFragment.iLevelFilterListener,
														 cTimesFilterDialogFragment.iTimesFilterListener,
														 BubbleDialog.ShowListener,
														 cProofOfPresenceDialogFragment.iProofOfPresenceListener,
														 cTagIssueDialogFragment.iTagIssueListener {

    private static final String TAG = "FrmToDoActivity";

	/**
	 * Team types this screen accepts, covering both audit and help desk variants.
	 */
	public static final cTeam.eTeamtypeEnumerator[] kTEAM_TYPES_TODO = {
		cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT,
		cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK,
		cTeam.eTeamtypeEnumerator.SERVICETRAC,
		cTeam.eTeamtypeEnumerator.SERVICETRACHELPDESK,
	};

	/**
	 * Caller values that say which pane or mode the screen opens in.
	 */
	public static final String kCALLER_ACTIVITY_OPEN_LV      = "open_lv";
	public static final String kCALLER_ACTIVITY_HIGH_PRIORITY= "highpriority";
	public static final String kCALLER_ACTIVITY_OPEN_TV      = "open_tv";

	/**
	 * Key under which a scanned location id is passed in.
	 */
	public static final String kSCANNED_LOCATION_ID = "scanned_location_id";

	/**
	 * Result codes returned to the caller to request exit or logout.
	 */
	public static final int kRESULT_EXIT = 1;
	public static final int kRESULT_LOGOUT = 2;

	private static final String kDIALOG_PROOF_OF_PRESENCE = "ProofOfPresenceDialog";
	private static final String kDIALOG_TAG_ISSUE = "TagIssueDialog";

	/**
	 * Ids for the popover menu shown by mShowPopOver; the floating button opens the sample audits
	 * one.
	 */
	private static final int POPOVER_DELETE_TAG = 101;
	private static final int POPOVER_DRAFT_QSR = 102;
	private static final int POPOVER_SAMPLE_AUDITS = 103;
	private static final int POPOVER_LOCATION_REFRESH = 104;

	/**
	 * Setting name and value used to decide whether access denied affects the sample audit count.
	 */
	private static String kNAME_ACCESS_DENIED_SAM_SETTING = "inno_accessdeniedsampleauditimpact";
	/**
	 * Only a cell equal to this value sets moAccessDeniedAffectsSAMCount to true.
	 */
	private static int kVALUE_ACCESS_DENIED_SAM_SETTING = 341380000;

	private Dialog moLocationNotesDialog;

	/**
	 * Load action codes. The base action is a multiple of ten, with +1 for children and +2 for the
	 * count. For example, tasks are 40, 41 and 42. The high priority and adhoc groups have no
	 * children code.
	 */
	private static final int kACTION_LOAD_LV_HP = 30;
	private static final int kACTION_LOAD_LV_HP_COUNT = 32;
	private static final int kACTION_LOAD_LV_TASKS = 40;
	private static final int kACTION_LOAD_LV_TASKS_CHILDREN = 41;
	private static final int kACTION_LOAD_LV_TASKS_COUNT = 42;
	private static final int kACTION_LOAD_LV_AUDIT = 50;
	private static final int kACTION_LOAD_LV_AUDIT_CHILDREN = 51;
	private static final int kACTION_LOAD_LV_AUDIT_COUNT = 52;
	private static final int kACTION_LOAD_LV_ADHOC = 60;
	private static final int kACTION_LOAD_LV_ADHOC_COUNT = 62;

	/* These action codes are executed in the context of a background thread */
	private static final int kACTION_BEGIN_AUDIT = 500;
	/**
	 * The audit start variants follow 500 with +1 for ALS and +2 for adhoc.
	 */
	private static final int kACTION_BEGIN_AUDIT_ALS = 501;
	private static final int kACTION_BEGIN_AUDIT_ADHOC = 502;

	private static final int kACTION_APPLY_UPDATES = 410;
	private static final int kACTIVITY_UPDATETASK = 200;

	private static final int kACTION_DELETE_TAG = 310;
	private static final int kACTION_LOG_TAG_ISSUE = 20;

	private static final int kACTION_LOGOFF = 1001;

	/**
	 * Activity request codes share a number space with the action and popover codes. For example,
	 * 101 is both kACTIVITY_SEARCH and POPOVER_DELETE_TAG, and 501 is both kACTIVITY_ADD_LOCATION
	 * and kACTION_BEGIN_AUDIT_ALS. Keep each kind within its own dispatch.
	 */
	private static final int kACTIVITY_SEARCH = 101;
	private static final int kACTIVITY_REPORTS = 103;
	private static final int kACTIVITY_ABOUT = 300;
	private static final int kACTIVITY_QUESTIONSET = 301;
	private static final int kACTIVITY_QUESTIONSETRESULTSLIST = 302;
	private static final int kACTIVITY_EDIT_AUDIT = 303;
	private static final int kACTIVITY_ADD_AUDIT = 304;
	private static final int kACTIVITY_NEW_CASE = 400;
	private static final int kACTIVITY_ADD_LOCATION = 501;
	private static final int kACTIVITY_EDIT_LOCATION = 502;
	private static final int kACTIVITY_KEYRING_LIST = 503;

    private ListView lstSitesUI;
    private boolean mblnIsOnTV=false;

	/**
	 * The site list adapter for the Task View Mode
	 */
	cSitesListAdapter moSitesListAdapter=null;
	
	/**
	 * The adapter managing the Tasks and Audits
	 */
	private cLVPagerAdapter mLVAdapter;
	
	private boolean mblnManualRunSync;
	
	private String mstrErrorMessage;
	String[] MenuTitles = new String[] {	"First Item", "Second Item", "Third Item", 
										"Fourth Item", "Fifth Item","Sixth Item", "Seventh Item", "Eighth Item", "Nineth Item",
										"Tenth Item","First Item", "Second Item", "Third Item", "Fourth Item", "Fifth Item",
										"Sixth Item", "Seventh Item", "Eighth Item", "Nineth Item","Tenth Item" };
    private cSite moCurrentSite;  
	private ActionBar actionBar;
	/**
	 * The overall holding view of the Tasks and Audits tabs
	 */
	private ViewPager mViewPager;
	private boolean mblnStopLookup;
	private boolean mblnNeedsRefreshAfterApplyUpdates;
	private boolean mblnResumeCurrentSessionHP;
	private boolean mblnIsActivityActive;
	private boolean mblnShowingSnackBar;
	private boolean mblnSkipLoadOnActivityResume;
	private Snackbar moSnackbarAudit;
	private cSite moPopLocation;
	// The location object which was last scanned with an NFC tag.
	private cLocation moScannedLocation;
	private GestureDetector moSiteListGestureDetector;
	private TextView mlblSessionInfo;
	private Toolbar mToolbar;
	private AppBarLayout mAppBarLayout;
	private TextView mlblTeamSelection;
	private TabLayout mTabLayout;
	private PagerEnabledSlidingPaneLayout mSlidingPanel;
	//floating action button for sample audit
	private FloatingActionButton mfabActionButton;
	private boolean mblnLvTabManuallySelected;
	private boolean mblnIsAuditButtonEnabled = false;
	private boolean mblnHighPriorityMode = false;
	private boolean mFindDraftItem = false;
	private boolean mReturnedFromReportsPage = false;
	//variable to determine whether the tapped sample audit requires multiple completions within a single audit
	private boolean mstrDoSampleAuditsInSingleSession = false;
	//variable to hold sample audit count
	private int mIntSamAuditCount = 0;
	//variable to hold the complete Internalpath
	private String mstrRootInternalPath;
	//internal path of the level the sample audit count came from
	private String mstrCounterParentInternalPath;
	private UUID moUpdatedTaskId = null;
	private UUID moViewedTaskId = null;
	UUID moCurrentParentSite = null;
	// Number of high priority tasks currently loaded
	int mintHighPriorityTaskCount = 0;

	private View.OnClickListener fabAction_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				mShowPopOver(POPOVER_SAMPLE_AUDITS, null);
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "fabAction_Click()", getApplicationContext(), e);
			}
		}
	};

	private View.OnClickListener btnAudit_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				DismissSnackbar();
				// The "no audits" path only fires on the site pane with a site selected and audits
				// disabled. Any exception in this check is swallowed and the audit still starts
				// below.
				if (!mblnIsAuditButtonEnabled && mIsOnTV() && mHasSelectedSite()) {
					makeSnackbar(mblnIsAuditButtonEnabled);
					cApplicationData.ShowToast(getApplicationContext(), getString(R.string.no_audits));
					return;
				}
			}catch(Exception e){
				// do nothing
			}

		// This also runs when the check above throws, so a failure in the snackbar or toast code
		// never blocks beginning an audit.
		StartBackgroundTask(kACTION_BEGIN_AUDIT, "Beginning Audit");
		}
	};

	private View.OnClickListener btTag_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getShowBarcodeScanButton(getApplicationContext())) {
				onPOP_Scan_Click();
			}
		}
	};

	public View.OnClickListener lblTeamSelection_Click = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				cAuditSessionWrapper oAuditSession = getApplicationData().getCurrentAuditSession(getApplicationContext());
				boolean blnEnableTeamChangeOnNewAudits = cSyncAgentSettings.getAllowMultiTeamAudit(getApplicationContext());
				// This override runs after the multi-team setting is read, so an unsaved session
				// can switch team whatever that setting says.
				if (!oAuditSession.isSaved()) { // an unsaved audit session can always change team
					blnEnableTeamChangeOnNewAudits = true;
				}
				// The team is changeable only when no single team is fixed on the application
				// data; otherwise the user just gets a toast.
				if (getApplicationData().singleTeam == null && blnEnableTeamChangeOnNewAudits) {
					// Starting from the site pane counts as the high priority view, as do the high
					// priority and tasks tabs. Only the audit and other tabs pass false to the
					// team dialog.
					boolean onHP = mIsOnTV(); // if we're on TV, load HP view
					if (!onHP) {
						switch (mGetTabTypeLV()) {
							case kHIGH_PRIORITY:
							case kTASKS:
								onHP = true;
								break;
						}
					}
					cApplicationData.showTeamSelectionDialog(FrmToDoActivity.this, onHP, false);
				}else{
					cApplicationData.ShowToast(getApplicationContext(),"Team cannot be changed");
					return;
				}
			}catch(Exception e){
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity","lblTeamSelection_Click",FrmToDoActivity.this,e);
			}
		}

	};

	private CustomSlidingPaneLayout.PanelSlideListener panelListener = new CustomSlidingPaneLayout.PanelSlideListener() {
		
		@Override
		public void onPanelSlide(View panel, float slideOffset) {
		}
 
		@Override
		public void onPanelOpened(View panel) {

			try {
				// This is set first so that the tab choice and mLoadData below see the site pane
				// as current.
				mblnIsOnTV = true;
				refreshBreadCrumb = false;
				// The adapter is cleared and dropped so the site list is rebuilt from scratch next
				// time.
				if (moSitesListAdapter != null) {
					moSitesListAdapter.clear();
				}
				moSitesListAdapter = null;
				
				// Select the default LV tab for the current session
				if(!mblnHighPriorityMode && mViewPager!=null && mLVAdapter!=null){
					cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
					// A saved audit session pins the audits tab. Without one, help desk users land
					// on high priority when it has tasks and on tasks otherwise. SelectLvTab is
					// skipped when the tab already matches.
					if(oApplicationData.getIsAuditAllowed() && oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()){
						// Tasks are visible ONLY if the user has no open audit
						if (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)
							SelectLvTab(cLVFragment.eTabTypeEnumerator.kAUDITS,false);
					}else if(oApplicationData.getIsHelpDeskAllowed() && !oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()){
						// This count comes from the last count load, so a stale zero sends the
						// user to tasks.
						if(mintHighPriorityTaskCount > 0){
							if (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY)
								SelectLvTab(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY,false);
						}else {
							if (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kTASKS)
								SelectLvTab(cLVFragment.eTabTypeEnumerator.kTASKS,false);
						}
					}
				}
				// No load happens while the activity is inactive or a resume asked to skip
				// loading. This avoids a duplicate load during resume.
				if (mblnSkipLoadOnActivityResume == false && mblnIsActivityActive) {
					if (mLVAdapter != null){
						mLoadData();
					}
				}

				// The menu depends on which pane is shown, so it is rebuilt after every open and
				// close.
				supportInvalidateOptionsMenu();

			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPanelOpened()", getApplicationContext(), e);
			} 
		}

		@Override
		public void onPanelClosed(View panel) {
			try {
				mblnIsOnTV=false;
				DismissSnackbar();
				if (mblnSkipLoadOnActivityResume == false && mblnIsActivityActive) {
					if (mLVAdapter != null)
						mLoadData();
				}
				supportInvalidateOptionsMenu();
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPanelClosed()", getApplicationContext(), e);
			}
		}
	};

	
	private Snackbar.Callback Snackbar_Callback = new Snackbar.Callback() {
		 @Override
		 public void onDismissed(Snackbar snackbar, int event) {
			 try{
				 super.onDismissed(snackbar, event);
				 // This clears on every dismissal event, whatever the reason, so the flag tracks
				 // visibility only.
				 mblnShowingSnackBar = false;
			 }catch(Exception e){
				 cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "Snackbar_Callback.onDismissed()", FrmToDoActivity.this, e);
			 }
		 }
		    @Override
		    public void onShown(Snackbar snackbar) {
				 try{
					 super.onShown(snackbar);
					 // The action view's click listener is replaced each time the snackbar shows.
					 // Pressing it starts the same background audit task as the audit button.
					 snackbar.getView().findViewById(R.id.snackbar_action).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								StartBackgroundTask(kACTION_BEGIN_AUDIT, "Beginning Audit");
							}
						});
					 // This is set only after the listener is attached; if that throws, the flag
					 // stays false.
					 mblnShowingSnackBar = true;
				 }catch(Exception e){
					 cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "Snackbar_Callback.onShown()", FrmToDoActivity.this, e);
				 }
		    }  
	};

	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			try{
				// Page changes only matter on the list side; while the site pane is open the pager
				// is hidden and its selection is ignored here.
				if(mIsOnTV()==false) {
					mUpdateFloatingActionButton();
					if(mblnSkipLoadOnActivityResume == false && mblnIsActivityActive) {
						// This marks the tab as user-chosen before loading, so the load can tell a
						// swipe from an automatic selection.
						mSetTabManuallySelected(true);
						mLoadData();
					}
					supportInvalidateOptionsMenu();
				}
			}catch(Exception e){
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPageSelected()", FrmToDoActivity.this, e);
			}
		}
	};


	private ArrayList<cSite> marrBreadcrumb;
	private Location moLocation = null;
	private HorizontalListView lstLocationBreadcrumb;
	private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;


	// ******** GLOBAL TABLES AND VARIABLES ********
	// Current location id

	private UUID UUIDCurrentLocId = null;
	private boolean mblnTagIssueEnabled = false;
	private boolean mblnIsUsingDatabase = false;
	private boolean mblnIsResumeTask = false;
	private TextView mfabHiddenTextView;
	private boolean mblnAuditSessionMode = false;
	/**
	 * Per-tab item lists for the list pager, one per high priority, tasks, adhoc and audit tab.
	 */
	ArrayList<Object> marrLV_HP;
	ArrayList<Object> marrLV_Tasks;
	ArrayList<Object> marrLV_Adhoc;
	ArrayList<Object> marrLV_Audit;

	/**
	 * Result of the last audit begin attempt, starting as UNKNOWN until an attempt reports back.
	 */
	cAuditSessionWrapper.eAuditBeginResult menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
	// LV: The item to open once a background task has completed
	cALSDisplayItem moSelectedALS = null;
	cAdhocItem moSelectedAdhoc = null;
	// ALS passed on to the question set screen in access denied mode
	UUID moTargetAlsId = null;
	boolean moAccessDeniedAffectsSAMCount = false;

	private String mstrTagIssueValue;
	/**
	 * Set while handling a team change to decide whether the breadcrumb or task view must be
	 * redrawn; it stays set afterwards.
	 */
	boolean refreshBreadCrumb = false;
	// When set, isRequestGpsRefreshNeeded() does not ask for a GPS refresh
	boolean skipRequestGpsRefresh = false;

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
                                kACTIVITY_REPORTS,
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
                setResult(kRESULT_LOGOUT);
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

                                StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");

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
                    startActivityForResult(frmUpdateTask, kACTIVITY_UPDATETASK);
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

                 if (requestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY)
                 {
                     // This is the return from high priority work. The high priority session is
                     // removed before the empty sessions are cleared, and both happen before the
                     // tabs are rebuilt, so the list shows the remaining state.
                     data.removeHighPrioritySession(getApplicationContext());
                     data.clearEmptySessions(getApplicationContext());
                     mSetupLVTabs_CheckHP();
                     mResumeCurrentSessionHP();

                 } else if (requestCode == kACTIVITY_ABOUT) {
                     // On return from the about screen, a user who is no longer logged in closes
                     // this screen with result 2, so the caller can react to the logout.
                     if (!data.getIsLoggedIn()) {
                         setResult(kRESULT_LOGOUT);
                         finish();
                     }
                 } else if (requestCode == kACTIVITY_UPDATETASK)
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
                         setResult(RESULT_CANCELED);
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
                                 this.StartBackgroundTask(kACTION_APPLY_UPDATES, "Applying Sync Updates To Database");
                             }
                         }
                     }
                     //endregion
                 } else if (requestCode == kACTIVITY_QUESTIONSET || requestCode == kACTIVITY_QUESTIONSETRESULTSLIST) {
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
                 } else if (requestCode != kACTIVITY_EDIT_AUDIT && requestCode != kACTIVITY_ADD_AUDIT && requestCode != kACTIVITY_NEW_CASE) {

                     if (resultCode == RESULT_OK) {

                         if (requestCode == kACTIVITY_SCAN) {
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

                         } else if (requestCode == kACTIVITY_SEARCH) {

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
                         } else if (requestCode == kACTIVITY_REPORTS) {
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
                         } else if (requestCode == kACTIVITY_ADD_LOCATION) {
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
                         } else if (requestCode == kACTIVITY_EDIT_LOCATION) {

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
                         if (requestCode == kACTIVITY_REPORTS) {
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

                    startActivityForResult(oActivityIntent, kACTIVITY_SEARCH);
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
                    startActivityForResult(oIntent, kACTIVITY_ABOUT);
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
                            startActivityForResult(oIntent, kACTIVITY_ADD_AUDIT);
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
                            startActivityForResult(oIntent, kACTIVITY_ADD_LOCATION);
                        } else if (moSitesListAdapter != null) {
                            oParent = moSitesListAdapter.getParentSite();

                            if (oParent != null) {
                                oIntent.putExtra("team", mGetSelectedTeamId().toString());
                                oIntent.putExtra("parent", oParent.getLocationid().toString());
                                startActivityForResult(oIntent, kACTIVITY_ADD_LOCATION);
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
                        startActivityForResult(oIntent, kACTIVITY_EDIT_LOCATION);
                    }
                    break;
                }
                case R.id.action_delete_tag: {
                    // Deleting a tag needs a selected site that has a tag. Pop-over 101 asks
                    // before acting.
                    if (moSitesListAdapter != null && moSitesListAdapter.getSelectedSite() != null && moSitesListAdapter.getSelectedSite().Tag != null) {
                        mShowPopOver(POPOVER_DELETE_TAG, null);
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
                        startActivityForResult(oIntent, kACTIVITY_NEW_CASE);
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
                    startActivityForResult(new Intent(getApplicationContext(), FrmKeyRingListActivity.class), kACTIVITY_KEYRING_LIST);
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

    //<editor-fold desc="Lifecycle Overrides">

    private void DismissSnackbar()
    {
        if(moSnackbarAudit != null)
        {
            if(moSnackbarAudit.isShownOrQueued())
            {
                moSnackbarAudit.dismiss();
                moSnackbarAudit = null;
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Location Handling E.g. For tag scanning">

    @Override
    public void locationFound(boolean blnFound, Location oLocation, int intDeviceStatus)
    {
        // The base class handles the location first; this override only adds the task start for
        // known status codes.
        super.locationFound(blnFound, oLocation, intDeviceStatus);

        try
        {
            if (blnFound)
            {
                // The previous location is kept when the lookup fails, so a later task may use an
                // older fix.
                moLocation = oLocation;
            }

            // Only these device status codes start the background task; any other status only
            // updates the stored location (when one was found) and does nothing more. The same
            // code is passed through as the task id, so code 20 here continues the tag issue
            // logging started in onTagIssue_Selected.
            switch (intDeviceStatus)
            {
                case kACTION_LOG_TAG_ISSUE:
                case kACTION_LOAD_LV_HP:
                case kACTION_LOAD_LV_HP_COUNT:
                case kACTION_LOAD_LV_TASKS:
                case kACTION_LOAD_LV_TASKS_CHILDREN:
                case kACTION_LOAD_LV_TASKS_COUNT:
                case kACTION_LOAD_LV_AUDIT:
                case kACTION_LOAD_LV_AUDIT_CHILDREN:
                case kACTION_LOAD_LV_AUDIT_COUNT:
                case kACTION_LOAD_LV_ADHOC:
                case kACTION_LOAD_LV_ADHOC_COUNT:
                case kACTION_DELETE_TAG:
                case kACTION_APPLY_UPDATES:
                case kACTION_BEGIN_AUDIT:
                case kACTION_BEGIN_AUDIT_ALS:
                case kACTION_BEGIN_AUDIT_ADHOC:
                case kACTION_LOGOFF: {
                    StartBackgroundTask(intDeviceStatus, "Loading");
                }
                break;
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "locationFound", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Popups and Popup Dialogs">

    @Override
    public void onPOP_TagIssue_Click()
    {
        try
        {
            mShowTagIssueDialog();
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_TagIssue_Click()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onPOP_Scan_Click()
    {
        try
        {
            // Cleared so the scan that follows is not matched against a location chosen earlier
            // from the popup.
            moPopLocation = null;

            super.startBarcodeScannner();
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_Scan_Click()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onPOP_Dismiss()
    {
        try
        {
            // Dismissing the popup drops every pending selection so a later scan or tag issue
            // cannot act on a stale item.
            moSelectedAdhoc = null;
            moSelectedALS = null;
            moPopLocation = null;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onPOP_Dismiss()", getApplicationContext(), oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Tag Issue Logging Code">

    @Override
    public void onTagIssue_Selected(View oView)
    {
        try
        {
            // Cleared first so a view id outside the three known reasons leaves the value empty,
            // and nothing is logged.
            mstrTagIssueValue = "";

            switch (oView.getId())
            {
                case R.id.tagissue_lblIssue1:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason1_value);
                }
                break;
                case R.id.tagissue_lblIssue2:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason2_value);
                }
                break;
                case R.id.tagissue_lblIssue3:
                {
                    mstrTagIssueValue = getString(R.string.tag_issue_reason3_value);
                }
                break;
            }

            if (!TextUtils.isEmpty(mstrTagIssueValue))
            {
                // Location is only gathered when the web service supports it and GPS capture is
                // turned on; in that case logging waits for locationFound with status 20 instead
                // of starting straight away.
                Boolean blnCollectLocationData = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsData(getApplicationContext());

                if(blnCollectLocationData)
                {
                    requestLocation(kACTION_LOG_TAG_ISSUE);
                }
                else
                {
                    StartBackgroundTask(kACTION_LOG_TAG_ISSUE, "Logging Tag Issue");
                }
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagIssue_Selected()", getApplicationContext(), oErr);
        }
    }

    @Override
    public void onTagIssue_Dismiss()
    {
        try
        {
            moSelectedAdhoc = null;
            moSelectedALS = null;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagIssue_Dismiss()", getApplicationContext(), oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Sync Progress Overrides">

    @Override
    public boolean AllowSyncProcessDownload()
    {
        // Don't allow the download while the database is in use
        return !mblnIsUsingDatabase;
    }

    @Override
    public void onSyncStart()
    {
        super.onSyncStart();

        try {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // Redraw menu bar
                        invalidateOptionsMenu();
                    } catch (Exception oErr) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                "onSyncStart.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                oErr);
                    }
                }
            });
        } catch (Exception oErr) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSyncStart", FrmToDoActivity.this, oErr);
        }
    }

    @Override
    public void onSyncComplete(cSyncUpdateResult oResult)
    {
        try
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Redraw menu bar
                        supportInvalidateOptionsMenu();
                    } catch (Exception oErr) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                "onSyncComplete.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                oErr);
                    }
                }
            });

            // The manual flag is read before it is reset, so only the sync the user started shows
            // the manual-sync form of the completion message; automatic syncs that follow see
            // false.
            showSyncComplete(oResult, mblnManualRunSync);

            mblnManualRunSync = false;
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSyncComplete", FrmToDoActivity.this, oErr);
        }
    }

    @Override
    public void onApplyUpdatesStart(boolean fromHPlookup)
    {
        if (!fromHPlookup)
        {
            try
            {
                // Stop the current lookup
                mblnStopLookup = true;
            }
            catch(Exception oErr)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onApplyUpdatesStart", FrmToDoActivity.this, oErr);
            }
        }
    }

    @Override
    public void onApplyUpdatesComplete(cSyncUpdateResult oTheResult)
    {
        final cSyncUpdateResult oResult = oTheResult;

        try
        {
            // Bail if loading is skipped or the activity is not active
            if (this.mblnSkipLoadOnActivityResume || !this.mblnIsActivityActive)
                return;

            // Refresh only when the update applied something or an earlier pass asked for it;
            // otherwise the tabs keep their current data and any running lookup is left alone.
            if (oTheResult.Total() > 0 || mblnNeedsRefreshAfterApplyUpdates)
            {
                // Stop any look up matching
                mblnStopLookup = true;

                // Only refresh while the sync is still running
                if (cSyncAdaptor.getIsSyncRunning())
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Redraw menu bar
                                invalidateOptionsMenu();

                                // The condition is checked again on the UI thread because the flag
                                // may have been cleared by another queued run between posting and
                                // running; clearing it here keeps the reload from happening twice.
                                if (oResult.Total() > 0 || mblnNeedsRefreshAfterApplyUpdates)
                                {
                                    mblnNeedsRefreshAfterApplyUpdates = false;

                                    // Only reload when loading is not skipped and the activity is active
                                    if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive)
                                    {
                                        // Check HP
                                        mSetupLVTabs_CheckHP();

                                        // Reload data in tabs
                                        mLoadData();
                                    }
                                }

                                // Sample audit progress is tied to the root and counter-parent
                                // paths, so when updates bring sample audits the in-progress
                                // session state is dropped and the floating action button redrawn
                                // to match.
                                if (oResult.HasSampleAudits)
                                {
                                    // Reset the sample audit state
                                    mstrRootInternalPath = null;
                                    mstrCounterParentInternalPath = null;
                                    mstrDoSampleAuditsInSingleSession = false;
                                    mUpdateFloatingActionButton();
                                }
                            }
                            catch (Exception oErr)
                            {
                                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity",
                                        "onSyncComplete.runOnUiThread", FrmToDoActivity.this.getApplicationContext(),
                                        oErr);
                            }
                        }
                    });
                }
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onApplyUpdatesComplete", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Scanning Overrides">

    @Override
    public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag)
    {
        // A null tag, a spare tag or an inactive tag all fall through to return false without
        // writing to the audit log.
        if(oTag != null)
        {
            try
            {
                // Check that the tag is not a spare or inactive tag
                if (oTag.Status != cTag.eStatusEnumerator.SPARE &&
                    oTag.Statecode != cTag.eStatecodeEnumerator.INACTIVE)
                {
                    // A user tag is not handled here; returning false lets the caller treat it.
                    if (!cApplicationData.IsEmptyUUID(oTag.User) &&
                        oTag.Status == cTag.eStatusEnumerator.USERTAG)
                    {
                        return false;
                    }
                    else if (!cApplicationData.IsEmptyUUID(oTag.Location) &&
                        oTag.Status == cTag.eStatusEnumerator.LOCATIONTAG)
                    {
                        oScanAuditLog.Locationid = oTag.Location;

                        // The scan is saved and added to the session only when the location check
                        // passes; a failed check returns false and nothing is stored.
                        if(mCheckLocationTag(oTag, oScanAuditLog))
                        {
                            oScanAuditLog.Save(getApplicationContext());

                            // The scan joins the current audit session only while that session is
                            // unsaved or has no non-draft QSR, so scans are not added to a session
                            // that has already been submitted.
                            if (!getApplicationData().getCurrentAuditSession(getApplicationContext()).isSaved() ||
                                !getApplicationData().getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext()))
                            {
                                getApplicationData().getCurrentAuditSession(getApplicationContext()).addTagScan(oScanAuditLog);
                            }

                            // An upload is started only when no sync is running and auto upload is
                            // enabled (any non-zero setting); without connectivity the user is
                            // told instead.
                            if(!cSyncAdaptor.getIsSyncRunning() &&
                                cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0)
                            {
                                if(cHTTPHelper.checkConnectivity(getApplicationContext()))
                                {
                                    cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                                }
                                else
                                {
                                    cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
                                }
                            }

                            return true;
                        }

                        return false;
                    }
                    else
                    {
                        // Not a valid location tag
                        oScanAuditLog.Info = "ERROR INFO: Location scan tag is not valid";
                        ScanErrorMessage = getString(R.string.error_tag_not_found);
                    }
                }
            }
            catch(Exception oErr)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onTagFound", FrmToDoActivity.this, oErr);
            }
        }

        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Team Selection Listener">

    @Override
    public void OnTeamSelected(cTeam oSelectedTeam)
    {
        cTeam oNewTeam;
        cTeam oOldTeam;
        cTeam oParentTeam;

        try
        {
            cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
            if(oAppData != null)
            {
                // A null team ends handling at once, so the later null checks on the selected team
                // always pass.
                if(oSelectedTeam == null)
                    return;

                eAppLoginModeEnumerator eLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));

                // Check if this is the top level team
                Boolean blnTopLevelTeam = (oSelectedTeam != null && oSelectedTeam.Teamtype == null);

                if(oAppData.getSelectedTeamId() != null)
                {
                    oOldTeam = cTeam.Load(oAppData.getSelectedTeamId(), getApplicationContext());

                    if(oOldTeam != null)
                    {
                        // Selecting the team that is already selected changes nothing.
                        if (oOldTeam.getLocalId().equals(oSelectedTeam.getLocalId()))
                            return;

                        // Find the top of the current team
                        while (oOldTeam.Parent != null && !cApplicationData.IsEmptyUUID(oOldTeam.Parent))
                        {
                            oParentTeam = cTeam.Load(oOldTeam.Parent, getApplicationContext());
                            if(oParentTeam == null)
                                break;

                            oOldTeam = oParentTeam;
                        }
                    }

                    // Find the top of the new team
                    oNewTeam = oSelectedTeam;
                    if(oSelectedTeam != null)
                    {
                        while (oNewTeam.Parent != null && !cApplicationData.IsEmptyUUID(oNewTeam.Parent))
                        {
                            oParentTeam = cTeam.Load(oNewTeam.Parent, getApplicationContext());
                            if(oParentTeam == null)
                                break;

                            oNewTeam = oParentTeam;
                        }
                    }

                    // Check if we have moved away from the selected site to a point beyond 1 km
                    if(!blnTopLevelTeam &&
                        moSitesListAdapter != null &&
                        moSitesListAdapter.getSelectedSite() != null &&
                        aFrmLocationActivity.getLastLocation() != null)
                    {
                        refreshBreadCrumb = false;

                        // Find the selected site
                        moCurrentSite = moSitesListAdapter.getSelectedSite();
                        // A site with a missing or zero coordinate is treated as having no
                        // position and never forces a breadcrumb refresh.
                        if (moCurrentSite.Lat != null &&
                            moCurrentSite.Long != null &&
                            !moCurrentSite.Lat.equals(BigDecimal.ZERO) &&
                            !moCurrentSite.Long.equals(BigDecimal.ZERO))
                        {
                            // Find difference between the currently selected site and the phone gps location
                            Location oLocation = new Location("dummyprovider");
                            // Only the coordinates of this Location are used, for the distance
                            // calculation; the provider name has no effect on the result.
                            oLocation.setLatitude(Double.parseDouble(moCurrentSite.Lat.toString()));
                            oLocation.setLongitude(Double.parseDouble(moCurrentSite.Long.toString()));

                            Double dblDistance = Double.valueOf(oLocation.distanceTo(aFrmLocationActivity.getLastLocation()));

                            // Distance is in metres, so more than 1000 means the phone is over 1
                            // km from the selected site; for example a site 1,250 m away forces
                            // the breadcrumb refresh.
                            if (dblDistance > 1000) // More than that
                            {
                                refreshBreadCrumb = true;
                            }
                        }
                    }

                    // If the old team is different to the new team. Update the breadcrumb
                    if (!refreshBreadCrumb &&
                        oOldTeam != null &&
                        oNewTeam != null &&
                        oOldTeam.getLocalId().equals(oNewTeam.getLocalId()))
                    {
                        // No, carry on with nothing
                        refreshBreadCrumb = false;
                    }
                    else if (eLoginMode != eAppLoginModeEnumerator.TEAM_LV_ONLY &&
                        eLoginMode != eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY)
                    {
                        // Not in High priority only or times only modes
                        refreshBreadCrumb = true;
                    }
                }

                // Remove any location leftovers
                mstrRootInternalPath = null;
                mstrCounterParentInternalPath = null;
                mstrDoSampleAuditsInSingleSession = false;
                UUIDCurrentLocId = null;
                mIntSamAuditCount = 0;

                // Update the circle and label
                if(oSelectedTeam != null)
                {
                    mlblTeamSelection.setText(oSelectedTeam.Name);
                    oAppData.setSelectedTeamId(getApplicationContext(), oSelectedTeam.getTeamid());
                }

                // Setup the list view tabs
                mSetupLVTabs();

                // In task view only the current tab data is reloaded. Without a team the view is
                // reset to the Tasks tab in the list view.
                if (mIsOnTV())
                {
                    if(mHasSelectedTeam())
                    {
                        // All that changes is the data in the current tab which needs loading.
                        if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive) {
                            mLoadData();
                        }
                    }
                    else
                    {
                        // No team selected, clear the current site
                        moCurrentSite = null;

                        // Clear the current location
                        oAppData.getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);

                        // Clear the breadcrumbs
                        if(marrBreadcrumb != null)
                        {
                            marrBreadcrumb.clear();
                            // moBreadcrumbAdapter is assumed to exist whenever marrBreadcrumb
                            // does.
                            moBreadcrumbAdapter.notifyDataSetChanged();
                        }

                        // Set Tasks tab to default if we have a task tab
                        if (mViewPager != null &&
                            mLVAdapter != null)
                        {
                            if(mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kTASKS) {
                                SelectLvTab(cLVFragment.eTabTypeEnumerator.kTASKS, false);
                            }
                        }

                        // Drop to the LV
                        mShowLV();
                    }
                }
                else
                {
                    // In the list view, a non-root team whose breadcrumb needs refreshing switches
                    // to task view; otherwise the current tab is reloaded in place.
                    if(!blnTopLevelTeam && refreshBreadCrumb)
                    {
                        // Move to Tasks View Mode
                        mShowTV();
                    }
                    else
                    {
                        // A root team has no single site, so the current site and the selected
                        // location are cleared before the reload.
                        if(blnTopLevelTeam)
                        {
                            // We are top level topology
                            // Clear the current site
                            moCurrentSite = null;

                            // Clear the current location
                            oAppData.getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
                        }

                        switch(mGetTabTypeLV())
                        {
                            case kHIGH_PRIORITY:
                            case kTASKS:
                            case kAUDITS:
                            case kADHOC:
                            {
                                // Reload data in tab
                                if(!mblnSkipLoadOnActivityResume && mblnIsActivityActive) {
                                    mLoadData();
                                }
                            }
                            break;
                        }

                        // Setup the Floating Action Button
                        mUpdateFloatingActionButton();

                        if (refreshBreadCrumb)
                        {
                            // Redraw the Breadcrumb Bars
                            mUpdateBreadcrumbList();
                        }
                    }
                }

                // Check for HP data
                // Only do it when alerts filter is on
                if(cSyncAgentSettings.getHptAlertFilter(getApplicationContext()) == 1 && cSyncAgentSettings.getAppLoginMode(getApplicationContext()) > 0) {
                    cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);
                }

                // Redraw the Action Bar
                supportInvalidateOptionsMenu();
            }
        }
        catch(Exception oErr)
        {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "OnTeamSelected()", FrmToDoActivity.this, oErr);
        }
    }

    //</editor-fold>

	@Override
	public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
	{
		try
		{
			mblnIsUsingDatabase = true;
			mblnStopLookup = false;

			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
			
			switch (intAction)
			{
			// log a tag issue
			case kACTION_LOG_TAG_ISSUE:
			{
				// the scan is only attached to the current session when that session already holds non-draft results
				boolean blnHasQsr = oApplicationData.getCurrentAuditSession(getApplicationContext()).hasNonDraftQsr(getApplicationContext());
				// True when the current session has no non-draft results. In that case the scan
				// log is kept apart from the saved session id and is held on the session in memory
				// instead.
				boolean blnHardcodeExistingSessionToNull = (blnHasQsr == false);
				
				cScanauditlog oScanauditlog = new cScanauditlog();
				oScanauditlog.Scandatetime = cServerTime.Now(getApplicationContext());
				
				// The session id is only written when the session is saved and already holds
				// non-draft results. Otherwise Auditsessionid stays as cScanauditlog sets it.
				if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() && (blnHardcodeExistingSessionToNull == false))
				{
					oScanauditlog.Auditsessionid = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
				}
				oScanauditlog.Createdby = oApplicationData.getUserId();
				if (moPopLocation != null)
				{
					oScanauditlog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(moPopLocation.Tag.Type.getName());
					
					oScanauditlog.Tagid = moPopLocation.Tag.getTagid();
					oScanauditlog.Locationid =  moPopLocation.getLocationid();
					// moPopLocation is used for one scan only. Clearing it makes the next issue
					// fall back to the selected site.
					moPopLocation = null;
				} else
				{
					if (mHasSelectedSite() == false)
					{
						// Without a proof-of-presence location or a selected site there is nothing
						// to tie the scan to. The outer catch logs this and returns false.
						throw new Exception("No location selected for kACTION_LOG_TAG_ISSUE");
					}
					oScanauditlog.Tagtype = cScanauditlog.eTagtypeEnumerator.parseOrNull(mGetSelectedSite().Tag.Type.getName());
					
					oScanauditlog.Tagid = mGetSelectedSite().Tag.getTagid();
					oScanauditlog.Locationid = mGetSelectedSiteId();
				}
				oScanauditlog.Info = mstrTagIssueValue;
				// The log is saved before it is attached to the session and before sync starts, so
				// the upload has the row to send.
				oScanauditlog.Save(getApplicationContext());				
				
				// a scan that is not tied to a saved session is kept on the current session
				if ((oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved() == false) || blnHardcodeExistingSessionToNull)
				{
					oApplicationData.getCurrentAuditSession(getApplicationContext()).addTagScan(oScanauditlog);
				}
				
				cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).setLocationScanAuditLog(oScanauditlog);
				
				super.logTagScanGeolocation(oScanauditlog);
				
				// Auto upload only starts when no sync is running and the setting is non-zero.
				// With no connection, a notification is shown instead of a sync.
				if ((cSyncAdaptor.getIsSyncRunning() == false) && (cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0))
				{
					if (cHTTPHelper.checkConnectivity(getApplicationContext()) == true)
					{
						cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
					} else
					{
						cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
					}
				}
				
				// The scanned location is reloaded from the id just stored, which is either the
				// proof-of-presence location or the selected site.
				moScannedLocation = cLocation.Load(oScanauditlog.Locationid, getApplicationContext());
				break;
			}
				
			// task lists: 30 is the high priority list, 40 and 41 the task list (41 also covers the child locations)
			case kACTION_LOAD_LV_HP:
			case kACTION_LOAD_LV_TASKS:
			case kACTION_LOAD_LV_TASKS_CHILDREN:
			{
				ArrayList<Object> arrTasks = new ArrayList<Object>();
				ArrayList<cSite> arrSites = null;
				// Only action 41 passes child sites. For 30 and 40 the sites are null, and
				// mGetTaskCursor_InBackground decides the scope.
				if (intAction == kACTION_LOAD_LV_TASKS_CHILDREN)
				{
					arrSites = mGetChildSitesForQuery();
				}
				
				// service appointments
				Cursor oCursor = null;
				try
				{
					oCursor = mGetTaskCursor_InBackground(intAction, arrSites, false);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						int intScheduledEndColumn = oCursor.getColumnIndex("scheduledend");
						int intSubjectColumn = oCursor.getColumnIndex("subject");
						int intPriorityColumn = oCursor.getColumnIndex("prioritycode");
						int intActivityIdColumn = oCursor.getColumnIndex("activityid");
						int intPathColumn = oCursor.getColumnIndex("inno_path");
						int intStatusNameColumn = oCursor.getColumnIndex("inno_statusname");
						oCursor.getColumnIndex("inno_statusallowedonmobile");
						int intScheduledStartColumn = oCursor.getColumnIndex("scheduledstart");
						int intTeamNameColumn = oCursor.getColumnIndex("name");
						// Without an activity id column no service rows are read, and the list
						// holds incidents only.
						if (intActivityIdColumn != -1)
						{
							while (oCursor.isAfterLast() == false)
							{
								// Cancellation is checked per row so that a stopped lookup never
								// publishes a partial list. Returning false leaves the earlier
								// list in place.
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								UUID oID = null;
								if ((intActivityIdColumn != -1) && (oCursor.isNull(intActivityIdColumn) == false))
								{
									// A malformed id string throws here, and the outer catch ends
									// the whole task with false.
									oID = UUID.fromString(oCursor.getString(intActivityIdColumn));
								}
								cTaskItem oItem = new cTaskItem();
								oItem.Id = oID;
								oItem.TaskType = cTaskItem.eTaskTypeEnumerator.SERVICE;
								if ((intScheduledStartColumn != -1) && (oCursor.isNull(intScheduledStartColumn) == false))
								{
									oItem.StartAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledStartColumn));
								} else
								{
									oItem.StartAuditTime = null;
								}
								if ((intScheduledEndColumn != -1) && (oCursor.isNull(intScheduledEndColumn) == false))
								{
									oItem.NextAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledEndColumn));
								} else
								{
									oItem.NextAuditTime = null;
								}
								if ((intSubjectColumn != -1) && (oCursor.isNull(intSubjectColumn) == false))
								{
									oItem.Name = oCursor.getString(intSubjectColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intPriorityColumn != -1) && (oCursor.isNull(intPriorityColumn) == false))
								{
									oItem.setPriority(cServiceappointment.ePrioritycodeEnumerator.getByEnumID(oCursor.getInt(intPriorityColumn)));
								} else
								{
									oItem.Priority = null;
								}
								if ((intPathColumn != -1) && (oCursor.isNull(intPathColumn) == false))
								{
									oItem.Location = oCursor.getString(intPathColumn);
								} else
								{
									oItem.Location = null;
								}
								if ((intStatusNameColumn != -1) && (oCursor.isNull(intStatusNameColumn) == false))
								{
									oItem.Status = oCursor.getString(intStatusNameColumn);
								} else
								{
									oItem.Status = null;
								}
								// Service appointments use the scheduled start as both the start
								// time and the warning time.
								if ((intScheduledStartColumn != -1) && (oCursor.isNull(intScheduledStartColumn) == false))
								{
									oItem.NextWarningTime = aDatabaseTable.mStringToDate(oCursor.getString(intScheduledStartColumn));
								} else
								{
									oItem.NextWarningTime = null;
								}
								if ((intTeamNameColumn != -1) && (oCursor.isNull(intTeamNameColumn) == false))
								{
									oItem.TeamName = oCursor.getString(intTeamNameColumn);
								} else
								{
									// A missing team name becomes an empty string rather than
									// null, unlike the other text fields.
									oItem.TeamName = "";
								}
								arrTasks.add(oItem);
								oCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				// The check runs between the two queries so a stop skips the incident query.
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				// incidents
				Cursor oIncidentCursor = null;
				try
				{
					oIncidentCursor = mGetTaskCursor_InBackground(intAction, arrSites, true);
					if ((oIncidentCursor != null) && (oIncidentCursor.getCount() > 0))
					{
						oIncidentCursor.moveToFirst();
						int intCreatedOnColumn = oIncidentCursor.getColumnIndex("createdon");
						int intFollowUpByColumn = oIncidentCursor.getColumnIndex("followupby");
						int intTitleColumn = oIncidentCursor.getColumnIndex("title");
						int intPriorityColumn = oIncidentCursor.getColumnIndex("prioritycode");
						int intIncidentIdColumn = oIncidentCursor.getColumnIndex("incidentid");
						int intPathColumn = oIncidentCursor.getColumnIndex("inno_path");
						int intStatusNameColumn = oIncidentCursor.getColumnIndex("inno_statusname");
						oIncidentCursor.getColumnIndex("inno_statusallowedonmobile");
						int intNextWarningTimeColumn = oIncidentCursor.getColumnIndex("NextWarningTime");
						int intTeamNameColumn = oIncidentCursor.getColumnIndex("name");
						if (intIncidentIdColumn != -1)
						{
							while (oIncidentCursor.isAfterLast() == false)
							{
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								UUID oID = null;
								if ((intIncidentIdColumn != -1) && (oIncidentCursor.isNull(intIncidentIdColumn) == false))
								{
									oID = UUID.fromString(oIncidentCursor.getString(intIncidentIdColumn));
								}
								cTaskItem oItem = new cTaskItem();
								oItem.Id = oID;
								oItem.TaskType = cTaskItem.eTaskTypeEnumerator.CASE;
								if ((intCreatedOnColumn != -1) && (oIncidentCursor.isNull(intCreatedOnColumn) == false))
								{
									oItem.StartAuditTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intCreatedOnColumn));
								} else
								{
									oItem.StartAuditTime = null;
								}
								if ((intFollowUpByColumn != -1) && (oIncidentCursor.isNull(intFollowUpByColumn) == false))
								{
									oItem.NextAuditTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intFollowUpByColumn));
								} else
								{
									oItem.NextAuditTime = null;
								}
								if ((intTitleColumn != -1) && (oIncidentCursor.isNull(intTitleColumn) == false))
								{
									oItem.Name = oIncidentCursor.getString(intTitleColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intPriorityColumn != -1) && (oIncidentCursor.isNull(intPriorityColumn) == false))
								{
									oItem.setPriority(cIncident.ePrioritycodeEnumerator.getByEnumID(oIncidentCursor.getInt(intPriorityColumn)));
								} else
								{
									oItem.Priority = null;
								}
								if ((intPathColumn != -1) && (oIncidentCursor.isNull(intPathColumn) == false))
								{
									oItem.Location = oIncidentCursor.getString(intPathColumn);
								} else
								{
									oItem.Location = null;
								}
								if ((intStatusNameColumn != -1) && (oIncidentCursor.isNull(intStatusNameColumn) == false))
								{
									oItem.Status = oIncidentCursor.getString(intStatusNameColumn);
								} else
								{
									oItem.Status = null;
								}
								if ((intNextWarningTimeColumn != -1) && (oIncidentCursor.isNull(intNextWarningTimeColumn) == false))
								{
									oItem.NextWarningTime = aDatabaseTable.mStringToDate(oIncidentCursor.getString(intNextWarningTimeColumn));
								} else
								{
									oItem.NextWarningTime = null;
								}
								if ((intTeamNameColumn != -1) && (oIncidentCursor.isNull(intTeamNameColumn) == false))
								{
									oItem.TeamName = oIncidentCursor.getString(intTeamNameColumn);
								} else
								{
									oItem.TeamName = "";
								}
								arrTasks.add(oItem);
								oIncidentCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oIncidentCursor != null)
					{
						oIncidentCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				// The list is only assigned after both queries finish, so readers never see a
				// half-built list. Action 30 also refreshes the high priority count.
				if (intAction == kACTION_LOAD_LV_HP)
				{
					mintHighPriorityTaskCount = arrTasks.size();
					marrLV_HP = arrTasks;
				} else
				{
					marrLV_Tasks = arrTasks;
				}
				break;
			}
				
			// task counts: 32 for the high priority tab, 42 for the task tab
			case kACTION_LOAD_LV_HP_COUNT:
			case kACTION_LOAD_LV_TASKS_COUNT:
			{
				// For the counts, the selected site goes first, ahead of its children. When there
				// are no child sites, the site is not added and null is passed.
				ArrayList<cSite> arrSites = mGetChildSitesForQuery();
				if (arrSites != null)
				{
					cSite oSite = mGetSelectedSite();
					if (oSite != null)
					{
						arrSites.add(0, oSite);
					}
				}
				
				int intCount = 0;
				Cursor oCursor = null;
				try
				{
					oCursor = mGetTaskCursor_InBackground(intAction, arrSites, false);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						while (oCursor.isAfterLast() == false)
						{
							// Each row's first column is a count, and rows are summed. Example:
							// rows of 3 and 2 give 5, and the incident rows are then added on.
							intCount += oCursor.getInt(0);
							oCursor.moveToNext();
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				Cursor oIncidentCursor = null;
				try
				{
					oIncidentCursor = mGetTaskCursor_InBackground(intAction, arrSites, true);
					if ((oIncidentCursor != null) && (oIncidentCursor.getCount() > 0))
					{
						oIncidentCursor.moveToFirst();
						while (oIncidentCursor.isAfterLast() == false)
						{
							intCount += oIncidentCursor.getInt(0);
							oIncidentCursor.moveToNext();
						}
					}
				} finally
				{
					if (oIncidentCursor != null)
					{
						oIncidentCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				
				if (intAction == kACTION_LOAD_LV_HP_COUNT)
				{
					mintHighPriorityTaskCount = intCount;
					mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY, intCount);
				} else
				{
					mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kTASKS, intCount);
				}
				break;
			}
				
			// audit schedule list
			case kACTION_LOAD_LV_AUDIT:
			case kACTION_LOAD_LV_AUDIT_CHILDREN:
			{
				ArrayList<Object> arrAudits = new ArrayList<Object>();
				Cursor oCursor = null;
				try
				{
					oCursor = mGetAuditCursor_InBackground(intAction);
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						oCursor.moveToFirst();
						int intALSIdColumn = oCursor.getColumnIndex("inno_auditlocationscheduleid");
						int intNameColumn = oCursor.getColumnIndex("inno_name");
						int intQSNameColumn = oCursor.getColumnIndex("inno_questionset_inno_name");
						int intPathColumn = oCursor.getColumnIndex("inno_path");
						int intNextAuditDateColumn = oCursor.getColumnIndex("inno_nextauditdate");
						int intLastAuditDateColumn = oCursor.getColumnIndex("inno_lastauditdate");
						int intAuditFrequencyColumn = oCursor.getColumnIndex("inno_auditfrequency");
						int intQsrCountColumn = oCursor.getColumnIndex("Count_Of_Questionsetresults");
						int intDueColumn = oCursor.getColumnIndex("Due");
						int intNonTiedQsrIdColumn = oCursor.getColumnIndex("NonTiedQsrId");
						int intTargetALSColumn = oCursor.getColumnIndex("inno_targetauditlocationscheduleid");
						int intMaxScoreColumn = oCursor.getColumnIndex("NonTiedQsrMaxScore");
						int intPercentageColumn = oCursor.getColumnIndex("NonTiedQsrPercentage");
						int intServiceLevelColumn = oCursor.getColumnIndex("inno_servicelevel");
						int intParentColumn = oCursor.getColumnIndex("inno_parent");
						int intSampleAuditPeriodColumn = oCursor.getColumnIndex("inno_sampleauditperiodid");
						int intHasTempColumn = oCursor.getColumnIndex("hasTemp");
						int intTeamIdColumn = oCursor.getColumnIndex("teamId");
						int intLocationIdColumn = oCursor.getColumnIndex("locationId");
						if (intALSIdColumn != -1)
						{
							while (oCursor.isAfterLast() == false)
							{
								if (oAsyncTask.isCancelled() || mblnStopLookup)
								{
									return false;
								}
								cALSDisplayItem oItem = new cALSDisplayItem();
								if ((intALSIdColumn != -1) && (oCursor.isNull(intALSIdColumn) == false))
								{
									oItem.Auditlocationscheduleid = UUID.fromString(oCursor.getString(intALSIdColumn));
								} else
								{
									oItem.Auditlocationscheduleid = null;
								}
								if ((intNameColumn != -1) && (oCursor.isNull(intNameColumn) == false))
								{
									oItem.Name = oCursor.getString(intNameColumn);
								} else
								{
									oItem.Name = null;
								}
								if ((intQSNameColumn != -1) && (oCursor.isNull(intQSNameColumn) == false))
								{
									oItem.QuestionsetName = oCursor.getString(intQSNameColumn);
								} else
								{
									oItem.QuestionsetName = null;
								}
								if ((intPathColumn != -1) && (oCursor.isNull(intPathColumn) == false))
								{
									oItem.Path = oCursor.getString(intPathColumn);
								} else
								{
									oItem.Path = null;
								}
								if ((intNextAuditDateColumn != -1) && (oCursor.isNull(intNextAuditDateColumn) == false))
								{
									oItem.Nextauditdate = cServerTime.stringToDate_SQL(oCursor.getString(intNextAuditDateColumn));
								} else
								{
									oItem.Nextauditdate = null;
								}
								if ((intLastAuditDateColumn != -1) && (oCursor.isNull(intLastAuditDateColumn) == false))
								{
									oItem.Lastauditdate = cServerTime.stringToDate_SQL(oCursor.getString(intLastAuditDateColumn));
								} else
								{
									oItem.Lastauditdate = null;
								}
								if ((intAuditFrequencyColumn != -1) && (oCursor.isNull(intAuditFrequencyColumn) == false))
								{
									oItem.Auditfrequency = oCursor.getInt(intAuditFrequencyColumn);
								} else
								{
									oItem.Auditfrequency = null;
								}
								if ((intQsrCountColumn != -1) && (oCursor.isNull(intQsrCountColumn) == false))
								{
									oItem.Count_Of_Questionsetresults = oCursor.getInt(intQsrCountColumn);
								} else
								{
									oItem.Count_Of_Questionsetresults = 0;
								}
								if ((intDueColumn != -1) && (oCursor.isNull(intDueColumn) == false))
								{
									oItem.Due = cALSDisplayItem.eDueEnumerator.getByEnumID(oCursor.getInt(intDueColumn));
								} else
								{
									oItem.Due = cALSDisplayItem.eDueEnumerator.UNKNOWN;
								}
								// the previous result only counts when it does not belong to a sample audit period
								if ((intNonTiedQsrIdColumn != -1) && (oCursor.isNull(intNonTiedQsrIdColumn) == false)
										&& ((intSampleAuditPeriodColumn < 0)
										|| oCursor.isNull(intSampleAuditPeriodColumn)
										|| cApplicationData.IsEmptyUUID(UUID.fromString(oCursor.getString(intSampleAuditPeriodColumn)))))
								{
									oItem.PreviousQsrId = oCursor.getString(intNonTiedQsrIdColumn);
								} else
								{
									oItem.PreviousQsrId = null;
								}
								// The flag is set when any target schedule id is present, whatever
								// its value.
								oItem.AccessDeniedQsDone = (intTargetALSColumn != -1) && (oCursor.isNull(intTargetALSColumn) == false);
								
								String strMaxScore = null;
								if ((intMaxScoreColumn != -1) && (oCursor.isNull(intMaxScoreColumn) == false))
								{
									strMaxScore = oCursor.getString(intMaxScoreColumn);
								}
								String strPercentage = null;
								if ((intPercentageColumn != -1) && (oCursor.isNull(intPercentageColumn) == false))
								{
									strPercentage = oCursor.getString(intPercentageColumn);
								}
								String strServiceLevel = null;
								if ((intServiceLevelColumn != -1) && (oCursor.isNull(intServiceLevelColumn) == false))
								{
									strServiceLevel = oCursor.getString(intServiceLevelColumn);
								}
								UUID oParentId = null;
								if ((intParentColumn != -1) && (oCursor.isNull(intParentColumn) == false))
								{
									oParentId = UUID.fromString(oCursor.getString(intParentColumn));
								}
								float fMaxScore = 0.0F;
								// An empty or missing max score is taken as 0, which skips the
								// pass or fail check.
								if (!TextUtils.isEmpty(strMaxScore))
								{
									fMaxScore = Float.parseFloat(strMaxScore);
								}
								if ((intHasTempColumn != -1) && (oCursor.isNull(intHasTempColumn) == false))
								{
									oItem.hasDraftQSr = oCursor.getInt(intHasTempColumn) == 1;
								} else
								{
									oItem.hasDraftQSr = false;
								}
								
								int intShowRedoButton = cSyncAgentSettings.getShowRedoButton(getApplicationContext());
								boolean blnShowItem = true;
								// Pass or fail is only worked out when the server webservice is
								// 18.2 or above and the redo button setting is positive. Otherwise
								// PreviousQsrFailed keeps the value cALSDisplayItem gives it.
								if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) && (intShowRedoButton > 0))
								{
									// A max score of 0 means the previous result has no score to
									// judge, so it is never marked failed.
									if (fMaxScore != 0.0F)
									{
										float fPercentage = !TextUtils.isEmpty(strPercentage) ? Float.parseFloat(strPercentage) : 0.0F;
										float fServiceLevel = 0.0F;
										if (!TextUtils.isEmpty(strServiceLevel))
										{
											fServiceLevel = Float.parseFloat(strServiceLevel);
										}
										// without a service level of its own, take the first one found up the location parents
										cLocation oParentLocation;
										// Walks up the parent chain until a positive service level
										// is found, a parent fails to load, or the parent id is
										// the empty UUID reference. The comparison is by
										// reference, so it stops only on that exact instance.
										// Example: own level empty, parent empty, grandparent "80"
										// gives 80.
										for (; (fServiceLevel <= 0.0F) && (oParentId != aDatabaseTable.kEMPTY_UUID); oParentId = oParentLocation.Parent)
										{
											oParentLocation = cLocation.Load(oParentId, getApplicationContext());
											if (oParentLocation == null)
											{
												break;
											}
											if (!TextUtils.isEmpty(oParentLocation.ServiceLevel))
											{
												fServiceLevel = Float.parseFloat(oParentLocation.ServiceLevel);
											}
										}
										// With no service level anywhere up the chain,
										// fServiceLevel stays 0, so any percentage of 0 or more
										// counts as passed. Example: 65 against 80 fails, 80
										// against 80 passes.
										if (fPercentage >= fServiceLevel)
										{
											oItem.PreviousQsrFailed = false;
										} else
										{
											oItem.PreviousQsrFailed = true;
										}
										// this filter with redo mode 2 only lists schedules whose previous result failed
										if ((oApplicationData.getAlsFilter() == 1) && (intShowRedoButton == 2) && !oItem.PreviousQsrFailed)
										{
											blnShowItem = false;
										}
									} else
									{
										oItem.PreviousQsrFailed = false;
									}
								}
								if ((intLocationIdColumn != -1) && (oCursor.isNull(intLocationIdColumn) == false))
								{
									oItem.LocationId = UUID.fromString(oCursor.getString(intLocationIdColumn));
								} else
								{
									oItem.LocationId = null;
								}
								if ((intTeamIdColumn != -1) && (oCursor.isNull(intTeamIdColumn) == false))
								{
									oItem.TeamId = UUID.fromString(oCursor.getString(intTeamIdColumn));
								} else
								{
									oItem.TeamId = null;
								}
								// Items are built in full, but hidden ones are dropped. Fields
								// such as LocationId are still read for them.
								if (blnShowItem)
								{
									arrAudits.add(oItem);
								}
								oCursor.moveToNext();
							}
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				marrLV_Audit = arrAudits;
				break;
			}
				
			// audit count
			case kACTION_LOAD_LV_AUDIT_COUNT:
			{
				int intAuditCount;
				// The all-teams entry is skipped so its audits are not counted twice. Negative
				// per-team counts are ignored.
				if (!mHasSelectedTeam())
				{
					// no team selected: add up the audits of every team
					ArrayList<cTeamItem> arrTeams = GetAllTeams_ForToDo(getApplicationContext());
					intAuditCount = 0;
					for (int intTeamIndex = 0; intTeamIndex < arrTeams.size(); intTeamIndex++)
					{
						if (oAsyncTask.isCancelled() || mblnStopLookup)
						{
							return false;
						}
						cTeamItem oTeam = arrTeams.get(intTeamIndex);
						if (!oTeam.IsAllTeams)
						{
							// This cursor is closed without a finally block, so an exception from
							// getInt leaves it open until collected.
							Cursor oCursor = mGetAuditCursor_InBackground(getApplicationContext(), oTeam.getTeamid());
							if ((oCursor != null) && (oCursor.getCount() > 0))
							{
								oCursor.moveToFirst();
								int intTeamCount = oCursor.getInt(0);
								if (intTeamCount > 0)
								{
									intAuditCount += intTeamCount;
								}
							}
							if (oCursor != null)
							{
								oCursor.close();
							}
						}
					}
				} else
				{
					Cursor oCursor = null;
					try
					{
						oCursor = mGetAuditCursor_InBackground(intAction);
						intAuditCount = 0;
						if ((oCursor != null) && (oCursor.getCount() > 0))
						{
							oCursor.moveToFirst();
							while (oCursor.isAfterLast() == false)
							{
								intAuditCount += oCursor.getInt(0);
								oCursor.moveToNext();
							}
						}
					} finally
					{
						if (oCursor != null)
						{
							oCursor.close();
						}
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kAUDITS, intAuditCount);
				break;
			}
				
			// ad hoc questionset list
			case kACTION_LOAD_LV_ADHOC:
			{
				ArrayList<Object> arrAdhoc = new ArrayList<Object>();
				Cursor oCursor = null;
				try
				{
					// Without a saved session the empty UUID is passed, so the query is not tied
					// to any session.
					UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
					if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved())
					{
						oAuditSessionId = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();
					}
					if (!mHasSelectedTeam())
					{
						mstrErrorMessage = getString(R.string.no_team_selected);
						return false;
					}
					if (!mHasSelectedSite())
					{
						mstrErrorMessage = getString(R.string.no_location_selected);
						return false;
					}
					// Ad hoc questionsets are only queried for audit-type teams. Other team types
					// give an empty list, not an error.
					switch (getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext()).Teamtype)
					{
					case SERVICETRACAUDIT:
					case SERVICETRACAUDIT_HELPDESK:
						oCursor = cDatabaseManager.getInstance().query("AuditSchecules_ADHOC", null, null,
								new String[]{mGetSelectedTeamId().toString(), mGetSelectedSiteId().toString(), oAuditSessionId.toString()},
								null, getApplicationContext());
						break;
					default:
						oCursor = null;
						break;
					}
					if ((oCursor != null) && (oCursor.getCount() > 0))
					{
						int intHasTempColumn = oCursor.getColumnIndex("hasTemp");
						oCursor.moveToFirst();
						while (oCursor.isAfterLast() == false)
						{
							if (oAsyncTask.isCancelled() || mblnStopLookup)
							{
								return false;
							}
							cAdhocItem oItem = new cAdhocItem(oCursor);
							// Every ad hoc item shares the currently selected site.
							oItem.Site = mGetSelectedSite();
							if ((intHasTempColumn != -1) && (oCursor.isNull(intHasTempColumn) == false))
							{
								oItem.hasDraftQSr = oCursor.getInt(intHasTempColumn) == 1;
							} else
							{
								oItem.hasDraftQSr = false;
							}
							arrAdhoc.add(oItem);
							oCursor.moveToNext();
						}
					}
				} finally
				{
					if (oCursor != null)
					{
						oCursor.close();
					}
				}
				
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				marrLV_Adhoc = arrAdhoc;
				break;
			}
				
			// ad hoc count
			case kACTION_LOAD_LV_ADHOC_COUNT:
			{
				int intAdhocCount = mGetAdHocCount_InBackground();
				if (oAsyncTask.isCancelled() || mblnStopLookup)
				{
					return false;
				}
				mLVAdapter.setPageResultCount(getApplicationContext(), cLVFragment.eTabTypeEnumerator.kADHOC, intAdhocCount);
				break;
			}
				
			// detach the tag from the selected location
			case kACTION_DELETE_TAG:
			{
				// Nothing happens when no site is selected or the site has no tag.
				if (mHasSelectedSite() && (mGetSelectedSite().Tag != null))
				{
					cTag oTag = mGetSelectedSite().Tag;
					oTag.Location = aDatabaseTable.kEMPTY_UUID;
					oTag.Status = cTag.eStatusEnumerator.SPARE;
					cLocation oSelectedLocation = cLocation.Load(mGetSelectedSiteId(), getApplicationContext());
					oSelectedLocation.Tag = aDatabaseTable.kEMPTY_UUID;
					// The tag and the location are saved in one transaction so neither keeps a
					// link the other has dropped. The in-memory tag is cleared only after the
					// commit.
					cDatabaseManager.getInstance().beginTransaction(getApplicationContext());
					try
					{
						oTag.Save(getApplicationContext());
						oSelectedLocation.Save(getApplicationContext());
						cDatabaseManager.getInstance().setTransactionSuccessful(getApplicationContext());
					} finally
					{
						cDatabaseManager.getInstance().endTransaction(getApplicationContext());
					}
					mGetSelectedSite().Tag = null;
				}
				break;
			}
				
			case kACTION_APPLY_UPDATES:
				// The flag is cleared before applying updates, presumably because applyUpdates
				// needs the database itself.
				mblnIsUsingDatabase = false;
				cSyncAdaptor.applyUpdates(getApplicationContext());
				break;
				
			// begin audit
			case kACTION_BEGIN_AUDIT:
			{
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				try
				{
					if (!mHasSelectedTeam())
					{
						menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
						mstrErrorMessage = getString(R.string.no_team_selected);
						return false;
					}
					if (!mHasSelectedSite())
					{
						menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
						mstrErrorMessage = getString(R.string.no_location_selected);
						return false;
					}
					
					int intAdhocCount = 0;
					if ((oApplicationData.getIsAdhocAllowed() == true) && (moSitesListAdapter != null)) 
					{
						intAdhocCount = moSitesListAdapter.getAdhocCount();
					}
					
					int intAuditCount = 0;
					int intDraftAuditCount = 0;
					if (oApplicationData.getIsAuditAllowed()) 
					{
						Cursor oCursor = null;
						try
						{
							oCursor = mGetAuditCursor_InBackground(intAction);
							if ((oCursor != null) && (oCursor.getCount() > 0))
							{
								oCursor.moveToFirst();
								while (oCursor.isAfterLast() == false)
								{
									intAuditCount += oCursor.getInt(0);
									intDraftAuditCount += oCursor.getInt(1);
									oCursor.moveToNext();
								}
							}
						} finally
						{
							if (oCursor != null)
							{
								oCursor.close();
							}
						}
					}
					
					// The total is taken before the draft filter below, so a hidden non-draft
					// audit still counts toward the total.
					int intTotalCount = intAdhocCount + intAuditCount;
					
					// when looking for a draft, the audits only count if there is a draft among them
					if (mFindDraftItem)
					{
						// mFindDraftItem is cleared here, so it only affects one begin attempt.
						if (intDraftAuditCount <= 0)
						{
							intAuditCount = 0;
						}
						mFindDraftItem = false;
					}
					
					// The single-schedule check comes before the ad hoc check, so one audit wins
					// even when ad hoc questionsets also exist.
					if (intAuditCount == 1)
					{
						// a single schedule is begun straight away
						UUID oALSId = null;
						Cursor oALSCursor = null;
						try
						{
							oALSCursor = mGetAuditCursor_InBackground(kACTION_LOAD_LV_AUDIT);
							if ((oALSCursor != null) && (oALSCursor.getCount() > 0))
							{
								// intAuditCount is replaced by the row count of the list query, so
								// the branches below see the real number of schedules. If that
								// list is empty, the count of 1 from the count query stands.
								intAuditCount = oALSCursor.getCount();
								oALSCursor.moveToFirst();
								int intALSIdColumn = oALSCursor.getColumnIndex("inno_auditlocationscheduleid");
								if (intALSIdColumn != -1)
								{
									if (oAsyncTask.isCancelled() || mblnStopLookup)
									{
										return false;
									}
									if (oALSCursor.isNull(intALSIdColumn) == false)
									{
										oALSId = UUID.fromString(oALSCursor.getString(intALSIdColumn));
									}
								}
							}
						} finally
						{
							if (oALSCursor != null)
							{
								oALSCursor.close();
							}
						}
						
						// The schedule is only begun when an id was read. A null or empty id falls
						// through to the pick result below.
						if (!cApplicationData.IsEmptyUUID(oALSId))
						{
							eAppLoginModeEnumerator oLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
							if ((oLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY) || (oLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY))
							{
								getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
							}
							return mBeginAuditALS_InBackground(cAuditlocationscheduleItem.Load(oALSId, getApplicationContext()), false);
						}
					} else if (intAdhocCount == 1)
					{
						// a single ad hoc questionset is begun straight away
						if (moSitesListAdapter != null)
						{
							return mBeginAuditAdhoc_InBackground((cQuestionset) moSitesListAdapter.getAdhocQuestionSets().get(0), null);
						}
					}
					
					// menumAuditBeginResult is UNKNOWN here unless another call changed it, so in
					// most cases these photos are not prepared on this path.
					if ((menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW) || (menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING))
					{
						oApplicationData.PrepareQuestionSetPhotosForEditing(getApplicationContext());
					}
					
					if (menumAuditBeginResult != cAuditSessionWrapper.eAuditBeginResult.ERROR)
					{
						eAppLoginModeEnumerator oLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
						if ((oLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY) || (oLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY))
						{
							getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
						}
						// otherwise the user picks from the list
						if ((intTotalCount == 0) && !mblnIsAuditButtonEnabled)
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
						} else if (intAuditCount > 0)
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PICK_ALS;
						} else
						{
							menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PICK_ADHOC;
						}
						return true;
					}
					return false;
				} catch (Exception oError)
				{
					// Exceptions inside the begin-audit step are logged under their own label and
					// end the task with false; the outer handler never sees them.
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BackgroundTaskDoWork:kACTION_BEGIN_AUDIT", getApplicationContext(), oError);
					return false;
				}
			}
				
			// begin the selected schedule
			case kACTION_BEGIN_AUDIT_ALS:
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				// Assumes moSelectedALS was set before this action is queued. A null value throws
				// and is logged by the outer catch.
				return mBeginAuditALS_InBackground(cAuditlocationscheduleItem.Load(moSelectedALS.Auditlocationscheduleid, getApplicationContext()), moSelectedALS.DoPreviousQsr);
				
			// begin the selected ad hoc questionset
			case kACTION_BEGIN_AUDIT_ADHOC:
			{
				menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;
				cQuestionset oQuestionset = cQuestionset.Load(moSelectedAdhoc.getQuestionsetid(), getApplicationContext());
				// An ad hoc audit begun from a schedule keeps that schedule as its target. The
				// selection is then cleared so it is not reused.
				UUID oTargetAlsId = (moSelectedALS != null) ? moSelectedALS.Auditlocationscheduleid : null;
				moSelectedALS = null;
				return mBeginAuditAdhoc_InBackground(oQuestionset, oTargetAlsId);
			}
				
			// logout
			case kACTION_LOGOFF:
				mblnIsUsingDatabase = false;
				clearSelectedSite();
				cApplicationData.sharedApplicationData(this.getApplicationContext()).logout(this.getApplicationContext(), moLocation, false);
				cSyncAdaptor.showCloudNotificationFromApp(this);
				break;
				
			default:
				// Actions not handled here go to the base activity. The finally block still clears
				// the flag afterwards.
				return super.BackgroundTaskDoWork(intAction, oAsyncTask);
			}
			
			return true;
		} catch (Exception oError)
		{
			cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "BackgroundTaskDoWork", getApplicationContext(), oError);
			return false;
		} finally
		{
			// The flag is always cleared, on success, on an early false and on an exception.
			mblnIsUsingDatabase = false;
		}
	}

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

                case kACTION_LOG_TAG_ISSUE:
                    if (blnSuccess) {
                        if (mIsOnTV()) {
                            this.moSelectedAdhoc = null;
                            this.moSelectedALS = null;
                            mShowLV();
                        } else {
                            boolean canProceedWithOpening = true;
                            if (isRequestGpsRefreshNeeded()) {
                                mShowPopOver(POPOVER_LOCATION_REFRESH, intAction);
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

                case kACTION_LOAD_LV_HP: // high priority tasks loaded
                case kACTION_LOAD_LV_TASKS: // tasks loaded
                case kACTION_LOAD_LV_AUDIT: // schedules loaded
                case kACTION_LOAD_LV_ADHOC: // adhoc tasks loaded
                    if (blnSuccess) {

                        // An HP-mode load that left no high priority tasks ends the screen with
                        // RESULT_OK instead of showing an empty list; the count is checked before
                        // the list is read.
                        if ((intAction == kACTION_LOAD_LV_HP)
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
                                if (intAction == kACTION_LOAD_LV_HP) {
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
                                    if (intAction == kACTION_LOAD_LV_TASKS) {
                                        requestedTabType = cLVFragment.eTabTypeEnumerator.kTASKS;
                                        arrLVItems = marrLV_Tasks;
                                        marrLV_Tasks = null;
                                    } else if (intAction == kACTION_LOAD_LV_AUDIT) {
                                        requestedTabType = cLVFragment.eTabTypeEnumerator.kAUDITS;
                                        arrLVItems = marrLV_Audit;
                                        marrLV_Audit = null;
                                    } else if (intAction == kACTION_LOAD_LV_ADHOC) {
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
                                            StartBackgroundTask(kACTION_LOAD_LV_TASKS_CHILDREN, "Loading Level Filtered Tasks");
                                        } else {
                                            StartBackgroundTask(kACTION_LOAD_LV_AUDIT_CHILDREN, "Loading Level Filtered Schedules");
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

                case kACTION_LOAD_LV_HP_COUNT:
                case kACTION_LOAD_LV_TASKS_COUNT:
                case kACTION_LOAD_LV_AUDIT_COUNT:
                case kACTION_LOAD_LV_ADHOC_COUNT:
                    if (blnSuccess) {

                        // Same as 30: an HP-mode count of zero high priority tasks closes the
                        // screen with RESULT_OK.
                        if ((intAction == kACTION_LOAD_LV_HP_COUNT)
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

                case kACTION_LOAD_LV_TASKS_CHILDREN:    // Level filtered tasks loaded
                case kACTION_LOAD_LV_AUDIT_CHILDREN:    // Level filtered schedules loaded
                    if (blnSuccess) {
                        // Level filtered lists reuse the same holding arrays as the plain lists,
                        // 41 for tasks and 51 for schedules, and take them once by clearing them.
                        if (intAction == kACTION_LOAD_LV_TASKS_CHILDREN) {
                            arrLVItems = marrLV_Tasks;
                            marrLV_Tasks = null;
                            requestedTabType = cLVFragment.eTabTypeEnumerator.kTASKS;
                        } else if (intAction == kACTION_LOAD_LV_AUDIT_CHILDREN) {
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

                case kACTION_TAG_SCANNING: // Scanned location

                    if (blnSuccess) {
                        if (mIsOnTV()) {
                            this.moSelectedAdhoc = null;
                            this.moSelectedALS = null;
                            // The sites adapter is created on first use, since a scan can arrive
                            // before the sites list was ever shown.
                            if (moSitesListAdapter == null) {
                                moCreateSitesListAdapter();
                            }
                            ShowActivityIndicatorAndLockUI(kACTION_TAG_SCANNING, true, "Loading Sites");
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
                                                            ShowActivityIndicatorAndLockUI(kACTION_TAG_SCANNING, false, "");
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
                                ShowActivityIndicatorAndLockUI(kACTION_TAG_SCANNING, false, "");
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

                case kACTION_DELETE_TAG: // Tag deleted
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

                case kACTION_APPLY_UPDATES:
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

                case kACTION_LOGOFF:
                    if (blnSuccess) {
                        // Result code 2 tells the calling screen that this action completed, not
                        // that the user just backed out.
                        setResult(kRESULT_LOGOUT);
                        finish();
                    } else {
                        if (!TextUtils.isEmpty(mstrErrorMessage)) {
                            cApplicationData.ShowToast(getApplicationContext(), mstrErrorMessage);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), getString(R.string.error_toast));
                        }
                    }

                    break;

                case kACTION_BEGIN_AUDIT: // Audit session begun
                case kACTION_BEGIN_AUDIT_ALS:
                case kACTION_BEGIN_AUDIT_ADHOC:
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

                                startActivityForResult(goToQuestionSetRecycler, kACTIVITY_QUESTIONSET);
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
								startActivityForResult(go_to_qsresultslist, kACTIVITY_QUESTIONSETRESULTSLIST);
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
                                mShowPopOver(POPOVER_LOCATION_REFRESH, intAction);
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

    public void mLoadDataForLocation(UUID locId, boolean fromDraftPopup) throws Exception {
        // Use the given location if not null, otherwise fall back to the scanned location
        if (locId == null) {
            // A null id falls back to the scanned tag's location; if there is neither, nothing
            // happens.
            if (moScannedLocation != null)
                locId = moScannedLocation.getLocationid();
        }

        if (locId == null)
            return;

        // The current site is reset before loading so it does not keep the previous session's
        // site.
        moCurrentSite = null;
        cSite oSite = cSite.Load(locId, this.getApplicationContext());

        cAuditSessionWrapper sessionData = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
        sessionData.setSelectedLocation(oSite);

        // clear any existing breadcrumb history as we are starting a new session
        if(null != marrBreadcrumb)
        {
            marrBreadcrumb.clear();
            moBreadcrumbAdapter.notifyDataSetChanged();
        }

        // Flag that the chosen draft should be found and opened
        if (fromDraftPopup)
            mFindDraftItem = true;

        // Action 500 starts the audit in the background and shows the "Beginning Audit" loader.
        this.StartBackgroundTask(kACTION_BEGIN_AUDIT, "Beginning Audit");

    }
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strDescription) {
        // Only these action codes drive the shared loader overlay; any other code returns at once
        // and leaves its visibility as it is. A new background action needs its code added both
        // here and to the title chain below.
        if (intAction != kACTION_LOAD_LV_HP &&
                intAction != kACTION_LOAD_LV_TASKS &&
                intAction != kACTION_LOAD_LV_AUDIT &&
                intAction != kACTION_LOAD_LV_ADHOC &&
                intAction != kACTION_APPLY_UPDATES &&
                intAction != kACTION_LOG_TAG_ISSUE &&
                intAction != kACTION_TAG_SCANNING &&
                intAction != kACTION_LOGOFF &&
                intAction != kACTION_BEGIN_AUDIT &&
                intAction != kACTION_BEGIN_AUDIT_ALS &&
                intAction != kACTION_BEGIN_AUDIT_ADHOC&&
                intAction != cSitesListAdapter.kEXECUTING_BACKGROUND_TASKS)
            return;

        LinearLayout lytLoader;
        TextView txtProgressTitle;
        try {
            String strTitle = "";
            lytLoader = findViewById(R.id.activity_indicator);
            txtProgressTitle = findViewById(R.id.progressTitle);

            // Each code maps to a fixed title, and the strDescription argument is never used. A
            // code that passes the filter but has no branch here would show an empty title.
            if (intAction == kACTION_LOAD_LV_HP)
                strTitle = "Loading HP Tasks";
            else if (intAction == kACTION_LOAD_LV_TASKS)
                strTitle = "Loading Tasks";
            else if (intAction == kACTION_LOAD_LV_AUDIT)
                strTitle = "Loading Audits";
            else if (intAction == kACTION_LOAD_LV_ADHOC)
                strTitle = "Loading AdHoc Question Sets";
            else if (intAction == kACTION_APPLY_UPDATES)
                strTitle = "Applying Sync Updates To Database";
            else if (intAction == kACTION_LOG_TAG_ISSUE)//Tag Issues
                strTitle = "Logging Tag Issue";
            else if (intAction == kACTION_LOGOFF)
                strTitle = "Performing Post Log Off Actions";
            else if (intAction == kACTION_TAG_SCANNING)
                strTitle = "Processing Scanned Tag";
            else if (intAction == kACTION_BEGIN_AUDIT)
                strTitle = "Beginning Audit";
            else if (intAction == kACTION_BEGIN_AUDIT_ALS)
                strTitle = "Beginning Audit Location Schedule";
            else if (intAction == kACTION_BEGIN_AUDIT_ADHOC)
                strTitle = "Beginning AdHoc Audit";
            else if(intAction == cSitesListAdapter.kEXECUTING_BACKGROUND_TASKS)
                strTitle = "Loading Sites";


            txtProgressTitle.setText(strTitle);
            if (blnLock == true) {
                lytLoader.setVisibility(View.VISIBLE);
            } else {
                lytLoader.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            return;
        }
    }

    private void mOpenItemLV(Object oItem, boolean blnStart) throws Exception {
        if (oItem == null)
            return;
        if (oItem instanceof cTaskItem) {
            mOpenHelpdeskTask((cTaskItem) oItem);
        } else if (oItem instanceof  cALSDisplayItem ) {
            mOpenALS((cALSDisplayItem) oItem, blnStart);
        } else if (oItem instanceof cAdhocItem) {
            // An adhoc item opened directly has no schedule behind it, so any earlier schedule
            // selection is cleared.
            moSelectedALS = null;
            mOpenAdhoc((cAdhocItem) oItem);
        }
    }


    private void mOpenHelpdeskTask(cTaskItem oItem) throws Exception {

        cApplicationData oAppData = cApplicationData.sharedApplicationData(this.getApplicationContext());

        // The task cannot be opened while the sync agent is applying updates. A high priority task
        // is also blocked while high priority updates are being applied.
        if ((cSyncAdaptor.getIsApplyingUpdates() != false || (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && cSyncAdaptor.getIsApplyingUpdatesHP() != false))) {
            cApplicationData.ShowToast(this.getApplicationContext(), R.string.sync_agent_busy_message);
            return;
        }

        // If the busy check above returned early, this condition is already true, so it only
        // guards against the sync state changing in between.
        if (cSyncAdaptor.getIsApplyingUpdates() == false || (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && cSyncAdaptor.getIsApplyingUpdatesHP() == false)) {
            cAuditSessionWrapper auditScheduleData = oAppData.getCurrentAuditSession(this.getApplicationContext());
            // Opening a high priority task from a normal session first switches to a high priority
            // session, then reloads it so the task ids are written to that new session.
            if (oItem.Priority == cTaskItem.ePrioritycodeEnumerator.HIGH && auditScheduleData.IsHighPriority != true) {
                this.getApplicationData().addHighPrioritySession(this.getApplicationContext());
                auditScheduleData = oAppData.getCurrentAuditSession(this.getApplicationContext());
            }

            auditScheduleData.CurrentTaskId = oItem.Id;
            auditScheduleData.CurrentTaskType = oItem.TaskType;
            // Save the current session ids before opening the task
            oAppData.saveCurrentSessionIds(this.getApplicationContext());

            moUpdatedTaskId = oItem.Id;
            moViewedTaskId = oItem.Id;
            //Open 'Task Update' page:
            final Intent oUpdateTask = new Intent(this.getApplicationContext(), FrmUpdateTaskActivity.class);

            if (null != moScannedLocation) {
                oUpdateTask.putExtra("scanned_location_id", moScannedLocation.getLocationid().toString());
            }

            // Result code 200 identifies the task update page when its result comes back.
            this.startActivityForResult(oUpdateTask, kACTIVITY_UPDATETASK);

            // The list is stopped and unloaded after launching; it is reloaded when the activity
            // resumes.
            mStopSearchAndUnloadDataLV(true);
        }
    }

    private void mOpenALS(final cALSDisplayItem oItem, boolean blnRedo) throws Exception {
        // Schedules whose name starts with "Sample" always go through the audit or access denied
        // paths, even in edit mode.
        if (oItem.Name.startsWith("Sample") != true && this.getApplicationData().isALSEditMode() == true) {
            Intent oEditALS = new Intent(this, FrmAddAuditScheduleActivity.class);

            // If no team is selected, a warning toast is shown but the editor still opens without
            // a team id.
            if (this.mHasSelectedTeam() == true) {
                oEditALS.putExtra("teamid", this.mGetSelectedTeamId().toString());
            } else {
                cApplicationData.ShowToast(this.getApplicationContext(), this.getString(R.string.no_team_selected));
            }

            // Uses the selected site's name when there is one, otherwise the item's own path.
            if (this.mHasSelectedSite() == true) {
                oEditALS.putExtra("auditlocationname", this.mGetSelectedSite().Name);
            } else {
                oEditALS.putExtra("auditlocationname", oItem.Path);
            }

            oEditALS.putExtra("auditlocationscheduleid", oItem.Auditlocationscheduleid.toString());

            if (cSyncAdaptor.getIsApplyingUpdates() != true) {
                // Result code 303 identifies the schedule editor when its result comes back.
                this.startActivityForResult(oEditALS, kACTIVITY_EDIT_AUDIT);
            }
            else // Cannot Edit Schedule whilst syncing
            {
                cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
            }
        } else if (this.getApplicationData().isAccessDeniedMode() == true) {
            this.LoadAccessDeniedQs(oItem);
        }
        else if (cSyncAdaptor.getIsApplyingUpdates() != true) {

            moSelectedALS = oItem;
            // The redo flag is stored on the item so the background task for action 501 can read
            // it together with the selection.
            moSelectedALS.DoPreviousQsr = blnRedo;
            this.StartBackgroundTask(kACTION_BEGIN_AUDIT_ALS, "Beginning Audit Location Schedule");
        } else {
            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
        }
    }

    private boolean isRequestGpsRefreshNeeded() throws Exception {
        boolean requestRefresh = false;

        int geoFencingMode = cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext());
        cSite selectedSite = mGetSelectedSite();

        // A refresh is only considered when proof of presence is on for the user and the selected
        // site has coordinates. A coordinate whose text is "0" counts as unset, so a site at lat 0
        // or long 0 never triggers a refresh.
        if (getApplicationData().getIsUserProofOfPresence() &&
                selectedSite != null &&
                selectedSite.Long != null &&
                selectedSite.Lat != null &&
                !selectedSite.Long.toString().equals("0") &&

                !selectedSite.Lat.toString().equals("0") &&
                !skipRequestGpsRefresh)
        {
            // Mode 3 always asks for a refresh. Mode 2 asks only when no tag has been scanned,
            // when the tag belongs to another location, or when the tag is at this site but has a
            // tag issue. Any other mode never asks.
            if (geoFencingMode == 3) {
                // always refresh
                requestRefresh = true;
            } else if (moScannedLocation != null &&
                    moScannedLocation.getLocationid().equals(selectedSite.getLocationid()) &&
                    !TextUtils.isEmpty(mstrTagIssueValue) &&
                    geoFencingMode == 2) {
                // tag scanned at the selected site with a tag issue
                requestRefresh = true;
            } else if ((moScannedLocation == null && geoFencingMode == 2) ||
                    (moScannedLocation != null &&
                            !moScannedLocation.getLocationid().equals(selectedSite.getLocationid())
                            && geoFencingMode == 2)
                    )
                // no tag scanned, or a tag scanned at another location
                requestRefresh = true;
        }

        // Even after a refresh is wanted, a recent fix inside the geofence cancels the request and
        // logs that fix instead. For example, with a radius of 50 a fix 30 m from the site returns
        // false and writes a log, while a fix 80 m away returns true. A missing or expired fix
        // leaves the request as true.
        if(requestRefresh) {
            // A location stored on this activity is preferred over the shared last location.
            Location lastLocation = moLocation != null ? moLocation : aFrmLocationActivity.getLastLocation();
            if(lastLocation != null && !aFrmLocationActivity.IsLastLocationExpired(this.getApplicationContext())){
                // This Location only holds the site coordinates for distanceTo, so its provider
                // name has no effect.
                Location siteLatLng = new Location("dummyprovider");
                siteLatLng.setLatitude(Double.parseDouble(selectedSite.Lat.toString()));
                siteLatLng.setLongitude(Double.parseDouble(selectedSite.Long.toString()));

                double radius = (double)cSyncAgentSettings.getGeoFenceRadius(this.getApplicationContext());

                if((siteLatLng.distanceTo(lastLocation)) > radius) {
                    requestRefresh = true;
                } else {
                    requestRefresh = false;
                    SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator.AUDITEVENT, selectedSite, lastLocation);
                }
            }
        }
        return requestRefresh;
    }

    private void SaveGeoCoordLogForLocAudit(cGeocoordlog.eEventtypeEnumerator eventEnum, cSite orgLocation,Location loc) throws Exception{
        cApplicationData oApp = cApplicationData.sharedApplicationData(this);
        cGeocoordlog newLog = new cGeocoordlog();
        newLog.Eventtype = eventEnum;

        if(loc != null){
            newLog.Lat = BigDecimal.valueOf(loc.getLatitude());
            newLog.Long = BigDecimal.valueOf(loc.getLongitude());
        }

        cMobileDeviceItem oMD = cMobileDeviceItem.getMobileDevice(this.getApplicationContext());
        if (oMD != null) {
            newLog.Mobiledeviceid = oMD.getMobiledeviceid();
        }
        if (oApp.getIsLoggedIn()) {
            newLog.Mobileuserid = oApp.getUserId();
        }
        newLog.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());

        if (null != orgLocation) {
            newLog.Locationid = orgLocation.getLocationid();
        }

        // Link the log to the current audit session once it has been saved
        cAuditSessionWrapper session = oApp.getCurrentAuditSession(this.getApplicationContext());
        // Only a saved session has an id to link to; logs written before the session is saved
        // carry no session id.
        if (null != session &&
                session.isSaved()) {
            newLog.Auditsessionid = session.getAuditsessionid();
        }

        newLog.Save(this.getApplicationContext());

    }

    private void LoadAccessDeniedQs(cALSDisplayItem oItem) throws Exception {

        cApplicationData.ShowToast(this.getApplicationContext(), "Loading Access Denied Question Set");

        menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.UNKNOWN;

        Cursor oCursor = null;

        try {
            oCursor = cDatabaseManager.getInstance().query("query_accessdeniedqs", null, null, null, null, this.getApplicationContext());
            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                cAdhocItem oAdhoc = new cAdhocItem(oCursor);

                // A null item keeps whatever schedule was already selected.
                if (null != oItem) {
                    moSelectedALS = oItem;
                }

                try {
                    // The column may be absent or null, and any read error is caught, so the flag
                    // falls back to false in every case except an exact match with the setting
                    // value.
                    if (-1 != oCursor.getColumnIndex(kNAME_ACCESS_DENIED_SAM_SETTING)
                            && !oCursor.isNull(oCursor.getColumnIndexOrThrow(kNAME_ACCESS_DENIED_SAM_SETTING))) {
                        moAccessDeniedAffectsSAMCount =
                                (oCursor.getInt(oCursor.getColumnIndexOrThrow(kNAME_ACCESS_DENIED_SAM_SETTING)) == kVALUE_ACCESS_DENIED_SAM_SETTING);
                    } else {
                        moAccessDeniedAffectsSAMCount = false;
                    }
                } catch (Exception ex) {
                    moAccessDeniedAffectsSAMCount = false;
                }

                // Only the first row of the query is used. Finding no rows does nothing, and outer
                // failures are swallowed so opening an item never fails here. The cursor is closed
                // in all cases.
                this.mOpenAdhoc(oAdhoc);
            }
        } catch (Exception ex) {
            //If something went wrong getting this then nothing is to be done, just move on.
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    private void mOpenAdhoc(cAdhocItem oItem) throws Exception {
        if (cSyncAdaptor.getIsApplyingUpdates() != true) {
            moSelectedAdhoc = oItem;
            this.StartBackgroundTask(kACTION_BEGIN_AUDIT_ADHOC, "Beginning AdHoc Question Set");
        } else {
            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
        }
    }

    /*
    Checks if the HP tasks tab needs to be displayed, and recreates all visible tabs if it does not match the current state
     */
    private boolean mSetupLVTabs_CheckHP() throws Exception {

        boolean blnHasHPTabs = false;
        // The high priority tab is shown when help desk is allowed and either the activity is in
        // high priority mode, or there are high priority tasks and the current session is unsaved.
        if (this.getApplicationData().getIsHelpDeskAllowed() == true &&
                (mblnHighPriorityMode == true || mintHighPriorityTaskCount > 0) &&
                (mblnHighPriorityMode == true || this.getApplicationData().getCurrentAuditSession(this.getApplicationContext()).isSaved() == false))
            blnHasHPTabs = true;

        // Tabs are rebuilt only when the wanted state differs from whether the adapter has a high
        // priority tab. A null adapter counts as having none.
        boolean blnCountChanged = blnHasHPTabs != (mLVAdapter != null && mLVAdapter.getTabPosition(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY) > -1);

        if (blnCountChanged) {
            // The list is cleared before the tabs are rebuilt, so no fragment keeps data from the
            // old tab layout.
            mStopSearchAndUnloadDataLV(true); // clear current lv list
            mSetupLVTabs();
            return true;
        }
        return false;
    }

    private void mSetTabManuallySelected(boolean b) {
        mblnLvTabManuallySelected = b;
    }

    //==============================================================================================
    /**
     * Build the LV tabs for the current team and permissions, keeping the current tab selected where possible.
     * @throws Exception In the event of an error
     */
    private void mSetupLVTabs() throws Exception
    {
        // With a session but no selected team, only the tasks tab can appear (tasks stay on,
        // sample audits stay off); without any session, the audit and adhoc tabs are allowed
        // instead.
        boolean bShowTasks = true;
        boolean bShowSampleAudits = false;

        // Determine the current tab type
        final cLVFragment.eTabTypeEnumerator enumCurrentTabType= mGetTabTypeLV();

        // Get the application data, and bail out if we can't get it
        cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
        // Without application data the existing adapter and tabs are left exactly as they were.
        if (oAppData == null)
            return;

        // Calculate how many tabs we are to display and establish the adapter
        final ArrayList<cLVFragment.eTabTypeEnumerator> enumTabTypes = new ArrayList<>();

        cAuditSessionWrapper oAuditSession = oAppData.getCurrentAuditSession(getApplicationContext());
        if (oAuditSession != null) {
            cTeam oTeam = oAuditSession.getSelectedTeam(getApplicationContext());
            if (oTeam != null) {
                // Helpdesk teams get tasks only, audit teams get sample audits only, and every
                // other team type keeps tasks on and also gets sample audits.
                switch (oTeam.Teamtype) {
                    case SERVICETRACHELPDESK:
                        bShowTasks = true;
                        break;
                    case SERVICETRACAUDIT:
                        bShowTasks = false;
                        bShowSampleAudits = true;
                        break;
                    default:
                        bShowSampleAudits = true;
                        break;
                }
            }
        } else {
            bShowSampleAudits = true;
        }

        if (oAppData.getIsHelpDeskAllowed()) {
            // The high priority tab shows in high priority mode, or when there are high priority
            // tasks and the current session has not been saved; in high priority mode it is the
            // only tab that can be added.
            if ((this.mblnHighPriorityMode || (mintHighPriorityTaskCount > 0)) &&
                    (this.mblnHighPriorityMode || !oAppData.getCurrentAuditSession(getApplicationContext()).isSaved())) {
                enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY);
            }
        }

        // The tasks tab needs helpdesk permission, an unsaved current session and a team type that
        // shows tasks.
        if (!this.mblnHighPriorityMode){
            if (oAppData.getIsHelpDeskAllowed()
                    && (oAppData.getCurrentAuditSession(getApplicationContext()) != null)
                    && !oAppData.getCurrentAuditSession(getApplicationContext()).isSaved()
                    && bShowTasks)
                enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kTASKS);
        }

        if (!this.mblnHighPriorityMode){
            if (oAppData.getIsAuditAllowed()) {
                if (bShowSampleAudits) {
                    enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kAUDITS);
                }
            }
        }

        if (!this.mblnHighPriorityMode) {
            if (oAppData.getIsAdhocAllowed()) {
                if (bShowSampleAudits) {
                    enumTabTypes.add(cLVFragment.eTabTypeEnumerator.kADHOC);
                }
            }
        }

        // Tab order follows the order in which types were added: high priority, tasks, audits,
        // adhoc.
        mLVAdapter = new cLVPagerAdapter(getSupportFragmentManager(), enumTabTypes);
        mViewPager = findViewById(R.id.viewpager);
        // The listener is removed before the new adapter is attached and added back afterwards, so
        // it is registered once however often the tabs are rebuilt and does not react to the
        // adapter swap.
        mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager.setAdapter(mLVAdapter);

        mTabLayout = findViewById(R.id.tablayout);
        // Set the page result count for all the available tabs to zero which is the default value
        for (cLVFragment.eTabTypeEnumerator oEnumerator : enumTabTypes) {
            // Counts are reset before the tab layout is bound, so every tab title starts from a
            // count of zero.
            mLVAdapter.setPageResultCount(this, oEnumerator, 0);
        }
        mTabLayout.setupWithViewPager(mViewPager);

        // Set the page change listener for the view pager
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        // Select the tab we were previously on if possible as the tabs will have changed as we
        // have loaded data above
        if (enumCurrentTabType != null) {
            try
            {
                // The previous tab is reselected only if it still exists in the new tab set; a tab
                // type that is no longer offered leaves the pager on whatever page the new adapter
                // shows first. Any failure here is ignored so that the rebuild itself still counts
                // as done.
                if (mViewPager != null && mLVAdapter != null && (mLVAdapter.getTabs() != null) && mLVAdapter.getTabs().contains(enumCurrentTabType)) {
                    if (mGetTabTypeLV() != enumCurrentTabType)
                        SelectLvTab(enumCurrentTabType, false);
                }
            } catch (Exception oEx) {
            }
        }
    }

    private void mUpdateTabTitles() {
        if (mTabLayout != null) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                // This assumes the tab layout and the adapter have the same number of pages,
                // because titles are taken from the adapter by position.
                tab.setText(mLVAdapter.getPageTitle(i));
            }
        }
    }


    /**
     * Returns the internal paths of all ancestors, root first, without the location itself; an
     * unknown or null id gives an empty list.
     */
    private ArrayList<String> mGetSiteParentInternalPaths(Context oContext, UUID oLocationId) throws Exception {
        /**
         * Function to get internal paths for all the selected site's parents
         * @param oContext the context used to load the locations
         * @param oLocationId is the location GUID we are checking for
         * @ returns the list object with internal paths of the parents
         */

        ArrayList<String> mstrInternalPath = new ArrayList<>();
        cLocation oLoc;

        // If no location id, bail out
        if (oLocationId == null)
            return mstrInternalPath;

        // Load the location for the specified location id
        oLoc = cLocation.Load(oLocationId, oContext);
        if (oLoc == null)
            return mstrInternalPath;
        // The walk stops at a null parent, at the empty UUID, or at a parent that cannot be
        // loaded. For a chain Root > Area > Site starting at Site, Area is added first and Root is
        // then inserted in front of it, giving [Root path, Area path].
        while (oLoc != null && oLoc.Parent != null && !oLoc.Parent.equals(aDatabaseTable.kEMPTY_UUID)) {
            oLoc = cLocation.Load(oLoc.Parent, oContext);
            if (oLoc != null) {
                mstrInternalPath.add(0, oLoc.Internalpath);
            }
        }
        return mstrInternalPath;
    }

    public int GetSampleAuditPeriodCount(Context oContext, String strLocID, String aTeamID, boolean bCompleted)
    {
        /**
         * Function to get the number of sample audit periods that haven't been done or completed.
         * @param oContext the context used for the query
         * @param strLocID is the internal path of the location we are checking for
         * @param aTeamID is the selected team's id
         * @param bCompleted variable to determine whether to count the completed sample audit periods
         * @ returns the int count
         */

        int intSAPCount = 0;
        Cursor oCursor = null;
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        // A null selection leaves the query unqualified, so periods are counted whatever their
        // completion state.
        String mstrCompleted = null;//no sample audit status qualifier by default

        //don't waste time
        if(TextUtils.isEmpty(strLocID))
            return intSAPCount;

        //don't waste time
        if(TextUtils.isEmpty(aTeamID))
            return intSAPCount;

        try
        {
            //qualify the query for completed sample audit periods when asked to
            if(bCompleted)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();
            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID.toString());

            // Selection arguments are positional: location path, then team id, then every ancestor
            // path of the current site. The same order is built in all three sample audit queries.
            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            // Run the query
            oCursor = oDbManager.query("query_sampleauditperiod_count", null, mstrCompleted, asSelectionArgs, null, oContext);
            // No rows gives 0, and the counter path and single session flag keep their previous
            // values.
            if ((oCursor == null) || (oCursor.getCount() == 0)) {
                return 0;
            }
            // Only the first row is read. Besides returning the sum, it records which level the
            // count came from and whether that period must be done in a single session, and both
            // are used later by the reminder popup and the counter badge.
            oCursor.moveToNext();
            intSAPCount = oCursor.getInt(oCursor.getColumnIndex("SUM(result)"));
            mstrCounterParentInternalPath = oCursor.getString(oCursor.getColumnIndex("inno_internalpath"));
            mstrDoSampleAuditsInSingleSession = cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.getByEnumID(oCursor.getInt(oCursor.getColumnIndex("inno_sampleauditbehaviour"))).equals(cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.PERFORM_WITHIN_SINGLE_AUDIT_SESSION);
            oCursor.close();
            return intSAPCount;
        }
        catch (Exception oEx)
        {
            // On any failure the count gathered so far is returned, which is 0 unless the sum was
            // already read.
            if(oCursor != null)
                oCursor.close();
            return intSAPCount;
        }
        finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    public String GetSampleAuditPeriods(Context oContext, String strLocID, String aTeamID, boolean mstrCompletedVal) {
        //Build a text listing of the sample audit periods for the location and team
        String mstrCompleted = null;
        StringBuilder mstrSampleAuditPeriods = new StringBuilder();
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        Cursor mobjCursor = null;


        //don't waste time
        if (TextUtils.isEmpty(strLocID))
            return mstrSampleAuditPeriods.toString();

        //don't waste time
        if (TextUtils.isEmpty(aTeamID))
            return mstrSampleAuditPeriods.toString();


        try {

            if (mstrCompletedVal)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();

            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID.toString());

            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            // Run the query
            mobjCursor = oDbManager.query("query_sampleauditperiod", null, mstrCompleted, asSelectionArgs, null, oContext);
            if ((mobjCursor == null) || (mobjCursor.getCount() == 0)) {

                return mstrSampleAuditPeriods.toString();
            }

            //get the index columns of the database
            int intSampleAuditPeriodName = mobjCursor.getColumnIndex("inno_name");
            int intEndDate = mobjCursor.getColumnIndex("inno_enddate");
            int intTargetAuditCount = mobjCursor.getColumnIndex("inno_targetauditcount");
            int intAuditCount = mobjCursor.getColumnIndex("inno_auditcount");

            // Due dates are shown in the device locale as day-month-two digit year and 24 hour
            // time.
            SimpleDateFormat sdfToDate = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
            //setup table headers
            if (mstrCompletedVal)
                mstrSampleAuditPeriods.append("Sample Audits Completed");
            else
                mstrSampleAuditPeriods.append("Sample Audits Remaining");
            mstrSampleAuditPeriods.append("\n");
            mstrSampleAuditPeriods.append("\n");

            mobjCursor.moveToFirst();
            while (!mobjCursor.isAfterLast()) {
                // Each period becomes a block of its name, "done out of target completed" and its
                // due date, separated by blank lines under a two line header.
                String strEndDate = sdfToDate.format(aDatabaseTable.mStringToDate(mobjCursor.getString(intEndDate)));
                //loop through all the sample audits and append them to the table
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append(mobjCursor.getString(intSampleAuditPeriodName));
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append(mobjCursor.getInt(intAuditCount));
                mstrSampleAuditPeriods.append(" out of ").append(mobjCursor.getInt(intTargetAuditCount));
                mstrSampleAuditPeriods.append(" completed");
                mstrSampleAuditPeriods.append("\n");
                mstrSampleAuditPeriods.append("Due: ").append( strEndDate);
                mstrSampleAuditPeriods.append("\n");
                mobjCursor.moveToNext();
            }
            //close the cursor to avoid memory leak
            mobjCursor.close();


            return mstrSampleAuditPeriods.toString();
        } catch (Exception oEx) {
            if(mobjCursor != null)
                mobjCursor.close();
            return mstrSampleAuditPeriods.toString();
        }
        finally {
            if (mobjCursor != null) {
                mobjCursor.close();
            }
        }
    }

    //method to get the sum total of audits done and the targeted audits
    public String[] GetSampleAuditsDoneAndTarget(Context oContext, String strLocID, String aTeamID, boolean mstrCompletedVal)
    {
        /**
         * Function to get the sum total of audit counts and their targets in order to determine if the sample audit sessions have requirements that can be accumulated
         * @param oContext the context used for the query
         * @param strLocID is the internal path of the location we are checking for
         * @param aTeamID is the selected team's id
         * @param mstrCompletedVal variable to determine whether to get the completed sample audit periods
         * @ returns the string[5] array: done, target, names, completion message, single session message
         */

        String mstrCompleted = null;
        ArrayList<String> listSelectionArgs;
        String[] asSelectionArgs;
        cDatabaseManager oDbManager;
        Cursor mobjCursor = null;

        //don't waste time
        if(TextUtils.isEmpty(strLocID))
            return null;

        //don't waste time
        if(TextUtils.isEmpty(aTeamID))
            return null;

        //variables for matching current values and those of the database
        int intAuditCount = 0 , intAuditTarget= 0, intAuditCountExtraSession = 0, intAuditTargetExtraSession= 0;
        // The result is null when the path or team is empty or when no rows are found; otherwise
        // it is a five element array.
        boolean mstrSingleSessionSampleAudit = false;
        String[] mArrayRequirements = null;
        String strSampleAuditNames = "";

        try
        {

            if(mstrCompletedVal)
                mstrCompleted = getString(R.string.CheckForCompleted);

            // Get a database manager to handle things, and set up the arguments we need for the query
            oDbManager = cDatabaseManager.getInstance();

            listSelectionArgs = new ArrayList<>();
            listSelectionArgs.add(strLocID);
            listSelectionArgs.add(aTeamID);

            if (UUIDCurrentLocId != null) {
                ArrayList<String> mstrInternalPath = mGetSiteParentInternalPaths(oContext, UUIDCurrentLocId);
                if (mstrInternalPath != null && mstrInternalPath.size() > 0) {
                    listSelectionArgs.addAll(mstrInternalPath);
                }
            }
            asSelectionArgs = listSelectionArgs.toArray(new String[listSelectionArgs.size()]);

            //run the query
            mobjCursor = oDbManager.query("query_sampleauditperiod",null, mstrCompleted, asSelectionArgs, null, oContext);
            //if empty or null
            if ((mobjCursor == null) || (mobjCursor.getCount() == 0))
            {

                return null;
            }

            int intAuditCountIndex = mobjCursor.getColumnIndex("inno_targetauditcount");
            int intAuditsIndex = mobjCursor.getColumnIndex("inno_auditcount");
            int inno_sampleauditindex = mobjCursor.getColumnIndex("inno_name");
            // Layout: [0] summed done count, [1] summed target, [2] comma separated names, [3]
            // completion message, [4] single session message. [4] stays null unless some single
            // session period already has audits. For example, single session rows "A" at 2 of 5
            // and "B" at 3 of 3 give "5", "8", "A, B", and the at least one completed message.
            mArrayRequirements = new String[5];
            mArrayRequirements[3] = getString(R.string.todo_samps_nonecompleted);
            //for every matched sample audit
            mobjCursor.moveToFirst();
            do
            {
                mstrSingleSessionSampleAudit = cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.getByEnumID(mobjCursor.getInt(mobjCursor.getColumnIndex("inno_sampleauditbehaviour")))
                        .equals(cSampleAuditPeriod.eSampleAuditBehaviourEnumerator.PERFORM_WITHIN_SINGLE_AUDIT_SESSION);

                intAuditCountExtraSession = mobjCursor.getInt(intAuditsIndex);//current count of the sample audit done
                intAuditTargetExtraSession = mobjCursor.getInt(intAuditCountIndex);//target required for the current sample audit

                //if at least one has reached its target, replace the " none completed" message with the " at least one completed" message
                if(intAuditCountExtraSession>=intAuditTargetExtraSession)
                {
                    mArrayRequirements[3] = getString(R.string.todo_samps_atleastonecompleted);
                }
                //if sample audit behaviour is set to single sample audit session and at least one sample audit is being saved
                if(mstrSingleSessionSampleAudit && mobjCursor.getInt(intAuditsIndex)>0)
                {
                    mArrayRequirements[4] = getString(R.string.todo_samps_singlesessionsampbeingsaved);
                    //sum up the number of audits done
                    intAuditCount = intAuditCount + intAuditCountExtraSession;
                    //sum up the audit targets
                    intAuditTarget = intAuditTarget + intAuditTargetExtraSession;
                    //concatenate names of the needed extra session to be done
                    if(TextUtils.isEmpty(strSampleAuditNames))//first entry
                        strSampleAuditNames = mobjCursor.getString(inno_sampleauditindex);//get the first name
                    else//other entries
                        strSampleAuditNames = strSampleAuditNames + ", " + mobjCursor.getString(inno_sampleauditindex);//get the other names
                }

            }
            while(mobjCursor.moveToNext());

            //update the first position of the string[] to hold sum audit count done so far
            mArrayRequirements[0] = String.valueOf(intAuditCount);
            //update the second position of the string[] to hold sum audit target for the sample audit tapped
            mArrayRequirements[1] = String.valueOf(intAuditTarget);
            //update the third position of the string[] to hold the names of the sample audits
            mArrayRequirements[2] = strSampleAuditNames;

            //close the cursor to prevent memory leak
            mobjCursor.close();
            return mArrayRequirements;
        }
        catch (Exception oEx)
        {
            if(mobjCursor != null)
                mobjCursor.close();
            // After a failure the partly filled array is returned, so some entries may still be
            // null.
            return mArrayRequirements;
        }
        finally {
            if (mobjCursor != null) {
                mobjCursor.close();
            }
        }
    }//end of GetSampleAuditsDoneAndTarget


    private void mUpdateFloatingActionButton() {
        /**
         * Function that handles updating the floatingActionButton
         */

        try {
            //guard against a missing button
            if(mfabActionButton!=null) {
                if (this.mblnHighPriorityMode)
                    mfabActionButton.hide();
                // hide unless we're on tv or on the audits tab
                else if (!mIsOnTV() && mGetTabTypeLV() != null && (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)) {
                    mfabActionButton.hide();
                } else if (cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) && getApplicationData() != null && getApplicationData().getIsAuditAllowed()) {

                    int mintSamAuditCompletedCount = 0;
                    // if the siteListAdapter is not null
                    if (moSitesListAdapter != null) {
                        //get the selected site's internal path
                        String strParentLevel = "";
                        // The selected site comes first, then the first root site. Either one also
                        // sets the location whose ancestors widen the count queries.
                        if (moSitesListAdapter.getSelectedSite() != null) {
                            strParentLevel = moSitesListAdapter.getSelectedSite().Internalpath;
                            UUIDCurrentLocId = moSitesListAdapter.getSelectedSite().getLocalId();
                        } else if (moSitesListAdapter.mlstRootSites != null && moSitesListAdapter.mlstRootSites.size() > 0) {
                            strParentLevel = moSitesListAdapter.mlstRootSites.get(0).Internalpath;
                            UUIDCurrentLocId = moSitesListAdapter.mlstRootSites.get(0).getLocalId();
                        }

                        //if the site's internal path is the same as the current value, there is nothing to update
                        if (!TextUtils.isEmpty(strParentLevel) && strParentLevel.equals(mstrRootInternalPath))
                            return;
                        else//update the mstrRootInternalPath with the new value from the strParentLevel
                            mstrRootInternalPath = strParentLevel;
                    }
                    //if RootSite is still null or empty
                    if (TextUtils.isEmpty(mstrRootInternalPath)) {
                        // The current site's path is used only when the sites list gave none.
                        if (moCurrentSite != null)
                            mstrRootInternalPath = moCurrentSite.Internalpath;
                    }

                    //if still null or empty, assume tree root to search for sample audits
                    if (TextUtils.isEmpty(mstrRootInternalPath)) {
                        // This fixed path is used as a last fallback so that a query is always
                        // run.
                        mstrRootInternalPath = "000";
                    }

                    if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() != null)
                        mIntSamAuditCount = GetSampleAuditPeriodCount(getApplicationContext(), mstrRootInternalPath, mGetSelectedTeamId().toString(), false);

                    // The count query must run before these calls, because it sets the single
                    // session flag and the counter source path that they read.
                    if (mIntSamAuditCount > 0) {
                        ShowSampleAuditReminderPopup();
                        ShowSampleAuditCounter(String.valueOf(mIntSamAuditCount));
                    } else {
                        if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() != null)
                            mintSamAuditCompletedCount = GetSampleAuditPeriodCount(getApplicationContext(), mstrRootInternalPath, mGetSelectedTeamId().toString(), true);

                        // A tick is shown when nothing remains but at least one period is
                        // complete; with neither, the button is hidden.
                        if (mintSamAuditCompletedCount > 0)
                            ShowSampleAuditCounter(getString(R.string.TickIcon));
                        else
                            mfabActionButton.hide();
                    }
                } else
                    mfabActionButton.hide();
            }

        }
        catch (Exception oEx)
        {
            // All failures are logged and the button is left in whatever state it had reached.
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mUpdateFloatingActionButton", getApplicationContext(), oEx);
        }
    }

    private void ShowSampleAuditReminderPopup() {
        /**
         * Function to trigger the left side bubble sample audit reminder
         */
        if(mstrDoSampleAuditsInSingleSession)
        {
            try
            {
                mShowSampleAuditBubble();
            }
            catch (Exception mobj)
            {
            }
        }
    }

    private void ShowSampleAuditCounter(String mCountValue) {
        /**
         * Function to show a count badge on the sample audit sync FAB button
         * @param mCountValue to show in the object
         */

        int mIntFontColor = 0;
        //check if the count comes from a level above the currently selected one
        if(mstrCounterParentInternalPath!=null && mstrRootInternalPath!=null && !mstrRootInternalPath.equals(mstrCounterParentInternalPath) && mstrRootInternalPath.contains(mstrCounterParentInternalPath)) {
            mIntFontColor = ContextCompat.getColor(getApplicationContext(), R.color.blue_text);
            mfabActionButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        else
        {
            mfabActionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_text)));
            mIntFontColor = Color.WHITE;
        }
        //set bitmap to fab
        mfabActionButton.setImageBitmap(textAsBitmap(mCountValue, 40, mIntFontColor));
        // The shown value is kept on the button's tag so it can be read back later.
        mfabActionButton.setTag(mCountValue);
        //hide and show again to animate the button
        if(!mfabActionButton.isOrWillBeHidden())
            mfabActionButton.hide();
        mfabActionButton.show();

    }// end method ShowSampleAuditCounter

    public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // The baseline is set at the ascent height so glyphs above it are not clipped at the top
        // of the bitmap. Height = ascent + descent; for example, an ascent of -20 and a descent of
        // 5 give a baseline of 20 and a height of 25.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        // An empty string measures 0 wide, and createBitmap throws for a zero width.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    private void mShowProofOfPresenceDialog() {
        cProofOfPresenceDialogFragment dialog = cProofOfPresenceDialogFragment.newInstance(false);
        dialog.show(getSupportFragmentManager(), "ProofOfPresenceDialog");
    }

    private void mSetupMenuItems(Menu oMenu) throws Exception {
        // Action: Sync
        MenuItem sync = oMenu.findItem(R.id.action_sync);
        // The icon drawable is mutated before changing its alpha so that other users of the same
        // drawable keep their own alpha.
        if (!cSyncAdaptor.getIsSyncRunning()) {
            sync.getIcon().mutate().setAlpha(255);
            sync.setEnabled(true);
        } else {
            sync.getIcon().mutate().setAlpha(70);
            sync.setEnabled(false);
        }

        // Action: Logout
        MenuItem logout = oMenu.findItem(R.id.action_logout);
        eAppLoginModeEnumerator eAppLoginMode;
        eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
        switch (eAppLoginMode) {
            case TEAM_TV:
            case TEAM_TIMES_TV:
            case TEAM_LV:
            case TEAM_TIMES_LV:
            case TEAM_TIMES_LV_ONLY:
            case TEAM_LV_ONLY:
                // On team login modes, logout is dimmed and disabled while a session still needs
                // resuming, and it is hidden in high priority mode.
                if (!getApplicationData().needsSessionResume()) {
                    logout.getIcon().mutate().setAlpha(255);
                    logout.setEnabled(true);
                } else {
                    logout.getIcon().mutate().setAlpha(70);
                    logout.setEnabled(false);
                }
                logout.setVisible(!mblnHighPriorityMode);
                break;
            default:
                logout.setVisible(false);
                break;
        }

        // Action: Save Audit
        cAuditSessionWrapper oAuditSession = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
        MenuItem save = oMenu.findItem(R.id.action_save);
        save.setVisible(
                !mblnHighPriorityMode &&
                        (oAuditSession != null) &&
                        oAuditSession.isSaved() &&
                        (oAuditSession.hasNonDraftQsr(this.getApplicationContext()))
        );
        // This counter tracks how many actions have already been promoted to the main bar. Later
        // sections check it against 1 or 2 to decide between the "main" variant of an item and its
        // overflow variant. For example, if save and HP are both visible, the count is 2 and
        // search falls to the overflow item.
        int nLimitedMenuItemCount = (save.isVisible() ? 1 : 0);

        // Action: Add Schedule && Edit Schedule
        MenuItem add_schedule = oMenu.findItem(R.id.action_add_schedule);
        MenuItem edit_schedule = oMenu.findItem(R.id.action_edit_schedule);

        if (
                (oAuditSession != null) &&
                        !mblnHighPriorityMode &&
                        getApplicationData().getIsAddingEditingSchedulesAllowed() &&
                        getApplicationData().getIsLocationEditAllowed() &&
                        mHasSelectedSite() &&
                        mHasSelectedTeam()
                ) {
            // The selected team is dereferenced directly. This is reached only after
            // mHasSelectedTeam() passes in the condition above.
            switch (oAuditSession.getSelectedTeam(this.getApplicationContext()).Teamtype) {
                case SERVICETRACAUDIT:
                case SERVICETRACAUDIT_HELPDESK:
                    add_schedule.setVisible(true);
                    edit_schedule.setVisible(true);
                    break;
                default:
                    add_schedule.setVisible(false);
                    edit_schedule.setVisible(false);
                    break;
            }

            // if on TV then hide edit schedule
            if (mIsOnTV()) {
                edit_schedule.setVisible(false);
                add_schedule.setVisible(true);
            } else if (
                    (mGetTabTypeLV() != null) &&
                            (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)
                    ) {
                add_schedule.setVisible(false);
                edit_schedule.setVisible(false);
            }

        } else {
            add_schedule.setVisible(false);
            edit_schedule.setVisible(false);
        }


        // Action: Add Location && Edit Location
        if (!mIsOnTV()) {
            oMenu.findItem(R.id.action_add_location).setVisible(false);
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        } else if (!getApplicationData().getIsLocationEditAllowed()) {
            oMenu.findItem(R.id.action_add_location).setVisible(false);
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        } else if (this.mHasSelectedSite()) {
            oMenu.findItem(R.id.action_edit_location).setVisible(true);
            oMenu.findItem(R.id.action_add_location).setVisible(true);
        } else {
            // With no selected site, edit location is always hidden at the end of this branch, so
            // the first assignment here has no lasting effect. Add location stays at whatever
            // visibility the menu already had when a parent site exists, and is hidden otherwise.
            if (this.moSitesListAdapter != null && this.moSitesListAdapter.getParentSite() != null) {
                oMenu.findItem(R.id.action_edit_location).setVisible(true);
            } else {
                oMenu.findItem(R.id.action_add_location).setVisible(false);
            }
            oMenu.findItem(R.id.action_edit_location).setVisible(false);
        }

        // Tag Issue
        MenuItem oTagIssue = oMenu.findItem(R.id.action_tag_issue);
        if (mIsOnTV() && getApplicationData().getIsUserProofOfPresence()) {
            oTagIssue.setVisible(mblnTagIssueEnabled);
        } else {
            oTagIssue.setVisible(false);
        }

        // HP Task Button
        MenuItem oHP = oMenu.findItem(R.id.action_hptask);
        oHP.setVisible(
                !mblnHighPriorityMode && ShowHPicon
        );
        // The HP icon counts toward the promoted limit only when it is actually visible.
        nLimitedMenuItemCount += (oHP.isVisible() ? 1 : 0);

        boolean bHelpDeskFullAccess = cApplicationData.sharedApplicationData(getApplicationContext()).getIsHelpDeskAllowed();
        boolean bAuditFullAccess = cApplicationData.sharedApplicationData(getApplicationContext()).getIsAuditAllowed();

        // Action: Search Main
        MenuItem search_main = oMenu.findItem(R.id.action_search_main);
        MenuItem search = oMenu.findItem(R.id.action_search);
        if (!mIsOnTV() && !bHelpDeskFullAccess) {
            search.setVisible(false);
            search_main.setVisible(false);
        } else if (nLimitedMenuItemCount < 2) {
            search_main.setVisible(
                    (mIsOnTV()) ||
                            (oAuditSession == null) ||
                            !oAuditSession.isSaved()
            );
            search.setVisible(false);
            nLimitedMenuItemCount += (search_main.isVisible() ? 1 : 0);
        } else {
            if (mIsOnTV()) {
                search.setTitle("Search Sites");
            } else {
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    search.setTitle("Search Jobs");
                } else {
                    search.setTitle("Search Tasks");
                }
            }
            search_main.setVisible(false);
            search.setVisible(
                    (mIsOnTV()) ||
                            (oAuditSession == null) ||
                            !oAuditSession.isSaved()
            );
        }

        // Action: Delete Tag
        boolean blnDeleteTag = mIsOnTV() &&
                getApplicationData().getIsEditingTagsAllowed() &&
                this.mHasSelectedSite() &&
                (this.mGetSelectedSite().Tag != null) &&
                (!TextUtils.isEmpty(this.mGetSelectedSite().Tag.Scancode));
        oMenu.findItem(R.id.action_delete_tag).setVisible(blnDeleteTag);

        // Action: Info
        oMenu.findItem(R.id.action_info).setVisible(true);

        // Action: Level Filter Main
        MenuItem level_filter_main = oMenu.findItem(R.id.action_level_filter_main);
        if (cSyncAgentSettings.getHideLevelFilter(getApplicationContext())) {
            level_filter_main.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV() && (nLimitedMenuItemCount <= 1)) {
            level_filter_main.setVisible(!save.isVisible());
            nLimitedMenuItemCount++;
        } else {
            level_filter_main.setVisible(false);
        }

        // Action: Level Filter
        MenuItem level_filter = oMenu.findItem(R.id.action_level_filter);
        if (cSyncAgentSettings.getHideLevelFilter(getApplicationContext())) {
            level_filter.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV() && !level_filter_main.isVisible()) {
            level_filter.setVisible(true);
        } else {
            level_filter.setVisible(false);
        }

        // Action: Level Filter Icon
        switch (this.getApplicationData().getLevelFilter()) {
            case 0:
                level_filter.setIcon(R.drawable.ic_filter_off);
                level_filter_main.setIcon(R.drawable.ic_filter_off);
                break;
            case 1:
                level_filter.setIcon(R.drawable.ic_filter_on1);
                level_filter_main.setIcon(R.drawable.ic_filter_on1);
                break;
            case 2:
                level_filter.setIcon(R.drawable.ic_filter_on2);
                level_filter_main.setIcon(R.drawable.ic_filter_on2);
                break;
            case 3:
                level_filter.setIcon(R.drawable.ic_filter_on3);
                level_filter_main.setIcon(R.drawable.ic_filter_on3);
                break;
            case 4:
                level_filter.setIcon(R.drawable.ic_filter_on4);
                level_filter_main.setIcon(R.drawable.ic_filter_on4);
                break;
        }

        // Action: Job Filter
        MenuItem job_filter = oMenu.findItem(R.id.action_job_filter);
        if (!cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            job_filter.setTitle("Filter Tasks");
        }
        if (cSyncAgentSettings.getHideJobFilter(getApplicationContext())) {
            job_filter.setVisible(false);
        } else if (
                bHelpDeskFullAccess && (
                        (this.mGetTabTypeLV() == null) || (this.mGetTabTypeLV().getEnumID() <= cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID())
                )
                ) {
            if (mblnHighPriorityMode || mIsOnTV()) {
                job_filter.setVisible(false);
            } else {
                job_filter.setVisible(true);
            }
        } else {
            job_filter.setVisible(false);
        }

        // Action: Job Filter Icon
        if (job_filter.isVisible()) {
            // Values outside 0 to 3 leave the icon unchanged.
            switch (this.getApplicationData().getJobFilter()) {
                case 0:
                    job_filter.setIcon(R.drawable.ic_case_and_sa);
                    break;
                case 1:
                    job_filter.setIcon(R.drawable.ic_case);
                    break;
                case 2:
                    job_filter.setIcon(R.drawable.ic_clock);
                    break;
                case 3:
                    job_filter.setIcon(R.drawable.ic_assignedto);
                    break;
            }
        }

        // Action: Times Filter
        MenuItem times_filter = oMenu.findItem(R.id.action_times_filter);
        MenuItem times_filter_main = oMenu.findItem(R.id.action_times_filter_main);
        if (cSyncAgentSettings.getHideTimeFilter(getApplicationContext())) {
            times_filter.setVisible(false);
            times_filter_main.setVisible(false);
        } else if (!mblnHighPriorityMode && !mIsOnTV()) {

            // The main times filter takes a promoted slot only while fewer than two are used;
            // otherwise it drops to the overflow item.
            if (nLimitedMenuItemCount < 2) {
                times_filter_main.setVisible(true);
                times_filter.setVisible(false);
                nLimitedMenuItemCount++;
            } else {
                times_filter.setVisible(true);
                times_filter_main.setVisible(false);
            }

            // Action: Times Filter Icon
            if ((this.getApplicationData().getTimeFilterStartTime() != null) && (this.getApplicationData().getTimeFilterEndTime() != null)) {
                times_filter.setIcon(R.drawable.ic_times_filter_on);
                times_filter_main.setIcon(R.drawable.ic_times_filter_on);
            } else {
                times_filter.setIcon(R.drawable.ic_times_filter_off);
                times_filter_main.setIcon(R.drawable.ic_times_filter_off);
            }
        } else {
            times_filter.setVisible(false);
            times_filter_main.setVisible(false);
        }

        // Action: Sort
        MenuItem sort = oMenu.findItem(R.id.action_sort);
        MenuItem sort_als = oMenu.findItem(R.id.action_sort_als);
        if (!cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            sort.setTitle("Sort Tasks");
        }
        if (this.mIsOnTV()) {
            sort.setVisible(false);
            sort_als.setVisible(false);
        } else {
            // This switch throws if mGetTabTypeLV() returns null, unlike the other sections, which
            // guard against null.
            switch (this.mGetTabTypeLV()) {
                case kHIGH_PRIORITY:
                case kTASKS:
                    sort.setVisible(true);
                    sort_als.setVisible(false);
                    break;
                case kAUDITS:
                    sort_als.setVisible(true);
                    sort.setVisible(false);
                    break;
                default:
                    sort.setVisible(false);
                    sort_als.setVisible(false);
                    break;
            }
        }

        // Action: Scan Tag && Scan Tag Main
        MenuItem scan_tag = oMenu.findItem(R.id.action_scan_tag);
        MenuItem scan_tag_main = oMenu.findItem(R.id.action_scan_tag_main);
        // When scanning is allowed, exactly one of the two scan items stays as set by the menu.
        // The overflow item is kept once more than one slot is already used, and the main item is
        // kept otherwise.
        if (!getShowBarcodeScanButton(getApplicationContext()) || !mIsOnTV() || mblnHighPriorityMode) {
            scan_tag_main.setVisible(false);
            scan_tag.setVisible(false);
        } else if (nLimitedMenuItemCount > 1) {
            scan_tag_main.setVisible(false);
        } else {
            scan_tag.setVisible(false);
        }

        // Action: Add Case
        MenuItem oAddCase = oMenu.findItem(R.id.action_add_case);
        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
            oAddCase.setTitle(R.string.add_rjob_title);
        }
        // The setting gives the default, but help desk access on TV forces the item visible.
        // Without help desk access, or on a tab past kTASKS, the item is forced hidden.
        oAddCase.setVisible(getShowAddCaseButton(getApplicationContext()));
        if (bHelpDeskFullAccess && mIsOnTV()) {
            oAddCase.setVisible(true);
        } else if (
                !(
                        bHelpDeskFullAccess &&
                                (
                                        (this.mGetTabTypeLV() == null) ||
                                                (this.mGetTabTypeLV().getEnumID() <= cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID())
                                )
                )
                ) {
            oAddCase.setVisible(false);
        }

        //  Action: Reset Tree
        MenuItem reset_tree = oMenu.findItem(R.id.action_resettree);

        // Hidden when not on TV, when there is no adapter, or when the list is already at level 0
        // with no selected site. The adapter null check inside the last group is redundant after
        // the earlier null test, but it leaves the meaning unchanged.
        if (
                !mIsOnTV() ||
                        (this.moSitesListAdapter == null) ||
                        (
                                (this.moSitesListAdapter != null) &&
                                        (this.moSitesListAdapter.getLevel() == 0) &&
                                        !this.mHasSelectedSite())
                ) {
            reset_tree.setVisible(false);
        } else {
            reset_tree.setVisible(true);
        }

        //    Action : Report Access Denied
        MenuItem access_denied = oMenu.findItem(R.id.action_access_denied);
        if (!cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) || !cSyncAgentSettings.getEnableAccessDenied(getApplicationContext())) {
            access_denied.setVisible(false);
        } else if (
                (!getApplicationData().getIsAuditAllowed()) || (
                        !mIsOnTV() && !((this.mGetTabTypeLV() != null) && (this.mGetTabTypeLV() == cLVFragment.eTabTypeEnumerator.kAUDITS))
                )
                ) {
            access_denied.setVisible(false);
        } else {
            access_denied.setVisible(true);
        }

        // ALS Filter
        MenuItem oALSFilter = oMenu.findItem(R.id.action_als_filter);
        // Because && binds tighter than ||, the item is hidden when audit access is missing, or
        // when a tab other than audits is shown.
        if (!(bAuditFullAccess) || (mGetTabTypeLV() != null) && (mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kAUDITS)) {
            oALSFilter.setVisible(false);
        } else {
            if (mIsOnTV()) {
                oALSFilter.setVisible(false);
            } else if (!cSyncAgentSettings.isWebserviceVersion_18_2_orAbove(getApplicationContext()) ||
                    (cSyncAgentSettings.getShowRedoButton(getApplicationContext()) <= 0)) {
                oALSFilter.setVisible(false);    // Only install 18.2 or above shows the filter
            } else {
                oALSFilter.setVisible(true);
            }
        }

        // Action: ALS Filter Icon
        if (oALSFilter.isVisible()) {
            // Values other than 0 and 1 leave the icon unchanged.
            switch (this.getApplicationData().getAlsFilter()) {
                case 0:
                    oALSFilter.setIcon(R.drawable.ic_home_audits);
                    break;
                case 1:
                    oALSFilter.setIcon(R.drawable.ic_audits_redo_);
                    break;
            }
        }
        // Sub menu command to display key rings management
        MenuItem oLowMemoryOverride = oMenu.findItem(R.id.action_keys_management);
        if ((this.getApplicationData().getIsHelpdeskKeyUser()) && this.getShowKeyringsOption()) {
            oLowMemoryOverride.setVisible(true);
        } else {
            oLowMemoryOverride.setVisible(false);
        }

    }

    private boolean getShowKeyringsOption() {
        boolean blnResult = false;
        Cursor oCursor = null;
        String[] oInternalPaths;
        cSite oCurrentSite;
        ArrayList<String> oInternalpathList = new ArrayList<>();
        try {
            // This dereferences the current audit session without a null check; a missing session
            // throws and is absorbed by the catch below.
            oCurrentSite = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedLocation(this.getApplicationContext());
            // The user id is always the first query argument, followed by the selected location's
            // path and then its parent paths, in that order.
            oInternalpathList.add(this.getApplicationData().getUserId().toString());
            if (oCurrentSite != null) {
                oInternalpathList.add(oCurrentSite.Internalpath);
                ArrayList<String> oParentInternalPath = mGetSiteParentInternalPaths(getApplicationContext(), oCurrentSite.getLocationid());
                if (oParentInternalPath != null && oParentInternalPath.size() > 0) {
                    oInternalpathList.addAll(oParentInternalPath);
                }
            }
            oInternalPaths = oInternalpathList.toArray(new String[oInternalpathList.size()]);
            oCursor = cDatabaseManager.getInstance().query("query_key_ring_items", null, null, oInternalPaths, null, this.getApplicationContext());
            // The result is true only when the query returns two or more rows; a single row still
            // gives false.
            if ((oCursor != null) && (oCursor.getCount() > 1)) {
                blnResult = true;
            }
        } catch (Exception oEx) {
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
        return blnResult;
    }

    private boolean getShowBarcodeScanButton(Context oContext) {
        return cSyncAgentSettings.getShowBarcodeScanButton(oContext.getApplicationContext());
    }

    private static Boolean getShowAddCaseButton(Context oContext) {
        return cSyncAgentSettings.getShowAddCaseButton(oContext.getApplicationContext());
    }

    private void mResumeCurrentSessionHP() throws Exception {
        // The flag is cleared first, so it ends true only when this call switches to the high
        // priority view.
        this.mblnResumeCurrentSessionHP = false;
        cApplicationData oAppData = cApplicationData.sharedApplicationData(this.getApplicationContext());
        if (oAppData.getCurrentAuditSession(this.getApplicationContext()) != null) {
            if (oAppData.getCurrentAuditSession(this.getApplicationContext()).isSaved()) {
                // For saved sessions, only help desk task modes can trigger the high priority
                // view; other modes fall through without a default branch.
                switch (oAppData.getCurrentAuditSession(this.getApplicationContext()).AuditMode) {
                    case TASKUPDATE_CASE:
                    case TASKUPDATE_SA:
                        // only interested in help desk tasks
                        if (oAppData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority && !this.mblnHighPriorityMode) {
                            // go into hp view
                            this.gotoHelpdeskHighPriority();
                            this.mblnResumeCurrentSessionHP = true;
                        }
                        break;
                }
            } else {
                if (oAppData.getCurrentAuditSession(this.getApplicationContext()).isTaskOpen()) {
                    if (oAppData.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority && !this.mblnHighPriorityMode) {
                        // go into hp view
                        this.gotoHelpdeskHighPriority();
                        this.mblnResumeCurrentSessionHP = true;
                    }
                }
            }
            // When the session was not routed to the high priority view, an open task marks this
            // as a resume if it is either saved or high priority. mblnIsResumeTask is only ever
            // set here, never cleared.
            if (!this.mblnResumeCurrentSessionHP) {
                // if we have a current session check if it needs to be resumed
                cAuditSessionWrapper oAudit = this.getApplicationData().getCurrentAuditSession(this.getApplicationContext());
                // if audit is saved then it is a resume audit session
                if (oAudit.isSaved() && oAudit.isTaskOpen()) {
                    this.mblnIsResumeTask = true;
                }
                if (oAudit.IsHighPriority && oAudit.isTaskOpen()) {
                    this.mblnIsResumeTask = true;
                }
            }
        }
    }

	private ArrayList<cSite> mGetChildSitesForQuery() throws Exception {
		
		if (!mHasSelectedTeam()) {return null;}			
		if (!mHasSelectedSite()) {return null;}
						
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		if (oApplicationData.getLevelFilter()>0)
		{
            cSitesListAdapter oSitesListAdapter = new cSitesListAdapter(null);
            oSitesListAdapter.SpannerVisible = false;
            oSitesListAdapter.LoadTeamStatus = false;
            oSitesListAdapter.CheckForQuestionResults = false;
            oSitesListAdapter.CheckIsAuditable = false;
            oSitesListAdapter.TagLookup = false;
            oSitesListAdapter.Adhoc = false;
            oSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
			return oSitesListAdapter.getChildSites(getApplicationContext(), mGetSelectedTeamId(), mGetSelectedSite(), oApplicationData.getLevelFilter());
		} else {
			return null;
		}
	}
	
    public static ArrayList<cSite> GetRootSitesForQuery(Context oContext, UUID oSelectedTeamId) throws Exception 
    {
    	
    	if (cApplicationData.IsEmptyUUID(oSelectedTeamId)) {return null;}
    	
        cSitesListAdapter oSitesListAdapter = new cSitesListAdapter(null);
        oSitesListAdapter.SpannerVisible = false;
        oSitesListAdapter.LoadTeamStatus = false;
        oSitesListAdapter.CheckForQuestionResults = false;
        oSitesListAdapter.CheckIsAuditable = false;
        oSitesListAdapter.TagLookup = false;
        oSitesListAdapter.Adhoc = false;
        oSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
		return oSitesListAdapter.getLoadRootSites(oContext, oSelectedTeamId, null);
    }
	
	private Cursor mGetAuditCursor_InBackground(Context oContext, UUID oSelectedTeamId) throws Exception {
		
		Cursor oCursor = null;
		
        ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
        ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();			
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		
		boolean blnLoadAllChildDueItems = true;											
		boolean blnOverDueDate = oApplicationData.IsAuditOverDue();
		boolean blnActionDueDate = oApplicationData.IsAuditDue();
		boolean blnNoDueDate = oApplicationData.IsAuditNotDue();
		boolean blnIsAdhoc = false;
		UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
		if (oApplicationData.getCurrentAuditSession(oContext).isSaved()) {
			oAuditSessionId = oApplicationData.getCurrentAuditSession(oContext).getAuditsessionid();	
		}

		String[] selectionArgs = new String[8]; 
		selectionArgs[0] = String.valueOf(blnLoadAllChildDueItems); 
		selectionArgs[1] = oSelectedTeamId.toString();
		selectionArgs[2] = String.valueOf(blnOverDueDate);
		selectionArgs[3] = String.valueOf(blnActionDueDate);
		selectionArgs[4] = String.valueOf(blnNoDueDate);
		selectionArgs[5] = oAuditSessionId.toString(); 
		selectionArgs[6] = oAuditSessionId.toString();
		selectionArgs[7] = String.valueOf(blnIsAdhoc); 
		
		
		
        // Index 7 was just set from blnIsAdhoc and is replaced here. For this root-site query the
        // adhoc slot is always sent as "true".
        selectionArgs[7] = String.valueOf(true);
        
        
        ArrayList<cSite> oAllRootSites = GetRootSitesForQuery(oContext, oSelectedTeamId);
        
        // A null or empty root-site list returns null rather than an empty cursor, so callers must
        // handle null.
        if ((oAllRootSites == null))	{return null;}
		if (oAllRootSites.size()<=0)	{return null;}
														
		
        String[] arrFinalizedSelectionArgs;			
        
        ArrayList<cSite> LstSitesForOneQuery;
        int RemainingSites = 0;
        int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
		
        // split the sites into batches so each query stays within the argument limit
        RemainingSites = oAllRootSites.size();
        while (RemainingSites > 0) {
        	
        	LstSitesForOneQuery = new ArrayList<cSite>();

        	// A batch holds at most 892 sites (1000 - 108). When more remain, the sites from index
        	// 892 onward are split off to be handled in the next pass, and the current list keeps
        	// only the first 892. For example, 2000 sites give batches of 892, 892 and 216.
        	if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) {
                // This simplifies to MAX_SQLITE_EXPRESSION_DEPTH-108, which is 892. The loop only
                // ends once the split-off tail is empty.
                int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
                if (htIndexRemainingSites > 0) {
                	LstSitesForOneQuery = new ArrayList<cSite>(oAllRootSites.subList(htIndexRemainingSites, RemainingSites));
                	oAllRootSites.removeAll(LstSitesForOneQuery);
                }
        	}
        	
        	// The 8 base args plus up to 892 site paths give at most 900 bound values. That
        	// matches the 900 cap in GetAuditCountSelectionArgsForRootSites, so no site is dropped
        	// by the min() there.
        	arrFinalizedSelectionArgs = GetAuditCountSelectionArgsForRootSites(selectionArgs, oAllRootSites);
        	lstSelectionArgs.add(arrFinalizedSelectionArgs);

            RemainingSites = LstSitesForOneQuery.size();
            oAllRootSites = LstSitesForOneQuery;

        }
        
        
        int iQueryCount;						
        
        String strTableName = "query_todo_lv_audit_schedules";
        
        for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
        {
        	selectionArgs = lstSelectionArgs.get(iQueryCount);
        	oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
        	lstAllCursors.add(oCursor);
        }
        
        oCursor = GetMergedCursor(lstAllCursors);
		
		return oCursor;
	}
	
	/**
	 * Copies the base args and then appends one Internalpath per site. The result is capped at 900
	 * values in total, so with 8 base args at most 892 sites are used. Sites beyond the cap are
	 * silently left out, so callers must batch first.
	 */
	private String[] GetAuditCountSelectionArgsForRootSites(String[] arrBaseArgs, ArrayList<cSite> lstSites) {
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) {
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) {
			try {
				// A null site, or one with an empty Internalpath, still fills its slot with the
				// fixed placeholder string. This keeps the argument count equal to the number of
				// sites.
				if ((lstSites.get(ii)==null)) {
					strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
				} else {
					if (TextUtils.isEmpty(lstSites.get(ii).Internalpath)) {
						strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
					} else {
						strItems[Baselength+ii] = lstSites.get(ii).Internalpath;
					}
				}
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAuditCountSelectionArgsForRootSites", getApplicationContext(), e);
			}
		}
		return strItems;
	}
	
	/**
	 * Returns 0 in every case where no count can be read: no team, no site, a team type other than
	 * the two audit types, an empty result, or any exception. The cursor is always closed in
	 * finally.
	 */
	private int mGetAdHocCount_InBackground() throws Exception {
		Cursor oCursor = null;
		int iAdhocCount = 0;
		try 
		{
			if (!mHasSelectedTeam())	{return 0;}			
			if (!mHasSelectedSite())	{return 0;}			
			
			cTeam.eTeamtypeEnumerator eTeamType = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedTeam(getApplicationContext()).Teamtype;
			// Only the two audit team types run the count query. For any other type oCursor stays
			// null and the method returns 0 below.
			switch (eTeamType)
			{
				case SERVICETRACAUDIT:
				case SERVICETRACAUDIT_HELPDESK:
					String[] selectionArgs = new String[1];
					selectionArgs[0] = mGetSelectedTeamId().toString();
					String strTableName = "AuditSchecules_ADHOC_COUNT";
					oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
					break;
			}	
        	
            if (oCursor == null) {return 0;}
            if (oCursor.getCount() <= 0)	{return 0;}				
            
            oCursor.moveToFirst();
            iAdhocCount = oCursor.getInt(0);
							
            return iAdhocCount;
		} 
		catch (Exception e) 
		{
			return 0;
		} 
		finally 
		{
			if (oCursor != null) {oCursor.close();}
		}
	}	
	
	/**
	 * intAction 500 and 52 load all child due items. With 51 (or 52 with a site selected), the
	 * query is built over the child sites. Otherwise it uses the selected site alone, or all root
	 * sites when no site is selected. A null return means nothing to show, and in the no-team case
	 * mstrErrorMessage is also set.
	 */
	private android.database.Cursor mGetAuditCursor_InBackground(int intAction) throws Exception {
		
		Cursor oCursor = null;
		
		ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
		ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();			
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		
		boolean blnLoadAllChildDueItems = false;											
		if (intAction == kACTION_BEGIN_AUDIT) {blnLoadAllChildDueItems = true;}	
		if (intAction == kACTION_LOAD_LV_AUDIT_COUNT) {blnLoadAllChildDueItems = true;}
		
		boolean blnOverDueDate = oApplicationData.IsAuditOverDue();
		boolean blnActionDueDate = oApplicationData.IsAuditDue();
		boolean blnNoDueDate = oApplicationData.IsAuditNotDue();
		boolean blnIsAdhoc = false;
		UUID oAuditSessionId = aDatabaseTable.kEMPTY_UUID;
		if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved()) {
			oAuditSessionId = oApplicationData.getCurrentAuditSession(getApplicationContext()).getAuditsessionid();	
		}
		
		String[] selectionArgs = new String[8]; 
		selectionArgs[0] = String.valueOf(blnLoadAllChildDueItems); 

		// The team id may stay null only when loading all child due items. Otherwise a missing
		// team ends the method with an error message.
		selectionArgs[1] = null;
		if (mHasSelectedTeam()) 
		{
			selectionArgs[1] = mGetSelectedTeamId().toString();
		} 
		else
		{
			if (!blnLoadAllChildDueItems) 
			{
				mstrErrorMessage = getString(R.string.no_team_selected);
				return null;				
			}
		}			
		
		selectionArgs[2] = String.valueOf(blnOverDueDate);
		selectionArgs[3] = String.valueOf(blnActionDueDate);
		selectionArgs[4] = String.valueOf(blnNoDueDate);
		selectionArgs[5] = oAuditSessionId.toString(); 
		selectionArgs[6] = oAuditSessionId.toString();
		selectionArgs[7] = String.valueOf(blnIsAdhoc); 

		// For action 51 the list comes only from mGetChildSitesForQuery, which returns null when
		// the level filter is 0. That makes this path return null.
		if ((intAction == kACTION_LOAD_LV_AUDIT_CHILDREN) || ((intAction == kACTION_LOAD_LV_AUDIT_COUNT) && (mHasSelectedSite()))) 
		{
			ArrayList<cSite> lstSites = mGetChildSitesForQuery();
			if (intAction == kACTION_LOAD_LV_AUDIT_COUNT) 
			{
				if (lstSites==null) 
				{
					lstSites = new ArrayList<cSite>();
				}
				
				// the selected site itself goes first
				cSite oSite = mGetSelectedSite();
				if (oSite != null) 
				{
					lstSites.add(0, oSite);
				}
			}
			
			if ((lstSites == null)) {return null;}
			if (lstSites.size()<=0) {return null;}
			
			String[] arrFinalizedSelectionArgs;			
			int RemainingSites = 0;
			int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
			
			RemainingSites = lstSites.size();
			
			while (RemainingSites > 0) 
			{
				
				ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
				// This uses the same 892-site batching as the root-site loop, so each query binds
				// at most 8 + 892 = 900 values.
				if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) 
				{
					int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
					if (htIndexRemainingSites > 0) 
					{
						LstSitesForOneQuery = new ArrayList<cSite>(lstSites.subList(htIndexRemainingSites, RemainingSites));
						lstSites.removeAll(LstSitesForOneQuery);
					}
				}
				
				arrFinalizedSelectionArgs = GetAuditCursorSelectionArgsForChildSites(selectionArgs, lstSites);
				lstSelectionArgs.add(arrFinalizedSelectionArgs);

				RemainingSites = LstSitesForOneQuery.size();
				lstSites = LstSitesForOneQuery;

			}
						
		}
		else 
		{
			if (mHasSelectedSite()) 
			{
				// A single selected site is appended as a ninth arg after the 8 base args, in one
				// query only.
				String[] arrFinalizedSelectionArgs = new String[selectionArgs.length + 1];
				for (int iems=0; iems<selectionArgs.length; iems++) 
				{
					arrFinalizedSelectionArgs[iems] = selectionArgs[iems];
				}
				arrFinalizedSelectionArgs[selectionArgs.length] = mGetSelectedSiteId().toString();
				lstSelectionArgs.add(arrFinalizedSelectionArgs);
			} 
			else 
			{
				ArrayList<cSite> lstSites = GetRootSitesForQuery(getApplicationContext(), mGetSelectedTeamId());
				if ((lstSites != null) && (lstSites.size()>0)) {
					// Root-site queries send the adhoc slot as "true", the same as in the
					// team-only overload above.
					selectionArgs[7] = String.valueOf(true);
					
					String[] arrFinalizedSelectionArgs;			
					int RemainingSites = 0;
					int MAX_SQLITE_EXPRESSION_DEPTH = 1000;

					RemainingSites = lstSites.size();
					while (RemainingSites > 0) 
					{
						ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
						if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-108) 
						{
							int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-108));
							if (htIndexRemainingSites > 0) 
							{
								LstSitesForOneQuery = new ArrayList<cSite>(lstSites.subList(htIndexRemainingSites, RemainingSites));
								lstSites.removeAll(LstSitesForOneQuery);
							}
						}
						
						arrFinalizedSelectionArgs = GetAuditCountSelectionArgsForRootSites(selectionArgs, lstSites);
						lstSelectionArgs.add(arrFinalizedSelectionArgs);						

						RemainingSites = LstSitesForOneQuery.size();
						lstSites = LstSitesForOneQuery;

					}
				} 
				else 
				{
					return null;
				}
			}
		}		
		
		int iQueryCount;						
		
		String strTableName = "query_todo_lv_audit_schedules";
		
		for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
		{
			selectionArgs = lstSelectionArgs.get(iQueryCount);
			oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());
			lstAllCursors.add(oCursor);
		}
		
		oCursor = GetMergedCursor(lstAllCursors);
		
		return oCursor;
	}
	
	/**
	 * Combines the per-batch cursors into one, in batch order. The caller owns the result, and
	 * closing the merged cursor closes every batch cursor.
	 */
	private Cursor GetMergedCursor(ArrayList<Cursor> lstMainResultCursor) 
	{
	    
	    Cursor[] cArrResultCursors = lstMainResultCursor.toArray(new Cursor[0]);
	    Cursor mergedCursor = new MergeCursor(cArrResultCursors);
	    
	    return mergedCursor;
	}	
	
	/**
	 * Same layout as the root-site builder, but each slot holds the site's location id instead of
	 * its internal path. It is capped at 900 values in total.
	 */
	private String[] GetAuditCursorSelectionArgsForChildSites(String[] arrBaseArgs, ArrayList<cSite> lstSites) 
	{
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) 
		{
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) 
		{
			try 
			{
				if ((lstSites.get(ii)==null)) 
				{
					strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
				} 
				else 
				{
					if (lstSites.get(ii).getLocationid()==null) 
					{
						strItems[Baselength+ii] = "00000000-0000-0000-0000-000000000000";
					} 
					else 
					{
						strItems[Baselength+ii] = lstSites.get(ii).getLocationid().toString();
					}
				}
			} 
			catch (Exception e) 
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAuditCursorSelectionArgsForChildSites", getApplicationContext(), e);				
			}
		}
		return strItems;
	}
	
	
	/**
	 * Returns null when the job filter hides this job kind: filter 2 hides incidents, and filter 1
	 * hides service appointments. The SLA threshold is only read for incidents and is "0"
	 * otherwise.
	 */
	private Cursor mGetTaskCursor_InBackground(int intAction, ArrayList<cSite> lstSites, boolean blnHasIncidentsJobType) throws Exception {
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		if (blnHasIncidentsJobType) 
		{
			if (oApplicationData.getJobFilter()==2) {return null;}
		} 
		else 
		{
			if (oApplicationData.getJobFilter()==1) {return null;}
		}		
		
		String strTableName = "query_todo_lv_serviceappointment";
		if (blnHasIncidentsJobType) {strTableName = "query_todo_lv_incident";}
		
		String strSLAThreashold = "0";
		if (blnHasIncidentsJobType) {strSLAThreashold = String.valueOf(cSettingsItem.getSlaThreshold(getApplicationContext()));}

		

	    ArrayList<Cursor> lstAllCursors = new ArrayList<Cursor>();
	    ArrayList<String[]> lstSelectionArgs = new ArrayList<String[]>();					    
	    
	    String[] selectionArgs;
	    
		// For actions 30 and 32 the adhoc query is sent with the due-date and team slots null.
		// Only action 32 sets the first flag to true.
		if ((intAction == kACTION_LOAD_LV_HP) || (intAction == kACTION_LOAD_LV_HP_COUNT)) 
		{
			boolean blnIsAdhoc = true;
			selectionArgs = new String[7]; 
			selectionArgs[0] = String.valueOf(intAction == kACTION_LOAD_LV_HP_COUNT);
			selectionArgs[1] = String.valueOf(blnIsAdhoc);
			selectionArgs[2] = null;
			selectionArgs[3] = null;
			selectionArgs[4] = null;
			selectionArgs[5] = null;
			selectionArgs[6] = strSLAThreashold;
			
			lstSelectionArgs.add(selectionArgs);
		} 
		else 
		{
			
			boolean blnLoadAllChildDueTasks = (intAction == kACTION_LOAD_LV_TASKS_COUNT);
			boolean blnOverDueDate = oApplicationData.IsTaskOverDue();
			boolean blnActionDueDate = oApplicationData.IsTaskDue();
			boolean blnNoDueDate = oApplicationData.IsTaskNotDue();
			String strSelectedTeamId = null;
			if (mHasSelectedTeam()) {strSelectedTeamId = mGetSelectedTeamId().toString();}
			
			// Action 41 always enters this branch. The guards inside then return null unless a
			// team, a site, a positive level filter and a non-empty lstSites are all present.
			if ((intAction == kACTION_LOAD_LV_TASKS_CHILDREN) || ((intAction == kACTION_LOAD_LV_TASKS_COUNT) && (mHasSelectedTeam()) && (mHasSelectedSite()) && (oApplicationData.getLevelFilter()>0) && (lstSites!=null) && (lstSites.size()>0)))
			{
				
				if (!mHasSelectedTeam() || !mHasSelectedSite() || oApplicationData.getLevelFilter()<=0) {return null;}

				if ((lstSites==null)) {return null;}
				if (lstSites.size()<=0) 
				{
					return null;					
				} 
				else 
				{

					
					boolean blnIsAdhoc = false;
					selectionArgs = new String[7]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
					

					// The batching loop removes items from this copy, so the caller's lstSites is
					// left unchanged.
					ArrayList<cSite> lstSelectedSearchSites = new ArrayList<cSite>(lstSites);					
					

					String[] arrFinalizedSelectionArgs;
					int RemainingSites = 0;
					int MAX_SQLITE_EXPRESSION_DEPTH = 1000;
					
					RemainingSites = lstSelectedSearchSites.size();
					while (RemainingSites > 0) 
					{
						ArrayList<cSite> LstSitesForOneQuery = new ArrayList<cSite>();
						// Task args have 7 base values, so a batch holds 893 sites (1000 - 107).
						// That gives 7 + 893 = 900 args, which matches the cap in
						// GetTaskCursorSelectionArgs.
						if (RemainingSites > MAX_SQLITE_EXPRESSION_DEPTH-107) 
						{
							int htIndexRemainingSites = RemainingSites - (RemainingSites-(MAX_SQLITE_EXPRESSION_DEPTH-107));
							if (htIndexRemainingSites > 0) 
							{
								LstSitesForOneQuery = new ArrayList<cSite>(lstSelectedSearchSites.subList(htIndexRemainingSites, RemainingSites));
								lstSelectedSearchSites.removeAll(LstSitesForOneQuery);
							}
						}
						
						arrFinalizedSelectionArgs = GetTaskCursorSelectionArgs(lstSelectedSearchSites, selectionArgs);

                		lstSelectionArgs.add(arrFinalizedSelectionArgs);						

						RemainingSites = LstSitesForOneQuery.size();
						lstSelectedSearchSites = LstSitesForOneQuery;

					}							


				}

			} 
			else 
			{
				
				if (mHasSelectedSite()) 
				{
										
					boolean blnIsAdhoc = false;
					selectionArgs = new String[8]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
					selectionArgs[7] = mGetSelectedSiteId().toString();					
					
					lstSelectionArgs.add(selectionArgs);
					
				} 
				else 
				{
					
					boolean blnIsAdhoc = false;
					selectionArgs = new String[7]; 
					selectionArgs[0] = String.valueOf(blnLoadAllChildDueTasks);
					selectionArgs[1] = String.valueOf(blnIsAdhoc);
					selectionArgs[2] = String.valueOf(blnOverDueDate);
					selectionArgs[3] = String.valueOf(blnActionDueDate);
					selectionArgs[4] = String.valueOf(blnNoDueDate);
					selectionArgs[5] = strSelectedTeamId;
					selectionArgs[6] = strSLAThreashold;
										
					lstSelectionArgs.add(selectionArgs);
										
				}
				
			}
			
		}
		
		

        Cursor oCursor = null;
        int iQueryCount;
		for (iQueryCount=0;iQueryCount<lstSelectionArgs.size(); iQueryCount++) 
		{
        	selectionArgs = lstSelectionArgs.get(iQueryCount);

        	oCursor = cDatabaseManager.getInstance().query(strTableName, null, null, selectionArgs, null, getApplicationContext());

        	lstAllCursors.add(oCursor);										
		}
		
        oCursor = GetMergedCursor(lstAllCursors);

        return oCursor;
        
	}
	
	/**
	 * Unlike the audit builders, there is no placeholder here. A null site or null location id
	 * throws, the error is logged, and the slot is left null.
	 */
	private String[] GetTaskCursorSelectionArgs(ArrayList<cSite> lstSites, String[] arrBaseArgs) 
	{
		int Baselength = arrBaseArgs.length;
		int MAX_SQLITE_VARIABLE_NUMBER = 900;
		int LengthAvailable = MAX_SQLITE_VARIABLE_NUMBER-Baselength;
		int RemainingItems = lstSites.size();
		int TotalItemsForThisTransaction = Math.min(LengthAvailable, RemainingItems); 
		String[] strItems = new String[Baselength+TotalItemsForThisTransaction];
		for (int ii=0;ii<Baselength;ii++) 
		{
			strItems[ii] = arrBaseArgs[ii];
		}
		
		for (int ii=0;ii<TotalItemsForThisTransaction;ii++) 
		{
			try 
			{
				strItems[Baselength+ii] = lstSites.get(ii).getLocationid().toString();
				
			} 
			catch (Exception e) 
			{
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetTaskCursorSelectionArgs", getApplicationContext(), e);				
			}
		}
		return strItems;
	}
	
	
	
	
	private Boolean mCheckLocationTag(cTag Tagitem, cScanauditlog oScanAuditLog) throws Exception
	{

		Boolean blnIsScanSuccessful = false;
		
		if (Tagitem == null) {return blnIsScanSuccessful;}
		
		oScanAuditLog.Tagid = Tagitem.getTagid();		
		
		cLocation oLocation = null;
		
		if (cApplicationData.IsEmptyUUID(Tagitem.Location)==false) {
			oLocation = cLocation.Load(Tagitem.Location, getApplicationContext());
			if (mHasSelectedSite()) {
								
				UUID oLocationId = mGetSelectedSiteId();
				// When the tag matches the current site, the method returns before
				// oScanAuditLog.Locationid is set. The tag issue value is also cleared.
				if (oLocationId.equals(oLocation.getLocationid())) {
					
					// Only a geofence setting of 2 sets the flag to skip the GPS refresh.
					if (cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext()) == 2) {
						skipRequestGpsRefresh = true;
					}
		
					moScannedLocation = oLocation;
					mstrTagIssueValue = "";
					return true;
				}
			}
		}
		
		if (oLocation != null) {
			
			oScanAuditLog.Locationid = Tagitem.Location;

			if (oLocation.Statecode == cLocation.eStatecodeEnumerator.ACTIVE) {
				
				if (mHasSelectedTeam()) 
				{
					blnIsScanSuccessful = mCheckLocationTagForTeam(Tagitem, oScanAuditLog, oLocation, mGetSelectedTeamId());
				} 
				else 
				{
					
					if (!mIsOnTV()) 
					{
						for (cTeam SelectedTeam : GetAllTeams_ForToDo(getApplicationContext())) 
						{
							blnIsScanSuccessful = mCheckLocationTagForTeam(Tagitem, oScanAuditLog, oLocation, SelectedTeam.getTeamid());
							if (blnIsScanSuccessful) 
							{
								break;
							}
						}
					} 
					else 
					{
						ScanErrorMessage = getString(R.string.scanloc_page_locationteam);
						ScanErrorMessage = ScanErrorMessage + "\n" + getString(R.string.no_team_selected);
						oScanAuditLog.Info = "ERROR INFO: user has not selected a team before scanning tag with code '" + Tagitem.Scancode + "'";					
					}
					  
				}

			} else {
				ScanErrorMessage = getString(R.string.scanloc_page_inactivelocation,Tagitem.Scancode);
				oScanAuditLog.Info = "ERROR INFO: Location '" + oLocation.Name + "' is inactive";
			}
		} else {

			// This branch covers a tag with an empty location id, where no location is loaded.
			ScanErrorMessage = getString(R.string.scanloc_page_barcodeerror);
			ScanErrorMessage = ScanErrorMessage + "\n" + getString(R.string.scanloc_page_locnotexist);
			oScanAuditLog.Info = "ERROR INFO: There is no location with scan code '" + Tagitem.Scancode + "' on the system";
		}

		return blnIsScanSuccessful;
	}	

    /**
     * Returns true only when the tag and log are present, a team is selected, the location belongs
     * to that team or its branch, and the team tree contains the location. On a null tag or log it
     * returns false and writes nothing. Otherwise it sets ScanErrorMessage and oScanAuditLog.Info
     * on every path.
     */
    private Boolean mCheckLocationTagForTeam(cTag oTag,cScanauditlog oScanAuditLog,  cLocation oScanLocation, UUID oTeamId) throws Exception {
        Boolean blnReturn = false;

        try{
            if (oTag != null && oScanAuditLog != null) {

                if (cApplicationData.IsEmptyUUID(oTeamId) ) {
                    ScanErrorMessage  = getString(R.string.scanloc_page_locationteam);
                    ScanErrorMessage += "\n" + getString(R.string.no_team_selected);
                    //  set the debug info
                    oScanAuditLog.Info  =  "ERROR INFO: user has not selected a team before scanning tag with code '" + oTag.Scancode + "'";

                } else {

                    //If the team/team childs owns the location. Check for Ownerid
                    boolean blnOwnerShipTeam = oTeamId.equals(oScanLocation.Ownerid);

                    // When the team does not own the location directly, ownership is also granted
                    // if any team in its to-do branch owns it. The loop stops at the first match.
                    if (!blnOwnerShipTeam) {
                        //Get Branch team
                        for ( cTeam oTempTeam : cTeamItem.getTeamBranch(getApplicationContext(), oTeamId,kTEAM_TYPES_TODO,null)) {
                            if(oTempTeam.getTeamid().equals(oScanLocation.Ownerid)) {
                                blnOwnerShipTeam = true;
                                break;
                            }
                        }
                    }
                    if (blnOwnerShipTeam) {
                        String strTeamLocationOverlap = "";

                        //Use the current list adapter if available, it reduces the number of DB Hits.
                        if (moSitesListAdapter != null && moSitesListAdapter.getSelectedTeamId().equals(oTeamId)) {
                            strTeamLocationOverlap = moSitesListAdapter.findTeamLocationOverlap(getApplicationContext(), oScanLocation);
                        } else {
                            cSitesListAdapter oTempSpot = new cSitesListAdapter(null);
                            oTempSpot.SpannerVisible = false;
                            oTempSpot.LoadTeamStatus = false;
                            oTempSpot.CheckForQuestionResults = false;
                            oTempSpot.CheckIsAuditable = false;
                            oTempSpot.TagLookup = false;
                            oTempSpot.Adhoc = false;
                            oTempSpot.TeamTypes = kTEAM_TYPES_TODO;
                            strTeamLocationOverlap = oTempSpot.findTeamLocationOverlap(getApplicationContext(), oScanLocation, oTeamId);
                        }

                        // An empty result means the location sits inside the team's tree. Any
                        // other text means it does not, and the scan is rejected.
                        if (TextUtils.isEmpty(strTeamLocationOverlap)) {
                                blnReturn = true;
                                moScannedLocation = oScanLocation;
                                mstrTagIssueValue = "";
                                ScanErrorMessage = getString(R.string.tag_success_location, oScanLocation.Name);

                            //assign scan audit log
                            cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).setLocationScanAuditLog(oScanAuditLog);
                            //  set the debug info
                            oScanAuditLog.Info = "SUCCESS: Scan audit log saved for location '" + oScanLocation.Name + "'";
                            // Returns early so the later return is reached only on failure paths.
                            return blnReturn;

                        } else {
                            ScanErrorMessage = getString(R.string.tag_error_location_not_in_tree);
                            //  set the debug info
                            oScanAuditLog.Info = "user does not have access to the location assigned to the tag";
                        }

                    } else {

                        cTeam oTeam = cTeam.Load(oScanLocation.Ownerid, getApplicationContext());
                        String  strTeamName;

                        if (oTeam != null) {
                            strTeamName = oTeam.Name;

                        }
                        else {
                            strTeamName = "unknow";
                        }

                        ScanErrorMessage += getString(R.string.scanloc_page_locbelongsto, oScanLocation.Name, strTeamName);
                        //  set the debug info
                        oScanAuditLog.Info = "ERROR INFO: Location '" + oScanLocation.Name +  "' belongs to Team '" + strTeamName + "'";
                    }
                }
            }

        } catch (Exception ex) {
            // Rethrows unchanged, so callers see the original exception.
            throw ex;

        }
        return blnReturn;
    }

    private void mRefreshUIForCurrentSelection() throws Exception {
        // The list is reset to the team root only when no site is selected and a team is chosen.
        // In that case the breadcrumb is emptied too.
        if (moSitesListAdapter != null && moSitesListAdapter.getSelectedSite() == null && mHasSelectedTeam()) {
            moSitesListAdapter.setSelectedTeam(mGetSelectedTeamId(), this, null);
            marrBreadcrumb.clear();
            moBreadcrumbAdapter.notifyDataSetChanged();
        }
        mRefreshTV();
    }


    private void mCollapseSite() throws Exception {

        if (moSitesListAdapter != null)
            moSitesListAdapter.collapse();

        mRefreshTV();
    }

    private void mSelectSite(int intPosition, boolean blnGoToListView) throws Exception {
        // Out-of-range positions change no selection, but the view is still shown or refreshed.
        if (moSitesListAdapter != null && intPosition > -1 && intPosition < moSitesListAdapter.getCount()) {
            cSite oSite = (cSite) moSitesListAdapter.getItem(intPosition);
            if (moSitesListAdapter.getSelectedSite() != oSite)
                moSitesListAdapter.setSelectedSite(oSite);
        }

        if (blnGoToListView)
           mShowLV(); //Drill down into next list

        else
            mRefreshTV();
    }

    private void mExpandSite(int intPosition) throws Exception {

        if (moSitesListAdapter != null && intPosition > -1 && intPosition < moSitesListAdapter.getCount()) {

            // A false result means the site could not be drilled into. It is then selected, and
            // the list view is shown instead.
            if (!moSitesListAdapter.drilldownIntoSite(intPosition, this, moRunnableRefreshTV))
                mSelectSite(intPosition, true);
        }
    }


   //notify the breadcrumb adapter
    private void mUpdateBreadcrumbList() {
        marrBreadcrumb.clear();

        if (moSitesListAdapter != null) {
            moBreadcrumbAdapter.turnOffHighlighting();

            // There is one breadcrumb entry per level of depth. Null entries are skipped, so the
            // list can be shorter than the level.
            for (int intIndex = 0; intIndex < moSitesListAdapter.getLevel(); intIndex++) {
                cSite oTempSite = moSitesListAdapter.getBreadcrumb(intIndex);
                if (oTempSite != null) {
                    marrBreadcrumb.add(oTempSite);
                }
            }
        }
        moBreadcrumbAdapter.notifyDataSetChanged();
    }

    private void mAddToBreadCrumbList()  throws Exception {

        // If the session has no selected location, the last breadcrumb entry becomes the selection
        // and the current site.
        cSite oSite = getApplicationData().getCurrentAuditSession(getApplicationContext()).getSelectedLocation(getApplicationContext());

        if (oSite == null){
            if (marrBreadcrumb != null &&  marrBreadcrumb.size() > 0){

                oSite =  marrBreadcrumb.get(marrBreadcrumb.size() - 1);

                if (oSite != null){
                    getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(oSite);
                    moCurrentSite = oSite;
                }

            }
        }

        //show the breadcrumb on load
        boolean blnContainsLocation = false;

        if (marrBreadcrumb != null) {

            //load breadcrumb locations if empty
            if (marrBreadcrumb.size() == 0) {
                if (oSite != null && oSite.Parent != null && !cApplicationData.IsEmptyUUID(oSite.Parent)) {
                    cSite oParent = oSite;
                    ArrayList<cSite> lstTempSite = new ArrayList<>();

                    // Walks up the parent chain until a parent is null or the empty UUID. Each
                    // parent is loaded with team status when a team is selected. A parent without
                    // LocationTeamStatus is left out of the list, but the walk still continues
                    // through it. A failed load ends the walk.
                    while (oParent != null && oParent.Parent != null && !oParent.Parent.equals(aDatabaseTable.kEMPTY_UUID)){

                        if (mGetSelectedTeamId() != null) {
                            oParent = cSite.LoadWithTeamStatus(oParent.Parent,mGetSelectedTeamId(),getApplicationContext());
                        } else {
                            oParent = cSite.Load(oParent.Parent, getApplicationContext());
                        }

                        if (oParent != null && oParent.LocationTeamStatus != null) {
                            //Insert below current parent to keep the list order.
                            lstTempSite.add(0, oParent);
                        }
                    }

                    //Add the parent chain of the selected location.
                    marrBreadcrumb.addAll(lstTempSite);

                }
            }

            if (marrBreadcrumb.size() > 0 && oSite != null) {
                // contains() relies on object equality. The local-id check below also catches the
                // same location loaded as a separate object, so it is not added twice.
                if (!marrBreadcrumb.contains(oSite)) {
                    final cSite oSelectedSite = oSite;

                    // Streams need API 24. Older devices use the equivalent loop.
                    if (Build.VERSION.SDK_INT < 24) {
                        for (cSite oBreadcrumb : marrBreadcrumb) {
                            if (oBreadcrumb != null && oBreadcrumb.getLocalId().equals(oSelectedSite.getLocalId())) {
                                blnContainsLocation = true;
                                break;
                            }
                        }
                    } else {
                        blnContainsLocation = marrBreadcrumb.stream().anyMatch(oBreadcrumb -> oBreadcrumb.getLocalId().equals(oSelectedSite.getLocalId()));
                    }

                    if (!blnContainsLocation) {
                        marrBreadcrumb.add(oSite);
                        // Highlights the newly appended entry, which is always the last one.
                        moBreadcrumbAdapter.setSelectedItem(marrBreadcrumb.size() - 1);
                        moBreadcrumbAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //Moving to Audit Report Page
    private void mGoToAuditResultPage(boolean blnDisableBackNav) {

        if (!blnDisableBackNav) {
            try {
                boolean blnFindDraftQRS = false;
                boolean blnShowCustomAlert = false;
                String strAlertMessage = null;

                int intTempQSRCount = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrCount(getApplicationContext());

                if (intTempQSRCount > 0)
                    blnFindDraftQRS = true;


                if (mGetSelectedTeamId() !=null){
                    int temSampleAuditPeriodscount =  GetSampleAuditPeriodCount(getApplicationContext(), "000",mGetSelectedTeamId().toString(),false);
                    if (temSampleAuditPeriodscount > 0 && mstrDoSampleAuditsInSingleSession)
                        blnShowCustomAlert = true;
                }

                if (blnFindDraftQRS || blnShowCustomAlert) {

                    if (blnShowCustomAlert) {

                        String[] strDoneTarget = GetSampleAuditsDoneAndTarget(getApplicationContext(),"000",mGetSelectedTeamId().toString(),false);

                        // At least five entries are expected: index 0 is the done count, 1 the
                        // target, 2 the location name, and 4 the single-session note. Index 3 is
                        // not read here. Empty counts stay 0.
                        if (strDoneTarget != null && strDoneTarget.length >= 5) {
                            int intDone = 0;
                            int intTarget = 0;
                            if (strDoneTarget[0] != null && !TextUtils.isEmpty(strDoneTarget[0])) {
                                intDone = Integer.parseInt(strDoneTarget[0]);
                            }
                            if (strDoneTarget[1] != null && !TextUtils.isEmpty(strDoneTarget[1])) {
                                intTarget = Integer.parseInt(strDoneTarget[1]);
                            }
                            String locationName = strDoneTarget[2];
                            String strSingleSessionNote = strDoneTarget[4];
                            // Back navigation is disabled only when the note matches the "single
                            // session sample being saved" string exactly.
                            blnDisableBackNav = !TextUtils.isEmpty(strSingleSessionNote) && strSingleSessionNote.equals(getString(R.string.todo_samps_singlesessionsampbeingsaved));

                            // The alert is shown only if some audits are done. For example, done 3
                            // and target 10 gives "Only 3 out of 10 sample audits have been
                            // completed…".
                            blnShowCustomAlert = intDone > 0;
                            if (blnShowCustomAlert) {
                                //   "Only <number of recorded audits> out of <target number of audit questions
                                //  required> for <location to be assessed> have been completed in this audit session.
                                //  <Number of questions required> must be completed in a single audit session"
                                strAlertMessage = "Only " + intDone + " out of " + intTarget + " sample audits have been completed in this audit session for " + locationName + "\n\n" + intTarget + " must to be completed in a single audit session";
                            }
                        } else {
                            blnShowCustomAlert = false;
                            strAlertMessage = null;
                        }
                    }

                    if (blnFindDraftQRS || blnShowCustomAlert) {
                        // Shows the reminder with request code 103 and returns, so the reports
                        // page is not opened from here in this case.
                        getApplicationData().mShowDraftQsrReminder(FrmToDoActivity.this, this, kACTIVITY_REPORTS, true, blnShowCustomAlert,strAlertMessage,blnDisableBackNav);
                        return;
                    }
                }

            } catch (Exception ex) {
                // fall through to the audit reports page
            }
        }

        //Go To audit reports page
        Intent oIntent = new Intent(FrmToDoActivity.this,FrmAuditReportsActivity.class);
        // Disabling back navigation also forces sign-off. Otherwise the flag is cleared, so a
        // stale value does not carry over.
        if (blnDisableBackNav) {
            cSyncAgentSettings.setMustSignOff(getApplicationContext(), true);
            oIntent.putExtra("DisableBackNav", true);
        } else {
            cSyncAgentSettings.setMustSignOff(getApplicationContext(), false);
        }
        startActivityForResult(oIntent, kACTIVITY_REPORTS);
    }

    /**
     * intTag picks the content: 101 delete tag, 102 unsaved drafts, 103 sample audit periods, 104
     * geofence. Any other value shows nothing. action is used only by 104.
     */
    private void mShowPopOver(final int intTag, final Integer action) {
        try {


            final Dialog moCustomAlert;
            moCustomAlert = new Dialog(this);
            moCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            moCustomAlert.setContentView(R.layout.custom_alert);
            moCustomAlert.setCancelable(true);
            moCustomAlert.setCanceledOnTouchOutside(true);

            TextView tvMessage;
            TextView tvExtraMessage2;
            TextView tvExtraMessage1;
            tvMessage = moCustomAlert.findViewById(R.id.customalert_message);
            tvExtraMessage2 = moCustomAlert.findViewById(R.id.customalert_extramessage2);
            tvExtraMessage1 = moCustomAlert.findViewById(R.id.customalert_extramessage1);
            tvMessage.setMovementMethod(new ScrollingMovementMethod());

            switch (intTag) {
                case POPOVER_DELETE_TAG:
                    tvMessage.setText(getString(R.string.tagreg_page_deletetag_qmark));
                    tvExtraMessage2.setVisibility(View.GONE);
                    tvExtraMessage1.setVisibility(View.GONE);
                    break;

                case POPOVER_DRAFT_QSR:

                    String strAuditSessionId = getApplicationData().getCurrentAuditSession(getApplicationContext()).getAuditsessionid().toString();
                    String strLocation = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrLocations(getApplicationContext(), strAuditSessionId);
                    int intTempQSRCount = getApplicationData().getCurrentAuditSession(getApplicationContext()).getTempQsrCount(getApplicationContext());

                    // With a count of 0, neither line is set, and the layout's own text remains.
                    if (intTempQSRCount == 1) {
                        tvExtraMessage1.setText("There is 1 unsaved draft audit at location:");
                        tvMessage.setText(strLocation);
                    } else if (intTempQSRCount > 1) {
                        tvExtraMessage1.setText("There are " + intTempQSRCount + " unsaved draft audits at locations:");
                        tvMessage.setText(strLocation);
                    }

                    tvExtraMessage2.setText("Do you want to continue anyway?");
                    tvExtraMessage2.setVisibility(View.VISIBLE);
                    tvExtraMessage1.setVisibility(View.VISIBLE);
                    break;

                case POPOVER_SAMPLE_AUDITS:

                    String strAuditPeriods = "";

                        if (moSitesListAdapter != null) {

                            String strInternalPath = "";
                            if (moSitesListAdapter.getSelectedSite() != null){
                                strInternalPath = moSitesListAdapter.getSelectedSite().Internalpath;
                                // Also records the current location id as a side effect of
                                // building the message.
                                UUIDCurrentLocId = moSitesListAdapter.getSelectedSite().getLocalId();
                            } else if (moSitesListAdapter.mlstRootSites != null && moSitesListAdapter.mlstRootSites.size() > 0) {
                                // With no selected site, the first root site supplies the path and
                                // id.
                                strInternalPath = moSitesListAdapter.mlstRootSites.get(0).Internalpath;
                                UUIDCurrentLocId = moSitesListAdapter.mlstRootSites.get(0).getLocalId();
                            }

                            if (!TextUtils.isEmpty(strInternalPath)) {
                                // An empty path keeps the previous value, so later calls still
                                // have a root to query.
                                mstrRootInternalPath = strInternalPath;
                            }
                        }

                        if (!TextUtils.isEmpty(mstrRootInternalPath) && mGetSelectedTeamId() !=null) {
                            boolean blnFetchCompleted = false;
                            if (mfabActionButton != null) {
                                if (mfabActionButton.getTag() == getString(R.string.TickIcon))
                                    blnFetchCompleted = true;
                            }

                            strAuditPeriods = GetSampleAuditPeriods(getApplicationContext(), mstrRootInternalPath,mGetSelectedTeamId().toString(), blnFetchCompleted);
                        }

                    if (!TextUtils.isEmpty(strAuditPeriods)) {
                        tvMessage.setText(strAuditPeriods);
                    } else
                        return;
                    break;

                case POPOVER_LOCATION_REFRESH:
                    tvMessage.setText(getString(R.string.geofence_message));
                    tvExtraMessage2.setVisibility(View.GONE);
                    tvExtraMessage1.setVisibility(View.GONE);
                    break;

                default:
                    return;
            }


            Button btnPositive = (Button) moCustomAlert.findViewById(R.id.customalert_btnpositive);

            // The 103 dialog is informational only. Its single button is the negative one,
            // relabelled OK.
            if (intTag == POPOVER_SAMPLE_AUDITS) {
                btnPositive.setVisibility(View.GONE);
            }

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Dismissed before acting, so the dialog is gone even if the action
                        // throws.
                        moCustomAlert.dismiss();

                        switch (intTag) {
                            case POPOVER_DELETE_TAG:
                                StartBackgroundTask(kACTION_DELETE_TAG, "Deleting Tag");
                                break;

                            case POPOVER_DRAFT_QSR:
                                Intent oIntent = new Intent(FrmToDoActivity.this, FrmAuditReportsActivity.class);
                                startActivityForResult(oIntent, kACTIVITY_REPORTS);
                                break;

                            case POPOVER_LOCATION_REFRESH:
                                if(action!=null){
                                    // Clears the cached fix so requestLocation obtains a fresh one
                                    // before running the action.
                                    aFrmLocationActivity.setLastLocation(null);
                                    requestLocation(action);
                                }
                                break;

                            default:
                                break;
                        }

                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "CustomAlert_PostitiveButton()", FrmToDoActivity.this, ex);
                    }
                }
            });

            Button btnNegative = (Button) moCustomAlert.findViewById(R.id.customalert_btnnegative);

            if (intTag == POPOVER_SAMPLE_AUDITS) {
                btnNegative.setText("OK");
            } else if(intTag == POPOVER_LOCATION_REFRESH) {
                btnNegative.setText("SKIP");
            }

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                       if(intTag == POPOVER_LOCATION_REFRESH){
                           // Skipping the geofence prompt suppresses the GPS refresh. It logs a
                           // remote-audit event, or an unavailable event when there is no fix, and
                           // then runs the action without a location check.
                           skipRequestGpsRefresh = true;
                           //Save Geofence Event
                           cSite oSelectedLoc = mGetSelectedSite();
                           cGeocoordlog.eEventtypeEnumerator oEventType = cGeocoordlog.eEventtypeEnumerator.AUDITEVENTAUDITEDREMOTELY;

                           if(moLocation == null)
                               oEventType = cGeocoordlog.eEventtypeEnumerator.AUDITEVENTUNAVAILABLE;

                           SaveGeoCoordLogForLocAudit(oEventType, oSelectedLoc, moLocation);

                           if(action != null)
                              StartBackgroundTask(action,"");
                       }

                        // Dismissed after logging, so for 104 the event is saved first.
                        moCustomAlert.dismiss();

                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "CustomAlert_NegativeButton()", FrmToDoActivity.this, ex);
                    }
                }
            });

            moCustomAlert.show();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowPasswrodPopOver()", this, ex);
        }
    }

	private void mShowLogOffConfirmationAlert() {
		// High-priority mode and the legacy login mode skip the confirmation: the selected site is
		// cleared and the activity finishes straight away, without calling mLogout.
		if (mblnHighPriorityMode || (eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext())) != null && eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext())) == eAppLoginModeEnumerator.LEGACY_BEHAVIOR)) {
			clearSelectedSite();

			finish();
			return;
		}
		Dialog oCustomAlert = new Dialog(this);
		oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oCustomAlert.setContentView(R.layout.custom_alert);

		oCustomAlert.setCancelable(true);
		oCustomAlert.setCanceledOnTouchOutside(true);

		TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
		txtMessage.setText("Are you sure you want to log off?");

		Button btnYes = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
		btnYes.setText(getString(R.string.yes_label));
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
					mLogout();
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowLogOffConfirmationAlert - Yes clicked", FrmToDoActivity.this, e);
				}
			}
		});

		Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
		btnNo.setText(getString(R.string.no_label));
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowLogOffConfirmationAlert - No clicked", FrmToDoActivity.this, e);
				}
			}
		});

		oCustomAlert.show();

	}


	private void clearSelectedSite(){
		if (!cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())) {
			aFrmLocationActivity.getLastLocation();
		}
		// The selected site and the session's location are cleared only when a last location is
		// known; otherwise both are left as they are.
		if (aFrmLocationActivity.getLastLocation() != null) {

			moCurrentSite = null;


			try {
				if (getApplicationData().getCurrentAuditSession(getApplicationContext()) != null) {
					getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(null);
				}
			} catch (Exception e) {
				cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "clearSelectedSite", this, e);
			}
		}
	}

	private void mShowAuditSessionAlert(final String strMessage) {
		try {
			final Dialog oCustomAlert = new Dialog(this);
			oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			oCustomAlert.setContentView(R.layout.custom_alert);

			oCustomAlert.setCancelable(true);
			oCustomAlert.setCanceledOnTouchOutside(true);

			TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
			txtMessage.setText(strMessage);

			Button btnOK = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
			final cAuditSessionWrapper auditSession = getApplicationData().getCurrentAuditSession(this.getApplicationContext());
			final boolean finalCanSave;
			// The button reads Save and opens the audit result page only when the session holds
			// non-draft results; otherwise it reads OK and just dismisses.
			if (auditSession != null && auditSession.hasNonDraftQsr(this.getApplicationContext())) {
				btnOK.setText(getString(R.string.save));
				finalCanSave = true;
			} else {
				btnOK.setText("OK");
				finalCanSave = false;
			}
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						oCustomAlert.dismiss();
						if (finalCanSave) {
							mGoToAuditResultPage(false);
						}
					} catch (Exception e1) {
						cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mShowAuditSessionAlert - Yes clicked", FrmToDoActivity.this, e1);
					}
				}
			});
			Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
			btnNo.setVisibility(View.GONE);

			oCustomAlert.show();

		} catch (Exception ex) {
			// errors while showing the alert are ignored
		}
	}


	private void moCreateSitesListAdapter() throws Exception {
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
		// Settings made here are applied once, when the adapter is first created, and are kept
		// across later calls.
		if (moSitesListAdapter == null) {
			moSitesListAdapter = new cSitesListAdapter(lstSitesUI);
			moSitesListAdapter.SpannerVisible = false;
			moSitesListAdapter.TagLookup = oApplicationData.getIsUserProofOfPresence() || oApplicationData.getIsEditingTagsAllowed();
			moSitesListAdapter.TeamTypes = kTEAM_TYPES_TODO;
		}

		// These flags are reset on every call, so switching to a team type outside the cases below
		// turns them back off.
		moSitesListAdapter.LoadTeamStatus = false;
		moSitesListAdapter.CheckIsAuditable = false;
		moSitesListAdapter.Adhoc = false;
		moSitesListAdapter.CheckForQuestionResults = false;

		cTeam selectedTeam = getApplicationData().getCurrentAuditSession(this.getApplicationContext()).getSelectedTeam(this.getApplicationContext());

		if (selectedTeam != null) {
			// Audit flags apply only to audit team types; the combined audit and help desk type
			// also gets the help desk spanner in the next switch.
			switch (selectedTeam.Teamtype) {
				case SERVICETRACAUDIT:
				case SERVICETRACAUDIT_HELPDESK:
					moSitesListAdapter.LoadTeamStatus = getApplicationData().getIsAuditAllowed();
					moSitesListAdapter.CheckIsAuditable = getApplicationData().getIsAuditAllowed();
					moSitesListAdapter.Adhoc = oApplicationData.getIsAdhocAllowed();
					moSitesListAdapter.CheckForQuestionResults = getApplicationData().getIsAuditAllowed() || oApplicationData.getIsAdhocAllowed();
					break;
				default:
					break;
			}
			switch (selectedTeam.Teamtype) {
				case SERVICETRACHELPDESK:
				case SERVICETRACAUDIT_HELPDESK:
					moSitesListAdapter.SpannerVisible = oApplicationData.getIsHelpDeskAllowed();
					break;
				default:
					break;
			}

		}

	}

	/*
	** Finds the nearest site of the selected team or its parent teams. Unless the team changed,
	** only sites closer than 1000 m and within three times the GPS accuracy are considered.
	 */
	private UUID mGetNearestSite(Location moLastLocation, boolean isListTeamIdsOnly) {
		Cursor oLatLongCursor = null;
		UUID oClosestSite = null;
		if (moLastLocation != null) {
			try {
				android.location.Location moDestinationLocation = new android.location.Location("dummyprovider");
				double dblMinumumSiteDistance = cSyncAgentSettings.getGpsLocationAccuracyMetres(this.getApplicationContext()) * 3;
				// A value of -1 means no site has been accepted yet, so the first candidate always
				// wins.
				double minDistance = -1.0D;
				double dblDistanceTo = -1.0D;

				ArrayList<String> arrTeamIds = new ArrayList<>();
				cTeam moTeam = cTeam.Load(getApplicationData().getSelectedTeamId(), getApplicationContext());
				if(moTeam!=null) {
					arrTeamIds.add(moTeam.getLocalId().toString());
					// Collects the selected team and every ancestor id. The walk stops at a null
					// or empty parent, or at a parent that cannot be loaded.
					while(moTeam.Parent!=null && cApplicationData.IsEmptyUUID(moTeam.Parent)==false){
						arrTeamIds.add(moTeam.Parent.toString());
						moTeam = cTeam.Load(moTeam.Parent, getApplicationContext());
						if(moTeam==null){
							break;
						}
					}
				}

				if (arrTeamIds.size() > 0) {
					oLatLongCursor = cDatabaseManager.getInstance().query("sites_long_lats", null, null, arrTeamIds.toArray(new String[arrTeamIds.size()]), null, getApplicationContext());
				}

				if (oLatLongCursor != null && oLatLongCursor.getCount() > 0) {
					do {
						// The loop never calls moveToFirst, so the first pass runs at position -1
						// and is skipped. moveToNext then steps through rows 0 onward.
						if (oLatLongCursor.getPosition() >= 0) {

							// Column 0 holds the site id, and columns 1 and 2 hold latitude and
							// longitude as text. A value that fails to parse ends the scan through
							// the catch below.
							moDestinationLocation.setLatitude(Double.parseDouble(oLatLongCursor.getString(1)));
							moDestinationLocation.setLongitude(Double.parseDouble(oLatLongCursor.getString(2)));
							dblDistanceTo = moDestinationLocation.distanceTo(moLastLocation);
							if(isListTeamIdsOnly){
								//if team id changed want closest site regardless of distance
								if(minDistance == -1 || dblDistanceTo < minDistance){
									oClosestSite = UUID.fromString(oLatLongCursor.getString(0));
									minDistance = dblDistanceTo;
								}
							}else{
								// Both limits must hold. With 50 m GPS accuracy the limit is 150
								// m, so a site 200 m away is ignored even though it is under 1000
								// m.
								if (dblDistanceTo < 1000 && dblMinumumSiteDistance > dblDistanceTo && (minDistance == -1 || dblDistanceTo < minDistance)) {
									oClosestSite = UUID.fromString(oLatLongCursor.getString(0));
									minDistance = dblDistanceTo;
								}
							}
						}
					} while (oLatLongCursor.moveToNext());
				}

				return oClosestSite;

			} catch (Exception ex) {
				return oClosestSite;
			} finally {
				if (oLatLongCursor != null) {
					oLatLongCursor.close();
				}
			}
		} else {
			return oClosestSite;
		}
	}



	private void mPopulateSitesList() throws Exception {
		// Nothing is loaded while the activity is inactive.
		if (mblnIsActivityActive == false) {

			return;
		}

		moCreateSitesListAdapter();

		// True when the adapter's team differs from the selected team: one is empty and the other
		// is not, or both are set but their ids differ.
		boolean blnIsSelectedTeamFinal = (cApplicationData.IsEmptyUUID(moSitesListAdapter.getSelectedTeamId()) && mHasSelectedTeam() == false) || (cApplicationData.IsEmptyUUID(moSitesListAdapter.getSelectedTeamId()) == false && mHasSelectedTeam() && moSitesListAdapter.getSelectedTeamId().equals(mGetSelectedTeamId()))
				? false : true;

		// Same test for the site: true when the adapter's site and the selected site differ.
		boolean blnIsSelectedSiteFinal = (moSitesListAdapter.getSelectedSite() == null && mHasSelectedSite() == false) || (moSitesListAdapter.getSelectedSite() != null && mHasSelectedSite() && moSitesListAdapter.getSelectedSite().getLocationid().equals(mGetSelectedSiteId()))
				? false : true;

		// A full reload happens only on a team or site change. Otherwise the current selection is
		// just refreshed.
		if (blnIsSelectedTeamFinal || blnIsSelectedSiteFinal) {

			UUID oNearestSiteID = null;


			boolean isSuccess = true;
			if (refreshBreadCrumb && aFrmLocationActivity.getLastLocation() != null) {

				// When the team changed and a site is selected, the nearest site is taken
				// regardless of distance.
				oNearestSiteID = mGetNearestSite(aFrmLocationActivity.getLastLocation(), blnIsSelectedTeamFinal && mHasSelectedSite());
				if (oNearestSiteID != null) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), oNearestSiteID, false, false, FrmToDoActivity.this, moRunnableRefreshTV);
				}
			}
			// Fallback order: the selected site, then the remembered parent site, then the whole
			// team list.
			if (oNearestSiteID == null) {
				if (mHasSelectedSite()) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), mGetSelectedSiteId(), false, false, FrmToDoActivity.this, moRunnableRefreshTV);
				} else if (!cApplicationData.IsEmptyUUID(moCurrentParentSite)) {
					isSuccess = moSitesListAdapter.setSelectedTeamAndLoadForSite(mGetSelectedTeamId(), moCurrentParentSite, true, false, FrmToDoActivity.this, moRunnableRefreshTV);
				} else {
					isSuccess = moSitesListAdapter.setSelectedTeam(mGetSelectedTeamId(), FrmToDoActivity.this, moRunnableRefreshTV);
				}
			}
			// The breadcrumb is cleared and the view refreshed only when the load succeeded.
			if (isSuccess) {
				marrBreadcrumb.clear();
				moBreadcrumbAdapter.notifyDataSetChanged();
				mRefreshTV();
			}
		} else {
			moSitesListAdapter.refreshCurrentSelection(this, moRunnableRefreshTV);
		}

	}

	private void mRefreshTV() throws Exception {

		if (mblnIsActivityActive == false) {

			return;
		}

		// Refreshing the view re-arms GPS refresh requests.
		skipRequestGpsRefresh = false;
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);

		if (moSitesListAdapter != null) {
			moCurrentSite = moSitesListAdapter.getSelectedSite();
			if (moSitesListAdapter.getParentSite() == null) {
				moCurrentParentSite = null;
			} else {
				moCurrentParentSite = moSitesListAdapter.getParentSite().getLocationid();
			}
		} else {
			moCurrentSite = null;
			moCurrentParentSite = null;
		}
		// The session's location always mirrors the adapter's selection, including null.
		getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(moCurrentSite);


		if (moSitesListAdapter != null && mHasSelectedSite()) {

			Runnable oRun = new Runnable() {

				@Override
				public void run() {
					try {

						if (lstSitesUI != null && moSitesListAdapter != null) {

							int intSelectedPosition = moSitesListAdapter.getSelectedSitePosition();
							lstSitesUI.setSelection(intSelectedPosition);

							// When getChildAt returns null, a view is built from the adapter for
							// item 0 so that something can take focus.
							View v = lstSitesUI.getChildAt(intSelectedPosition);
							if (v == null && lstSitesUI.getAdapter() != null)
								v = lstSitesUI.getAdapter().getView(0, null, lstSitesUI);
							if (v != null) {
								v.requestFocus();
							}
						}
					} catch (Exception ex) {
						cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "oHandler - lstSites.smoothScrollToPosition", FrmToDoActivity.this, ex);
					}
				}
			};

			// Selection and focus are applied 300 ms later rather than during this call.
			lstSitesUI.postDelayed(oRun, 300L);
		}

		mUpdateBreadcrumbList();


		// The tag flag is reset here, and the audit flag just below. Both are recomputed only when
		// a site is selected.
		mblnTagIssueEnabled = false;
		if (mHasSelectedSite()) {
			mblnIsAuditButtonEnabled = false;
			setAuditButtonAllowed(oApplicationData);
			setisTagIssueEnabled(oApplicationData);
			makeSnackbar(mblnIsAuditButtonEnabled);
		}

		mUpdateFloatingActionButton();
		supportInvalidateOptionsMenu();
		// Without a snackbar, the bottom padding returns to 2 dp. It is never raised here.
		if (mblnShowingSnackBar == false && this.mSlidingPanel.getPaddingBottom() > mGetdpInPixels(2)) {
			this.mSlidingPanel.setPadding(this.mSlidingPanel.getPaddingLeft(), this.mSlidingPanel.getPaddingTop(), this.mSlidingPanel.getPaddingRight(), mGetdpInPixels(2));
		}

	}


	private void setAuditButtonAllowed(cApplicationData oApplicationData) throws Exception {
		if (oApplicationData.getIsAuditAllowed()) {
			// With audit allowed, the button depends only on the site itself being auditable.
			if (mGetSelectedSite().IsAuditable) {
				mblnIsAuditButtonEnabled = true;
			}
		}

		// With ad hoc audits allowed, any ad hoc item in the list enables the button.
		if (!mblnIsAuditButtonEnabled && oApplicationData.getIsAdhocAllowed() && moSitesListAdapter != null && moSitesListAdapter.getAdhocCount() > 0) {
			mblnIsAuditButtonEnabled = true;
		}
		// A level filter above zero falls back to checking child sites down to that level. An
		// adapter without a list view is created if none exists.
		if (!mblnIsAuditButtonEnabled && oApplicationData.getLevelFilter() > 0) {
			if(moSitesListAdapter==null){
				moSitesListAdapter = new cSitesListAdapter(null);
			}

			mblnIsAuditButtonEnabled = moSitesListAdapter.mFindIsChildAuditable(mGetSelectedSite(), oApplicationData.getLevelFilter());
		}
	}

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
                    ShowActivityIndicatorAndLockUI(kACTION_APPLY_UPDATES, true, "");
                }

            }
        }
        else {

            actionBar.setTitle(R.string.listview_title);

            mShowSwipeLeftBubble();

            if (lstSitesUI != null) lstSitesUI.setAdapter(null);
            if (moSitesListAdapter != null) moSitesListAdapter.clear();
            moSitesListAdapter = null;

            // The current tab is kept, so only the other tabs are cancelled and cleared here; the
            // current tab's own pending loads are cancelled just before it starts its load below.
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
                    if (!cSyncAdaptor.getIsApplyingUpdatesHP()) {
                        CancelBackgroundTask(kACTION_LOAD_LV_HP);
                        StartBackgroundTask(kACTION_LOAD_LV_HP, "Loading High Priority Tasks");
                    }
                    else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                        mblnNeedsRefreshAfterApplyUpdates = true;
                        ShowActivityIndicatorAndLockUI(kACTION_APPLY_UPDATES, true, "");
                    }
                    break;
                case kTASKS:
                    if (!cSyncAdaptor.getIsApplyingUpdatesHP()) {
                        CancelBackgroundTask(kACTION_LOAD_LV_TASKS);
                        CancelBackgroundTask(kACTION_LOAD_LV_TASKS_CHILDREN);
                        StartBackgroundTask(kACTION_LOAD_LV_TASKS, "Loading Tasks");
                    }
                    else {
                        cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                        mblnNeedsRefreshAfterApplyUpdates = true;
                        ShowActivityIndicatorAndLockUI(kACTION_APPLY_UPDATES, true, "");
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
                        if (!cSyncAdaptor.getIsApplyingUpdates()) {
                            CancelBackgroundTask(kACTION_LOAD_LV_ADHOC);
                            StartBackgroundTask(kACTION_LOAD_LV_ADHOC, "Loading AdHoc Question Sets");
                        }
                        else {
                            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                            mblnNeedsRefreshAfterApplyUpdates = true;
                            ShowActivityIndicatorAndLockUI(kACTION_APPLY_UPDATES, true, "");
                        }
                    }
                    break;
                  case kAUDITS:

                    if (!mHasSelectedTeam()){
                        cApplicationData.showTeamSelectionDialog(FrmToDoActivity.this, false,true);
                    }
                    else{
                        if (!cSyncAdaptor.getIsApplyingUpdates()) {
                            CancelBackgroundTask(kACTION_LOAD_LV_AUDIT);
                            CancelBackgroundTask(kACTION_LOAD_LV_AUDIT_CHILDREN);
                            StartBackgroundTask(kACTION_LOAD_LV_AUDIT, "Loading Audit Location Schedules");
                        }
                        else {
                            cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
                            mblnNeedsRefreshAfterApplyUpdates = true;
                            ShowActivityIndicatorAndLockUI(kACTION_APPLY_UPDATES, true, "Applying Sync Updates To Database");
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
                                CancelBackgroundTask(kACTION_LOAD_LV_HP);
                                break;
                            case kTASKS:
                                CancelBackgroundTask(kACTION_LOAD_LV_TASKS);
                                CancelBackgroundTask(kACTION_LOAD_LV_TASKS_CHILDREN);
                                break;
                            case kAUDITS:
                                CancelBackgroundTask(kACTION_LOAD_LV_AUDIT);
                                CancelBackgroundTask(kACTION_LOAD_LV_AUDIT_CHILDREN);
                                break;
                            case kADHOC:
                                CancelBackgroundTask(kACTION_LOAD_LV_ADHOC);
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
        CancelBackgroundTask(kACTION_LOAD_LV_HP_COUNT);
        CancelBackgroundTask(kACTION_LOAD_LV_TASKS_COUNT);
        CancelBackgroundTask(kACTION_LOAD_LV_AUDIT_COUNT);
        CancelBackgroundTask(kACTION_LOAD_LV_ADHOC_COUNT);
    }

    /**
     * A count task starts only if the same id is not already queued, so repeated calls do not pile
     * up duplicate counts. High priority is counted only when helpdesk is allowed. Other tabs are
     * counted only when they differ from the current one.
     */
    private void mTriggerCountForOtherTabs() throws Exception{

        if (getApplicationData().getIsHelpDeskAllowed() && mGetTabTypeLV() != cLVFragment.eTabTypeEnumerator.kHIGH_PRIORITY && !isBackgroundTaskInQueue(kACTION_LOAD_LV_HP_COUNT))
            StartBackgroundTask(kACTION_LOAD_LV_HP_COUNT, "Counting High Priority Tasks");

        if (mLVAdapter != null){
            for (int intTabCounter = 0; intTabCounter < mLVAdapter.getCount(); intTabCounter++){
                if (intTabCounter != mViewPager.getCurrentItem()){
                    cLVFragment.eTabTypeEnumerator eTabType = mLVAdapter.getTabType(intTabCounter);
                    if (mGetTabTypeLV() != eTabType){
                        switch (eTabType){

                            case kTASKS:
                                if (!isBackgroundTaskInQueue(kACTION_LOAD_LV_TASKS_COUNT))
                                    StartBackgroundTask(kACTION_LOAD_LV_TASKS_COUNT, "Counting Tasks");
                                break;
                            case kAUDITS:
                                if (!isBackgroundTaskInQueue(kACTION_LOAD_LV_AUDIT_COUNT))
                                    StartBackgroundTask(kACTION_LOAD_LV_AUDIT_COUNT, "Counting Audits");
                                break;
                            case kADHOC:
                                if (!isBackgroundTaskInQueue(kACTION_LOAD_LV_ADHOC_COUNT))
                                    StartBackgroundTask(kACTION_LOAD_LV_ADHOC_COUNT, "Counting AdHoc QS");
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

    /** gesture listener for the site list **/
    public class SiteListGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final int kSWIPE_MIN_DISTANCE = 120;
        private static final int kSWIPE_MAX_OFF_PATH = 250;
        private static final int kSWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning true from onDown is what lets the detector go on to report taps, flings
            // and double taps for this gesture.
            Log.v("FrmToDoActivity", "SiteListGestureListener onDown");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            try
            {
                int oPosition = lstSitesUI.pointToPosition((int)e.getX(), (int)e.getY());
                // pointToPosition gives -1 when the point is on no row, so the range check keeps
                // mSelectSite to real rows.
                if (oPosition > -1 && oPosition < lstSitesUI.getCount())
                {
                    mSelectSite(oPosition, false);
                }
                // Consumed on success; only an exception falls through to the default handling
                // below.
                return true;
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onSingleTapConfirmed()", FrmToDoActivity.this, ex);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                // *** Don't allow swipe up and down so you can scroll the list ***

                if (Math.abs(e1.getY() - e2.getY()) > kSWIPE_MAX_OFF_PATH)
                    return false;

                // *** Right to left***

                if (e1.getX() - e2.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)
                {
                    // The fling can start outside any row, so pointToPosition may return -1
                    // (INVALID_POSITION); unlike the tap handlers, that value reaches mExpandSite
                    // without a range check.
                    int oPosition = lstSitesUI.pointToPosition((int)e1.getX(), (int)e1.getY());
                    mExpandSite(oPosition);
                }

                // *** Left to right ***

                else if (e2.getX() - e1.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)
                {
                    mCollapseSite();
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onFling()", FrmToDoActivity.this, ex);
            }
            // Whatever happened above, the result comes from the base class, so this handler never
            // marks the fling as consumed itself.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            try
            {
                int position = lstSitesUI.pointToPosition((int)e.getX(), (int)e.getY());
                if (position > -1 && position < lstSitesUI.getCount())
                {
                    mSelectSite(position, false);
                }
                // mExpandSite runs even when the tap missed every row, so position may be -1 here
                // while mSelectSite was skipped.
                mExpandSite(position);
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "onDoubleTap()", FrmToDoActivity.this, ex);
            }
            return true;
        }
    }

    /** private functions **/

    private void mLogout() throws Exception
    {
        // High priority mode just closes the screen, with no session resume, location request or
        // log off task.
        if(mblnHighPriorityMode){
            this.finish();
        } else if(getApplicationData().needsSessionResume()) {
            // Result code 1 tells the caller that the audit session still needs resuming.
            this.setResult(kRESULT_EXIT);
            //Finish this activity so the session can be resumed
            this.finish();
        } else {
            eAppLoginModeEnumerator enumLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
            switch (enumLoginMode)
            {
                case TEAM_LV:
                case TEAM_LV_ONLY:
                case TEAM_TV:
                case TEAM_TIMES_LV:
                case TEAM_TIMES_TV:
                case TEAM_TIMES_LV_ONLY:
                    // Team login modes send a log off; with a new enough web service and GPS
                    // capture on log on and off, a location fix is requested first under request
                    // code 1001, otherwise the log off task starts under the same code with no
                    // location.
                    if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext()))
                    {
                        //Start location services
                        requestLocation(kACTION_LOGOFF);
                    }
                    else
                    {
                        //Logout
                        moLocation = null;
                        StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");
                    }
                    break;
                // Any other login mode just closes the screen.
                default:
                    FrmToDoActivity.this.finish();
                    break;
            }
        }
    }
    private void mShowTagIssueDialog()
    {
        //Disable the audit button while the dialog is open.
        mblnIsAuditButtonEnabled = false;

        cTagIssueDialogFragment oPopDialog = cTagIssueDialogFragment.newInstance();
        oPopDialog.show(getSupportFragmentManager(), "TagIssueDialog");
    }

    /**
     * Returns false, with the reason in mstrErrorMessage, when the location, GPS refresh or team
     * check fails. Returns true otherwise, even after an exception; the caller must then read
     * menumAuditBeginResult, which may be PROOF_OF_PRESENCE or ERROR.
     */
    private boolean mBeginAuditAdhoc_InBackground(cQuestionset oQuestionset, java.util.UUID oTargetAlsId)
    {
        try
        {
            moPopLocation = null;

            cAuditSessionWrapper g_oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());
            // Stored before any check, so it stays set even when this method later returns false.
            this.moTargetAlsId = oTargetAlsId;

            // A target schedule row overrides the selected site with that schedule's location and
            // selects it in the session too.
            if (oTargetAlsId != null)
            {
                cAuditlocationschedule oTargetAls = cAuditlocationschedule.Load(oTargetAlsId, this.getApplicationContext());
                if (oTargetAls != null)
                {
                    // based on target ALS id, get location

                    moCurrentSite = cSite.Load(oTargetAls.Auditlocationschedule_locationid, this.getApplicationContext());
                    if (moCurrentSite != null)
                    {
                        getApplicationData().getCurrentAuditSession(getApplicationContext()).setSelectedLocation(moCurrentSite);

                    }
                }
            }
            // LOCATION
            if (!mHasSelectedSite())
            {
                mstrErrorMessage = "Could not load location";
                return false;
            }

            //Check for proof of presence
            cLocation oLocation = cLocation.Load(mGetSelectedSiteId(), getApplicationContext());
            // Proof of presence counts only for sites with a tag; the last scanned location must
            // be a real id that matches the site, or the audit waits for a scan.
            if (getApplicationData().getIsUserProofOfPresence() && mGetSelectedSite().Tag != null)
            {
                // oLocation is not checked for null here, so a failed load gives an exception,
                // which the catch below turns into ERROR.
                if (moScannedLocation == null || cApplicationData.IsEmptyUUID(moScannedLocation.getLocationid()) || !moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
                {
                    //This Location needs to be scanned
                    menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PROOF_OF_PRESENCE;
                    return true;

                }
            }

            //check for refresh of GPS
            if (isRequestGpsRefreshNeeded())
            {
                mstrErrorMessage = "requestGpsRefresh";
                return false;
            }

            //TEAM
            cTeam oTeam = null;
            // A team picked in the UI wins; otherwise the question set's owner is used, and an
            // empty owner id means no team.
            if (this.mHasSelectedTeam())
            {
                oTeam = cTeam.Load(mGetSelectedTeamId(), this.getApplicationContext());
            }
            else if (!cApplicationData.IsEmptyUUID(oQuestionset.Ownerid))
            {
                oTeam = cTeam.Load(oQuestionset.Ownerid, this.getApplicationContext());
            }
            if (oTeam == null)
            {
                mstrErrorMessage = "Could not load team";
                return false;
            }
            g_oAuditSessionWrapper.setSelectedTeam(oTeam);

            //Check if we have an audit scan log
            cScanauditlog oAuditScan = g_oAuditSessionWrapper.getLocationScanAuditLog();
            // The scan log is kept only when it is for the selected site; the time the audit
            // button was pressed is stamped once and never overwritten.
            if (oAuditScan != null && !cApplicationData.IsEmptyUUID(oAuditScan.Locationid) && oAuditScan.Locationid.equals(mGetSelectedSiteId()))
            {
                if (oAuditScan.Auditbuttonpressed == null)
                {
                    oAuditScan.Auditbuttonpressed = cServerTime.Now(getApplicationContext());
                    oAuditScan.Save(getApplicationContext());
                }
            }
            else
            {
                // A scan log for another site is dropped so it does not get tied to this audit.
                g_oAuditSessionWrapper.setLocationScanAuditLog(null);
            }

            // create the inspection item

            cInspectionItem oInspectionItem = cInspectionItem.createAdhoc(this.getApplicationContext(), oQuestionset, oLocation, oTeam, oTargetAlsId);
            g_oAuditSessionWrapper.AuditMode = eAuditMode.NORMAL;
            menumAuditBeginResult = g_oAuditSessionWrapper.BeginAuditScheduleSession_InBackground(this.getApplicationContext(), oInspectionItem, false);
            // Photos are made ready for editing only when a session actually began, new or
            // resumed.
            if( menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING){
                this.getApplicationData().PrepareQuestionSetPhotosForEditing(this.getApplicationContext());
            }
        }
        catch (Exception ex)
        {
            menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mBeginAuditAdhoc_InBackground", getApplicationContext(), ex);
        }
        return true;
    }
    /**
     * Same result rules as the ad hoc path: false means a validation failure with a message, true
     * means read menumAuditBeginResult.
     */
    private boolean mBeginAuditALS_InBackground(cAuditlocationscheduleItem oAuditLocationSchedule, boolean blnOfflineRedo)
    {
        try
        {
            moPopLocation = null;
            cAuditSessionWrapper g_oAuditSessionWrapper = getApplicationData().getCurrentAuditSession(getApplicationContext());

            // LOCATION
            cSite oLocation = cSite.Load(oAuditLocationSchedule.Auditlocationschedule_locationid, getApplicationContext());
            if(oLocation == null)
            {
                mstrErrorMessage = "Could not load location";
                return false;
            }

            //Is a proof of presence needed?
            if (getApplicationData().getIsUserProofOfPresence())
            {
                // A site loaded without its tag gets it filled in through a list adapter with
                // every extra lookup turned off, so only the tag is fetched.
                if (oLocation.Tag == null)
                {
                    //Populate the location tag
                    cSitesListAdapter oSitesAdapter = new cSitesListAdapter(null);
                    oSitesAdapter.SpannerVisible = false;
                    oSitesAdapter.LoadTeamStatus = false;
                    oSitesAdapter.CheckForQuestionResults = false;
                    oSitesAdapter.CheckIsAuditable = false;
                    oSitesAdapter.TagLookup = false;
                    oSitesAdapter.Adhoc = false;
                    oSitesAdapter.TeamTypes = kTEAM_TYPES_TODO;

                    oSitesAdapter.getLocationTagForSite(getApplicationContext(), oLocation);
                }

                if (oLocation.Tag != null)
                {
                    //Test location
                    if (moScannedLocation == null || cApplicationData.IsEmptyUUID(moScannedLocation.getLocationid()) || !moScannedLocation.getLocationid().equals(oLocation.getLocationid()))
                    {
                        //This Location needs to be scanned
                        moPopLocation = oLocation;
                        menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.PROOF_OF_PRESENCE;
                        return true;
                    }
                }
                //check for refresh of GPS
                if (isRequestGpsRefreshNeeded())
                {
                    mstrErrorMessage = "requestGpsRefresh";
                    return false;
                }
            }

            //TEAM
            cTeam oTeam = null;
            // A team picked in the UI is not written into the session here; only the owning team
            // or owner fallback calls setSelectedTeam, and either may load as null without an
            // error.
            if (this.mHasSelectedTeam())
            {
                oTeam = cTeam.Load(mGetSelectedTeamId(), this.getApplicationContext());
            }
            else
            {
                if (!cApplicationData.IsEmptyUUID(oAuditLocationSchedule.Owningteam))
                {
                    oTeam = cTeam.Load(oAuditLocationSchedule.Owningteam, this.getApplicationContext());
                    g_oAuditSessionWrapper.setSelectedTeam(oTeam);
                }
                else if (!cApplicationData.IsEmptyUUID(oAuditLocationSchedule.Ownerid))
                {
                    oTeam = cTeam.Load(oAuditLocationSchedule.Ownerid, this.getApplicationContext());
                    g_oAuditSessionWrapper.setSelectedTeam(oTeam);
                }
                else
                {
                    mstrErrorMessage = "Could not load team";
                    return false;
                }
            }


            //Check if we have an audit scan log
            cScanauditlog oAuditScan = g_oAuditSessionWrapper.getLocationScanAuditLog();
            // Compared with the selected site id, not oLocation, so a schedule for another site
            // clears the scan log.
            if (oAuditScan != null && !cApplicationData.IsEmptyUUID(oAuditScan.Locationid) && oAuditScan.Locationid.equals(mGetSelectedSiteId()))
            {
                if (oAuditScan.Auditbuttonpressed == null)
                {
                    oAuditScan.Auditbuttonpressed = cServerTime.Now(getApplicationContext());
                    oAuditScan.Save(getApplicationContext());
                }
            }
            else
            {
                g_oAuditSessionWrapper.setLocationScanAuditLog(null);
            }


            // create the inspection item

            cInspectionItem oInspectionItem = cInspectionItem.createALS(this.getApplicationContext(), oAuditLocationSchedule, oLocation, oTeam);
            g_oAuditSessionWrapper.AuditMode = eAuditMode.NORMAL;
            menumAuditBeginResult = g_oAuditSessionWrapper.BeginAuditScheduleSession_InBackground(this.getApplicationContext(), oInspectionItem, blnOfflineRedo);
            if( menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_NEW || menumAuditBeginResult == cAuditSessionWrapper.eAuditBeginResult.BEGIN_EXISTING){
                this.getApplicationData().PrepareQuestionSetPhotosForEditing(this.getApplicationContext());
            }
        }
        catch (Exception ex)
        {
            menumAuditBeginResult = cAuditSessionWrapper.eAuditBeginResult.ERROR;
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "mBeginAuditALS_InBackground", getApplicationContext(), ex);
        }
        return true;
    }

    /**
     * Lists team items for the to-do teams. A saved audit in the session limits the list to the
     * two audit team types; SERVICETRAC teams are always left out.
     */
    public static ArrayList<cTeamItem> GetAllTeams_ForToDo(Context oContext) throws ParseException {
        boolean blnHasSavedAudit = false;
        try{
            cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(oContext).getCurrentAuditSession(oContext);
            if(oSession != null){
                if(oSession.isSaved()){
                    blnHasSavedAudit = true;
                }
            }
        } catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics("FrmToDoActivity", "GetAllTeams", oContext, ex);
        }
        String[] straDefaultFilterTransformed = new String[kTEAM_TYPES_TODO.length];
        for (int i = 0; i < kTEAM_TYPES_TODO.length; i++) {
            straDefaultFilterTransformed[i] = kTEAM_TYPES_TODO[i].getEnumIdAsString();
        }

        // The to-do team type ids are passed as selection arguments with a null selection.
        Cursor oCursor = oContext.getContentResolver().query(cContentProvider.getUriFor(oContext, "TEAM_LIST"), null, null, straDefaultFilterTransformed, null);
        ArrayList<cTeamItem> oaTeamItems = new ArrayList<cTeamItem>();
        // A null or empty cursor gives an empty list, never null.
        if (oCursor != null && oCursor.getCount() > 0)
        {
            oCursor.moveToFirst();
            while (!oCursor.isAfterLast())
            {
                cTeamItem oTeam;
                oTeam = new cTeamItem(oCursor);
                if (oTeam.Teamtype != cTeam.eTeamtypeEnumerator.SERVICETRAC){
                    if(blnHasSavedAudit){
                        if (oTeam.Teamtype == cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT || oTeam.Teamtype == cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK){
                            oaTeamItems.add(oTeam);
                        }
                    } else {
                        oaTeamItems.add(oTeam);
                    }
                }

                oCursor.moveToNext();
            }
        }
        // Close the cursor even when it held no rows.
        if (oCursor != null)
        {
            oCursor.close();
        }
        return oaTeamItems;
    }

    /** public virtual functions **/

    @Override
    public void onBubbleShow()
    {
    }

    @Override
    public void onBubbleDismiss()
    {
    }

    @Override
    public void onBubblePreShow(){
    }


    @Override
    public void OnTeamSelectionCancelled()
    {

    }
}
