/*
 * Logs in by password through AppHost, then checks the main menu's welcome line and the login
 * entry that reaches the gateway.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/** A user logs in by password (legacy login mode): the main menu welcomes them and the login reaches the gateway */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInToTheMainMenu() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);

        TextView lblWelcome = oHost.top(frmMainMenuActivity.class).findViewById(R.id.home_lblwelcomeuser);
        // The expected text is the app's welcome string formatted with the user's display name.
        assertEquals(oApp.getString(R.string.mainmenu_welcome_message, "Alice Able"), lblWelcome.getText().toString());
        // waitFor repeats the check until the gateway holds exactly one login entry, then the
        // first entry must be a LOGIN for this user's id.
        oHost.waitFor("the login at the gateway", () -> AppHost.gatewayLogins().length() == 1);
        JSONObject oLogin = AppHost.gatewayLogins().getJSONObject(0);
        assertEquals("LOGIN", oLogin.getString("Action"));
        assertEquals("5e000000-0000-4000-8000-000000000001", oLogin.getString("UserId"));
    }
}
