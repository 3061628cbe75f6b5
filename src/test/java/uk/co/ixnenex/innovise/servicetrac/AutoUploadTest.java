/*
 * Drives a registered device through a logon, an offline logoff and a second logon under
 * Robolectric, and after each step reads the gateway's inno_geocoordlog table through mEvents. The
 * GPS fix comes from the shadow LocationManager, and the network is cut by clearing the shadow
 * ConnectivityManager's active NetworkInfo, then put back before logging on again. The steps
 * depend on their order: the profile element is set before the app launches, the provider is
 * enabled before the logon, and the saved NetworkInfo is restored before the second logon.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;

/**
 * The upload after a logon or a logoff. The site captures the GPS position at logon and
 * logoff (and automatic upload is on): each login and logout records where the device was and
 * sends it to the gateway at once. A logoff while offline only says so (the cloud notification);
 * what it recorded goes up with the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {

    /**
     * The event types are kept as strings because mEvents reads inno_eventtype with optString, so
     * the lists compare the text form of each enum ID.
     */
    private static final String kLOGON = String.valueOf(cGeocoordlog.eEventtypeEnumerator.LOGON.getEnumID());
    private static final String kLOGOFF = String.valueOf(cGeocoordlog.eEventtypeEnumerator.LOGOFF.getEnumID());

    @Test
    public void uploadsAtLogonAndLogoff() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // Set before launchRegistered, so the app starts with GPS capture at logon and logoff
        // already on.
        AppHost.setDeviceProfile("CAPTURE_GPS_DATA_ON_LOGONOFF", "true");
        oHost.launchRegistered();
        LocationManager oLocations = (LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(oLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        // After the logon click the login screen is still in front; the main menu only appears
        // once the fix below is delivered and the main looper settles.
        oHost.top(FrmLoginActivity.class);
        Location oFix = new Location(LocationManager.GPS_PROVIDER);
        oFix.setLatitude(51.5);
        oFix.setLongitude(-0.125);
        oFix.setAccuracy(5);
        oFix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to the present moment of
        // the test clock.
        oFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(oLocations).simulateLocation(oFix);
        oHost.settle();
        oHost.top(frmMainMenuActivity.class);
        // List.of equality means exactly one record reached the gateway, and it is the logon's.
        assertEquals(List.of(kLOGON), mEvents());
        // The first key is read because the table holds only the one logon record at this point;
        // the delta of 0.0001 allows for decimal conversion on the way up.
        assertEquals(51.5, GatewayRecords.table("inno_geocoordlog").getJSONObject(GatewayRecords.table("inno_geocoordlog").keys().next()).getDouble("inno_lat"), 0.0001);

        ConnectivityManager oConnectivity = (ConnectivityManager) oApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo oNetwork = oConnectivity.getActiveNetworkInfo();
        // The active NetworkInfo is kept so it can be restored later; null makes the device
        // offline.
        shadowOf(oConnectivity).setActiveNetworkInfo(null);
        oHost.menu(R.id.action_logout);
        oHost.top(FrmLoginActivity.class);
        // Still only the logon record: the logoff was recorded but not sent.
        assertEquals(List.of(kLOGON), mEvents());
        Notification oNotification = shadowOf((NotificationManager) oApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(oApp.getString(R.string.error_no_internet_connection), shadowOf(oNotification).getContentText().toString());

        shadowOf(oConnectivity).setActiveNetworkInfo(oNetwork);
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        List<String> lstEvents = mEvents();
        // Three records are expected: the first logon, the logoff held back while offline, and the
        // second logon. The size check counts them and containsAll requires both event types to
        // appear.
        assertEquals(3, lstEvents.size());
        assertTrue(lstEvents.containsAll(List.of(kLOGON, kLOGOFF)));
    }

    /** The event types of the positions the gateway has had */
    private static List<String> mEvents() throws Exception {
        // The table's key order is not fixed, so callers compare a one-item list or use size and
        // containsAll rather than order; a record without inno_eventtype adds an empty string.
        JSONObject oTable = GatewayRecords.table("inno_geocoordlog");
        List<String> lstEvents = new ArrayList<>();
        for (Iterator<String> it = oTable.keys(); it.hasNext(); ) {
            lstEvents.add(oTable.getJSONObject(it.next()).optString("inno_eventtype"));
        }
        return lstEvents;
    }
}
