package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmSettingsActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptorService;

/**
 * Register the device with a site code, unregister it from settings behind the admin password,
 * register it again; the account removed in the system's settings takes the app's data.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest {

    @Test
    public void registersUnregistersAndRegistersAgain() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launch();
        oHost.click(R.string.about_full_sync_dialog_cancel);
        // the battery prompt declined holds off no timed sync
        assertFalse(cApplicationData.getIsFfsInitiating());
        oHost.type(R.id.registrationtab_txtClientCode, AppHost.SITE);
        oHost.click(R.string.settings_register_button);

        // the account is the site's, the first sync installed the database and the login lists its users
        Account[] arrAccounts = AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY));
        assertEquals("SITE " + AppHost.SITE, arrAccounts[0].name);
        assertTrue(cDatabaseManager.getDeviceRegistered(oApp));
        Spinner spUsers = oHost.top(FrmLoginActivity.class).findViewById(R.id.login_spUsername);
        assertEquals(2, spUsers.getCount());

        // settings behind the admin password: a wrong one is refused
        oHost.menu(R.id.action_settings);
        oHost.type(R.id.customalert_txtPassword, "1234");
        oHost.click(R.string.customalert_Ok);
        assertEquals(oApp.getString(R.string.loginpage_invalidpassword), oHost.toast());
        oHost.top(FrmLoginActivity.class);

        oHost.menu(R.id.action_settings);
        oHost.type(R.id.customalert_txtPassword, "ADMIN_PASSWORD_PLACEHOLDER");
        oHost.click(R.string.customalert_Ok);
        oHost.top(FrmSettingsActivity.class);
        oHost.click(R.string.settings_unregister_button);
        assertEquals(oApp.getString(R.string.settings_unregister_done_title), oHost.toast());
        assertEquals(0, AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY)).length);
        assertFalse(cDatabaseManager.getDeviceRegistered(oApp));
        assertFalse(oApp.getDatabasePath("LocalDB").exists());

        // registered again: the new account's first sync runs and the login lists the users
        oHost.click(R.string.about_full_sync_dialog_cancel);
        oHost.type(R.id.registrationtab_txtClientCode, AppHost.SITE);
        oHost.click(R.string.settings_register_button);
        assertEquals(2, ((Spinner) oHost.top(FrmLoginActivity.class).findViewById(R.id.login_spUsername)).getCount());

        // the account removed in the system's settings, beside another app's, while the sync service is up, takes the database
        AccountManager oAccounts = AccountManager.get(oApp);
        oAccounts.addAccountExplicitly(new Account("alice@example.com", "com.example.mail"), null, null);
        ServiceController<cSyncAdaptorService> oService = Robolectric.buildService(cSyncAdaptorService.class).create();
        oAccounts.removeAccountExplicitly(oAccounts.getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY))[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(oApp.getDatabasePath("LocalDB").exists());
        oService.destroy();
    }
}
