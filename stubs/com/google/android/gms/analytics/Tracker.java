// Stand-in, not the real Google Analytics library (not served here): only what cMyApp calls.
// It records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker
{
    /**
     * Does nothing, unlike the library, which then reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable)
    {
    }

    public void enableAutoActivityTracking(boolean enable)
    {
    }
}
