/*
 * Watches for the app task being removed from recents. On removal it logs the user out to the CRM
 * when logged in, hides the sync notification when the sync agent control value is 0, and then
 * stops itself. onDestroy repeats the notification step, and every failure is swallowed.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import uk.co.ixnenex.innovise.servicetrac.database.cLoginLog;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class OnClearFromRecentService extends Service {
    private static final String TAG = "OnClearFromRecentService";
    public OnClearFromRecentService() {
        super();
    }
    @Override
    public void onDestroy() {
        try {
            if (cSyncAgentSettings.getSyncAgentControlValue(this) == 0) {
                cSyncAdaptor.HideNotification(this);
            }
        } catch (Exception ex){}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public cApplicationData getApplicationData() throws Exception {
        return cApplicationData.sharedApplicationData(getApplicationContext());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (getApplicationData().getIsLoggedIn() && cSyncAgentSettings.isWebserviceVersion_15_02_orAbove(this)) {
                final Context oFContext = this;
                // The logout call runs on its own thread and is not joined; the one-second sleep
                // below gives it time to run before the service stops.
                Thread thdLogout = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cLoginLog.SendLoginToCRM(oFContext, cLoginLog.eActionTypeEnumerator.LOGOUT);
                        }catch (Exception ex){}
                    }
                });
                thdLogout.start();
                Thread.sleep(1000);
            }
        } catch (Exception ex){}
        try {
            if (cSyncAgentSettings.getSyncAgentControlValue(this) == 0) {
                cSyncAdaptor.HideNotification(this);
            }
        } catch (Exception ex){}

        // Stops the service once the logout and notification steps are done.
        this.stopSelf();
    }
}
