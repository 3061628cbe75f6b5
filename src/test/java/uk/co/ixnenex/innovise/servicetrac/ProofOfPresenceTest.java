/*
 * Runs one user's session in which a proof-of-presence role and geofence profile values are set at
 * the gateway. The user audits the Kitchen by tag scan, then audits Head Office by GPS fix.
 * ScanHost supplies the scanner result, and mDeviceAt pushes fixes through the shadow
 * LocationManager. The gateway's inno_scanauditlog and inno_geocoordlog tables are checked at the
 * end. Each audit only opens once its screen's condition is met, so the steps depend on their
 * order: a refused attempt, then the accepted one.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cGeocoordlog;

/**
 * Proof of presence and the geofence: with Alice made a proof-of-presence user and the
 * geofence always on (100 m) at the gateway, the Kitchen's audit waits for its tag to be scanned
 * (a user's tag won't do), and Head Office's, which has coordinates, for the device to be there
 * (Reading won't do).
 */
@RunWith(RobolectricTestRunner.class)
public class ProofOfPresenceTest {

    @Test
    public void auditsOnlyWhereAliceIs() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        GatewayRecords.put("systemuserroles", "a1000000-0000-4000-8000-000000000010", new JSONObject()
                .put("systemuserroleid", "a1000000-0000-4000-8000-000000000010").put("systemuserid", "5e000000-0000-4000-8000-000000000001")
                .put("roleid", "a0000000-0000-4000-8000-000000000005"));
        AppHost.setDeviceProfile("SHOW_BARCODE_SCAN_BUTTON", "1");
        AppHost.setDeviceProfile("GPS_ENABLE_GEOFENCE", "3");
        AppHost.setDeviceProfile("GPS_GEOFENCE_RADIUS", "100");
        ScanHost.install();
        // The GPS provider is switched on, so the shadow LocationManager can deliver the fixes
        // that mDeviceAt simulates.
        shadowOf((LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AuditSteps.toDo(oHost);

        AuditSteps.selectSite(oHost, "Kitchen");
        oHost.click("Audit");
        // Audit shows the proof-of-presence prompt instead of opening the questions.
        assertTrue(oHost.screen().contains(oApp.getString(R.string.pop_message)));
        oHost.click(R.string.pop_scan);
        ScanHost.scanned(oHost, "04B0B0B0B0B0B0", "CODE_128");
        // The refused tag shows this toast and does not open the audit, so Audit must be pressed
        // again and shows the prompt again.
        assertEquals("This tag is assigned to user Bob Baker.", oHost.toast());
        oHost.click("Audit");
        assertTrue(oHost.screen().contains(oApp.getString(R.string.pop_message)));
        // the scanner takes a moment (a scan within 3 s of the last is dropped)
        Thread.sleep(3000);
        oHost.click(R.string.pop_scan);
        // The Kitchen's own tag is accepted; the next Audit opens the question list with the
        // Kitchen as its subtitle.
        ScanHost.scanned(oHost, AuditSteps.KITCHEN_TAG, "CODE_128");
        oHost.click("Audit");
        assertEquals("Kitchen", oHost.top(FrmQuestionSetRecyclerActivity.class).getSupportActionBar().getSubtitle().toString());
        oHost.click("Is the floor clean?");
        oHost.click("Pass");
        oHost.click("Is there a leak?");
        oHost.click("No");
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);

        AuditSteps.selectSite(oHost, "Head Office");
        oHost.click("Audit");
        // Head Office asks for a location instead of a tag; yes starts waiting for a fix.
        assertTrue(oHost.screen().contains(oApp.getString(R.string.geofence_message)));
        oHost.click(R.string.yes_label);
        // A fix outside the fence leaves the to-do screen on top, and Audit prompts again.
        mDeviceAt(oHost, 51.4543, -0.9781);
        oHost.top(FrmToDoActivity.class);
        assertTrue(oHost.screen().contains(oApp.getString(R.string.geofence_message)));
        oHost.click(R.string.yes_label);
        // A fix inside the fence opens Head Office's questions directly, with no further click.
        mDeviceAt(oHost, 51.5008, -0.1247);
        assertEquals("Head Office", oHost.top(FrmQuestionSetRecyclerActivity.class).getSupportActionBar().getSubtitle().toString());
        oHost.click("Overall condition");
        oHost.click("Pass");
        AuditSteps.menu(oHost, R.id.action_save);
        oHost.top(FrmToDoActivity.class);

        // the scans and the fix inside the geofence reach the gateway
        JSONObject oScans = GatewayRecords.table("inno_scanauditlog");
        // Each scan is recorded as tagid@locationid and the list is sorted, so the comparison does
        // not depend on the JSON key order. Two scans were made and two entries are expected, so
        // the refused scan is logged too.
        List<String> lstScans = new ArrayList<>();
        for (Iterator<String> it = oScans.keys(); it.hasNext(); ) {
            JSONObject oScan = oScans.getJSONObject(it.next());
            lstScans.add(oScan.getString("inno_tagid") + "@" + oScan.getString("inno_locationid"));
        }
        Collections.sort(lstScans);
        assertEquals("[7a000000-0000-4000-8000-000000000001@" + AuditSteps.KITCHEN + ", 7a000000-0000-4000-8000-000000000002@00000000-0000-0000-0000-000000000000]", lstScans.toString());
        JSONObject oFixes = GatewayRecords.table("inno_geocoordlog");
        // Only one fix is logged, the one taken inside the fence; the outside fix at 51.4543 left
        // no record.
        assertEquals(1, oFixes.length());
        JSONObject oFix = oFixes.getJSONObject(oFixes.keys().next());
        assertEquals(cGeocoordlog.eEventtypeEnumerator.AUDITEVENT.getEnumID(), oFix.getInt("inno_eventtype"));
        assertEquals("10000000-0000-4000-8000-000000000001", oFix.getString("inno_locationid"));
        // The stored latitude must equal the inside fix to within 0.00001.
        assertEquals(51.5008, oFix.getDouble("inno_lat"), 0.00001);
    }

    /** The device's location (its GPS fix) is here */
    private static void mDeviceAt(AppHost oHost, double dblLat, double dblLong) {
        // The fix is given an accuracy of 5 m and the current time before it is pushed to the
        // location listeners; settle then lets the app act on it.
        Location oLocation = new Location(LocationManager.GPS_PROVIDER);
        oLocation.setLatitude(dblLat);
        oLocation.setLongitude(dblLong);
        oLocation.setAccuracy(5);
        oLocation.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oLocation);
        oHost.settle();
    }
}
