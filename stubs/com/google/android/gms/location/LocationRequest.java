// Stand-in, not the real Google Play services location library: only what
// aFrmLocationActivity.CreateLocationRequest uses.
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval = 3600000;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create()
    {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis)
    {
        // A negative interval is kept; the library throws IllegalArgumentException.
        mInterval = millis;
        return this;
    }

    /** The LocationManager the stand-in client uses takes one interval, so this one is not kept. */
    public LocationRequest setFastestInterval(long millis)
    {
        return this;
    }

    public LocationRequest setPriority(int priority)
    {
        mPriority = priority;
        return this;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public int getPriority()
    {
        return mPriority;
    }
}
