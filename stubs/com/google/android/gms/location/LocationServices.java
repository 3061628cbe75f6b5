// Stand-in, not the real Google Play services location library: only what aFrmLocationActivity and
// cSyncLocation use.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices
{
    /** Handed to GoogleApiClient.Builder.addApi; nothing reads it. */
    public static final Object API = new Object();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
    {
        return new FusedLocationProviderClient(context);
    }
}
