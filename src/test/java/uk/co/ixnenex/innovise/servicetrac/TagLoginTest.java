package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * Login by tag: a known user's tag logs in without a password, scanned by the barcode scanner app
 * (the login screen's scan action) or tapped on the NFC reader; a disabled user's tag is refused
 * with the app's message. Each scan is logged for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class TagLoginTest {

    @Test
    public void logsInWithAUsersTag() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        ScanHost.install();
        // Turns on the barcode scan button, so that action_scan is in the login screen's menu.
        GatewayRecords.put("inno_deviceprofileelement", "d2000000-0000-4000-8000-0000000000b1", new JSONObject()
                .put("inno_deviceprofileelementid", "d2000000-0000-4000-8000-0000000000b1").put("inno_deviceprofileuniqueid", 1)
                .put("inno_name", "SHOW_BARCODE_SCAN_BUTTON").put("inno_value", "true"));
        // A disabled user, whose tag (below) points at him through inno_user.
        GatewayRecords.put("systemuser", "5e000000-0000-4000-8000-0000000000d1", new JSONObject()
                .put("systemuserid", "5e000000-0000-4000-8000-0000000000d1").put("fullname", "Dan Dormant").put("isdisabled", true));
        GatewayRecords.put("inno_tag", "7a000000-0000-4000-8000-0000000000d1", new JSONObject()
                .put("inno_tagid", "7a000000-0000-4000-8000-0000000000d1").put("inno_name", "Dan Dormant").put("inno_scancode", "04D0D0D0D0D0D0")
                .put("inno_type", 341380003).put("inno_status", 341380001).put("statecode", 0).put("statuscode", 1)
                .put("inno_user", "5e000000-0000-4000-8000-0000000000d1"));
        FrmLoginActivity oLogin = oHost.launchRegistered();

        // Refused with the disabled user's message, and the login screen stays in front.
        ScanHost.tapTag(oHost, oLogin, "04D0D0D0D0D0D0", null);
        assertEquals(oApp.getString(R.string.error_user_disabled), oHost.toast());
        oHost.top(FrmLoginActivity.class);

        Thread.sleep(3000); // the app takes one scan in 3 s
        oHost.menu(R.id.action_scan);
        // Bob Baker's tag in the synced data, read by the scanner app as a CODE_128 barcode.
        ScanHost.scanned(oHost, "04B0B0B0B0B0B0", "CODE_128");
        TextView lblWelcome = oHost.top(frmMainMenuActivity.class).findViewById(R.id.home_lblwelcomeuser);
        assertEquals(oApp.getString(R.string.mainmenu_welcome_message, "Bob Baker"), lblWelcome.getText().toString());

        oHost.menu(R.id.action_logout);
        // The logout happened within 3 s of the scan, so the test waits again before the NFC tap.
        Thread.sleep(3000);
        ScanHost.tapTag(oHost, oHost.top(FrmLoginActivity.class), "04B0B0B0B0B0B0", null);
        lblWelcome = oHost.top(frmMainMenuActivity.class).findViewById(R.id.home_lblwelcomeuser);
        assertEquals(oApp.getString(R.string.mainmenu_welcome_message, "Bob Baker"), lblWelcome.getText().toString());

        // the scans, logged for their users (the app strips the log's punctuation), reach the gateway
        assertEquals(2, ScanHost.gatewayCount("inno_scanauditlog", "inno_info",
                "SUCCESS Login tag scan for user Bob Baker Non alphanumeric characters were stripped"));
        // One error log for Dan Dormant's refused tap.
        assertEquals(1, ScanHost.gatewayCount("inno_scanauditlog", "inno_info",
                "ERROR INFO Login tag scan for disabled user Dan Dormant Non alphanumeric characters were stripped"));
    }
}
