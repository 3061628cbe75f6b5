/*
 * Lets the user choose a helpdesk team from a spinner and, optionally, a location within that
 * team's site hierarchy, then returns the choice to the caller as Intent extras with RESULT_OK, or
 * RESULT_CANCELED when the Up button is used. A loader fills the spinner from the content
 * provider. When it finishes it selects a row, which fires TeamSelectionListener, which hands the
 * team id to cSitesListAdapter so that adapter loads the sites. That adapter holds most of the
 * shared state: the selected team, the current drill level, the breadcrumb site for each level and
 * the selected site. marrBreadcrumb mirrors those levels for the horizontal breadcrumb list, and
 * mblnDoneEnabled drives the Done menu item. On the site list, a single tap selects a row, a
 * double tap or left swipe drills into it, and a right swipe or Back collapses one level.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cBreadcrumbListArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSitesListAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.customview.HorizontalListView;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;

/**
 * Acts as its own LoaderCallbacks for the one team list loader. All work in callbacks is wrapped
 * so exceptions are logged through cApplicationData rather than thrown to the framework.
 */
public class FrmFilterHelpdeskActivity extends aFrmNfcActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "FrmFilterHdActivity";

    /**
     * Result extra keys: two booleans for the check boxes, and the team and location UUIDs as
     * strings, either of which may be null.
     */
    public static final String kDATA_FILTER_BY_TEAM = "filterbyteam";
    public static final String kDATA_FILTER_BY_LOCATION = "filterbylocation";
    public static final String kDATA_TEAM_ID = "teamid";
    public static final String kDATA_LOCATION_ID = "locationid";

    /**
     * Only loader id used; onCreateLoader returns null for any other id, and the finish/reset
     * callbacks ignore other ids.
     */
    private static final int kURL_TEAMLIST_LOADER = 0;

    private Spinner spTeam;
    private ListView lstSites;
    private CheckBox chkFilterByTeam;
    private CheckBox chkFilterByLocation;
    /**
     * Spinner adapter mapping the cursor's "name" column to text1; it starts with no cursor until
     * onLoadFinished supplies one.
     */
    SimpleCursorAdapter moTeamListAdapter = null;
    /**
     * Owns the selected team id, drill level, per-level breadcrumb sites and selected site, so
     * most screen state is read back from here rather than kept in fields.
     */
    cSitesListAdapter moSitesListAdapter = null;

    private GestureDetector moSiteListGestureDetector;
    /**
     * Runs on every spinner selection: it reloads the sites for the new team and clears the
     * breadcrumbs, since any drill path belonged to the previous team.
     */
    AdapterView.OnItemSelectedListener TeamSelectionListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            try {
                cTeam oTeam;
                // For a cursor-backed spinner, getSelectedItem returns the cursor moved to the
                // selected row, so cTeam is built from that row's columns.
                Cursor c = (Cursor) spTeam.getSelectedItem();
                if (c != null) {
                    oTeam = new cTeam(c);
                } else {
                    oTeam = null;
                }
                moSitesListAdapter.setSelectedTeam(oTeam.getTeamid(), FrmFilterHelpdeskActivity.this, null);
                marrBreadcrumb.clear();
                moBreadcrumbAdapter.notifyDataSetChanged();
                // For example, the team check box reads "<filter-by-team label>: <team name>"; the
                // location label is reset because no site of the new team is selected yet.
                chkFilterByTeam.setText(getString(R.string.filtering_page_filterybyteam)+": "+oTeam.Name);
                chkFilterByLocation.setText(R.string.filtering_page_filterybylocation);
                // Re-evaluated because the team id on the sites adapter has just changed.
                mToggleDoneButtonStatus();
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onItemSelected()", FrmFilterHelpdeskActivity.this, ex);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            try {
                // Clears the team on the sites adapter and restores the plain labels; Done is not
                // re-evaluated here, so it keeps its last state.
                if (parent == spTeam) {

                    moSitesListAdapter.setSelectedTeam(null, FrmFilterHelpdeskActivity.this, null);
                    marrBreadcrumb.clear();
                    moBreadcrumbAdapter.notifyDataSetChanged();
                    chkFilterByTeam.setText(R.string.filtering_page_filterybyteam);
                    chkFilterByLocation.setText(R.string.filtering_page_filterybylocation);
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNothingSelected()", FrmFilterHelpdeskActivity.this, ex);
            }
        }
    };

    private HorizontalListView lstLocationBreadcrumb;
    private ArrayList<cSite> marrBreadcrumb; //ListView Breadcrumb on top of site selection
    private cBreadcrumbListArrayAdapter moBreadcrumbAdapter;
    /**
     * A breadcrumb tap reloads the site list at that crumb's location, for the team already
     * selected, and the breadcrumbs and Done state are refreshed only once that load has finished.
     */
    private AdapterView.OnItemClickListener moBreadcrumbListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {

            try {
    	    	/* Retrieve the breadcrumb item clicked on and determine its level */
                final cSite site = marrBreadcrumb.get(position);

					/* Attempt to drilldown into the site (may have been clicked
					   on an already selected breadcrumb so we may not be able to drilldown) */
                moSitesListAdapter.setSelectedTeamAndLoadForSite(moSitesListAdapter.getSelectedTeamId(), site.getLocationid(),
                        true, false, FrmFilterHelpdeskActivity.this, new Runnable() {

                            @Override
                            public void run() {
                                //This is now on a background thread, need to send it back to the UI thread
                                //to update the UI.
                                try {
                                    // Views may only be changed on the main thread, so all list,
                                    // breadcrumb and menu updates are posted there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //Once the sites have loaded highlight the correct row, drilldown will fail if
                                            //the select crossed a team boundary.
                                            try {

                                                // Only when the load left a site selected is its row
                                                // scrolled to and, if a child view exists at that
                                                // index, focused.
                                                if (moSitesListAdapter.getSelectedSite() != null) {
                                                    lstSites.setSelection(moSitesListAdapter.getSelectedSitePosition());
                                                    View v = lstSites.getChildAt(moSitesListAdapter.getSelectedSitePosition());
                                                    if (v != null) v.requestFocus();
                                                }

                                                //Show the correct breadcrumbs (which may not be correct if the user has selected
                                                //to expand a location which is outside the current team scope)
                                                mUpdateBreadcrumbList();
                                                mToggleDoneButtonStatus();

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

            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BreadcrumbListener - onItemClick() - callback", getApplicationContext(), ex);
            }


        }
    };
    private MenuItem mnuDone;
    /**
     * Source of truth for the Done item; both menu callbacks read it each time the menu is built
     * or invalidated.
     */
    private boolean mblnDoneEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base class is created before the try, so a failure while building views is logged
        // but the activity still exists.
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_filterhelpdesk);

            mSetupActionBar();

            spTeam = (Spinner) findViewById(R.id.filter_helpdesk_spTeam);
            lstSites = (ListView) findViewById(R.id.filter_helpdesk_lstSites);
            chkFilterByTeam = (CheckBox) findViewById(R.id.filter_helpdesk_chkTeam);
            chkFilterByLocation = (CheckBox) findViewById(R.id.filter_helpdesk_chkLocation);

            String[] sourceColums = new String[] {"name"};
            int[] targetFields = new int[]{android.R.id.text1};
            // Null cursor at first, so the spinner is empty until the loader delivers rows.
            moTeamListAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, sourceColums, targetFields, 0);
            moTeamListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTeam.setAdapter(moTeamListAdapter);
            spTeam.setOnItemSelectedListener(TeamSelectionListener);

            moSitesListAdapter = new cSitesListAdapter(lstSites);
            // These flags and TeamTypes are set before any team is chosen, because the first site
            // load is triggered by the spinner listener.
            moSitesListAdapter.LoadTeamStatus = false;
            moSitesListAdapter.CheckForQuestionResults = false;
            moSitesListAdapter.CheckIsAuditable = false;
            moSitesListAdapter.SpannerVisible = false;
            moSitesListAdapter.Adhoc = false;
            moSitesListAdapter.TeamTypes = new cTeam.eTeamtypeEnumerator[]{cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT,
                    cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK,
                    cTeam.eTeamtypeEnumerator.SERVICETRAC,
                    cTeam.eTeamtypeEnumerator.SERVICETRACHELPDESK};


            // Single choice so at most one site row is shown as checked.
            lstSites.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Touch events on the site list go through moSiteListGestureListener into this
            // detector, which turns them into select, expand and collapse actions.
            moSiteListGestureDetector = new GestureDetector(getApplicationContext(), new SiteListGestureListener());
            lstSites.setOnTouchListener(moSiteListGestureListener);

            // Starts the team loader only if none with this id exists yet. A retained loader
            // delivers its cursor to onLoadFinished again instead of querying anew.
            Loader oLoader = getSupportLoaderManager().getLoader(kURL_TEAMLIST_LOADER);

            if (oLoader == null) {
                getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
            }

            // Done starts disabled; it is first re-evaluated when a team selection runs
            // mToggleDoneButtonStatus.
            mSetDoneEnabled(false);

            lstLocationBreadcrumb = (HorizontalListView) findViewById(R.id.lstLocationBreadcrumb);
            // The breadcrumb adapter wraps this list itself, so breadcrumbs change by editing
            // marrBreadcrumb and calling notifyDataSetChanged.
            marrBreadcrumb = new ArrayList<cSite>();
            moBreadcrumbAdapter = new cBreadcrumbListArrayAdapter(this, marrBreadcrumb);
            lstLocationBreadcrumb.setAdapter(moBreadcrumbAdapter);
            lstLocationBreadcrumb.setOnItemClickListener(moBreadcrumbListener);



        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        try {
            spTeam.requestFocus();
            // Same guarded start as in onCreate, so a loader is created if none exists when the
            // screen returns to the foreground.
            Loader oLoader = getSupportLoaderManager().getLoader(kURL_TEAMLIST_LOADER);

            if (oLoader == null) {
                getSupportLoaderManager().initLoader(kURL_TEAMLIST_LOADER, null, this);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.frm_done, menu);

            MenuItem item = menu.findItem(R.id.action_done);

            // mutate() keeps the alpha change from altering other uses of the same icon drawable;
            // 255 is fully opaque and 70 looks greyed out.
            if (mblnDoneEnabled) {
                item.getIcon().mutate().setAlpha(255);
                item.setEnabled(true);
            } else {
                item.getIcon().mutate().setAlpha(70);
                item.setEnabled(false);
            }
            // ShowHPicon comes from the base class and decides whether the action_hptask item
            // appears.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
        }
        // Returns true even after an exception, so the menu is still displayed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem item = menu.findItem(R.id.action_done);

            if (mblnDoneEnabled) {
                item.getIcon().mutate().setAlpha(255);
                item.setEnabled(true);
            } else {
                item.getIcon().mutate().setAlpha(70);
                item.setEnabled(false);
            }
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            // A failure while preparing the menu is logged and false is returned, so the menu is
            // not shown for that pass.
            return super.onPrepareOptionsMenu(menu);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                // Up leaves with RESULT_CANCELED and no extras.
                setResult(RESULT_CANCELED);
                finish();
                return true;
            } else if (id == R.id.action_done) {
                try {
                    boolean blnFilterByTeam = chkFilterByTeam.isChecked();
                    boolean blnFilterByLocation = chkFilterByLocation.isChecked();
                    // Ids become strings, or null when the adapter has no team or no selected
                    // site.
                    String strTeamID = (moSitesListAdapter.getSelectedTeamId() != null ? moSitesListAdapter.getSelectedTeamId().toString() : null);
                    String strLocationID = (moSitesListAdapter.getSelectedSite() != null ? moSitesListAdapter.getSelectedSite().getLocationid().toString() : null);
                    /* Check for validity */
                    if (blnFilterByTeam && TextUtils.isEmpty(strTeamID)) {
                        Log_Debug(TAG, "No team selected to filter by team");
                        return true;
                    }

                    if (blnFilterByLocation && TextUtils.isEmpty(strLocationID)) {
                        Log_Debug(TAG, "No location selected to filter by location");
                        return true;
                    }

                    /* Build the return object with what the use has selected */
                    Intent oReturnValues = new Intent();
                    // Both ids are put even when their box is unchecked, so the caller must test
                    // the booleans before using them.
                    oReturnValues.putExtra(kDATA_FILTER_BY_TEAM, blnFilterByTeam);
                    oReturnValues.putExtra(kDATA_FILTER_BY_LOCATION, blnFilterByLocation);
                    oReturnValues.putExtra(kDATA_TEAM_ID, strTeamID);
                    oReturnValues.putExtra(kDATA_LOCATION_ID, strLocationID);

                    setResult(RESULT_OK, oReturnValues);
                    finish();
                } catch (Exception ex) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDone_click()", this, ex);
                }
            } else if(id == R.id.action_hptask) {
                // After this, as after Done, control falls through to the superclass handler.
                gotoHelpdeskHighPriority();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try{
            //Check to see if we can go back some levels into the
            //locations if not do the default
            if(null!=moSitesListAdapter && moSitesListAdapter.getLevel()==0){
                super.onBackPressed();
            }else{
                //if not collapse
                mCollapseSite();
            }
        }catch (Exception ex){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onBackPressed()", getApplicationContext(), ex);
        }
    }
    /**
     * Collapsed the currently selected site (expanding its parent into its place) and update
     * the breadcrumb UI.
     */
    private void mCollapseSite(){
        // Collapse moves the adapter up one level. Breadcrumbs are then rebuilt from the adapter's
        // new level, and the location label is reset because the selected row is no longer in
        // view.
        moSitesListAdapter.collapse();
        mUpdateBreadcrumbList();
        chkFilterByLocation.setText(R.string.filtering_page_filterybylocation);
        mToggleDoneButtonStatus();
    }

    /**
     * Makes the site at the given list position the adapter's selected site and shows its name on
     * the location check box, e.g. "<filter-by-location label>: <site name>".
     */
    private void mSelectSite(int intPosition) {

        cSite object = (cSite) moSitesListAdapter.getItem(intPosition);
        moSitesListAdapter.setSelectedSite(object);
        chkFilterByLocation.setText(getString(R.string.filtering_page_filterybylocation)+": "+ moSitesListAdapter.getSelectedSite().Name);
        mToggleDoneButtonStatus();
    }

    /**
     * A double tap or left swipe comes here. If drilldownIntoSite reports that it expanded the
     * row, the breadcrumbs gain a level; otherwise the same row is selected instead.
     */
    private void mExpandSite(int intPosition) throws Exception {
    	/* Attempt to drilldown into the site */
        Boolean blnDrilldown = moSitesListAdapter.drilldownIntoSite(intPosition, this, null);

        if (blnDrilldown) {
				/* We expanded something so update the breadcrumb list to reflect the drill down */
            mUpdateBreadcrumbList();
            chkFilterByLocation.setText(R.string.filtering_page_filterybylocation);
            mToggleDoneButtonStatus();
        } else {
				/* We didn't drill down but the item can be selected */
            mSelectSite(intPosition);
        }
    }

    /**
     * Update the location breadcrumb list based on the current the current
     * state of the sites list
     */
    private void mUpdateBreadcrumbList() {
        // Rebuilt from scratch with one entry per level, taken from getBreadcrumb(0) up to
        // getBreadcrumb(level - 1); at level 2 that gives two crumbs, and at level 0 the bar is
        // empty.
        marrBreadcrumb.clear();
        for (int intLoop = 0;intLoop < moSitesListAdapter.getLevel(); intLoop++) {
            cSite breadcrumb = moSitesListAdapter.getBreadcrumb(intLoop);

            marrBreadcrumb.add(breadcrumb);
        }
        moBreadcrumbAdapter.notifyDataSetChanged();
    }

    private void mSetupActionBar() {
        ActionBar oActionBar = getSupportActionBar();
        // Shows the Up arrow and the title; the Up arrow is handled as android.R.id.home in
        // onOptionsItemSelected.
        int intActionBarOptions = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
        oActionBar.setDisplayOptions(intActionBarOptions);
        oActionBar.setDisplayHomeAsUpEnabled(true);
        oActionBar.setDisplayUseLogoEnabled(true);
        oActionBar.setTitle(getString(R.string.filtering_page_filteringoptions));
    }

    /**
     * Stores the flag and invalidates the menu so onPrepareOptionsMenu reapplies the enabled state
     * and icon alpha.
     */
    private void mSetDoneEnabled(boolean blnEnabled) {
        if (mnuDone != null) {
            mnuDone.setEnabled(blnEnabled);
        }
        mblnDoneEnabled = blnEnabled;
        supportInvalidateOptionsMenu();
    }

    private void mToggleDoneButtonStatus() {
        //Cannot be enabled if no team selected (spinner constraint)
        //Also cannot be enabled if location checkbox selected
        //and no site selected
        if(chkFilterByTeam.isChecked() && moSitesListAdapter.getSelectedTeamId()==null){
            mSetDoneEnabled(false);
            return;
        }
        if(chkFilterByLocation.isChecked() && moSitesListAdapter.getSelectedSite()==null){
            mSetDoneEnabled(false);
            return;
        }
        mSetDoneEnabled(true);
    }


    @Override
    public CursorLoader onCreateLoader(int intLoaderID, Bundle oBundle) {
        // This is called when a new Loader needs to be created.
        if (intLoaderID != kURL_TEAMLIST_LOADER) {
            return null;
        }
        CursorLoader oCursorLoader;

        try {
            String strOrderBy  = null;

            oCursorLoader = new CursorLoader(this, cContentProvider.getUriFor(this, "TEAM_LIST"),
                    null,
                    null,
                    new String[]{cTeam.eTeamtypeEnumerator.SERVICETRACHELPDESK.getEnumIdAsString(),
                                cTeam.eTeamtypeEnumerator.SERVICETRACAUDIT_HELPDESK.getEnumIdAsString()},
                    strOrderBy);

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateLoader", this, ex);
            oCursorLoader = null;
        }
        return oCursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {

        try {
            // Row to select in the spinner; -1 means fall back to row 0.
            int intTeamPosition = 0;
            if (oLoader.getId() == kURL_TEAMLIST_LOADER) {

                if(oCursor.getCount()>0) {
                    //Find the team that matches the session's selected team and select that
                    UUID guTeamID = cApplicationData.sharedApplicationData(getApplicationContext()).getCurrentAuditSession(getApplicationContext()).getSelectedTeamId();
                    if (guTeamID != null) {
                        // The cursor's position is undefined when it is delivered, so the scan
                        // starts from the first row.
                        oCursor.moveToFirst();
                        while (oCursor.isAfterLast() == false) {
                            String strTeamID = oCursor.getString(oCursor.getColumnIndex("teamid"));
                            // For example, if the session team matches the third row, position 2
                            // is selected. If no row matches, the value stays 0 and the first team
                            // is selected.
                            if (guTeamID.equals(UUID.fromString(strTeamID))) {
                                intTeamPosition = oCursor.getPosition();
                                break;
                            }
                            oCursor.moveToNext();
                        }
                    }else{
                        //No team selected, select the first team
                        intTeamPosition = -1;

                    }
                }else{
                    intTeamPosition = -1;
                }
                // The cursor is attached before setSelection so the spinner has rows to select;
                // the selection then fires TeamSelectionListener, which loads that team's sites.
                moTeamListAdapter.changeCursor(oCursor);
                // With an empty cursor nothing is selected, so no site load happens.
                if(oCursor.getCount()>0) {
                    if (intTeamPosition == -1) {
                        spTeam.setSelection(0);
                    } else {
                        spTeam.setSelection(intTeamPosition);
                    }
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoadFinished", this, ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> oLoader) {
        try {
            if (oLoader.getId() == kURL_TEAMLIST_LOADER) {
                // This is called when the last Cursor provided to onLoadFinished()
                // above is about to be closed.  We need to make sure we are no
                // longer using it.
                moTeamListAdapter.swapCursor(null);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoaderReset", this, ex);
        }
    }
    /**
     * Create a gesture detector to listen for gestures to the lstSites list,
     * simple gestures such as single tap are handled in the onSingleTapConfirmed method
     * and  more complex gestures such as swipe are handled within onFling
     */
    public class SiteListGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int kSWIPE_MAX_OFF_PATH = 250;
        private static final int kSWIPE_MIN_DISTANCE = 120;
        private static final int kSWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                // Confirmed single taps fire only once a double tap is ruled out, so one tap never
                // both selects and expands.
                int intPosition = lstSites.pointToPosition((int) e.getX(), (int) e.getY());

                mSelectSite(intPosition);
                return true;
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSingleTapConfirmed()", getApplicationContext(), ex);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // More than 250 px of vertical travel is treated as a scroll, not a swipe, and is
                // left unhandled.
                if (Math.abs(e1.getY() - e2.getY()) > kSWIPE_MAX_OFF_PATH) {
                    return false;
                } else {
                    if (e1.getX() - e2.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY) {
                        // The start point e1 picks the row, so the row where the swipe began is
                        // the one expanded.
                        int intPosition = lstSites.pointToPosition((int) e1.getX(), (int) e1.getY());

                        mExpandSite(intPosition);
                    } else if (e2.getX() - e1.getX() > kSWIPE_MIN_DISTANCE && Math.abs(velocityX) > kSWIPE_THRESHOLD_VELOCITY) {
								/* Collapse upwards */
                        mCollapseSite();
                    }
                }
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onFling()", getApplicationContext(), ex);
            }
            // Even after a swipe has been handled, the superclass result is returned.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            //Required as this resets the pressed state down for touch down and up for touch up
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try {
                int intPosition = lstSites.pointToPosition((int) e.getX(), (int) e.getY());

                mExpandSite(intPosition);
            } catch (Exception ex) {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDoubleTap()", getApplicationContext(), ex);
            }
            // Double taps are always reported as handled, even when expanding failed.
            return true;
        }
    }

    private View.OnTouchListener moSiteListGestureListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees every event first. Only events it does not report as handled reach
            // the list's own touch handling, which keeps normal list behaviour such as scrolling
            // for those events.
            if (moSiteListGestureDetector.onTouchEvent(event))
                return true;
            else
                return lstSites.onTouchEvent(event);
        }
    };
}
