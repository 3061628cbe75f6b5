/*
 * Hosts cAccountAuthenticator so the system account manager can reach it: the authenticator is
 * built once in onCreate and its binder is handed out in onBind.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class cAccountAuthenticatorService extends Service {

    private static final String TAG = "AccAuthService";

    private cAccountAuthenticator moAuthenticator;

    @Override
    public void onCreate() {
        // Verbose logging happens only when it is enabled for this tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service started.");
        }
        this.moAuthenticator = new cAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder() ... returning cAccountAuthenticator binder");
        }
        // onCreate always runs before onBind in the service lifecycle, so the authenticator is
        // already set here.
        return this.moAuthenticator.getIBinder();
    }
}
