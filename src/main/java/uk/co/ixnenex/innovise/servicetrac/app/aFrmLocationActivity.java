package uk.co.ixnenex.innovise.servicetrac.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * Aplctn: ServiceTrac
 * Class: aFrmLocationActivity
 * Desc: Abstract activity class extended for those forms which capture location data from GPS
 */
public abstract class aFrmLocationActivity extends aFrmTrackingActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private static final String kDIALOG_ERROR="dialog_error";
    private static final String kSTATE_RESOLVING_ERROR="resolving_error";
    protected static final int kMINIMUM_LOCATION_TIMEOUT = 3000;
    private static final String TAG = "aFrmLocationActivity";

    private static final int kREQUEST_RESOLVE_ERROR = 1001;
    protected static final int kREQUEST_GPS_SETTINGS = 1002;

    private int mintAction = -1; //unknown
    private boolean mblnResolvingError;   //prevents onConnectionFailed resolution triggering an FC
    private boolean mblnGetLocation=false;

    private Handler moHandler;
    private LocationRequest moLocationRequest;
    private GoogleApiClient moGoogleApiClient;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * The last location and the requesting flag are static, so every subclass instance shares one
     * cached location and one in-progress state.
     */
    private static boolean mblnRequestingLocation;

    /**
     * Starts at class-load time, but expiry is still reported while LastLocation is null.
     */
    private static Date mLastUpdated = new Date();
    private static Location LastLocation=null;
    

    /**
     * AndroidG: Method: onCreate
     * Desc: Extended onCreate to include location request client creation
     * @param savedInstanceState
     * @param blnGetLocation
     */
    protected void onCreate(Bundle savedInstanceState, boolean blnGetLocation) {
        super.onCreate(savedInstanceState);

        try {
            mblnGetLocation = blnGetLocation;

            if (blnGetLocation) {
                if (mIsGPSEnabled()==false) {
                    cApplicationData.ShowToast(getApplicationContext(), R.string.turn_on_gps);
                } else {
                    // The resolving flag survives recreation so a resolution already in progress
                    // is not started again after rotation.
                    mblnResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(kSTATE_RESOLVING_ERROR, false);
                    createLocationRequest();
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate", this, ex);
        }
    }

    /**
     * AndroidG: Method: onStart
     * Desc: Extended onStart to connect to location services client
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (mblnGetLocation) mConnectGoogleApiClient();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStart", this, ex);
        }

    }

    @Override
    /**
     * AndroidG: Method: onResume
     * Desc: Method for re-intiating connnection to google services client after resume
     */
    protected void onResume() {
        super.onResume();
        try {
            if (mblnGetLocation) {
                mConnectGoogleApiClient();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }

    @Override
    /**
     * AndroidG: Method: onPause
     * Desc: Method to stop location updates and also removes the callback thread
     */
    protected void onPause() {
        super.onPause();
        try {
            // Pending timeout callbacks are dropped so they cannot run while the activity is in
            // the background.
            if (moHandler!=null) { moHandler.removeCallbacksAndMessages(null); }
            stopLocationUpdates();

        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
        }
    }

    @Override
    /**
     * AndroidG: Method: onStop
     * Desc: Method to disconnect from google play services and also removes the callback thread
     */
    public void onStop() {
        try {
            if (moHandler!=null) { moHandler.removeCallbacksAndMessages(null); }
            stopLocationUpdates();
            if (moGoogleApiClient!=null) {
                moGoogleApiClient.disconnect();
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
        }

        // super.onStop runs last so the client is disconnected while the activity is still in a
        // stopped-but-valid state.
        super.onStop();


    }

    @Override
    /**
     * AndroidG: Method: onDestroy
     * Desc: Method to remove the callback thread
     */
    protected void onDestroy() {
        try {
            if (moHandler!=null) { moHandler.removeCallbacksAndMessages(null); }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onDestroy - remove google service API client", this, ex);
        }

        super.onDestroy();


    }

    @Override
    /**
     * AndroidG: Method: onActivityResult
     * Desc: Method to handle returns from intents
     * @param requestCode - intent which has been called
     * @param resultCode - Either OK or Cancelled
     * @param data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == kREQUEST_RESOLVE_ERROR) {
                mblnResolvingError = false;
                if (resultCode == RESULT_OK) {
                    //reconnect google api client
                    mConnectGoogleApiClient();
                }
            } else if (requestCode==kREQUEST_GPS_SETTINGS && mblnRequestingLocation) {
                //Returned from settings screen so see if we got a new lock
                if (!IsLastLocationExpired(getApplicationContext())) {
                    mLocationFound(LastLocation);
                } else {
                    if (mIsGPSEnabled()) {
                        cApplicationData.ShowToast(getApplicationContext(), R.string.location_lookup);
                        mConnectGoogleApiClient();
                    } else {
                        mShowPopOver(getString(R.string.error_gps_retry)); //GPS not turned on give up
                    }
                }
            }
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onActivityResult requestCode = " + requestCode, this, ex);
        }

    }

    @Override
    /**
     * AndroidG: Method: onSaveInstanceState
     * Desc: Allows a flag (mlblResolvingError) to be shared when dialogs are shown for errors
     * @param outState
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(kSTATE_RESOLVING_ERROR, mblnResolvingError);
    }

    @Override
    /**
     * AndroidFn: Method: onLocationChanged (callback for API client - if request location updates fire)
     * Desc: If location updates requested will continue to fire until accuracy has been achieved
     *       resultant location will be in oLocation
     * @param oLocation
     */
    public void onLocationChanged(Location oLocation) {
        if (oLocation!=null) {
            setLastLocation(oLocation);
            // The location was just stored, so the expiry check can fail only with a zero max age.
            if (!IsLastLocationExpired(getApplicationContext())) {
                if (mblnRequestingLocation ) {
                    mLocationFound(LastLocation);
                }
            }
        }
    }
    @Override
    /**
     * AndroidFn: Method: onConnected (callback for API client created to get location)
     * Desc: Used to get the last known location which is then used in call back
     *       located in locationFound().
     *       Drops out immediately if the lastknown location isn't expired and doesn't make an api call
     *       eliminating the wait for a connect
     * @param connectionHint
     */
    public void onConnected(Bundle connectionHint) {
        createLocationRequest();

        if (moGoogleApiClient!=null) {
            // A missing or stale location starts live updates; otherwise the cached location is
            // delivered without waiting for a fix.
            if (LastLocation==null || IsLastLocationExpired(getApplicationContext())) {
                //Location wasn't passed so try to retrieve one
                startLocationUpdates(moLocationRequest);
            } else {
                if (IsLastLocationExpired(getApplicationContext())==false) {
                    mLocationFound(LastLocation);
                }
            }
        }

    }

    /**
     * Callback that fires when the connection is suspended
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Callback that fires when an error occurs during connect attempt
     * @param result
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        //If previously there was an error don't retrigger resolution
        if (mblnResolvingError) return;
        if (result.hasResolution()) {
            try {
                mblnResolvingError = true;
                result.startResolutionForResult(this, kREQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException ex) {
                // If the resolution intent cannot be sent, the resolving flag is cleared and a
                // reconnect is tried.
                mblnResolvingError = false;
                mConnectGoogleApiClient();
            }
        } else {
            //Show dialog using GoogleApiAvailability.getErrorDialog()
            mShowErrorDialog(result.getErrorCode());
            // The flag stays true until the error dialog is dismissed.
            mblnResolvingError = true;
        }
    }

    /**
     * Dialog fragment showing Google Play Services errors
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { //no argument constructor avoids problems during orientation
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The error code arrives through arguments so it is restored when the fragment is
            // recreated, which the no-argument constructor allows.
            int intErrorCode = getArguments().getInt(kDIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), intErrorCode, kREQUEST_RESOLVE_ERROR);
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((aFrmLocationActivity) getActivity()).onDialogDismissed();
            ((aFrmLocationActivity) getActivity()).mShowPopOver(getString(R.string.error_gps_retry));
        }
    }

    /**
     * AndroidG: Method: mShowErrorDialog
     * Desc: Shows the error froming Google Play Services errors
     * @param intErrorCode
     */
    private void mShowErrorDialog(int intErrorCode){
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(kDIALOG_ERROR, intErrorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * AndroidP: Method: onDialogDismissed
     * Desc: Clears the shared flag (mblnResolvingError)
     */
    public void onDialogDismissed() {
        mblnResolvingError = false;
    }

    /**
     * AndroidP: Method: requestLocation
     * Desc: Public method called to start the location capture process
     * @param intAction - An action to assign to the request to separate lookups from client activity,
     *                    -1 meaning unknown
     */
    public void requestLocation(int intAction) {
        mblnGetLocation=true;
        // Switching actions first unlocks the UI for the previous action; -1 means no action is
        // tied to the indicator.
        if (intAction!=mintAction) {
            if (mintAction>-1) ShowActivityIndicatorAndLockUI(mintAction, false, "Requesting Location");
            if (intAction>-1) ShowActivityIndicatorAndLockUI(intAction, true, "Requesting Location");
            mintAction = intAction;
        }
        // With GPS off, the settings screen is opened and the flow continues in onActivityResult
        // with kREQUEST_GPS_SETTINGS.
        if (mIsGPSEnabled()==false) {
            mRequestTurnOnGPSSettings();
        } else {
            if (!IsLastLocationExpired(getApplicationContext())) {
                mLocationFound(LastLocation);
            } else {
                //Location wasn't passed so try to retrieve one
                cApplicationData.ShowToast(getApplicationContext(), R.string.location_lookup);
                mConnectGoogleApiClient();
            }
        }
    }

    /**
     * AndroicG: Methid: createLocationCallback() - Assign location listener for updates if require fine accuracy
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    setLastLocation(locationResult.getLastLocation());
                    mLocationFound(LastLocation);
                }
            }
        };
    }

    public boolean isAirplaneMode() {
        try {
            // Before API 17 the airplane flag was in Settings.System; later versions read it from
            // Settings.Global. Any failure is reported as not in airplane mode.
            if (android.os.Build.VERSION.SDK_INT < 17) {
                return Settings.System.getInt(getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            }else{
                return Settings.Global.getInt(getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * AndroidM: startLocationUpdates()
     * Desc: Calls the Google Play Services API for location updates if request existed - called once connect made
     * @param locationRequest
     */
    private void startLocationUpdates(LocationRequest locationRequest) {
        // A fresh cached location short-circuits the whole request, with no timer and no updates.
        if (IsLastLocationExpired(getApplicationContext())==false) {
            mLocationFound(LastLocation);
            return;
        }
        if (mIsGPSEnabled()) {
            // The permission request is asynchronous, so no updates are requested in this call
            // until permission has been granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                CheckAndRequestAllPermissions();
                return;
            }
            if (moGoogleApiClient!=null && moGoogleApiClient.isConnected() && locationRequest!=null) {
                if (isAirplaneMode()) {
                    cApplicationData.ShowToast(aFrmLocationActivity.this, "Please turn off Airplane Mode as it will affect GPS Capture!");
                }
                if (mFusedLocationClient!=null && locationRequest!=null && mLocationCallback!=null) {
                    if (moHandler == null) {
                        moHandler = new Handler();
                    }
                    // The timeout setting is converted to milliseconds and raised to at least
                    // kMINIMUM_LOCATION_TIMEOUT; a setting of 0 or 2 seconds still gives 3000 ms.
                    int intTimeoutMS = cSyncAgentSettings.getGpsLocationTimeoutSecs(getApplicationContext()) * 1000;
                    if (intTimeoutMS < kMINIMUM_LOCATION_TIMEOUT) {
                        intTimeoutMS = kMINIMUM_LOCATION_TIMEOUT;
                    }
                    // If no location arrives before this fires, mConnectionHasTimedout either uses
                    // a cached location or offers a retry; mLocationFound removes it first.
                    moHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (aFrmLocationActivity.this != null) {
                                aFrmLocationActivity.this.mConnectionHasTimedout();
                            }
                        }
                    }, intTimeoutMS);

                    // Set before requesting updates so that onActivityResult and the timeout treat
                    // this as an active lookup.
                    setIsRequestingLocation(true);
                    // Callbacks are delivered on the looper of the calling thread, which is the
                    // main thread in the lifecycle and connection callbacks.
                    mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback,  Looper.myLooper());
                }
            }
        }
    }

    /**
     * AndroidM: Method: stopLocationUpdates()
     * Desc: Method used to cancel location updates if connection made or cant be made
     */
    private void stopLocationUpdates() {
        if (moGoogleApiClient!=null && moGoogleApiClient.isConnected() && mFusedLocationClient!=null
                && mLocationCallback!=null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            setIsRequestingLocation(false);
                        }
                    });
        }
    }

    /**
     * AndroidP: Method: mLocationFound
     * Desc: Called to handle the last known location properly or to shutdown if no location or no
     *       Subclassed in MainActivity to handle the Location information if requested.
     *       Will only work once connection to google APi made
     * @param oLocation
     */
    private void mLocationFound(Location oLocation) {
        // The handler callbacks are removed first so a pending timeout cannot report a second
        // result for the same request.
        boolean blnFound;
        int intAction;
        //Remove the timeout timer
        if (moHandler != null) moHandler.removeCallbacksAndMessages(null);
        //Clear the lock screen if was requesting action
        if (mintAction>-1) ShowActivityIndicatorAndLockUI(mintAction, false, "Location Found");
        //Get the action allowing response handling
        intAction = mintAction;
        //Clear statuses
        mintAction = -1;

        //Reset state of connection
        stopLocationUpdates();

        //Flag if sucessfull
        blnFound = (oLocation!=null);
        //Perform action
        locationFound(blnFound, oLocation, intAction);
    }

    /**
     * apFn: Method: locationFound
     * Desc: Overridden by subclasses which require location data
     * @param blnFound
     * @param oLocation
     */
    public void locationFound(boolean blnFound, Location oLocation, int intAction){}

    /**
     * LibFunction: createLocationRequest
     * Desc: Based on transaction flags configure the request, either a one time or fine accuracy gps lock
     */
    private void createLocationRequest() {
        if (mFusedLocationClient == null) mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if (mLocationCallback == null) createLocationCallback();
        if (moGoogleApiClient == null) {
            moGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Requests created here are always urgent, using a 1 ms interval.
        if (moLocationRequest == null) moLocationRequest = aFrmLocationActivity.CreateLocationRequest(true, getApplicationContext());
    }

    /**
     * AndroidM: mConnectionHasTimedout
     * Desc: Event when a gps request times out because no connection within X seconds or because no
     *       lock within timed out if requesting fine accuracy location
     */
    private void mConnectionHasTimedout() {
        // When no lookup is active, this only stops updates, with no result and no retry prompt.
        if (aFrmLocationActivity.getIsRequestingLocation()) {
            if (!IsLastLocationExpired(getApplicationContext())) {
                mLocationFound(LastLocation);
            } else {
                mShowPopOver(getString(R.string.error_gps_retry));
            }
        }
        stopLocationUpdates();
    }

    /**
     * AndroidM: Method: mConnectGoogleApiClient()
     * Desc: Performs a manual connect the the Google Location Service APIClient with a Handler
     * catch and has the relateed requestlocationupdate fire required handlers if conmfigured
     */
    private void mConnectGoogleApiClient() {
        createLocationRequest();
        if (moGoogleApiClient!=null) {
            // While connecting, connected or resolving an error, no second connect() or timer is
            // started; updates are requested directly, and startLocationUpdates only acts once
            // connected.
            if (moGoogleApiClient.isConnecting() || moGoogleApiClient.isConnected() || mblnResolvingError) {
                startLocationUpdates(moLocationRequest);
            } else {
                //Attach timeout handler to api client
                if (moHandler == null) {
                    moHandler = new Handler();
                }
                int intTimeoutMS = cSyncAgentSettings.getGpsLocationTimeoutSecs(getApplicationContext()) * 1000;
                if (intTimeoutMS < kMINIMUM_LOCATION_TIMEOUT) {
                    intTimeoutMS = kMINIMUM_LOCATION_TIMEOUT;
                }
                // This timer also covers a connect() that never calls back, since onConnected may
                // not fire.
                moHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (aFrmLocationActivity.this != null) {
                            aFrmLocationActivity.this.mConnectionHasTimedout();
                        }
                    }
                }, intTimeoutMS);
                moGoogleApiClient.connect();
            }
        }
    }

    /**
     * AndroidM: mIsGPSEnabled
     * Desc: Returns whether GPS is enabled or not
     * @return - mIsGPSEnabled
     */
    private boolean mIsGPSEnabled() {
        LocationManager locationM = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
        return locationM.isProviderEnabled(locationM.GPS_PROVIDER);
    }

    /**
     * AndroidM: Method: mRequestTurnOnGPSSettings
     * Desc: Method called if the GPS location setting is disabled in the device
     */
    private void mRequestTurnOnGPSSettings() {
        cApplicationData.ShowToast(this, R.string.turn_on_gps);

        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), kREQUEST_GPS_SETTINGS);

    }

    /**
     * AndroidP: Method: mShowPopOver
     * Desc: Custom dialog to ask the user if they want to use last known location
     * @param strMessage
     */
    private void mShowPopOver(String strMessage) {
        try {
            final Dialog oCustomAlert = new Dialog(aFrmLocationActivity.this);
            oCustomAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            oCustomAlert.setContentView(R.layout.custom_alert);
            oCustomAlert.setCancelable(true);
            oCustomAlert.setCanceledOnTouchOutside(true);

            TextView lblTitle = (TextView) oCustomAlert.findViewById(R.id.customalert_title);
            lblTitle.setVisibility(View.GONE);

            TextView lblText = (TextView) oCustomAlert.findViewById(R.id.customalert_message);
            lblText.setText(strMessage);

            Button btnYes = (Button) oCustomAlert.findViewById(R.id.customalert_btnpositive);
            btnYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        oCustomAlert.dismiss();
                        // Yes reuses a fresh cache or starts a new lookup with a new timer.
                        if (!IsLastLocationExpired(getApplicationContext())) {
                            mLocationFound(LastLocation);
                        } else {
                            cApplicationData.ShowToast(getApplicationContext(), R.string.location_lookup);
                            mConnectGoogleApiClient();
                        }
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - Yes clicked", aFrmLocationActivity.this, ex);
                    }
                }
            });
            Button btnNo = (Button) oCustomAlert.findViewById(R.id.customalert_btnnegative);
            btnNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        oCustomAlert.dismiss();
                        // No and cancel both report a failed lookup to the subclass with a null
                        // location.
                        stopLocationUpdates();
                        mLocationFound(null);
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - No clicked", aFrmLocationActivity.this, ex);
                    }
                }
            });
            oCustomAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    try {
                        oCustomAlert.dismiss();
                        stopLocationUpdates();
                        mLocationFound(null);
                    } catch (Exception ex) {
                        cApplicationData.LogExceptionInGoogleAnalytics(TAG, "mShowPopOver - Cancelled", aFrmLocationActivity.this, ex);
                    }
                }
            });
            oCustomAlert.show();
        } catch (Exception ex) {
            //Unknown error occured
        }

    }

    /**
     * AndroidF: NetworkF: IsLastLocationExpired
     * Desc: Return true or false is the last known location has exceeded the in app setting
     * for refresh, max age minutes
     */
    public static boolean IsLastLocationExpired(Context oContext) {
        if (LastLocation==null) return true;

        int intMaxAgeMS = cSyncAgentSettings.getGpsMaxAgeMins(oContext) * 60 * 1000;
        // A maximum age of zero or less disables expiry, so any stored location counts as fresh
        // indefinitely.
        if (intMaxAgeMS<=0) return false;
        Date oMaxAge;
        Date oNow = new Date();
        // With a setting of 5 minutes the limit is 300000 ms, so a location stored 4 minutes ago
        // is fresh and one stored 6 minutes ago is expired.
        oMaxAge = new Date(oNow.getTime() - (intMaxAgeMS));

        // Age is measured from when the location was stored here, not from the fix time inside the
        // Location object.
        return !(mLastUpdated.after(oMaxAge));
    }

    public static void setLastLocation(Location oLocation) {
        mLastUpdated = new Date();
        LastLocation = oLocation;
    }

    public static Location getLastLocation() {
        return LastLocation;
    }

    /**
     * AndroidF: locationFunctions: setIsRequestingLocation
     * Desc: Setter for the flag used to prevent the need for connections by storing a state as to
     * wether the GPS is requesting a location therefore any further simultanious requests don't
     * spawn lots of requests
     * @param blnIsRequesting
     */
    public static void setIsRequestingLocation(boolean blnIsRequesting) {
        mblnRequestingLocation = blnIsRequesting;
    }

    /**
     * AndroidF: locationFunctions: getIsRequestingLocation
     * Desc: Getter for the flag used to prevent the need for connections by storing a state as to
     * wether the GPS is requesting a location therefore any further simultanious requests don't
     * spawn lots of requests
     */
    public  static boolean getIsRequestingLocation() {
        return mblnRequestingLocation;
    }

    /**
     * AndroidF: locationFunctions: CreateLocationRequest
     * Desc: Location request object builder
     * @param blnIsUrgent - Either looks for a one time close location lock or a get the best accuracy
     */
    public static LocationRequest CreateLocationRequest(boolean blnIsUrgent, Context oContext) {
        LocationRequest oLocationRequest = LocationRequest.create();
        if (blnIsUrgent == true)
        {
            // Set the update interval (how often the app checks for updates). Urgent, 1 millisecond.
            oLocationRequest.setInterval(1);
            // Set the fastest update interval (most frequent update interval the app can handle) to 1
            oLocationRequest.setFastestInterval(1);
        } else {
            // With a 20 second timeout the interval is 20000 ms and the fastest interval is capped
            // at 5000 ms; a setting of 0 becomes 1000 ms for both.
            int intInterval = cSyncAgentSettings.getGpsLocationTimeoutSecs(oContext) * 1000;
            if (intInterval <= 0) {  //set a default if not specified
                intInterval = 1000;
            }
            // Fastest interval capped at 5 seconds
            long intFastestInterval = Math.min(intInterval,5000);

            // Set the update interval (how often the app checks for updates)
            oLocationRequest.setInterval(intInterval);
            // Set the fastest update interval (most frequent update interval the app can handle)
            oLocationRequest.setFastestInterval(intFastestInterval);
        }
        // An accuracy below 100 m uses high accuracy, below 10000 m uses balanced power, and
        // anything larger uses the no-power priority.
        if (cSyncAgentSettings.getGpsLocationAccuracyMetres(oContext) < 100) {
            oLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY );
        } else if (cSyncAgentSettings.getGpsLocationAccuracyMetres(oContext) < 10000) {
            oLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            oLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        }

        return oLocationRequest;
    }
}
