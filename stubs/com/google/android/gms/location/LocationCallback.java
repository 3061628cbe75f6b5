// Stand-in, not the real Google Play services location library: only what aFrmLocationActivity and
// cSyncLocation use.
package com.google.android.gms.location;

public abstract class LocationCallback
{
    public void onLocationResult(LocationResult result)
    {
    }
}
