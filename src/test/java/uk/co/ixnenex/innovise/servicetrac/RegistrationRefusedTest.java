/*
 * Launches an unregistered app and presses Register twice on the settings screen, once with no
 * site code and once with an unknown one. After each attempt it reads the error label, then
 * confirms that no gateway account was added.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmSettingsActivity;

/** Registration mistakes: an empty site code and one the gateway doesn't know are refused with the app's message, and no account is made */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusedTest {

    @Test
    public void refusesEmptyAndUnknownSiteCodes() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launch();
        // Dismisses the prompt shown at launch so the settings screen is on top.
        oHost.click(R.string.about_full_sync_dialog_cancel);
        TextView lblError = oHost.top(FrmSettingsActivity.class).findViewById(R.id.registrationtab_lblError);

        // Register is pressed before any code is typed.
        oHost.click(R.string.settings_register_button);
        assertEquals(oApp.getString(R.string.frmsettings_error_sitecode), lblError.getText().toString());

        oHost.type(R.id.registrationtab_txtClientCode, "no-such-site");
        oHost.click(R.string.settings_register_button);
        assertEquals(oApp.getString(R.string.error_invalid_registration_code), lblError.getText().toString());

        oHost.top(FrmSettingsActivity.class);
        // Zero gateway accounts means neither attempt registered the device.
        assertEquals(0, AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY)).length);
    }
}
