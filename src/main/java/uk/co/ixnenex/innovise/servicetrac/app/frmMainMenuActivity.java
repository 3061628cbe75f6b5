/*
 * Runs the home screen shown after login. It shows tiles for overdue audits, today's helpdesk
 * tasks and pending sync updates, and a menu for sync, the high-priority task, logout and About.
 * onCreate lays out the tiles, hides them by permission and may open straight into a saved audit
 * or task session. Each onResume re-checks login and sync state, enables tiles for the current
 * session mode, registers for sync events and queues the kACTION_COUNT_FOR_TILES task. That task
 * fills the count fields in BackgroundTaskDoWork, and BackgroundTaskResult writes them to the
 * tiles. Logoff runs requestLocation, then locationFound, then the kACTION_LOGOFF task, then
 * finishes with kRESULT_LOGOUT, passing the fix through moLocation.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cSite;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.sdk.cHTTPHelper;

/**
 * StartBackgroundTask, requestLocation, getLastLocation, getApplicationData, showSyncComplete and
 * ShowHPicon are inherited through aFrmNfcActivity, whose background-task and sync callbacks this
 * class overrides.
 */
public class frmMainMenuActivity extends aFrmNfcActivity  {
	
	private static final String TAG = "frmMainMenuActivity";
	
	/**
	 * Request codes for the child screens started with startActivityForResult; onActivityResult
	 * branches on each one to apply pending updates or propagate a logout.
	 */
	private static final int kACTIVITY_AUDIT_HOME = 102;
	private static final int kACTIVITY_APPLY_UPDATES = 200;
	private static final int kACTIVITY_ABOUT = 300;
	private static final int kACTIVITY_HELPDESK = 400;
	
	/**
	 * Compared in onActivityResult only when the result is RESULT_CANCELED, where it triggers a
	 * fresh location request for the logoff.
	 */
	protected static final int kREQUEST_GPS_SETTINGS = 1002;
	
	/**
	 * Action ids passed to StartBackgroundTask and dispatched again in BackgroundTaskDoWork,
	 * BackgroundTaskResult and ShowActivityIndicatorAndLockUI; kACTION_LOGOFF is also the action
	 * handed to requestLocation so locationFound knows what to run next.
	 */
	private static final int kBACKGROUND_TASK_ACTION_APPLY_UPDATES = 10;
	private static final int kACTION_LOGOFF = 1001;
	private static final int kACTION_COUNT_FOR_TILES = 2001;
	
	/**
	 * Result codes this screen hands back to its caller via setResult; kRESULT_EXIT is also
	 * matched against the result coming back from FrmApplyUpdatesActivity.
	 */
	public static final int kRESULT_EXIT = 1;
	public static final int kRESULT_LOGOUT = 2;
	
	/**
	 * Read by both menu callbacks to enable or dim the sync and logout items; change them only
	 * through mSetSyncEnabled and mSetLogoutEnabled so the menu is rebuilt.
	 */
	private boolean mblnSyncEnabled = true;
	private boolean mblnLogoutEnabled = true;
	
	/**
	 * Re-entry guard so mResumeCurrentTaskOrSession calls itself at most one level deep.
	 */
	private boolean mblnResumingSessionInProgress = false;
	
	/**
	 * Written by the count task in BackgroundTaskDoWork and read in BackgroundTaskResult; each is
	 * reset to zero at the start of its own count.
	 */
	private int mintOverdueAuditCount = 0;
	private int mintHelpdeskTaskCount = 0;
	
	/**
	 * Set by TrySync so showSyncComplete can tell a user-started sync from an automatic one;
	 * cleared after each onSyncComplete.
	 */
	private boolean mblnManualRunSync = false;
	
	//tiles in the home screen
	private TextView txtOverdueAudits;
	private TextView lblOverdueAuditsTeam;
	private TextView txtTaskToday;
	private TextView lblTaskTodayTeam;
	private TextView txtEditTags;
	private TextView txtNewData;
	private TextView lblWelcomeUser;
	
	private RelativeLayout vOverdueAuditsTile;
	private RelativeLayout vTasksTodayTile;
	private RelativeLayout vEditTagsTile;
	private RelativeLayout vNewDataTile;
	
	/**
	 * Location attached to the logout call; set to null when GPS capture is off, and locationFound
	 * replaces it only when a fix was found.
	 */
	private Location moLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			
			setContentView(R.layout.activity_home);
			
			mSetupActionBar();
			
			txtOverdueAudits = (TextView) this.findViewById(R.id.home_txtOverdueAudits);
			lblOverdueAuditsTeam = (TextView) this.findViewById(R.id.home_lblOverdueAudits_team);
			txtTaskToday = (TextView) this.findViewById(R.id.home_txtTasksToday);
			lblTaskTodayTeam = (TextView) this.findViewById(R.id.home_lblTasksToday_team);
			txtEditTags = (TextView) this.findViewById(R.id.home_txtEditTags);
			txtNewData = (TextView) this.findViewById(R.id.home_txtNewData);
			
			vOverdueAuditsTile = (RelativeLayout) this.findViewById(R.id.home_overdueaudits_layout);
			vTasksTodayTile = (RelativeLayout) this.findViewById(R.id.home_taskstoday_layout);
			vEditTagsTile = (RelativeLayout) this.findViewById(R.id.home_edittags_layout);
			vNewDataTile = (RelativeLayout) this.findViewById(R.id.home_NewData_layout);
			
			mSetupTitleText();
			
			lblWelcomeUser = (TextView) this.findViewById(R.id.home_lblwelcomeuser);
			
			// Fills the welcome text with the logged-in user's name as a format argument.
			mSetWelcomeUser(cApplicationData.sharedApplicationData(frmMainMenuActivity.this).getUserName());
			
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
			// INVISIBLE rather than GONE keeps the tile's space, so the remaining tiles do not
			// shift position.
			if (oApplicationData.getIsAuditAllowed())
				vOverdueAuditsTile.setVisibility(View.VISIBLE);
			else
				vOverdueAuditsTile.setVisibility(View.INVISIBLE);
			
			if (oApplicationData.getIsHelpDeskAllowed())
				vTasksTodayTile.setVisibility(View.VISIBLE);
			else
				vTasksTodayTile.setVisibility(View.INVISIBLE);
			
			// The edit-tags tile is always hidden on this screen; onResume does not change it.
			vEditTagsTile.setVisibility(View.INVISIBLE);
			
			// If a saved session exists, this opens the matching To-Do screen at once, before the
			// user sees the menu.
			mResumeCurrentTaskOrSession();
			
			//set swipe to refresh actions
		    final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);		    
		    // Pull-to-refresh starts a sync only when sync is enabled and then stops the spinner
		    // at once; sync progress is shown through onSyncStart and onSyncComplete instead.
		    pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						if(mblnSyncEnabled){
							TrySync();
						}
						pullToRefresh.setRefreshing(false);
					}
				});
		   
		} catch (Exception e) {
			// Setup errors are only logged, so the activity can stay open with some tiles unset.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			// On every return from a child screen, a due full sync is started only when no sync is
			// running and no session is open.
			if((cSyncAdaptor.getIsSyncRunning() == false)){
				
					boolean isFullSyncDue = cSyncAgentSettings.getFullSyncDue(getApplicationContext());
					if(isFullSyncDue && getApplicationData().hasOpenSessions() == false){
						cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, false, false);
					}

			}
			
			// After the apply-updates screen exits, the next sync starts only when it left no
			// pending updates; otherwise the tile still offers the rest.
			if(requestCode == kACTIVITY_APPLY_UPDATES) {
				if(resultCode == kRESULT_EXIT) {
					cApplicationData.showOkOnlyModalDialog(this, getString(R.string.frmapplyupdates_all_applied));

					if((cSyncAdaptor.getIsSyncRunning() == false)){
						if( cSyncAdaptor.PendingUpdates == 0)
							cSyncAdaptor.StartSyncImmediately(getApplicationContext(), false, false, false);
					}
				}
			} else if(requestCode == kACTIVITY_AUDIT_HOME) {
				if((cSyncAdaptor.getIsSyncRunning() == false)) {
					if(cSyncAdaptor.PendingUpdates > 0)
						StartBackgroundTask(kBACKGROUND_TASK_ACTION_APPLY_UPDATES, "Applying Sync Updates To Database");
				}
			} else if(requestCode == kACTIVITY_ABOUT){
				// The About screen can log the user out; if so, this screen passes kRESULT_LOGOUT
				// up and closes.
				if(!getApplicationData().getIsLoggedIn()) {
					setResult(kRESULT_LOGOUT);
					finish();
				}
			} else if(requestCode == kACTION_COUNT_FOR_TILES) {
				
				// Drops the high-priority session and any empty sessions, then checks again
				// whether a saved session must be reopened.
				getApplicationData().removeHighPrioritySession(getApplicationContext());
				getApplicationData().clearEmptySessions(getApplicationContext());
				mResumeCurrentTaskOrSession();
			}  else if(requestCode == kACTIVITY_HELPDESK) {
				if((cSyncAdaptor.getIsSyncRunning() == false)) {
					if(cSyncAdaptor.PendingUpdates > 0){
						StartBackgroundTask(kBACKGROUND_TASK_ACTION_APPLY_UPDATES, "Applying Sync Updates To Database");
					}
				}
			}
			
			// Returning from the GPS settings screen as canceled still retries the location
			// request when logon/logoff GPS capture applies, so the logoff can go on.
			if (resultCode == Activity.RESULT_CANCELED) {
				
				switch (requestCode) {
					case kREQUEST_GPS_SETTINGS:
						boolean blnNeedToLocate = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext()) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(this.getApplicationContext());
						if (blnNeedToLocate)
							requestLocation(kACTION_LOGOFF);
						break;

				}
				
			}
			
			// Resets both tile team labels after any child screen returns.
			mUpdateTileTeam();
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult()", this, e);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		try{
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
			
			// Close the screen if the user is no longer logged in
			if (!oApplicationData.getIsLoggedIn()) {
				setResult(kRESULT_LOGOUT);
				finish();
				return;
			}
			
	        mUpdateTileTeam();
	        
	        // Logout is disabled while a session still needs resuming, so the user cannot log off
	        // mid-session from the menu.
	        mSetLogoutEnabled(!oApplicationData.needsSessionResume());
	        
			// If sync agent is busy don't offer upload/download until its done
			if(cSyncAdaptor.getIsSyncRunning()){
				// A running force-full sync means a logoff is under way, so it is completed with
				// the last known location, and the tile setup below is skipped.
				if(cSyncAdaptor.getIsForceFull()){
					//a logoff is in progress, so complete it
					moLocation = this.getLastLocation();
					StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");
					return;
				}else{
					mSetSyncEnabled(false);
				}	
			}else{
				mSetSyncEnabled(true);
			}
			
			// The new-data tile is shown only while downloaded updates wait to be applied, with
			// their count, e.g. 4 pending shows "4".
			if( cSyncAdaptor.PendingUpdates > 0 ) {
				vNewDataTile.setVisibility(View.VISIBLE);
				txtNewData.setText(String.valueOf(cSyncAdaptor.PendingUpdates));
			} else {
				vNewDataTile.setVisibility(View.INVISIBLE);
			}
			
			// With a saved NORMAL-mode session only the audits tile stays active; with a saved
			// session in any other mode only the tasks tile stays active; with no saved session
			// both are active. Disabled tiles are dimmed to half opacity.
			if( oApplicationData.getCurrentAuditSession(this.getApplicationContext()).isSaved() ) {
				if( oApplicationData.getCurrentAuditSession(this.getApplicationContext()).isSaved() &&
						oApplicationData.getCurrentAuditSession(this.getApplicationContext()).AuditMode == eAuditMode.NORMAL ) {
					
					vOverdueAuditsTile.setEnabled(true);
					// setAlpha on views needs API 11 (Honeycomb), so older devices get the enabled
					// state only.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
						vOverdueAuditsTile.setAlpha(1);
					
					vTasksTodayTile.setEnabled(false);
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
						vTasksTodayTile.setAlpha(.5f);
					
				} else {
					
					vOverdueAuditsTile.setEnabled(false);
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
						vOverdueAuditsTile.setAlpha(.5f);
					
					vTasksTodayTile.setEnabled(true);
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
						vTasksTodayTile.setAlpha(1);
					
				}
			} else {
				
				vOverdueAuditsTile.setEnabled(true);
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
					vOverdueAuditsTile.setAlpha(1);
				
				vTasksTodayTile.setEnabled(true);
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) 
					vTasksTodayTile.setAlpha(1);
				
			}
			
			// Get additional events that happen during the sync process.
			cSyncAdaptor.setOnSyncEventListener(this);
			
			// Tile counts are reloaded on every resume because child screens may have changed
			// audits or tasks.
			StartBackgroundTask(kACTION_COUNT_FOR_TILES, "Loading Audit and Task Counters");
			
		} catch(Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// Paired with the registration in onResume, so sync events reach this screen only
			// while it is in the foreground.
			cSyncAdaptor.removeOnSyncEventListener(this);
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu oMenu) {
		try {
			this.getMenuInflater().inflate(R.menu.frm_home, oMenu);
		 
			MenuItem sync = oMenu.findItem(R.id.action_sync);
			MenuItem logout	= oMenu.findItem(R.id.action_logout);
		
			// Alpha 255 is fully opaque and 70 dims the icon; mutate() keeps the alpha change from
			// affecting other users of the same drawable resource.
			if(mblnSyncEnabled){
				sync.getIcon().mutate().setAlpha(255);
				sync.setEnabled(true);
			}
			else{
				sync.getIcon().mutate().setAlpha(70);
				sync.setEnabled(false);
			}
			
			if(mblnLogoutEnabled){
				logout.getIcon().mutate().setAlpha(255);
				logout.setEnabled(true);
			}
			else{
				logout.getIcon().mutate().setAlpha(70);
				logout.setEnabled(false);
			}
			
			MenuItem hptask = oMenu.findItem(R.id.action_hptask);
			// ShowHPicon is inherited state deciding whether the high-priority task shortcut
			// appears.
			hptask.setVisible(ShowHPicon);
			
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateOptionsMenu()", this, ex);
		}
		
		// Returns true even after a logged exception, so the menu is still displayed.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-applies the same enable and dim rules each time the menu is invalidated by
		// mSetSyncEnabled or mSetLogoutEnabled.
		try {
			MenuItem sync = menu.findItem(R.id.action_sync);
			MenuItem logout	= menu.findItem(R.id.action_logout);
		
			if(mblnSyncEnabled){
				sync.getIcon().mutate().setAlpha(255);
				sync.setEnabled(true);
			}
			else{
				sync.getIcon().mutate().setAlpha(70);
				sync.setEnabled(false);
			}
			
			if(mblnLogoutEnabled){
				logout.getIcon().mutate().setAlpha(255);
				logout.setEnabled(true);
			}
			else{
				logout.getIcon().mutate().setAlpha(70);
				logout.setEnabled(false);
			}
			
			MenuItem hptask = menu.findItem(R.id.action_hptask);
			hptask.setVisible(ShowHPicon);
			
			return super.onPrepareOptionsMenu(menu);
		}
		catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPrepareOptionsMenu()", this, ex);
		}
		
		// Reached only after an exception; returning false tells Android not to show the menu.
		return false;
				
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try {
			switch (item.getItemId()) {
				case R.id.action_sync:
					TrySync();
					break;
				case R.id.action_hptask:
					gotoHelpdeskHighPriority();
					break;
				// No session-resume check here: the logout item is already disabled through
				// mblnLogoutEnabled whenever a session needs resuming.
				case R.id.action_logout:
					boolean blnNeedToLocate = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext()) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(this.getApplicationContext());
					if (blnNeedToLocate)
						requestLocation(kACTION_LOGOFF);
					else {
						moLocation = null;
						StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");
					}
					break;
				case R.id.action_about:
					Intent aboutIntent = new Intent(getApplicationContext(),FrmAboutActivity.class);
					startActivityForResult(aboutIntent,kACTIVITY_ABOUT);
					break;
				default:
					break;
			}
			
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
		}
		
		// Reports every item as handled, including unknown ids.
		return true;
	}
	
	/**
	 * Starts a manual sync only when none is running and the device has connectivity; otherwise it
	 * shows a busy toast or a no-connection toast plus a cloud notification.
	 */
	private void TrySync(){
		
		if((cSyncAdaptor.getIsSyncRunning() == false)){
			
			// Set before the connectivity check, so it stays set until the next onSyncComplete
			// even when no sync starts.
			mblnManualRunSync = true;
			
			if(cHTTPHelper.checkConnectivity(this.getApplicationContext()) == true){
				
				// Differs from the automatic sync starts in onActivityResult only in its last
				// argument.
				cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), false, false, true);
				cApplicationData.ShowToast(getApplicationContext(), R.string.app_sync_starting_now);
				
			}
			else  {
				
				cApplicationData.ShowToast(getApplicationContext(), R.string.error_no_internet_connection,Toast.LENGTH_SHORT);
				
				cSyncAdaptor.showCloudNotificationFromApp(this, true, R.string.error_no_internet_connection);
				
			}	
		} else {
			cApplicationData.ShowToast(getApplicationContext(), R.string.sync_agent_busy_message);
		}
											
	}
	
	@Override
	public void onBackPressed() {	
			// Back never leaves the screen directly; super is not called and a logoff confirmation
			// is shown instead.
			mShowLogOffConfirmationAlert();
	}
	
	/**
	 * Yes dismisses the dialog and calls mLogout. No, touching outside and Back only dismiss it.
	 */
	private void mShowLogOffConfirmationAlert() {
		final Dialog oCustomAlert = new Dialog(this);
		oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		oCustomAlert.setContentView(R.layout.custom_alert);
		oCustomAlert.setCancelable(true);
		oCustomAlert.setCanceledOnTouchOutside(true);

		TextView lblMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
		lblMessage.setText("Are you sure you want to log off?");

		Button btnPositive = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
		btnPositive.setText(getString(R.string.yes_label));
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
					
					mLogout();
					
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowLogOffConfirmationAlert - Yes clicked", frmMainMenuActivity.this, e);
				}
			}
		});

		Button btnNegative = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
		btnNegative.setText(getString(R.string.no_label));
		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					oCustomAlert.dismiss();
				} catch (Exception e) {
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowLogOffConfirmationAlert - No clicked", frmMainMenuActivity.this, e);
				}
			}
		});

		oCustomAlert.show();
	}
	
	/**
	 * With no session to resume it logs off, with or without a GPS fix. If a session still needs
	 * resuming it does not log out; it finishes with kRESULT_EXIT and leaves the session in place.
	 */
	private void mLogout() {
		try{
			//does a session need to be resumed?
			cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this.getApplicationContext());
			if(!oApplicationData.needsSessionResume()) {
				boolean blnNeedToLocate = cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext()) && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(this.getApplicationContext());
				if (blnNeedToLocate)
					requestLocation(kACTION_LOGOFF);
				else {
					moLocation = null;
					StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");
				}
			}else{
				setResult(kRESULT_EXIT);
				finish();
			}
		}
		catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected()", this, ex);
		}

	}
	
	/**
	 * Click handler wired from the layout; it opens the To-Do screen on the audits tab unless sync
	 * is applying updates.
	 */
	public void lytOverdueAudits_click(View oView) {
		try {
			Intent intent = new Intent(this, FrmToDoActivity.class);
			intent.putExtra("open_tv", cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID());
			if ( !cSyncAdaptor.getIsApplyingUpdates() ) {
				startActivityForResult(intent, kACTIVITY_AUDIT_HOME);
			} else {
				cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
			}
		} catch( Exception e ) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lytOverdueAudits_click()", this, e);
		}
	}
	
	/**
	 * Opens the To-Do screen on the tasks tab; it is blocked by the separate high-priority
	 * apply-updates flag, not by the audit one.
	 */
	public void lytHelpDesk_click(View oView) {
		try {
			Intent intent = new Intent(this, FrmToDoActivity.class);
			intent.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID());
			if ( !cSyncAdaptor.getIsApplyingUpdatesHP() ) {
				startActivityForResult(intent, kACTIVITY_HELPDESK);
			} else {
				cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
			}
		} catch( Exception e ) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lytHelpDesk_click()", this, e);
		}
	}
	
	/**
	 * Started without a result code, so its return does not trigger the update or sync checks in
	 * onActivityResult.
	 */
	public void lytEditTags_click(View oView) {
		try {
			Intent intent = new Intent(this, FrmEditTagsActivity.class);
			if ( !cSyncAdaptor.getIsApplyingUpdates() ) {
				startActivity(intent);
			} else {
				cApplicationData.ShowToast(this, R.string.sync_agent_busy_message);
			}
		} catch( Exception e ) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lytEditTags_click()", this, e);
		}
	}
	
	/**
	 * No busy check here; the apply-updates screen itself handles pending updates.
	 */
	public void lytNewData_click(View oView) {
		try {
			startActivityForResult(new Intent( this, FrmApplyUpdatesActivity.class ), kACTIVITY_APPLY_UPDATES);
		} catch( Exception e ) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "lytNewData_click()", this, e);
		}
	}
	
	/**
	 * Called when a location request ends; the logoff goes ahead even without a fix.
	 */
	@Override
	public void locationFound(boolean blnFound, Location oLocation, int intAction) {
		
		super.locationFound(blnFound, oLocation, intAction);
		
		try {
			if (blnFound)
				moLocation = oLocation;
			
			switch (intAction) {
				
				case kACTION_LOGOFF:
					StartBackgroundTask(kACTION_LOGOFF, "Performing Log Off Action");
					break;
				
			}
			
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "locationFound", this, e);
		}
		
	}
	
	
	@Override
	public void onSyncStart(){
		super.onSyncStart();
		
		try {
			// Sync events may arrive off the UI thread, so the menu state is changed through
			// runOnUiThread.
			runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					try {
						mSetSyncEnabled(false);
	
					} catch (Exception ex) {
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart.runOnUiThread", frmMainMenuActivity.this.getApplicationContext(), ex);
					}
				}
			});
		} catch (Exception e) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", this, e);
		}
	}
	
	@Override
	public void onSyncComplete(final cSyncUpdateResult oTheResult){
		try {
			runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					try {
						mSetSyncEnabled(true);
						
						if(cSyncAdaptor.PendingUpdates > 0){
							vNewDataTile.setVisibility(View.VISIBLE);
							txtNewData.setText(String.valueOf(cSyncAdaptor.PendingUpdates));
						}
						else
							vNewDataTile.setVisibility(View.INVISIBLE);
						
						
						//tell the background task to load counts again
						if(oTheResult.Total() > 0) {
							StartBackgroundTask(kACTION_COUNT_FOR_TILES, "Loading Audit and Task Counters");
						}
					} catch (Exception e) {
						cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete.runOnUiThread", frmMainMenuActivity.this.getApplicationContext(), e);
					}
				}
			});
	
		// Runs on the calling thread right after posting the UI update; the manual flag is cleared
		// so the next automatic sync is not reported as manual.
		showSyncComplete(oTheResult, mblnManualRunSync);
		mblnManualRunSync = false;
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete", this, ex);
		}
	}
	
	
	/**
	 * Work for each background action. It returns true on success and false after a logged
	 * failure; unknown actions go to the base class.
	 */
	@Override
	public boolean BackgroundTaskDoWork(int intAction,	cBackgroundWorker_AsyncTask oAsyncTask) {
		
		try {
			if( intAction == kBACKGROUND_TASK_ACTION_APPLY_UPDATES ) {
				
				try {
					
					// Applies the downloaded sync updates to the local database.
					cSyncAdaptor.applyUpdates( getApplicationContext() );
					
					return true;
					
				} catch( Exception e ) {
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this.getApplicationContext(), e);
					return false;
				}
				
			} else if (intAction == kACTION_LOGOFF) { 
				
				try {
					
					// Logs out with the captured location (null when capture is off), then runs
					// the high-priority task check and shows the cloud notification.
					cApplicationData.sharedApplicationData(frmMainMenuActivity.this.getApplicationContext()).logout(getApplicationContext(), moLocation, false);
					
					cDatabaseManager.getInstance().CheckForHPTasks(getApplicationContext(), false, true);

					cSyncAdaptor.showCloudNotificationFromApp(this);

					return true;
					
				} catch( Exception e ) {
					cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this.getApplicationContext(), e);
					return false;
				}
				
				
			} else if (intAction == kACTION_COUNT_FOR_TILES) {
				
				Cursor oCursor = null;
				try {
					
					// Sums one overdue count per team, skipping the all-teams entry so no team is
					// counted twice. Counts of zero or less are ignored. Example: team A 3, team B
					// 0, all-teams skipped, giving 3.
					if( cApplicationData.sharedApplicationData(this.getApplicationContext()).getIsAuditAllowed() ) {
						
						ArrayList<cTeamItem> arrayCTeamItems = FrmToDoActivity.GetAllTeams_ForToDo(this.getApplicationContext());
						mintOverdueAuditCount = 0;
						
						for (int i=0; i<arrayCTeamItems.size(); i++) {
							cTeamItem oTeamItem = arrayCTeamItems.get(i);
							if( !oTeamItem.IsAllTeams) {
								oCursor = mGetAuditCursor_InBackground(this.getApplicationContext(), oTeamItem.getTeamid());
								if( oCursor != null ) {
									if( oCursor.getCount() > 0 ) {
										oCursor.moveToFirst();
										
										int auditCountOfTeam = oCursor.getInt(0);
										
										if(auditCountOfTeam>0) 
											mintOverdueAuditCount = mintOverdueAuditCount + auditCountOfTeam;
									}
									
									// Each team's cursor is closed inside the loop because oCursor
									// is reused; the finally block only covers the one still open
									// when an exception escapes.
									oCursor.close();
								}
							}
						}
					}
					
					
					if( cApplicationData.sharedApplicationData(this.getApplicationContext()).getIsHelpDeskAllowed() ) { 
				
						// Adds service appointments and incidents, e.g. 2 appointments plus 5
						// incidents shows 7.
						mintHelpdeskTaskCount = 0;
						
						//the boolean selects incidents (true) or service appointments (false)
						oCursor = mGetTaskCursor_InBackground(false);
						if( oCursor != null ) {
							if( oCursor.getCount() > 0 ) {
								oCursor.moveToFirst();
								mintHelpdeskTaskCount = mintHelpdeskTaskCount + oCursor.getInt(0);
							}
							
							oCursor.close();
						}
						
						oCursor = mGetTaskCursor_InBackground(true);
						if( oCursor != null ) {
							if( oCursor.getCount() > 0 ) {
								oCursor.moveToFirst();
								mintHelpdeskTaskCount = mintHelpdeskTaskCount + oCursor.getInt(0);
							}
							
							oCursor.close();
						}
					}
					
					
					return true;
					
				} finally {
					// Closes a cursor left open when an exception interrupted the counting, so it
					// is not leaked.
					if( oCursor != null ) {
						try {
							oCursor.close();
							oCursor = null;
						} catch( Exception e ) {
							cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", getApplicationContext(), e);
						}
					}
				}
			}
			// Actions not handled here are delegated to the base class.
			return super.BackgroundTaskDoWork(intAction, oAsyncTask); 
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskDoWork", this.getApplicationContext(), ex);
		}
		return false;
		
	}

	@Override
	public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled) {
		try {
			switch( intAction ) {
			// The new-data tile is refreshed only on success; on failure it keeps its previous
			// state.
			case kBACKGROUND_TASK_ACTION_APPLY_UPDATES:
				if( blnSuccess ) {
					if( cSyncAdaptor.PendingUpdates > 0) {
						vNewDataTile.setVisibility(View.VISIBLE);
						txtNewData.setText(String.valueOf(cSyncAdaptor.PendingUpdates));
					} else {
						vNewDataTile.setVisibility(View.INVISIBLE);
					}
				}
			break;
			
			// Finishes with kRESULT_LOGOUT whether or not the logoff work succeeded.
			case kACTION_LOGOFF:
				setResult(kRESULT_LOGOUT);
				finish();
			break;
			
			// Shows each count only when its feature is allowed, otherwise blank text; on failure
			// both tiles show the loading placeholder string.
			case kACTION_COUNT_FOR_TILES: {
				if( blnSuccess ) {
					
					if( cApplicationData.sharedApplicationData(this.getApplicationContext()).getIsAuditAllowed() )
						txtOverdueAudits.setText(String.valueOf(mintOverdueAuditCount));
					else
						txtOverdueAudits.setText("");
					
					
					if( cApplicationData.sharedApplicationData(this.getApplicationContext()).getIsHelpDeskAllowed() )
						txtTaskToday.setText(String.valueOf(mintHelpdeskTaskCount));
					else
						txtTaskToday.setText("");
					
				}
				else{
					txtOverdueAudits.setText(R.string.mainmenu_star_loading_character);
					txtTaskToday.setText(R.string.mainmenu_star_loading_character);
				}
			} break;
			
			default:
				super.BackgroundTaskResult(intAction, blnSuccess, blnCancelled);
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "BackgroundTaskResult", this.getApplicationContext(), ex);
		}
	}
	
	@Override
	public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strDescription) {
		// The tile count task runs without the overlay so the screen stays usable; every other
		// action shows its description and the overlay while the UI is locked.
		if (intAction != kACTION_COUNT_FOR_TILES) {
			LinearLayout vActivityIndicator = (LinearLayout)findViewById(R.id.activity_indicator);
			TextView lblMessage = (TextView)findViewById(R.id.progressTitle);
			
			lblMessage.setText(strDescription);
			
			if (blnLock) vActivityIndicator.setVisibility(View.VISIBLE);
			else vActivityIndicator.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Hides the home button, up arrow, logo and title, leaving the action bar only for the menu
	 * items.
	 */
	private void mSetupActionBar() {
		ActionBar oActionBar = getSupportActionBar();
		
		oActionBar.setHomeButtonEnabled(false);
		oActionBar.setDisplayHomeAsUpEnabled(false);
		oActionBar.setDisplayShowHomeEnabled(false);
		oActionBar.setDisplayShowTitleEnabled(false);
		oActionBar.setDisplayUseLogoEnabled(false);
	}
	
	/**
	 * Both tile team labels are always set to the all-teams text.
	 */
	private void mUpdateTileTeam() throws Exception {
		
		lblOverdueAuditsTeam.setText(getString(R.string.home_label_for_all_teams));
		lblTaskTodayTeam.setText(getString(R.string.home_label_for_all_teams));
	}
	
	/**
	 * Builds the parameters for the audit count query of one team. It starts with eight fixed
	 * values, then appends the team's root site paths when there are any.
	 */
	private Cursor mGetAuditCursor_InBackground(Context oContext, UUID oTeamId) throws Exception{
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
		// Stays the empty UUID unless a saved audit session exists, in which case that session's
		// id fills both id slots.
		UUID oAuditDefinitionIDToLoad = aDatabaseTable.kEMPTY_UUID;
		if( oApplicationData.getCurrentAuditSession(oContext).isSaved() )
			oAuditDefinitionIDToLoad = oApplicationData.getCurrentAuditSession(oContext).getAuditsessionid();
		
		String[] parms = new String[]{String.valueOf(true), 
				oTeamId.toString(), 
				String.valueOf(true), 
				String.valueOf(false), 
				String.valueOf(false), 
				oAuditDefinitionIDToLoad.toString(),
				oAuditDefinitionIDToLoad.toString(),
				String.valueOf(true)
		};
		
		ArrayList<cSite> oRootSites = FrmToDoActivity.GetRootSitesForQuery(oContext, oTeamId);
		
		if(oRootSites != null && oRootSites.size()> 0){
			
			// Root sites fill slots from index 8, capped at 892, so the array never exceeds 900
			// entries. Example: 3 root sites give an array of 11 with their paths at 8 to 10.
			int intStartingIndex = 8;
			int intLimit = Math.min(892, oRootSites.size());
			String[] newParms = new String[intStartingIndex+intLimit];
			
			for(int i = 0; i<intStartingIndex;i++)
				newParms[i] = parms[i];

			for(int i = 0; i<intLimit;i++){
				// Sites that are null or have an empty path get a fixed placeholder id, so the
				// count of site parameters still matches the site count.
				if(oRootSites.get(i) != null && !TextUtils.isEmpty(oRootSites.get(i).Internalpath)){
					newParms[intStartingIndex+i] = oRootSites.get(i).Internalpath;
				}
				else{
					newParms[intStartingIndex+i] = "00000000-0000-0000-0000-000000000000";
				}
			}

			//assign to original parms object
			parms = newParms;				
		}	
		
		return cDatabaseManager.getInstance().query("query_todo_lv_audit_schedules", null, null, parms, null, oContext);
		  
	}
	
	/**
	 * Runs the service-appointment query, or the incident query when the flag is true, with the
	 * parameter order given below.
	 */
	private Cursor mGetTaskCursor_InBackground(boolean blnIncidents) throws Exception{
		
		String strQueryName = "query_todo_lv_serviceappointment";
		
		if(blnIncidents)
			strQueryName = "query_todo_lv_incident";
		
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		
		oApplicationData.getCurrentAuditSession(getApplicationContext());
		
		String intSlaThreshold = "0";
		
		// Only incidents use the configured SLA threshold; service appointments always pass "0".
		if(blnIncidents)
			intSlaThreshold = String.valueOf(cSettingsItem.getSlaThreshold(getApplicationContext()));
		
		
		//@blnTeamEnabled,
		//@blnShowUpcomingEnabled,
		//@blnShowUpcoming,
		//@blnShowAllSchedulesAllSitesEnabled,
		//@blnisAssessment,
		//@IncidentId,
		//@SlaThresholdInHours
		
		String[] parms = new String[] { 
				
				String.valueOf(true),
				String.valueOf(false),
				String.valueOf(true),
				String.valueOf(true), 
				String.valueOf(false), 
				null,
				intSlaThreshold};
		
		return cDatabaseManager.getInstance().query(strQueryName, null, null, parms, null, getApplicationContext());
		
	}
	
	/**
	 * Capitalizes each tile title; servers at webservice 18.1 or above get the jobs-today wording
	 * on the tasks tile.
	 */
	private void mSetupTitleText(){
		
		final String strToday = mCapitalizeWords(getString(R.string.mainmenu_tile_tasks_today));
		
		String strTitleTodayText = strToday;
		
		if(cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
			strTitleTodayText = mCapitalizeWords(getString(R.string.mainmenu_tile_jobs_today));
		
		TextView todayTitle = (TextView)findViewById(R.id.home_lblTasksToday);
		todayTitle.setText(strTitleTodayText);
		
		final String strOverdue = mCapitalizeWords(getString(R.string.mainmenu_tile_overdue_audits));
		TextView overdueTitle = (TextView)findViewById(R.id.home_lblOverdueAudits);
		overdueTitle.setText(strOverdue);
		
		final String strEditTags = mCapitalizeWords(getString(R.string.mainmenu_tile_edit_tags));
		TextView editTagTitle = (TextView)findViewById(R.id.home_lblEditTags);
		editTagTitle.setText(strEditTags);
		
		final String strNewData = mCapitalizeWords(getString(R.string.mainmenu_tile_updates_tags));
		TextView newDatatitle = (TextView)findViewById(R.id.home_lblNewData);
		newDatatitle.setText(strNewData);
		 
	}
	
	/**
	 * The menu is rebuilt only when the value really changes, avoiding redundant
	 * onPrepareOptionsMenu passes.
	 */
	private void mSetSyncEnabled(boolean blnEnabled){
		if(mblnSyncEnabled != blnEnabled){
			mblnSyncEnabled = blnEnabled;
			supportInvalidateOptionsMenu();
		}
	}
	
	private void mSetLogoutEnabled(boolean blnEnabled){
		if(mblnLogoutEnabled != blnEnabled){
			mblnLogoutEnabled = blnEnabled;
			supportInvalidateOptionsMenu();
		}
	}
	
	private void mSetWelcomeUser(String strUsername){
		
		String strWelcome = getString(R.string.mainmenu_welcome_message, strUsername);
		
		lblWelcomeUser.setText(strWelcome);
		
	}
	
	/**
	 * Uppercases the first character and every lowercase letter that follows whitespace, leaving
	 * the rest unchanged. The input must be non-empty, or substring(0, 1) throws.
	 */
	private String mCapitalizeWords(String strText){
		
	    Pattern pattern = Pattern.compile("\\s+[a-z]");
	    Matcher matcher = pattern.matcher(strText);
	    StringBuilder textOut = new StringBuilder();
	    
	    int intLocation = 0;
	    
	    textOut.append(strText.substring(intLocation, intLocation+1).toUpperCase(Locale.getDefault()));
	    intLocation++;
	    while (matcher.find()) {
	    	// Copies the text between the previous match and the letter, then the uppercased
	    	// letter. Example "tasks  today": the match spans 5 to 8, so "asks  " is appended,
	    	// then "T", then the tail "oday", giving "Tasks  Today".
	    	textOut.append(strText.substring(intLocation, matcher.end()-1));
	        textOut.append(strText.substring(matcher.end()-1, matcher.end()).toUpperCase(Locale.getDefault()));
	        intLocation = matcher.end();
	    }
	    textOut.append(strText.substring(intLocation, strText.length()));

	    return textOut.toString();
	}
	
	/**
	 * Routes to the screen for the current session: a saved NORMAL session opens audits; a saved
	 * task session opens the high-priority task or the tasks tab; an open high-priority task opens
	 * that task.
	 */
	private void mResumeCurrentTaskOrSession() throws Exception{
		cApplicationData oApplicationData = cApplicationData.sharedApplicationData(getApplicationContext());
		if(oApplicationData.getCurrentAuditSession(getApplicationContext()) != null && oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved())
		{
			switch(oApplicationData.getCurrentAuditSession(getApplicationContext()).AuditMode){
				case NORMAL:
					Intent intent = new Intent(this, FrmToDoActivity.class);
					intent.putExtra("open_tv", cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID());
					startActivityForResult(intent, kACTIVITY_AUDIT_HOME);
					break;
				case TASKUPDATE_SA:
				case TASKUPDATE_CASE:
					if(oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority){
						gotoHelpdeskHighPriority();
					}else{
						Intent intent2 = new Intent(this, FrmToDoActivity.class);
						intent2.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID());
						startActivityForResult(intent2, kACTIVITY_HELPDESK);
					}
					break;
			}
		}else if (oApplicationData.getCurrentAuditSession(getApplicationContext()) != null && oApplicationData.getCurrentAuditSession(getApplicationContext()).isTaskOpen()
				&& oApplicationData.getCurrentAuditSession(getApplicationContext()).IsHighPriority){
			gotoHelpdeskHighPriority();
		}else{
			// Otherwise empty sessions are cleared, and if one still needs resuming the method
			// retries once. The guard flag stops deeper recursion, and errors from the retry are
			// swallowed.
			oApplicationData.clearEmptySessions(getApplicationContext());
			
			if(oApplicationData.needsSessionResume()) {
				try {
					if(!mblnResumingSessionInProgress) {
						mblnResumingSessionInProgress = true;
						mResumeCurrentTaskOrSession();
					}
				} catch(Exception ex) {
					// Do nothing
				} finally {
					mblnResumingSessionInProgress = false;
				}
			}
		}
	}
	
	/**
	 * Answers yes unconditionally when the sync process asks whether it may download.
	 */
	@Override
	public boolean AllowSyncProcessDownload() {
		return true;
	}

}
