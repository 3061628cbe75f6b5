package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * Scanning on the to-do screen's tree: a location's barcode, read by the scanner app that
 * FrmScanTagActivity hands off to, and a location's NFC tag, delivered by foreground dispatch,
 * each bring the tree to their location; a code the data doesn't know gives the app's message.
 * The scans are logged and reach the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTagTest {

    @Test
    public void scansBringTheTreeToTheirLocation() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        // SHOW_BARCODE_SCAN_BUTTON is set to "true" before the app is launched, so the profile is
        // already in place when Bob logs on.
        GatewayRecords.put("inno_deviceprofileelement", "d2000000-0000-4000-8000-0000000000b1", new JSONObject()
                .put("inno_deviceprofileelementid", "d2000000-0000-4000-8000-0000000000b1").put("inno_deviceprofileuniqueid", 1)
                .put("inno_name", "SHOW_BARCODE_SCAN_BUTTON").put("inno_value", "true"));
        // The tag and the location point at each other: the tag's inno_location is the location's
        // id, and the location's inno_tag is the tag's id. FLOOR-0001 is the code the first scan
        // sends.
        GatewayRecords.put("inno_tag", "7a000000-0000-4000-8000-0000000000b2", new JSONObject()
                .put("inno_tagid", "7a000000-0000-4000-8000-0000000000b2").put("inno_name", "First floor tag").put("inno_scancode", "FLOOR-0001")
                .put("inno_type", 341380001).put("inno_status", 341380002).put("statecode", 0).put("statuscode", 1)
                .put("inno_location", "10000000-0000-4000-8000-000000000002"));
        GatewayRecords.put("inno_location", "10000000-0000-4000-8000-000000000002", new JSONObject()
                .put("inno_tag", "7a000000-0000-4000-8000-0000000000b2"));
        FrmLoginActivity oLogin = oHost.launchRegistered();
        // Bob Baker: no password, one team
        ((Spinner) oLogin.findViewById(R.id.login_spUsername)).setSelection(1);
        // Lets the spinner's selection take effect before the logon is clicked.
        oHost.settle();
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        oHost.click("Overdue Audits");
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        ListView lstSites = oToDo.findViewById(R.id.todo_lstSites);

        oHost.menu(R.id.action_scan_tag_main);
        ScanHost.scanned(oHost, "FLOOR-0001", "CODE_128");
        assertTrue(ScanHost.showsRow(lstSites, "First Floor"));

        // Without the wait, the app ignores the next scan and the tree stays at First Floor.
        Thread.sleep(3000); // the app takes one scan in 3 s
        // The NFC tap is delivered to the to-do activity itself, so it takes oToDo. The barcode
        // scans are started from the menu instead.
        ScanHost.tapTag(oHost, oToDo, "04A1B2C3D4E5F6", null);
        assertTrue(ScanHost.showsRow(lstSites, "Kitchen"));

        Thread.sleep(3000);
        oHost.menu(R.id.action_scan_tag_main);
        ScanHost.scanned(oHost, "NOPE-404", "CODE_128");
        assertEquals(oApp.getString(R.string.tag_error_not_found, "NOPE-404"), oHost.toast());
        // An unknown code leaves the tree where the last good scan put it.
        assertTrue(ScanHost.showsRow(lstSites, "Kitchen"));

        // the logs of the scans (their punctuation stripped by the app) at the gateway
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_info",
                "SUCCESS Scan audit log saved for location First Floor Non alphanumeric characters were stripped"));
        // The logs keep one record per scan, so a scan taken twice would make the count 2.
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_info",
                "SUCCESS Scan audit log saved for location Kitchen Non alphanumeric characters were stripped"));
        // The log strips the punctuation from the code, so "NOPE-404" appears as NOPE404. The
        // toast above keeps the hyphen.
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_info",
                "NOT FOUND Tag with Scancode NOPE404 does not exist in the system Non alphanumeric characters were stripped"));
    }
}
