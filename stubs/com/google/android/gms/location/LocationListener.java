// Stand-in, not the real Google Play services location library: only what aFrmLocationActivity and
// cSyncLocation implement.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
