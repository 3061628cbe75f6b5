package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * The login's password rule: a wrong password, or an empty one for a user who has a password, is
 * refused with the app's message; a user with no password logs in with an empty one.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void refusesWrongOrMissingPasswords() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        FrmLoginActivity oLogin = oHost.launchRegistered();
        // The toast is only checked to contain this message, so extra text around it does not fail
        // the check.
        String strRefused = oApp.getString(R.string.error_invalid_login_try_again);

        oHost.type(R.id.login_txtPassword, "4321");
        oHost.click(R.string.login_button_logon);
        // String.valueOf turns a missing toast into "null", so a missing message fails the assert
        // instead of throwing.
        assertTrue(String.valueOf(oHost.toast()).contains(strRefused));
        // A refused login leaves the login screen on top.
        oHost.top(FrmLoginActivity.class);

        oHost.type(R.id.login_txtPassword, "");
        oHost.click(R.string.login_button_logon);
        assertTrue(String.valueOf(oHost.toast()).contains(strRefused));
        oHost.top(FrmLoginActivity.class);

        // Bob Baker has no password
        ((Spinner) oLogin.findViewById(R.id.login_spUsername)).setSelection(1);
        // Lets the spinner's selection take effect before logging on.
        oHost.settle();
        oHost.click(R.string.login_button_logon);
        TextView lblWelcome = oHost.top(frmMainMenuActivity.class).findViewById(R.id.home_lblwelcomeuser);
        assertEquals(oApp.getString(R.string.mainmenu_welcome_message, "Bob Baker"), lblWelcome.getText().toString());
    }
}
