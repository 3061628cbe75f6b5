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

/**
 * Sync adapter whose state (running flags, listeners, delegates, cached device and app details) is
 * held in static fields, so every instance shares one set.
 */
public class cSyncAdaptor extends AbstractThreadedSyncAdapter {

    private static final String TAG = "cSyncAdaptor";

    private static final String kSYNC_EXTRAS_FORCE_FULL_SYNC        = "forcefullsync";

    private static final String kPREFS_NAME                         = "InnoviseSyncAdaptor";
    private static final String kPREFS_KEY_LAST_SYNC_DATE           = "LastSyncDate";
    private static final String kPREFS_KEY_REBUILD_SYNC_ID          = "RebuildSyncID";
    private static final String kPREFS_KEY_REBUILD_SYNC_COUNT       = "RebuildSyncCount";
    private static final String kPREFS_KEY_CURRENT_SYNC_ID          = "CurrentSyncID";
    public  static final int kBACKGROUND_SYNC_REBUILD_MAX_ATTEMPTS  = 50;

    private static final String kDB_TEMP_FILE_NAME                  = "LocalDB.db";

    private static String mstrDeviceId;
    private static Date mstrMobileAppInstallTime;

    public static final int kBACKGROUND_SYNC_FREQUENCY_DEFAULT          = 20;           // Minutes
    public static final int kBACKGROUND_SYNC_FREQUENCY_MIN              = 1;            // Minutes
    /**
     * Unlike the minute values above, this is one day in milliseconds: 1440 × 60 × 1000 =
     * 86,400,000.
     */
    public static final int kBACKGROUND_SYNC_FREQUENCY_MAX              = (1440 * 60 * 1000);
    public static final int kBACKGROUND_SYNC_PAUSE_ON_FAILED_UPLOAD     = 30000;        // Milliseconds

    private final static ReentrantLock moThreadingLock = new ReentrantLock();
    private final static Condition moThreadingLockCondition = moThreadingLock.newCondition();

    private static Date mdtmLastSyncDate = null;
    private static ArrayList<iSyncControlDelegate> mlstSyncControlDelegates;
    private static ArrayList<iSyncEventListener> mlstSyncEventListeners;
    private static boolean mblnSyncShouldStop = false;
    private static boolean mblnSyncIsRunning = false;
    private static boolean mblnSyncIsForceFull = false;
    private static boolean mblnSyncIsApplyingUpdates = false;
    private static boolean mblnSyncIsApplyingUpdatesHP = false;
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

    private static String mstrMobileAppVersion;
    private static Date mstrMobileAppUpdateTime;
    private static String mstrZIP_WorkingFolderPath;
    private static String mstrCachedPendingUpdates_FolderPath;

    private static boolean mblnNotificationShown = false;
    private static int mintNotificationIcon = 0;
    public final static int kNOTIFCATION_KEY_SYNC = 1;
    public static String DeviceOSversion = Build.VERSION.RELEASE;
    public static int PendingUpdates = 0;
    public static int PendingUpdatesHP = 0;

    public static boolean hasSyncControlDelegates() {
        return (mlstSyncControlDelegates != null && mlstSyncControlDelegates.size() > 0);
    }

    public cSyncAdaptor(Context oContext, boolean autoInitialize) {
        super(oContext, autoInitialize);
        try {
            getDeviceId(oContext);
            getMobileAppVersion(oContext);
            mGetZIP_WorkingFolderPath(oContext);
            mGetCachedPendingUpdates_FolderPath(oContext);
            
            // The lists are static, so they are only created when no earlier instance or static
            // call has already created them.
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
    /**
     * The sync framework treats a sync as finished when this method returns, so the work runs on a
     * separate thread and this call waits below until mblnSyncIsRunning is cleared. Being
     * synchronized, a second call on the same instance waits for the first one to return.
     */
    @Override
    public synchronized void onPerformSync(final Account oUseAccount, final Bundle oUseExtras, final String strAuthority, final ContentProviderClient oProvider, final SyncResult oUseSyncResult) {

        try {
            // The framework reports a sync already in progress, so nothing is started and the
            // result is left untouched.
            if (oUseSyncResult.syncAlreadyInProgress) {
                return;
            }

            if (!mblnSyncIsRunning) {

                Thread oThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Checked again on the worker thread because another sync may have set
                            // the flag between the outer check and this thread starting.
                            if (!mblnSyncIsRunning) {
                                cSyncAdaptor.PerformSync_WithEvents(getContext(), oUseAccount, oUseExtras, oUseSyncResult);
                                // Runs only after PerformSync_WithEvents returns, so the period is
                                // adjusted once per completed attempt.
                                mBackOffSyncAdapterPeriod(oUseAccount);
                            }
                        } catch (Exception ex) {
                            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mCallRefresh from runnable", getContext(), ex);
                        }
                    }
                };
                oThread.start();

                moThreadingLock.lock();
                try {
                    // Loops rather than awaiting once, because a wake-up is only acted on when the
                    // flag is actually false. If the flag is already false here, this call returns
                    // at once without waiting.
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
        // Only raises the shared stop flag; the running sync must poll getSyncShouldStop to
        // actually stop.
        super.onSyncCanceled();
        mblnSyncShouldStop = true;
    }
    @Override
    public void onSyncCanceled(Thread thread) {
        // The base overload taking a Thread is only called on Honeycomb and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            super.onSyncCanceled(thread);
        }
        mblnSyncShouldStop = true;
    }
    /**
     * The stop request is cooperative: it sets the flag read by getSyncShouldStop and does not
     * interrupt or wait for the worker thread.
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
     * Queues a sync for the first gateway account only; if there are no such accounts nothing is
     * requested.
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

                                // Expedited and do-not-retry ask the framework to run the request
                                // soon and not to reschedule it if it fails.
                                oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);

                                // A manual request goes through the manual flag. Otherwise the
                                // request bypasses the user's sync settings and any backoff the
                                // framework has applied.
                                if (blnParentManual) {
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                } else {
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
                                    oSettingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, true);
                                }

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

                                // The request is queued before the logout below, so a force full
                                // sync is still asked for even though the user is then logged out.
                                ContentResolver.requestSync(arrAccounts[0], oParentContext.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oSettingsBundle);

                                // Log the user out if they're doing a force full sync
                                if (blnParentForceFullSync) {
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
            // Runs on the calling thread, not a new one, so the account lookup and the logout
            // happen before this method returns.
            oRunnable.run();
        }
        catch (Exception e) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "StartSyncImmediately - logout", oParentContext, e);
        }
    }
    /**
     * Adds a listener only once; registering the same listener again has no effect.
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

    public static void removeOnSyncEventListener(iSyncEventListener oListener) {
        if (mlstSyncEventListeners != null) {
            synchronized(mlstSyncEventListeners) {
                // Loops until every copy is gone, in case the list ever holds the same listener
                // more than once.
                while (mlstSyncEventListeners.contains(oListener)) {
                    mlstSyncEventListeners.remove(oListener);
                }
            }
        }
    }
    /**
     * Adds the delegate once, refreshes the adapter settings and starts the interval timer only
     * when keepBgSyncOn allows it. The notification and the OnClearFromRecentService start happen
     * only while no notification is shown, and any failure there is swallowed.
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
                // The application context is used when there is one, so the service is not started
                // from a short-lived context.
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
     * Returns true while logged in, and while logged out until the log-off event has been sent.
     * After that it follows the sync agent control value, on only when it is 1. Any exception
     * gives false.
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
    public static void unregisterSyncControlDelegate(iSyncControlDelegate oDelegate, final Context context) {
        if (mlstSyncControlDelegates != null) {
            synchronized(mlstSyncControlDelegates) {
                while (mlstSyncControlDelegates.contains(oDelegate)) {
                    mlstSyncControlDelegates.remove(oDelegate);
                }
            }
        }
        // Settings are refreshed before the empty check, so they already reflect the removal when
        // the timer is disposed.
        cSyncAdaptor.UpdateSyncAdapterSettings(context);
        if (mlstSyncControlDelegates == null) {
            mlstSyncControlDelegates = new ArrayList<>();
        }

        // The interval timer is disposed only when the last delegate has gone.
        if (mlstSyncControlDelegates.size() == 0)
        {
            ((cMyApp) context.getApplicationContext()).disposeSyncIntervalTimer();
        }
    }
    /**
     * Cached after the first successful lookup. If the package cannot be found, the SDK level as a
     * string stands in for the version, for example "21".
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
     * Cached after the first call. If the lookup fails, the epoch (Date(0)) is returned and kept,
     * so it is not retried.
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
     * Looked up again on each call while the cached value is null or empty.
     */
    public static String getDeviceId(Context oContext) {
        if (mstrDeviceId == null || mstrDeviceId.length() == 0) {
            mstrDeviceId = Settings.Secure.getString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return mstrDeviceId;
    }
    /**
     * True only when the ANDROID_ID matches one of the fixed IDs, ignoring case.
     */
    public static boolean getIsDebugDevice(Context oContext) {
        return (getDeviceId(oContext).equalsIgnoreCase("a6ab29e81a2748cd") || getDeviceId(oContext).equalsIgnoreCase("342a195eb2cd9d38") || getDeviceId(oContext).equalsIgnoreCase("3b10759e4358b0b3"));
    }
    /**
     * A stored value of 0, or no stored value, means no sync has been recorded, and null is
     * returned. A real date is then cached in memory.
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
    public static void setLastSyncDate(Context oContext, Date dtmDate) {
        // Preferences are written only when the date differs from the cached one, which saves a
        // disk commit on repeated calls with the same date.
        if (mdtmLastSyncDate == null || !dtmDate.equals(mdtmLastSyncDate)) {
            mdtmLastSyncDate = dtmDate;
            SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
            oPrefsEditor.putLong(kPREFS_KEY_LAST_SYNC_DATE, dtmDate.getTime());
            // commit writes synchronously, so the date is on disk before this returns.
            oPrefsEditor.commit();
        }
    }
    public static String getRebuildSyncID(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getString(kPREFS_KEY_REBUILD_SYNC_ID, null);
    }
    public static void setRebuildSyncID(Context oContext, String strSyncID) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        // A null or empty ID removes the key, so getRebuildSyncID then returns null.
        if (TextUtils.isEmpty(strSyncID)) {
            oPrefsEditor.remove(kPREFS_KEY_REBUILD_SYNC_ID);
        } else {
            oPrefsEditor.putString(kPREFS_KEY_REBUILD_SYNC_ID, strSyncID);
        }
        oPrefsEditor.commit();
    }

    public static int getRebuildSyncCount(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getInt(kPREFS_KEY_REBUILD_SYNC_COUNT, 0);
    }
    public static void setRebuildSyncCount(Context oContext, int intCount) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        // Zero or a negative count removes the key, and getRebuildSyncCount then reads 0.
        if (intCount <= 0) {
            oPrefsEditor.remove(kPREFS_KEY_REBUILD_SYNC_COUNT);
        } else {
            oPrefsEditor.putInt(kPREFS_KEY_REBUILD_SYNC_COUNT, intCount);
        }
        oPrefsEditor.commit();
    }
    public static String getCurrentSyncID(Context oContext) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        return oPrefs.getString(kPREFS_KEY_CURRENT_SYNC_ID, null);
    }
    public static void setCurrentSyncID(Context oContext, String strSyncID) {
        SharedPreferences oPrefs = oContext.getSharedPreferences(kPREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
        // A null or empty ID removes the key, so getCurrentSyncID then returns null.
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
     * The shown flag is only cleared when the notification manager is available, so a later call
     * can still show the notification again.
     */
    public static void HideNotification(Context context){
        NotificationManager oNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (oNotificationManager != null) {
            oNotificationManager.cancel(kNOTIFCATION_KEY_SYNC);
            mblnNotificationShown = false;
        }
    }

    public static void showCloudNotificationFromApp(final Context context) throws Exception
    {
        // Nothing is refreshed while a sync is running.
        if (!mblnSyncIsRunning) {
            if (mblnNotificationShown)
            {
                // Skip the refresh when the shown icon already matches the high-priority alert state
                if ((mintNotificationIcon == R.drawable.ic_cloud_off_white_24dp ||
                     mintNotificationIcon == R.drawable.ic_cloud_done_white_24dp ||
                        mintNotificationIcon == R.drawable.ic_notification_hp)){
                    // An icon counts as matching when "is high priority" agrees with the current
                    // high-priority task alert. For example, with the done icon shown and no
                    // alert, the refresh is skipped.
                    boolean isHighPriorityIcon = mintNotificationIcon == R.drawable.ic_notification_hp;
                    if(isHighPriorityIcon == cApplicationData.sharedApplicationData(context).getIsHighPriorityTaskAlert(context)){
                        return;
                    }
                }
            }
            // The offline state passed on is the opposite of the connectivity check, with -1 as
            // the message id.
            boolean hasInternetAccess = cHTTPHelper.checkConnectivity(context);
            int msgId = -1;
            showCloudNotificationFromApp(context, !hasInternetAccess, msgId);
        }
    }
}
