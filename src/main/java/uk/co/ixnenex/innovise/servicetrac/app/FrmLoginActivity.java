/*
 * Runs the login screen. It loads the device's users through a CursorLoader into the username
 * spinner, checks the typed password (or a scanned user tag) against the selected row, and then
 * starts a background logon task. Logon can first wait for a location fix, and it writes a LOGON
 * geocoordinate record when GPS capture is on. The stored app login mode then decides the next
 * step: resume a saved session, open the high-priority helpdesk path, show the team or
 * times-filter dialogs, or open the main menu. Sync events toggle the sync button, refresh the
 * status label and reload the user list, while moLocation, moScannedUser and moScanauditlogid
 * carry data between the scan, location and background-task callbacks.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTeamSelectionDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cTimesFilterDialogFragment;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.database.cScanauditlog;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.database.cTag;
import uk.co.ixnenex.innovise.servicetrac.database.cTeam;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cTeamItem;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class FrmLoginActivity extends aFrmNfcActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemSelectedListener,
        cTeamSelectionDialogFragment.iTeamSelectionListener,
        cTimesFilterDialogFragment.iTimesFilterListener {
    private final static String TAG = "FrmLoginActivity";
    /**
     * Loader id shared by onResume, onSyncComplete and onCreateLoader. Init, restart, destroy and
     * creation must all use this same id to reach the one user-list loader.
     */
    private static final int kURL_USERLIST_LOADER = 0;
    // View
    private static final String kDO_REFRESH = "DoRefresh";
    // *****************************************************************************************************************
    // View Fields
    // *****************************************************************************************************************
    // User Model Assists
    SimpleCursorAdapter moUserListAdapter = null;
    /**
     * Text that the settings pop-over compares the typed entry against before it opens the
     * settings screen on a registered, non-debug device.
     */
    private static final String kADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";
    /**
     * Request code for the main menu. When that screen returns, onActivityResult clears the
     * password, and it also finishes this screen if the result is RESULT_FIRST_USER.
     */
    private static final int kACTIVITY_HOME = 101;
    /**
     * Request code for every FrmToDoActivity launch here. onActivityResult has no branch of its
     * own for it, so only the shared empty-session clean-up runs on return.
     */
    private static final int kACTIVITY_TODO = 102;
    /**
     * Request code for the settings screen. On return, the screen finishes if the device is still
     * unregistered; otherwise it restarts itself with kDO_REFRESH set.
     */
    private static final int kACTIVITY_SETTINGS = 200;
    /**
     * Background action that reloads audit sessions. Its result continues into
     * mResumeCurrentTaskOrSession for team modes, or into the home screen for other modes.
     */
    private static final int kACTION_LOAD_SESSION = 20;
    /**
     * Action id used only to label the progress indicator. TrySync(true) shows it and
     * onSyncComplete hides it, so both must pass the same id.
     */
    private final int kACTION_DO_FORCED_MANUAL_SYNC = 40;
    /**
     * One id shared by the location request and the background logon task. This lets
     * locationFound, BackgroundTaskDoWork and BackgroundTaskResult all recognise the logon path.
     */
    private final static int kACTION_DO_LOGON = 30;
    /**
     * LOCATION REQUEST CODES
     */
    protected static final int kREQUEST_GPS_SETTINGS = 1002;
    /**
     * Holds SimpleCursorAdapter rows. getSelectedItem returns the Cursor positioned on the chosen
     * user, and the logon code reads that user's columns from it.
     */
    private Spinner spUsername;
    private EditText txtPassword;
    private TextView lblVersion;
    private TextView lblError;
    private MenuItem imgAction_Scan;
    /**
     * Whether a sync may be started from the menu or pull-to-refresh. mSetupActionBar sets it to
     * true, and sync start/complete events and onResume toggle it.
     */
    private boolean mblnSyncEnabled;
    /**
     * Read from the kDO_REFRESH extra. When it is true on a registered device without users,
     * onCreate skips the redirect to the about screen.
     */
    private boolean refreshScreen = false;
    /**
     * Marks that the current sync was started from this screen so showSyncComplete can treat it as
     * manual. It is set in TrySync and reset after each completed sync.
     */
    private boolean mblnManualRunSync = false;
    /**
     * Last location delivered to locationFound. It stays null until a fix succeeds. While it is
     * null, no LOGON geocoordinate record is written, and logout receives null.
     */
    private Location moLocation;
    /**
     * Local id of the scan audit log saved by onTagFound, linked into the LOGON geocoordinate
     * record. It is reset to null before each button logon or scan.
     */
    UUID moScanauditlogid = null;
    /**
     * User resolved by mCheckUserTag. onTagFound and BackgroundTaskResult read it, and the finally
     * block of BackgroundTaskResult clears it after every task result.
     */
    private cSystemuser moScannedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts App Center analytics and crash reporting first, then tags reports with the first
        // gateway account's stored password value, or with "UNREGISTERED" when there is no such
        // account or the value is empty.
        AppCenter.start(getApplication(), "APP_CENTER_SECRET_PLACEHOLDER",
                Analytics.class, Crashes.class);
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE_GATEWAY));
        String primaryId = "";
        // Only the first account of the gateway type is used; any further accounts of that type
        // are ignored here and in btnLogon_click.
        if (!(accounts == null || accounts.length <= 0)) {
            Account primaryAccount = accounts[0];
            primaryId  = accountManager.getPassword(primaryAccount);
        }
        if (!TextUtils.isEmpty(primaryId)) {
            AppCenter.setUserId(primaryId);
        } else {
            AppCenter.setUserId("UNREGISTERED");
        }

        // The base activity receives a flag that is true only when the webservice is 15.02 or
        // above and GPS capture on logon/logoff is on. The same pair of checks gates all location
        // work in this screen.
        super.onCreate(savedInstanceState,
                cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext()) &&
                        cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext()));
        // Any exception during setup is logged and swallowed, which can leave later controls
        // unset. onResume null-checks spUsername and lblVersion before using them.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    refreshScreen = extras.getBoolean(kDO_REFRESH);
                }
            }
            // If this is not the task root but was started from the launcher then finish it
            // - prevents multiple instances all with their OWN menus!
            if (!isTaskRoot()) {
                if (intent != null) {
                    final String intentAction = intent.getAction();
                    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                            intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                        // A second launcher-started instance that is not the task root closes
                        // itself at once and returns before any layout is set.
                        finish();
                        return;
                    }
                }
            }
            // Set view to login and get the controls
            setContentView(R.layout.activity_login);
            // Check for rooted device, exit if it is....
            if (mIsRootedDevice()) return;
            // Reached only if mIsRootedDevice returned false. When it returns true, onCreate
            // stops, leaving the adapter and listeners unset while the alert waits for OK.
            mSetupActionBar();
            // Setup the username spinner control
            spUsername = (Spinner) findViewById(R.id.login_spUsername);
            // Get the password and version controls, and the password control
            txtPassword = (EditText) findViewById(R.id.login_txtPassword);
            lblVersion = (TextView) findViewById(R.id.login_lblversion);
            lblError = (TextView) findViewById(R.id.login_lblError);
            // Only the fullname column is bound, into text1 of each spinner row. Other columns
            // such as systemuserid and the permission flags are read straight from the selected
            // Cursor at logon.
            final String[] fromColumns = {"fullname"};
            final int[] toViews = {android.R.id.text1};
            // Create an empty adapter we will use to display the loaded data.
            // We pass null for the cursor, then update it in onLoadFinished()
            moUserListAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_item, null, fromColumns, toViews, 0);
            // The closed spinner uses the app's own item layout, while the opened list uses the
            // platform dropdown row layout.
            moUserListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spUsername.setAdapter(moUserListAdapter);
            // Lets onItemSelected clear the typed password whenever a different user is chosen.
            spUsername.setOnItemSelectedListener(this);
            // If the lastStorageCreatedon is not set then set it to now
            Date dt = cSyncAgentSettings.getLastStorageCreatedOn(this);
            // A null date or the server minimum date counts as unset, and it is replaced with the
            // current device time.
            if (dt == null || dt.equals(cServerTime.MinimumDate()))
                cSyncAgentSettings.setLastStorageCreatedOn(new Date(), this);

            // Make sure that the device is registered with ServiceTRAC
            if (cAccountAuthenticator.CheckIsRegistered(this)) {
                // IF the device has no users yet then show the about screen
                if (!cDatabaseManager.getDeviceRegistered(this)
                        && !refreshScreen) {
                    // The account is registered but no users have synced yet, so the about screen
                    // opens, unless this creation is a kDO_REFRESH restart.
                    cApplicationData.ShowToast(this, R.string.settings_device_has_no_users_attached);
                    Intent aboutIntent = new Intent(this, FrmAboutActivity.class);
                    startActivity(aboutIntent);
                } else {
                    // Clears the refresh flag, so it applies only to the creation that carried the
                    // extra.
                    refreshScreen = false;
                }
            } else {
                // An unregistered device goes to the settings screen on tab 10. The result comes
                // back in onActivityResult under kACTIVITY_SETTINGS.
                Intent oSettingsIntent = new Intent(this, FrmSettingsActivity.class);
                oSettingsIntent.putExtra("selected_tab", 10);
                this.startActivityForResult(oSettingsIntent, kACTIVITY_SETTINGS);
            }

            cApplicationData.setIsFfsInitiating(false);

            // Setup the swipe refresh layout
            final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
            // Pull-to-refresh starts a sync without the progress indicator only when sync is
            // enabled. It stops the refresh spinner straight away rather than waiting for the sync
            // to finish.
            pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mblnSyncEnabled)
                        TrySync(false);
                    pullToRefresh.setRefreshing(false);
                }
            });
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    "FrmLoginActivity", "onCreate", this, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Every required permission starts as granted, so a permission absent from this
                // callback's arrays counts as granted. The loop below then overwrites the defaults
                // with the actual results.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with the required permissions
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.GET_ACCOUNTS,
                        PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PackageManager.PERMISSION_GRANTED);
                // READ_EXTERNAL_STORAGE is not a requirement
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // READ_EXTERNAL_STORAGE is seeded in the map but is not part of the
                    // all-granted check below, so denying it alone still shows the success toast.
                    perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                }
                perms.put(android.Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Success needs all five of fine location, camera, write storage, phone calls and
                // accounts. Any one denial switches to the error label.
                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    cApplicationData.ShowToast(this, "All permissions Granted");
                } else {
                    // Permission Denied
                    StringBuilder lstrEx = new StringBuilder("Following permissions are not Granted ");
                    // Lists only the permissions with a negative result in this callback
                    // (PERMISSION_DENIED is -1), each one appended after ", ".
                    for (int i = 0; i < permissions.length; i++) {
                        if(grantResults[i]<0){
                            lstrEx.append(", " + permissions[i]);
                        }
                    }
                    // The denial list goes to the on-screen error label rather than a toast, so it
                    // stays visible until showStatusErrorMessage next overwrites it.
                    lblError.setText(lstrEx.toString());
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Empty sessions are cleared on every return from a child activity, whatever the request
        // code, before the branches below run.
        try {
            // ***IMPORTANT if we do result from home then we ALWAYS clear empty session
            cApplicationData.sharedApplicationData(getApplicationContext()).clearEmptySessions(getApplicationContext());

            // Check requestCode from activity
            if (requestCode == kACTIVITY_HOME) {
                // Just clear the password
                txtPassword.setText("");
                // The main menu can ask for the whole app to close by returning RESULT_FIRST_USER,
                // and then this screen finishes too.
                if (resultCode == RESULT_FIRST_USER) {
                    this.finish();
                }
            } else if (requestCode == kACTIVITY_SETTINGS) {
                if (!cAccountAuthenticator.CheckIsRegistered(this))
                    finish(); // Remove this screen if not registered
                else {
                    // Refresh the screen using this intent and starting the code all over again
                    final Intent intent = getIntent();
                    // Restarts this activity with kDO_REFRESH set, so onCreate runs again and
                    // skips the about-screen redirect. Without an intent the current screen simply
                    // stays.
                    if (intent != null) {
                        intent.putExtra(kDO_REFRESH, true);
                        finish();
                        startActivity(intent);
                    }
                }
            } else if (requestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY) {
                // When the high-priority helpdesk screen returns, logon continues with the
                // currently selected user and whatever location is already held.
                mDoLoginWithLocation();
            } else if (resultCode == RESULT_CANCELED && requestCode == kREQUEST_GPS_SETTINGS
                    && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(getApplicationContext())
                    && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())) {
                // If the GPS settings screen was cancelled while GPS capture is required, the
                // location is requested again under kACTION_DO_LOGON, so logon resumes through
                // locationFound.
                requestLocation(kACTION_DO_LOGON);
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    "FrmLoginActivity", "onActivityResult", this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (spUsername != null)
                spUsername.requestFocus();
            if (lblVersion != null)
                lblVersion.setText("v" + cSyncAdaptor.getMobileAppVersion(this));
            // Show the status message
            showStatusErrorMessage();
            // Becomes false when the account or the device's user data is missing. In that case
            // the user loader is torn down and the 12-hour full-sync check is skipped.
            boolean blnCanContinue = true;
            // Make sure that the device is registered with ServiceTRAC first
            if (!cAccountAuthenticator.CheckIsRegistered(this)
                    || !cDatabaseManager.getDeviceRegistered(this)) {
                // Remove the loader
                getSupportLoaderManager().destroyLoader(kURL_USERLIST_LOADER);
                // Destroying the loader and passing a null cursor to changeCursor empties the
                // spinner, so logon checks see no users.
                blnCanContinue = false;
                // Close the list adapter cursor
                if (moUserListAdapter != null)
                    moUserListAdapter.changeCursor(null);
            } else {
                // The first resume calls initLoader and later resumes call restartLoader, so the
                // user list is re-queried on every return to this screen.
                if (getSupportLoaderManager().<Cursor>getLoader(kURL_USERLIST_LOADER) == null)
                    getSupportLoaderManager().initLoader(kURL_USERLIST_LOADER, null, this);
                else
                    getSupportLoaderManager().restartLoader(kURL_USERLIST_LOADER, null, this);
            }

            // The menu sync button follows whether a sync is running at resume time.
            // mSetSyncEnabled also invalidates the menu so the icon is redrawn.
            boolean blnSyncRunning = cSyncAdaptor.getIsSyncRunning();
            if (blnSyncRunning) {
                mSetSyncEnabled(false);
            } else {
                mSetSyncEnabled(true);
            }
            // Registers for sync events while visible. onPause removes the same listener, so the
            // two calls must stay paired.
            cSyncAdaptor.setOnSyncEventListener(this);
            // The 12-hour full-sync check runs only when no sync is already running and the device
            // has registered users.
            if (!blnSyncRunning && blnCanContinue) {
                // If the conditions for sync interval one are met trigger a full sync
                CheckIfSyncIntervalOneNeeded();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    "FrmLoginActivity", "onResume", this, ex);
        }
    }


    /**
     * Reads the first sync interval's LastUpdate. When it is between the server minimum date
     * (inclusive) and now, and more than 12 hours have passed since it, resetSyncIntervalsDone is
     * called and a sync starts with the indicator. Example: LastUpdate 08:00 gives a reference
     * time of 20:00. At 21:00 the sync runs; at 19:00 nothing happens.
     */
    private void CheckIfSyncIntervalOneNeeded() throws ParseException {
        // Retrieve the lastUpdate from SyncInterval Settings then do a full sync if conditions are met
        cSyncInterval[] arrObjSyncIntervals = cSyncAgentSettings.getSyncIntervals(this.getApplicationContext());
        if (arrObjSyncIntervals != null && arrObjSyncIntervals.length > 0) {
            Date dtIntervalZeroUpdate = arrObjSyncIntervals[0].LastUpdate;
            if (dtIntervalZeroUpdate != null &&
                    (dtIntervalZeroUpdate.equals(cServerTime.MinimumDate())
                            || dtIntervalZeroUpdate.after(cServerTime.MinimumDate()))
                    && dtIntervalZeroUpdate.before(new Date())) {
                Calendar objCalendar = Calendar.getInstance();
                if (objCalendar != null) {
                    objCalendar.setTime(dtIntervalZeroUpdate);
                    // Calendar.HOUR added to a full timestamp moves the time forward by exactly 12
                    // hours, crossing midnight when needed.
                    objCalendar.add(Calendar.HOUR, 12);
                    Date dtReferenceDate = objCalendar.getTime();
                    if (dtReferenceDate != null) {
                        Date dtToday = new Date();
                        if (dtToday.after(dtReferenceDate)) {
                            cSyncAgentSettings.resetSyncIntervalsDone(this.getApplicationContext(), true);
                            TrySync(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops sync callbacks reaching this screen while it is paused; onResume adds the
            // listener back.
            cSyncAdaptor.removeOnSyncEventListener(this);

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    "FrmLoginActivity", "onPause", this, ex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            this.getMenuInflater().inflate(R.menu.frm_login, menu);
            // Refresh the menu sync button's enabled state
            MenuItem imgAction_Sync = menu.findItem(R.id.action_sync);
            // The icon is mutated before its alpha changes so that only this item's drawable is
            // faded, not the drawable shared from the resource.
            if (mblnSyncEnabled) {
                imgAction_Sync.getIcon().mutate().setAlpha(255);
                imgAction_Sync.setEnabled(true);
            } else {
                // Alpha 70 of 255 dims the sync icon, and the item is disabled so taps do nothing
                // while a sync runs.
                imgAction_Sync.getIcon().mutate().setAlpha(70);
                imgAction_Sync.setEnabled(false);
            }

            // Refresh the menu scan button's visibility
            imgAction_Scan = menu.findItem(R.id.action_scan);
            if (imgAction_Scan != null) {
                // The scan button is shown only when the synced setting asks for it, and the
                // setting is re-read each time the menu is rebuilt.
                if (!this.getShowBarcodeScanButton(this.getApplicationContext())) {
                    imgAction_Scan.setVisible(false);
                } else {
                    imgAction_Scan.setVisible(true);
                }
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onCreateOptionsMenu()", this, ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {

                // Launch the SettingsActivity
                case R.id.action_settings:
                    // On a registered, non-debug device the settings screen sits behind the
                    // password pop-over. Unregistered or debug devices go straight to settings tab
                    // 10.
                    if (cAccountAuthenticator.CheckIsRegistered(this.getApplicationContext()) && !cSyncAdaptor.getIsDebugDevice(this)) {
                        this.mShowPasswordPopOver();

                    } else {
                        // Goto the settings screen
                        Intent iSettingsIntent = new Intent(this, FrmSettingsActivity.class);
                        iSettingsIntent.putExtra("selected_tab", 10);
                        this.startActivityForResult(iSettingsIntent, kACTIVITY_SETTINGS);
                    }

                    break;

                // Open a scanner
                case R.id.action_scan:
                    // reset scanauditlog id
                    moScanauditlogid = null;
                    // Check if the device is registered
                    // if not, go to the settings screen, else continue with barcode scanning
                    if (!cAccountAuthenticator.CheckIsRegistered(this)) {
                        // Goto the settings screen
                        Intent iSettingsIntent = new Intent(this, FrmSettingsActivity.class);
                        iSettingsIntent.putExtra("selected_tab", 10);
                        this.startActivityForResult(iSettingsIntent, kACTIVITY_SETTINGS);
                    } else if (!cDatabaseManager.getDeviceRegistered(this)) {
                        // Registered account but no users yet: the toast says a first sync is
                        // running, or that no users are attached.
                        if (cSyncAdaptor.getIsSyncRunning())
                            cApplicationData.ShowToast(this, R.string.settings_first_time_sync_message);
                        else
                            cApplicationData.ShowToast(this, R.string.settings_device_has_no_users_attached);
                    } else if (spUsername.getChildCount() == 0) {
                        // getChildCount counts the spinner's laid-out child views, which is zero
                        // when no row is shown, and that case is reported as no users.
                        cApplicationData.ShowCustomToast(this, R.string.settings_device_has_no_users_attached, R.string.error_no_user_detected);
                    } else {
                        // The scan result is handled later by onTagFound and then by
                        // BackgroundTaskResult under kACTION_TAG_SCANNING.
                        super.startBarcodeScannner();
                    }
                    break;

                // Do a sync
                case R.id.action_sync:
                    // Menu-started syncs run without the blocking indicator; only the 12-hour
                    // check passes true.
                    TrySync(false);
                    break;
                case R.id.action_about:
                    Intent oAboutIntent = new Intent(this.getApplicationContext(), FrmAboutActivity.class);
                    startActivity(oAboutIntent);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onOptionsItemSelected()", this, ex);
        }

        // Returns true for every item, including unknown ids, so no other handler sees menu
        // selections.
        return true;
    }

    /**
     * Starts a sync only when none is running and the device has connectivity. mblnManualRunSync
     * is set before the connectivity check and is cleared only in onSyncComplete.
     */
    private void TrySync(boolean showIndicator) {
        // Check if a sync is already started
        if (!cSyncAdaptor.getIsSyncRunning()) {
            mblnManualRunSync = true;
            if (cHTTPHelper.checkConnectivity(this)) {
                cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), false, false, true);
                cApplicationData.ShowToast(this.getApplicationContext(), R.string.app_sync_starting_now);
                // The indicator locks the screen until onSyncComplete hides it under the same
                // action id.
                if (showIndicator) {
                    // Start background loading indicator
                    ShowActivityIndicatorAndLockUI(kACTION_DO_FORCED_MANUAL_SYNC, true, "Refreshing Data");
                }
            } else {
                // No connection
                cApplicationData.ShowToast(this.getApplicationContext(), R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
                // Offline devices get both a short toast and a cloud notification carrying the
                // same message.
                cSyncAdaptor.showCloudNotificationFromApp(this, true, R.string.error_no_internet_connection);
            }
        } else {
            // Toast message - Sync in Progress
            cApplicationData.ShowToast(this.getApplicationContext(), R.string.sync_agent_busy_message);
        }
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    // Screen Events
    //******************************************************************************************************************
    //******************************************************************************************************************
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {

            // Changing the selected user clears the typed password, so a password typed for one
            // user is not submitted for another.
            if (parent == spUsername) {
                // When the user selects on a user line then clear the password text
                txtPassword.setText("");
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onItemSelected()", this, ex);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void btnLogon_click(View oView) {
        try {

            // reset scanauditlog Id
            moScanauditlogid = null;

            // If permissions still have to be requested, logon stops here. The permission callback
            // only reports the result, so the user must press logon again.
            if(CheckAndRequestAllPermissions()) return;
            // Check if the device is registered
            // if not, go to REGISTRATION, else user login can happen
            if (!cAccountAuthenticator.CheckIsRegistered(this)) {
                // Go to the settings screen
                Intent oSettingsIntent = new Intent(this, FrmSettingsActivity.class);
                oSettingsIntent.putExtra("selected_tab", 10);
                this.startActivityForResult(oSettingsIntent, kACTIVITY_SETTINGS);
            } else if (!cDatabaseManager.getDeviceRegistered(this)) {
                if (cSyncAdaptor.getIsSyncRunning())
                    cApplicationData.ShowToast(this, R.string.settings_first_time_sync_message);
                else
                    cApplicationData.ShowToast(this, R.string.settings_device_has_no_users_attached);
            } else if (cSyncAdaptor.getIsSyncRunning() && cSyncAdaptor.getIsForceFull()) {
                // Logon is blocked only while a forced full sync is running; ordinary background
                // syncs do not block it.
                cApplicationData.ShowToast(this, R.string.settings_first_time_sync_message);
            } else if (spUsername.getChildCount() == 0) {
                cApplicationData.ShowCustomToast(this, R.string.settings_device_has_no_users_attached, R.string.error_no_user_detected);
            } else {
                // The typed text is compared later with the selected row's inno_mobilepassword,
                // which becomes null when the column is SQL NULL.
                String lstrPassword = txtPassword.getText().toString();
                final Cursor oSelectedUser = (Cursor) spUsername.getSelectedItem();
                String lstrMobilePassword = oSelectedUser.isNull(oSelectedUser.getColumnIndex("inno_mobilepassword"))
                        ? null : oSelectedUser.getString(oSelectedUser.getColumnIndex("inno_mobilepassword"));

                // Change App mode
                try {
                    // When the first gateway account's stored value equals the fixed id compared
                    // below and the typed password parses to an integer from 0 to 5, that number
                    // is saved as the app login mode. Logon then continues with the normal
                    // password check. Example: typing "3" sets mode 3; "7" or "abc" leaves the
                    // mode unchanged.
                    AccountManager accountManager = AccountManager.get(this.getApplicationContext());
                    Account[] accounts = accountManager.getAccountsByType(this.getString(R.string.ACCOUNT_TYPE_GATEWAY));

                    if (!(accounts == null || accounts.length <= 0)) {
                        Account primaryAccount = accounts[0];
                        String userId = accountManager.getPassword(primaryAccount);

                        if (userId.equals("10000192")
                                && !TextUtils.isEmpty(lstrPassword)) {
                            try {
                                int intParsed = Integer.parseInt(lstrPassword);
                                if (intParsed > -1
                                        && intParsed < 6)
                                    cSyncAgentSettings.setAppLoginMode(intParsed);
                            } catch (NumberFormatException ex) {
                                // Not a login mode number, leave the mode unchanged
                            }

                        }
                    }
                } catch (SecurityException ex) {
                    // No access to the accounts, leave the mode unchanged
                }

                // End Change App Mode

                if (cSyncAgentSettings.isWebserviceVersion_16_00_orAbove(getApplicationContext())) {
                    // From webservice 16.00 the stored mobile password is decrypted with XCrypto
                    // before the comparison. If decryption throws, the failure is logged and the
                    // undecrypted column value is compared instead.
                    XCrypto xCrypto = new XCrypto();
                    try {
                        lstrMobilePassword = xCrypto.decrypt(lstrMobilePassword, false);
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity",
                                "btnLogon_click : [xCrypto.decrypt]",
                                this, ex);
                    }
                }

                // Logon passes when both the typed and stored passwords are empty, or when both
                // are non-empty and equal. Example: stored empty with typed "1234" fails, and
                // stored "1234" with typed "" also fails.
                if ((TextUtils.isEmpty(lstrPassword) && TextUtils.isEmpty(lstrMobilePassword))
                        || (!TextUtils.isEmpty(lstrPassword) && !TextUtils.isEmpty(lstrMobilePassword) && lstrPassword.equals(lstrMobilePassword))) {
                    // Continues to the location step, which either waits for a fix or goes
                    // straight into mDoLoginWithLocation.
                    mDoLoginGetLocation();

                } else {
                    cApplicationData.ShowCustomToast(this, R.string.error_info_title, R.string.error_invalid_login_try_again);
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity",
                    "btnLogon_click", this,
                    ex);
        }
    }

    @Override
    public void locationFound(boolean success, Location location, int request) {
        super.locationFound(success, location, request);
        try {
            // On failure moLocation keeps any earlier value, so an older fix can still be logged
            // for this logon.
            if (success) {
                moLocation = location;
            }
            // Continue page flow
            switch (request) {
                // Logon continues whether or not a fix was obtained. Other request codes only get
                // the base class handling.
                case kACTION_DO_LOGON:
                    mDoLoginWithLocation();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(
                    "FrmLoginActivity", "locationFound", this, ex);
        }
    }

    //******************************************************************************************************************
    // Method:  onTagFound
    //** Check the scanned tag and return true if the action should be logged into the db.
    //******************************************************************************************************************
    @Override
    public boolean onTagFound(cScanauditlog oScanAuditLog, cTag oTag) {
        try {
            // Only an accepted tag stamps the audit log with the scanned user, saves it and
            // triggers an upload. A rejected tag returns false with the Info text mCheckUserTag
            // wrote.
            if (mCheckUserTag(oTag, oScanAuditLog)) {
                // Once we know that the user tag is successfully read...
                oScanAuditLog.Createdby = moScannedUser.getLocalId();

                // Set the user id if required
                if (cApplicationData.IsEmptyUUID(getApplicationData().getLastUserId())
                        && !cApplicationData.IsEmptyUUID(oScanAuditLog.Createdby)) {
                    // Seeds the last-used user only when none is held yet, so an existing choice
                    // is not overwritten by a scan.
                    getApplicationData().setLastUserId(oScanAuditLog.Createdby);
                }
                //Save the scanAuditLog
                oScanAuditLog.Save(this.getApplicationContext());
                // Kept so the LOGON geocoordinate record written in BackgroundTaskDoWork can point
                // at this scan.
                moScanauditlogid = oScanAuditLog.getLocalId();
                // Immediately trigger an event on the sync adaptor so that this is pumped up to the server
                if (!cSyncAdaptor.getIsSyncRunning()) {
                    // An immediate upload sync starts only when no sync is running and auto-upload
                    // is non-zero. Without connectivity, a notification is shown instead.
                    if (cSyncAgentSettings.getAutoUploadSync(this.getApplicationContext()) != 0) {
                        if (cHTTPHelper.checkConnectivity(this.getApplicationContext())) {
                            cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), true, false, false);
                        } else
                            cSyncAdaptor.showCloudNotificationFromApp(this.getApplicationContext(), true, R.string.error_no_internet_connection);
                    }
                }
                return true;
            } else return false;
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "BackgroundTaskDoWork - Save ScanAuditLog", this, ex);
            // Any failure while checking or saving reports the tag as rejected.
            return false;
        }
    }

    //******************************************************************************************************************
    // region Private Methods
    //******************************************************************************************************************
    //******************************************************************************************************************

    /**
     * Gets the show barcode scan button setting.
     *
     * @param oContext the context
     * @return the show barcode scan button setting
     */
    private boolean getShowBarcodeScanButton(Context oContext) {
        // Read from the synced settings through the application context, whatever context is
        // passed in.
        return cSyncAgentSettings.getShowBarcodeScanButton(oContext.getApplicationContext());
    }

    /**
     * Show status error message.
     *
     * @throws Exception
     */
    private void showStatusErrorMessage() throws Exception {
        // lblError is looked up again if it was never set, because this runs from loader and sync
        // callbacks as well as from onResume.
        if (lblError == null)
            lblError = (TextView) findViewById(R.id.login_lblError);
        // Message priority: no users synced (sync busy, or no users), then an empty user list
        // (same two messages), then a pending session resume, and otherwise a blank label.
        if (!cDatabaseManager.getDeviceRegistered(this)) {
            if (cSyncAdaptor.getIsSyncRunning()) {
                lblError.setText(R.string.sync_agent_busy_message);
            } else {
                lblError.setText(R.string.settings_device_has_no_users_attached);
            }
        } else {
            if (moUserListAdapter.getCount() == 0) {
                if (cSyncAdaptor.getIsSyncRunning()) {
                    lblError.setText(R.string.sync_agent_busy_message);
                } else {
                    lblError.setText(R.string.settings_device_has_no_users_attached);
                }
            } else if (cApplicationData.sharedApplicationData(this).needsSessionResume()) {
                lblError.setText(R.string.frmlogin_resume_session);
            } else {
                lblError.setText("");
            }
        }
    }

    /**
     * With GPS capture on, the selected row's systemuserid is stored as the last user before
     * location is requested, and logon resumes in locationFound. Otherwise mDoLoginWithLocation
     * runs at once with whatever moLocation holds.
     */
    private void mDoLoginGetLocation() throws Exception {
        // Request the user's location first if GPS data is captured on logon/logoff
        if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())) {
            Cursor oSelectedUser = (Cursor) spUsername.getSelectedItem();
            String lostrUserId = oSelectedUser.getString(oSelectedUser.getColumnIndex("systemuserid"));
            // UUID.fromString throws on a malformed id; the caller's catch block logs it and the
            // logon stops.
            getApplicationData().setLastUserId(UUID.fromString(lostrUserId));
            requestLocation(kACTION_DO_LOGON);
        } else {
            mDoLoginWithLocation();
        }
    }

    /**
     * m do login
     *
     * @throws Exception
     */
    private void mDoLoginWithLocation() throws Exception {

        // Reads whichever row is selected at this moment, so the selection made before the
        // password check or the scan must still be in place.
        final Cursor oSelectedUser = (Cursor) spUsername.getSelectedItem();
        final cApplicationData oApp = cApplicationData.sharedApplicationData(this);
        String username = oSelectedUser.getString(oSelectedUser.getColumnIndex("fullname"));
        String lstrUserId = oSelectedUser.getString(oSelectedUser.getColumnIndex("systemuserid"));

        // Each permission flag is an integer column treated as true when greater than zero, for
        // example 1 gives true and 0 gives false.
        boolean isAuditAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsAuditAllowed")) > 0;
        boolean IsHelpDeskAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsHelpDeskAllowed")) > 0;
        boolean IsEditingTagsAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsEditingTagsAllowed")) > 0;
        boolean IsAddingEditingSchedulesAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsAddingEditingSchedulesAllowed")) > 0;
        boolean IsUserProofOfPresence = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsUserProofOfPresence")) > 0;
        boolean IsAdhocAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsAdhocAllowed")) > 0;
        boolean IsLocationEditAllowed = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsLocationEditAllowed")) > 0;
        boolean IsHeldpeskAccessAllJobs = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsHeldpeskAccessAllJobs")) > 0;
        boolean IsHelpdeskKeyUser = oSelectedUser.getInt(oSelectedUser.getColumnIndex("IsHelpdeskKeyUser")) > 0;

        // Set the application data to be the System user from the database
        oApp.setUser(this, username, UUID.fromString(lstrUserId), isAuditAllowed, IsHelpDeskAllowed, IsEditingTagsAllowed, IsAddingEditingSchedulesAllowed, IsUserProofOfPresence, IsAdhocAllowed, IsLocationEditAllowed, IsHeldpeskAccessAllJobs, IsHelpdeskKeyUser);

        // The logon work runs in BackgroundTaskDoWork and its outcome in BackgroundTaskResult,
        // both under kACTION_DO_LOGON.
        StartBackgroundTask(kACTION_DO_LOGON, "Syncing Login Event");
    }

    /**
     * Setup the action bar style.
     */
    private void mSetupActionBar() {
        // Hides every home, up, title and logo element so that only the menu items appear in the
        // bar.
        ActionBar oActionBar = getSupportActionBar();
        oActionBar.setHomeButtonEnabled(false);
        oActionBar.setDisplayHomeAsUpEnabled(false);
        oActionBar.setDisplayShowHomeEnabled(false);
        oActionBar.setDisplayShowTitleEnabled(false);
        oActionBar.setDisplayUseLogoEnabled(false);
        // Sync starts enabled here, until onResume sets it from whether a sync is actually
        // running.
        mblnSyncEnabled = true;
    }

    private boolean mIsRootedDevice() {
        // A rooted device or a device that allows mock locations gets an alert whose only button
        // closes the screen. Returning true tells onCreate to stop.
        if (cApplicationData.IsDeviceRooted() || (cApplicationData.IsMockLocationAllowed(this))) {

            // Setup the custom alert popup
            final Dialog oCustomAlert = new Dialog(this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Set the alert layout
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);
            // Customise this custom alert to suit it...
            TextView txtMessage = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            txtMessage.setText(R.string.rooted_device);
            // Handle the buttons click
            final Button btnOk = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnOk.setText(this.getString(R.string.customalert_Ok));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        oCustomAlert.dismiss();
                        FrmLoginActivity.this.finish();
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "mIsRootedDevice - Yes clicked", v.getContext(), ex);
                    }
                }
            });
            // The shared alert layout has a negative button, which is hidden so OK is the only
            // choice.
            final Button btnCancel = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            // Hide the cancel button
            btnCancel.setVisibility(View.GONE);
            // Show the alert popup
            oCustomAlert.show();
            return true;
        }
        return false;
    }

    /**
     * Clears the typed password before leaving, then waits for the main menu result under
     * kACTIVITY_HOME.
     */
    private void mShowHomeScreen() {
        // Just clear the password for security
        txtPassword.setText("");
        // Home Screen selected so show the main menu and wait for a result
        Intent intent = new Intent(this.getApplicationContext(), frmMainMenuActivity.class);
        startActivityForResult(intent, kACTIVITY_HOME);
    }

    private void mSetSyncEnabled(boolean blnEnabled) {
        mblnSyncEnabled = blnEnabled;
        // Invalidating the menu makes onCreateOptionsMenu run again, so the sync icon's alpha and
        // enabled state follow the new value.
        this.supportInvalidateOptionsMenu();
    }

    private void mSetSelectedUserAndLogin(String pstrAuditUserId) throws Exception {
        // Logon happens only if the user id is found in the loaded list; otherwise nothing
        // happens.
        if (mSetSelectedUser(pstrAuditUserId)) {
            mDoLoginGetLocation();
        }
    }

    private boolean mSetSelectedUser(String pstrAuditUserId) throws Exception {
        Cursor oRow;
        String lstrRowUserId;
        // Linear scan of the loaded rows. Rows with an empty systemuserid are skipped. Returns
        // false when no row matches, for example when the list is still empty.
        for (int i = 0; i < spUsername.getCount(); i++) {
            oRow = (Cursor) spUsername.getItemAtPosition(i);
            lstrRowUserId = oRow.getString(oRow.getColumnIndex("systemuserid"));
            if (!TextUtils.isEmpty(lstrRowUserId) && lstrRowUserId.equals(pstrAuditUserId)) {
                // A changed selection fires onItemSelected, which clears the password field, so
                // the selection is changed only when it differs.
                if (spUsername.getSelectedItemPosition() != i)
                    spUsername.setSelection(i); // Only ONCE IF NOT ALREADY SELECTED
                return true;
            }
        }
        return false;
    }

    public void mShowPasswordPopOver() {
        try {
            // Setup the custom alert popup
            final Dialog oCustomAlert = new Dialog(this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Set the alert layout
            oCustomAlert.setContentView(R.layout.custom_password_alert);
            // The dialog can be closed only with its OK or Cancel button; back and outside touches
            // do nothing.
            oCustomAlert.setCancelable(false);
            oCustomAlert.setCanceledOnTouchOutside(false);
            // Customise this custom alert to suit it...
            final EditText txtPassword = (EditText) oCustomAlert.findViewById(R.id.customalert_txtPassword);
            txtPassword.requestFocus();
            // Use a delay to 200 milliseconds to show soft keyboard on dialog show.
            txtPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtPassword, 0);
                }
            }, 200);

            // Handle the buttons click
            Button btnOk = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lstrPassword = txtPassword.getText().toString();
                    oCustomAlert.dismiss();
                    // The dialog is dismissed before the comparison. A match opens settings tab
                    // 10; any other entry, including an empty one, shows an invalid-password
                    // toast.
                    if (kADMIN_PASSWORD
                            .equals(lstrPassword)) {
                        // Goto the settings screen
                        Intent iSettingsIntent = new Intent(FrmLoginActivity.this, FrmSettingsActivity.class);
                        iSettingsIntent.putExtra("selected_tab", 10);
                        FrmLoginActivity.this.startActivityForResult(iSettingsIntent, kACTIVITY_SETTINGS);
                    } else cApplicationData.ShowToast(FrmLoginActivity.this, R.string.loginpage_invalidpassword);
                }
            });

            Button btnCancel = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            // Handle the buttons click
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    oCustomAlert.dismiss();
                }
            });
            // Show the alert popup
            oCustomAlert.show();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "mShowPasswrodPopOver", this, ex);
        }
    }

    @Override
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String strActionDescription) {
        // Lock down the user interface with the wheel...
        LinearLayout oActivityIndicator = (LinearLayout) findViewById(R.id.activity_indicator);
        TextView txtProgressTitle = (TextView) findViewById(R.id.progressTitle);
        txtProgressTitle.setText(strActionDescription);
        // blnLock only switches the overlay between VISIBLE and GONE; the title text is updated in
        // both cases.
        if (blnLock)
            oActivityIndicator.setVisibility(View.VISIBLE);
        else
            oActivityIndicator.setVisibility(View.GONE);
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    // Background Operations
    //******************************************************************************************************************
    //******************************************************************************************************************
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask) {
        try {
            cApplicationData oApp = cApplicationData.sharedApplicationData(this.getApplicationContext());
            switch (intAction) {
                // Reloads any audit sessions needed for the resume, and its result continues in
                // BackgroundTaskResult under kACTION_LOAD_SESSION.
                case kACTION_LOAD_SESSION:
                    // Pre-Reload the audit session if required
                    oApp.reloadAuditSessionsIfNeeded(this.getApplicationContext());
                    return true;
                case kACTION_DO_LOGON: // Log the login location and trigger a sync if required
                    // A LOGON geocoordinate record is written only when a location is held and
                    // both GPS conditions hold. Otherwise the location step is skipped but logon
                    // still completes.
                    if (moLocation != null
                            && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())
                            && cSyncAgentSettings.getCaptureGpsDataOnLogonoff(getApplicationContext())) {
                        final cGeocoordlog oGeocoordLog = new cGeocoordlog();
                        oGeocoordLog.Eventtype = cGeocoordlog.eEventtypeEnumerator.LOGON;
                        // new BigDecimal(double) keeps the exact binary value of the coordinate
                        // rather than a rounded decimal string.
                        oGeocoordLog.Lat = new BigDecimal(moLocation.getLatitude());
                        oGeocoordLog.Long = new BigDecimal(moLocation.getLongitude());
                        cMobileDeviceItem mobileDeviceItem = cMobileDeviceItem.getMobileDevice(getApplicationContext());
                        if (mobileDeviceItem != null)
                            oGeocoordLog.Mobiledeviceid = mobileDeviceItem.getMobiledeviceid();
                        oGeocoordLog.Mobileuserid = oApp.getUserId();
                        // Uses server-adjusted time rather than device time for the record's
                        // creation timestamp.
                        oGeocoordLog.Overriddencreatedon = cServerTime.Now(this.getApplicationContext());
                        // Link the geocoordlog with the scan audit log
                        if (moScanauditlogid != null)
                            oGeocoordLog.Scanauditlogid = moScanauditlogid;
                        // Once saved, an upload sync starts immediately if none is running,
                        // auto-upload is on and the device is online.
                        oGeocoordLog.Save(this.getApplicationContext());
                        // Immediately trigger an event on the sync adaptor so that this is pumped up to the server
                        if (!cSyncAdaptor.getIsSyncRunning()) {
                            if (cSyncAgentSettings.getAutoUploadSync(this.getApplicationContext()) != 0) {
                                if (cHTTPHelper.checkConnectivity(this.getApplicationContext())) {
                                    cSyncAdaptor.StartSyncImmediately(this.getApplicationContext(), true, false, false);
                                } else
                                    cSyncAdaptor.showCloudNotificationFromApp(this.getApplicationContext(), true, R.string.error_no_internet_connection);
                            }
                        }
                    }

                    cSyncAdaptor.showCloudNotificationFromApp(FrmLoginActivity.this);

                    // When exactly one team is returned, it is stored as the single team and set
                    // on the current audit session; with zero or several teams nothing is
                    // preselected.
                    ArrayList<cTeamItem> lstTeams = FrmToDoActivity.GetAllTeams_ForToDo(this.getApplicationContext());
                    if (lstTeams.size() == 1) {
                        oApp.singleTeam = lstTeams.get(0);
                        oApp.getCurrentAuditSession(this.getApplicationContext()).setSelectedTeam(oApp.singleTeam);
                    }

                    // Check that we do not send team to crm if we are choosing a team
                    eAppLoginModeEnumerator eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(this.getApplicationContext()));
                    // Legacy mode clears the primary team and sends the login event now. Team
                    // modes send it later, from OnTeamSelected or from the session-resume path.
                    if (eAppLoginMode == eAppLoginModeEnumerator.LEGACY_BEHAVIOR) {
                        // Lets set the Primary team to NULL.
                        oApp.setPrimaryTeamId(this.getApplicationContext(), null);

                        // Send the Login Event to CRM
                        this.mSendLoginToCRM();
                    }
                    // Returning true is what lets BackgroundTaskResult continue the login flow;
                    // any exception above falls through to false instead.
                    return true; // *** IMPORTANT ***
                default:
                    // Any other action, including tag scanning, is handled by the base activity.
                    return super.BackgroundTaskDoWork(intAction, oAsyncTask);
            }

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "BackgroundTaskDoWork", this, ex);
        }
        // Reached only after an exception, which makes BackgroundTaskResult receive a false
        // result.
        return false;
    }

    private void mSendLoginToCRM() {
        // Sends the login event only for webservice 15.02 or above. It runs on a new plain thread
        // so the caller does not wait for the network call, and failures are only logged.
        if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.getApplicationContext())) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        cLoginLog.SendLoginToCRM(FrmLoginActivity.this.getApplicationContext(), cLoginLog.eActionTypeEnumerator.LOGIN);
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "BackgroundTaskDoWork oLogInBackground", FrmLoginActivity.this.getApplicationContext(), ex);
                    }
                }
            }).start();
        }
    }

    // Checks a scanned user tag, caches the scanned user and fills in the scan audit log info
    private Boolean mCheckUserTag(cTag oUserTag, cScanauditlog oScanAuditLog) throws Exception {
        // Checks run in this order: a missing tag, a spare tag, an inactive tag, then a user tag
        // with a non-empty user. Every rejection sets ScanErrorMessage, and the later ones also
        // set the audit log's Info text.
        cSystemuser oScannedUser = null;

        if (oUserTag == null) {
            ScanErrorMessage = getString(R.string.error_tag_not_found);
            return false;
        } else {
            // Tagid is recorded before the status checks so the audit log names the tag even when
            // it is rejected.
            oScanAuditLog.Tagid = oUserTag.getTagid();
            if (oUserTag.Status == cTag.eStatusEnumerator.SPARE) {
                // this tag cannot be used yet
                oScanAuditLog.Info = "ERROR INFO: Tag with code " + oUserTag.Scancode.toString() + " is a spare tag";
                ScanErrorMessage = getString(R.string.error_tag_not_found);
                return false;
            } else if (oUserTag.Statecode == cTag.eStatecodeEnumerator.INACTIVE) {
                // this tag cannot be used yet
                oScanAuditLog.Info = "ERROR INFO: Tag with code " + oUserTag.Scancode.toString() + " is inactive";
                ScanErrorMessage = getString(R.string.error_tag_not_found);
                return false;
            } else if (!cApplicationData.IsEmptyUUID(oUserTag.User)
                    && oUserTag.Status == cTag.eStatusEnumerator.USERTAG) {
                oScannedUser = cSystemuser.Load(oUserTag.User, this.getApplicationContext());
                if (oScannedUser != null) {
                    if (!oScannedUser.Isdisabled) {
                        // Cache user globally
                        moScannedUser = oScannedUser;
                        oScanAuditLog.Info = "SUCCESS: Login tag scan for user '" + oScannedUser.Fullname + "'";
                        return true;
                    } else {
                        ScanErrorMessage = getString(R.string.error_user_disabled);
                        oScanAuditLog.Info = "ERROR INFO: Login tag scan for disabled user '" + oScannedUser.Fullname + "'";
                    }
                } else {
                    ScanErrorMessage = getString(R.string.error_no_user_with_this_code) + " " + oUserTag.Scancode;
                    oScanAuditLog.Info = "ERROR INFO: Login tag scan no user found";
                }
            } else {
                // The status name and scan code are inserted into the invalid-tag message format,
                // so the toast shows which kind of tag was scanned.
                ScanErrorMessage = String.format(getString(R.string.frmscantag_invalid_toast), oUserTag.Status.getName() + " " + oUserTag.Scancode);
                oScanAuditLog.Info = "ERROR INFO: Login tag scan invalid tag";
            }
        }
        return false;
    }

    // Called when the background task has completed its work.
    @Override
    public void BackgroundTaskResult(int intAction, boolean blnResult, boolean blnCancelled) {
        try {
            switch (intAction) {
                case kACTION_DO_LOGON: // LET's Resume any Audit Session Available
                    // A failed logon task stops here silently; the exception behind it has already
                    // been logged.
                    if (blnResult) {
                        // After logon, a pending session resume comes first, then a high-priority
                        // session, then the dialogs chosen by the login mode, and otherwise the
                        // main menu.
                        if (getApplicationData().needsSessionResume()) {
                            StartBackgroundTask(kACTION_LOAD_SESSION, "Loading Session");
                        } else if (getApplicationData().getCurrentAuditSession(getApplicationContext()).IsHighPriority) {
                            gotoHelpdeskHighPriority();
                        } else {
                            eAppLoginModeEnumerator eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
                            switch (eAppLoginMode) {
                                case TEAM_LV:
                                case TEAM_TV:
                                case TEAM_LV_ONLY:
                                    // Plain team modes go straight to team selection, and
                                    // OnTeamSelected continues the flow.
                                    cApplicationData.showTeamSelectionDialog(FrmLoginActivity.this, false, false);
                                    break;
                                case TEAM_TIMES_LV:
                                case TEAM_TIMES_TV:
                                case TEAM_TIMES_LV_ONLY:
                                    // Times modes show the times filter first; onTimesFilterSet
                                    // then opens team selection.
                                    cApplicationData.showTimesFilterDialog(FrmLoginActivity.this);
                                    break;
                                default:
                                    // Home Screen selected so show the main menu and wait for a result
                                    mShowHomeScreen();
                                    break;
                            }
                        }
                    }
                    break;
                case kACTION_TAG_SCANNING:
                    // Check for a successful scan
                    if (!blnResult) {
                        // A failed scan is passed to the base class for its error handling.
                        super.BackgroundTaskResult(intAction, blnResult, blnCancelled);
                    } else if (moScannedUser == null || cApplicationData.IsEmptyUUID(moScannedUser.getLocalId())) {
                        cApplicationData.ShowToast(this.getApplicationContext(), R.string.error_no_user_with_this_code);
                    } else {
                        // IF applicationdata needs a resume then only allow the current session to continue if the SAME user is RE-LOGGING in
                        boolean doLogin = !getApplicationData().needsSessionResume()
                                || cApplicationData.IsEmptyUUID(getApplicationData().getSessionToResume().getUserId())
                                || moScannedUser.getLocalId().equals(getApplicationData().getSessionToResume().getUserId());
                        if (!doLogin)
                            return;
                        // Selects the scanned user and runs the normal logon flow. moScannedUser
                        // is cleared in the finally block, so it must be used before this method
                        // returns.
                        mSetSelectedUserAndLogin(moScannedUser.getLocalId().toString());
                    }
                    // The login flow continues from the logon task result
                    break;
                case kACTION_LOAD_SESSION:
                    if (blnResult) {
                        eAppLoginModeEnumerator eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(getApplicationContext()));
                        switch (eAppLoginMode) {
                            case TEAM_LV:
                            case TEAM_TV:
                            case TEAM_LV_ONLY:
                            case TEAM_TIMES_LV:
                            case TEAM_TIMES_TV:
                            case TEAM_TIMES_LV_ONLY:
                                // In team modes, a resumed session sends the login event and
                                // reopens the saved work without showing any team dialog.
                                mSendLoginToCRM();
                                mResumeCurrentTaskOrSession();
                                break;
                            default:
                                mShowHomeScreen();
                                break;
                        }
                    }
                    break;
                default:
                    super.BackgroundTaskResult(intAction, blnResult, blnCancelled);
                    break;
            }
        } catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "BackgroundTaskResult", this, e);
        } finally {
            // Clear scanned user from globals
            moScannedUser = null;
        }
    }

    private void mResumeCurrentTaskOrSession() throws Exception {

        // Check for an existing saved audit or open task and open the ToDoActivity at the matching tab
        cApplicationData oApp = cApplicationData.sharedApplicationData(this.getApplicationContext());
        if (oApp.getCurrentAuditSession(this.getApplicationContext()).isSaved()) {
            switch (oApp.getCurrentAuditSession(this.getApplicationContext()).AuditMode) {
                case NORMAL:
                    txtPassword.setText("");
                    Intent oIntent = new Intent(this, FrmToDoActivity.class);
                    oIntent.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID());
                    startActivityForResult(oIntent, kACTIVITY_TODO);
                    break;

                case TASKUPDATE_CASE:
                case TASKUPDATE_SA:
                    txtPassword.setText("");
                    Intent oToDoIntent = new Intent(this, FrmToDoActivity.class);
                    oToDoIntent.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID());
                    startActivityForResult(oToDoIntent, kACTIVITY_TODO);
                    break;
            }
        } else if (oApp.getCurrentAuditSession(this.getApplicationContext()).isTaskOpen()
                && oApp.getCurrentAuditSession(this.getApplicationContext()).IsHighPriority) {
            // An open high-priority task that has not been saved still reopens on the tasks tab.
            txtPassword.setText("");
            Intent oToDoIntent = new Intent(this, FrmToDoActivity.class);
            oToDoIntent.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID());
            startActivityForResult(oToDoIntent, kACTIVITY_TODO);
        }
        // OTHERWISE  clear the task NOW.
        else {
            // Otherwise empty sessions are cleared. The method repeats only while
            // needsSessionResume is still true after clearing.
            oApp.clearEmptySessions(this.getApplicationContext());
            // Reload current session if the session is not yet open again
            if (oApp.needsSessionResume())
                mResumeCurrentTaskOrSession();
        }
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    // Loader and Loader Call Backs
    //******************************************************************************************************************
    //******************************************************************************************************************

    @Override
    public CursorLoader onCreateLoader(int intLoaderID, Bundle oArgs) {
        try {
            // Returns null when the account's database is not ready, so no loader is created and
            // the spinner stays empty.
            if (!cAccountAuthenticator.CheckIsRegistered_DatabaseReady(this))
                return null;
            switch (intLoaderID) {
                case kURL_USERLIST_LOADER:
                    // Queries the UserLogins URI with every column and no filter or sort.
                    // fullname, systemuserid, inno_mobilepassword and the permission flags read at
                    // logon must all come from this query.
                    return new CursorLoader(this, cContentProvider.getUriFor(this, "UserLogins"),
                            null, // projection
                            null,                                        // No selection
                            null,                                        // no selection arguments
                            null                                         // default sort order
                    );
                default:
                    break;
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onCreateLoader", this, ex);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> oLoader, Cursor oCursor) {
        try {
            // changeCursor swaps in the new rows and closes the previous cursor held by the
            // adapter.
            moUserListAdapter.changeCursor(oCursor);
            // An empty or null result only shows a toast; the spinner keeps its current enabled
            // state.
            if (oCursor == null || oCursor.getCount() == 0) {
                // Display a toast so the user knows why the login is not clickable
                cApplicationData.ShowCustomToast(this, R.string.settings_device_has_no_users_attached, R.string.error_no_user_detected);
            } else {
                // Re-enabled here because a pending session resume can leave it disabled after the
                // previous load.
                spUsername.setEnabled(true);
                final cApplicationData oApp = cApplicationData.sharedApplicationData(this.getApplicationContext());
                // IF the session needs to be resumed and the userId was saved then select
                if (oApp.needsSessionResume() && !cApplicationData.IsEmptyUUID(oApp.getSessionToResume().getUserId())) {
                    mSetSelectedUser(oApp.getSessionToResume().getUserId().toString());
                    spUsername.setEnabled(false);// Disable once selected so the session's user cannot be changed
                } else if (!cApplicationData.IsEmptyUUID(oApp.getLastUserId()))
                    mSetSelectedUser(oApp.getLastUserId().toString());
            }
            // Refreshes the status label after the new row count is in the adapter, since the
            // message depends on it.
            showStatusErrorMessage();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onLoadFinished", this, ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        try {
            // Drops the rows before the loader releases its cursor, then updates the label for the
            // now empty list.
            moUserListAdapter.changeCursor(null);
            showStatusErrorMessage();
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onLoaderReset", this, ex);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    @Override
    public boolean AllowSyncProcessDownload() {
        // Allows the sync process to download data while this screen is active.
        return true;
    }

    //******************************************************************************************************************
    //******************************************************************************************************************
    // Synchronization Methods
    //******************************************************************************************************************
    //******************************************************************************************************************
    @Override
    public void onSyncStart() {
        super.onSyncStart();
        try {
            // Sync callbacks may arrive off the UI thread, so the menu and label updates are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FrmLoginActivity.this.mSetSyncEnabled(false);
                        showStatusErrorMessage();

                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onSyncStart.runOnUiThread", FrmLoginActivity.this.getApplicationContext(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onSyncStart", this, ex);
        }
    }

    @Override
    public void onSyncComplete(final cSyncUpdateResult oFinalResult) {
        try {
            // Only the UI work is posted. showSyncComplete and the flag reset below run at once on
            // the calling thread, so they can happen before the posted block.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hides any indicator that TrySync(true) showed; the call is harmless when
                        // none is visible.
                        ShowActivityIndicatorAndLockUI(kACTION_DO_FORCED_MANUAL_SYNC, false, "Refreshing Data");
                        FrmLoginActivity.this.mSetSyncEnabled(true);
                        showStatusErrorMessage();

                        // The user list is reloaded only after a successful sync that was a full
                        // database sync or changed at least one row, for example Total() of 3.
                        if (oFinalResult.Success
                                && (oFinalResult.FullDB || oFinalResult.Total() > 0)) {
                            // Make sure that the device is registered with ServiceTRAC first
                            if (cAccountAuthenticator.CheckIsRegistered(FrmLoginActivity.this.getApplicationContext())
                                    && cDatabaseManager.getDeviceRegistered(FrmLoginActivity.this.getApplicationContext())) {
                                // If the user data has disappeared after the sync, the loader is
                                // destroyed and the adapter emptied instead of re-queried.
                                if (getSupportLoaderManager().<Cursor>getLoader(kURL_USERLIST_LOADER) == null)
                                    getSupportLoaderManager().initLoader(kURL_USERLIST_LOADER, null, FrmLoginActivity.this);
                                else
                                    getSupportLoaderManager().restartLoader(kURL_USERLIST_LOADER, null, FrmLoginActivity.this);
                            } else {
                                // Remove the loader
                                getSupportLoaderManager().destroyLoader(kURL_USERLIST_LOADER);
                                // Close the list adapter cursor
                                moUserListAdapter.changeCursor(null);
                            }
                        }
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onSyncComplete.runOnUiThread", FrmLoginActivity.this.getApplicationContext(), ex);
                    }
                }
            });

            // Show sync complete window
            showSyncComplete(oFinalResult, mblnManualRunSync);
            // Reset for next time around
            mblnManualRunSync = false;
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onSyncComplete", this, ex);
        }
    }

    @Override
    protected void onHighPriorityTaskVisibilityChange() {
    }

    @Override
    public void OnTeamSelected(cTeam oSelectedTeam) {
        try {
            // A team MUST be selected
            if (oSelectedTeam != null && !cApplicationData.IsEmptyUUID(oSelectedTeam.getTeamid())) {
                // The chosen team becomes both the primary and the selected team before the login
                // event is sent.
                getApplicationData().setPrimaryTeamId(this.getApplicationContext(), oSelectedTeam.getTeamid());
                getApplicationData().setSelectedTeamId(this.getApplicationContext(), oSelectedTeam.getTeamid());

                // Send the Login Event to CRM
                this.mSendLoginToCRM();
                // Go to the service tasks tab, the audits tab or the ToDo screen
                eAppLoginModeEnumerator eAppLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(this.getApplicationContext()));
                switch (eAppLoginMode) {
                    case TEAM_LV_ONLY:
                    case TEAM_LV:
                    case TEAM_TIMES_LV:
                    case TEAM_TIMES_LV_ONLY:
                        txtPassword.setText("");
                        Intent oServiceTaskTabIntent = new Intent(this.getApplicationContext(), FrmToDoActivity.class);
                        oServiceTaskTabIntent.putExtra("open_lv", cLVFragment.eTabTypeEnumerator.kTASKS.getEnumID());
                        this.startActivityForResult(oServiceTaskTabIntent, kACTIVITY_TODO);
                        break;
                    case TEAM_TIMES_TV:
                    case TEAM_TV:
                        txtPassword.setText("");
                        Intent oServiceAuditTabIntent = new Intent(this.getApplicationContext(), FrmToDoActivity.class);
                        oServiceAuditTabIntent.putExtra("open_tv", cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID());
                        this.startActivityForResult(oServiceAuditTabIntent, kACTIVITY_TODO);
                        break;
                    default:
                        // Just clear the password
                        txtPassword.setText("");
                        Intent homeIntent = new Intent(this.getApplicationContext(), FrmToDoActivity.class);
                        startActivityForResult(homeIntent, kACTIVITY_TODO);
                        break;
                }
            } else
                throw new IllegalStateException("Unable to select team");

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "OnTeamSelected", this, ex);
        }
    }

    @Override
    public void OnTeamSelectionCancelled() {
        // Cancelling team selection logs the user out with the last known location, then refreshes
        // high-priority task checks and the cloud notification.
        try {
            // If the team selection is cancelled then log off
            cApplicationData.sharedApplicationData(this.getApplicationContext()).logout(this.getApplicationContext(), moLocation, true);
            // Update the notifications at home screen
            cDatabaseManager.getInstance().CheckForHPTasks(this.getApplicationContext(), false, true);
            cSyncAdaptor.showCloudNotificationFromApp(this);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "OnTeamSelectionCancelled", this, ex);
        }
    }

    @Override
    public void onTimesFilterSet() {
        try {
            // Setting the times filter leads straight into team selection, so times modes pass
            // through both dialogs before OnTeamSelected.
            cApplicationData.showTeamSelectionDialog(this, false, false);
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics("FrmLoginActivity", "onTimesFilterSet", this, ex);
        }
    }

    @Override
    protected boolean getIsDatabaseRequired() {
        // The login screen tells the base activity it does not require the database.
        return false;
    }

    @Override
    protected boolean getIsUserRequired() {
        // The login screen tells the base activity it does not require a logged-in user.
        return false;
    }

    @Override
    protected boolean isTimeCheckEnabled() {
        // The login screen tells the base activity its time check is off.
        return false;
    }


}
