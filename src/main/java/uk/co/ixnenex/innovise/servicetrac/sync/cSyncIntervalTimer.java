/*
 * Runs a daemon timer, one per application object, that checks the sync intervals from
 * cSyncAgentSettings on every tick and starts a sync through cSyncAdaptor when any has elapsed.
 * SharedInstance creates the timer and stores it on cMyApp. The schedule starts only when the
 * period is positive and background sync is on. A tick that finds nothing due may send a logout
 * record and then shows the cloud notification, and Dispose stops the adaptor and cancels the
 * timer.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.cMyApp;
import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.sdk.cHTTPHelper;

public class cSyncIntervalTimer
{
	/**
	 * Set only when the schedule starts and cleared by Dispose; each check returns early while it
	 * is null.
	 */
	private cMyApp moApplicationContext;
	private boolean mblnIsDisposed = false;
	
	private static final String TAG = "IntervalTimer";
	
	private Timer moTimer;
	private TimerTask moTimerTask;
	
	/**
	 * The tick period is read once, at construction. Zero or less leaves the timer unscheduled.
	 */
	int mintBgTimerIntervalSecs;
	private boolean mblnIsBusy;
	
	public int getBgTimerIntervalSecs()
	{
		return this.mintBgTimerIntervalSecs;
	}
	
	public boolean getIsBusy()
	{
		return this.mblnIsBusy;
	}
	
	private cSyncIntervalTimer(final cMyApp oApplicationContext)
	{
		super();

		moTimer = new Timer("Innovise Servicetrac Sync Interval Timer", true);
		
		moTimerTask = new TimerTask(){

			@Override
			public void run() {
				
				try
				{
					// Exceptions here are swallowed, so the tick still goes on to the interval
					// check.
					if ( cSyncAdaptor.keepBgSyncOn(oApplicationContext) == false )
					{
						if ( oApplicationContext.getSyncIntervalTimer(false) != null )
						{
							// Only the stored reference is cleared, and this tick returns without
							// checking intervals.
							oApplicationContext.setSyncIntervalTimer(null);
							return;
						}
					}
				}
				catch(Exception oException)
				{
				}
				
				mCheckSyncInterval();
			}
			
		};
		mblnIsBusy = false;
		
		this.mintBgTimerIntervalSecs = cSyncAgentSettings.getBgTimerIntervalSecs(oApplicationContext);
		
		if ( this.mintBgTimerIntervalSecs > 0 && cSyncAdaptor.keepBgSyncOn(oApplicationContext) )
		{			
			this.moApplicationContext = oApplicationContext;
		
			// Example: 60 seconds gives 60000 ms. The first run comes 5000 ms after construction,
			// then repeats at that fixed rate.
			long lngMilliseconds = this.mintBgTimerIntervalSecs * 1000;
			
			moTimer.scheduleAtFixedRate(moTimerTask, 5000, lngMilliseconds);
		}
	}
	
	public static cSyncIntervalTimer SharedInstance(Context oContext)
	{
		return SharedInstance( (cMyApp)oContext.getApplicationContext() );
	}
	
	public static cSyncIntervalTimer SharedInstance(cMyApp oApplicationContext)
	{
		// Locking on the application object keeps two callers from each building a timer.
		synchronized (oApplicationContext)
		{
			cSyncIntervalTimer oTimer = oApplicationContext.getSyncIntervalTimer(false);
			if ( oTimer == null )
			{
				oTimer = new cSyncIntervalTimer(oApplicationContext);
				oApplicationContext.setSyncIntervalTimer(oTimer);
			}
			
			return oTimer;
		}
	}
	
	public boolean IsDisposed() { return this.mblnIsDisposed; }
	
	public void Dispose()
	{
		// Do not dispose the Application Context
		this.moApplicationContext = null;
		// The flag makes repeated calls harmless. The context is cleared on every call, so later
		// ticks return at their first check.
		if ( this.mblnIsDisposed == false )
		{
			this.mCancel();
			this.mblnIsDisposed = true;
		}
	}
	
	private void mCancel()
	{
		try
		{
			// Each step has its own catch, and the finally blocks make the timer cancel and the
			// field clearing run even if earlier steps throw.
			try
			{
				cSyncAdaptor.stop();
			}
			catch(Exception oException)
			{					
			}
			
			try
			{
				this.moTimerTask.cancel();
			}
			catch(Exception oException)
			{}
			finally
			{
				try
				{
					this.moTimer.cancel();
				}
				catch(Exception oException)
				{}
			}
		}
		finally
		{
			this.moTimer = null;
			this.moTimerTask = null;
		}
	}
	
	
	private void mCheckSyncInterval()
	{
		try
		{
			this.mblnIsBusy = true;
			
			if ( this.moApplicationContext == null )
				return;
	
			// Skips the tick while a sync is running or when no sync control delegate is
			// registered.
			if ( cSyncAdaptor.getIsSyncRunning() )
				return;
			
			if ( cSyncAdaptor.hasSyncControlDelegates() == false )
				return;
			
			cSyncInterval[] oItems = cSyncAgentSettings.getSyncIntervals(this.moApplicationContext);
			boolean blnIsTimeToSync = false;
			for (cSyncInterval oInterval : oItems)
			{
				if (oInterval.HasIntervalElapsed())
					blnIsTimeToSync = true;
			}
			
			if ( blnIsTimeToSync )
			{
				// Don't start a sync if the FFS is running.
				if ( cApplicationData.getIsFfsInitiating() && blnIsTimeToSync )
					blnIsTimeToSync = false;
			}
	
			if ( blnIsTimeToSync )
				this.mPerformSync();
			else
			{
				boolean blnSentLogOut = false;
	
				if ( cApplicationData.getIsLogOffEventSent() == true )
				{
					// This only happens when the user has chosen to log off.
					// Then we fall through so that the background notification
					// can be shown.
				}
				else
				{
				
					// The logout record is sent on its own thread, so the network call does not
					// hold up the timer thread. Any failure there is ignored.
					if ( cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this.moApplicationContext) )
					{
						if ( cHTTPHelper.checkConnectivity( this.moApplicationContext ) )
						{
							final Context appCon = this.moApplicationContext;
							Thread oThread = new Thread(new Runnable(){
								public void run()
								{
									try
									{
										cLoginLog.SendLoginToCRM(appCon, cLoginLog.eActionTypeEnumerator.LOGOUT);
									}
									catch(Exception oException)
									{}
								}
							});
							oThread.start();
							blnSentLogOut = true;
						}
					}
				}
	
				// The notification overload chosen depends on whether a logout was sent during
				// this tick.
				if ( blnSentLogOut )
				{
					cSyncAdaptor.showCloudNotificationFromApp(this.moApplicationContext, false, -1);
				}
				else
				{
					cSyncAdaptor.showCloudNotificationFromApp(this.moApplicationContext);
				}
			}
		}
		catch (Exception oException)
		{
			// Exceptions are logged rather than thrown, because an exception escaping a TimerTask
			// would end the timer thread.
			cApplicationData.LogExceptionInGoogleAnalytics(this.moApplicationContext, oException);
		}
		finally
		{
			this.mblnIsBusy = false;
		}
	}

	private void mPerformSync()
	{
		// Don't start the sync interval if another sync is in progress already.
		if ( cSyncAdaptor.getIsSyncRunning() )
			return;
		
		cMyApp oContext = this.moApplicationContext;
		
		if ( oContext == null )
			return;
		
		if ( cHTTPHelper.checkConnectivity( oContext ) == false )
			return;
		
		// Lookup the right account
		AccountManager oAccountManager = AccountManager.get(this.moApplicationContext);
		// Only the first account of the gateway type is synced, with an empty Bundle and a fresh
		// SyncResult.
		Account[] oAccounts = oAccountManager.getAccountsByType(this.moApplicationContext.getString(R.string.ACCOUNT_TYPE_GATEWAY));
		if ( oAccounts != null && oAccounts.length > 0 )
		{
			Account oAccount = oAccounts[0];

			Bundle oBundle = new Bundle();
			SyncResult oResult = new SyncResult();
			
			cSyncAdaptor.PerformSync_WithEvents(this.moApplicationContext, oAccount, oBundle, oResult);
		}
	}
}
