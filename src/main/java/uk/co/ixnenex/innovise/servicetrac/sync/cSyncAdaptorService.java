/*
 * Hands out the binder of a single cSyncAdaptor shared by all instances, created under a static
 * lock in onCreate, which must run before onBind. Between onCreate and onDestroy the service also
 * listens for account changes. Once no account of the gateway type remains, it stops the adaptor
 * and deletes the local database, reporting failures through cApplicationData rather than
 * throwing.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class cSyncAdaptorService extends Service implements OnAccountsUpdateListener
{
	private static final String TAG = "SyncService";

	private static final Object moSyncAdapterLock = new Object();
	private static cSyncAdaptor moSyncAdapter = null;

	public cSyncAdaptorService()
	{
		super();

		if ( Log.isLoggable(TAG, Log.VERBOSE) )
			Log.v(TAG, "Constructor");

		// Clears the shared adaptor, so the onCreate that follows builds a new one.
		moSyncAdapter = null;
	}
	@Override
	public void onCreate()
	{
		if ( Log.isLoggable(TAG, Log.VERBOSE) )
			Log.v(TAG, "onCreate");

        synchronized (moSyncAdapterLock)
        {
            if (moSyncAdapter == null) {
                moSyncAdapter = new cSyncAdaptor(getApplicationContext(), true);
            }
        }

		// A null handler delivers callbacks on the main thread, and false means there is no
		// immediate call with the current accounts.
		AccountManager.get(getApplicationContext()).addOnAccountsUpdatedListener(this, null, false);

	}
	@Override
	public IBinder onBind(Intent intent)
	{
		if ( Log.isLoggable(TAG, Log.VERBOSE) )
			Log.v(TAG, "onBind");

		return moSyncAdapter.getSyncAdapterBinder();
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AccountManager.get(getApplicationContext()).removeOnAccountsUpdatedListener(this);
    }

	@Override
	public void onAccountsUpdated(final Account[] arrAccounts)
	{
		// Look if this application still has a Account.
		// If no gateway Account is left,
		// then delete the database.

		try
		{
			if ( arrAccounts == null )
				return;

			boolean blnFound = false;
			for (Account oAccount : arrAccounts)
			{
				// The match ignores case, and one gateway account anywhere in the array is enough
				// to keep the database.
				if ( oAccount.type.equalsIgnoreCase( getString(R.string.ACCOUNT_TYPE_GATEWAY) ) )
					blnFound = true;
			}

			if ( blnFound == false )
			{
				cSyncAdaptor.stop();
                cDatabaseManager.getInstance().Delete(getApplicationContext());
			}
		}
		catch (Exception oException)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onAccountsUpdated - delete", getApplicationContext(), oException);
		}
	}
}
