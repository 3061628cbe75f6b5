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

	cSitesListAdapter moSitesListAdapter=null;
	
	private cLVPagerAdapter mLVAdapter;
	
	private boolean mblnManualRunSync;
	
	private String mstrErrorMessage;
	String[] MenuTitles = new String[] {	"First Item", "Second Item", "Third Item", 
										"Fourth Item", "Fifth Item","Sixth Item", "Seventh Item", "Eighth Item", "Nineth Item",
										"Tenth Item","First Item", "Second Item", "Third Item", "Fourth Item", "Fifth Item",
										"Sixth Item", "Seventh Item", "Eighth Item", "Nineth Item","Tenth Item" };
    private cSite moCurrentSite;  
	private ActionBar actionBar;
	private ViewPager mViewPager;
	private boolean mblnStopLookup;
	private boolean mblnNeedsRefreshAfterApplyUpdates;
	private boolean mblnResumeCurrentSessionHP;
	private boolean mblnIsActivityActive;
	private boolean mblnShowingSnackBar;
	private boolean mblnSkipLoadOnActivityResume;
	private Snackbar moSnackbarAudit;
	private cSite moPopLocation;
	private cLocation moScannedLocation;
	private GestureDetector moSiteListGestureDetector;
	private TextView mlblSessionInfo;
	private Toolbar mToolbar;
	private AppBarLayout mAppBarLayout;
	private TextView mlblTeamSelection;
	private TabLayout mTabLayout;
	private PagerEnabledSlidingPaneLayout mSlidingPanel;
	private FloatingActionButton mfabActionButton;
	private boolean mblnLvTabManuallySelected;
	private boolean mblnIsAuditButtonEnabled = false;
	private boolean mblnHighPriorityMode = false;
	private boolean mFindDraftItem = false;
	private boolean mReturnedFromReportsPage = false;
	private boolean mstrDoSampleAuditsInSingleSession = false;
	private int mIntSamAuditCount = 0;
	private String mstrRootInternalPath;
	private String mstrCounterParentInternalPath;
	private UUID moUpdatedTaskId = null;
	private UUID moViewedTaskId = null;
	UUID moCurrentParentSite = null;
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
	cALSDisplayItem moSelectedALS = null;
	cAdhocItem moSelectedAdhoc = null;
	UUID moTargetAlsId = null;
	boolean moAccessDeniedAffectsSAMCount = false;

	private String mstrTagIssueValue;
	boolean refreshBreadCrumb = false;
	boolean skipRequestGpsRefresh = false;

}
