/*
 * Lets the user create or edit an audit location schedule by choosing a question set from a
 * team-filtered list, choosing default or custom repeat patterns, setting a start date, and
 * saving. onCreate reads the intent extras and builds two tabs (audit and warning) that stay in
 * step with a ViewPager. It then either loads the existing schedule or starts a new one for the
 * given location. onResume starts or restarts a cursor loader whose rows fill the question set
 * spinner. Selecting a set or flipping the default toggle pushes the shared schedule, question set
 * and toggle state to both tab fragments. Save runs mSaveAuditSchedule through the inherited
 * StartBackgroundTask, and ErrorMessage carries any failure text from the background work to
 * BackgroundTaskResult.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cPagerAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cAuditTabFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cDatePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimePickerFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cAuditlocationschedule;
import uk.co.ixnenex.innovise.servicetrac.database.cQuestionset;
import uk.co.ixnenex.innovise.servicetrac.database.cRepeatpattern;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cRepeatPatternItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTabFactory;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * The activity is its own loader callback, tab listener, page listener and picker listener, so the
 * tab host and the view pager drive each other through these callbacks.
 */
public class FrmAddAuditScheduleActivity extends aFrmNfcActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        cTimePickerFragment.iTimePickedListener, cDatePickerFragment.iDatePickedListener {

    private static final String TAG = "FrmAddASActivity";
    /**
     * Intent extra keys read by mGetValuesFromBundle. A schedule id puts the screen in edit mode,
     * and a team id both filters the question set list and sets the owner of the saved schedule.
     */
    public static final String kCALLER_ACTIVITY_LOCATIONID = "locationid";
    public static final String kCALLER_ACTIVITY_LOCATIONNAME = "locationname";
    public static final String kCALLER_ACTIVITY_SCHEDULEID = "auditlocationscheduleid";
    public static final String kCALLER_ACTIVITY_TEAMID = "teamid";
    /**
     * The loader id and the background action id are both 0, but they are used in separate
     * switches (loader callbacks and background task callbacks), so they do not collide.
     */
    private static final int kURL_QUESTIONSETLIST_LOADER = 0;
    private static final int kBKG_SAVE_SCHEDULE = 0;
    SimpleCursorAdapter moQuestionSetAdapter = null;
    private String mstrLocationId;
    private String mstrLocationName;
    private String mstrScheduleId;
    /**
     * The single schedule instance that is being built or edited; the spinner listener, the toggle
     * and the save all change this object, and it is handed to both fragments.
     */
    private cAuditlocationscheduleItem moAuditLocationSchedule;
    /**
     * Stays null until a question set is selected or loaded for editing; the save action is
     * refused while it is null.
     */
    private cQuestionset moSelectedQuestionSet;
    private TabHost mTabHost;
    /**
     * Kept so their date and repeat pattern can be read at save time; they are assigned in
     * mCreateAuditFragment and mCreateWarningFragment.
     */
    private cAuditTabFragment moAuditFragment;
    private cAuditTabFragment moWarningFragment;
    private ViewPager mViewPager;
    cPagerAdapter pageAdapter;
    private String mstrTeamId;
    private TextView lblTeamName;
    /**
     * Written during the background save and read in BackgroundTaskResult to build the failure
     * toast.
     */
    private String ErrorMessage;
    private ToggleButton tglDefaultSchedule;
    /**
     * Fires on each spinner selection, including the programmatic one made by
     * mSetSelectedQuestionSet after the list loads.
     */
    AdapterView.OnItemSelectedListener QuestionSetSelectionListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> oParent, View oView, int intPosition, long intId) {
                    try {
                        // Adapter items are cursors positioned on the selected row, so
                        // cQuestionset is built from that row.
                        Cursor oCursor = (Cursor) spQuestionSet.getSelectedItem();
                        if ((oCursor != null) && (oCursor.getCount() > 0)) {
                            moSelectedQuestionSet = new cQuestionset(oCursor);
                            // The selection is recorded on the schedule before the fragments are
                            // notified, so they see the new set.
                            moAuditLocationSchedule.Locationschedule_questionsetid = moSelectedQuestionSet.getLocalId();

                            mNotifyTabFragments();

                            // The team label shows the owning team of the selected question set,
                            // not the team passed in the intent.
                            cTeam oTeam = cTeam.Load(moSelectedQuestionSet.Ownerid, FrmAddAuditScheduleActivity.this);
                            lblTeamName.setText(oTeam.Name);
                        }
                    } catch (Exception e) {
                        // Errors are only logged, so a failure here can leave the label showing
                        // the previous team.
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onItemSelected()", FrmAddAuditScheduleActivity.this, e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do Nothing
                }
            };
    private Spinner spQuestionSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{

            // The layout must be set before any findViewById call below.
            setContentView(R.layout.activity_editauditschedule);

            //Get data inputed into activity
            Bundle oExtras = getIntent().getExtras();
            if(oExtras != null){
                // Without extras every id field stays null, which leaves the screen in
                // new-schedule mode with no team filter.
                mGetValuesFromBundle(oExtras);
            }else{
                Log_Debug(TAG, "Unable to get bundle details");
            }

            // The title depends on mstrLocationName, so the extras must be read first.
            mSetupActionBar();

            mViewPager = findViewById(R.id.viewpager);
            spQuestionSet = (Spinner) findViewById(R.id.editaudit_spQuestionSet);
            tglDefaultSchedule = findViewById(R.id.editaudit_tglButton);
            lblTeamName = (TextView) findViewById(R.id.editaudit_lblTeam);

            // The tab host has to exist before the pager gets this listener, because the page
            // callbacks call setCurrentTab on it.
            mInitialiseTabHost();

            // The fragment order matches the tab order (0 is audit, 1 is warning), so a tab index
            // can be used directly as a page index.
            List<Fragment> fragments = mGetFragments();
            pageAdapter = new cPagerAdapter(getSupportFragmentManager(),
                    fragments);
            mViewPager.setAdapter(pageAdapter);
            mViewPager.setOnPageChangeListener(this);
            mViewPager.setCurrentItem(0);
            mTabHost.setSelected(true);

            //Get the question set list
            String[] aFromColumns = {"inno_name"};
            int[] aToViews = {android.R.id.text1};
            // The adapter starts with no cursor and is filled in onLoadFinished; the inno_name
            // column is shown in text1.
            moQuestionSetAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, aFromColumns, aToViews, 0);
            moQuestionSetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spQuestionSet.setAdapter(moQuestionSetAdapter);
            spQuestionSet.setOnItemSelectedListener(QuestionSetSelectionListener);

            // The return value is not used here; mSaveAuditSchedule obtains the shared instance
            // the same way.
            cApplicationData.sharedApplicationData(getApplicationContext());

            if (!TextUtils.isEmpty(mstrScheduleId)) {
                // Editing: the stored schedule and its question set are shown and saved back.
                moAuditLocationSchedule = cAuditlocationscheduleItem.Load(UUID.fromString(mstrScheduleId), this);
                moSelectedQuestionSet = cQuestionset.Load(moAuditLocationSchedule.Locationschedule_questionsetid, this);
            } else {
            // A new schedule defaults to the question set's own schedule and is tied to the
            // location id from the intent.
            moAuditLocationSchedule = new cAuditlocationscheduleItem();
            moAuditLocationSchedule.Usedefaultschedule = true;
            moAuditLocationSchedule.Auditlocationschedule_locationid = UUID.fromString(mstrLocationId);
            }

            // A null Usedefaultschedule counts as checked, because !Boolean.FALSE.equals(null) is
            // true; only an explicit false unchecks the toggle.
            tglDefaultSchedule.setChecked(!Boolean.FALSE.equals(moAuditLocationSchedule.Usedefaultschedule));
            // The listener is attached after setChecked, so setting the initial state does not
            // notify fragments that have no data yet.
            tglDefaultSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton oCompoundButton, boolean blnIsChecked) {
                    // Keeps the schedule in step with the toggle, although mSaveAuditSchedule
                    // re-reads the toggle itself.
                    moAuditLocationSchedule.Usedefaultschedule = blnIsChecked;
                    mNotifyTabFragments();
                }
            });

        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()",this, e);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The loader is initialised on the first resume and restarted on later ones, so the
            // question set list is queried again every time the screen returns.
            Loader<Object> oLoader = getSupportLoaderManager().getLoader(kURL_QUESTIONSETLIST_LOADER);
            if (oLoader == null) {
                getSupportLoaderManager().initLoader(kURL_QUESTIONSETLIST_LOADER, null, this);
            } else {
                getSupportLoaderManager().restartLoader(kURL_QUESTIONSETLIST_LOADER, null, this);
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", this, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.frm_editauditschedule, menu);
            // The action_hptask item follows the inherited ShowHPicon flag; onPrepareOptionsMenu
            // applies it again so later changes appear when the menu is rebuilt.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, e);
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
            return super.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem oMenuItem) {
        switch(oMenuItem.getItemId()){
            case android.R.id.home:
                // Up navigation saves nothing and reports a cancelled result to the caller.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.action_save:

                try{
                    // Without a selected question set, save only writes a debug log and the user
                    // sees no message.
                    if(moSelectedQuestionSet != null) {

                        // The audit start date must be strictly after the server time, so a date
                        // equal to now is rejected as past.
                        if(moAuditFragment.getDate().after(cServerTime.Now(getApplicationContext()))) {
                            StartBackgroundTask(kBKG_SAVE_SCHEDULE, "Saving Audit Location Schedule");
                        }else{
                            cApplicationData.ShowToast(getApplicationContext(), R.string.frmaddauditscehdule_error_pastdate, 0);
                        }
                    } else {
                        //Show error message
                        Log_Debug(TAG, "Please select a question set");
                    }

                }catch(Exception e){
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "action_save click()", this, e);
                }
                break;
            case R.id.action_hptask:
                gotoHelpdeskHighPriority();
                break;
            default:
                break;
        }
        // Every branch, including those that finish the activity, ends by calling the base
        // implementation.
        return super.onOptionsItemSelected(oMenuItem);
    }

    public void imgDate_click(View oView) {

        try {
            cDatePickerFragment dialog = new cDatePickerFragment();
            // The picker is seeded with the date of the fragment on the current tab; because tab
            // and page indexes match, index 0 gives the audit fragment and 1 gives the warning
            // fragment.
            cAuditTabFragment oFragment = (cAuditTabFragment) pageAdapter.getItem(mTabHost.getCurrentTab());
            dialog.SelectedDate = oFragment.getDate();

            dialog.show(getSupportFragmentManager(), "datePicker");

        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgDate_click()", this, e);
        }

    }

    public void imgTime_click(View oView) {

        try {
            cTimePickerFragment dialog = new cTimePickerFragment();
            // Same seeding as the date picker, so the time picker starts from the visible
            // fragment's date.
            cAuditTabFragment oFragment = (cAuditTabFragment) pageAdapter.getItem(mTabHost.getCurrentTab());
            dialog.SelectedDate = oFragment.getDate();

            dialog.show(getSupportFragmentManager(), "timePicker");

        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "imgTime_click()", this, e);
        }

    }

    public void onTabChanged(String strTabId) {
        try{

            int pos = this.mTabHost.getCurrentTab();
            // Moves the pager to the tab's index, then recolours the tabs so the selected one is
            // highlighted.
            this.mViewPager.setCurrentItem(pos);
            mSetTabColor(this.mTabHost);

        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onTabChanged()", this, e);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        try{
            // During any scroll the tab follows the pager's current item, so the two never drift
            // apart.
            int pos = this.mViewPager.getCurrentItem();
            this.mTabHost.setCurrentTab(pos);
        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPageScrolled()", this, e);
        }
    }

    public void onPageScrollStateChanged(int state) {
        //Do nothing
    }

    public void onPageSelected(int position) {
        try{
            // Selecting a page triggers onTabChanged through the tab listener, which also
            // recolours the tabs.
            this.mTabHost.setCurrentTab(position);
        }catch(Exception e){
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPageSelected()", this, e);
        }
    }

    @Override
    public void onTimeSet(Date oDate) {
        // A future time is applied to the current tab's fragment. A past one resets the audit
        // fragment, even when the warning tab is showing; for example, with a server time of
        // 10:00, picking 09:30 sets the audit date to 11:00.
        if(oDate.after(cServerTime.Now(getApplicationContext()))) {
            mUpdateDate(oDate);
        }else{
            moAuditFragment.UpdateDate(mGetNowTimePlusOneHour());
            cApplicationData.ShowToast(getApplicationContext(), R.string.frmaddauditscehdule_error_pastdate, 0);
        }
    }

    @Override
    public void onDateSet(Date oDate) {
        // Same rule as onTimeSet: only a date after the server time is kept, otherwise the audit
        // date becomes one hour from now and a toast is shown.
        if(oDate.after(cServerTime.Now(getApplicationContext()))) {
            mUpdateDate(oDate);
        }else{
            moAuditFragment.UpdateDate(mGetNowTimePlusOneHour());
            cApplicationData.ShowToast(getApplicationContext(), R.string.frmaddauditscehdule_error_pastdate, 0);
        }
    }

    private void mGetValuesFromBundle(Bundle theBundle){
        // Each key is read only when present, so missing keys leave their field unchanged.
        if(theBundle.containsKey(kCALLER_ACTIVITY_TEAMID)) {
            mstrTeamId = theBundle.getString(kCALLER_ACTIVITY_TEAMID);
        }
        if(theBundle.containsKey(kCALLER_ACTIVITY_LOCATIONID)){
            mstrLocationId = theBundle.getString(kCALLER_ACTIVITY_LOCATIONID);
        }
        if(theBundle.containsKey(kCALLER_ACTIVITY_LOCATIONNAME)) {
            mstrLocationName = theBundle.getString(kCALLER_ACTIVITY_LOCATIONNAME);
        }
        if(theBundle.containsKey(kCALLER_ACTIVITY_SCHEDULEID)) {
            mstrScheduleId = theBundle.getString(kCALLER_ACTIVITY_SCHEDULEID);
            // In edit mode the name comes from "auditlocationname" and replaces any locationname
            // value; when that key is absent, getString returns null and the default title is
            // used.
            mstrLocationName = theBundle.getString("auditlocationname");
        }
    }

    private void mSetupActionBar(){
        //Set up the navigation bar
        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces the whole option set, keeping only home-as-up and the title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        // Falls back to the generic screen title when no location name was passed.
        if(TextUtils.isEmpty(mstrLocationName)){
            actionBar.setTitle(getString(R.string.frmaddauditscehdule_title));
        }else{
            actionBar.setTitle(mstrLocationName);
        }
    }

    private List<Fragment> mGetFragments(){
        cAuditTabFragment fAudit = mCreateAuditFragment();
        cAuditTabFragment fWarning = mCreateWarningFragment();

        List<Fragment> fList = new ArrayList<Fragment>();
        // Add Fragments to list
        fList.add(fAudit);
        fList.add(fWarning);
        return fList;
    }

    private void mInitialiseTabHost() {
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added to a TabHost found by id.
        mTabHost.setup(); //normal call, initialize methods.

        //Fill tabs
        String strAuditText = getString(R.string.audit_label);
        // The audit label is upper-cased in the default locale, and the same text serves as both
        // the tab tag and the label.
        String strTabOne = strAuditText.toUpperCase(Locale.getDefault());
        String strTabTwo = getString(R.string.frmeditauditschedule_warning);
        mAddTab(this.mTabHost, this.mTabHost.newTabSpec(strTabOne).setIndicator(mCreateTabView(getApplicationContext(), strTabOne)));
        mAddTab(this.mTabHost, this.mTabHost.newTabSpec(strTabTwo).setIndicator(mCreateTabView(getApplicationContext(), strTabTwo)));

        //add listener to tab
        this.mTabHost.setOnTabChangedListener(this);
        // Colour the tabs
        mSetTabColor(this.mTabHost);
    }

    private void mAddTab(TabHost tabHost, TabHost.TabSpec tabSpec) {
        // Each tab takes its content from cTabFactory, while the page actually shown comes from
        // the ViewPager.
        tabSpec.setContent(new cTabFactory(this));
        tabHost.addTab(tabSpec);
    }

    private cAuditTabFragment mCreateWarningFragment(){
        moWarningFragment = new cAuditTabFragment();
        Bundle theBundle = new Bundle();
        // The tab type goes into the fragment arguments, so the fragment can read it after being
        // recreated; the instance is also kept in a field for save-time reads.
        theBundle.putInt(cAuditTabFragment.TAB_TYPE, cAuditTabFragment.WARNING);
        moWarningFragment.setArguments(theBundle);
        return moWarningFragment;
    }

    private cAuditTabFragment mCreateAuditFragment(){
        moAuditFragment = new cAuditTabFragment();
        Bundle theBundle = new Bundle();
        // Same pattern as the warning fragment, marked with the AUDIT type.
        theBundle.putInt(cAuditTabFragment.TAB_TYPE, cAuditTabFragment.AUDIT);
        moAuditFragment.setArguments(theBundle);
        return moAuditFragment;
    }

    /**
     * Following updates the date selected by user from datepicker
     * @param dtUpdate
     */
    public void mUpdateDate(Date dtUpdate){
        // Applies the date to the fragment on the current tab, so a date picked on the warning tab
        // updates only the warning fragment.
        int pos = this.mTabHost.getCurrentTab();
        cAuditTabFragment oFragment = (cAuditTabFragment)pageAdapter.getItem(pos);
        oFragment.UpdateDate(dtUpdate);
    }

    //Can be moved to other class
    private static View mCreateTabView(final Context context, final String text) {
        // Inflated without a parent, so the tab view is created on its own and then returned as
        // the tab indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
        TextView tv = (TextView) view.findViewById(R.id.tabTitle);
        tv.setText(text);
        tv.setBackgroundColor(Color.parseColor("#F0F0F0"));
        return view;
    }

    public void mSetTabColor(TabHost tabhost) {
        //Set tab color with loop
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#F0F0F0")); //unselected
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(ContextCompat.getColor(this, R.color.accent)); // selected
    }

    private void mNotifyTabFragments(){

        // Both fragments receive the same schedule and question set objects plus the current
        // toggle state.
        moAuditFragment.NotifyDataSetUpdated(moAuditLocationSchedule, moSelectedQuestionSet, tglDefaultSchedule.isChecked());
        moWarningFragment.NotifyDataSetUpdated(moAuditLocationSchedule, moSelectedQuestionSet, tglDefaultSchedule.isChecked());

    }

    private Date mGetNowTimePlusOneHour()
    {
        Calendar oCal = Calendar.getInstance();
        oCal.setTime(cServerTime.Now(getApplicationContext()));
        // Adds one hour to the server time; for example, 14:20 becomes 15:20.
        oCal.add(Calendar.HOUR, 1);
        return oCal.getTime();
    }


    /**
     * Runs from BackgroundTaskDoWork. It picks the audit and warning repeat patterns, validates
     * them, fills the schedule fields and saves. Validation failures return false with
     * ErrorMessage set, while exceptions propagate to the caller, which records their message.
     */
    private boolean mSaveAuditSchedule(Context oContext) throws Exception {
        boolean blnReturn = false;
        cApplicationData oApp = cApplicationData.sharedApplicationData(getApplicationContext());
        cAuditlocationscheduleItem oAuditLS = moAuditLocationSchedule;

        cRepeatpattern oAuditRepeat, oWarningRepeat;

        // Default mode takes both patterns from the question set; the warning pattern is loaded
        // only when the set's warning id is not empty.
        if (tglDefaultSchedule.isChecked() == true) {

            oAuditLS.Usedefaultschedule = true;
            oAuditRepeat = cRepeatpattern.Load(moSelectedQuestionSet.Repeatpatternid, oContext);
            if(!cApplicationData.IsEmptyUUID(moSelectedQuestionSet.Warningrepeatpatternid)) {
                oWarningRepeat = cRepeatpattern.Load(moSelectedQuestionSet.Warningrepeatpatternid, oContext);
            }else{
                oWarningRepeat = null;
            }

        } else {

            oAuditLS.Usedefaultschedule = false;
            // Custom mode uses the pattern chosen on the audit tab and falls back to the question
            // set's pattern if none was chosen.
            oAuditRepeat = moAuditFragment.getSelectedRepeatpattern();

            //Fall back to the question set's repeat pattern
            if(oAuditRepeat == null){

                oAuditRepeat = cRepeatpattern.Load(moSelectedQuestionSet.Repeatpatternid, oContext);
                if(oAuditRepeat ==  null){
                    ErrorMessage = getString(R.string.frmaddauditscehdule_error_norepeatpattern);
                    return false;
                }
            }
            // A null warning pattern here means the schedule is saved without a warning.
            oWarningRepeat = moWarningFragment.getSelectedRepeatpattern();
        }

        //When saving check repeat pattern is valid
        if(oAuditRepeat == null){
            // Reached in default mode when the question set's pattern cannot be loaded.
            ErrorMessage = getString(R.string.frmaddauditscehdule_error_norepeatpattern);
            return false;
        }

        //Validate the warning repeat pattern against the audit one (warning can be null)
        if((oWarningRepeat != null)) {
            // When a warning pattern is present, compareDuration must return at least 1 against
            // the audit pattern; 0 or less rejects the save.
            if(cRepeatPatternItem.compareDuration(oAuditRepeat, oWarningRepeat) < 1){
                ErrorMessage = getString(R.string.auditmanage_freq_warning_lt_audit);
                return false;
            }
        }

        oAuditLS.Locationschedule_questionsetid = moSelectedQuestionSet.getQuestionsetid();
        // The start date comes from the audit fragment, and the next audit date equals it, so the
        // first audit falls on the start date.
        oAuditLS.Startdate = moAuditFragment.getDate();
        oAuditLS.Repeatpatternid = oAuditRepeat.getRepeatpatternid();
        //Set the next audit date as the scheduled start
        oAuditLS.Nextauditdate = oAuditLS.Startdate;
        //Check if there is a warning
        if(oWarningRepeat == null){
            // Only the warning pattern id is cleared; Warningstartdate keeps whatever value the
            // schedule already had.
            oAuditLS.Warningrepeatpatternid = null;
        }else{
            oAuditLS.Warningstartdate = moAuditFragment.getDate();
            oAuditLS.Warningrepeatpatternid = oWarningRepeat.getRepeatpatternid();

            // The next warning date is computed from the warning start, the current server time
            // and the warning pattern; if it is still before now, the save is refused.
            Date dtNextWarningAuditDate = oApp.NewCalulatedNextAuditDate(oAuditLS.Warningstartdate, cServerTime.Now(oContext), oWarningRepeat);

            //Make sure the next warning date is not in the past
            if(cServerTime.Now(oContext).after(dtNextWarningAuditDate)) {
                ErrorMessage = getString(R.string.auditmanage_page_updateerror_warninggtnow);
                return false;
            }
        }

        // The name is regenerated from the question set and the audit pattern on every save, edits
        // included.
        String strName = oApp.NewGenerateALSName(moSelectedQuestionSet, oAuditRepeat);

        oAuditLS.Name = strName;
        // A new schedule has no previous audit, so the last audit date is set to the minimum date;
        // an edited one keeps the dates it was loaded with.
        if (TextUtils.isEmpty(mstrScheduleId)) {
            oAuditLS.Lastauditdate = cServerTime.MinimumDate();
            oAuditLS.Overriddencreatedon = cServerTime.Now(oContext);
        }

        // Every save marks the schedule active and OK, including edits of an existing one.
        oAuditLS.Statecode = cAuditlocationschedule.eStatecodeEnumerator.ACTIVE;
        oAuditLS.Statuscode = cAuditlocationschedule.eStatuscodeEnumerator.ACTIVE;
        oAuditLS.Status = cAuditlocationschedule.eStatusEnumerator.OK;

        //1st check for control passed in via intent.
        if (!TextUtils.isEmpty(mstrTeamId)) {
            oAuditLS.Ownerid = UUID.fromString(mstrTeamId);
            oAuditLS.Owningteam = UUID.fromString(mstrTeamId);

            //if not do work out form team of question set.
        } else {
            // Without an intent team, the owner is the question set's team; if that team is not
            // found, the owner fields keep their previous values.
            cTeam oTeam = cTeam.Load(moSelectedQuestionSet.Ownerid, oContext);
            if (oTeam != null) {
                oAuditLS.Ownerid = oTeam.getTeamid();
                oAuditLS.Owningteam = oTeam.getTeamid();
            }
        }

        // True is returned only after Save completes without throwing.
        oAuditLS.Save(oContext);

        blnReturn = true;

        return blnReturn;

    }

    /**
     * Called after each list load. It returns early when the spinner already shows the set;
     * otherwise it searches the adapter rows for a matching id. A null set, an empty id or no
     * match selects row 0, whose listener then replaces moSelectedQuestionSet with that row.
     */
    private void mSetSelectedQuestionSet(cQuestionset oQuestionSet) {

        moSelectedQuestionSet = oQuestionSet;

        if ((oQuestionSet != null) && (!cApplicationData.IsEmptyUUID(oQuestionSet.getQuestionsetid())) ) {

            if (spQuestionSet.getSelectedItem() != null ) {
                Cursor oCursorItem = (Cursor) spQuestionSet.getSelectedItem();
                // The question set id column is parsed as a UUID; a malformed value throws and is
                // caught in onLoadFinished.
                UUID uuidQuestionSet = UUID.fromString(oCursorItem.getString(oCursorItem.getColumnIndex("inno_questionsetid")));
                if (!cApplicationData.IsEmptyUUID(uuidQuestionSet)) {
                    if (oQuestionSet.getQuestionsetid().equals(uuidQuestionSet)) {
                        return;
                    }
                }
            }

            //Search the adapter for the matching item
            if (moQuestionSetAdapter.getCount() > 0) {
                for (int i = 0; i < moQuestionSetAdapter.getCount(); i++) {
                    Cursor oCursorItem = (Cursor) moQuestionSetAdapter.getItem(i);
                    UUID uuidQuestionSet = UUID.fromString(oCursorItem.getString(oCursorItem.getColumnIndex("inno_questionsetid")));
                    if (!cApplicationData.IsEmptyUUID(uuidQuestionSet)) {
                        if (oQuestionSet.getQuestionsetid().equals(uuidQuestionSet)) {
                            // setSelection triggers the spinner listener, which rebuilds the
                            // question set from that row and notifies the fragments.
                            spQuestionSet.setSelection(i);
                            oCursorItem.moveToNext();
                            return;
                        }
                    }
                }
            }
        }
        spQuestionSet.setSelection(0);

    }

    //Save in background
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask){

        try {
            switch (intAction) {
                case kBKG_SAVE_SCHEDULE:
                    return mSaveAuditSchedule(getApplicationContext());
                default:
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }
        }catch(Exception e){
            ErrorMessage = e.getLocalizedMessage();
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this, e);

            return false;
        }

    }

    //Show the result of the background save
    public void BackgroundTaskResult(int intAction, boolean blnResult, boolean blnOperationCancelled) {
        try {
            switch (intAction) {
                case kBKG_SAVE_SCHEDULE:
                    if (blnResult) {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.auditmanage_page_added);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        String strMessage = getString(R.string.auditmanage_page_adderror_exception, ErrorMessage);
                        cApplicationData.ShowToast(getApplicationContext(), strMessage);
                    }
                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnResult, blnOperationCancelled);
                    break;
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this, e);
        }
    }

    //Shows or hides the progress indicator
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnShowIndicator, String strProgressDescription) {
        // The progress label is set in both cases, and only the visibility depends on the flag.
        LinearLayout spinner = findViewById(R.id.activity_indicator);
        TextView lblSpinner = findViewById(R.id.progressTitle);
        lblSpinner.setText(strProgressDescription);
        if(blnShowIndicator){
            spinner.setVisibility(View.VISIBLE);
        }else{
            spinner.setVisibility(View.GONE);
        }
    }

    /***********************
     *  List Loader Methods
     ***********************/

    public CursorLoader onCreateLoader(int intLoaderID, Bundle bArgs) {
        switch (intLoaderID) {
            case kURL_QUESTIONSETLIST_LOADER:

                try {

                    if(!TextUtils.isEmpty(mstrTeamId)) {

                        //Get the branch of teams for the given team
                        cTeam oTeam = cTeam.Load(UUID.fromString(mstrTeamId), getApplicationContext());
                        ArrayList<cTeam> oTeamList = cTeamItem.getTeamBranch(getApplicationContext(), oTeam.getLocalId(), null, null);

                        StringBuilder strSQL = new StringBuilder();
                        //One argument per team plus the state code
                        String[] strArgList = new String[oTeamList.size() + 1];
                        //Build where used for filtering the list
                        strSQL.append("ownerid");
                        strSQL.append(" IN");
                        strSQL.append(" (");

                        int intLastArg = 0;
                        for (int x = 0; x < oTeamList.size(); x++) {
                            if (x == 0) {
                                strSQL.append("?");
                            } else {
                                strSQL.append(", ?");
                            }

                            strArgList[x] = oTeamList.get(x).getLocalId().toString();
                            intLastArg = x;
                        }
                        strSQL.append(") ");
                        strSQL.append("AND ");
                        strSQL.append("statecode");
                        strSQL.append("=? ");

                        // After the loop intLastArg is size-1, so incrementing it points at the
                        // last array slot.
                        intLastArg++;
                        strArgList[intLastArg] = cQuestionset.eStatecodeEnumerator.ACTIVE.getEnumIdAsString();

                        return new CursorLoader(this, cQuestionset.DataUri(this), null, strSQL.toString(),
                                strArgList, null);
                    }
                    // Without a team id no loader is created, so the spinner stays empty.
                    return null;
                } catch (Exception e) {
                    cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateLoader", this, e);
                }
                //Falls through to return null

            default:
                return null;
        }
    }

    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {
        try {
            switch (oLoader.getId()) {
                case kURL_QUESTIONSETLIST_LOADER:
                    //Updating the list of question sets for selection
                    moQuestionSetAdapter.changeCursor(oCursor);

                    // An empty result only shows a toast, and the spinner is left with no items.
                    if ((oCursor == null) || (oCursor.getCount() == 0)) {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.error_no_questionsets_available);
                    } else {
                        //Restore the selected question set
                        mSetSelectedQuestionSet(moSelectedQuestionSet);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoadFinished", this, e);
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            switch (loader.getId()) {
                case kURL_QUESTIONSETLIST_LOADER:
                    // Detaches the cursor so the adapter holds nothing once the loader's data is
                    // released.
                    moQuestionSetAdapter.changeCursor(null);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onLoaderReset", this, e);
        }
    }
}
