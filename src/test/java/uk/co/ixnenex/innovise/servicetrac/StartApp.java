package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixnenex.innovise.servicetrac.app.FrmSettingsActivity;

/**
 * The start command (README): the gateway stand-in, and the app (cMyApp) on a fresh device under
 * Robolectric, opened from its launcher activity (FrmLoginActivity); prints what the screen
 * shows. A device with no account is sent to the registration tab of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost oHost = AppHost.start();
        // Plain launch with no registration, so the device has no account.
        oHost.launch();
        System.out.println(oHost.screen());
        assertTrue(RuntimeEnvironment.getApplication() instanceof cMyApp);
        FrmSettingsActivity oSettings = oHost.top(FrmSettingsActivity.class);
        // The default of 0 makes the check fail when the selected_tab extra is missing.
        assertEquals(10, oSettings.getIntent().getIntExtra("selected_tab", 0));
        assertTrue(oSettings.findViewById(R.id.registrationtab_btnRegister).isShown());
    }
}
