/*
 * Provides one screen that searches either locations or tasks/jobs and returns the chosen row's id
 * to the caller through setResult. The mode comes from the caller's intent. onCreate reads the
 * extras and wires up the list. The menu callbacks set the hint and which group of search options
 * is visible. Submitting a query of three or more characters starts a background action.
 * BackgroundTaskDoWork runs getLocation or getTask, which fill two parallel lists: the HTML row
 * text shown by the adapter, and the matching ids. BackgroundTaskResult then reattaches the
 * adapter and reports the outcome. A confirmed single tap maps the row position to its id and
 * finishes the activity.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.CustomTypefaceSpan;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTaskItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class FrmSearchLocationActivity extends aFrmNfcActivity {

    private static final String TAG = "FrmSearchLocActivity";

    /**
     * Action codes given to StartBackgroundTask and switched on in BackgroundTaskDoWork and
     * BackgroundTaskResult; any other code is passed to the superclass.
     */
    public static final int kACTION_SEARCH_LOCATION = 100;
    public static final int kACTION_SEARCH_TASK = 101;
    /**
     * Boolean intent extra read in onCreate; when true the screen searches locations instead of
     * tasks.
     */
    public static final String kCALLER_ACTIVITY_TREE_VIEW = "caller_activity_tree_view";
    /**
     * Result extra carrying the chosen location's UUID as a string, set only in location mode.
     */
    public static final String kLOCATION_ID = "location_id";
    /**
     * Result extra carrying the enum id string of CASE or SERVICE, decided from the tapped row's
     * leading icon.
     */
    public static final String kTask_Type = "task_type";
    public static final String kTask_ID = "task_id";

    /**
     * Decides the mode for the whole activity: menu groups, query hints, which background action
     * runs and what a tap returns.
     */
    private boolean mblnCalledFromTreeView = false;
    /**
     * Internal path prefix that limits location results to one subtree; stays empty when no
     * location extra is given, and then the LIKE prefix test matches every path.
     */
    private String mRootLocInternalPath = "";
    private ListView lstSearchList;
    /**
     * Wraps mlstLocationPaths as its backing list, so clear() on the adapter empties that list
     * too.
     */
    private ArrayAdapter<Spanned> moLocationSearchAdapter;
    /**
     * Row i of this list is displayed and entry i of mlstLocationIDs is the id returned when row i
     * is tapped, so the two must be appended in step.
     */
    private ArrayList<Spanned> mlstLocationPaths;
    private ArrayList<UUID> mlstLocationIDs;
    private GestureDetector moGestureDectector;
    private String mstrSearchText;
    /**
     * True while a background search runs; set in BackgroundTaskDoWork, cleared in
     * BackgroundTaskResult, and checked by onQueryTextSubmit to ignore a new submit.
     */
    private boolean mblnSearchON;
    /**
     * Holds the menu item id of the chosen search option; getTask uses it to pick which part of a
     * row is bolded.
     */
    private int mSelectedSearchOption;
    /**
     * Shown in a toast by BackgroundTaskResult when a search fails and this text is not empty.
     */
    private String ErrorMessage;
    /**
     * Decided once in onCreateOptionsMenu and reused by onPrepareOptionsMenu to keep the id option
     * hidden.
     */
    boolean showSearchIdOption = false;
    DateFormat dateFormat;
    DateFormat timeFormat;
    /**
     * 2 shows and sorts by start and end date, 1 by start only, 0 by end only; display treats any
     * other value like 0.
     */
    int displayDateMode;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // The layout must be set before the findViewById calls below, which read views from
            // it.
            this.setContentView(R.layout.activity_searchlocation);
            mblnSearchON = false;
            // Read once here, so a change to the setting takes effect only when the activity is
            // recreated.
            displayDateMode = cSyncAgentSettings.getTaskListDateMode(this);
            // Device locale date and time formats, joined by formatDateTime for each task row.
            dateFormat = android.text.format.DateFormat.getDateFormat(this);
            timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            Intent oCallerIntent = this.getIntent();

            if (oCallerIntent.hasExtra(kCALLER_ACTIVITY_TREE_VIEW)) {
                mblnCalledFromTreeView = oCallerIntent.getBooleanExtra(kCALLER_ACTIVITY_TREE_VIEW, false);
            }

            // Restricts the search to the subtree under this location; a malformed id makes
            // UUID.fromString throw into the catch below, which skips the rest of the setup.
            if (oCallerIntent.hasExtra("locationid")) {

                String strExtras = oCallerIntent.getStringExtra("locationid");
                if (!TextUtils.isEmpty(strExtras)) {
                    cLocation oLocation = cLocation.Load(UUID.fromString(strExtras), getApplicationContext());
                    if (oLocation != null) {
                        mRootLocInternalPath = oLocation.Internalpath;
                    }
                }
            }

            // Get the actionbar
            ActionBar oActionBar = this.getSupportActionBar();
            if (oActionBar != null) {

                oActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP);
                // Enable home button
                oActionBar.setDisplayHomeAsUpEnabled(true);
                oActionBar.setDisplayUseLogoEnabled(true);
                oActionBar.setTitle(getString(R.string.searchbutton_content));
            }

            lstSearchList = (ListView) this.findViewById(R.id.searchlocation_listview);
            mlstLocationPaths = new ArrayList<Spanned>();
            mlstLocationIDs = new ArrayList<UUID>();

            // Touches go through the gesture detector so that only a confirmed single tap selects
            // a row; no item click listener is used.
            moGestureDectector = new GestureDetector(this, new ListGestureListener());
            lstSearchList.setOnTouchListener(moListTouchListener);

            // The default option matches the mode: site name for locations, task name for tasks.
            if (mblnCalledFromTreeView) {
                mSelectedSearchOption = R.id.checkboxLocName;
            } else {
                mSelectedSearchOption = R.id.checkboxTaskName;
            }

            // The rows are Spanned HTML. getView rebuilds each row with the icon font applied to
            // its first character. In task rows that character is the icon glyph getTask puts
            // first, because Html.fromHtml drops any leading bold tag.
            moLocationSearchAdapter = new ArrayAdapter<Spanned>(getApplicationContext(), R.layout.list_search_location, R.id.list_searchlocation_path, mlstLocationPaths) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);

                    TextView txtLocationPath = (TextView) v.findViewById(R.id.list_searchlocation_path);
                    // The typeface is loaded from assets each time a row is drawn.
                    Typeface iconFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_path));
                    SpannableStringBuilder sb = new SpannableStringBuilder(moLocationSearchAdapter.getItem(position));
                    sb.setSpan(new CustomTypefaceSpan("", iconFont), 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    txtLocationPath.setText(sb);
                    return v;

                }
            };
            lstSearchList.setAdapter(moLocationSearchAdapter);

        } catch (Exception ex) {

            // Any setup failure is logged, and the activity stays open with whatever was built
            // before the throw.
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {

            // The search field lives in the action bar, and its listener drives every search on
            // this screen.
            getMenuInflater().inflate(R.menu.frm_search, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);

            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(SearchQueryListener);
            // Opens the search field expanded instead of as an icon.
            searchView.setIconified(false);

            // The overflow submenu holds two option groups, one for sites and one for tasks, and
            // only the group for the current mode is shown.
            Menu oOverflowMenu = menu.findItem(R.id.menu_overflow).getSubMenu();

            // Hide the selections in case of site specific
            if (mblnCalledFromTreeView) {

                searchView.setQueryHint(getString(R.string.SearchSite));
                oOverflowMenu.setGroupVisible(R.id.group_siteoptions, true);
                oOverflowMenu.setGroupVisible(R.id.group_taskoptions, false);
                MenuItem checkboxLocName = menu.findItem(R.id.checkboxLocName);

            } else {

                // The hint wording follows the web service version: jobs from 18.1, tasks below
                // it.
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    searchView.setQueryHint(getString(R.string.SearchJob));
                } else {
                    searchView.setQueryHint(getString(R.string.SearchTask));
                }

                oOverflowMenu.setGroupVisible(R.id.group_siteoptions, false);
                oOverflowMenu.setGroupVisible(R.id.group_taskoptions, true);
                MenuItem checkboxTaskId = menu.findItem(R.id.checkboxTaskId);

                // 18.3 and above always offer the id search; 18.1 only when any job id exists
                if (cSyncAgentSettings.isWebserviceVersion_18_3_orAbove(getApplicationContext())) {
                    showSearchIdOption = true;
                } else if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {

                    // For 18.1 the id option shows only if any row has a job id. The first row
                    // holds two counts that are summed; for example incCount 0 and saCount 3 gives
                    // 3, which shows the option.
                    Cursor oHasJobIdsCursor = null;
                    try {

                        oHasJobIdsCursor = mGetHasJobIdsCursor_InBackground();

                        if (oHasJobIdsCursor != null && oHasJobIdsCursor.getCount() > 0) {

                            oHasJobIdsCursor.moveToFirst();
                            int incCount_Index = oHasJobIdsCursor.getColumnIndex("incCount");
                            int saCount_Index = oHasJobIdsCursor.getColumnIndex("saCount");

                            int totalJobIdCount = (oHasJobIdsCursor.getInt(incCount_Index) + oHasJobIdsCursor.getInt(saCount_Index));
                            if (totalJobIdCount > 0) {
                                showSearchIdOption = true;
                            }

                        }

                    } finally {
                        if (oHasJobIdsCursor != null) {
                            oHasJobIdsCursor.close();
                        }
                    }

                }

                // Below 18.1 neither branch above runs, so the flag stays false and the id option
                // is hidden.
                if (!showSearchIdOption) checkboxTaskId.setVisible(false);

            }


        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
        }

        // Returning true makes the menu display.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try {

            // Runs before each display of the menu and reapplies the hints, the group visibility
            // and the task name title, so they follow the current mode and version.
            Menu oOverflowMenu = menu.findItem(R.id.menu_overflow).getSubMenu();

            // Hide the selections in case of site specific
            if (mblnCalledFromTreeView) {

                searchView.setQueryHint(getString(R.string.SearchSite));
                oOverflowMenu.setGroupVisible(R.id.group_siteoptions, true);
                oOverflowMenu.setGroupVisible(R.id.group_taskoptions, false);

            } else {

                MenuItem checkboxTaskName = menu.findItem(R.id.checkboxTaskName);
                // To know which version to call for the method from the Sync Agent Settings
                // If the version is < 18.1, then grab tasks.
                // If the version is 18.1 or above, grab jobs
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    searchView.setQueryHint(getString(R.string.SearchJob));
                    // Literal titles replace the item's resource title depending on the version.
                    checkboxTaskName.setTitle("Job Name");
                } else {
                    searchView.setQueryHint(getString(R.string.SearchTask));
                    checkboxTaskName.setTitle("Task Name");
                }

                oOverflowMenu.setGroupVisible(R.id.group_siteoptions, false);
                oOverflowMenu.setGroupVisible(R.id.group_taskoptions, true);
                MenuItem checkboxTaskId = menu.findItem(R.id.checkboxTaskId);

                if (!showSearchIdOption) {
                    checkboxTaskId.setVisible(false);
                }

            }

            // On failure the exception is logged and false is returned, which keeps the menu from
            // showing.
            return super.onPrepareOptionsMenu(menu);

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
            return false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            int id = item.getItemId();

            switch (id) {

                // The up button finishes with RESULT_CANCELED, so the caller gets no id.
                case android.R.id.home:
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return true;

                // After this call control falls through to the superclass handler at the end.
                case R.id.action_hptask:
                    gotoHelpdeskHighPriority();
                    break;

                case R.id.checkboxLocName:
                case R.id.checkboxLocCity:
                case R.id.checkboxLocPostcode:
                case R.id.checkboxLocReference:
                case R.id.checkboxLocNumber:
                case R.id.checkboxTaskName:
                case R.id.checkboxTaskLocation:
                case R.id.checkboxTaskId:
                    // Every search option item marks itself checked, switches the option (which
                    // empties both result lists) and refreshes the list so it shows empty.
                    item.setChecked(true);
                    UpdateSearchOption(id);
                    moLocationSearchAdapter.notifyDataSetChanged();
                    return true;

            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
        }

        // Reached for unhandled ids, for the help desk action and after a caught exception.
        return super.onOptionsItemSelected(item);
    }

    SearchView.OnQueryTextListener SearchQueryListener = new SearchView.OnQueryTextListener() {

        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to SearchView's default handling; searching
            // happens only on submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // A submit during a running search is consumed and ignored.
            if (mblnSearchON) return true;

            if (moLocationSearchAdapter != null) {
                // Because the adapter wraps mlstLocationPaths, this empties that list;
                // mlstLocationIDs is cleared later by the background search.
                moLocationSearchAdapter.clear();
                moLocationSearchAdapter.notifyDataSetChanged();
            }

            if (!TextUtils.isEmpty(query)) {

                // At least three characters are needed, so "ab" only shows a toast and no search
                // starts.
                if (query.length() > 2) {

                    // Stored lower-cased; the location queries bind it and getTask compares each
                    // path segment against it in lower case.
                    mstrSearchText = query.toLowerCase(Locale.getDefault());

                    // The list is detached while the background search fills its backing lists.
                    lstSearchList.setAdapter(null);

                    // The mode picks the action code; the text is the caption for the progress
                    // overlay.
                    if (mblnCalledFromTreeView) {
                        StartBackgroundTask(kACTION_SEARCH_LOCATION, "Searching For Location");
                    } else {
                        StartBackgroundTask(kACTION_SEARCH_TASK, "Searching For Task");
                    }

                    hideKeyboard();

                } else {
                    cApplicationData.ShowToast(getApplicationContext(), R.string.srchtreenode_page_morethantwo);
                }

            }
            // Returning false lets SearchView also carry out its default submit action.
            return false;
        }

    };

    /**
     * Switching the option throws away the old results and query, so rows built for one option
     * never show under another.
     */
    private void UpdateSearchOption(int id) {

        if (mlstLocationPaths != null) {
            mlstLocationPaths.clear();
        }

        if (mlstLocationIDs != null) {
            mlstLocationIDs.clear();
        }

        // false sets the empty query without sending a submit.
        searchView.setQuery("", false);
        searchView.setIconified(false);

        mSelectedSearchOption = id;

        switch (id) {

            case R.id.checkboxLocName:
                searchView.setQueryHint(getString(R.string.SearchSiteName));
                break;
            case R.id.checkboxLocCity:
                searchView.setQueryHint(getString(R.string.SearchSiteCity));
                break;
            case R.id.checkboxLocPostcode:
                searchView.setQueryHint(getString(R.string.SearchSitePostcode));
                break;
            case R.id.checkboxLocReference:
                searchView.setQueryHint(getString(R.string.SearchSiteReference));
                break;
            case R.id.checkboxLocNumber:
                searchView.setQueryHint(getString(R.string.SearchSiteNumber));
                break;
            case R.id.checkboxTaskName:
                // The task option hints use job wording from web service 18.1, task wording below
                // it.
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    searchView.setQueryHint(getString(R.string.SearchJobName));
                } else {
                    searchView.setQueryHint(getString(R.string.SearchTaskName));
                }
                break;
            case R.id.checkboxTaskLocation:
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    searchView.setQueryHint(getString(R.string.SearchJobLocation));
                } else {
                    searchView.setQueryHint(getString(R.string.SearchTaskLocation));
                }
                break;
            case R.id.checkboxTaskId:
                if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                    searchView.setQueryHint("Search Job Id");
                } else {
                    searchView.setQueryHint("Search Task Id");
                }
                break;
            default:
                searchView.setQueryHint(getString(R.string.search_appbar_text));
                break;

        }

    }

    /**
     * Orders nulls after every non-null value: (null, date) gives 1, (date, null) gives -1 and
     * (null, null) gives 0, so tasks with no date sort to the end.
     */
    private static <T extends Comparable<T>> int compareNullable(T a, T b) {
        if (a == null) {
            return b == null ? 0 : 1;
        }
        return b == null ? -1 : a.compareTo(b);
    }

    /**
     * Returns an empty string for a missing date, otherwise the locale date and time separated by
     * a space.
     */
    private String formatDateTime(Date oDate) {
        if (oDate == null) {
            return "";
        }
        return String.format("%s %s", dateFormat.format(oDate), timeFormat.format(oDate));
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the search field's window token, since the keyboard was opened for that field.
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }

    }

    /**
     * Shows or hides the progress overlay and sets its caption; intAction is not used, and "lock"
     * here means only the overlay's visibility.
     */
    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strWaitText) {

        try {

            LinearLayout oActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
            TextView txtProgressTitle = (TextView) findViewById(R.id.progressTitle);

            txtProgressTitle.setText(strWaitText);

            if (blnLock) {
                oActivityIndicator.setVisibility(View.VISIBLE);
            } else {
                oActivityIndicator.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI()", this, ex);
        }

    }

    /**
     * getLocation and getTask return true only when they built at least one row; an exception is
     * logged and reported as false.
     */
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {

        try {

            switch (intAction) {

                case kACTION_SEARCH_LOCATION:
                    // The busy flag is set here, when the worker starts, rather than at submit
                    // time.
                    mblnSearchON = true;
                    return this.getLocation();

                case kACTION_SEARCH_TASK:
                    mblnSearchON = true;
                    return this.getTask();

            }

            return super.BackgroundTaskDoWork(intAction, oAsyncTask);

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork()", this, ex);
            return false;
        }

    }

    /**
     * Runs the named query with no selection arguments. onCreateOptionsMenu reads its incCount and
     * saCount columns and closes the cursor.
     */
    private Cursor mGetHasJobIdsCursor_InBackground() throws Exception {

        Cursor oCursor = null;

        String strStoredProcName = "query_search_hasjobids";
        String strSelection = null;
        String[] strSelectionArgs = {};
        String strSortOrder = null;

        oCursor = cDatabaseManager.getInstance().query(strStoredProcName,
                null,
                strSelection,
                strSelectionArgs,
                strSortOrder,
                getApplicationContext());

        return oCursor;
    }

    /**
     * Picks the incident or service appointment named query and binds eight positional values. The
     * caller owns the returned cursor and must close it.
     */
    private Cursor mGetTaskCursor_InBackground(String strTask, boolean blnIsIncident) throws Exception {

        Cursor oCursor = null;

        String strStoredProcName = blnIsIncident ? "query_search_incident" : "query_search_serviceappointment";

        String strSelection = null;

        boolean blnSigs = false;
        boolean blnReports = true;

        // Service appointments pass "0"; only incidents use the SLA threshold from settings.
        String threshold = "0";

        if (blnIsIncident) {
            threshold = cSettingsItem.getSlaThreshold(getApplicationContext());
        }

        cApplicationData oApplicationData = cApplicationData
                .sharedApplicationData(getApplicationContext());
        cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

        UUID oSelectedTeamId = oAuditSession.getSelectedTeamId();

        // With no selected team an empty string is passed in the team slot.
        String strTeamId = oSelectedTeamId == null ? "" : oSelectedTeamId
                .toString();

        String[] strSelectionArgs = new String[]{String.valueOf(blnIsIncident), // CASE/SERVICE
                
                String.valueOf(false), // Completed/NotCompleted
                String.valueOf(blnSigs), // Signature required
                String.valueOf(blnReports), // Flagged Email Reports
                String.valueOf(true), // Site is Active
                strTeamId, // Team ID (locations)
                String.valueOf(threshold), // SLA Threshold
                strTask // TEXT - search
        };

        String strSortOrder = null;

        oCursor = cDatabaseManager.getInstance().query(strStoredProcName,
                null,
                strSelection,
                strSelectionArgs,
                strSortOrder,
                getApplicationContext());

        return oCursor;
    }

    /**
     * Gathers cases first and service appointments second, then sorts them. Each item becomes
     * three or four HTML lines: icon, name and status; the location path; then the date line or
     * lines chosen by displayDateMode.
     */
    private Boolean getTask() throws Exception {

        Cursor oCaseCursor = null;
        Cursor oTaskCursor = null;

        try {

            ArrayList<cTaskItem> alTasks = new ArrayList<>();

            Comparator<cTaskItem> oComparator = new Comparator<cTaskItem>() {

                int compareMode = 0;

                @Override
                public int compare(cTaskItem arg0, cTaskItem arg1) {

                    // displayDateMode picks the sort keys. Mode 2 sorts by start, then location,
                    // then end; mode 1 by start then location; mode 0 by end then location. Any
                    // other value returns 0, so the stable sort keeps cases before service
                    // appointments. For example in mode 1, a task starting at 09:00 sorts before
                    // one with no start date.
                    switch (displayDateMode) {
                        case 2:
                            return compareBoth(arg0, arg1);
                        case 1:
                            return compareStart(arg0, arg1);
                        case 0:
                            return compareEnd(arg0, arg1);
                        default:
                            return 0;
                    }

                }

                int compareBoth(cTaskItem arg0, cTaskItem arg1) {

                    // A missing date sorts after any present date. A task whose path failed to
                    // load cannot be compared here.
                    int stEqual = compareNullable(arg0.StartAuditTime, arg1.StartAuditTime);

                    if (stEqual != 0) {
                        return stEqual;
                    }

                    int locEqual = arg0.Location.compareTo(arg1.Location);

                    if (locEqual != 0) {
                        return locEqual;
                    }

                    return compareNullable(arg0.NextAuditTime, arg1.NextAuditTime);

                }

                public int compareStart(cTaskItem arg0, cTaskItem arg1) {

                    int stEqual = compareNullable(arg0.StartAuditTime, arg1.StartAuditTime);

                    if (stEqual != 0) {
                        return stEqual;
                    }

                    return arg0.Location.compareTo(arg1.Location);

                }

                public int compareEnd(cTaskItem arg0, cTaskItem arg1) {

                    int stEqual = compareNullable(arg0.NextAuditTime, arg1.NextAuditTime);

                    if (stEqual != 0) {
                        return stEqual;
                    }

                    return arg0.Location.compareTo(arg1.Location);

                }

            };

            // Every task search option queries the database; the option changes only the hint
            // and which part of each row is bolded
            if (mSelectedSearchOption == R.id.checkboxTaskName || mSelectedSearchOption == R.id.checkboxTaskLocation
                    || mSelectedSearchOption == R.id.checkboxTaskId) {

                oCaseCursor = mGetTaskCursor_InBackground(mstrSearchText, true);
                ArrayList<cTaskItem> oCasesList = grabCases(oCaseCursor);
                alTasks.addAll(oCasesList);

                oTaskCursor = mGetTaskCursor_InBackground(mstrSearchText, false);
                ArrayList<cTaskItem> oTaskList = grabSa(oTaskCursor);
                alTasks.addAll(oTaskList);

                // ArrayList.sort is stable, so tasks that compare equal keep their fetch order.
                alTasks.sort(oComparator);

            }

            // Both lists are rebuilt while the adapter is detached, so the view never draws them
            // half filled.
            mlstLocationPaths.clear();
            mlstLocationIDs.clear();

            for (int i = 0; i < alTasks.size(); i++) {

                cTaskItem oTaskItem = alTasks.get(i);
                StringBuilder oKeyValueSB = new StringBuilder();

                // The leading icon marks the type: a briefcase for cases and a clock for service
                // appointments. The tap handler finds the type again by checking for the briefcase
                // at the start of the row.
                String strTaskIcon = getString(R.string.icon_case_briefcase);
                if (oTaskItem.TaskType == cTaskItem.eTaskTypeEnumerator.SERVICE) {
                    strTaskIcon = getString(R.string.icon_sa_clock);
                }

                // The name option bolds the icon, the name and the status; the other options bold
                // nothing on this line.
                if (mSelectedSearchOption == R.id.checkboxTaskName) {

                    oKeyValueSB.append("<b>" + strTaskIcon + " " + oTaskItem.Name + "</b>" + " - " + oTaskItem.Status);

                } else {

                    oKeyValueSB.append(strTaskIcon + " " + oTaskItem.Name + " - " + oTaskItem.Status);

                }

                oKeyValueSB.append("<br>");

                // Show Location Path String Formatting
                if (mSelectedSearchOption == R.id.checkboxTaskLocation) {

                    // Splits the stored path on ">" and bolds each segment that contains the
                    // search text. Every segment gets " > " after it, so with search "floor" the
                    // path "Site A>Floor 2" becomes "Site A > <b>Floor 2</b> > ".
                    String strLocPart[] = oTaskItem.Location.split(">");
                    for (String strLoc : strLocPart) {

                        if (strLoc.toLowerCase().contains(mstrSearchText)) {
                            oKeyValueSB.append("<b>" + strLoc + "</b>" + " > ");
                        } else {
                            oKeyValueSB.append(strLoc + " > ");
                        }

                    }

                } else {
                    // Other options show the path as cSite.getHTMLFormattedPath formats it.
                    oKeyValueSB.append(cSite.getHTMLFormattedPath(oTaskItem.Location));
                }

                oKeyValueSB.append("<br>");
                String StartTime = formatDateTime(oTaskItem.StartAuditTime);

                String EndTime = formatDateTime(oTaskItem.NextAuditTime);

                // Mode 2 shows the start and end on separate lines, mode 1 only the start, and any
                // other value only the end.
                if (displayDateMode == 2) {
                    oKeyValueSB.append(StartTime + "<br>");
                    oKeyValueSB.append(EndTime);
                } else if (displayDateMode == 1) {
                    oKeyValueSB.append(StartTime);
                } else {
                    oKeyValueSB.append(EndTime);
                }

                // The id and the row are appended together, so index i in both lists describes the
                // same task.
                mlstLocationIDs.add(oTaskItem.Id);
                mlstLocationPaths.add(Html.fromHtml(oKeyValueSB.toString()));
            }

            // Reports success only if at least one row was built.
            return mlstLocationPaths != null && mlstLocationPaths.size() > 0;

        } finally {

            // Close the cursors
            if (oCaseCursor != null) {
                oCaseCursor.close();
            }

            if (oTaskCursor != null) {
                oTaskCursor.close();
            }

        }

    }

    /**
     * Maps service appointment rows to task items: subject, activityid, inno_path, status name,
     * and scheduled start and end. A null or empty cursor, or one without the activityid column,
     * gives an empty list.
     */
    private ArrayList<cTaskItem> grabSa(Cursor oCursor) {

        ArrayList<cTaskItem> alTasks = new ArrayList<>();

        if (oCursor == null || oCursor.getCount() <= 0) {
            return alTasks;
        }

        oCursor.moveToFirst();

        int subjectCol = oCursor.getColumnIndex("subject");
        int activityIdCol = oCursor.getColumnIndex("activityid");
        int pathDescriptionCol = oCursor.getColumnIndex("inno_path");
        int statusNameCol = oCursor.getColumnIndex("inno_statusname");
        int atStartTimeCol = oCursor.getColumnIndex("scheduledstart");
        int atEndTimeCol = oCursor.getColumnIndex("scheduledend");

        if (activityIdCol != -1) {
            while (!oCursor.isAfterLast()) {

                UUID oTaskId;

                // A null id is stored as null; a malformed id makes UUID.fromString throw out of
                // the method.
                if (activityIdCol != -1 && !oCursor.isNull(activityIdCol)) {
                    oTaskId = UUID.fromString(oCursor.getString(activityIdCol));
                } else {
                    oTaskId = null;
                }

                cTaskItem oTaskItem = new cTaskItem();

                oTaskItem.Id = oTaskId;
                oTaskItem.TaskType = cTaskItem.eTaskTypeEnumerator.SERVICE;

                if (statusNameCol != -1 && !oCursor.isNull(statusNameCol)) {
                    oTaskItem.Status = oCursor.getString(statusNameCol);
                } else {
                    oTaskItem.Status = null;
                }

                if (subjectCol != -1 && !oCursor.isNull(subjectCol)) {
                    oTaskItem.Name = oCursor.getString(subjectCol);
                } else {
                    oTaskItem.Name = null;
                }

                if (pathDescriptionCol != -1 && !oCursor.isNull(pathDescriptionCol)) {
                    oTaskItem.Location = oCursor.getString(pathDescriptionCol);
                } else {
                    oTaskItem.Location = null;
                }

                // A date that fails to parse is skipped without error, and the field keeps the
                // value the new cTaskItem gave it.
                if (atStartTimeCol != -1 && !oCursor.isNull(atStartTimeCol)) {
                    try {
                        oTaskItem.StartAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(atStartTimeCol));
                    } catch (Exception ex) {
                    }
                } else {
                    oTaskItem.StartAuditTime = null;
                }

                if (atEndTimeCol != -1 && !oCursor.isNull(atEndTimeCol)) {
                    try {
                        oTaskItem.NextAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(atEndTimeCol));
                    } catch (Exception ex) {
                    }
                } else {
                    oTaskItem.NextAuditTime = null;
                }

                alTasks.add(oTaskItem);

                oCursor.moveToNext();

            }
        }

        return alTasks;

    }

    /**
     * Maps incident rows to task items, like grabSa but with title, incidentid, createdon as the
     * start and followupby as the end. Every item is marked CASE.
     */
    private ArrayList<cTaskItem> grabCases(Cursor oCursor) {

        ArrayList<cTaskItem> alTasks = new ArrayList<>();

        if (oCursor == null || oCursor.getCount() <= 0) {
            return alTasks;
        }

        oCursor.moveToFirst();

        int titleCol = oCursor.getColumnIndex("title");
        int incidentIdCol = oCursor.getColumnIndex("incidentid");
        int pathDescriptionCol = oCursor.getColumnIndex("inno_path");
        int statusNameCol = oCursor.getColumnIndex("inno_statusname");
        int atStartTimeCol = oCursor.getColumnIndex("createdon");
        int atEndTimeCol = oCursor.getColumnIndex("followupby");

        if (incidentIdCol != -1) {
            while (!oCursor.isAfterLast()) {

                UUID oTaskId;

                // A malformed id throws out of the method and makes the whole task search fail.
                if (incidentIdCol != -1 && !oCursor.isNull(incidentIdCol)) {
                    oTaskId = UUID.fromString(oCursor.getString(incidentIdCol));
                } else {
                    oTaskId = null;
                }

                cTaskItem oTaskItem = new cTaskItem();

                oTaskItem.Id = oTaskId;
                oTaskItem.TaskType = cTaskItem.eTaskTypeEnumerator.CASE;

                if (titleCol != -1 && !oCursor.isNull(titleCol)) {
                    oTaskItem.Name = oCursor.getString(titleCol);
                } else {
                    oTaskItem.Name = null;
                }

                if (pathDescriptionCol != -1 && !oCursor.isNull(pathDescriptionCol)) {
                    oTaskItem.Location = oCursor.getString(pathDescriptionCol);
                } else {
                    oTaskItem.Location = null;
                }

                if (statusNameCol != -1 && !oCursor.isNull(statusNameCol)) {
                    oTaskItem.Status = oCursor.getString(statusNameCol);
                } else {
                    oTaskItem.Status = null;
                }

                // Parse failures are swallowed, as in grabSa, so one bad date does not drop the
                // case.
                if (atStartTimeCol != -1 && !oCursor.isNull(atStartTimeCol)) {
                    try {
                        oTaskItem.StartAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(atStartTimeCol));
                    } catch (Exception ex) {
                    }
                } else {
                    oTaskItem.StartAuditTime = null;
                }

                if (atEndTimeCol != -1 && !oCursor.isNull(atEndTimeCol)) {
                    try {
                        oTaskItem.NextAuditTime = aDatabaseTable.mStringToDate(oCursor.getString(atEndTimeCol));
                    } catch (Exception ex) {
                    }
                } else {
                    oTaskItem.NextAuditTime = null;
                }

                alTasks.add(oTaskItem);

                oCursor.moveToNext();

            }
        }

        return alTasks;
    }

    /**
     * Finds active locations under mRootLocInternalPath whose name, city, postcode, number or
     * reference contains the search text, and falls back to word matching on the path. It then
     * keeps only sites under the user's root locations that the selected team or one of its parent
     * teams owns. Each kept site's row is its ancestors' names followed by its own name in bold.
     */
    private Boolean getLocation() throws Exception {

        Cursor oCursor = null;

        Cursor oUserCursor = null;

        try {

            ArrayList<cLocation> alLocations = new ArrayList<>();

            cApplicationData oApplicationData = cApplicationData
                    .sharedApplicationData(getApplicationContext());
            cAuditSessionWrapper oAuditSession = oApplicationData.getCurrentAuditSession(getApplicationContext());

            // The text is bound five times, once per LIKE; the prefix test uses the root path and
            // the state must be ACTIVE. SQLite LIKE ignores case only for ASCII letters.
            oCursor = cDatabaseManager.getInstance().query("inno_location",
                    null,
                    "( inno_name LIKE '%' || ? || '%' " +
                            "OR inno_siteaddresscity LIKE '%' || ? || '%' " +
                            "OR inno_siteaddresspostcode LIKE '%' || ? || '%' " +
                            "OR inno_sitelocationnumber LIKE '%' || ? || '%' " +
                            "OR inno_sitelocationreference LIKE '%' || ? || '%' ) " +
                            "AND inno_internalpath LIKE '' || ? || '%' " +
                            "AND statecode = ?",
                    new String[]{mstrSearchText, mstrSearchText, mstrSearchText, mstrSearchText, mstrSearchText, mRootLocInternalPath, cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()},
                    "inno_internalpath ASC",
                    getApplicationContext());

            // Nothing matched, search by path
            if (oCursor == null || oCursor.getCount() == 0) {

                // Each whitespace-separated word has its non-word characters removed and must
                // appear somewhere in inno_path. For example "north wing-2" becomes inno_path LIKE
                // '%north%' AND inno_path LIKE '%wing2%'. The words are written into the SQL text,
                // not bound.
                String strDesiredPath = "";
                String strArr[] = mstrSearchText.split("\\s+");
                for (int i = 0; i < strArr.length; i++) {

                    // Strip the special characters
                    strArr[i] = strArr[i].replaceAll("[^\\w]", "");
                    strDesiredPath += "inno_path LIKE '%' || '" + strArr[i] + "' || '%' AND ";

                }

                oCursor = cDatabaseManager.getInstance().query("inno_location",
                        null,
                        strDesiredPath + "inno_internalpath LIKE '' || ? || '%' " +
                                "AND statecode = ?",
                        new String[]{mRootLocInternalPath, cLocation.eStatecodeEnumerator.ACTIVE.getEnumIdAsString()},
                        "inno_internalpath ASC",
                        getApplicationContext());

            }

            if (oCursor != null && oCursor.getCount() > 0) {

                oCursor.moveToFirst();
                while (!oCursor.isAfterLast()) {

                    // Duplicates are skipped through cLocation's own equality.
                    cLocation oSite = new cLocation(oCursor);

                    if (!alLocations.contains(oSite)) {
                        alLocations.add(oSite);
                    }

                    oCursor.moveToNext();

                }

                // The cursor is closed and set to null here so the finally block does not close it
                // again.
                if (oCursor != null) {
                    oCursor.close();
                }

                oCursor = null;

            }

            // When nothing matched, the else branch at the end clears both lists, so no earlier
            // results remain.
            if (alLocations.size() > 0) {

                // Clear the previous results
                mlstLocationPaths.clear();
                mlstLocationIDs.clear();

                // Get the internal paths of the user's root locations
                ArrayList<String> rootLocs = new ArrayList<String>();

                // Internal paths of the user's root locations. With none, rootLocs becomes null,
                // every match is dropped and the search reports no result.
                oUserCursor = cDatabaseManager.getInstance().query("search_user_locations",
                        null,
                        null,
                        null,
                        null,
                        getApplicationContext());

                if (oUserCursor != null && oUserCursor.getCount() > 0) {

                    oUserCursor.moveToFirst();

                    while (!oUserCursor.isAfterLast()) {

                        String strInternalPath = oUserCursor.getString(oUserCursor.getColumnIndex("inno_internalpath"));
                        rootLocs.add(strInternalPath);

                        oUserCursor.moveToNext();

                    }

                    if (oUserCursor != null) {
                        oUserCursor.close();
                    }
                    oUserCursor = null;

                } else {

                    rootLocs = null;

                }

                // Collect the selected team and its parent teams
                ArrayList<UUID> locsIdList = null;
                // The team filter applies only in NORMAL audit mode. It collects the selected team
                // and then each parent, stopping at an empty parent or one that cannot be loaded.
                // If the selected team itself cannot be loaded the list stays empty, so the
                // ownership check keeps no site.
                if (rootLocs != null && oAuditSession.AuditMode == eAuditMode.NORMAL) {
                    UUID teamId = oAuditSession.getSelectedTeamId();
                    cTeam oTeam = cTeam.Load(teamId, getApplicationContext());

                    locsIdList = new ArrayList<UUID>();

                    if (oTeam != null) {
                        locsIdList.add(teamId);

                        while (oTeam.Parent != null
                                && !cApplicationData.IsEmptyUUID(oTeam.Parent)) {

                            oTeam = cTeam.Load(oTeam.Parent, getApplicationContext());
                            if (oTeam != null) {
                                locsIdList.add(oTeam.getLocalId());
                            } else {
                                break;
                            }

                        }

                    }

                }

                // A site is kept when its internal path begins with a root's path and, when a team
                // list exists, its owner is in that list. Looping roots first orders the results
                // by root, and the contains check stops a site under two roots from showing twice.
                ArrayList<cLocation> fileteredLocs = new ArrayList<cLocation>();
                if (rootLocs != null) {
                    for (String leaf : rootLocs) {

                        for (cLocation oSite : alLocations) {

                            if (oSite.Internalpath.startsWith(leaf)) {

                                // Check the owner is one of the collected teams
                                if ((locsIdList == null || locsIdList
                                        .contains(oSite.Ownerid))) {

                                    if (!fileteredLocs.contains(oSite)) {
                                        fileteredLocs.add(oSite);
                                    }

                                }

                            }

                        }

                    }
                }

                if (fileteredLocs.size() > 0) {

                    // Known locations used to look up the parents
                    ArrayList<cLocation> fullSites = new ArrayList<cLocation>();
                    fullSites.addAll(fileteredLocs);

                    // Build the display path of each location from its ancestors
                    for (cLocation oSite : fileteredLocs) {

                        // The id is appended in the same loop pass as its row, which keeps the two
                        // lists aligned.
                        mlstLocationIDs.add(oSite.getLocationid());

                        StringBuilder oKeyValueSB = new StringBuilder();
                        oKeyValueSB.append("<b>" + oSite.Name + "</b>");

                        boolean found;

                        // The path is built right to left by inserting each ancestor's name at the
                        // front. For example, site C under B under A gives "A &gt; B &gt;
                        // <b>C</b>". The walk stops at an empty parent, or when a parent cannot be
                        // loaded.
                        while (oSite != null
                                && !cApplicationData.IsEmptyUUID(oSite.Parent)) {

                            found = false;

                            // Look in the current list to find the parent
                            for (cLocation oSite2 : fullSites) {

                                if (oSite2.getLocationid().equals(oSite.Parent)) {
                                    oSite = oSite2;
                                    found = true;
                                    break;
                                }

                            }

                            // if not found, get it
                            if (!found) {

                                // A parent missing from the database sets oSite to null, which
                                // ends the walk with the path built so far.
                                cLocation oParentSite = cLocation.Load(oSite.Parent, getApplicationContext());
                                if (oParentSite != null) {
                                    fullSites.add(oParentSite);
                                }
                                oSite = oParentSite;

                            }

                            if (oSite != null) {
                                oKeyValueSB.insert(0, " &gt; ");
                                oKeyValueSB.insert(0, oSite.Name);
                            }

                        }

                        mlstLocationPaths
                                .add(Html.fromHtml(oKeyValueSB.toString()));

                    }

                }

            } else {
                mlstLocationPaths.clear();
                mlstLocationIDs.clear();
            }

            // An empty result counts as failure.
            return mlstLocationPaths != null && mlstLocationPaths.size() > 0;

        } finally {

            // Closes any cursor still open if a step above threw.
            if (oCursor != null) {
                oCursor.close();
            }

            if (oUserCursor != null) {
                oUserCursor.close();
            }

        }

    }

    /**
     * Both search actions clear the busy flag and reattach the adapter that the submit detached.
     * The adapter is reattached even on failure, so the list reappears with whatever the lists
     * hold.
     */
    @Override
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancel) {

        try {

            switch (intAction) {

                case kACTION_SEARCH_LOCATION:

                    mblnSearchON = false;
                    lstSearchList.setAdapter(moLocationSearchAdapter);

                    if (blnSuccess) {

                        moLocationSearchAdapter.notifyDataSetChanged();

                        // getLocation returns true only when rows exist, so this toast covers a
                        // success with an empty list.
                        if (mlstLocationPaths.size() == 0) {
                            cApplicationData.ShowToast(getApplicationContext(), R.string.srchtreenode_page_nolocfound);
                        }

                    } else if (!TextUtils.isEmpty(ErrorMessage)) {

                        // A failure shows ErrorMessage when it is set, or otherwise the generic
                        // not-found text.
                        cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);

                    } else {

                        cApplicationData.ShowToast(getApplicationContext(), R.string.srchtreenode_page_nolocfound);

                    }
                    break;

                case kACTION_SEARCH_TASK:

                    mblnSearchON = false;
                    lstSearchList.setAdapter(moLocationSearchAdapter);

                    if (blnSuccess) {

                        moLocationSearchAdapter.notifyDataSetChanged();

                    } else if (!TextUtils.isEmpty(ErrorMessage)) {

                        cApplicationData.ShowToast(getApplicationContext(), ErrorMessage);

                    } else {

                        // For tasks the not-found text uses job or task wording to match the web
                        // service version.
                        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext())) {
                            cApplicationData.ShowToast(getApplicationContext(), "Job not found");
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), "Task not found");
                        }

                    }
                    break;

                default:
                    // Other action codes belong to the superclass.
                    super.BackgroundTaskResult(intAction, blnSuccess, blnCancel);

            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult()", this, ex);
        }

    }

    private View.OnTouchListener moListTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {

            // Events the detector reports as handled, including every down since onDown returns
            // true, are not passed to the list. The rest go to lstSearchList.onTouchEvent so the
            // list still scrolls.
            if (moGestureDectector.onTouchEvent(event)) {
                return true;
            } else {
                return lstSearchList.onTouchEvent(event);
            }

        }
    };

    public class ListGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // Marks every down event handled so that the detector reports it as consumed.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            return super.onDoubleTap(event);

        }

        /**
         * Runs only after the double-tap timeout has passed, so a double tap does not select a
         * row.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            try {

                // A tap that lands on no row gives -1; the get below then throws and the catch
                // logs it, and the activity stays open.
                int position = lstSearchList.pointToPosition((int) e.getX(), (int) e.getY());
                Log.d(TAG, "Single_Tap on list item at " + position);

                if (mblnCalledFromTreeView) {

                    // In location mode the tapped row's id is returned with RESULT_OK and the
                    // activity finishes.
                    UUID oLocationId = mlstLocationIDs.get(position);
                    if (!cApplicationData.IsEmptyUUID(oLocationId)) {

                        Intent i = new Intent();
                        i.putExtra(kLOCATION_ID, oLocationId.toString());
                        setResult(Activity.RESULT_OK, i);
                        finish();

                    }

                } else {

                    // The type is read back from the row text: a row starting with the briefcase
                    // glyph is a case and any other row a service appointment. This relies on
                    // getTask putting the icon first.
                    boolean isCasePath = false;
                    if (mlstLocationPaths != null && mlstLocationPaths.size() > position) {
                        isCasePath = mlstLocationPaths.get(position).toString().startsWith(getString(R.string.icon_case_briefcase));
                    }

                    // An id that IsEmptyUUID reports as empty keeps the activity open without a
                    // result.
                    UUID oTaskId = mlstLocationIDs.get(position);
                    if (!cApplicationData.IsEmptyUUID(oTaskId)) {

                        Intent i = new Intent();
                        i.putExtra(kTask_ID, oTaskId.toString());
                        if (isCasePath) {
                            i.putExtra(kTask_Type, cTaskItem.eTaskTypeEnumerator.CASE.getEnumIdAsString());
                        } else {
                            i.putExtra(kTask_Type, cTaskItem.eTaskTypeEnumerator.SERVICE.getEnumIdAsString());
                        }

                        setResult(Activity.RESULT_OK, i);
                        finish();

                    }

                }

            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSingleTap()", FrmSearchLocationActivity.this, ex);
            }

            // The tap is reported as consumed even when nothing was selected.
            return true;

        }

    }

}
