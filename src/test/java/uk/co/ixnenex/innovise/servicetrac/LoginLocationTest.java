/*
 * Turns on GPS capture at logon by adding a CAPTURE_GPS_DATA_ON_LOGONOFF element to the gateway's
 * device profile file, then logs in and checks that the login waits for a location fix. The fix is
 * pushed through Robolectric's shadow LocationManager; the main menu then opens, and the geocoord
 * log table holds the fix's coordinates. The file is rewritten before the app is launched, so the
 * element is already in the profile at launch.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;

/**
 * With GPS capture on logon set in the device profile, the login asks for the device's
 * location (aFrmLocationActivity through the location client's stand-in); the fix set on the
 * device's LocationManager reaches FrmLoginActivity.locationFound, which logs the user in and
 * records the logon at that place.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLocationTest {

    @Test
    public void theDevicesFixReachesTheLogin() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        Path oElements = AppHost.gatewayFile("records/inno_deviceprofileelement.json").toPath();
        // The profile file holds one object keyed by element id; the new element is added under
        // its own id, then the file is written back with an indent of 2.
        JSONObject oProfile = new JSONObject(new String(Files.readAllBytes(oElements), StandardCharsets.UTF_8));
        oProfile.put("d2000000-0000-4000-8000-0000000000a1", new JSONObject().put("inno_deviceprofileelementid", "d2000000-0000-4000-8000-0000000000a1")
                .put("inno_deviceprofileuniqueid", 1).put("inno_name", "CAPTURE_GPS_DATA_ON_LOGONOFF").put("inno_value", "true"));
        Files.write(oElements, oProfile.toString(2).getBytes(StandardCharsets.UTF_8));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        // no fix yet: the login waits for one
        oHost.top(FrmLoginActivity.class);

        Location oFix = new Location(LocationManager.GPS_PROVIDER);
        oFix.setLatitude(51.5);
        oFix.setLongitude(-0.125);
        // An accuracy of 5 and the current time are set along with the coordinates of 51.5,
        // -0.125.
        oFix.setAccuracy(5);
        oFix.setTime(System.currentTimeMillis());
        // Delivers the fix to the app's location listeners, and settle lets the login handle it.
        shadowOf((LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oFix);
        oHost.settle();

        oHost.top(frmMainMenuActivity.class);
        // Reads every row of the table; moveToFirst must succeed, so at least one row was logged,
        // and the first row is checked.
        Cursor oLog = cDatabaseManager.getInstance().query(cGeocoordlog.kNAME_OF_TABLE, null, null, null, null, oApp);
        assertTrue(oLog.moveToFirst());
        assertEquals(51.5, oLog.getDouble(oLog.getColumnIndexOrThrow(cGeocoordlog.kNAME_OF_COL_Lat)), 1e-9);
        assertEquals(-0.125, oLog.getDouble(oLog.getColumnIndexOrThrow(cGeocoordlog.kNAME_OF_COL_Long)), 1e-9);
        oLog.close();
    }
}
