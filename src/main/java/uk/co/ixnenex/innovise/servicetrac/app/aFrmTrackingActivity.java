/*
 * Serves as the shared base for the app's tracking screens and ties each screen's lifecycle to the
 * database, the sync adaptor and background tasks. On resume it re-applies the chosen language. It
 * closes the screen when a signed-in user is required but absent, or when a forced full sync is
 * running. Otherwise it registers the screen as database listener and sync delegate, and it may
 * start a check of the device clock against the last known server time. That clock check runs in
 * an inner AsyncTask, which drives a blocking dialog and retries on a Handler until the server
 * time refreshes; permission and battery-optimisation prompts follow on each resume, and sync
 * callbacks turn update counts into a toast or a modal summary.
 */
package uk.co.ixnenex.innovise.servicetrac.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.iDatabaseEventListener;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cBackgroundWorker_AsyncTask;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eTimeCheckTypeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cAccountAuthenticator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncUpdateResult;
import uk.co.ixnenex.innovise.servicetrac.sync.iSyncControlDelegate;
import uk.co.ixnenex.innovise.servicetrac.sync.iSyncEventListener;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * Implements the database listener, sync control delegate and sync event listener itself, so it
 * must register and unregister across its lifecycle: the database listener is set in onResume and
 * removed in onPause, while the sync delegate is registered in onCreate and onResume and
 * unregistered in onDestroy.
 */
public abstract class aFrmTrackingActivity extends AppCompatActivity implements iDatabaseEventListener, iSyncControlDelegate, iSyncEventListener
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only inspects results
     * that carry this code.
     */
    protected static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private static final String TAG = "aFrmTrackingActivity";
    /**
     * Request code for the high-priority to-do screen; onActivityResult clears the high-priority
     * session when a result with this code comes back.
     */
    protected static final int kACTIVITY_HELPDESK_HIGH_PRIORITY = 2001;

    /**
     * Minimum gap in milliseconds between two taps for alreadyTapped to treat them as separate.
     */
    private static final long kTAP_TIMEOUT_THRESHOLD = 500;
    /**
     * Cached high-priority alert flag. It is read in onCreate and onResume, and
     * onHighPriorityTaskCountChanged compares against it so the menu is only refreshed when the
     * value flips.
     */
    public boolean ShowHPicon;
    /**
     * Time-check dialog; it is null whenever hidden, because mShowTimeCheck(false) drops it and
     * the next show rebuilds it.
     */
    private Dialog moTimeCheckDialog = null;
    /**
     * Last permission prompt built by CheckAndRequestAllPermissions, kept so that a later resume
     * does not stack another prompt while this one is showing.
     */
    private AlertDialog permissionsDialog = null;
    /**
     * Set when the battery-optimisation prompt is shown and not reset anywhere in this class, so
     * that prompt appears at most once per activity instance.
     */
    private boolean boolIgnoreBatteryDialogVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it uses the
     * main thread's looper; it carries the delayed time-check retries, which onDestroy removes.
     */
    private final Handler moTimeCheckHandler = new Handler();
    /**
     * elapsedRealtime of the last tap accepted by alreadyTapped; it is 0 until the first accepted
     * tap.
     */
    private long mlngLastTappedTime = 0;
    /**
     * Indicator dialog used by ShowActivityIndicatorAndLockUI; it is reused while non-null and
     * dropped on unlock.
     */
    Dialog moIndeterminateActivityDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All steps share one try block, so a failure in any step skips the remaining steps and is
        // only logged.
        try
        {
            cApplicationData.LogDetails_Async(this);

            cApplicationData.ApplySelectedLanguageToUI(this);

            cSyncAdaptor.registerSyncControlDelegate(this, getApplicationContext());
            cBackgroundWorker_AsyncTask.removeCancelled(null);
            // Seeds ShowHPicon before the first onResume refreshes it.
            ShowHPicon = cApplicationData.sharedApplicationData(getApplicationContext()).getIsHighPriorityTaskAlert(getApplicationContext());
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        try
        {
            cBackgroundWorker_AsyncTask.removeCancelled(this);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStart", this, ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // When applying the language returns true, the screen restarts itself with its own
            // intent instead of doing the rest of the resume work. The permission check after the
            // if/else still runs on that path.
            if (cApplicationData.ApplySelectedLanguageToUI(this))
            {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
            else
            {
                // && binds tighter than ||, so the screen stays open if no user is required, or if
                // no forced full sync is running and a user is logged in. Otherwise it closes and
                // returns before the permission check; onActivityResult tests the negation of this
                // condition.
                if (!getIsUserRequired() || (!cSyncAdaptor.getIsSyncRunning() || !cSyncAdaptor.getIsForceFull()) && getApplicationData().getIsLoggedIn())
                {
                    // Paired with removeOnDatabaseEventListener in onPause, so database events
                    // only reach a resumed screen.
                    cDatabaseManager.getInstance().setOnDatabaseEventListener(this);

                    // Registered again on every resume as well as in onCreate; within this class
                    // only onDestroy unregisters.
                    cSyncAdaptor.registerSyncControlDelegate(this, getApplicationContext());

                    cBackgroundWorker_AsyncTask.removeCancelled(this);

                    // The clock check runs only when the subclass allows it and the account is
                    // registered.
                    if (isTimeCheckEnabled() && cAccountAuthenticator.CheckIsRegistered(this))
                    {
                        Date oLastTagged;

                        Date oCurrentTime = new Date();

                        // Both stored times act as lower bounds, and a device clock earlier than
                        // either means it was set back. Example: with a last server time of 10:00
                        // and a device time of 09:55, the else branch runs and starts a
                        // BACK_ONLINE check.
                        if (!oCurrentTime.before(cSyncAgentSettings.getLastRefreshedServerTime(this)) &&
                                !oCurrentTime.before(cSyncAgentSettings.getLastRefreshedDeviceTime(this)))
                        {
                            // clock not moved back, so record the current device time and check the server time has not gone stale
                            cSyncAgentSettings.setLastRefreshedDeviceTime(oCurrentTime, this);

                            oLastTagged = cSyncAgentSettings.getLastRefreshedServerTime(this);
                            Calendar oOnlineExpiryTime = Calendar.getInstance();
                            oOnlineExpiryTime.setTime(oLastTagged);
                            // Expiry is the last server time plus the allowed wait. Example: a
                            // server time of 10:00 with a 60-minute wait expires at 11:00, so a
                            // resume at 11:05 shows the dialog and starts a FORWARD_ONLINE check,
                            // while a resume at 10:59 does nothing.
                            oOnlineExpiryTime.add(Calendar.MINUTE, cSyncAgentSettings.getServerTimeCheckMaxWaitMins(this));

                            if (oCurrentTime.after(oOnlineExpiryTime.getTime()))
                            {
                                // The blocking dialog is shown before the task starts;
                                // onPostExecute dismisses it on success or swaps it for the
                                // offline message on failure.
                                mShowTimeCheck(true, eTimeCheckTypeEnumerator.FORWARD_ONLINE);
                                cBackgroundWorker_CheckTime oAsync = new cBackgroundWorker_CheckTime();
                                oAsync.execute(eTimeCheckTypeEnumerator.FORWARD_ONLINE);
                            }
                        }
                        else
                        {
                            // device clock has been moved back, so check the time online
                            mShowTimeCheck(true, eTimeCheckTypeEnumerator.BACK_ONLINE);
                            cBackgroundWorker_CheckTime oAsync = new cBackgroundWorker_CheckTime();
                            oAsync.execute(eTimeCheckTypeEnumerator.BACK_ONLINE);
                        }
                    }

                    // Refreshes the cached flag and rebuilds the options menu, so it reflects any
                    // change made while the screen was paused.
                    ShowHPicon = cApplicationData.sharedApplicationData(getApplicationContext()).getIsHighPriorityTaskAlert(getApplicationContext());
                    supportInvalidateOptionsMenu();
                }
                else
                {
                    finish();
                    return;
                }
            }

            CheckAndRequestAllPermissions();
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {
            // Undoes the listener set in onResume, so a paused screen receives no database events.
            cDatabaseManager.getInstance().removeOnDatabaseEventListener(this);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            // Cancels this screen's background tasks when it stops being visible; if that throws,
            // the failure is only logged.
            cBackgroundWorker_AsyncTask.cancelBackgroundTasks(this);
        }
        catch (Exception ex)
        {
            try
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop - remove async tasks", this, ex);
            }
            catch (Exception ex2)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex2);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Repeats the cancel made in onStop; a failure here is logged and does not stop the
            // cleanup below.
            cBackgroundWorker_AsyncTask.cancelBackgroundTasks(this);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDestroy - remove async tasks", this, ex);
        }

        // The pending time check retries go with the screen.
        moTimeCheckHandler.removeCallbacksAndMessages(null);

        super.onDestroy();

        // Runs after super.onDestroy and undoes the delegate registrations from onCreate and
        // onResume.
        cSyncAdaptor.unregisterSyncControlDelegate(this, getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {

           // Only the info item is handled here. Every item, handled or not, still goes to super,
           // and its result is what this method returns.
           if (item.getItemId() == R.id.action_info)
            {
                Intent oIntent = new Intent(getApplicationContext(), FrmAboutActivity.class);
                startActivity(oIntent);
            }

        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onOptionsItemSelected", this, ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int intRequestCode, int intResultCode, Intent oData)
    {
        super.onActivityResult(intRequestCode, intResultCode, oData);

        try
        {
            // Uses the same close rule as onResume and tests it before the result is handled. A
            // screen whose user has logged out, or that faces a running forced full sync, closes
            // instead.
            if (getIsUserRequired() && ((cSyncAdaptor.getIsSyncRunning() && cSyncAdaptor.getIsForceFull()) || !getApplicationData().getIsLoggedIn()))
            {
                finish();
                return;
            }

            // Returning from gotoHelpdeskHighPriority ends the high-priority session, whatever the
            // result code.
            if (intRequestCode == kACTIVITY_HELPDESK_HIGH_PRIORITY)
                cApplicationData.sharedApplicationData(getApplicationContext()).removeHighPrioritySession(getApplicationContext());
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult requestCode = " + intRequestCode, this, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are passed to super and otherwise ignored.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
        {
            try
            {
                // close the activity if any permission was denied
                for (int intLoop = 0; intLoop < permissions.length; intLoop++)
                {
                    // PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0, so any negative entry
                    // is a denial and closes the screen at once. An empty permissions array, as
                    // when the request is interrupted, closes nothing.
                    if (grantResults[intLoop] < 0)
                    {
                        finish();
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult requestCode = " + requestCode, this, ex);
            }
        }
    }

    /**
     * Debounces taps. A tap less than 500 ms after the last accepted one returns true and leaves
     * the reference time unchanged. Example: after a tap accepted at 1000 ms, a tap at 1300
     * returns true, and a tap at 1600 returns false and becomes the new reference.
     */
    public boolean alreadyTapped()
    {
        if (SystemClock.elapsedRealtime() - mlngLastTappedTime < kTAP_TIMEOUT_THRESHOLD)
        {
            return true;
        }

        mlngLastTappedTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Passes on whatever sharedApplicationData throws; the callers in this class all use it inside
     * try blocks.
     */
    public cApplicationData getApplicationData() throws Exception
    {
        return cApplicationData.sharedApplicationData(getApplicationContext());
    }

    /**
     * Opens the to-do screen for high-priority tasks, passing the flag as the string "true" rather
     * than a boolean, and waits for its result under kACTIVITY_HELPDESK_HIGH_PRIORITY.
     */
    public void gotoHelpdeskHighPriority()
    {
        Intent intent = new Intent(this, FrmToDoActivity.class);
        intent.putExtra("highpriority", String.valueOf(true));
        startActivityForResult(intent, kACTIVITY_HELPDESK_HIGH_PRIORITY);
    }

    /**
     * Returns true when at least one permission is still ungranted and either a prompt or a system
     * request has been started. Returns false when all of them are granted.
     */
    public boolean CheckAndRequestAllPermissions()
    {
        // ask for the app to be excluded from battery optimisation
        mShowIgnoreBatteryRequest();

        String strPermissionRequestMessage = "";

        List<String> lstPermissions = new ArrayList<>();
        List<String> lstMissingPermissions = new ArrayList<>();

        // lstPermissions collects every ungranted permission. lstMissingPermissions collects a
        // label for each permission for which mAddPermission returned false, that is, ungranted
        // with no rationale to show.
        if (!mAddPermission(lstPermissions, Manifest.permission.CAMERA))
            lstMissingPermissions.add("CAMERA");

        if (!mAddPermission(lstPermissions, Manifest.permission.ACCESS_FINE_LOCATION))
            lstMissingPermissions.add("GPS");

        // GET_ACCOUNTS is only checked below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (!mAddPermission(lstPermissions, Manifest.permission.GET_ACCOUNTS))
                lstMissingPermissions.add("SYNC ACCOUNTS");
        }

        if (!mAddPermission(lstPermissions, Manifest.permission.CALL_PHONE))
            lstMissingPermissions.add("TELEPHONE");


        if (lstPermissions.size() > 0)
        {
            // Example: with camera and phone both ungranted and neither needing a rationale, the
            // prompt text ends "permissions CAMERA, TELEPHONE" and OK requests both. If every
            // ungranted permission has a rationale, the label list is empty and the system request
            // is made at once without a prompt.
            if (lstMissingPermissions.size() > 0)
            {
                strPermissionRequestMessage = "Allow ServiceTrac the following permissions " + lstMissingPermissions.get(0);

                for (int i = 1; i < lstMissingPermissions.size(); i++)
                    strPermissionRequestMessage += ", " + lstMissingPermissions.get(i);

                // A prompt that is already showing is left alone, so repeated resumes do not stack
                // prompts.
                if ((permissionsDialog == null) || !permissionsDialog.isShowing())
                {
                    // The listener reads the field when clicked, so it dismisses whichever prompt
                    // is stored at that moment.
                    permissionsDialog = mShowMessageOKCancel(strPermissionRequestMessage, (dialog, which) -> {

                        ActivityCompat.requestPermissions(aFrmTrackingActivity.this, lstPermissions.toArray(new String[lstPermissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        permissionsDialog.dismiss();
                    });

                    // try to prevent crash when visible activity on resume and dialog already showing
                    if (permissionsDialog != null)
                    {
                        try
                        {
                            if (permissionsDialog.isShowing())
                            {
                            }
                            else
                                permissionsDialog.show();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }

                return true;
            }
            else
            {
                ActivityCompat.requestPermissions(aFrmTrackingActivity.this, lstPermissions.toArray(new String[lstPermissions.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

                return true;
            }
        }

        // All permissions are granted, so any stale prompt is dropped and a later call starts
        // fresh.
        if (permissionsDialog != null)
        {
            permissionsDialog.dismiss();
            permissionsDialog = null;
        }

        return false;
    }

    /**
     * Adds the permission to the list when it is not granted. It returns false only in that case
     * and only when the system reports that no rationale should be shown. A granted permission, or
     * an ungranted one with a rationale, returns true.
     */
    protected boolean mAddPermission(List<String> permissionsList, String permission)
    {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Add the permission to the list if it's not already granted.
            permissionsList.add(permission);
            // Check if we should show an explanation.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the battery-optimisation prompt while no choice has been stored. OK and Cancel both
     * store the current date as text, which makes the stored value non-empty, so later screens
     * skip the prompt. Back or a tap outside stores nothing, and any exception is swallowed.
     */
    private void mShowIgnoreBatteryRequest()
    {
        try
        {
            if (cSyncAgentSettings.getIgnoreBatteryOptimization(this).isEmpty() && !boolIgnoreBatteryDialogVisible)
            {
                boolIgnoreBatteryDialogVisible = true;
                // The flag stays set while the prompt is open. It is cleared when the prompt
                // closes, by OK, Cancel or a tap outside; the OK path also clears it in finally.
                cApplicationData.setIsFfsInitiating(true);
                Dialog oCustomAlert = new Dialog(this);
                oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                oCustomAlert.setContentView(R.layout.custom_alert);
                oCustomAlert.setCancelable(true);
                oCustomAlert.setCanceledOnTouchOutside(true);
                // Clears the initiating flag whichever way the dialog closes.
                oCustomAlert.setOnDismissListener(dialog -> cApplicationData.setIsFfsInitiating(false));

                TextView oTxtTitle = oCustomAlert.findViewById(R.id.customalert_title);
                oTxtTitle.setText(getString(R.string.about_ignore_battery_optimization_title));
                oTxtTitle.setVisibility(View.VISIBLE);

                TextView oTxtMessage = oCustomAlert.findViewById(R.id.customalert_message);
                oTxtMessage.setText(getString(R.string.about_ignore_battery_optimization_message));

                Button oBtnPositive = oCustomAlert.findViewById(R.id.customalert_btnpositive);
                oBtnPositive.setText(getString(R.string.ok));
                oBtnPositive.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Stores the choice before leaving, so the prompt is not offered again
                            // even if the settings screen fails to open.
                            cSyncAgentSettings.setIgnoreBatteryOptimization(aFrmTrackingActivity.this, new Date().toString());
                            oCustomAlert.dismiss();

                            String packageName = getPackageName();
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            Intent intent = new Intent();

                            // Asks the system to exempt this package from battery optimisation
                            // through the standard settings request action, addressed by a
                            // package: URI.
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        }
                        catch (Exception ex)
                        {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowFullSyncWarning - Cancel clicked", aFrmTrackingActivity.this, ex);
                        }
                        finally
                        {
                            cApplicationData.setIsFfsInitiating(false);
                        }
                    }
                });

                Button oBtnNegative = oCustomAlert.findViewById(R.id.customalert_btnnegative);
                oBtnNegative.setText(getString(R.string.about_full_sync_dialog_cancel));
                oBtnNegative.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Cancel stores the choice too, so declining once suppresses the
                            // prompt on later screens.
                            cSyncAgentSettings.setIgnoreBatteryOptimization(aFrmTrackingActivity.this, new Date().toString());
                            oCustomAlert.dismiss();
                        }
                        catch (Exception ex)
                        {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowFullSyncWarning - Begin clicked", aFrmTrackingActivity.this, ex);
                            cApplicationData.setIsFfsInitiating(false);
                        }
                    }
                });

                oCustomAlert.show();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Builds the dialog but does not show it; the caller shows it. Cancel has no listener and just
     * closes the dialog.
     */
    protected AlertDialog mShowMessageOKCancel(String strMessage, DialogInterface.OnClickListener oOkListener)
    {
        AlertDialog oAlertDialog = new AlertDialog.Builder(this)
                .setMessage(strMessage)
                .setPositiveButton(R.string.customalert_Ok, oOkListener)
                .setNegativeButton(R.string.appbar_cancel, null)
                .create();

        return oAlertDialog;
    }

    /**
     * With the default hooks, a deleted database closes the screen. A subclass that requires
     * neither a database nor a user restarts itself with its own intent instead.
     */
    @Override
    public void onDatabaseDelete()
    {
        try
        {
            if (getIsDatabaseRequired() || getIsUserRequired())
            {
                finish();
            }
            else
            {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDatabaseDelete", getApplicationContext(), ex);
        }
    }

    /**
     * Follows the same rule as onDatabaseDelete, for a newly created database.
     */
    @Override
    public void onDatabaseCreate()
    {
        try
        {
            if (getIsDatabaseRequired() || getIsUserRequired())
            {
                finish();
            }
            else
            {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDatabaseDelete", getApplicationContext(), ex);
        }
    }

    /**
     * Row changes need no action in the base screen.
     */
    @Override
    public void onDatabaseChange(int intRowsAffected)
    {
    }

    /**
     * The base screen answers false; the method is public and non-final, so a subclass can
     * override it.
     */
    @Override
    public boolean AllowSyncProcessDownload()
    {
        return false;
    }

    /**
     * The menu work goes through runOnUiThread, which runs it at once on the UI thread or posts it
     * from any other thread. It is only queued when the cached flag actually changes.
     */
    @Override
    public void onHighPriorityTaskCountChanged()
    {
        try
        {
            boolean blnIsHighPriorityTaskAlert = cApplicationData.sharedApplicationData(getApplicationContext()).getIsHighPriorityTaskAlert(getApplicationContext());

            if (ShowHPicon != blnIsHighPriorityTaskAlert)
            {
                ShowHPicon = blnIsHighPriorityTaskAlert;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            onHighPriorityTaskVisibilityChange();
                        }
                        catch (Exception ex)
                        {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onHighPriorityTaskCountChanged : runOnUiThread", getApplicationContext(), ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onHighPriorityTaskCountChanged", getApplicationContext(), ex);
        }
    }

    /**
     * By default only the options menu is rebuilt; subclasses can override this to update other
     * views.
     */
    protected void onHighPriorityTaskVisibilityChange()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * Defaults to true, so a database delete or create closes the screen instead of restarting it.
     */
    protected boolean getIsDatabaseRequired()
    {
        return true;
    }

    /**
     * Defaults to true, so the screen closes when no user is logged in. It also closes on a forced
     * full sync in onResume, onActivityResult and onSyncComplete.
     */
    protected boolean getIsUserRequired()
    {
        return true;
    }

    /**
     * Defaults to true, so onResume may run the device clock check.
     */
    protected boolean isTimeCheckEnabled()
    {
        return true;
    }

    /**
     * Closes the screen if the user has logged out by the time a sync starts.
     */
    @Override
    public void onSyncStart()
    {
        try
        {
            if (getIsUserRequired() && !getApplicationData().getIsLoggedIn())
            {
                finish();
                return;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", this, ex);
        }
    }

    @Override
    public void onSyncComplete(cSyncUpdateResult oResult)
    {
        try
        {
            // A forced full sync result also closes the screen, before any summary is shown.
            if (getIsUserRequired() && (oResult.IsForceFullSync || !getApplicationData().getIsLoggedIn()))
            {
                finish();
                return;
            }

            // Automatic syncs show nothing here; manual ones show a summary with no title, passed
            // as -1.
            if (oResult.IsManual)
            {
                mShowSyncCompleteWithTitle(oResult, -1);
            }

        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncComplete", this, ex);
        }
    }

    /**
     * Applies the same logged-out check as onSyncStart when updates begin.
     */
    @Override
    public void onApplyUpdatesStart(boolean blnIsHighPriority)
    {
        try
        {
            if (getIsUserRequired() && !getApplicationData().getIsLoggedIn())
            {
                finish();
                return;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", this, ex);
        }
    }

    /**
     * Applies the same logged-out check as onSyncStart when updates finish.
     */
    @Override
    public void onApplyUpdatesComplete(cSyncUpdateResult oSyncUpdateResult)
    {
        try
        {
            if (getIsUserRequired() && !getApplicationData().getIsLoggedIn())
            {
                finish();
                return;
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onSyncStart", this, ex);
        }
    }

    /**
     * Shows the summary under the manual-sync title when the result is manual or the caller forces
     * it; otherwise it does nothing.
     */
    public void showSyncComplete(cSyncUpdateResult oResult, boolean blnIsManualOverride)
    {
        if (blnIsManualOverride || oResult.IsManual)
        {
            mShowSyncCompleteWithTitle(oResult, R.string.mainmenu_manual_sync_complete);
        }
    }

    /**
     * Builds an info text from the last sync time, or a dashed placeholder when none is stored. It
     * adds the audit start date when the current audit session is saved and has a date, then shows
     * the text in an OK-only dialog. Exceptions reach the caller.
     */
    public void ShowInfoDialog() throws Exception
    {
        Date oAuditDate;
        Date oLastSync;

        StringBuilder sbInfo = new StringBuilder();

        sbInfo.append(getString(R.string.toast_title_info));

        sbInfo.append("\n\n" + getString(R.string.info_last_sync));

        oLastSync = cSyncAdaptor.getLastSyncDate(this);
        if (oLastSync != null)
        {
            sbInfo.append(" " + SimpleDateFormat.getDateTimeInstance().format(oLastSync));
        }
        else
        {
            sbInfo.append(" --/--/-- --:--:--");
        }

        // if audit active and saved to db
        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(this);
        if (oApplicationData.getCurrentAuditSession(getApplicationContext()) != null)
        {
            if (oApplicationData.getCurrentAuditSession(getApplicationContext()).isSaved())
            {
                oAuditDate = oApplicationData.getCurrentAuditSession(getApplicationContext()).Overriddencreatedon;
                if (oAuditDate != null)
                {
                    DateFormat df = SimpleDateFormat.getDateTimeInstance();
                    sbInfo.append("\n\n" + getString(R.string.info_audit_startdate));
                    sbInfo.append(" " + df.format(oAuditDate));
                }
            }
        }

        cApplicationData.showOkOnlyModalDialog(this, sbInfo.toString());
    }

    public void Log_Debug(String strTag, String strMessage)
    {
        Log.isLoggable(strTag, Log.DEBUG);
    }

    /**
     * A failure to start the task is logged, not thrown.
     */
    protected void StartBackgroundTask(int intAction, String taskDescription)
    {
        try
        {
            cBackgroundWorker_AsyncTask.startBackgroundTask(intAction, this, taskDescription);
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartBackgroundTask", getApplicationContext(), ex);
        }

    }

    public void CancelBackgroundTask(int intAction)
    {
        cBackgroundWorker_AsyncTask.cancelBackgroundTask(intAction, this);
    }

    /**
     * Uses the no-argument overload, unlike onStop and onDestroy, which pass this screen.
     */
    public void CancelBackgroundTasks()
    {
        cBackgroundWorker_AsyncTask.cancelBackgroundTasks();
    }

    public boolean isBackgroundTaskInQueue(int intAction)
    {
        return cBackgroundWorker_AsyncTask.isBackgroundTaskInQueue(intAction, this);
    }

    /**
     * Does nothing by default.
     */
    public void BackgroundTaskPreExecute(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
    {
    }

    /**
     * Throws for every action, naming it in the message; a subclass must override this for any
     * action it handles.
     */
    public boolean BackgroundTaskDoWork(int intAction, cBackgroundWorker_AsyncTask oAsyncTask)
    {
        throw new UnsupportedOperationException("BackgroundTaskDoWork - Not implemented Action=" + String.valueOf(intAction));
    }

    /**
     * Throws for every action, with its success and cancel flags in the message, unless a subclass
     * overrides it.
     */
    public void BackgroundTaskResult(int intAction, boolean blnSuccess, boolean blnCancelled)
    {
        throw new UnsupportedOperationException("BackgroundTaskResult - Not implemented Action=" + String.valueOf(intAction) + " Success=" + String.valueOf(blnSuccess) + " Cancelled=" + String.valueOf(blnCancelled));
    }

    /**
     * Locking shows an empty, non-cancelable panel-themed dialog, so back cannot close it. An
     * existing dialog is reused and not shown twice. Unlocking dismisses the dialog and drops it,
     * and failures are logged.
     */
    public void ShowActivityIndicatorAndLockUI(int intAction, boolean blnLock, String actionDescription)
    {
        try
        {

            if (blnLock)
            {
                if (moIndeterminateActivityDialog == null)
                    moIndeterminateActivityDialog = new Dialog(this, android.R.style.Theme_Panel);

                if (!moIndeterminateActivityDialog.isShowing())
                {
                    moIndeterminateActivityDialog.setCancelable(false);
                    moIndeterminateActivityDialog.show();
                }
            }
            else
            {
                if (moIndeterminateActivityDialog != null)
                {
                    moIndeterminateActivityDialog.dismiss();
                    moIndeterminateActivityDialog = null;
                }
            }
        }
        catch (Exception ex)
        {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ShowActivityIndicatorAndLockUI", this, ex);
        }

    }

    /**
     * Refreshes the server time off the UI thread and reports whether the refresh succeeded. The
     * check type given to execute decides which message follows a failure.
     */
    private class cBackgroundWorker_CheckTime extends AsyncTask<eTimeCheckTypeEnumerator, Void, Boolean>
    {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the UI-thread callback.
         */
        private eTimeCheckTypeEnumerator menumCheckType = eTimeCheckTypeEnumerator.UNKNOWN;

        @Override
        protected Boolean doInBackground(eTimeCheckTypeEnumerator... arrActions)
        {
            try
            {
                menumCheckType = arrActions[0];

                // Any exception counts as a failed refresh.
                return cServerTime.Refresh(getApplicationContext());
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_CheckTime.doInBackground", getApplicationContext(), ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean blnSuccess)
        {
            // A check that ends after the screen has gone shows nothing and posts no retry.
            if (isDestroyed())
                return;
            try
            {
                // Success dismisses the dialog, whatever the check type.
                if (blnSuccess)
                {
                    mShowTimeCheck(false, menumCheckType);
                }
                else
                {
                    // The first failure of an online check swaps the dialog for its offline
                    // counterpart. Hiding drops the dialog, so showing it again rebuilds it with
                    // the new message. An offline type stays as it is, and its dialog stays up.
                    if (menumCheckType == eTimeCheckTypeEnumerator.BACK_ONLINE)
                    {
                        mShowTimeCheck(false, menumCheckType);
                        menumCheckType = eTimeCheckTypeEnumerator.BACK_OFFLINE;
                        mShowTimeCheck(true, menumCheckType);
                    }
                    else if (menumCheckType == eTimeCheckTypeEnumerator.FORWARD_ONLINE)
                    {
                        mShowTimeCheck(false, menumCheckType);
                        menumCheckType = eTimeCheckTypeEnumerator.FORWARD_OFFLINE;
                        mShowTimeCheck(true, menumCheckType);
                    }

                    // Copied into a final local so the retry runnable can capture it.
                    final eTimeCheckTypeEnumerator enumCheckType = menumCheckType;

                    // retry the time check after the background timer interval
                    moTimeCheckHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            // Each retry is a new task, because an AsyncTask executes only once. A
                            // failed retry posts the next one, so retries go on until a refresh
                            // succeeds or onDestroy removes the pending callbacks. Example: an
                            // interval of 30 seconds posts the retry 30000 ms later.
                            cBackgroundWorker_CheckTime oAsync = new cBackgroundWorker_CheckTime();
                            oAsync.execute(enumCheckType);
                        }
                    }, cSyncAgentSettings.getBgTimerIntervalSecs(getApplicationContext()) * 1000);
                }
            }
            catch (Exception ex)
            {
                cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_CheckTime.onPostExecute", getApplicationContext(), ex);
            }
        }
    }

    /**
     * Showing reuses the dialog if it exists and only sets the message when it is not yet showing,
     * so a call while it is up keeps the old text; a null type builds the dialog without showing
     * it. Hiding dismisses the dialog and sets the field to null.
     */
    private void mShowTimeCheck(boolean blnShow, eTimeCheckTypeEnumerator enumTimeCheckType)
    {
        if (blnShow)
        {
            if (moTimeCheckDialog == null)
            {
                moTimeCheckDialog = new Dialog(this);
                moTimeCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                moTimeCheckDialog.setContentView(R.layout.custom_alert_dark);
                moTimeCheckDialog.setCancelable(false);
                moTimeCheckDialog.setCanceledOnTouchOutside(false);

                TextView oTxtTitle = moTimeCheckDialog.findViewById(R.id.customalert_title);
                oTxtTitle.setText(getString(R.string.timecheck_alert_title));
                oTxtTitle.setVisibility(View.VISIBLE);
            }

            if (!moTimeCheckDialog.isShowing() && enumTimeCheckType != null)
            {
                TextView oTxtMessage = moTimeCheckDialog.findViewById(R.id.customalert_message);
                oTxtMessage.setText(mGetTimeCheckMessage(enumTimeCheckType));

                moTimeCheckDialog.show();
            }

        }
        else
        {
            if (moTimeCheckDialog != null)
            {
                if (moTimeCheckDialog.isShowing())
                    moTimeCheckDialog.dismiss();
            }

            moTimeCheckDialog = null;
        }
    }

    /**
     * Back types quote both the device time and the last server time, and forward types quote only
     * the device time. Any other type, such as UNKNOWN, yields an empty string.
     */
    private String mGetTimeCheckMessage(eTimeCheckTypeEnumerator enumTimeCheckType)
    {

        Date oDeviceTime = new Date();
        String strDeviceTime = SimpleDateFormat.getDateTimeInstance().format(oDeviceTime);

        Date oLastCheckTime = cSyncAgentSettings.getLastRefreshedServerTime(this);
        String strLastTime = SimpleDateFormat.getDateTimeInstance().format(oLastCheckTime);

        switch (enumTimeCheckType)
        {
            case BACK_ONLINE:
                return getString(R.string.timecheck_back_online, strDeviceTime, strLastTime);

            case BACK_OFFLINE:
                return getString(R.string.timecheck_back_offline, strDeviceTime, strLastTime);

            case FORWARD_ONLINE:
                return getString(R.string.timecheck_forward_online, strDeviceTime);

            case FORWARD_OFFLINE:
                return getString(R.string.timecheck_forward_offline, strDeviceTime);

            default:
                return "";
        }
    }

    /**
     * Chooses between a modal summary, a toast and nothing. intTitleStringResource is -1 for no
     * title, and resource IDs are positive, so the > 0 test and the != -1 tests agree for real
     * resources.
     */
    private void mShowSyncCompleteWithTitle(cSyncUpdateResult oResult, int intTitleStringResource)
    {

        StringBuilder sbMessage = new StringBuilder();

        if (oResult.Success)
        {
            // Counts only cases and service activities; other changes included in Total() fall to
            // the else branch.
            if (oResult.Cases.Inserts > 0 || oResult.Cases.Updates > 0 || oResult.ServiceActivities.Inserts > 0 || oResult.ServiceActivities.Updates > 0)
            {
                if (intTitleStringResource > 0)
                {
                    sbMessage.append(getString(intTitleStringResource));
                    sbMessage.append("\n\n");
                }

                sbMessage.append(getString(R.string.taskalert_new_data));

                if (oResult.Cases.Inserts > 0)
                {
                    sbMessage.append("\n");
                    // When the web service is 18.1 or above, the text speaks of reactive and
                    // planned jobs instead of cases and service activities.
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
                        sbMessage.append(String.format(getString(R.string.taskalert_new_rjobs), oResult.Cases.Inserts));
                    else
                        sbMessage.append(String.format(getString(R.string.taskalert_new_cases), oResult.Cases.Inserts));
                }
                if (oResult.Cases.Updates > 0)
                {
                    sbMessage.append("\n");
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
                        sbMessage.append(String.format(getString(R.string.taskalert_updated_rjobs), oResult.Cases.Updates));
                    else
                        sbMessage.append(String.format(getString(R.string.taskalert_updated_cases), oResult.Cases.Updates));
                }
                if (oResult.ServiceActivities.Inserts > 0)
                {
                    sbMessage.append("\n");
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
                        sbMessage.append(String.format(getString(R.string.taskalert_new_planned_job), oResult.ServiceActivities.Inserts));
                    else
                        sbMessage.append(String.format(getString(R.string.taskalert_new_service_activity), oResult.ServiceActivities.Inserts));
                }
                if (oResult.ServiceActivities.Updates > 0)
                {
                    sbMessage.append("\n");
                    if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
                        sbMessage.append(String.format(getString(R.string.taskalert_updated_planned_job), oResult.ServiceActivities.Updates));
                    else
                        sbMessage.append(String.format(getString(R.string.taskalert_updated_service_activity), oResult.ServiceActivities.Updates));
                }

                // Adds at most one open-task line: deleted takes precedence over reassigned, and
                // reassigned over updated.
                if (oResult.OpenTaskDeleted)
                {
                    sbMessage.append("\n");
                    sbMessage.append(getString(R.string.taskalert_openjob_deleted));
                }
                else
                {
                    if (oResult.OpenTaskReassigned)
                    {
                        sbMessage.append("\n");
                        sbMessage.append(getString(R.string.taskalert_openjob_reassigned));
                    }
                    else
                    {
                        if (oResult.OpenTaskUpdated)
                        {
                            sbMessage.append("\n");
                            sbMessage.append(getString(R.string.taskalert_openjob_updated));
                        }
                    }
                }
            }
            else
            {
                // Without case or activity changes, only the untitled call from onSyncComplete
                // reports that everything was applied, and only if Total() is above zero. A titled
                // call leaves the message empty and falls through to a toast of the title.
                if (intTitleStringResource == -1 && oResult.Total() > 0)
                    sbMessage.append(getString(R.string.frmapplyupdates_all_applied));
            }
        }
        else
        {
            int intFailCount = cApplicationData.getSyncFailCount(getApplicationContext());

            // Example: 3 failures with a stored fail time 125.9 minutes ago give "3" and "125",
            // because the division truncates.
            if (intFailCount > 1)
            {
                long difMinutes = 0;
                Date oFailDate = cApplicationData.getSyncFailTime(getApplicationContext());
                Date currentDate = new Date();
                long diff = currentDate.getTime() - oFailDate.getTime();
                difMinutes = diff / (60 * 1000);

                sbMessage.append(String.format(getString(R.string.notification_sync_failed_x_times), String.valueOf(intFailCount), String.valueOf(difMinutes)));
            }
            else
            {
                // A single failure leaves the message empty, so a no-internet toast is shown
                // instead of text.
                intTitleStringResource = R.string.error_no_internet_connection;
            }
        }

        String strMessage = sbMessage.toString();

        // For newer web services, renames older wording left in the built text; strings that
        // already use job wording are unchanged.
        if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(getApplicationContext()))
        {
            strMessage = strMessage.replace("Case(s)", "Reactive Job(s)");
            strMessage = strMessage.replace("Service Activity(s)", "Planned Job(s)");
        }

        // Nothing is shown only when the message is empty and no title was given, as for an
        // automatic sync with no changes.
        if (!TextUtils.isEmpty(strMessage) || intTitleStringResource != -1)
        {
            final String finalStrMessage = strMessage;
            final int intAltResource = intTitleStringResource;
            final aFrmTrackingActivity oActivity = this;

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Text takes priority: a non-empty message goes to an OK-only dialog,
                        // otherwise the title resource is shown as a toast.
                        if (TextUtils.isEmpty(finalStrMessage))
                        {
                            if (intAltResource != -1)
                                cApplicationData.ShowToast(oActivity, intAltResource);
                        }
                        else
                        {
                            cApplicationData.showOkOnlyModalDialog(oActivity, finalStrMessage);
                        }
                    }
                    catch (Exception ex)
                    {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "showSyncCompleteWithTitle.runOnUiThread.mShowPopOver", oActivity, ex);
                    }
                }
            });
        }
    }
}
