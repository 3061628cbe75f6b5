package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.SyncResult;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.aFrmLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.database.aDatabaseTable;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;
import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.database.cMobiledevice;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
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
import uk.co.ixnenex.sdk.cHTTPHelper;
import uk.co.ixnenex.sdk.io.cFile;

/**
 *
 * An implementation of AbstractThreadedSyncAdapter
 *
 */
public class cSyncAdaptor extends AbstractThreadedSyncAdapter {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Sync Event Listeners
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static ArrayList<iSyncControlDelegate> mlstSyncControlDelegates;
    private static ArrayList<iSyncEventListener> mlstSyncEventListeners;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Sync State
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean mblnSyncShouldStop = false;
    private static boolean mblnSyncIsForceFull = false;
    private static boolean mblnSyncIsApplyingUpdates = false;
    private static boolean mblnSyncIsApplyingUpdatesHP = false;
    private static eExecutionStatus menumExecutionStatus = eExecutionStatus.READY;
    private static int mintNotificationIcon = 0;
    public static int PendingUpdates = 0;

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
            // Every stop check lets a forced full sync run to completion; only ordinary syncs
            // honour a stop request.
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            //check if this is a manual sync
            result.IsManual = extras.getBoolean("force", false);
            result.IsUploadOnly = extras.getBoolean("upload", false);
            if (mblnSyncIsForceFull) {
                // A forced full sync logs the user out first because the local database will be
                // replaced.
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
            String authPassword = accountManager.getPassword(account);
            String strToken = accountManager.blockingGetAuthToken(account, appContext.getString(R.string.AUTH_TOKEN_TYPE_URL), true);
            strAuthToken = strToken;
            //check if we should be stopping
            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                return result;
            }
            //Refresh the server time
            cServerTime serverTime = new cServerTime(syncResult);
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
            // Whether a local database exists decides if there is anything to upload and whether
            // the download must be a first sync.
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
                    // A stored rebuild ID that does not match the current upload ID is stale and
                    // is discarded, so only the in-progress upload can be rebuilt.
                    if (!TextUtils.isEmpty(strDoUploadString) && !TextUtils.isEmpty(strRebuildUploadString)) {
                        if (!strDoUploadString.equalsIgnoreCase(strRebuildUploadString)) {
                            setRebuildSyncID(appContext, null);
                            strRebuildUploadString = null;
                        }
                    }
                    if (!TextUtils.isEmpty(strRebuildUploadString)) {
                        // After 50 rebuild attempts of the same upload, the queue is reset to
                        // not-uploaded and all upload IDs and the counter are cleared, so the next
                        // pass starts a fresh upload instead of retrying forever.
                        if (getRebuildSyncCount(appContext) >= 50) {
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

                    // The loop runs while an unfinished upload ID is held, a rebuild ID is
                    // pending, or the operation queue still has work, so each pass uploads one
                    // batch and returns here until the queue is empty.
                    while (!TextUtils.isEmpty(strDoUploadString) || !TextUtils.isEmpty(strRebuildUploadString) || cDatabaseManager.getInstance().CheckForUploads(appContext, false)) {
                        //request the upload
                        if (TextUtils.isEmpty(strDoUploadString) || !TextUtils.isEmpty(strRebuildUploadString)) {
                            mNotification(appContext, 200, 30, false, R.string.notification_preparing_upload, mBuilder, mNotifyManager);
                            // When an upload ID already exists and there is queued work, the ZIP
                            // is rebuilt for that same ID; otherwise a fresh ZIP is built and a
                            // new ID is taken from the server clock.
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
                            // The ID is persisted only when there is something queued, so a later
                            // run can resume or rebuild this exact upload after an interruption.
                            if (cDatabaseManager.getInstance().CheckForUploads(appContext, true)) {
                                setCurrentSyncID(appContext, strDoUploadString);
                            }
                            mNotification(appContext, 200, 40, false, R.string.notification_uploading_data, mBuilder, mNotifyManager);
                            //upload the file to the cloud from the database with a message
                            menumExecutionStatus = eExecutionStatus.UPLOADINGRESULTS;
                            cSyncUpload checkUpload = new cSyncUpload(syncResult, strDoUploadString);
                            boolean blnWasUploaded = checkUpload.Send(strToken, appContext, mGetZIP_WorkingFolderPath(appContext), mBuilder, mNotifyManager);
                            if (!blnWasUploaded) {
                                if (!cHTTPHelper.checkConnectivity(appContext)) {
                                    mNotification(appContext, 200, 40, false, R.string.error_no_internet_connection, mBuilder, mNotifyManager, R.drawable.ic_cloud_off_white_24dp);
                                } else {
                                    mNotification(appContext, 200, 40, false, R.string.notification_sync_failed, mBuilder, mNotifyManager, R.drawable.ic_cloud_off_white_24dp);
                                }
                                // A failed send pauses 30 seconds before the status poll, giving
                                // the connection time to recover; the loop still continues to
                                // polling with the same ID.
                                Thread.sleep(30000);
                            }
                            //check if we should be stopping
                            if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                                return result;
                            }
                            // The rebuild counter grows only when this pass was a rebuild; a
                            // normal upload resets it to 0, so the 50-attempt limit counts
                            // consecutive rebuilds.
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
                        // Polling continues until the server reports DONE; on newer web services
                        // an UNZIPING status is treated as accepted because the server finishes it
                        // on its own.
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
                            // An UNKNOWN or EXPIRED status means the server lost this upload, so
                            // the ID is saved as a rebuild ID and the next sync resends the same
                            // batch rather than dropping it.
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
                        result.DidUpload = true;
                        // The local queue is deleted only after the server confirms the upload, so
                        // a failure at any earlier step leaves the operations queued for retry.
                        cDatabaseManager.getInstance().DeleteOperationQueue(appContext);
                        strDoUploadString = null;
                        setCurrentSyncID(appContext, null);
                        //check if we should be stopping
                        if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                            return result;
                        }
                    }
                    // Cached attachments are wiped and the folder recreated only when no session
                    // is open, since an open session may still be using them; disk errors are
                    // logged and do not fail the sync.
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
                // An unregistered device with a local database only downloads when the user asked
                // for the sync manually.
                if (blnExists && !cDatabaseManager.getDeviceRegistered(appContext) && !result.IsManual) {
                    blnShouldDownload = false;
                }
                //check if should be gunning for a full database download
                cSyncInterval waitingInterval = null;
                boolean blnIsFullSync = false;
                // A due full sync is pursued only when updates may be applied now; otherwise the
                // run behaves as an ordinary sync.
                if (!result.IsForceFullSync && cSyncAgentSettings.getFullSyncDue(appContext)) {
                    blnIsFullSync = mIsAllowedToApplyUpdates(appContext);
                }
                //check there isn't an excessive amount of pending updates downloaded
                if (!blnIsFullSync && !result.IsForceFullSync) {
                    File[] fleDownloadedUpdates = pendingUpdateCachePath.listFiles();
                    // More than 50 cached update files pause further downloading until they have
                    // been applied, bounding the backlog on disk.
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
                    // Among elapsed intervals the longest duration wins; on a tie the one updated
                    // least recently is chosen.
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
                    // With no elapsed interval an ordinary sync skips downloading, while a manual
                    // or full sync picks the first positive interval that needs a manual sync,
                    // else the one updated least recently.
                    if (blnHasValidInterval) {
                        if (waitingInterval == null) {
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
                int intDownloadConvertToProgress = 80;
                if (blnShouldDownload) {
                    menumExecutionStatus = eExecutionStatus.REQUESTDOWNLOADS;
                    mNotification(appContext, 200, 70, false, R.string.notification_starting_download, mBuilder, mNotifyManager, R.drawable.stat_sys_download);
                    cSync synchronize = new cSync(syncResult);
                    // A missing local database, a forced full sync or a due full sync makes the
                    // server treat this as a first sync.
                    synchronize.IsFirstSync = (!blnExists || result.IsForceFullSync || blnIsFullSync);
                    synchronize.SyncInterval = waitingInterval;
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
                        // Any status other than still polling or ready to download is treated as a
                        // failed sync and counted as a parse exception.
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
                        while (!mblnSyncShouldStop && syncResults.HasMoreResults()) {
                            // Progress rises by 10 per step and is capped at 190 so the
                            // notification bar never reaches its maximum of 200 before the sync
                            // ends.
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
                                // A batch holding only this device's own record is applied
                                // immediately; every other batch is cached to disk for later
                                // application.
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
                            // Any delegate may veto applying the downloaded updates; the first
                            // veto ends the check and the user is told updates are waiting.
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
                        // A full database is installed when forced, or when updates may be applied
                        // and this is a first sync or something was just uploaded.
                        boolean blnFullDb = result.IsForceFullSync || (mIsAllowedToApplyUpdates(appContext) && (synchronize.IsFirstSync || result.DidUpload));
                        if (blnFullDb) {
                            result.FullDB = true;
                            //write the file to a local file
                            File fleFile = null;
                            try {
                                mNotification(appContext, 200, 90, false, R.string.notification_downloading_sync_data, mBuilder, mNotifyManager);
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
                                // Permission is checked again after the long download because the
                                // user may have started work in the meantime.
                                if (!result.IsForceFullSync) {
                                    blnFullDb = mIsAllowedToApplyUpdates(appContext);
                                }
                                if (blnFullDb) {
                                    try {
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
                                        // These flags are raised for the whole database swap and
                                        // are cleared by both finally blocks, so they never stay
                                        // set after a failure.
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
                                mblnSyncIsApplyingUpdates = false;
                                mblnSyncIsApplyingUpdatesHP = false;
                                //delete local file
                                if (fleFile != null && fleFile.exists()) {
                                    cFile.deleteRecursive(fleFile);
                                }
                            }
                            if (blnFullDb) {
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
                        // A full database that was downloaded but not installed marks a full sync
                        // as due, so the next run fetches it again.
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
                    int intTotalBefore = result.Total();
                    mApplyUpdates(false, syncResult, result, appContext);
                    cSyncAgentSettings.setSyncIntervalDBUpdateDone(waitingInterval, appContext);
                    if (mblnSyncShouldStop && !mblnSyncIsForceFull) {
                        return result;
                    }
                    cSyncAgentSettings.LoadConfigValuesFromDatabase(appContext);
                    int intProgress = intDownloadConvertToProgress + 10;
                    // The applying-updates progress is capped at 190 for the same reason as the
                    // download steps.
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
                        // The location wait is the configured number of seconds in milliseconds,
                        // with at least 1000 ms, checked every 100 ms; e.g. 5 seconds gives up to
                        // 50 checks.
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
            if (cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(appContext)) {
                cLoginLog.SendCacheToCRM(strToken, appContext);
            }
            cDatabaseManager.getInstance().CheckForHPTasks(appContext, result.hasHighPriority(), false);
            // Reaching this point counts as a successful sync, so the failure count is reset.
            cApplicationData.setSyncFailCount(appContext, 0);
            result.Success = true;
            return result;
        } catch (Exception e) {
            // Any exception falls through to the failure path below: the status becomes UNKNOWN
            // and a failed-sync notification is shown.
            handleException(appContext, strAuthToken, e, syncResult);
        }
        menumExecutionStatus = eExecutionStatus.UNKNOWN;
        mNotificationSyncFailed(appContext, mBuilder, mNotifyManager);
        return result;
    }
}
