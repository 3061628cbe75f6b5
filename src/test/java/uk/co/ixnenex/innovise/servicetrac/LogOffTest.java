package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * Log off from the main menu (legacy mode), then, the site having switched the device to a
 * team mode (TEAM_LV, taken by a sync), from the to-do screen: each time back to the login
 * screen, nobody logged in, and the logout at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOffTest {

    @Test
    public void logsOffFromMainMenuAndToDo() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        oHost.menu(R.id.action_logout);
        oHost.top(FrmLoginActivity.class);
        assertFalse(cApplicationData.sharedApplicationData(oApp).getIsLoggedIn());
        // The logout reaches the gateway after the screen has changed, so it is waited for rather
        // than asserted at once.
        oHost.waitFor("the logout at the gateway", () -> mLogouts() == 1);

        // The new login mode is only taken up by the sync started next, from the login screen's
        // menu.
        AppHost.setDeviceProfile("APP_LOGIN_MODE", "1");
        oHost.menu(R.id.action_sync);
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        // In this mode the login asks for a team after the password.
        oHost.click("Cleaning");
        oHost.top(FrmToDoActivity.class);
        oHost.menu(R.id.action_logout);
        oHost.top(FrmLoginActivity.class);
        assertFalse(cApplicationData.sharedApplicationData(oApp).getIsLoggedIn());
        // The gateway's list keeps every action since start, so the count reaches 2 only with this
        // second logout.
        oHost.waitFor("the second logout at the gateway", () -> mLogouts() == 2);
    }

    /** The logouts the gateway has had */
    private static int mLogouts() {
        JSONArray arrLogins = AppHost.gatewayLogins();
        int intLogouts = 0;
        for (int i = 0; i < arrLogins.length(); i++) {
            // Only entries whose Action is exactly "LOGOUT" count. LOGIN entries share the same
            // list.
            intLogouts += arrLogins.optJSONObject(i).optString("Action").equals("LOGOUT") ? 1 : 0;
        }
        return intLogouts;
    }
}
