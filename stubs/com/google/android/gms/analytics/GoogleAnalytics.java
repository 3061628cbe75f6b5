// Stand-in, not the real Google Analytics library (not served here): only what cMyApp calls.
// It records and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
    /**
     * A new instance on each call, unlike the library, which returns one shared instance.
     */
    public static GoogleAnalytics getInstance(Context context)
    {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds)
    {
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker();
    }
}
