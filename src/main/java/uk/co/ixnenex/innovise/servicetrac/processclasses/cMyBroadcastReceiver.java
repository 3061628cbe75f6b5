/*
 * Restarts background syncing after the device boots. onReceive reacts only to BOOT_COMPLETED and
 * hands the work to an AsyncTask. The task looks up the first gateway account and, if automatic
 * sync is on for the app's content authority, reapplies the configured sync period and requests an
 * immediate sync unless one is already running.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class cMyBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "cMyBroadcastReceiver";
	
	@Override
	public void onReceive(Context oContext, Intent oIntent) {
	  try
	  {
		// Other actions are ignored, and the action is compared case-insensitively.
		if (oIntent.getAction() != null) {
			if (oIntent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
				cBackgroundWorker_AsyncTask oBackgroundWorker = new cBackgroundWorker_AsyncTask();
				oBackgroundWorker.execute(oContext);
			}
		}
	  }
	  catch (Exception ex) {
		  if (ex != null)
			  Log.isLoggable(TAG, Log.ERROR);
		  
		  ex.printStackTrace();
	  }  
	}
	
	
	private class cBackgroundWorker_AsyncTask extends AsyncTask<Context, Void, Boolean> {
		/**
		 * Returns false when no context is given or an exception is logged. It returns true
		 * otherwise, including when no account exists or automatic sync is off and nothing was
		 * changed.
		 */
		@Override
		protected Boolean doInBackground(Context... arrContext) {
			Boolean blnReturn = false;
			
			try {				
				if (arrContext == null || arrContext.length == 0 || arrContext[0] == null)
					return blnReturn;
				
				AccountManager oAccountManager = AccountManager.get(arrContext[0]);
				Account[] arrAccount = null;
				arrAccount = oAccountManager.getAccountsByType(arrContext[0].getString(R.string.ACCOUNT_TYPE_GATEWAY));
								
				if (arrAccount != null && arrAccount.length > 0) {
					// Only the first account of the gateway type is used.
					if (ContentResolver.getSyncAutomatically(arrAccount[0], arrContext[0].getString(R.string.CONTENT_AUTHORITY_SERVICETRAC))) {
						long longSyncPeriod = cSyncAgentSettings.getSyncPeriod(arrContext[0]);
						
						long longExistingPeriod = 0;
						// The last listed periodic sync's period stands for the current schedule.
						// When none is registered, the configured period is assumed, so no
						// periodic sync is added in that case.
						List<PeriodicSync> lstSyncs = ContentResolver.getPeriodicSyncs(arrAccount[0], arrContext[0].getString(R.string.CONTENT_AUTHORITY_SERVICETRAC));
						if (lstSyncs != null && lstSyncs.size() > 0)
							longExistingPeriod = lstSyncs.get(lstSyncs.size() - 1).period;
						else
							longExistingPeriod = longSyncPeriod;
						
						// Both values are in seconds: a configured 1800 against a registered 3600
						// differ, so the sync is re-added with 1800, while equal values leave the
						// schedule alone.
						if (longExistingPeriod != longSyncPeriod) {
							Bundle oBundle = new Bundle();
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
			
							ContentResolver.addPeriodicSync(arrAccount[0], arrContext[0].getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oBundle, longSyncPeriod);
						}
						
						// The one-off sync is marked expedited and manual and is not retried,
						// which asks for it to run ahead of the queue rather than wait for the
						// periodic schedule.
						if (!cSyncAdaptor.getIsSyncRunning()) {
							Bundle oBundle = new Bundle();
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
							oBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
						
							ContentResolver.requestSync(arrAccount[0], arrContext[0].getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), oBundle);		
						}
					}
				}
			
				blnReturn = true;
			}
			catch (Exception ex) {
				cApplicationData.LogExceptionInGoogleAnalytics(TAG, "cBackgroundWorker_AsyncTask.doInBackground", arrContext[0], ex);
			}
			
			return blnReturn;
		}
	}
}
