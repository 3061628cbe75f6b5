/*
 * Runs the app's background sync through the Android sync framework. onPerformSync hands each
 * request to a worker thread that runs PerformSync_WithEvents, then blocks on a shared lock
 * condition until the static running flag clears. The main pass, mPerformSync, gets an auth token,
 * refreshes server time and version, uploads queued operations as a ZIP, and polls until the
 * server accepts them. It then requests a download and either caches incremental JSON batches in a
 * download folder or swaps in a full database, and finally applies the cached batches through
 * mApplyUpdates. Static flags, counters, listener and delegate lists, SharedPreferences keys and
 * one fixed-key notification carry the state that these steps and the app's screens share.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.aFrmLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.cMyApp;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSyncLog;
import uk.co.ixnenex.sdk.cHTTPHelper;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.PeriodicSync;
import android.location.Location;
import android.net.ParseException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.database.cMobiledevice;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cMobileDeviceItem;
import uk.co.ixnenex.innovise.servicetrac.provider.cContentProvider;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cDbDownload;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cPushOperationsStatus;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSync;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSyncResult;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSyncStatus;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cSyncUpload;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cVersion;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.ePushOperationStatus;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.eSyncExecutionStatus;
import uk.co.ixnenex.sdk.cEigoLogger;
import uk.co.ixnenex.sdk.io.cFile;

/**
 * All sync state lives in static fields, so every adapter instance the framework creates and every
 * static caller see the same flags, lists and counters. The instance adds only the framework
 * callbacks and the period back-off that uses getContext().
 */
public class cSyncAdaptor extends AbstractThreadedSyncAdapter {

    private static final String TAG = "cSyncAdaptor";

    /**
     * Bundle key for a forced full sync; mPerformSync reads the same text as a literal, so the two
     * must stay equal.
     */
    private static final String kSYNC_EXTRAS_FORCE_FULL_SYNC        = "forcefullsync";

    private static final String kPREFS_NAME                         = "InnoviseSyncAdaptor";
    /**
     * Stored as epoch milliseconds; a missing or zero value is treated as "never synced" by
     * getLastSyncDate.
     */
    private static final String kPREFS_KEY_LAST_SYNC_DATE           = "LastSyncDate";
    /**
     * Holds the sync ID of an upload whose push status came back UNKNOWN or EXPIRED, so the next
     * pass rebuilds and resends that upload under the same ID.
     */
    private static final String kPREFS_KEY_REBUILD_SYNC_ID          = "RebuildSyncID";
    /**
     * Counts rebuild attempts for the stored rebuild ID; when it reaches
     * kBACKGROUND_SYNC_REBUILD_MAX_ATTEMPTS the operation queue is reset and both IDs are dropped.
     */
    private static final String kPREFS_KEY_REBUILD_SYNC_COUNT       = "RebuildSyncCount";
    /**
     * ID of the upload currently in flight, saved once a ZIP with queued operations is built and
     * cleared after the server reports the push done, so an interrupted pass resumes polling that
     * same upload.
     */
    private static final String kPREFS_KEY_CURRENT_SYNC_ID          = "CurrentSyncID";
    public  static final int kBACKGROUND_SYNC_REBUILD_MAX_ATTEMPTS  = 50;

    /**
     * Same name as the literal used for the temporary full-database file in mPerformSync.
     */
    private static final String kDB_TEMP_FILE_NAME                  = "LocalDB.db";

    /**
     * Cached on first use by getDeviceId and reused by the comparisons in getIsDebugDevice and the
     * single-device download check.
     */
    private static String mstrDeviceId;
    /**
     * Cached by getMobileAppInstallTime; falls back to the epoch when the package lookup fails.
     */
    private static Date mstrMobileAppInstallTime;

    public static final int kBACKGROUND_SYNC_FREQUENCY_DEFAULT          = 20;           // Minutes
    public static final int kBACKGROUND_SYNC_FREQUENCY_MIN              = 1;            // Minutes
    /**
     * 1440 * 60 * 1000 = 86,400,000, the number of milliseconds in a day; the same figure is the
     * cap used by mBackOffSyncAdapterPeriod.
     */
    public static final int kBACKGROUND_SYNC_FREQUENCY_MAX              = (1440 * 60 * 1000);
    /**
     * Sleep applied after a failed upload send before the pass moves on to polling the push
     * status.
     */
    public static final int kBACKGROUND_SYNC_PAUSE_ON_FAILED_UPLOAD     = 30000;        // Milliseconds

    //manage event lock and pause conditions
    private final static ReentrantLock moThreadingLock = new ReentrantLock();
    // Condition to wait on
    private final static Condition moThreadingLockCondition = moThreadingLock.newCondition();

    /**
     * In-memory copy of the persisted last sync date; null until getLastSyncDate loads a non-zero
     * value or setLastSyncDate writes one.
     */
    private static Date mdtmLastSyncDate = null;
    //have the list of delegates and the list of sync event listeners as static, so they
    //are shared by the whole sync process.
    private static ArrayList<iSyncControlDelegate> mlstSyncControlDelegates;
    /**
     * Created lazily by whichever method touches it first. Every iteration and change is
     * synchronized on the list object itself, so adding or removing a listener waits for a running
     * notification loop.
     */
    private static ArrayList<iSyncEventListener> mlstSyncEventListeners;
    //static accessor for the sync status.
    private static boolean mblnSyncShouldStop = false;
    /**
     * True from the start of PerformSync_WithEvents until mPerformSync returns. It makes
     * onPerformSync wait and suppresses showCloudNotificationFromApp so the idle icon does not
     * overwrite progress.
     */
    private static boolean mblnSyncIsRunning = false;
    /**
     * Mirrors IsForceFullSync of the current pass; most stop checks use it to let a forced full
     * sync run on after a stop request.
     */
    private static boolean mblnSyncIsForceFull = false;
    /**
     * True while a full database is being installed or while a cached file is processed with
     * updates allowed; reset in finally blocks so a failure cannot leave it set.
     */
    private static boolean mblnSyncIsApplyingUpdates = false;
    /**
     * Set for every cached file processed and during a full database install, and cleared with
     * mblnSyncIsApplyingUpdates.
     */
    private static boolean mblnSyncIsApplyingUpdatesHP = false;
    /**
     * Moves INWORK, BUILDUPLOADRESULTS, UPLOADINGRESULTS, POLLINGFORUPLOADRESULTS,
     * REQUESTDOWNLOADS, POLLINGFORRESULTS, DOWNLOADINGRESULTS and ends at DONE, or at UNKNOWN when
     * mPerformSync catches an exception.
     */
    private static eExecutionStatus menumExecutionStatus = eExecutionStatus.READY;

    public static boolean getIsSyncRunning() {
        return mblnSyncIsRunning;
    }

    public static boolean getIsForceFull() {
        return mblnSyncIsForceFull;
    }

    public static boolean getIsApplyingUpdates() {
        return mblnSyncIsApplyingUpdates;
    }


    public static boolean getIsApplyingUpdatesHP() {
        return mblnSyncIsApplyingUpdatesHP;
    }


    public static eExecutionStatus getExecutionStatus() {
        return menumExecutionStatus;
    }

    /**
     * Cached version name; getMobileAppVersion re-reads it while null or empty.
     */
    private static String mstrMobileAppVersion;
    private static Date mstrMobileAppUpdateTime;
    /**
     * Upload ZIP folder under the cache root, created on demand by mGetZIP_WorkingFolderPath.
     */
    private static String mstrZIP_WorkingFolderPath;
    /**
     * Download cache folder under the cache root. The JSON batch files in it are what
     * PendingUpdates counts and what mApplyUpdates consumes.
     */
    private static String mstrCachedPendingUpdates_FolderPath;

    /**
     * Tracks whether the fixed-key notification is on screen; showCloudNotificationFromApp uses it
     * with mintNotificationIcon to skip redundant refreshes.
     */
    private static boolean mblnNotificationShown = false;
    /**
     * Last small icon posted; -1 after a progress update that set no icon. The end of mPerformSync
     * tests it to avoid replacing a final-state icon already showing.
     */
    private static int mintNotificationIcon = 0;
    /**
     * Every notify and cancel in this class uses this one ID, so progress, failure and idle states
     * all replace the same notification.
     */
    public final static int kNOTIFCATION_KEY_SYNC = 1;
    /**
     * Captured once when the class loads.
     */
    public static String DeviceOSversion = Build.VERSION.RELEASE;
    //static counter that shows the number of sync download items waiting to be applied.
    //this is managed by the sync download package apply operation.
    public static int PendingUpdates = 0;
    /**
     * Copied from HPPending of the last mApplyUpdates result, and zeroed when no cached files
     * exist.
     */
    public static int PendingUpdatesHP = 0;

    /**
     * Any registered delegate makes UpdateSyncAdapterSettings switch framework automatic sync off,
     * and lets the progress overloads of mNotification post updates.
     */
    public static boolean hasSyncControlDelegates() {
        return (mlstSyncControlDelegates != null && mlstSyncControlDelegates.size() > 0);
    }

    /**
     * Fills the static caches for device ID, version and both working folders, creating the
     * folders on disk. It then creates the shared lists if no static call has done so yet. Any
     * exception is logged rather than thrown, so the adapter is still constructed when, for
     * example, a folder cannot be made.
     */
    public cSyncAdaptor(Context oContext, boolean autoInitialize) {
        super(oContext, autoInitialize);
        try {
            getDeviceId(oContext);
            getMobileAppVersion(oContext);
            mGetZIP_WorkingFolderPath(oContext);
            mGetCachedPendingUpdates_FolderPath(oContext);
            
            if (mlstSyncEventListeners == null) {
                mlstSyncEventListeners = new ArrayList<>();
            }
            if (mlstSyncControlDelegates == null) {
                mlstSyncControlDelegates = new ArrayList<>();
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "ctor", oContext, e);
        }
    }
    @Override
    public synchronized void onPerformSync(final Account oUseAccount, final Bundle oUseExtras, final String strAuthority, final ContentProviderClient oProvider, final SyncResult oUseSyncResult) {

        try {
            if (oUseSyncResult.syncAlreadyInProgress) {
                return;
            }

            if (!mblnSyncIsRunning) {

                Thread oThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Re-checked on the worker thread because another caller of
                            // PerformSync_WithEvents may have started a pass between the outer
                            // check and the thread starting.
                            if (!mblnSyncIsRunning) {
                                cSyncAdaptor.PerformSync_WithEvents(getContext(), oUseAccount, oUseExtras, oUseSyncResult);
                                // The back-off runs only after a pass that this thread actually
                                // performed, doubling the periodic interval each time, up to the
                                // cap.
                                mBackOffSyncAdapterPeriod(oUseAccount);
                            }
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mCallRefresh from runnable", getContext(), ex);
                        }
                    }
                };
                oThread.start();

                // await releases the lock while waiting, which lets the worker take it in
                // PerformSync_WithEvents. The while loop re-tests the flag, so a wakeup while a
                // pass is still running goes back to waiting.
                moThreadingLock.lock();
                try {
                    while (mblnSyncIsRunning) {
                        moThreadingLockCondition.await();
                    }
                }
                finally {
                    moThreadingLock.unlock();
                }
            }
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPerformSync", getContext(), e);
        }
    }
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        mblnSyncShouldStop = true;
    }
    @Override
    public void onSyncCanceled(Thread thread) {
        // The base call for the thread overload is skipped below Honeycomb; the stop flag is set
        // on every version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            super.onSyncCanceled(thread);
        }
        mblnSyncShouldStop = true;
    }
    /**
     * Requests a stop of the running pass; a forced full sync or a first-sync download carries on
     * past most checks. The synchronized blocks use the objects' monitors, which are separate from
     * moThreadingLock.lock(), so this does not wait for a running pass. As a side effect the
     * listener list is created if absent.
     */
    public static void stop() {
        mblnSyncShouldStop = true;
        synchronized(moThreadingLock) {
            mblnSyncShouldStop = true;
            if (mlstSyncEventListeners == null) {
                mlstSyncEventListeners = new ArrayList<>();
            }
            synchronized (mlstSyncEventListeners) {
                mblnSyncShouldStop = true;
            }
        }
    }


    /**
     * Requests a sync for the first account of the gateway type and does nothing when no such
     * account exists. A manual request sets SYNC_EXTRAS_MANUAL, whose key "force" is what
     * mPerformSync reads as IsManual. Any other request instead ignores the user's sync settings
     * and the framework back-off. Both kinds are expedited and never retried.
     */
    public static void StartSyncImmediately(final Context oParentContext, final boolean blnParentUploadOnly, final boolean blnParentForceFullSync, final boolean blnParentManual) {
        try {
            Runnable oRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        AccountManager oAccountManager = AccountManager.get(oParentContext);
                        Account[] arrAccounts = oAccountManager.getAccountsByType(oParentContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
                        if (arrAccounts != null) {
                            if (arrAccounts.length > 0) {
                                Bundle oSettingsBundle = new Bundle();

                                oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);

                                if (blnParentManual) {
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                } else {
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, true);
                                }

                                // The key of SYNC_EXTRAS_UPLOAD is "upload", which mPerformSync
                                // reads into IsUploadOnly to skip the download when a local
                                // database exists.
                                oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, blnParentUploadOnly);
                                oSettingsBundle.putBoolean(cSyncAdaptor.kSYNC_EXTRAS_FORCE_FULL_SYNC, blnParentForceFullSync);

                                if (blnParentForceFullSync) {
                                    // If the user has requested a Force Full Sync, log it.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                cSyncLog.getInstance().postToAPI(oParentContext, "FULL SYNC STARTED", "N/A", null, "Force Full Sync Initiated.", "", "Force Full Sync Initiated.", false);
                                                cSyncLog.getInstance().writeToLog(oParentContext, "FULL SYNC", "Force Full Sync Initiated.");
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }

                                ContentResolver.requestSync(arrAccounts[0], oParentContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oSettingsBundle);

                                // Log the user out if they're doing a force full sync
                                if (blnParentForceFullSync) {
                                    // Runs after requestSync, so the request is queued before the
                                    // user is signed out; mPerformSync also logs out when it sees
                                    // the force-full flag.
                                    cApplicationData.sharedApplicationData(oParentContext).logout(oParentContext, aFrmLocationActivity.getLastLocation(), false);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartSyncImmediately - logout - runnable", oParentContext, e);
                    }
                }
            };
            // run() executes on the caller's thread, so the account lookup, requestSync and logout
            // all happen before this method returns.
            oRunnable.run();
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartSyncImmediately - logout", oParentContext, e);
        }
    }
    /**
     * Adds the listener once; registering the same object again leaves the list unchanged.
     */
    public static void setOnSyncEventListener(iSyncEventListener oListener) {
        if (mlstSyncEventListeners == null) {
            mlstSyncEventListeners = new ArrayList<>();
        }
        synchronized (mlstSyncEventListeners) {
            if (!mlstSyncEventListeners.contains(oListener)) {
                mlstSyncEventListeners.add(oListener);
            }
        }
    }

    /**
     * Removes every occurrence, looping until contains() is false.
     */
    public static void removeOnSyncEventListener(iSyncEventListener oListener) {
        if (mlstSyncEventListeners != null) {
            synchronized(mlstSyncEventListeners) {
                while (mlstSyncEventListeners.contains(oListener)) {
                    mlstSyncEventListeners.remove(oListener);
                }
            }
        }
    }
    /**
     * Adds the delegate once and then reapplies the framework settings; with a delegate present,
     * UpdateSyncAdapterSettings turns automatic sync off. When keepBgSyncOn allows, the app's
     * interval timer is started. On the first call while no notification is shown, the idle
     * notification is posted and OnClearFromRecentService is started; failures there are ignored.
     */
    public static void registerSyncControlDelegate(iSyncControlDelegate oDelegate, final Context context) {
        if (mlstSyncControlDelegates == null) {
            mlstSyncControlDelegates = new ArrayList<>();
        }
        synchronized (mlstSyncControlDelegates) {
            if (!mlstSyncControlDelegates.contains(oDelegate)) {
                mlstSyncControlDelegates.add(oDelegate);
            }
        }
        cSyncAdaptor.UpdateSyncAdapterSettings(context);
        if(cSyncAdaptor.keepBgSyncOn(context)) {
            cMyApp.RunSyncIntervalTimer(context);
        }
        if(!mblnNotificationShown){
            try
            {
                showCloudNotificationFromApp(context);
                Context myContext=context;
                // Starts the service from the application context when one exists, falling back to
                // the given context.
                if(context.getApplicationContext() != null){
                    myContext = context.getApplicationContext();
                }

                Intent onClearFromRecentService = new Intent(myContext,
                        OnClearFromRecentService.class);
                myContext.startService(onClearFromRecentService);
            }
            catch (Exception e){}
        }
    }
    /**
     * A logged-in user always keeps background sync on. A logged-out user keeps it on until the
     * log-off event has been sent, and after that only when the sync agent control value equals 1.
     * Any exception yields false.
     */
    public static Boolean keepBgSyncOn(Context context) {

        Boolean keepRunning = false;

        try
        {

            if(!cApplicationData.sharedApplicationData(context.getApplicationContext()).getIsLoggedIn()){
                if(cApplicationData.getIsLogOffEventSent()){
                    keepRunning = cSyncAgentSettings.getSyncAgentControlValue(context.getApplicationContext()) == 1;
                }else{
                    keepRunning = true;
                }
            }else{
                keepRunning = true;
            }


        }
        catch (Exception e){}

        return  keepRunning;
    }
    /**
     * Removes every occurrence of the delegate and reapplies the framework settings, which can
     * turn automatic sync back on. The interval timer is disposed once no delegate remains. The
     * cast requires the application context to be a cMyApp.
     */
    public static void unregisterSyncControlDelegate(iSyncControlDelegate oDelegate, final Context context) {
        if (mlstSyncControlDelegates != null) {
            synchronized(mlstSyncControlDelegates) {
                while (mlstSyncControlDelegates.contains(oDelegate)) {
                    mlstSyncControlDelegates.remove(oDelegate);
                }
            }
        }
        cSyncAdaptor.UpdateSyncAdapterSettings(context);
        if (mlstSyncControlDelegates == null) {
            mlstSyncControlDelegates = new ArrayList<>();
        }

        if (mlstSyncControlDelegates.size() == 0)
        {
            ((cMyApp) context.getApplicationContext()).disposeSyncIntervalTimer();
        }
    }
    /**
     * Returns the cached version name, loading it while null or empty. If the package lookup
     * fails, the SDK level number as text is cached instead, and it is never reloaded.
     */
    public static String getMobileAppVersion(Context oContext) {
        if (mstrMobileAppVersion == null || mstrMobileAppVersion.length() == 0) {
            try {
                mstrMobileAppVersion = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                mstrMobileAppVersion = String.valueOf(Build.VERSION.SDK_INT);
            }
        }
        return mstrMobileAppVersion;
    }
    /**
     * Wraps the package's firstInstallTime; any failure stores new Date(0), so later calls never
     * retry the lookup.
     */
    public static Date getMobileAppInstallTime(Context oContext) {
        if (mstrMobileAppInstallTime == null) {
            try {
                mstrMobileAppInstallTime = new Date(oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).firstInstallTime);
            } catch (Exception ex) { }
            if (mstrMobileAppInstallTime == null) {
                mstrMobileAppInstallTime = new Date(0);
            }
        }
        return mstrMobileAppInstallTime;
    }
    /**
     * Same pattern as the install time, using lastUpdateTime, with new Date(0) on failure.
     */
    public static Date getMobileAppUpdateTime(Context oContext) {
        if (mstrMobileAppUpdateTime == null) {
            try {
                mstrMobileAppUpdateTime = new Date(oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).lastUpdateTime);
            } catch (Exception ex) { }
            if (mstrMobileAppUpdateTime == null) {
                mstrMobileAppUpdateTime = new Date(0);
            }
        }
        return mstrMobileAppUpdateTime;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID on the first call and again while the cached value is null
     * or empty.
     */
    public static String getDeviceId(Context oContext) {
        if (mstrDeviceId == null || mstrDeviceId.length() == 0) {
            mstrDeviceId = Settings.Secure.getString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return mstrDeviceId;
    }
    /**
     * Compares the device ID case-insensitively against three fixed identifiers; the ID is fetched
     * once per comparison.
     */
    public static boolean getIsDebugDevice(Context oContext) {
        return (getDeviceId(oContext).equalsIgnoreCase("a6ab29e81a2748cd") || getDeviceId(oContext).equalsIgnoreCase("342a195eb2cd9d38") || getDeviceId(oContext).equalsIgnoreCase("3b10759e4358b0b3"));
    }
    /**
     * Loads the persisted value only while the cache is null. A stored 0 or missing key leaves it
     * null, so callers must handle a null result.
     */
    public static Date getLastSyncDate(Context oContext) {
        if (mdtmLastSyncDate == null) {
            SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
            long lngTicks = oPrefs.getLong(kPREFS_KEY_LAST_SYNC_DATE, 0);
            if (lngTicks > 0) {
                mdtmLastSyncDate = new Date(lngTicks);
            }
        }
        return mdtmLastSyncDate;
    }
    /**
     * Writes only when the date differs from the cached one. commit() writes synchronously, so the
     * value is on disk before the method returns.
     */
    public static void setLastSyncDate(Context oContext, Date dtmDate) {
        if (mdtmLastSyncDate == null || !dtmDate.equals(mdtmLastSyncDate)) {
            mdtmLastSyncDate = dtmDate;
            SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
            oPrefsEditor.putLong(kPREFS_KEY_LAST_SYNC_DATE, dtmDate.getTime());
            oPrefsEditor.commit();
        }
    }
    /**
     * Returns null when no rebuild is pending.
     */
    public static String getRebuildSyncID(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getString(kPREFS_KEY_REBUILD_SYNC_ID, null);
    }
    /**
     * A null or empty ID removes the key, so getRebuildSyncID returns null rather than an empty
     * string.
     */
    public static void setRebuildSyncID(Context oContext, String strSyncID) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        if (TextUtils.isEmpty(strSyncID)) {
            oPrefsEditor.remove(kPREFS_KEY_REBUILD_SYNC_ID);
        } else {
            oPrefsEditor.putString(kPREFS_KEY_REBUILD_SYNC_ID, strSyncID);
        }
        oPrefsEditor.commit();
    }

    /**
     * Returns 0 when the key is absent, which is also what setRebuildSyncCount writes for any
     * count of 0 or below.
     */
    public static int getRebuildSyncCount(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getInt(kPREFS_KEY_REBUILD_SYNC_COUNT, 0);
    }
    /**
     * Counts of zero or less remove the key, so a reset and a never-set count read back the same.
     */
    public static void setRebuildSyncCount(Context oContext, int intCount) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        if (intCount <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_REBUILD_SYNC_COUNT);
        } else {
            oPrefsEditor.putInt(kPREFS_KEY_REBUILD_SYNC_COUNT, intCount);
        }
        oPrefsEditor.commit();
    }
    /**
     * Returns null when no upload is in flight.
     */
    public static String getCurrentSyncID(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getString(kPREFS_KEY_CURRENT_SYNC_ID, null);
    }
    /**
     * A null or empty ID removes the key; mPerformSync does this after a push completes or when
     * rebuilds are abandoned.
     */
    public static void setCurrentSyncID(Context oContext, String strSyncID) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        if (TextUtils.isEmpty(strSyncID)) {
            oPrefsEditor.remove(kPREFS_KEY_CURRENT_SYNC_ID);
        } else {
            oPrefsEditor.putString(kPREFS_KEY_CURRENT_SYNC_ID, strSyncID);
        }
        oPrefsEditor.commit();
    }
    public static boolean getSyncShouldStop() {
        return mblnSyncShouldStop;
    }
    /**
     * Cancels the fixed-key notification; the shown flag is cleared only when the manager was
     * obtained, otherwise it keeps its old value.
     */
    public static void HideNotification(Context context){
        NotificationManager oNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (oNotificationManager != null) {
            oNotificationManager.cancel(kNOTIFCATION_KEY_SYNC);
            mblnNotificationShown = false;
        }
    }

    /**
     * Refreshes the idle notification from app code, and does nothing while a sync runs. When a
     * final-state icon is already showing and whether it is the high-priority icon matches the
     * current alert state, nothing changes. For example, the done icon showing with an alert now
     * raised gives false != true, so the icon is refreshed.
     */
    public static void showCloudNotificationFromApp(final Context context) throws Exception
    {
        if (!mblnSyncIsRunning) {
            if (mblnNotificationShown)
            {
                // Skip the refresh when the shown icon already matches the high-priority alert state
                if ((mintNotificationIcon == R.drawable.ic_cloud_off_white_24dp ||
                     mintNotificationIcon == R.drawable.ic_cloud_done_white_24dp ||
                        mintNotificationIcon == R.drawable.ic_notification_hp)){
                    boolean isHighPriorityIcon = mintNotificationIcon == R.drawable.ic_notification_hp;
                    if(isHighPriorityIcon == cApplicationData.sharedApplicationData(context).getIsHighPriorityTaskAlert(context)){
                        return;
                    }
                }
            }
            // No connectivity selects the crossed-cloud icon; -1 for the message means no ticker
            // and empty content text.
            boolean hasInternetAccess = cHTTPHelper.checkConnectivity(context);
            int msgId = -1;
            showCloudNotificationFromApp(context, !hasInternetAccess, msgId);
        }
    }

	/**
	 * Builds and posts the idle notification on the sync channel. The icon is chosen in order:
	 * crossed cloud when blnWithX, otherwise the high-priority icon when an alert is active,
	 * otherwise the done icon. Failures are logged, not thrown.
	 */
	public static void showCloudNotificationFromApp(Context oContext, boolean blnWithX, int intMessageStringResource){
		try {
			if(!mblnSyncIsRunning){
				NotificationManager oNotifyManager
						= (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel ID is the notification title string, the same one mPerformSync uses,
				// so idle and progress notifications share one channel.
				String strChannelId = oContext.getString(R.string.notification_title);
				CreateNotificationChannel(oContext, oNotifyManager, strChannelId);
				//
				NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(oContext, strChannelId);
				oBuilder.setContentTitle(oContext.getString(R.string.notification_title));
				if(intMessageStringResource > -1){
					oBuilder.setTicker(oContext.getString(intMessageStringResource));
				}
				// Ongoing, so the user cannot swipe it away while the app keeps it posted.
				oBuilder.setOngoing(true);
				mNotification_PRIORITY(oBuilder);
				mNotification_CATEGORY(oBuilder);
				mNotification_INTENT(oContext, oBuilder);
				//
				if(intMessageStringResource > -1){
					oBuilder.setContentText(oContext.getString(intMessageStringResource));
				}
				else {
					oBuilder.setContentText("");
				}
				//
				int intIcon;
				if(blnWithX){
					intIcon = R.drawable.ic_cloud_off_white_24dp;
				}
				else if(cApplicationData.sharedApplicationData(oContext).getIsHighPriorityTaskAlert(oContext)){
					intIcon = R.drawable.ic_notification_hp;
				}
				else {
					intIcon = R.drawable.ic_cloud_done_white_24dp;
				}
				oBuilder.setSmallIcon(intIcon);
				//
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
					oBuilder.setOnlyAlertOnce(true);
				}
				oBuilder.setChannelId(strChannelId);
				//
				if(!mblnSyncIsRunning){
					// The posting and the two state fields are updated together under the lock
					// object's monitor, so they stay consistent with each other.
					synchronized (moThreadingLock){
						if(oNotifyManager != null){
							oNotifyManager.notify(kNOTIFCATION_KEY_SYNC, oBuilder.build());
						}
						mblnNotificationShown = true;
						mintNotificationIcon = intIcon;
					}
				}
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "showCloudNotificationFromApp", oContext, ex);
		}
	}

	/**
	 * Applies cached updates on demand. Manual mode skips the delegate check in mApplyUpdates, but
	 * an open session without an open task still blocks each file. Success is set whenever no
	 * exception escapes, even if no file was applied; exceptions propagate to the caller.
	 */
	public static cSyncUpdateResult applyUpdates(Context oContext) throws Exception {
		cSyncUpdateResult oResult = new cSyncUpdateResult();
		oResult.IsManual = true;
		mApplyUpdates(true, null, oResult, oContext);
		oResult.Success = true;
		return oResult;
	}

	/**
	 * Runs one full pass with listener events while holding moThreadingLock throughout, and is
	 * also synchronized on the class. It clears the stop flag, marks the pass running and notifies
	 * onSyncStart. It then runs mPerformSync, clears the running flag before onSyncComplete and
	 * finally signals waiters. Listener exceptions are logged per listener so one failure does not
	 * skip the rest.
	 */
	public static synchronized void PerformSync_WithEvents(Context oContext, Account oAccount, Bundle extras
			, SyncResult oSyncResult){
		moThreadingLock.lock();
		try {
			mblnSyncShouldStop = false;
			try {
				mblnSyncIsRunning = true;
				cApplicationData.setIsFfsInitiating(false);
				//
				if(mlstSyncEventListeners == null){
					mlstSyncEventListeners = new ArrayList<>();
				}
				synchronized (mlstSyncEventListeners){
					for(iSyncEventListener oListener : mlstSyncEventListeners){
						try {
							oListener.onSyncStart();
						} catch (Exception ex) {
							cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onSyncStart error in listener", oContext, ex);
						}
					}
				}
				//
				cSyncUpdateResult oResult = mPerformSync(oContext, oAccount, extras, oSyncResult);
				// Cleared before onSyncComplete so listeners that refresh the idle notification
				// are not blocked by the running check.
				mblnSyncIsRunning = false;
				//
				if(mlstSyncEventListeners == null){
					mlstSyncEventListeners = new ArrayList<>();
				}
				synchronized (mlstSyncEventListeners){
					for(iSyncEventListener oListener : mlstSyncEventListeners){
						try {
							oListener.onSyncComplete(oResult);
						} catch (Exception ex) {
							cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onSyncComplete error in listener", oContext, ex);
						}
					}
				}
			} finally {
				mblnSyncIsRunning = false;
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "PerformSync_WithEvents", oContext, ex);
		} finally {
			try {
				// signalAll must be called while the lock is held, so it comes before unlock; this
				// is what releases onPerformSync from its wait.
				moThreadingLockCondition.signalAll();
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "PerformSync_WithEvents - signalAll", oContext, ex);
			}
			moThreadingLock.unlock();
		}
	}

	/**
	 * Aligns the framework schedule with the settings. Automatic sync is wanted only when
	 * keepBgSyncOn is true, the timer interval is positive and no control delegate is registered.
	 * When wanted, the period comes from the settings; otherwise the periodic sync with the same
	 * extras is removed.
	 */
	public static void UpdateSyncAdapterSettings(Context oContext){
		try {
			Account[] arrAccounts = AccountManager.get(oContext)
					.getAccountsByType(oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
			if(arrAccounts != null && arrAccounts.length > 0){
				Account oAccount = arrAccounts[0];
				//
				boolean blnSyncAuto = ContentResolver.getSyncAutomatically(oAccount
						, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
				//
				boolean blnSetSyncAutoTo = keepBgSyncOn(oContext) && (cSyncAgentSettings.getBgTimerIntervalSecs(oContext) > 0)
						&& !hasSyncControlDelegates();
				if (blnSyncAuto != blnSetSyncAutoTo) {
					ContentResolver.setSyncAutomatically(oAccount
							, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
							, blnSetSyncAutoTo);
				}
				//
				if (blnSetSyncAutoTo) {
					long jlgDailyPeriod = cSyncAgentSettings.getSyncPeriod(oContext);
					//
					List<PeriodicSync> lstPeriodic = ContentResolver.getPeriodicSyncs(oAccount
							, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
					//
					long jlgCurrentPeriod = 2 * jlgDailyPeriod;
					if (lstPeriodic != null && lstPeriodic.size() > 0) {
						// The last listed periodic sync stands for the current one;
						// addPeriodicSync with identical extras updates its period rather than
						// adding a second entry.
						jlgCurrentPeriod = lstPeriodic.get(lstPeriodic.size() - 1).period;
					}
					//
					if (jlgCurrentPeriod != jlgDailyPeriod) {
						Bundle settings = new Bundle();
						settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
						settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
						settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
						//
						ContentResolver.addPeriodicSync(oAccount
								, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
								, settings
								, jlgDailyPeriod);
					}
				}
				else if(ContentResolver.getPeriodicSyncs(oAccount
						, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)) != null){
					// removePeriodicSync matches on extras, so this bundle carries the same three
					// flags used when the periodic sync was added.
					Bundle settings = new Bundle();
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
					//
					ContentResolver.removePeriodicSync(oAccount
							, oContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
							, settings);
				}
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "mUpdateSyncAdapterSettings", oContext, ex);
		}
	}

	/**
	 * Resolves the download cache folder under the cache root and creates it when missing. It
	 * throws only when the path is still not an existing directory after mkdirs fails, which
	 * covers another thread creating the folder in between.
	 */
	private static String mGetCachedPendingUpdates_FolderPath(Context oContext) throws Exception {
		if(TextUtils.isEmpty(mstrCachedPendingUpdates_FolderPath)){
			mstrCachedPendingUpdates_FolderPath = cEigoLogger.GetCacheRootDir(oContext) + "/download";
		}
		//
		File oTest = new File(mstrCachedPendingUpdates_FolderPath);
		//
		if((!oTest.exists() || !oTest.isDirectory()) && !oTest.mkdirs() && !oTest.exists() && !oTest.isDirectory()){
			throw new Exception("Could not create download working folder == " + mstrCachedPendingUpdates_FolderPath);
		}
		//
		return mstrCachedPendingUpdates_FolderPath;
	}

	/**
	 * Resolves the upload ZIP folder and creates it when missing; it throws when it is not an
	 * existing directory and mkdirs fails.
	 */
	private static String mGetZIP_WorkingFolderPath(Context oContext) throws Exception {
		if(TextUtils.isEmpty(mstrZIP_WorkingFolderPath)){
			mstrZIP_WorkingFolderPath = cEigoLogger.GetCacheRootDir(oContext) + "/upload";
		}
		//
		File oTest = new File(mstrZIP_WorkingFolderPath);
		//
		if((!oTest.exists() || !oTest.isDirectory()) && !oTest.mkdirs()){
			throw new Exception("Could not create upload working folder == " + mstrZIP_WorkingFolderPath);
		}
		//
		return mstrZIP_WorkingFolderPath;
	}
	
	/**
	 * Progress update with no icon change; -1 keeps the current small icon.
	 */
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager){
		mNotification(oContext, intMax, intProgress, blnIndeterminate, intMessage
				, oBuilder, oNotifyManager, -1);
	}
	/**
	 * Progress update that only shows while delegates are registered and no stop is requested.
	 */
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager, int intDrawableResId){
		mNotification(oContext, intMax, intProgress, blnIndeterminate, intMessage
				, oBuilder, oNotifyManager, intDrawableResId, false);
	}
	/**
	 * Public progress text update for other sync steps. It posts only while no stop is requested
	 * and at least one delegate is registered, so without a screen registered nothing changes. The
	 * recorded icon is -1 when none is given.
	 */
	public static void Notification(Context oContext
			, int intMessage //string res id
			, NotificationCompat.Builder oBuilder
			, NotificationManager oNotifyManager
			, int intDrawableResId){
		if(!mblnSyncShouldStop && mlstSyncControlDelegates != null && mlstSyncControlDelegates.size() > 0){
			if(oBuilder != null && oNotifyManager != null) {
				//
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
					oBuilder.setOnlyAlertOnce(true); //Android 10+ only
				}
				//
				oBuilder.setContentText(oContext.getString(intMessage));
				if(intDrawableResId != -1){
					oBuilder.setSmallIcon(intDrawableResId);
				}
				oNotifyManager.notify(kNOTIFCATION_KEY_SYNC, oBuilder.build());
				mblnNotificationShown = true;
				mintNotificationIcon = intDrawableResId;
			}
		}
	}
	/**
	 * Resolves the string resource and forwards to the String overload.
	 */
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager, int intDrawableResId, boolean blnAlwaysShow){
		//
		mNotification(oContext, intMax, intProgress, blnIndeterminate, oContext.getString(intMessage)
				, oBuilder, oNotifyManager, intDrawableResId, blnAlwaysShow);
	}
	/**
	 * Posts only when blnAlwaysShow is true, or when no stop is requested and a delegate is
	 * registered. Progress steps therefore appear only while a delegate is registered, and the
	 * final and failure states pass true to always show. Passing max 0, progress 0 and determinate
	 * removes the progress bar.
	 */
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, String strMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager
			, @SuppressWarnings("SameParameterValue") int intDrawableResId
			, boolean blnAlwaysShow){
		//
		if(blnAlwaysShow || (!mblnSyncShouldStop && mlstSyncControlDelegates != null && mlstSyncControlDelegates.size() > 0)){
			if(oBuilder != null && oNotifyManager != null) {
				//
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
					oBuilder.setOnlyAlertOnce(true); //Android 10+ only
				}
				if(blnIndeterminate){
					oBuilder.setProgress(0, 0, blnIndeterminate);
				}
				else {
					oBuilder.setProgress(intMax, intProgress, blnIndeterminate);
				}
				//
				oBuilder.setContentText(strMessage);
				//
				if(intDrawableResId != -1){
					oBuilder.setSmallIcon(intDrawableResId);
				}
				//
				oNotifyManager.notify(kNOTIFCATION_KEY_SYNC, oBuilder.build());
				mblnNotificationShown = true;
				// Records -1 when no icon was given, so a later check does not mistake a progress
				// update for a final-state icon.
				mintNotificationIcon = intDrawableResId;
			}
		}
	}
	//
	private static void mNotification_PRIORITY(NotificationCompat.Builder oBuilder) {
		// Priority is set only from Jelly Bean on.
		if(oBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			oBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		}
	}
	//
	private static void mNotification_CATEGORY(NotificationCompat.Builder oBuilder) {
		// The service category is set only from Lollipop on.
		if(oBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			oBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		}
	}

	//
	private static void mNotification_INTENT(Context oContext, NotificationCompat.Builder oBuilder) {
		Intent intent = new Intent(oContext, FrmLoginActivity.class);
		//Make a connection back to the current form if the context is one
		String className = oContext.getClass().toString();
		if(className != null && className.toLowerCase().startsWith("frm")){
			intent = new Intent(oContext, oContext.getClass());
		}
		//
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pIntent = PendingIntent.getActivity(oContext, 0, intent
				, PendingIntent.FLAG_IMMUTABLE);
		oBuilder.setContentIntent(pIntent);
	}
	
	/**
	 * Logs the exception and bumps a SyncResult counter so the framework can tell the failure
	 * kind. numIoExceptions makes a soft error the framework may retry, and numParseExceptions a
	 * hard one. The first matching instanceof branch decides the counter;
	 * OperationCanceledException counts nothing.
	 */
	private static void handleException(Context oContext, String strAuthtoken, Exception ex, SyncResult syncResult){
		cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "mPerformSync", oContext, ex);
		//
		if (ex instanceof AuthenticatorException) {
			//
			syncResult.stats.numParseExceptions++;
		}	
		else if (ex instanceof OperationCanceledException) {}
		else if (ex instanceof IOException) {
			//
			syncResult.stats.numIoExceptions++;
		}
		else if (ex instanceof AuthenticatorException) {
			//
			AccountManager.get(oContext).invalidateAuthToken(
					oContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strAuthtoken);
			//
			syncResult.stats.numIoExceptions++;
		}
		else if (ex instanceof ParseException) {
			//
			syncResult.stats.numParseExceptions++;
		}
		else if (ex instanceof JSONException) {
			//
			syncResult.stats.numParseExceptions++;
		} else {
			//Still a blatant error
			syncResult.stats.numParseExceptions++;
		}
	}
	
	/**
	 * Called after each pass started by onPerformSync. It enables automatic sync on the
	 * keepBgSyncOn and interval test alone, without the delegate check. It then doubles the
	 * current period, or uses the settings period when none exists, and a current period above
	 * 86,400,000 sets the target to 86,400,000. For example, 3600 becomes 7200 and then 14400 on
	 * the next pass; UpdateSyncAdapterSettings resets it to the configured period.
	 */
	private void mBackOffSyncAdapterPeriod(Account oAccount){
		try {
			//
			boolean blnSyncAuto = ContentResolver.getSyncAutomatically(oAccount
					, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
			//
			boolean blnSetSyncAutoTo = (keepBgSyncOn(getContext())) && (cSyncAgentSettings.getBgTimerIntervalSecs(getContext()) > 0);
			if (blnSyncAuto != blnSetSyncAutoTo) {
				ContentResolver.setSyncAutomatically(oAccount
						, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
						, blnSetSyncAutoTo);
			}
			//
			if (blnSetSyncAutoTo) {
				long jlgCurrentPeriod = 0;
				long jlgDailyPeriod = cSyncAgentSettings.getSyncPeriod(getContext());
				//
				List<PeriodicSync> lstPeriodic = ContentResolver.getPeriodicSyncs(oAccount
						, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
				//
				if (lstPeriodic != null && lstPeriodic.size() > 0) {
					jlgCurrentPeriod = lstPeriodic.get(lstPeriodic.size() - 1).period;
				}
				//
				if (jlgCurrentPeriod > 0) {
					jlgDailyPeriod = 2 * jlgCurrentPeriod;
				}
				//
				if (jlgCurrentPeriod > (86400000)) {
					jlgDailyPeriod =  (86400000);
				}
				//
				if (jlgCurrentPeriod != jlgDailyPeriod) {
					Bundle settings = new Bundle();
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
					//
					ContentResolver.addPeriodicSync(oAccount
							, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
							, settings
							, jlgDailyPeriod);
				}
			}
			else{
				//
				List<PeriodicSync> lstPeriodic = ContentResolver.getPeriodicSyncs(oAccount
						, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
				//
				if(lstPeriodic != null){
					Bundle settings = new Bundle();
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
					settings.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
					//
					ContentResolver.removePeriodicSync(oAccount
							, getContext().getString(R.string.CONTENT_AUTHORITY_SERVICETRAC)
							, settings);
				}
			}
			//
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "mUpdateSyncAdapterSettings", getContext(), ex);
		}
	}

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // helper functions
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static synchronized cSyncUpdateResult mPerformSync(Context appContext, Account account, Bundle extras, SyncResult syncResult) {
        //initialise progress for background service
        cSyncUpdateResult result = new cSyncUpdateResult();
        //auth token, kept for error handling
        String strAuthToken = null;
        NotificationManager mNotifyManager = null;
        NotificationCompat.Builder mBuilder = null;
        try {
            menumExecutionStatus = eExecutionStatus.INWORK;
            //check if this is a full sync
            result.IsForceFullSync = extras.getBoolean("forcefullsync", false);
            mblnSyncIsForceFull = result.IsForceFullSync;
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            //check if this is a manual sync
            result.IsManual = extras.getBoolean("force", false);
            result.IsUploadOnly = extras.getBoolean("upload", false);
            if (mblnSyncIsForceFull) {
                cApplicationData.sharedApplicationData(appContext).logout(appContext, aFrmLocationActivity.getLastLocation(), false);
            }
            //initialise notification display
            mNotifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String strChannelNames = appContext.getString(R.string.notification_title);
            CreateNotificationChannel(appContext, mNotifyManager, strChannelNames);
            mBuilder = new NotificationCompat.Builder(appContext, strChannelNames);
            mBuilder.setContentTitle(appContext.getString(R.string.notification_title));
            mBuilder.setTicker(appContext.getString(R.string.notification_ticker));
            mBuilder.setOngoing(true);
            mBuilder.setChannelId(strChannelNames);
            mNotification_PRIORITY(mBuilder);
            mNotification_CATEGORY(mBuilder);
            //intent of notification
            mNotification_INTENT(appContext, mBuilder);
            //get authorisation
            AccountManager accountManager = AccountManager.get(appContext);
            String userName = account.name;
            // The account password doubles as the local database password for Exists and, on a
            // full download, Create.
            String authPassword = accountManager.getPassword(account);
            // Blocks until a token is available, so this must run off the main thread. The token
            // is kept in strAuthToken for handleException.
            String strToken = accountManager.blockingGetAuthToken(account, appContext.getString(R.string.AUTH_TOKEN_TYPE_URL), true);
            strAuthToken = strToken;
            //check if we should be stopping
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            //Refresh the server time
            cServerTime serverTime = new cServerTime(syncResult);
            // A failed time refresh ends the pass. The token is invalidated only when the response
            // says so, so the next pass fetches a new one.
            if (!serverTime.Refresh(strToken, appContext)) {
                //invalidate the token
                if (serverTime.NeedToInvalidateAuth()) {
                    accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                }
                //notify user of failed sync
                mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                return result;
            }
            //check if we should be stopping
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            //Refresh the version information
            cVersion version = new cVersion(syncResult);
            // Same failure handling as the server time step.
            if (!version.Refresh(strToken, appContext)) {
                //invalidate the token
                if (version.NeedToInvalidateAuth()) {
                    accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                }
                //notify user of failed sync
                mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                return result;
            }
            //check if we should be stopping
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            // Whether a local database exists decides if uploads are attempted and if the download
            // counts as a first sync.
            boolean blnExists = cDatabaseManager.getInstance().Exists(authPassword, appContext);
            //check if we should be stopping
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            try {
                //do upload first
                if (blnExists) {
                    menumExecutionStatus = eExecutionStatus.BUILDUPLOADRESULTS;
                    //inform user we are looking at uploads
                    mNotification(appContext, 200, 20, false, R.string.notification_checking_for_uploads, mBuilder, mNotifyManager, R.drawable.stat_sys_upload);
                    String strDoUploadString = getCurrentSyncID(appContext);
                    String strRebuildUploadString = getRebuildSyncID(appContext);
                    // Both IDs set but different means the rebuild ID refers to an older upload,
                    // so it is dropped and the current upload proceeds as is.
                    if (!TextUtils.isEmpty(strDoUploadString) && !TextUtils.isEmpty(strRebuildUploadString)) {
                        if (!strDoUploadString.equalsIgnoreCase(strRebuildUploadString)) {
                            setRebuildSyncID(appContext, null);
                            strRebuildUploadString = null;
                        }
                    }
                    if (!TextUtils.isEmpty(strRebuildUploadString)) {
                        // After 50 rebuild attempts the operations go back to not uploaded and
                        // both IDs and the count are cleared. The loop below then starts a fresh
                        // upload with a new ID.
                        if (getRebuildSyncCount(appContext) >= kBACKGROUND_SYNC_REBUILD_MAX_ATTEMPTS) {
                            cDatabaseManager.getInstance().ResetOperationQueueToNotUploaded(appContext);
                            setCurrentSyncID(appContext, null);
                            setRebuildSyncID(appContext, null);
                            setRebuildSyncCount(appContext, 0);
                            strDoUploadString = null;
                            strRebuildUploadString = null;
                        }
                    }

                    //check if we should be stopping
                    if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                        return result;
                    }

                    // Keeps going while an upload is in flight, a rebuild is pending or
                    // CheckForUploads(…, false) returns true. Each round builds and sends when
                    // needed, then polls the push status until it is finished.
                    while (!TextUtils.isEmpty(strDoUploadString) || !TextUtils.isEmpty(strRebuildUploadString) || cDatabaseManager.getInstance().CheckForUploads(appContext, false)) {
                        //request the upload
                        if (TextUtils.isEmpty(strDoUploadString) || !TextUtils.isEmpty(strRebuildUploadString)) {
                            mNotification(appContext, 200, 30, false, R.string.notification_preparing_upload, mBuilder, mNotifyManager);
                            // With an ID in flight and uploads queued, the ZIP is rebuilt under
                            // the same ID. Otherwise a ZIP is built and a new ID is derived from
                            // the server clock.
                            if (!TextUtils.isEmpty(strDoUploadString) && cDatabaseManager.getInstance().CheckForUploads(appContext, true)) {
                                cDatabaseManager.getInstance().BuildUploadZIP(mGetZIP_WorkingFolderPath(appContext), appContext, true);
                            } else {
                                cDatabaseManager.getInstance().BuildUploadZIP(mGetZIP_WorkingFolderPath(appContext), appContext, false);
                                strDoUploadString = cServerTime.NowAsSyncIdString(appContext);
                            }
                            //check if we should be stopping
                            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                                return result;
                            }
                            // The ID is saved only when uploads are queued, so an interrupted pass
                            // resumes with this same ID.
                            if (cDatabaseManager.getInstance().CheckForUploads(appContext, true)) {
                                setCurrentSyncID(appContext, strDoUploadString);
                            }
                            mNotification(appContext, 200, 40, false, R.string.notification_uploading_data, mBuilder, mNotifyManager);
                            //upload the file to the cloud from the database with a message
                            menumExecutionStatus = eExecutionStatus.UPLOADINGRESULTS;
                            cSyncUpload checkUpload = new cSyncUpload(syncResult, strDoUploadString);
                            boolean blnWasUploaded = checkUpload.Send(strToken, appContext, mGetZIP_WorkingFolderPath(appContext), mBuilder, mNotifyManager);
                            // A failed send shows the crossed-cloud icon and waits 30 seconds,
                            // then still moves on to polling under the same ID.
                            if (!blnWasUploaded) {
                                if (!cHTTPHelper.checkConnectivity(appContext)) {
                                    mNotification(appContext, 200, 40, false, R.string.error_no_internet_connection, mBuilder, mNotifyManager, R.drawable.ic_cloud_off_white_24dp);
                                } else {
                                    mNotification(appContext, 200, 40, false, R.string.notification_sync_failed, mBuilder, mNotifyManager, R.drawable.ic_cloud_off_white_24dp);
                                }
                                Thread.sleep(kBACKGROUND_SYNC_PAUSE_ON_FAILED_UPLOAD);
                            }
                            //check if we should be stopping
                            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                                return result;
                            }
                            // A rebuild attempt increments the count; a fresh upload resets it to
                            // 0. The rebuild ID is cleared after each send and set again below
                            // only if the push status comes back UNKNOWN or EXPIRED.
                            if (!TextUtils.isEmpty(strRebuildUploadString)) {
                                setRebuildSyncCount(appContext, getRebuildSyncCount(appContext) + 1);
                            } else {
                                setRebuildSyncCount(appContext, 0);
                            }
                            setRebuildSyncID(appContext, null);
                            strRebuildUploadString = null;
                        }

                        //keep checking for results until the upload is ready
                        mNotification(appContext, 200, 50, false, R.string.notification_polling_upload_server, mBuilder, mNotifyManager, R.drawable.stat_sys_upload);
                        menumExecutionStatus = eExecutionStatus.POLLINGFORUPLOADRESULTS;
                        cPushOperationsStatus pushOperation = new cPushOperationsStatus(syncResult, strDoUploadString);
                        // Sleeps the tracker's wait time before each status request. From
                        // webservice 04.05 on, an UNZIPING status ends polling early and is
                        // treated like DONE.
                        while (pushOperation.Status() != ePushOperationStatus.DONE) {
                            if (cSyncAgentSettings.isWebserviceVersion_04_05_orAbove(appContext) && pushOperation.Status() == ePushOperationStatus.UNZIPING) {
                                //service is now unzipping so stop polling
                                break;
                            }
                            Thread.sleep(pushOperation.WaitTime());
                            //check the status of the task
                            boolean blnSuccess = pushOperation.Send(strToken, appContext, mBuilder, mNotifyManager);
                            if (!blnSuccess) {
                                //invalidate the token
                                if (pushOperation.NeedToInvalidateAuth()) {
                                    accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                                }
                                //notify user of failed sync
                                mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                                return result;
                            }
                            //check if we should be stopping
                            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                                return result;
                            }
                            // The upload is marked for rebuild under its ID, counted as a hard
                            // error, and the pass ends.
                            if (pushOperation.Status() == ePushOperationStatus.UNKNOWN || pushOperation.Status() == ePushOperationStatus.EXPIRED) {
                                setRebuildSyncID(appContext, strDoUploadString);
                                Log.w("cSyncAdaptor", "PushOperationsStatus == " + pushOperation.Status().toString());
                                syncResult.stats.numParseExceptions++;
                                mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                                return result;
                            }
                        }
                        //(almost) succeeded loop back for more pushes
                        mNotification(appContext, 200, 60, false, R.string.notification_downloading_upload_result, mBuilder, mNotifyManager, R.drawable.ic_cloud_upload_white_24dp);
                        // Once the push completes, the local operation queue is deleted and the
                        // in-flight ID cleared, so the loop condition re-checks for newer queued
                        // work.
                        result.DidUpload = true;
                        cDatabaseManager.getInstance().DeleteOperationQueue(appContext);
                        strDoUploadString = null;
                        setCurrentSyncID(appContext, null);
                        //check if we should be stopping
                        if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                            return result;
                        }
                    }
                    // The attachments folder is emptied and recreated only when no session is
                    // open; a disk error is logged and the pass continues.
                    if (!cApplicationData.sharedApplicationData(appContext).hasOpenSessions()) {
                        try {
                            File attachmentsFolder = cApplicationData.sharedApplicationData(appContext).getAttachmentsFolder();
                            cFile.deleteRecursive(attachmentsFolder);
                            attachmentsFolder.mkdirs();
                        } catch (Exception disk_err) {
                            cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "Disk clean-up error", appContext, disk_err);
                        }
                    }
                }
                menumExecutionStatus = eExecutionStatus.INWORK;
                File pendingUpdateCachePath = new File(mGetCachedPendingUpdates_FolderPath(appContext));
                File[] fleExistingPendingUpdates = pendingUpdateCachePath.listFiles();

                //first apply any pending updates if found on the device
                if (!result.IsUploadOnly && fleExistingPendingUpdates != null && fleExistingPendingUpdates.length > 0) {
                    mApplyUpdates(false, syncResult, result, appContext);
                    //check if we should be stopping
                    if (!mblnSyncShouldStop || mblnSyncIsForceFull) {
                        mNotification(appContext, 200, 70, false, R.string.notification_applying_updates, mBuilder, mNotifyManager);
                        if (result.Total() > 0) {
                            // notifyChange on the provider's root URI tells observers to reload
                            // after rows were applied.
                            appContext.getContentResolver().notifyChange(cContentProvider.getUriFor(appContext, null), null, false);
                            //check if we should be stopping
                            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                                return result;
                            }
                        }
                    } else {
                        return result;
                    }
                }

                //check if we should be downloading results
                boolean blnShouldDownload = true;
                // With a local database, an unregistered device skips the download unless the sync
                // was started manually.
                if (blnExists && !cDatabaseManager.getDeviceRegistered(appContext) && !result.IsManual) {
                    blnShouldDownload = false;
                }
                //check if should be gunning for a full database download
                cSyncInterval waitingInterval = null;
                boolean blnIsFullSync = false;
                // A due full sync is attempted only when delegates and sessions allow updates to
                // be applied; otherwise it stays due.
                if (!result.IsForceFullSync && cSyncAgentSettings.getFullSyncDue(appContext)) {
                    blnIsFullSync = mIsAllowedToApplyUpdates(appContext);
                }
                //check there isn't an excessive amount of pending updates downloaded
                if (!blnIsFullSync && !result.IsForceFullSync) {
                    File[] fleDownloadedUpdates = pendingUpdateCachePath.listFiles();
                    // More than 50 cached files blocks further incremental downloads until they
                    // are applied; full and forced syncs are exempt.
                    if (fleDownloadedUpdates != null && fleDownloadedUpdates.length > 50) {
                        blnShouldDownload = false;
                    }
                }
                if (!blnIsFullSync && !result.IsForceFullSync) {
                    //upload only requests skip the download
                    if (blnExists && result.IsUploadOnly) {
                        blnShouldDownload = false;
                    }
                }
                if (blnShouldDownload) {
                    //find the interval to sync
                    cSyncInterval[] syncIntervals = cSyncAgentSettings.getSyncIntervals(appContext);
                    boolean blnHasValidInterval = false;
                    // Among intervals that have elapsed, the longest Duration wins, and on equal
                    // durations the one with the earlier LastUpdate is kept. For example, elapsed
                    // intervals of 5 and 60 select 60. Any interval with a positive Duration marks
                    // the set as valid.
                    for (cSyncInterval oInterval : syncIntervals) {
                        if (!blnHasValidInterval) {
                            if (oInterval.Duration > 0) {
                                blnHasValidInterval = true;
                            }
                        }
                        if (oInterval.HasIntervalElapsed()) {
                            if (waitingInterval == null) {
                                waitingInterval = oInterval;
                            } else if (waitingInterval.Duration < oInterval.Duration) {
                                waitingInterval = oInterval;
                            } else if (waitingInterval.Duration == oInterval.Duration) {
                                //in these cases we want the newest
                                if (waitingInterval.LastUpdate.after(oInterval.LastUpdate)) {
                                    waitingInterval = oInterval;
                                }
                            }
                        }
                    }
                    if (blnHasValidInterval) {
                        if (waitingInterval == null) {
                            // When none has elapsed, only manual, forced or full syncs continue.
                            // The first positive-duration interval is taken at once if
                            // CheckIfManualSyncNeededForIntervalOne is true for it. Otherwise
                            // later positive intervals replace it when it has the later
                            // LastUpdate. Other syncs skip the download.
                            if (result.IsManual || result.IsForceFullSync || blnIsFullSync) {
                                if (syncIntervals.length > 0) {
                                    for (cSyncInterval oInterval : syncIntervals) {
                                        if (oInterval.Duration > 0) {
                                            if (waitingInterval == null) {
                                                if (CheckIfManualSyncNeededForIntervalOne(appContext, oInterval)) {
                                                    waitingInterval = oInterval;
                                                    break;
                                                }
                                                waitingInterval = oInterval;
                                            } else {
                                                if (waitingInterval.LastUpdate.after(oInterval.LastUpdate)) {
                                                    waitingInterval = oInterval;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                blnShouldDownload = false;
                            }
                        }
                    } else {
                        //just use interval 0
                        waitingInterval = new cSyncInterval(1,0);
                    }
                }
                // Download progress starts at 80 of 200 and rises by 10 per step, capped at 190 so
                // the bar never reads complete before the end.
                int intDownloadConvertToProgress = 80;
                if (blnShouldDownload) {
                    menumExecutionStatus = eExecutionStatus.REQUESTDOWNLOADS;
                    mNotification(appContext, 200, 70, false, R.string.notification_starting_download, mBuilder, mNotifyManager, R.drawable.stat_sys_download);
                    cSync synchronize = new cSync(syncResult);
                    // A first sync is one with no local database, a forced sync or a due full
                    // sync. From here on, stop checks test IsFirstSync, so such downloads run to
                    // the end.
                    synchronize.IsFirstSync = (!blnExists || result.IsForceFullSync || blnIsFullSync);
                    synchronize.SyncInterval = waitingInterval;
                    // The interval start is recorded before the request, so the settings show an
                    // attempt even if the request fails.
                    cSyncAgentSettings.setSyncIntervalStart(waitingInterval, appContext);
                    boolean blnGotDownloadRequest = synchronize.Send(strToken, appContext, mBuilder, mNotifyManager);
                    if (!blnGotDownloadRequest) {
                        //invalidate the token
                        if (synchronize.NeedToInvalidateAuth()) {
                            accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                        }
                        //notify user of failed sync
                        mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                        return result;
                    }
                    //check if we should be stopping
                    if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                        return result;
                    }
                    mNotification(appContext, 200, 80, false, R.string.notification_polling_download_server, mBuilder, mNotifyManager);
                    menumExecutionStatus = eExecutionStatus.POLLINGFORRESULTS;
                    cSyncStatus tracker = new cSyncStatus(syncResult, synchronize.SyncID());
                    //poll until the download data is ready
                    while (tracker.Status() != eSyncExecutionStatus.DOWNLOADINGRESULTS) {
                        try {
                            Thread.sleep(tracker.WaitTime());
                        } catch (Exception exception) {
                            //an interrupted wait just polls again
                        }
                        //send request to the cloud so we can monitor the progress
                        boolean blnSuccess = tracker.Send(strToken, appContext, mBuilder, mNotifyManager);
                        if (!blnSuccess) {
                            //invalidate the token
                            if (tracker.NeedToInvalidateAuth()) {
                                accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                            }
                            //notify user of failed sync
                            mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                            return result;
                        }
                        //check if we should be stopping
                        if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                            return result;
                        }
                        if (tracker.Status() != eSyncExecutionStatus.POLLINGFORRESULTS && tracker.Status() != eSyncExecutionStatus.DOWNLOADINGRESULTS) {
                            Log.w("cSyncAdaptor", "SyncStatus == " + tracker.Status().toString());
                            syncResult.stats.numParseExceptions++;
                            mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                            return result;
                        }
                    }
                    //store the time of last interval
                    cSyncAgentSettings.setSyncIntervalDownloadStarted(waitingInterval, appContext);
                    menumExecutionStatus = eExecutionStatus.DOWNLOADINGRESULTS;
                    //different behaviour based on whether or not it is a full sync
                    if (!tracker.IsFullDbSync()) {
                        //only if no local database exists do we require a full sync
                        if (!blnExists) {
                            syncResult.stats.numAuthExceptions += 1;
                            String strAccountType = appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY);
                            accountManager.invalidateAuthToken(strAccountType, strToken);
                            //notify user of failed sync
                            mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                            return result;
                        }
                        cSyncResult syncResults = new cSyncResult(syncResult, tracker, waitingInterval);
                        // Each batch adds 20 to the progress, 10 for downloading and 10 for
                        // caching, so from 80 the bar reaches the 190 cap after six batches.
                        while (!mblnSyncShouldStop && syncResults.HasMoreResults()) {
                            intDownloadConvertToProgress += 10;
                            if (200 <= intDownloadConvertToProgress) {
                                intDownloadConvertToProgress = 190;
                            }
                            mNotification(appContext, 200, intDownloadConvertToProgress, false, R.string.notification_downloading_sync_data, mBuilder, mNotifyManager);
                            boolean blnDownloaded = syncResults.Download(strToken, appContext, mBuilder, mNotifyManager);
                            if (!blnDownloaded) {
                                //invalidate the token
                                if (syncResults.NeedToInvalidateAuth()) {
                                    accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                                }
                                //notify user of failed sync
                                mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                                return result;
                            }
                            intDownloadConvertToProgress += 10;
                            if (200 <= intDownloadConvertToProgress) {
                                intDownloadConvertToProgress = 190;
                            }
                            mNotification(appContext, 200, intDownloadConvertToProgress, false, R.string.notification_caching_downloaded_update_data, mBuilder, mNotifyManager);
                            if (syncResults.Download()!=null && syncResults.Download().length()>0) {
                                boolean blnIsNotDevice=true;
                                // A batch holding exactly one record that is this device's
                                // mobile-device row is processed at once in high-priority mode
                                // instead of being cached.
                                if (syncResults.Download().length() == 1) {
                                    aDatabaseTable oTestFirst = aDatabaseTable.NewObjectFromDownloadJSON(syncResults.Download().getJSONObject(0));
                                    if (oTestFirst!=null && oTestFirst instanceof cMobiledevice){
                                        cMobiledevice oMobileDevice=(cMobiledevice)oTestFirst;
                                        if (oMobileDevice.Mobiledevicenumber.equalsIgnoreCase(cSyncAdaptor.getDeviceId(appContext))){
                                            //a download holding only this device is processed straight away
                                            blnIsNotDevice=false;
                                            if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                                                return result;
                                            }
                                            cDatabaseManager.getInstance().ProcessSyncDownloads(syncResults.Download(), syncResult, new cSyncUpdateResult(), appContext, true);
                                        }
                                    }
                                }

                                if (blnIsNotDevice){
                                    //cache the download as a json file for later
                                    String strFileName = String.format("%014d", cServerTime.Now(appContext).getTime()) + ".json";
                                    File fleFile = new File(pendingUpdateCachePath, strFileName);
                                    PendingUpdates+= syncResults.Download().length();
                                    cFile.writeStringToFile(syncResults.Download().toString(),fleFile);
                                }
                            }
                        }
                        // The profile and interval completion are stored only after every batch
                        // has been downloaded and cached; a manual sync also records the
                        // interval's LastUpdate as its last manual sync time.
                        cSyncAgentSettings.setDeviceProfileId(syncResults.DeviceProfileId(), appContext);
                        cSyncAgentSettings.setSyncIntervalDone(waitingInterval, appContext);
                        if (result.IsManual) {
                            cSyncAgentSettings.setLastManualSyncTime(waitingInterval.LastUpdate,appContext);
                        }
                        if (PendingUpdates >0){
                            //check if we are allowed to process the downloaded updates
                            boolean blnAllowedDownload = true;
                            if (mlstSyncControlDelegates == null) {
                                mlstSyncControlDelegates = new ArrayList<iSyncControlDelegate>();
                            }
                            // Delegates are asked whether cached updates may be processed,
                            // stopping at the first refusal; a refusal leaves the files cached and
                            // posts a toast on the main thread.
                            if (mlstSyncControlDelegates.size() > 0) {
                                synchronized (mlstSyncControlDelegates) {
                                    for (iSyncControlDelegate oDelegate : mlstSyncControlDelegates) {
                                        try {
                                            blnAllowedDownload = oDelegate.AllowSyncProcessDownload();
                                            if (!blnAllowedDownload) {
                                                break;
                                            }
                                            //check if we should be stopping
                                            if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                                                return result;
                                            }
                                        } catch (Exception ex) {
                                            cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "AllowSyncProcessDownload error in delegate", appContext, ex);
                                        }
                                    }
                                }
                            }
                            if (!blnAllowedDownload) {
                                //tell the user that updates are waiting
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cApplicationData.ShowToast(appContext, R.string.syncadapter_toast_new_updates);
                                    }
                                });
                            }
                        }
                    } else {
                        // A full database is installed when the sync is forced, or when updates
                        // are allowed and this is a first sync or an upload just happened.
                        boolean blnFullDb = result.IsForceFullSync || (mIsAllowedToApplyUpdates(appContext) && (synchronize.IsFirstSync || result.DidUpload));
                        if (blnFullDb) {
                            result.FullDB = true;
                            //write the file to a local file
                            File fleFile = null;
                            try {
                                mNotification(appContext, 200, 90, false, R.string.notification_downloading_sync_data, mBuilder, mNotifyManager);
                                // Prefers the external downloads folder and falls back to internal
                                // files when external storage is unavailable.
                                File dataFolder = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                if (dataFolder == null){
                                    dataFolder = appContext.getFilesDir();
                                }
                                fleFile = new File(dataFolder, "LocalDB.db");
                                cDbDownload actualDb = new cDbDownload(syncResult, synchronize.SyncID());
                                boolean blnSuccess = actualDb.SaveFile(strToken, appContext, fleFile);
                                if (!blnSuccess) {
                                    //invalidate the token
                                    if (actualDb.NeedToInvalidateAuth()) {
                                        accountManager.invalidateAuthToken(appContext.getString(R.string.ACCOUNT_TYPE_GATEWAY), strToken);
                                    }
                                    //notify user of failed sync
                                    mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                                    return result;
                                }
                                //check if we should be stopping
                                if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                                    return result;
                                }
                                mNotification(appContext, 200, 95, false, R.string.notification_installing_downloaded_database, mBuilder, mNotifyManager);
                                if (!result.IsForceFullSync) {
                                    // Permission is asked again after the download because a
                                    // session or delegate may have changed state while it ran.
                                    blnFullDb = mIsAllowedToApplyUpdates(appContext);
                                }
                                if (blnFullDb) {
                                    try {
                                        // The user is logged out and listeners are told before the
                                        // database is replaced. Both apply flags stay true across
                                        // Create, so the app can detect the swap in progress.
                                        cApplicationData.sharedApplicationData(appContext).logout(appContext,null,false);
                                        //switch the file
                                        if (mlstSyncEventListeners == null) {
                                            mlstSyncEventListeners = new ArrayList<iSyncEventListener>();
                                        }
                                        synchronized (mlstSyncEventListeners) {
                                            for (iSyncEventListener listener : mlstSyncEventListeners) {
                                                try {
                                                    listener.onApplyUpdatesStart(false);
                                                } catch (Exception ex) {
                                                    cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onApplyUpdatesStart error in listener", appContext, ex);
                                                }
                                            }
                                        }
                                        mblnSyncIsApplyingUpdates = true;
                                        mblnSyncIsApplyingUpdatesHP = true;
                                        boolean blnDatabaseCreated = cDatabaseManager.getInstance().Create(fleFile, authPassword, userName, appContext);
                                        if (!blnDatabaseCreated) {
                                            syncResult.stats.numParseExceptions += 1;
                                            mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
                                            return result;
                                        }
                                        if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                                            return result;
                                        }
                                        //delete the cached pending updates
                                        File[] cachePath = pendingUpdateCachePath.listFiles();
                                        if (cachePath != null && 0 < cachePath.length) {
                                            for (File oPendingUpdate : cachePath) {
                                                cFile.deleteRecursive(oPendingUpdate);
                                            }
                                        }
                                        //only reset the flag if success so that we try and get the whole db again
                                        cSyncAgentSettings.setFullSyncDue(false, appContext);
                                    } finally {
                                        mblnSyncIsApplyingUpdates = false;
                                        mblnSyncIsApplyingUpdatesHP = false;
                                    }
                                }
                            } finally {
                                // The temporary database file is deleted whether or not the
                                // install ran or succeeded.
                                mblnSyncIsApplyingUpdates = false;
                                mblnSyncIsApplyingUpdatesHP = false;
                                //delete local file
                                if (fleFile != null && fleFile.exists()) {
                                    cFile.deleteRecursive(fleFile);
                                }
                            }
                            if (blnFullDb) {
                                // After a successful install, observers are told to reload, the
                                // framework is asked for a full sync and config is reloaded from
                                // the new database. Forced or due full syncs mark every interval
                                // done, not just the current one.
                                appContext.getContentResolver().notifyChange(cContentProvider.getUriFor(appContext, null), null, false);
                                if (mblnSyncShouldStop && !synchronize.IsFirstSync) {
                                    return result;
                                }
                                syncResult.fullSyncRequested = true;
                                cSyncAgentSettings.LoadConfigValuesFromDatabase(appContext);
                                if (!result.IsForceFullSync && !blnIsFullSync) {
                                    cSyncAgentSettings.setSyncIntervalDone(waitingInterval, appContext);
                                } else {
                                    //everything applied - set all intervals as done because of full sync
                                    cSyncAgentSettings.resetSyncIntervalsDone(appContext,false);
                                }
                                if (mlstSyncEventListeners == null) {
                                    mlstSyncEventListeners = new ArrayList<iSyncEventListener>();
                                }
                                synchronized (mlstSyncEventListeners) {
                                    for (iSyncEventListener listener : mlstSyncEventListeners) {
                                        try {
                                            listener.onApplyUpdatesComplete(result);
                                        } catch (Exception ex) {
                                            cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onApplyUpdatesComplete error in listener", appContext, ex);
                                        }
                                    }
                                }
                            }
                        }
                        // When the full database was not installed, the full sync stays due so a
                        // later pass tries again.
                        if (!blnFullDb) {
                            //should drive another full sync
                            cSyncAgentSettings.setFullSyncDue(true, appContext);
                        }
                    }
                    result.DidDownload = true;
                }
                //check if we should be stopping
                if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                    return result;
                }
                //apply the pending cached updates
                cSyncAgentSettings.setSyncIntervalDBUpdateStarted(waitingInterval, appContext);
                menumExecutionStatus = eExecutionStatus.INWORK;
                File[] fleCachedUpdates = pendingUpdateCachePath.listFiles();
                if (!result.IsUploadOnly && fleCachedUpdates != null && fleCachedUpdates.length > 0) {
                    // The total before applying is compared with the total after, so observers are
                    // notified only when rows were actually applied.
                    int intTotalBefore = result.Total();
                    mApplyUpdates(false, syncResult, result, appContext);
                    cSyncAgentSettings.setSyncIntervalDBUpdateDone(waitingInterval, appContext);
                    if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                        return result;
                    }
                    cSyncAgentSettings.LoadConfigValuesFromDatabase(appContext);
                    int intProgress = intDownloadConvertToProgress + 10;
                    mNotification(appContext, 200, 200 <= intProgress ? 190 : intProgress, false, R.string.notification_applying_updates, mBuilder, mNotifyManager);
                    if (result.Total() > intTotalBefore) {
                        appContext.getContentResolver().notifyChange(cContentProvider.getUriFor(appContext, null), null, false);
                        if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                            return result;
                        }
                    }
                }
                cSyncAgentSettings.setSyncIntervalDBUpdateDone(waitingInterval, appContext);
            } finally {
                // Runs on every exit from the inner try, early returns included. A final icon is
                // posted unless a final-state icon already shows: crossed cloud when offline, the
                // high-priority icon with job text from webservice 18.1 on, otherwise the done
                // icon.
                menumExecutionStatus = eExecutionStatus.DONE;
                //show the final state unless a final state icon is already showing
                if (mintNotificationIcon != R.drawable.ic_cloud_off_white_24dp
                        && mintNotificationIcon != R.drawable.ic_cloud_done_white_24dp
                        && mintNotificationIcon != R.drawable.ic_notification_hp) {
                    if (cHTTPHelper.checkConnectivity(appContext)) {
                        if (cApplicationData.sharedApplicationData(appContext).getIsHighPriorityTaskAlert(appContext)) {
                            if (cSyncAgentSettings.isWebserviceVersion_18_1_orAbove(appContext)) {
                                mNotification(appContext, 0, 0, false, R.string.notification_sync_finished_hp_job, mBuilder, mNotifyManager, R.drawable.ic_notification_hp, true);
                            } else {
                                mNotification(appContext, 0, 0, false, R.string.notification_sync_finished_hp, mBuilder, mNotifyManager, R.drawable.ic_notification_hp, true);
                            }
                        } else {
                            mNotification(appContext, 0, 0, false, R.string.notification_sync_finished, mBuilder, mNotifyManager, R.drawable.ic_cloud_done_white_24dp, true);
                        }
                    } else {
                        mNotification(appContext, 0, 0, false, R.string.notification_sync_failed, mBuilder, mNotifyManager, R.drawable.ic_cloud_off_white_24dp, true);
                    }
                }
            }
            //record the completed sync
            Date dteNow = new Date();
            // Reached only when the inner try completes without an early return.
            setLastSyncDate(appContext, dteNow);
            mBuilder.setWhen(dteNow.getTime());
            //log the device location for the sync
            if (blnExists && (result.DidUpload || result.DidDownload)
                    && cDatabaseManager.getDeviceRegistered(appContext)
                    && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(appContext)
                    && cSyncAgentSettings.getCaptureGpsDataOnSync(appContext)) {
                cApplicationData oAppData = cApplicationData.sharedApplicationData(appContext);
                if (!cApplicationData.IsEmptyUUID(oAppData.getLastUserId())) {
                    Location lastLocation = aFrmLocationActivity.getLastLocation();
                    if (aFrmLocationActivity.IsLastLocationExpired(appContext)) {
                        //wait for a fresh location until the timeout
                        cSyncLocation oSyncLocation = new cSyncLocation();
                        // The settings timeout is in seconds; zero or negative becomes 1000 ms.
                        // The loop checks every 100 ms, so 5 seconds allows up to 50 checks before
                        // the location updates stop.
                        int intTimeoutMs = cSyncAgentSettings.getGpsLocationTimeoutSecs(appContext) * 1000;
                        if (intTimeoutMs <= 0) {
                            intTimeoutMs = 1000;
                        }
                        oSyncLocation.Start(appContext);
                        while (intTimeoutMs > 0 && aFrmLocationActivity.IsLastLocationExpired(appContext)) {
                            Thread.sleep(100);
                            intTimeoutMs -= 100;
                        }
                        oSyncLocation.Stop();
                        lastLocation = aFrmLocationActivity.getLastLocation();
                    }
                    if (lastLocation != null) {
                        cGeocoordlog geocoordlog = new cGeocoordlog();
                        geocoordlog.Eventtype = cGeocoordlog.eEventtypeEnumerator.SYNC;
                        geocoordlog.Lat = new BigDecimal(lastLocation.getLatitude());
                        geocoordlog.Long = new BigDecimal(lastLocation.getLongitude());
                        cMobileDeviceItem mobileDevice = cMobileDeviceItem.getMobileDevice(appContext);
                        if (mobileDevice != null) {
                            geocoordlog.Mobiledeviceid = mobileDevice.getMobiledeviceid();
                        }
                        if (oAppData.getIsLoggedIn()) {
                            geocoordlog.Mobileuserid = oAppData.getUserId();
                        }
                        geocoordlog.Overriddencreatedon = cServerTime.Now(appContext);
                        geocoordlog.Save(appContext);
                    }
                }
            }
            // The cached login log is sent only to webservices at 15.02 or later.
            if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(appContext)) {
                cLoginLog.SendCacheToCRM(strToken, appContext);
            }
            cDatabaseManager.getInstance().CheckForHPTasks(appContext, result.hasHighPriority(), false);
            // A completed pass resets the failure count, so the next failure notice reads as the
            // first.
            cApplicationData.setSyncFailCount(appContext, 0);
            result.Success = true;
            return result;
        } catch (Exception e) {
            // Any exception from the pass lands here. It is counted into SyncResult and the status
            // becomes UNKNOWN. Then the failure notice is posted using the builder, which may
            // still be null if the failure came before it was created.
            handleException(appContext, strAuthToken, e, syncResult);
        }
        menumExecutionStatus = eExecutionStatus.UNKNOWN;
        mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
        return result;
    }

    //for sync interval one, check if the interval duration has elapsed since the last
    //manual sync. if it has then the user has to do manual syncing.
    private static boolean CheckIfManualSyncNeededForIntervalOne(Context oContext, cSyncInterval oNextSyncInterval) {
        Date dtLast = cSyncAgentSettings.getLastManualSync(oContext);
        Date dtNow = new Date();

        boolean blnManualRequired = false;
        try {
            if (oNextSyncInterval.SyncIntervalId == 1) {
                if (dtLast != null) {
                    if ((dtLast.equals(cServerTime.MinimumDate())) || dtLast.after(cServerTime.MinimumDate())) {
                        if (dtLast.before(dtNow)) {
                            Calendar cal = Calendar.getInstance();
                            //Assign the datetime used to the calendar
                            if (cal != null) {
                                cal.setTime(dtLast);

                                //now add the time
                                cal.add(Calendar.MINUTE, oNextSyncInterval.Duration);

                                //get the date
                                Date dtNextSync = cal.getTime();

                                //now check if the new date is before now.
                                if (dtNextSync != null) {
                                    if (dtNow.after(dtNextSync)) {
                                        blnManualRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception oEx) {
        }
        return blnManualRequired;
    }


    private static void CreateNotificationChannel(Context oContext, NotificationManager oNotifyManager, String CHANNEL_ID) {

        // Channels exist only from Android O; earlier versions return without creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String name = oContext.getString(R.string.notification_title);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Above P the channel uses default importance, otherwise low.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        if (oNotifyManager != null) {
            // The lookup uses the name text, which matches the ID here because callers pass the
            // notification title string as the ID.
            if (oNotifyManager.getNotificationChannel(name) == null) {
                oNotifyManager.createNotificationChannel(mChannel);
            }
        }

    }

    /**
     * Increments and stores the consecutive failure count. From the second failure on, the text
     * includes the count and the minutes since the stored failure time; for example, count 3 and
     * 300000 ms elapsed give 3 and 5. Both forms show an indeterminate bar with the crossed-cloud
     * icon and are always posted.
     */
    private static void mNotificationSyncFailed(Context oContext, NotificationCompat.Builder oNotificationBuilder, NotificationManager oNotificationManager) {
        //sync failed - tell user
        int iSyncFailCount = cApplicationData.getSyncFailCount(oContext);

        iSyncFailCount = iSyncFailCount + 1;

        //store the current count
        cApplicationData.setSyncFailCount(oContext, iSyncFailCount);

        if (iSyncFailCount > 1) {

            Date dtLastDriven = cApplicationData.getSyncFailTime(oContext);
            Date dtCurrentDate = new Date();

            // The stored time is earlier than now; for example, 5 minutes ago gives 5.
            long diff = dtCurrentDate.getTime() - dtLastDriven.getTime(); //in ms
            long minutes = diff / (60 * 1000);//in minutes

            mNotification(oContext, 0, 0, true, String.format(oContext.getString(R.string.notification_sync_failed_x_times), String.valueOf(iSyncFailCount), String.valueOf(minutes)), oNotificationBuilder, oNotificationManager, R.drawable.ic_cloud_off_white_24dp, true);
        } else {
            mNotification(oContext, 0, 0, true, R.string.notification_sync_failed, oNotificationBuilder, oNotificationManager, R.drawable.ic_cloud_off_white_24dp, true);
        }

    }

    /**
     * Asks each delegate in order and stops at the first refusal; a delegate that throws is logged
     * and leaves the previous answer in place. An open session whose current audit session has no
     * open task also refuses, and with no delegates the answer is true unless that session rule
     * applies.
     */
    private static boolean mIsAllowedToApplyUpdates(Context oContext) throws Exception {

        boolean blnIsAllowedToApplyUpdates = true;

        if (mlstSyncControlDelegates == null) {
            mlstSyncControlDelegates = new ArrayList<iSyncControlDelegate>();
        }

        //need to synchronize the delegates so that we can add or remove
        //delegates from the list but be thread safe to not upset the
        //processing
        synchronized (mlstSyncControlDelegates) {

            //go through each delegate and see if is allowed to process or not
            //if any delegate tests false then the process is stopped.
            for (iSyncControlDelegate syncControlDelegate : mlstSyncControlDelegates) {
                try {
                    blnIsAllowedToApplyUpdates = syncControlDelegate.AllowSyncProcessDownload();
                    if (!blnIsAllowedToApplyUpdates) {
                        break;
                    }
                } catch (Exception oEx) {
                    cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "AllowSyncProcessDownload error in delegate", oContext, oEx);
                }
            }
        }

        cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);

        //not allowed while there are open sessions and the current audit session has no open task
        if (blnIsAllowedToApplyUpdates && oApplicationData.hasOpenSessions()
                && !oApplicationData.getCurrentAuditSession(oContext).isTaskOpen()) {
            blnIsAllowedToApplyUpdates = false;
        }
        return blnIsAllowedToApplyUpdates;
    }


    /**
     * Applies every cached JSON file in the download folder, deleting each as it is read. Items
     * that come back unapplied are written back to the same file and counted again in
     * PendingUpdates. Start events fire once per file, and completion events fire once when the
     * method ends, provided at least one file was started.
     */
    private static void mApplyUpdates(boolean blnManual, SyncResult syncResult, cSyncUpdateResult oSyncUpdateResult, Context oContext) throws Exception {

        //get a list of all files in the sync directory - they should contain sync items
        File oDirectory = new File(mGetCachedPendingUpdates_FolderPath(oContext));
        File[] files = oDirectory.listFiles();

        // An empty or missing folder means nothing is pending, so both counters are zeroed.
        if ((files == null) || (files.length == 0)) {
            PendingUpdates = 0;
            PendingUpdatesHP = 0;
        } else {
            //files were present we can update

            //set once applying has started, so the completion events are issued
            boolean blnApplyStarted = false;
            try {
                boolean blnNotApplied = false;
                for (File file : files) {

                    //ok consider that we can apply updates here
                    boolean blnCanApplyUpdates = !blnNotApplied;//this ensures that once one of these is set to no then they are all set to no.

                    // Manual applies skip the delegates, but the open-session rule below still
                    // applies to them.
                    if (!blnManual && blnCanApplyUpdates) {//automatic syncs ask the delegates first
                        blnCanApplyUpdates = mIsAllowedToApplyUpdates(oContext);
                    }

                    //not allowed while there are open sessions and the current audit session has no open task
                    cApplicationData oApplicationData = cApplicationData.sharedApplicationData(oContext);
                    if (blnCanApplyUpdates && oApplicationData.hasOpenSessions()
                            && !oApplicationData.getCurrentAuditSession(oContext).isTaskOpen()) {
                        blnCanApplyUpdates = false;
                    }

                    if (!blnCanApplyUpdates) {
                        blnNotApplied = true;//we have set the applied flag to no.
                    }

                    // Allowed files are processed in high-priority mode; refused files are
                    // processed with false and have their returned leftovers written back.
                    boolean blnHighPriority = !blnNotApplied;

                    try {
                        // The general apply flag is true only for allowed files, while the
                        // high-priority flag is set for every file; both are cleared in the
                        // finally below.
                        mblnSyncIsApplyingUpdates = blnHighPriority;
                        mblnSyncIsApplyingUpdatesHP = true;
                        blnApplyStarted = true;
                        //issue events with that we are starting to process downloads
                        if (mlstSyncEventListeners == null) {
                            //implicitly create the event listeners
                            mlstSyncEventListeners = new ArrayList<iSyncEventListener>();
                        }
                        //need to synchronize the listeners so that we can add or remove
                        //listeners from the list but be thread safe to not upset the
                        //processing
                        synchronized (mlstSyncEventListeners) {
                            for (iSyncEventListener oSyncEventListener : mlstSyncEventListeners) {
                                //continue to process the rest of the listeners anyway
                                try {
                                    // The argument is true when the file is refused, telling
                                    // listeners this is not a full apply.
                                    oSyncEventListener.onApplyUpdatesStart(!blnHighPriority);
                                } catch (Exception oEx2) {
                                    cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onApplyUpdatesStart error in listener", oContext, oEx2);
                                }
                            }
                        }

                        //create a json array and attempt to populate it from the file contents
                        JSONArray oJsonArray;
                        try {
                            // The file is deleted in the finally even when parsing fails, so an
                            // unreadable file is discarded and its exception propagates.
                            oJsonArray = new JSONArray(cFile.readTextFile(file));
                        } finally {
                            //delete the file regardless of whether it could be read
                            cFile.deleteRecursive(file);
                        }

                        //now try and process this json array
                        if (oJsonArray.length() > 0) {

                            //subtract the amount of items we are processing from the pending updates
                            //worry about how much in the file we actually get processed from the file
                            //further on
                            PendingUpdates = PendingUpdates - oJsonArray.length();
                            if (PendingUpdates < 0) {
                                PendingUpdates = 0;
                            }

                            oJsonArray = cDatabaseManager.getInstance().ProcessSyncDownloads(oJsonArray, syncResult, oSyncUpdateResult, oContext, blnHighPriority);

                            // On a stop request, leftovers of a refused file are written back
                            // before returning; the outer finally still fires the completion
                            // events.
                            if (mblnSyncShouldStop == true) {
                                if (!blnHighPriority && (oJsonArray.length() > 0)) {
                                    PendingUpdates = PendingUpdates + oJsonArray.length();
                                    cFile.writeStringToFile(oJsonArray.toString(), file);
                                }
                                return;
                            }
                        }
                        //write the unapplied items back to the current file
                        if (!blnHighPriority && (oJsonArray.length() > 0)) {//add pending updates
                            PendingUpdates = PendingUpdates + oJsonArray.length();
                            cFile.writeStringToFile(oJsonArray.toString(), file);
                        }
                    } finally {

                        mblnSyncIsApplyingUpdates = false;
                        mblnSyncIsApplyingUpdatesHP = false;
                    }
                }

                // Taken from the result after all files, so it reflects high-priority items still
                // outstanding.
                PendingUpdatesHP = oSyncUpdateResult.HPPending;
            } finally {

                // Config is reloaded and completion is announced only when at least one file was
                // started, including when an exception ended the loop.
                if (blnApplyStarted) {
                    //reload the config values now that updates have been applied
                    cSyncAgentSettings.LoadConfigValuesFromDatabase(oContext);

                    //issue events with that we have finished applying updates
                    if (mlstSyncEventListeners == null) {
                        //implicitly create the event listeners
                        mlstSyncEventListeners = new ArrayList<iSyncEventListener>();
                    }
                    //need to synchronize the listeners so that we can add or remove
                    //listeners from the list but be thread safe to not upset the
                    //processing
                    synchronized (mlstSyncEventListeners) {
                        for (iSyncEventListener syncEventListener : mlstSyncEventListeners) {
                            //continue to process the rest of the listeners anyway
                            try {
                                syncEventListener.onApplyUpdatesComplete(oSyncUpdateResult);
                            } catch (Exception oEx2) {
                                cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onSyncComplete error in listener", oContext, oEx2);
                            }
                        }
                    }
                }
            }

            //reset the pending count if no files are left
            if (PendingUpdates > 0) {
                // If no files remain, the count is zeroed so a stale positive count does not
                // outlive the files it described.
                File[] remainingFiles = oDirectory.listFiles();
                if ((remainingFiles == null) || (remainingFiles.length == 0)) {
                    PendingUpdates = 0;
                }
            }
        }

    }
}
