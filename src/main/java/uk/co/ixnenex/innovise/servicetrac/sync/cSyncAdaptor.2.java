package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.sdk.cEigoLogger;

public class cSyncAdaptor extends AbstractThreadedSyncAdapter {
	
	private static ArrayList<iSyncControlDelegate> mlstSyncControlDelegates;
	private static ArrayList<iSyncEventListener> mlstSyncEventListeners;

	//manage event lock and pause conditions
	private final static ReentrantLock moThreadingLock = new ReentrantLock();
	// Condition to wait on
	private final static Condition moThreadingLockCondition = moThreadingLock.newCondition();
	private static boolean mblnSyncShouldStop = false;
	private static boolean mblnSyncIsRunning = false;
	private static boolean mblnNotificationShown = false;
	private static int mintNotificationIcon = 0;


	private static String mstrCachedPendingUpdates_FolderPath;
	private static String mstrZIP_WorkingFolderPath;

	public static void showCloudNotificationFromApp(Context oContext, boolean blnWithX, int intMessageStringResource){
		try {
			// The app-side notification is skipped while a sync is running, because the sync owns
			// notification id 1 and updates it with progress.
			if(!mblnSyncIsRunning){
				NotificationManager oNotifyManager
						= (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);
				String strChannelId = oContext.getString(R.string.notification_title);
				CreateNotificationChannel(oContext, oNotifyManager, strChannelId);
				//
				NotificationCompat.Builder oBuilder = new NotificationCompat.Builder(oContext, strChannelId);
				oBuilder.setContentTitle(oContext.getString(R.string.notification_title));
				// A negative resource id means no message is given. The ticker is left unset and
				// the content text becomes empty.
				if(intMessageStringResource > -1){
					oBuilder.setTicker(oContext.getString(intMessageStringResource));
				}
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
					synchronized (moThreadingLock){
						if(oNotifyManager != null){
							// All notifications here share id 1, so each call replaces the
							// previous one instead of stacking.
							oNotifyManager.notify(1, oBuilder.build());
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

	public static cSyncUpdateResult applyUpdates(Context oContext) throws Exception {
		cSyncUpdateResult oResult = new cSyncUpdateResult();
		oResult.IsManual = true;
		// If mApplyUpdates throws, the exception propagates and Success is never set.
		mApplyUpdates(true, null, oResult, oContext);
		oResult.Success = true;
		return oResult;
	}

	public static synchronized void PerformSync_WithEvents(Context oContext, Account oAccount, Bundle extras
			, SyncResult oSyncResult){
		// The whole sync runs while holding this lock, so a second caller blocks here until the
		// first finishes. The method is also static synchronized, which serialises callers on the
		// class monitor as well.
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
				// Listener calls run under the list's monitor. Each call has its own try, so one
				// failing listener does not stop the others or the sync.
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
				// This is cleared before onSyncComplete so that listeners reacting to completion,
				// such as showCloudNotificationFromApp, are no longer suppressed by the running
				// flag.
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
				// This resets the flag even if mPerformSync throws, so later notifications from
				// the app are not blocked for good.
				mblnSyncIsRunning = false;
			}
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "PerformSync_WithEvents", oContext, ex);
		} finally {
			try {
				// signalAll must be called while the lock is held, so it comes before unlock().
				// Waiters on the condition are released only after the running flag is already
				// false.
				moThreadingLockCondition.signalAll();
			} catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics("cSyncAdaptor", "PerformSync_WithEvents - signalAll", oContext, ex);
			}
			moThreadingLock.unlock();
		}
	}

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
						// Only the last registered periodic sync is compared.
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

	private static String mGetCachedPendingUpdates_FolderPath(Context oContext) throws Exception {
		// The path is computed once and cached for the life of the process. The folder itself is
		// recreated on each call if it was deleted.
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
	
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager){
		mNotification(oContext, intMax, intProgress, blnIndeterminate, intMessage
				, oBuilder, oNotifyManager, -1);
	}
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager, int intDrawableResId){
		mNotification(oContext, intMax, intProgress, blnIndeterminate, intMessage
				, oBuilder, oNotifyManager, intDrawableResId, false);
	}
	public static void Notification(Context oContext
			, int intMessage //string res id
			, NotificationCompat.Builder oBuilder
			, NotificationManager oNotifyManager
			, int intDrawableResId){
		// Progress text is shown only while a sync has not been asked to stop and at least one
		// control delegate is registered.
		if(!mblnSyncShouldStop && mlstSyncControlDelegates != null && mlstSyncControlDelegates.size() > 0){
			if(oBuilder != null && oNotifyManager != null) {
				//
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
					oBuilder.setOnlyAlertOnce(true); //Android 10+ only
				}
				//
				oBuilder.setContentText(oContext.getString(intMessage));
				// -1 means keep the builder's current icon, but -1 is still stored as the last
				// icon.
				if(intDrawableResId != -1){
					oBuilder.setSmallIcon(intDrawableResId);
				}
				oNotifyManager.notify(1, oBuilder.build());
				mblnNotificationShown = true;
				mintNotificationIcon = intDrawableResId;
			}
		}
	}
	private static void mNotification(Context oContext, int intMax, int intProgress, boolean blnIndeterminate, int intMessage
			, NotificationCompat.Builder oBuilder, NotificationManager oNotifyManager, int intDrawableResId, boolean blnAlwaysShow){
		//
		mNotification(oContext, intMax, intProgress, blnIndeterminate, oContext.getString(intMessage)
				, oBuilder, oNotifyManager, intDrawableResId, blnAlwaysShow);
	}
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
				// An indeterminate bar ignores max and progress, so both are passed as 0.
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
				oNotifyManager.notify(1, oBuilder.build());
				mblnNotificationShown = true;
				mintNotificationIcon = intDrawableResId;
			}
		}
	}
	//
	private static void mNotification_PRIORITY(NotificationCompat.Builder oBuilder) {
		if(oBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			oBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
		}
	}
	//
	private static void mNotification_CATEGORY(NotificationCompat.Builder oBuilder) {
		if(oBuilder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			oBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		}
	}

	//
	private static void mNotification_INTENT(Context oContext, NotificationCompat.Builder oBuilder) {
		Intent intent = new Intent(oContext, FrmLoginActivity.class);
		//Make a connection back to the current form if the context is one
		String className = oContext.getClass().toString();
		// The launch target switches to the context's own class only when the class string starts
		// with "frm". Otherwise it falls back to the login activity.
		if(className != null && className.toLowerCase().startsWith("frm")){
			intent = new Intent(oContext, oContext.getClass());
		}
		//
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with FLAG_IMMUTABLE means every call produces the same PendingIntent
		// slot, and the intent's extras cannot be changed by the receiver.
		PendingIntent pIntent = PendingIntent.getActivity(oContext, 0, intent
				, PendingIntent.FLAG_IMMUTABLE);
		oBuilder.setContentIntent(pIntent);
	}
	
	/**
	 * Each exception type increments a SyncResult counter, and the framework uses those counts to
	 * decide on retry and back-off. OperationCanceledException counts nothing.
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
				// When no periodic sync exists, this stays 0, so the period from settings is
				// registered without doubling.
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
					// This doubles the current period on each back-off. Example: 3600 becomes
					// 7200, then 14400.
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
}
