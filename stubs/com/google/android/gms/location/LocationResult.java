// Stand-in, not the real Google Play services location library: only what aFrmLocationActivity and
// cSyncLocation use.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult
{
    private final List<Location> mLocations;

    public LocationResult(List<Location> locations)
    {
        mLocations = locations;
    }

    /** The newest location, or null if there is none. */
    public Location getLastLocation()
    {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
