package uk.co.ixnenex.innovise.servicetrac.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;
import uk.co.ixnenex.sdk.io.cFile;

public class cSyncAdaptor extends AbstractThreadedSyncAdapter {

    //have the list of delegates and the list of sync event listeners as static, so they
    //are shared by the whole sync process.
    private static ArrayList<iSyncControlDelegate> mlstSyncControlDelegates;
    private static ArrayList<iSyncEventListener> mlstSyncEventListeners;

    //static accessor for the sync status.
    private static boolean mblnSyncShouldStop = false;
    private static boolean mblnSyncIsApplyingUpdates = false;
    private static boolean mblnSyncIsApplyingUpdatesHP = false;
    //static counter that shows the number of sync download items waiting to be applied.
    //this is managed by the sync download package apply operation.
    public static int PendingUpdates = 0;
    public static int PendingUpdatesHP = 0;

    //for sync interval one, check if the interval duration has elapsed since the last
    //manual sync. if it has then the user has to do manual syncing.
    private static boolean CheckIfManualSyncNeededForIntervalOne(Context oContext, cSyncInterval oNextSyncInterval) {
        Date dtLast = cSyncAgentSettings.getLastManualSync(oContext);
        Date dtNow = new Date();

        boolean blnManualRequired = false;
        try {
            if (oNextSyncInterval.SyncIntervalId == 1) {
                if (dtLast != null) {
                    // Only last-sync times at or after the server minimum date and before now are
                    // checked; anything else, including a null, leaves manual sync not required.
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
                                    // For example, last manual sync 10:00 with Duration 30 gives a
                                    // next sync of 10:30; at 10:31 a manual sync is required.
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
        // Any exception leaves the result false, so a failure here never forces manual syncing.
        return blnManualRequired;
    }


    private static void CreateNotificationChannel(Context oContext, NotificationManager oNotifyManager, String CHANNEL_ID) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String name = oContext.getString(R.string.notification_title);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // Android versions above P use default importance and O to P use low, so the notification
        // is less intrusive on older versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

        if (oNotifyManager != null) {
            // The lookup is done by the display name while the channel is created under
            // CHANNEL_ID, so the existence check and the created channel use different keys.
            if (oNotifyManager.getNotificationChannel(name) == null) {
                oNotifyManager.createNotificationChannel(mChannel);
            }
        }

    }

    private static void mNotificationSyncFailed(Context oContext, NotificationCompat.Builder oNotificationBuilder, NotificationManager oNotificationManager) {
        //sync failed - tell user
        int iSyncFailCount = cApplicationData.getSyncFailCount(oContext);

        iSyncFailCount = iSyncFailCount + 1;

        //store the current count
        cApplicationData.setSyncFailCount(oContext, iSyncFailCount);

        // From the second consecutive failure on, the message shows the count and the minutes
        // since the stored failure time.
        if (iSyncFailCount > 1) {

            Date dtLastDriven = cApplicationData.getSyncFailTime(oContext);
            Date dtCurrentDate = new Date();

            // The stored time is earlier than now, so this difference and the minutes come out
            // negative or zero; for example, 5 minutes ago gives -5.
            long diff = dtLastDriven.getTime() - dtCurrentDate.getTime(); //in ms
            long minutes = diff / (60 * 1000);//in minutes

            mNotification(oContext, 0, 0, true, String.format(oContext.getString(R.string.notification_sync_failed_x_times), String.valueOf(iSyncFailCount), String.valueOf(minutes)), oNotificationBuilder, oNotificationManager, R.drawable.ic_cloud_off_white_24dp, true);
        } else {
            mNotification(oContext, 0, 0, true, R.string.notification_sync_failed, oNotificationBuilder, oNotificationManager, R.drawable.ic_cloud_off_white_24dp, true);
        }

    }

    /**
     * Returns false as soon as any delegate refuses; a delegate that throws is logged and skipped,
     * and the previous answer is kept.
     */
    private static boolean mIsAllowedToApplyUpdates(Context oContext) throws Exception {

        boolean blnIsAllowedToApplyUpdates = true;

        // The list is created on first use so that the synchronized block below always has an
        // object to lock on.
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


    private static void mApplyUpdates(boolean blnManual, SyncResult syncResult, cSyncUpdateResult oSyncUpdateResult, Context oContext) throws Exception {

        //get a list of all files in the sync directory - they should contain sync items
        File oDirectory = new File(mGetCachedPendingUpdates_FolderPath(oContext));
        File[] files = oDirectory.listFiles();

        // With no files there is nothing to apply, so both counters are reset and no events are
        // sent.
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

                    // Manual syncs skip the delegates, but the open-session check below still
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

                    // Despite the name, this is true only while applying is still allowed. When
                    // false, ProcessSyncDownloads is asked to apply only part of the items, and
                    // what it returns is written back to the file below.
                    boolean blnHighPriority = !blnNotApplied;

                    try {
                        // The flags are set before any listener is called so the status reads as
                        // applying while the start events run. The finally block always clears
                        // them.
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
                                    // Listeners are passed the inverse of the high-priority flag,
                                    // which is true when only part of the file may be applied.
                                    oSyncEventListener.onApplyUpdatesStart(!blnHighPriority);
                                } catch (Exception oEx2) {
                                    cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "onApplyUpdatesStart error in listener", oContext, oEx2);
                                }
                            }
                        }

                        //create a json array and attempt to populate it from the file contents
                        JSONArray oJsonArray;
                        try {
                            // If the file cannot be read or parsed, the exception still leaves
                            // through the outer finally, so the completion events fire and the
                            // remaining files stay for a later pass.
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
                            // The counter is clamped at zero because it can lag behind the files
                            // on disk; 3 pending minus 5 items read gives 0, not -2.
                            if (PendingUpdates < 0) {
                                PendingUpdates = 0;
                            }

                            oJsonArray = cDatabaseManager.getInstance().ProcessSyncDownloads(oJsonArray, syncResult, oSyncUpdateResult, oContext, blnHighPriority);

                            if (mblnSyncShouldStop == true) {
                                // Returning here skips the HP pending update and the final file
                                // recount, but the finally blocks still clear the applying flags
                                // and send the completion events.
                                return;
                            }
                        }
                        //write the unapplied items back to the current file
                        if (!blnHighPriority && (oJsonArray.length() > 0)) {//add pending updates
                            // The returned array holds the items that were not applied, so they
                            // are counted as pending again. The file was deleted above, so this
                            // write recreates it with only the leftovers.
                            PendingUpdates = PendingUpdates + oJsonArray.length();
                            cFile.writeStringToFile(oJsonArray.toString(), file);
                        }
                    } finally {

                        mblnSyncIsApplyingUpdates = false;
                        mblnSyncIsApplyingUpdatesHP = false;
                    }
                }

                // The high-priority count comes from the update result, not from counting files.
                PendingUpdatesHP = oSyncUpdateResult.HPPending;
            } finally {

                // Listeners receive onApplyUpdatesComplete only if they also received
                // onApplyUpdatesStart, even when applying stopped early or threw.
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
                // The directory is listed again because files were deleted and rewritten during
                // the pass. An empty folder means the counter has drifted and is reset.
                File[] remainingFiles = oDirectory.listFiles();
                if ((remainingFiles == null) || (remainingFiles.length == 0)) {
                    PendingUpdates = 0;
                }
            }
        }

    }

}
