// Stand-in, not the real Google Play services location library (which needs the Play services app
// on the phone): only what aFrmLocationActivity and cSyncLocation use, handing on to the device's
// android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient
{
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, android.location.LocationListener> mListeners = new HashMap<>();

    public FusedLocationProviderClient(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Listens on every enabled provider except the passive one (a fused fix may come from any of
     * them); each location reaches the callback, on the given looper, as a one-location result.
     * The priority is not used to pick providers. Throws SecurityException without location
     * permission, as LocationManager does.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper)
    {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        mListeners.put(callback, listener);
        for (String provider : mLocationManager.getProviders(true))
        {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
                        looper != null ? looper : Looper.getMainLooper());
        }
        return new Task<>();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback)
    {
        android.location.LocationListener listener = mListeners.remove(callback);
        if (listener != null)
            mLocationManager.removeUpdates(listener);
        return new Task<>();
    }
}
