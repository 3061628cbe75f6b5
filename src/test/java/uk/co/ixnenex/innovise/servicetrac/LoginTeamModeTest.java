package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.fragments.cLVFragment;

/**
 * Login in a team login mode with the times filter (TEAM_TIMES_TV, set in the site's device
 * profile): after the password, the times filter, then the team; the to-do screen opens on its
 * tree, and the login reaches the gateway with the team. Logged out, a user's tag logs in the
 * same way, and the gateway gets that login once, with the team.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTeamModeTest {

    @Test
    public void logsInThroughTimesAndTeamToTheTree() throws Exception {
        AppHost oHost = AppHost.start();
        ScanHost.install();
        // The mode is set before the login screen opens, so the login follows it.
        AppHost.setDeviceProfile("APP_LOGIN_MODE", "4");
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        // the first tap closes the times filter's hint bubble, the second applies the filter
        oHost.click(R.string.timesfilter_apply);
        oHost.click(R.string.timesfilter_apply);
        oHost.click("Cleaning");

        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        // The to-do screen must open on the audits tab. The -1 fallback makes a missing extra
        // fail.
        assertEquals(cLVFragment.eTabTypeEnumerator.kAUDITS.getEnumID(), oToDo.getIntent().getIntExtra("open_tv", -1));
        assertEquals("Cleaning", ((TextView) oToDo.findViewById(R.id.todo_lblTeamSelection)).getText().toString());
        // The login reaches the gateway after the screen changes, so it is waited for.
        oHost.waitFor("the login at the gateway", () -> AppHost.gatewayLogins().length() == 1);
        // The login must carry the chosen team's id.
        assertEquals("7e000000-0000-4000-8000-000000000001", AppHost.gatewayLogins().getJSONObject(0).getString("TeamId"));

        // logged out, Bob's tag logs in: times filter, team, then one login at the gateway
        oHost.menu(R.id.action_logout);
        // The tag is scanned on the login screen in place of a typed password.
        ScanHost.tapTag(oHost, oHost.top(FrmLoginActivity.class), "04B0B0B0B0B0B0", null);
        oHost.click(R.string.timesfilter_apply);
        oHost.click(R.string.timesfilter_apply);
        oHost.click("Cleaning");
        oHost.top(FrmToDoActivity.class);
        // Waits until the newest entry has a team. Entries without one, such as the logout, come
        // before it.
        oHost.waitFor("the tag login at the gateway, with the team", () -> {
            JSONArray arrLogins = AppHost.gatewayLogins();
            return arrLogins.length() >= 3 && arrLogins.optJSONObject(arrLogins.length() - 1).has("TeamId");
        });
        JSONArray arrLogins = AppHost.gatewayLogins();
        // Exactly three entries: the first login, the logout and the tag login. The tag login must
        // arrive only once.
        assertEquals("logins and logouts at the gateway", 3, arrLogins.length());
        assertEquals("7e000000-0000-4000-8000-000000000001", arrLogins.getJSONObject(2).getString("TeamId"));
    }
}
