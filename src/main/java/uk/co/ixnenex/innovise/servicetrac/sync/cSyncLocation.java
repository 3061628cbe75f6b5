/*
 * Keeps a recent device location stored in aFrmLocationActivity while that activity is not
 * requesting location itself. Start builds a GoogleApiClient, a location request and a reused
 * callback, then connects. Once the client is connected, or if it already was, updates are asked
 * from the fused location provider only when the stored last location has expired. Each result is
 * written back through setLastLocation. Stop removes the updates and disconnects, and both Start
 * and Stop do nothing while the activity is requesting location.
 */
package uk.co.ixnenex.innovise.servicetrac.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import uk.co.ixnenex.innovise.servicetrac.app.aFrmLocationActivity;

public class cSyncLocation implements  GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener,
                                        LocationListener
{

    private GoogleApiClient moGoogleApiClient;
    private LocationRequest moLocationRequest;

    private static final String TAG = "cSyncLocation";

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    public void Start(Context oContext)
    {
        if ( aFrmLocationActivity.getIsRequestingLocation() )
            return;

        // Create an instance of FusedLocationProviderClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(oContext);
        // The callback is created once and reused, so a later removeLocationUpdates matches
        // every registration made by Start.
        if ( mLocationCallback == null )
            createLocationCallback();

        // The client and the request are built once and reused by later Start calls.
        if ( this.moGoogleApiClient == null)
        {
            this.moGoogleApiClient = new GoogleApiClient.Builder(oContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if ( this.moLocationRequest == null )
        {
            this.moLocationRequest = aFrmLocationActivity.CreateLocationRequest(true, oContext);
        }

        if ( this.moGoogleApiClient != null )
        {
            // connect() is asynchronous, and updates then start from onConnected. While the client
            // is still connecting, the else branch reaches startLocationUpdates, which does
            // nothing until the client is connected.
            if ( this.moGoogleApiClient.isConnecting() == false &&
                this.moGoogleApiClient.isConnected() == false)
            {
                this.moGoogleApiClient.connect();
            }
            else
            {
                if ( aFrmLocationActivity.IsLastLocationExpired(oContext) )
                    startLocationUpdates(this.moLocationRequest, oContext);
            }
        }
    }

    /**
     * Updates are removed before disconnecting, because stopLocationUpdates acts only while the
     * client is still connected.
     */
    public void Stop()
    {
        if ( aFrmLocationActivity.getIsRequestingLocation() )
            return;

        stopLocationUpdates();

        if ( this.moGoogleApiClient != null )
            this.moGoogleApiClient.disconnect();
    }
    @Override
    public void onLocationChanged(Location oLocation)
    {
        // Null locations are ignored, so the stored location is not replaced with null here.
        if ( oLocation != null )
        aFrmLocationActivity.setLastLocation(oLocation);
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint)
    {
        if ( this.moGoogleApiClient != null )
        {
            // Uses the client's own context, since the context passed to Start is not kept.
            if ( aFrmLocationActivity.IsLastLocationExpired( this.moGoogleApiClient.getContext() ) )
                startLocationUpdates(this.moLocationRequest, this.moGoogleApiClient.getContext() );
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Nothing to do.
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Nothing to do.
    }

    private void createLocationCallback()
    {
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);
                // Stores the most recent location in the result.
                aFrmLocationActivity.setLastLocation(locationResult.getLastLocation());
            }

        };
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates(LocationRequest oLocationRequest, Context oContext)
    {
        // Call startLocationUpdates only when permissions have been granted.
        if ( ActivityCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            return;

        // Updates are delivered on the looper of the calling thread.
        if ( this.moGoogleApiClient != null && this.moGoogleApiClient.isConnected() && oLocationRequest != null )
            mFusedLocationClient.requestLocationUpdates(oLocationRequest, mLocationCallback, Looper.myLooper());
    }

    private void stopLocationUpdates()
    {
        // Does nothing before Start has run, while the client, the provider client and the
        // callback are still unset.
        if ( this.moGoogleApiClient != null && this.moGoogleApiClient.isConnected() )
        {
            if ( mFusedLocationClient != null && mLocationCallback != null )
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }
}
