/*
 * Application object that sets up the app-wide analytics tracker and holds the sync interval
 * timer. onCreate builds a static tracker that getTracker hands out. The timer is reached through
 * getSyncIntervalTimer, replaced with setSyncIntervalTimer and torn down by
 * disposeSyncIntervalTimer, which also runs on low memory and on termination. RunSyncIntervalTimer
 * restarts the timer when its interval setting changes.
 */
package uk.co.ixnenex.innovise.servicetrac;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncIntervalTimer;

/**
 * MyApp - Application class
 * holds the analytics tracker and the shared sync interval timer
 */
public class cMyApp extends Application {

    private static final String TAG = "cMyApp";

    private static GoogleAnalytics moAnalytics;
    private static Tracker moTracker;

    private cSyncIntervalTimer moSyncIntervalTimer;


    @Override
    public void onCreate() {
        super.onCreate();

        moAnalytics = GoogleAnalytics.getInstance(this);
        // Queued analytics hits are dispatched every 5 seconds.
        moAnalytics.setLocalDispatchPeriod(5);

        moTracker = moAnalytics.newTracker("UA-XXXXXXXX-X");

        moTracker.enableExceptionReporting(true);
        // Enable automatic activity tracking
        moTracker.enableAutoActivityTracking(true);
        // Enable automatic exception tracking
        moTracker.enableExceptionReporting(true);
    }

    @Override
    public void onLowMemory() {
        disposeSyncIntervalTimer();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        disposeSyncIntervalTimer();
        super.onTerminate();
    }

    /**
     * Same as getSyncIntervalTimer(true).
     */
    public cSyncIntervalTimer getSyncIntervalTimer() {
        return getSyncIntervalTimer(true);
    }

    /**
     * Returns the held timer if there is one. Otherwise it returns the shared instance when
     * blnCreate is true, or null when it is false.
     */
    public cSyncIntervalTimer getSyncIntervalTimer(boolean blnCreate) {

        if (moSyncIntervalTimer != null) {
            return moSyncIntervalTimer;
        }

        if (blnCreate) {
            return cSyncIntervalTimer.SharedInstance(this);
        }

        return null;
    }

    public void setSyncIntervalTimer(cSyncIntervalTimer oSyncIntervalTimer) {
        // Setting a different timer disposes the held one first; passing null therefore disposes
        // the current timer and leaves none held.
        if (moSyncIntervalTimer != null && moSyncIntervalTimer != oSyncIntervalTimer) {
            disposeSyncIntervalTimer();
        }
        if (oSyncIntervalTimer != null) {
            this.moSyncIntervalTimer = oSyncIntervalTimer;
        }
    }

    public void disposeSyncIntervalTimer() {
        if (moSyncIntervalTimer != null) {
            moSyncIntervalTimer.Dispose();
            moSyncIntervalTimer = null;
        }
    }

    public void RunSyncIntervalTimer() {

        // Passing false avoids creating a timer just to compare its settings.
        cSyncIntervalTimer oSyncIntervalTimer = getSyncIntervalTimer(false);
        if (oSyncIntervalTimer != null) {
            // The timer is left running if its interval matches the setting or if it is busy; for
            // example, a setting of 300 against a running 60 that is not busy disposes it and
            // fetches a new one.
            if (cSyncAgentSettings.getBgTimerIntervalSecs(this) == oSyncIntervalTimer.getBgTimerIntervalSecs() || oSyncIntervalTimer.getIsBusy()) {
                return;
            } else {
                disposeSyncIntervalTimer();
            }
        }
        oSyncIntervalTimer = getSyncIntervalTimer(true);
    }

    /**
     * shortcut to start the sync interval timer, or restart it when
     * its interval setting has changed
     *
     * @param context any context of this application
     */
    public static void RunSyncIntervalTimer(Context context) {
        // The cast requires the application class to be cMyApp; any other class throws
        // ClassCastException.
        cMyApp appInstance = (cMyApp) context.getApplicationContext();
        appInstance.RunSyncIntervalTimer();
    }

    public static Tracker getTracker() {
        return moTracker;
    }
}
