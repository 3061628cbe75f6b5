/*
 * Runs a screen for creating a new case (or job): the user picks a team, moves through that team's
 * site list with taps, double taps and swipes, then picks an assigned team and a case template,
 * and enters a title before saving. Two cursor loaders fill the team and template spinners, and a
 * background task builds the assigned-team list for the selected site. The fields moAssignedTeam,
 * moCaseTemplate and mstrCaseName are the shared state, and they are cleared whenever the team or
 * site changes, because each depends on the one before it. The choices happen in a fixed order:
 * team list, team selection, site selection, assigned-team task, assigned-team selection, then the
 * template loader. When the screen is opened with a ParentFailureResultId extra and an audit
 * session, the team and location come from the session's selected question, spinners are swapped
 * for labels, and the new case is attached to FrmFailureActivity.FailureResult instead of being
 * saved here.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.HorizontalListView;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cCasetemplate;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestion;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam.eTeamtypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cQuestionItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * Also acts as the callbacks for both of its cursor loaders, so onCreateLoader, onLoadFinished and
 * onLoaderReset each branch on the loader id.
 */
public class FrmNewCaseActivity extends aFrmNfcActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "FrmNewCaseActivity";
    /**
     * Result code returned to the caller only after a successful save; leaving through the home
     * button returns Activity.RESULT_OK instead, so the caller can tell the two apart.
     */
    public static final int kRESULT_SAVE = 1;
    private ListView lstSites;
    private TextView lblNewCase_Location, lblNewCase_Team, lblNewCase_Title;
    private HorizontalListView lstLocationBreadcrumb;
    private EditText txtCaseName;
    private Spinner spTeam, spTemplate, spAssignedTeam;
    private ScrollView oScrollView;
    private FrameLayout lytListView;

    /**
     * Action id passed to StartBackgroundTask and matched again in BackgroundTaskDoWork and
     * BackgroundTaskResult.
     */
    private static final int kBKG_ACTION_SAVECASE = 0;
    /**
     * Loader ids only need to differ from each other within this activity's loader manager;
     * sharing the value 0 with the background action id causes no clash.
     */
    private static final int kURL_TEAMLIST_LOADER = 0;
    private static final int kURL_TEMPLATELIST_LOADER = 1;
    /**
     * Static, so every instance of this activity shares one lock, and overlapping
     * AssignedTeam_AsyncTask runs query and filter the team list one at a time.
     */
    private static final Object moAssignedTeamThreadLock = new Object();

    /**
     * Both cursor adapters start with a null cursor and get real cursors only in onLoadFinished.
     */
    SimpleCursorAdapter moTeamListAdapter = null, moTemplateListAdapter = null;
    /**
     * Holds only team names; position N in this adapter matches mlstAssignedTeams.get(N) because
     * onPostExecute adds the names in list order.
     */
    ArrayAdapter<String> moAssignedTeamListAdapter = null;

    /**
     * Set when Done is pressed, from the edit text or the title label; in failure mode the team
     * listener fills it in earlier with a generated title.
     */
    private String mstrCaseName;
    /**
     * Stays null until the user picks from the assigned-team spinner; the template loader uses its
     * team id as its query argument.
     */
    private cTeam moAssignedTeam;
    /**
     * The two failure-case ids preset the team and location; when both are set, Back leaves the
     * screen at once instead of collapsing the site list.
     */
    private UUID moParentFailureResultId, moFailureCaseLocationId, moFailureCaseTeamId;
    private cCasetemplate moCaseTemplate;
    /**
     * Replaced as a whole by AssignedTeam_AsyncTask rather than changed in place; it starts empty
     * so an index lookup never meets a null list.
     */
    private ArrayList<cTeam> mlstAssignedTeams;

    /**
     * Ancestor sites from the site list adapter, one per drill-down level; the breadcrumb adapter
     * wraps this same list object.
     */
    private ArrayList<cSite> marrBreadcrumb;
    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;

    cSitesListAdapter moSitesListAdapter = null;

    /**
     * Turns raw touches on the site list into taps, double taps and flings for
     * SiteListGestureListener.
     */
    private GestureDetector moSiteListGestureDetector;

	public FrmNewCaseActivity() {
		super();
        mlstAssignedTeams = new ArrayList<cTeam>();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any exception during setup is logged, and the setup steps after the failing one are
        // skipped.
        try
        {
            setContentView(R.layout.activity_newcase);

            mSetupActionBar();

            oScrollView = (ScrollView) findViewById(R.id.newcase_scroller);
            lytListView = (FrameLayout) findViewById(R.id.newcase_lytLocationlist);

            //Spinners
            spTeam = (Spinner) findViewById(R.id.newcase_spTeam);
            spTemplate = (Spinner) findViewById(R.id.newcase_spTemplate);
            spAssignedTeam = (Spinner) findViewById(R.id.newcase_spAssignedTeam);

            //ListView for Sites
            lstSites = (ListView) findViewById(R.id.newcase_lstSites);

            //EditTexts and TextViews
            txtCaseName=(EditText) findViewById(R.id.newcase_txtTitle);
            lblNewCase_Location = (TextView) findViewById(R.id.newcase_lblLocation);
            lblNewCase_Team = (TextView) findViewById(R.id.newcase_lbl_spTeam);
            lblNewCase_Title = (TextView) findViewById(R.id.newcase_lbl_title);

            // Shows the team cursor's "name" column in the spinner row's text1 view; flag 0 means
            // the adapter registers no content observer of its own, and refreshes come only from
            // the loader.
            String[] mobjColumnsTeam = new String[] {"name"};
            int[] mobjViewIdsTeam = new int[] {android.R.id.text1};
            moTeamListAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, mobjColumnsTeam, mobjViewIdsTeam, 0);
            moTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTeam.setAdapter(moTeamListAdapter);
            // Choosing a team is what loads the site list, so the rest of the form depends on this
            // listener.
            spTeam.setOnItemSelectedListener(TeamSelectionListener);

            //Site ListView
            moSitesListAdapter = new cSitesListAdapter(lstSites);
            moSitesListAdapter.LoadTeamStatus = false;
            moSitesListAdapter.CheckForQuestionResults = false;
            moSitesListAdapter.CheckIsAuditable = false;
            moSitesListAdapter.SpannerVisible = false;
            moSitesListAdapter.Adhoc = false;
            moSitesListAdapter.TeamTypes = new eTeamtypeEnumerator[] {eTeamtypeEnumerator.SERVICETRACAUDIT, eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK, eTeamtypeEnumerator.SERVICETRAC, eTeamtypeEnumerator.SERVICETRACHELPDESK};
            // Single-choice mode only affects how the list draws a checked row; the selected site
            // itself is tracked by moSitesListAdapter through the gesture handlers.
            lstSites.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            //Assign Gesture Detector to List View Site
            moSiteListGestureDetector =
                    new GestureDetector(getApplicationContext(),
                            new SiteListGestureListener());

            // Every touch on the list goes through moSiteListGestureListener first, so site
            // selection and drill-down come from gestures rather than item-click listeners.
            lstSites.setOnTouchListener(moSiteListGestureListener);

            cApplicationData oAppData = cApplicationData.sharedApplicationData(getApplicationContext());
            //check if parent failure id passed else check if there is a failure question item
            Bundle moExtras = getIntent().getExtras();
            // With extras present, failure mode starts only if the ParentFailureResultId key
            // exists; extras without that key leave all failure ids null. With no extras at all,
            // location and team are copied from the audit session's current selection.
            if (moExtras != null) {
                if (moExtras.containsKey("ParentFailureResultId")) {
                    String strParentFailureResultId = moExtras.getString("ParentFailureResultId");
                    // An empty or missing id string leaves moParentFailureResultId null, so saving
                    // later takes the normal save-and-sync path.
                    if (!TextUtils.isEmpty(strParentFailureResultId))
                        moParentFailureResultId = UUID.fromString(strParentFailureResultId);
                    if(oAppData.getCurrentAuditSession(getApplicationContext()) != null) {
                        cQuestionItem oQuestionItem = oAppData
                                .getCurrentAuditSession(getApplicationContext())
                                .getSelectedQuestion();
                        // Location and team come from the question the audit session has selected,
                        // and are parsed from strings into UUIDs.
                        moFailureCaseLocationId = UUID.fromString(oQuestionItem.getLocationId());

                        moFailureCaseTeamId = UUID.fromString(oQuestionItem.getTeamId());
                        //set activity indicator
                        LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
                        // Shown now while the preset team and site load; the team selection
                        // listener hides it when the load finishes or fails.
                        lytActivityIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                if(oAppData.getCurrentAuditSession(getApplicationContext()) != null) {
                    // Without extras, the session already holds the location and team as UUIDs, so
                    // no parsing is needed.
                    moFailureCaseLocationId = oAppData.getCurrentAuditSession(getApplicationContext()).getSelectedLocationId();
                    moFailureCaseTeamId = oAppData.getCurrentAuditSession(getApplicationContext()).getSelectedTeamId();
                }
            }

            // Shows the template cursor's "inno_name" column in the spinner row.
            String[] mobjColumnsTemplate = new String[] {"inno_name"};
            int[] mobjViewIdsTemplate = new int[] {android.R.id.text1};
            moTemplateListAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, mobjColumnsTemplate, mobjViewIdsTemplate, 0);
            moTemplateListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTemplate.setAdapter(moTemplateListAdapter);
            spTemplate.setOnItemSelectedListener(TemplateSelectionListener);

            moAssignedTeamListAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
            moAssignedTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spAssignedTeam.setAdapter(moAssignedTeamListAdapter);
            // Choosing an assigned team starts or restarts the template loader.
            spAssignedTeam.setOnItemSelectedListener(AssignedTeamSelectionListener);

            //Allow drag in scrollview excluding listview zone
            oScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Touches elsewhere in the scroll view let the scroll view's ancestors
                    // intercept again; the site list's touch listener sets this back to true so
                    // the list can scroll on its own.
                    lytListView.getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });

            // Reuses the loader if it already exists, for example after a configuration change,
            // but restarts it so the query uses this instance's moFailureCaseTeamId.
            if(getSupportLoaderManager().<Cursor>getLoader(kURL_TEAMLIST_LOADER) == null)
                getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
            else
                getSupportLoaderManager().restartLoader(kURL_TEAMLIST_LOADER, null, this);

            lstLocationBreadcrumb = (HorizontalListView) findViewById(R.id.lstLocationBreadcrumb);
            marrBreadcrumb = new ArrayList<cSite>();

            // The adapter is given marrBreadcrumb itself, so mUpdateBreadcrumbList only needs to
            // refill that list and notify.
            moBreadcrumbAdapter = new cBreadcrumbListArrayAdapter(this, marrBreadcrumb);
            lstLocationBreadcrumb.setAdapter(moBreadcrumbAdapter);

            eAppLoginModeEnumerator oAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));

            // In the two LV-only login modes the breadcrumb cannot be clicked, so the user cannot
            // jump back to an ancestor site; every other mode gets moBreadcrumbListener.
            if(oAppLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY || oAppLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY)
                lstLocationBreadcrumb.setClickable(false);
            else
                lstLocationBreadcrumb.setOnItemClickListener(moBreadcrumbListener);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            // Moves focus to the team spinner, which is the first choice in the form order.
            spTeam.requestFocus();

            // onCreate has already set up the loader, so this only takes effect when the loader no
            // longer exists; an existing loader is left to deliver its cached cursor.
            if(getSupportLoaderManager().<Cursor>getLoader(kURL_TEAMLIST_LOADER) == null)
                getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        try
        {
            getMenuInflater().inflate(R.menu.frm_done, menu);
            // ShowHPicon comes from the base class and decides whether the high-priority menu item
            // is visible.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        try
        {
            // Checked again each time the menu is prepared, so a change to ShowHPicon after
            // creation is picked up when the menu is next shown.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return super.onPrepareOptionsMenu(menu);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();
            // Home leaves without saving and returns RESULT_OK, not kRESULT_SAVE.
            if (id == android.R.id.home)
            {
				setResult(Activity.RESULT_OK);
				finish();
				return true;
            }
            else if (id == R.id.action_done)
            {
                try
                {
                    Log_Debug(TAG, "imgDone_click");
                    // In failure mode the edit text is hidden and the generated title sits in the
                    // label, so the title is read from whichever one is visible.
                    if (txtCaseName.getVisibility() == View.VISIBLE) {
                        mstrCaseName = txtCaseName.getText().toString();
                    } else {
                        mstrCaseName = lblNewCase_Title.getText().toString();
                    }
                    // Checks run in a fixed order: title, site, template, then assigned team. The
                    // first one that fails shows its toast and returns true, consuming the menu
                    // event. The title message names a job instead of a case when the web service
                    // version is 18.1 or above.
                    if (TextUtils.isEmpty(mstrCaseName)) {
                        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
                            cApplicationData.ShowToast(getApplicationContext(), R.string.frmnewjob_error_title);
                        else
                            cApplicationData.ShowToast(getApplicationContext(), R.string.frmnewcase_error_title);
                        return true;
                    }
                    else if (moSitesListAdapter.getSelectedSite() == null)
                    {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.frmnewcase_error_site);
                        return true;
                    }
                    else if (moCaseTemplate == null)
                    {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.frmnewcase_error_casetemplate);
                        return true;
                    }
                    else if(moAssignedTeam == null)
                    {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.frmnewcase_error_assignedteam);
                        return true;
                    }
                    else
                    {
                        //Start Save Case Background Process
                        StartBackgroundTask(kBKG_ACTION_SAVECASE, "Saving Case");
                    }
                }
                catch (Exception ex)
                {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDone_click()", this, ex);
                }
            }
            else if (id == R.id.action_hptask)
            {
                gotoHelpdeskHighPriority();
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
        }
        // Done and high-priority selections also fall through to the superclass, and its return
        // value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            //check if site.level is top level location
            if((moSitesListAdapter != null && moSitesListAdapter.getLevel() == 0) || (moFailureCaseLocationId != null && moFailureCaseTeamId != null)) {
                super.onBackPressed();
            }
            else
            {
                mCollapseSite();
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", this, ex);
        }
    }

    /**
     * Climbs the site list up one level and clears the assigned team and template, since both
     * belong to the old site. No new assigned-team task starts, so that spinner stays empty until
     * a site is selected again.
     */
    private void mCollapseSite() {
        moSitesListAdapter.collapse();
        mUpdateBreadcrumbList();
        //Clean up Assigned Team, Templates and Teams
        moAssignedTeamListAdapter.clear();
        moAssignedTeam = null;
        moTemplateListAdapter.changeCursor(null);
        moCaseTemplate = null;
    }

    private void mSelectSite(int intPosition) {
        // Positions come from pointToPosition in the gesture handlers; only a non-null site goes
        // on to be selected.
        cSite oSite = (cSite)moSitesListAdapter.getItem(intPosition);
        if(oSite != null)
        {
            moSitesListAdapter.setSelectedSite(oSite);
            //cleanup assigned Team,Templates and Teams
            moAssignedTeamListAdapter.clear();
            moAssignedTeam = null;
            moTemplateListAdapter.changeCursor(null);
            moCaseTemplate = null;
            // The selected site's owner decides which teams can be assigned, so the task
            // recomputes the list after the old choices are cleared.
            new AssignedTeam_AsyncTask().execute();
        }
    }

    private void mExpandSite(int intPosition) throws Exception {
        // drilldownIntoSite returns true when it moved into the site's children; the breadcrumb
        // then gains a level and the first child is selected. When it returns false, the tapped
        // site itself is selected.
        if(moSitesListAdapter.drilldownIntoSite(intPosition, FrmNewCaseActivity.this, null))
        {
            mUpdateBreadcrumbList();
            moAssignedTeamListAdapter.clear();
            moAssignedTeam = null;
            moTemplateListAdapter.changeCursor(null);
            moCaseTemplate = null;

            // Default - Select the first site
            mSelectSite(0);
        }
        else
        {
            mSelectSite(intPosition);
        }
    }

    private void mUpdateBreadcrumbList()
    {
        Log.d(TAG, "HorizontalListView - Breadcrumb Dataset changed");
        marrBreadcrumb.clear();
        // Adds one breadcrumb entry per drill-down level, from index 0 up to level minus one; for
        // example, level 3 gives three ancestor sites.
        for (int intIndex = 0; intIndex < moSitesListAdapter.getLevel(); intIndex++) {
            cSite oSite = moSitesListAdapter.getBreadcrumb(intIndex);
            marrBreadcrumb.add(oSite);
        }
        moBreadcrumbAdapter.notifyDataSetChanged();
    }

    private void mSetupActionBar()
    {
        ActionBar actionBar;
		actionBar = this.getSupportActionBar();

        // Shows the up arrow and title; the title says job or case depending on the same web
        // service version check used in the title-error toast.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        if(cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
            actionBar.setTitle(getString(R.string.newcase_page_newjob));
        else
            actionBar.setTitle(getString(R.string.newcase_page_newcase));
    }

    /**
     * @return true for successful saving case else false
     * @throws Exception
     */
    private boolean mSaveNewCase_InBackground() throws Exception
    {
        boolean blnReturnValue = false;

        if(moSitesListAdapter.getSelectedTeamId() != null && moSitesListAdapter.getSelectedSite() != null && moAssignedTeam != null && !TextUtils.isEmpty(mstrCaseName) && moCaseTemplate != null)
        {
            // By default the assigned team becomes the case's team; in failure mode this is kept
            // only for the two helpdesk team types.
            UUID moFailureResultCaseTeamId = moAssignedTeam.getTeamid();
            // For Failure Cases store the case template on the failure reason
                if(moParentFailureResultId != null)
                {
                    // In failure mode the audit session's selected question is read again, because
                    // the failure result it belongs to receives the case.
                    cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(getApplicationContext())
                            .getCurrentAuditSession(getApplicationContext())
                            .getSelectedQuestion();
                    cQuestion mobjSelectedQuestion = oQuestionItem.getQuestion();

                    // The template id is written onto the selected failure reason only when the
                    // reason, the question and the failure result are all present.
                    if (FrmFailureActivity.SelectedReason != null && mobjSelectedQuestion != null
                            && FrmFailureActivity.FailureResult != null) {
                        FrmFailureActivity.SelectedReason.Failure_casetemplateid = moCaseTemplate.getCasetemplateid();
                    }

                    // For example, an assigned team of type SERVICETRAC in failure mode sends a
                    // null assigned-team id to CreateCase, while SERVICETRACHELPDESK keeps its id.
                    if(moAssignedTeam.Teamtype != eTeamtypeEnumerator.SERVICETRACHELPDESK && moAssignedTeam.Teamtype != eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK)
                    {
                        moFailureResultCaseTeamId = null;
                    }
                }

            // Builds the case from the template, the selected site's location id as a string, the
            // site list's team, the assigned team id (possibly null), the title, the
            // created-status string and the parent failure id.
            cIncident oNewCase = cApplicationData.CreateCase(getApplicationContext(), moCaseTemplate,
                    moSitesListAdapter.getSelectedSite().getLocationid().toString()
                    , moSitesListAdapter.getSelectedTeamId(), moFailureResultCaseTeamId
                    , mstrCaseName
                    , getString(R.string.casecreated_status)
                    , moParentFailureResultId);

            // Only normal cases are saved here; a failure case is handed to
            // FrmFailureActivity.FailureResult.Case without saving.
            if(moParentFailureResultId == null) {
                oNewCase.Save(getApplicationContext());
                // Allow Sync to Server
                if (!cSyncAdaptor.getIsSyncRunning() && cSyncAgentSettings.getAutoUploadSync(getApplicationContext()) != 0)
                    if (cHTTPHelper.checkConnectivity(getApplicationContext()))
                        cSyncAdaptor.StartSyncImmediately(getApplicationContext(), true, false, false);
                    else
                        cSyncAdaptor.showCloudNotificationFromApp(getApplicationContext(), true, R.string.error_no_internet_connection);
            } else {
                FrmFailureActivity.FailureResult.Case = oNewCase;
            }
            // True whenever the case was created, whether it was saved or handed to the failure
            // screen.
            blnReturnValue = true;
        }
        return blnReturnValue;
    }

    protected cTeam mGetSelectedTeam(int position) throws ParseException
    {
        cTeam oTeam = null;
        // Builds the team from the spinner's current cursor row, not from the position argument;
        // with no selection it logs and returns null.
        Cursor oCursor = (Cursor) spTeam.getSelectedItem();
        if (oCursor != null) {
            oTeam = new cTeam(oCursor);
        } else {
            Log_Debug(TAG, "TeamSelectionListener - Cursor is null");
        }
        return oTeam;
    }

    protected cCasetemplate mGetSelectedCaseTemplate(int position) throws ParseException
    {
        cCasetemplate oCaseTemplate = null;
        // Same approach as mGetSelectedTeam, using the template spinner's current cursor row;
        // TemplateSelectionListener relies on it.
        Cursor oCursor = (Cursor) spTemplate.getSelectedItem();
        if (oCursor != null) {
            oCaseTemplate = new cCasetemplate(oCursor);
        } else {
            Log_Debug(TAG, "mGetSelectedCaseTemplate - Cursor is null");
        }
        return oCaseTemplate;
    }

    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
    {
        try
        {
            // Only the save action is handled here; other action ids go to the base class.
            switch (intAction)
            {
                case kBKG_ACTION_SAVECASE:
                    return mSaveNewCase_InBackground();
                default:
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        }
        catch (Exception ex)
        {
            // An exception during the save is logged and reported as false, so the user sees the
            // save error toast.
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, ex);
        }
        return false;
    }

    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled)
    {
        try
        {
            switch (intAction)
            {
                case kBKG_ACTION_SAVECASE:
                    if (blnSuccess)
                    {
                        // A successful save returns kRESULT_SAVE and closes the screen; a failure
                        // keeps the form open so the user can retry.
                        setResult(kRESULT_SAVE);
                        FrmNewCaseActivity.this.finish();
                    } else {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.newcase_page_saveerror);
                    }
                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, ex);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction,
                                               boolean blnLock, String actionDescription) {
        // Only shows or hides the activity-indicator layout and sets its title text; the action id
        // is not looked at.
        LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
        TextView lblActivityIndicatorTitle = (TextView) findViewById(R.id.progressTitle);
        lblActivityIndicatorTitle.setText(actionDescription);
        if (blnLock) {
            lytActivityIndicator.setVisibility(View.VISIBLE);
        } else {
            lytActivityIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public CursorLoader onCreateLoader(int intLoaderID, Bundle oArgs) {
        try
        {
            // An unknown loader id, or an exception while building the loader, falls through to
            // return null.
            switch (intLoaderID)
            {
                case kURL_TEAMLIST_LOADER:
                    // In failure mode the "NewCaseTeamList" query takes the failure team id as its
                    // only argument; otherwise "TEAM_LIST" is filtered by three team-type ids.
                    // Both branches return, so control never falls into the template case.
                    if(moFailureCaseTeamId != null) {
                        return new CursorLoader(this, cContentProvider.getUriFor(this, "NewCaseTeamList"), null, null,
                                new String[]{moFailureCaseTeamId.toString()}, null);
                    } else {
                        return new CursorLoader(this, cContentProvider.getUriFor(this, "TEAM_LIST"), null, null,
                                new String[]{eTeamtypeEnumerator.SERVICETRACAUDIT.getEnumIdAsString(),
                                        eTeamtypeEnumerator.SERVICETRACHELPDESK.getEnumIdAsString(),
                                        eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK.getEnumIdAsString()}, null);
                    }
                case kURL_TEMPLATELIST_LOADER:
                    // moAssignedTeam must be set before this loader is created;
                    // AssignedTeamSelectionListener assigns it just before it starts or restarts
                    // the loader.
                    return new CursorLoader(this, cContentProvider.getUriFor(this, "HelpdeskCaseTemplateList"), null, null,
                            new String[] {moAssignedTeam.getTeamid().toString()}, null);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateLoader", this, ex);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {
        try
        {
            int intLoaderID = oLoader.getId();
            switch (intLoaderID)
            {
                case kURL_TEAMLIST_LOADER:

                    // Stays -1 unless failure mode finds the preset team in the cursor.
                    int intFailedTeamIndex = -1;
                    // Scans rows in order and stops at the first whose teamid equals the preset
                    // failure team; for example, a match on the third row gives index 2.
                    if(oCursor.getCount() > 0 && moFailureCaseTeamId != null) {
                        oCursor.moveToFirst(); //move to first position
                        while (!oCursor.isAfterLast()) {
                            // Process Content
                            UUID oCurrentTeamId = UUID.fromString(oCursor.getString(oCursor.getColumnIndex("teamid")));
                            if(moFailureCaseTeamId.equals(oCurrentTeamId)) {
                                intFailedTeamIndex = oCursor.getPosition();
                                break;
                            }
                            oCursor.moveToNext();
                        }
                    }

                    // changeCursor closes the previous cursor and shows the new rows in the
                    // spinner.
                    moTeamListAdapter.changeCursor(oCursor);

                    // Sets the selection explicitly, row 0 normally or the matched row in failure
                    // mode; the spinner then calls TeamSelectionListener, which loads that team's
                    // sites.
                    if(oCursor.getCount() > 0)
                    {
                        if(intFailedTeamIndex == -1)
                            spTeam.setSelection(0);
                        else {
                            spTeam.setSelection(intFailedTeamIndex);
                            // In failure mode the spinner is hidden and its team name is shown as
                            // a fixed label, so the preset team cannot be changed.
                            cTeam oTeam = null;
                            Cursor ocursor = (Cursor) spTeam.getSelectedItem();
                            if (ocursor != null) {
                                oTeam = new cTeam(ocursor);
                            }

                            //hide spinner and display label
                            if(oTeam != null) {
                                spTeam.setVisibility(View.INVISIBLE);
                                lblNewCase_Team.setText(oTeam.Name);
                                lblNewCase_Team.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case kURL_TEMPLATELIST_LOADER:
                    // The template spinner's selection of a row lets TemplateSelectionListener set
                    // moCaseTemplate.
                    moTemplateListAdapter.changeCursor(oCursor);
                    break;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoadFinished", this, ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> oLoader) {
        try
        {
            // Drops the adapter's cursor for the loader being reset so the spinner no longer reads
            // from it.
            switch (oLoader.getId())
            {
                case kURL_TEAMLIST_LOADER:
                    moTeamListAdapter.changeCursor(null);
                    break;
                case kURL_TEMPLATELIST_LOADER:
                    moTemplateListAdapter.changeCursor(null);
                    break;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoaderReset", this, ex);
        }
    }

    /**
     * Responds to a team choice by reloading the site list for that team and clearing everything
     * that depends on the old team. In failure mode, when the chosen team is the preset team, the
     * site list is loaded straight at the preset location, and the callback fills in the rest of
     * the form.
     */
    AdapterView.OnItemSelectedListener TeamSelectionListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parentView, View oView,
                                   int position, long id)
        {
            Log_Debug(TAG, "Team selected - "+position);
            try
            {
                // Reacts only to the team spinner, even though the listener receives the
                // AdapterView that fired.
                if (parentView == spTeam)
                {
                    Cursor oCursor = (Cursor) spTeam.getSelectedItem();
                    cTeam oTeam = null;
                    if (oCursor != null)
                        oTeam = new cTeam(oCursor);
                    if(oTeam != null) {
                        // The breadcrumb is emptied first because the site list restarts from the
                        // new team's sites.
                        marrBreadcrumb.clear();
                        moBreadcrumbAdapter.notifyDataSetChanged();
                        if(moFailureCaseLocationId != null && moFailureCaseTeamId != null && moFailureCaseTeamId.equals(oTeam.getTeamid())) {
                            //load site list
                            Runnable oCallback = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (moSitesListAdapter.getSelectedSite() != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The selected site is checked again inside the
                                                        // posted runnable because it is read later than the
                                                        // outer check.
                                                        if (moSitesListAdapter.getSelectedSite() != null) {
                                                            // Scrolls to the preset site and gives its row view
                                                            // focus when that view exists.
                                                            lstSites.setSelection(moSitesListAdapter.getSelectedSitePosition());
                                                            View oFirstVisibleView = lstSites.getChildAt(moSitesListAdapter.getSelectedSitePosition());
                                                            if (oFirstVisibleView != null)
                                                                oFirstVisibleView.requestFocus();
                                                        }
                                                        mUpdateBreadcrumbList();
                                                        //Clear Assigned Team and Template
                                                        moAssignedTeamListAdapter.clear();
                                                        moAssignedTeam = null;
                                                        moTemplateListAdapter.changeCursor(null);
                                                        moCaseTemplate = null;
                                                        // The preset site is now selected, so its assignable
                                                        // teams are loaded the same way as after a tap.
                                                        new AssignedTeam_AsyncTask().execute();
                                                        //check if Login mode is LV only and check if selected site is auditable location and not other location then Question

                                                        eAppLoginModeEnumerator oAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
                                                        String strSelectedLocationName = moSitesListAdapter.getSelectedSite().Name;
                                                        cQuestionItem oQuestionItem = cApplicationData.sharedApplicationData(getApplicationContext())
                                                                .getCurrentAuditSession(getApplicationContext())
                                                                .getSelectedQuestion();

                                                        // For Location (Auditable/Non-Auditable)/LV - Mode name as 'Failure:<FailureReason>,Question:<Question>,Location Info:<Location/Asset Info>'
                                                        if ((!TextUtils.isEmpty(strSelectedLocationName)) && !(((oAppLoginMode == eAppLoginModeEnumerator.TEAM_LV_ONLY || oAppLoginMode == eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY)) && (oQuestionItem == null))) {
                                                            //show text view
                                                            lstSites.setVisibility(View.GONE);
                                                            lblNewCase_Location.setVisibility(View.VISIBLE);
                                                            lblNewCase_Location.setText(strSelectedLocationName);

                                                            // Builds the title, for example reason "Leak",
                                                            // question "Taps" and site "Kitchen" give
                                                            // "Failure:Leak,Question:Taps,Location
                                                            // Info:Kitchen"; with no reason it starts at
                                                            // ",Question:".
                                                            if (FrmFailureActivity.SelectedReason != null) {
                                                                mstrCaseName = "Failure:" + FrmFailureActivity.SelectedReason.Name;
                                                            } else {
                                                                mstrCaseName = "";
                                                            }
                                                            if (oQuestionItem != null && oQuestionItem.getQuestion() != null) {
                                                                mstrCaseName += ",Question:" + oQuestionItem.getQuestion().Name + ",Location Info:" + strSelectedLocationName;
                                                            }
                                                            // A non-empty generated title replaces the edit
                                                            // text, so the Done handler reads it from the label.
                                                            if (!TextUtils.isEmpty(mstrCaseName)) {
                                                                lblNewCase_Title.setText(mstrCaseName);
                                                                lblNewCase_Title.setVisibility(View.VISIBLE);
                                                                //hide edit text
                                                                txtCaseName.setVisibility(View.GONE);
                                                            }
                                                        }
                                                        //hide activity indicator
                                                        LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
                                                        // Hides the indicator shown in onCreate once the
                                                        // preset site is loaded.
                                                        lytActivityIndicator.setVisibility(View.GONE);
                                                    } catch (Exception ex) {
                                                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "TeamSelectionListener - onItemSelected() - callback - UI thread call", getApplicationContext(), ex);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception ex) {
                                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "TeamSelectionListener - onItemSelected() - callback", getApplicationContext(), ex);
                                    }
                                }
                            };
                            // When this call returns false, the indicator is hidden here instead
                            // of in the callback.
                            if(!moSitesListAdapter.setSelectedTeamAndLoadForSite(oTeam.getTeamid(),
                                moFailureCaseLocationId, false, false, FrmNewCaseActivity.this, oCallback)) {
                                //hide activity indicator
                                LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
                                lytActivityIndicator.setVisibility(View.GONE);
                            }
                        } else {
                            // Normal selection: the adapter loads the team's sites without a
                            // callback, and the assigned team and template are cleared until a
                            // site is chosen.
                            moSitesListAdapter.setSelectedTeam(oTeam.getTeamid(), FrmNewCaseActivity.this, null);
                            //Clear Assigned Team and Template
                            moAssignedTeamListAdapter.clear();
                            moAssignedTeam = null;
                            moTemplateListAdapter.changeCursor(null);
                            moCaseTemplate = null;
                            //hide activity indicator
                            LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
                            lytActivityIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        // A row that yields no team clears the site list's team along with the
                        // dependent choices.
                        moSitesListAdapter.setSelectedTeam(null, FrmNewCaseActivity.this, null);
                        //Clear Assigned Team and Template
                        moAssignedTeamListAdapter.clear();
                        moAssignedTeam = null;
                        moTemplateListAdapter.changeCursor(null);
                        moCaseTemplate = null;
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "TeamSelectionListener - onItemSelected()", FrmNewCaseActivity.this, ex);
                // The indicator is hidden on error too, so a failed load does not leave the screen
                // showing progress.
                LinearLayout lytActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
                lytActivityIndicator.setVisibility(View.GONE);
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    AdapterView.OnItemSelectedListener TemplateSelectionListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parentView, View oView,
                                   int position, long id)
        {
            Log_Debug(TAG, "Templated selected - "+position);
            try
            {
                    // The template is read from the spinner's current cursor row; it stays null if
                    // the cursor is missing.
                    moCaseTemplate = mGetSelectedCaseTemplate(position);
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "TemplateSelectionListener - onItemSelected()", FrmNewCaseActivity.this, ex);
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    AdapterView.OnItemSelectedListener AssignedTeamSelectionListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parentView, View oView,
                                   int position, long id)
        {
            Log_Debug(TAG, " AssignedTeam selected - "+position);
            try
            {
                if (parentView == spAssignedTeam)
                {
                    // The spinner position indexes mlstAssignedTeams directly; for example,
                    // choosing the second name gives mlstAssignedTeams.get(1).
                    moAssignedTeam = mlstAssignedTeams.get(spAssignedTeam.getSelectedItemPosition());
                    // Clears the old template before the list reloads, so Done cannot save with a
                    // template from the previous assigned team.
                    moCaseTemplate = null;
                    // Restarting is needed so onCreateLoader builds a new query with the newly
                    // chosen team's id.
                    if(getSupportLoaderManager().<Cursor>getLoader(kURL_TEMPLATELIST_LOADER) == null)
                        getSupportLoaderManager().initLoader(kURL_TEMPLATELIST_LOADER, null, FrmNewCaseActivity.this);
                    else
                        getSupportLoaderManager().restartLoader(kURL_TEMPLATELIST_LOADER, null, FrmNewCaseActivity.this);
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "AssignedTeamSelectionListener - onItemSelected()", FrmNewCaseActivity.this, ex);
            }
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    private AdapterView.OnItemClickListener moBreadcrumbListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                long arg3)
        {
            try {
                // Jumps the site list back to the clicked ancestor for the current team and
                // rebuilds the breadcrumb once that load is done. Unlike the other navigation
                // paths, this one leaves the assigned team and template as they are.
                cSite oSite = marrBreadcrumb.get(position);
                moSitesListAdapter.setSelectedTeamAndLoadForSite(moSitesListAdapter.getSelectedTeamId(), oSite.getLocationid(),
                        true, false, FrmNewCaseActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (moSitesListAdapter.getSelectedSite() != null) {
                                            lstSites.setSelection(moSitesListAdapter.getSelectedSitePosition());
                                            View oFirstVisibleView = lstSites.getChildAt(moSitesListAdapter.getSelectedSitePosition());
                                            if (oFirstVisibleView != null)
                                                oFirstVisibleView.requestFocus();
                                        }
                                        mUpdateBreadcrumbList();
                                    } catch (Exception ex) {
                                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback - UI thread call", getApplicationContext(), ex);
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
                        }
                    }
                });
            } catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
            }
        }

    };

    /**
     * Async Task to load the teams that can be assigned to the selected site
     * @return true if the team list could be read
     */
    private class AssignedTeam_AsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arrParams)
        {
            Boolean blnIsAssignedTeamExists = false;
            Cursor nRepairTeamCursor = null;

            try
            {
                // The query and filtering run under the shared static lock, so a second run waits
                // until the first has stored its result.
                synchronized (moAssignedTeamThreadLock)
                {
                    //Fetch list of AssignedTeams on changing the selected site,team
                    //For helpdesk we need the full repair team list to assess against the parent team of the selected site's owner team;
                    if(getApplicationData().getIsHelpdeskAccessAllJobs())
                        nRepairTeamCursor = getContentResolver().query(cTeam.DataUri(getApplicationContext()), null, "inno_teamtype IN (?,?) ", new String[] {
                                eTeamtypeEnumerator.SERVICETRACHELPDESK.getEnumIdAsString(),
                                eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK.getEnumIdAsString()
                        }, null);
                    else
                        // For restricted Helpdesk user use Helpdesk team
                        nRepairTeamCursor = cDatabaseManager.getInstance().query("UserHelpdeskTeamList", null, null,
                                new String[] {
                                        eTeamtypeEnumerator.SERVICETRACHELPDESK.getEnumIdAsString(),
                                        eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK.getEnumIdAsString()
                                }, null, getApplicationContext());
                    try {

                        // An empty or null cursor leaves the result false, so onPostExecute keeps
                        // the current spinner contents and only logs.
                        if (nRepairTeamCursor != null && nRepairTeamCursor.getCount() != 0) {
                            //Deserialise
                            cTeam[] moRepairTeamList = new cTeam[nRepairTeamCursor.getCount()];
                            nRepairTeamCursor.moveToFirst();
                            while (!nRepairTeamCursor.isAfterLast()) {
                                // Each row is stored at its cursor position, so the array follows
                                // the query's row order.
                                moRepairTeamList[nRepairTeamCursor.getPosition()] = new cTeam(nRepairTeamCursor);
                                nRepairTeamCursor.moveToNext();
                            }
                            // All rows are already read into teams, so the cursor can be closed
                            // before the slower filtering starts.
                            nRepairTeamCursor.close();

                            ArrayList<cTeam> nRepairTeamList = new ArrayList<cTeam>();

                            // Keep each team that owns the site or sits below the owning team
                            for (cTeam oRepairTeam : moRepairTeamList) {
                                //check team owning the site itself
                                if (moSitesListAdapter.getSelectedSite().Ownerid.equals(oRepairTeam.getTeamid())) {
                                    nRepairTeamList.add(oRepairTeam);
                                } else {
                                    //check up the team tree
                                    cTeam oLoadedTeam = oRepairTeam;
                                    // The climb stops at a null team, a null parent or the empty
                                    // UUID, or as soon as an ancestor matches.
                                    while (null != oLoadedTeam && null != oLoadedTeam.Parent && !oLoadedTeam.Parent.equals(aDatabaseTable.kEMPTY_UUID)) {
                                        oLoadedTeam = cTeam.Load(oLoadedTeam.Parent, getApplicationContext());
                                        if (null != oLoadedTeam && moSitesListAdapter.getSelectedSite().Ownerid.equals(oLoadedTeam.getTeamid())) {
                                            nRepairTeamList.add(oRepairTeam);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Update Repair Team List
                            mlstAssignedTeams = nRepairTeamList;
                            // True even when no team matched; onPostExecute then leaves the
                            // spinner empty and logs.
                            blnIsAssignedTeamExists = true;
                        } else if (nRepairTeamCursor != null) {
                            nRepairTeamCursor.close();
                        }
                    } catch (Throwable th) {
                        if (nRepairTeamCursor != null)
                            nRepairTeamCursor.close();
                        throw th;
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "AssignedTeam_AsyncTask doInBackground", FrmNewCaseActivity.this, ex);
            }
            return blnIsAssignedTeamExists;
        }

        @Override
        protected void onPostExecute(Boolean bloIsAssignedTeamExists)
        {
            super.onPostExecute(bloIsAssignedTeamExists);
            // Runs on the UI thread and refills the spinner from mlstAssignedTeams in list order,
            // keeping positions in line with the list.
            if(bloIsAssignedTeamExists)
            {
                //clear the current selection and fill the assigned team list
                moAssignedTeamListAdapter.clear();
                // Any earlier assigned team and template are dropped; the user, or the spinner's
                // own selection, chooses again through AssignedTeamSelectionListener.
                moAssignedTeam = null;
                moTemplateListAdapter.changeCursor(null);
                moCaseTemplate = null;

                if(mlstAssignedTeams.size() > 0) {
                    for (cTeam oTeam : mlstAssignedTeams) {
                        moAssignedTeamListAdapter.add(oTeam.Name);
                    }
                } else {
                    Log_Debug(TAG, "AssignedTeam_AsyncTask failed to generate assigned team ids");
                }
            }
            else
            {
                Log_Debug(TAG, "AssignedTeam_AsyncTask failed");
            }
        }
    }

    /**
     * Turns site-list gestures into actions: a single tap selects a site, a double tap or a
     * right-to-left swipe drills into it, and a left-to-right swipe climbs up a level.
     */
    public class SiteListGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Distances are in pixels and speed in pixels per second: a swipe must move more than 120
         * px sideways, drift no more than 250 px vertically, and move faster than 200 px/s
         * sideways.
         */
        private static final int kSWIPE_MIN_DISTANCE = 120;
        private static final int kSWIPE_MAX_OFF_PATH = 250;
        private static final int kSWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try
            {
                //Select the tapped site
                int pos = lstSites.pointToPosition((int)e.getX(), (int)e.getY());
                // The tap's x and y are mapped to the list row under them before that site is
                // selected.
                mSelectSite(pos);
                return true;
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSingleTapConfirmed()", FrmNewCaseActivity.this, ex);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY)
        {
            try
            {
                // Too much vertical drift means this is not a swipe, so nothing is done.
                if (Math.abs(e1.getY() - e2.getY()) > kSWIPE_MAX_OFF_PATH)
                {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)
                {
                    //Expand the site
                    int pos = lstSites.pointToPosition((int)e1.getX(), (int)e1.getY());
                    mExpandSite(pos);
                }
                else if (e2.getX() - e1.getX() > kSWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY)// left to right swipe
                {
                    //Collapse the site
                    mCollapseSite();
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFling()", FrmNewCaseActivity.this, ex);
            }
            // Even after handling a swipe, the superclass's result is returned.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try
            {
                //Expand Site if collapsible node else Select the site
                int pos = lstSites.pointToPosition((int)e.getX(), (int)e.getY());
                // The same expand-or-select behaviour as a right-to-left swipe.
                mExpandSite(pos);
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDoubleTap()", FrmNewCaseActivity.this, ex);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the detector report the down event as handled, so
            // moSiteListGestureListener returns true for it and the list view does not receive it.
            return true;
        }
    }

    private View.OnTouchListener moSiteListGestureListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Events the detector consumes stop here; all others are passed to the list itself.
            if (moSiteListGestureDetector.onTouchEvent(event)) {
                return true;
            }
            else
            {
                // Stops the scroll view's ancestors from taking over this gesture so the nested
                // list can scroll; the scroll view's own listener allows interception again.
                lytListView.getParent().requestDisallowInterceptTouchEvent(true);
                return lstSites.onTouchEvent(event);
            }
        }
    };
}
