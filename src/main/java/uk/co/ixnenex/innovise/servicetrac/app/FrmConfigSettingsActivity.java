/*
 * Displays the app's configuration values in three titled sections: device profile settings, sync
 * properties and current filter state. onCreate fills one item list per section through the helper
 * methods, wraps each in its own array adapter and adds them, in order, as sections of a
 * separated-list adapter bound to the list view. Tapping a sync "last run" row maps that row's
 * title to a sync id from 1 to 4 and opens the sync statistics screen with the id as the SYNC_ID
 * extra. The server time difference is turned from milliseconds into a signed
 * hours:minutes:seconds.milliseconds string, and the activity reports that it needs neither a
 * database nor a user.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.FrmSyncStatsActivity;
import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cConfigSettingsArrayAdapter;
import uk.co.ixnenex.innovise.servicetrac.app.adapters.cSeparatedListAdapter;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cConfigSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;

public class FrmConfigSettingsActivity extends aFrmNfcActivity {
	
	/**
	 * Passed as the source label each time an exception is logged to analytics.
	 */
	private static final String TAG                      = "FrmCnfg.Set.Acty";
	private ListView mlstConfigSettings;
	/**
	 * Kept as a field so the whole sectioned list is built once in onCreate; the click listener
	 * reads it back through the parent view's adapter.
	 */
	private cSeparatedListAdapter moSeparatedListAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cConfigSettingsArrayAdapter lobjDeviceProfileAdapter;
        cConfigSettingsArrayAdapter lobjDebugAdapter;
        cConfigSettingsArrayAdapter lobjFilterAdapter;
        try {
        	setContentView(R.layout.activity_configsettings);
        	// Runs inside the try, so if setting up the action bar fails, the failure is logged
        	// below and the list is not built.
        	mSetupActionBar();
        	mlstConfigSettings = (ListView)findViewById(R.id.configsettings_listview);
        	
        	lobjDeviceProfileAdapter = new cConfigSettingsArrayAdapter(this, mDeviceProfileDetails());
        	lobjDebugAdapter = new cConfigSettingsArrayAdapter(this, mSyncPropertiesDetails());
        	lobjFilterAdapter = new cConfigSettingsArrayAdapter(this, mFilterDetails());
    		// Section headers are inflated from separatedlist_header and rows from
    		// list_config_settings.
    		moSeparatedListAdapter = new cSeparatedListAdapter(this, R.layout.separatedlist_header, R.layout.list_config_settings);
    		// The order of addSection calls sets the order of sections on screen; the second
    		// adapter holds the sync properties list even though it is named for debug.
    		moSeparatedListAdapter.addSection(getString(R.string.configsettings_device_profile), lobjDeviceProfileAdapter);
    		moSeparatedListAdapter.addSection(getString(R.string.configsettings_sync_properties), lobjDebugAdapter);
    		moSeparatedListAdapter.addSection(getString(R.string.configsettings_filter_properties), lobjFilterAdapter);
        	mlstConfigSettings.setAdapter(moSeparatedListAdapter);
			
        	mlstConfigSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					try {
						int liSyncId = 0;
						cSeparatedListAdapter lsaAdapter;
						cConfigSettingsItem lcsiItem;
						// The item is taken from the separated adapter, so the position is
						// resolved across all sections rather than within one.
						lsaAdapter = (cSeparatedListAdapter)parent.getAdapter();
						lcsiItem = (cConfigSettingsItem)lsaAdapter.getItem(position);
						
						/* find out which option is press and determine which Sync Log Id to open! */
						if (lcsiItem.Title.equals(getString(R.string.configsettings_sync_interval1_last_run))){
							liSyncId = 1;
						}
						else if (lcsiItem.Title.equals(getString(R.string.configsettings_sync_interval2_last_run))){
							liSyncId = 2;
						}
						else if (lcsiItem.Title.equals(getString(R.string.configsettings_sync_interval3_last_run))){
							liSyncId = 3;
						}
						else if (lcsiItem.Title.equals(getString(R.string.configsettings_sync_interval4_last_run))){
							liSyncId = 4;
						}
						
						// Zero means the row was not a sync last-run entry, so the tap does
						// nothing.
						if (liSyncId > 0) {
                            /* if a valid SyncId was pressed then show the Sync Log Page */
							Toast.makeText(FrmConfigSettingsActivity.this, "Tapping Sync " + liSyncId, Toast.LENGTH_SHORT).show();
							Intent laIntent = new Intent(FrmConfigSettingsActivity.this, FrmSyncStatsActivity.class);
							// The chosen id, 1 to 4, goes to the stats screen under the key
							// SYNC_ID.
							laIntent.putExtra("SYNC_ID", liSyncId);
							startActivity(laIntent);
						}
					}
					catch(Exception ex) {
						/* do nothing */
					}
				}
        	});
        }
        catch(Exception ex) {
        	// If any setup step fails, it is logged instead of crashing, and the list may be left
        	// unset or without its click listener.
        	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The frm_about menu is reused here; the action_hptask item is shown only when the
            // inherited ShowHPicon flag is set.
            getMenuInflater().inflate(R.menu.frm_about, menu);
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        }
        catch(Exception ex) {
        	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
        }
        // Returns true even after a logged exception, so the menu is still offered.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The visibility is applied again each time the menu is prepared, so it follows the
            // current ShowHPicon value rather than the value it had at creation.
            menu.findItem(R.id.action_hptask).setVisible(ShowHPicon);
        	return super.onPrepareOptionsMenu(menu);
        }
        catch(Exception ex) {
        	cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
        	// Returning false on failure means the menu is not shown this time.
        	return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {
	        switch (item.getItemId()){
	
	            case R.id.action_hptask: {
		        	gotoHelpdeskHighPriority();
		            break;
	            }

                case android.R.id.home:
                    // Up navigation returns RESULT_CANCELED to the caller and closes the screen.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;

	        }
        }
    	catch(Exception ex) {
    		cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
    	}
    		
        // Returns true for every item, including ids not handled above, so each selection counts
        // as consumed.
        return true;
    }
   
    
    private void mSetupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces all display flags with just the title and the up arrow; the
        // two calls below then set the up and logo flags one at a time.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.setTitle(getString(R.string.configsettings_page_title));
    }
    
    /**
     * Builds the device profile rows from stored sync agent settings. Because the list is sorted
     * by title at the end, the order of the add calls does not matter.
     */
    private ArrayList<cConfigSettingsItem> mDeviceProfileDetails() {
    	ArrayList<cConfigSettingsItem> llstItems = null;
    	cSyncInterval laSyncIntervals[];
    	
    	// Only the first four entries of this array are shown, as interval duration rows.
    	laSyncIntervals = cSyncAgentSettings.getSyncIntervals(getApplicationContext());
    	
    	llstItems = new ArrayList<cConfigSettingsItem>();
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_auto_upload_sync), cSyncAgentSettings.getAutoUploadSync(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_bg_timer_interval_secs), cSyncAgentSettings.getBgTimerIntervalSecs(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_check_server_interval_secs), cSyncAgentSettings.getCheckServerIntervalSecs(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_check_server_timeout_secs), cSyncAgentSettings.getCheckServerTimeoutSecs(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_display_future_tasks_hrs), cSyncAgentSettings.getDisplayFutureTasksHrs(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_server_time_check_max_wait_mins), cSyncAgentSettings.getServerTimeCheckMaxWaitMins(getApplicationContext())));
    	
    	// Each guard checks the array length before indexing. For example, with two intervals only
    	// the interval1 and interval2 rows are added, and entries past the fourth are never
    	// listed.
    	if (laSyncIntervals.length > 0){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval1), laSyncIntervals[0].Duration));
    	}
    	if (laSyncIntervals.length > 1){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval2), laSyncIntervals[1].Duration));
    	}
    	if (laSyncIntervals.length > 2){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval3), laSyncIntervals[2].Duration));
    	}
    	if (laSyncIntervals.length > 3){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval4), laSyncIntervals[3].Duration));
    	}
    	
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_gps_max_age_mins), cSyncAgentSettings.getGpsMaxAgeMins(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_gps_location_accuracy_metres), cSyncAgentSettings.getGpsLocationAccuracyMetres(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_gps_location_timeout_secs), cSyncAgentSettings.getGpsLocationTimeoutSecs(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_capture_gps_data), cSyncAgentSettings.getCaptureGpsData(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_capture_gps_data_on_logonoff), cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_capture_gps_data_on_sync), cSyncAgentSettings.getCaptureGpsDataOnSync(getApplicationContext())));
		// The stored login mode id is looked up as an enum value. If no value matches and the
		// lookup returns null, the APP_LOGIN_MODE row is left out.
		eAppLoginModeEnumerator elmLoginModeDefault = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
		if (elmLoginModeDefault != null) {
			// From here on, titles are literal key strings rather than string resources, so they
			// do not change with locale.
			llstItems.add(new cConfigSettingsItem("APP_LOGIN_MODE", elmLoginModeDefault.getEnumIdAsString()));
		}
    	llstItems.add(new cConfigSettingsItem("HPT_ALERT_FILTER", cSyncAgentSettings.getHptAlertFilter(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("TIMES_FILTER_MAX_MINS", cSyncAgentSettings.getTimesFilterMaxMins(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_NEW_FAILURE_REASON", cSyncAgentSettings.getAllowNewFailureReason(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("MULTI_QSR", cSyncAgentSettings.getMultiQsr(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SYNC_AGENT_CONTROL", cSyncAgentSettings.getSyncAgentControlValue(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_REJECTED_TASKS", cSyncAgentSettings.getShowRejectedTasks(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_ADD_CASE", cSyncAgentSettings.getShowAddCaseButton(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_BARCODE_SCAN_BUTTON", cSyncAgentSettings.getShowBarcodeScanButton(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SA_WORKFLOW_MODE", cSyncAgentSettings.getSaWorkflowMode(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("LIST_CHECKBOX_SETUP", cSyncAgentSettings.getListCheckboxSetup(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_MULTI_TEAM_AUDIT", cSyncAgentSettings.getAllowMultiTeamAudit(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_REDO_AUDIT_BUTTON", cSyncAgentSettings.getShowRedoButton(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SKIP_AUDIT_SUMMARY_RESULTS", cSyncAgentSettings.getSkipAuditSummary(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_AUTO_SCROLL_ON_QS", cSyncAgentSettings.getAllowAutoScroll(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_HEADER_WORKFLOW_ON_QS", cSyncAgentSettings.getAllowHeaderWorkflow(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_LOCATION_CONTACT_INFO", cSyncAgentSettings.getShowLocationContactInfo(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ENABLE_ACCESS_DENIED", cSyncAgentSettings.getEnableAccessDenied(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("AUTO_SIGNOFF_SAMPLE_COMPLETE", cSyncAgentSettings.getSampAutoSignOffValue(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("GPS_ENABLE_GEOFENCE", cSyncAgentSettings.getGeoFenceEnabledValue(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("GPS_GEOFENCE_RADIUS", cSyncAgentSettings.getGeoFenceRadius(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_QUESTION_SWIPES", cSyncAgentSettings.getAllowQuestionSwipes(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("GPS_STAMP_PHOTOS", cSyncAgentSettings.getGpsStampPhotos(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("SHOW_JOB_TIMES", cSyncAgentSettings.getTaskListDateMode(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("ALLOW_ON_HOLD", cSyncAgentSettings.getAllowOnHold(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("HIDE_JOB_FILTER", cSyncAgentSettings.getHideJobFilter(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("HIDE_TIME_FILTER", cSyncAgentSettings.getHideTimeFilter(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem("HIDE_LEVEL_FILTER", cSyncAgentSettings.getHideLevelFilter(getApplicationContext())));

    	// String.compareTo orders titles by character code, so it is case-sensitive and every
    	// uppercase letter sorts before any lowercase one ("Z" comes before "a"). Collections.sort
    	// is stable, so rows with equal titles keep the order in which they were added.
    	java.util.Collections.sort(llstItems, new Comparator<cConfigSettingsItem>() {  
        @Override  
            public int compare(cConfigSettingsItem s1, cConfigSettingsItem s2) {  
                return s1.Title.compareTo(s2.Title);  
            }    
    	});
    	return llstItems;
    }
    
    /**
     * Builds the filter rows from the shared application data. The list is not sorted, so rows
     * appear in the order they are added. Any exception stops the adding, and the rows added so
     * far are returned.
     */
    private ArrayList<cConfigSettingsItem> mFilterDetails(){
    	ArrayList<cConfigSettingsItem> llstItems = null;
    	cApplicationData lapData;
    	
    	llstItems = new ArrayList<cConfigSettingsItem>();
    	
		try{
			lapData = cApplicationData.sharedApplicationData(this);
			
			Date ldteDateFrom;
			Date ldteDateTo;


			// The end date is fetched first because the start date is worked out from it.
			ldteDateTo = lapData.getTimeFilterEndDate(this, false);
			ldteDateFrom = lapData.getTimeFilterStartDate(this, ldteDateTo);

			llstItems.add(new cConfigSettingsItem("FilterTimeStart", lapData.getTimeFilterStartTime()));
			// A " - " row showing the start date is added just under its time row, and only when a
			// start time is set.
			if (!TextUtils.isEmpty(lapData.getTimeFilterStartTime())){
				llstItems.add(new cConfigSettingsItem(" - ", ldteDateFrom));
			}
			llstItems.add(new cConfigSettingsItem("FilterTimeEND", lapData.getTimeFilterEndTime()));
			// The same rule applies to the end time: its date row is added only when the end time
			// string is not empty.
			if (!TextUtils.isEmpty(lapData.getTimeFilterEndTime())){
				llstItems.add(new cConfigSettingsItem(" - ", ldteDateTo));
			}
			
			llstItems.add(new cConfigSettingsItem("TaskNotDue", lapData.IsTaskNotDue()));
			llstItems.add(new cConfigSettingsItem("TaskDue", lapData.IsTaskDue()));
			llstItems.add(new cConfigSettingsItem("TaskOverDue", lapData.IsTaskOverDue()));
			llstItems.add(new cConfigSettingsItem("AuditNotDue", lapData.IsAuditNotDue()));
			llstItems.add(new cConfigSettingsItem("AuditDue", lapData.IsAuditDue()));
			llstItems.add(new cConfigSettingsItem("AuditOverDue", lapData.IsAuditOverDue()));		
			
			llstItems.add(new cConfigSettingsItem("FilterAls", lapData.getAlsFilter()));
			llstItems.add(new cConfigSettingsItem("FilterJob", lapData.getJobFilter()));
			llstItems.add(new cConfigSettingsItem("FilterLevel", lapData.getLevelFilter()));
			
	    	
		}
		catch(Exception ex) {
    		// do nothing
    	}
    	return llstItems;
    }
    
    /**
     * Builds the sync properties rows in a fixed order, which is not sorted. The last-run rows
     * added here carry the titles the click listener matches against.
     */
    private ArrayList<cConfigSettingsItem> mSyncPropertiesDetails(){
    	ArrayList<cConfigSettingsItem> llstItems = null;
    	cSyncInterval laSyncIntervals[];
		long llngServerTimeDiff;
    	String lstrOrganisation;

		Account[] lacoAccounts;
    	lstrOrganisation = "";
    	
    	// The organisation shown is the name of the first account of the gateway type. When there
    	// is no such account it stays an empty string.
    	lacoAccounts = AccountManager.get(getApplicationContext()).getAccountsByType(getString(R.string.ACCOUNT_TYPE_GATEWAY));
    	if (lacoAccounts != null && lacoAccounts.length > 0) {
    		lstrOrganisation = lacoAccounts[0].name;
    	}
    	
    	llngServerTimeDiff = cSyncAgentSettings.getServerTimeDiff(getApplicationContext());
    	laSyncIntervals = cSyncAgentSettings.getSyncIntervals(getApplicationContext());
    	
    	llstItems = new ArrayList<cConfigSettingsItem>();
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_last_server_ft_check), cSyncAgentSettings.getLastRefreshedServerTime(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_Organisation), lstrOrganisation));
    	// The stored millisecond difference is shown formatted by mGetServerTimeDiff.
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_server_time_difference), mGetServerTimeDiff(llngServerTimeDiff)));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_server_version), cSyncAgentSettings.getWSVersionString(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_app_install_time), cSyncAdaptor.getMobileAppInstallTime(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_app_update_time), cSyncAdaptor.getMobileAppUpdateTime(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_app_storage_createdon), cSyncAgentSettings.getLastStorageCreatedOn(getApplicationContext())));
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_last_manual_sync), cSyncAgentSettings.getLastManualSync(getApplicationContext())));

    	// The same length guards as for the durations: the last-run time of each of the first four
    	// intervals gets a row only if that interval exists.
    	if (laSyncIntervals.length > 0){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval1_last_run), laSyncIntervals[0].LastUpdate));
    	}
    	if (laSyncIntervals.length > 1){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval2_last_run), laSyncIntervals[1].LastUpdate));
    	}
    	if (laSyncIntervals.length > 2){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval3_last_run), laSyncIntervals[2].LastUpdate));
    	}
    	if (laSyncIntervals.length > 3){
    		llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_sync_interval4_last_run), laSyncIntervals[3].LastUpdate));
    	}
    	llstItems.add(new cConfigSettingsItem(getString(R.string.configsettings_last_force_full_sync), cSyncAgentSettings.getLastFullSync(getApplicationContext())));
    	
    	return llstItems;
    }
    
    /**
     * Splits the millisecond value into hours, minutes, seconds and a remainder by repeated
     * division and modulo. For example, 3723004 gives 1 h, 2 min, 3 s and 4 ms, so "01:02:03.04".
     * Java division and modulo truncate toward zero, so -3723004 gives parts of -1, -2, -3 and -4.
     * mGetTimeString drops each sign, and a single "-" is then added in front: "-01:02:03.04".
     */
    private String mGetServerTimeDiff(long lngServerTimeDiff) {
    	/* format as HH:MM:SS.ms */
    	long lngHrs = 0;
    	long lngMins = 0;
    	long lngSecs = 0;
    	long lngRemainder = 0;
    	long lngMs = 0;
    	String lstrReturnValue = "";
    	
    	// The divisor 1000 * 60 * 60 is 3600000, which fits an int, and it is widened to long
    	// before dividing.
    	lngHrs = lngServerTimeDiff / (1000 * 60 * 60);
    	lngRemainder = (lngServerTimeDiff % (1000 * 60 * 60));
    	lngMins = lngRemainder / (1000 * 60);
    	lngRemainder = (lngRemainder % (1000 * 60));
    	lngSecs = lngRemainder / 1000;
    	lngRemainder = (lngRemainder % 1000);
    	lngMs = lngRemainder;
    	
    	// Each part goes through mGetTimeString, which pads values below 10 with one leading zero.
    	// Larger values are printed in full, so 125 hours gives "125".
    	lstrReturnValue = mGetTimeString(lngHrs) + ":" +mGetTimeString(lngMins) + ":" + mGetTimeString(lngSecs) + "."  + mGetTimeString(lngMs);
    	
    	// The sign is added only here, once, because every part was made absolute during
    	// formatting.
    	if (lngServerTimeDiff < 0) {
    		lstrReturnValue = "-" + lstrReturnValue;
    	}
    	
    	return lstrReturnValue;
    }
    
    /**
     * Examples: 7 gives "07", -12 gives "12" and 0 gives "00". A value of 10 or more gets no
     * padding.
     */
    private String mGetTimeString(long lngInputValue) {
    /* returns a String of the absolute input Value, prepending a 0 if the value is less than 10 */
    	String lstrReturnValue = "";
    	
    	if (lngInputValue < 0) {
    		lngInputValue = lngInputValue * -1;
    	}
    	
         if (lngInputValue < 10) {
            lstrReturnValue = "0";
        }
    	lstrReturnValue += String.valueOf(lngInputValue);
    	return lstrReturnValue;
    }

	@Override
	public void onDatabaseCreate() {
		return;
	}

	@Override
	public void onDatabaseDelete() {
		return;
	}

	@Override
	protected boolean getIsDatabaseRequired() {
		return false;
	}

	@Override
	protected boolean getIsUserRequired() {
		return false;
	}
	
	@Override
	public boolean AllowSyncProcessDownload() {
		return true;
	}
    
}
