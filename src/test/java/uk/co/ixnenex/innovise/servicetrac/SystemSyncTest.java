package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.sync.OnClearFromRecentService;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * What the system runs. The site keeps background sync on (a background timer, and on while
 * nobody is logged in). While the app's screens are up, a boot starts no sync; once the app is
 * closed its sync adapter is set to sync automatically, daily: the system's periodic sync runs
 * it, and after a boot the app asks for a sync at once, which brings what the gateway changed.
 * Later, logged in, the app swiped away from the recent apps logs the user out at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSyncTest {

    @Test
    public void syncsAsTheSystemRunsIt() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // A 600 s timer, so no timer tick moves the last sync date during the test.
        AppHost.setDeviceProfile("BG_TIMER_INTERVAL_SECS", "600");
        // Set before the launch, so the registered app picks it up.
        AppHost.setDeviceProfile("SYNC_AGENT_CONTROL", "1");
        oHost.launchRegistered();
        // Assumes the registration left at least one gateway account; the first one is used.
        Account oAccount = AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY))[0];
        String strAuthority = oApp.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC);
        // The baseline that the boot below must leave unchanged.
        Date dtmSynced = cSyncAdaptor.getLastSyncDate(oApp);
        oApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        oHost.settle();
        // The app's screens are up, so the boot started no sync.
        assertEquals(dtmSynced, cSyncAdaptor.getLastSyncDate(oApp));

        // Leaving the app closes it, which turns on automatic sync with a single periodic sync.
        oHost.back();
        assertTrue(ContentResolver.getSyncAutomatically(oAccount, strAuthority));
        List<PeriodicSync> lstPeriodic = ContentResolver.getPeriodicSyncs(oAccount, strAuthority);
        assertEquals(1, lstPeriodic.size());
        assertEquals(cSyncAgentSettings.getSyncPeriod(oApp), lstPeriodic.get(0).period);
        // the system's part: the period is up, so SyncManager runs the sync adapter
        ContentResolver.requestSync(oAccount, strAuthority, lstPeriodic.get(0).extras);
        oHost.settle();
        // after() is strict, so a sync must have run since the baseline.
        assertTrue(cSyncAdaptor.getLastSyncDate(oApp).after(dtmSynced));

        // Changed after the periodic sync, so only the boot's sync can bring the new name.
        GatewayRecords.put("systemuser", "5e000000-0000-4000-8000-000000000002", new JSONObject().put("fullname", "Bob Brown"));
        oApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        oHost.settle();
        assertEquals("Bob Brown", mUserName("5e000000-0000-4000-8000-000000000002"));

        // launch, not launchRegistered: the device is already registered.
        oHost.launch();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        // The logon started this service; it must be the first one left in the queue of started
        // services.
        Intent oStarted = shadowOf(oApp).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), oStarted.getComponent().getClassName());
        // the system's part: the user swipes the app away from the recent apps
        OnClearFromRecentService oService = Robolectric.buildService(OnClearFromRecentService.class, oStarted).create().startCommand(0, 1).get();
        oService.onTaskRemoved(new Intent(Intent.ACTION_MAIN));
        // The logout reaches the gateway later, so the test polls for it.
        oHost.waitFor("the logout at the gateway", () -> mLastAction().equals("LOGOUT"));
        assertTrue(shadowOf(oService).isStoppedBySelf());
    }

    /** The user's name in the app's database */
    private static String mUserName(String strUserId) throws Exception {
        cSystemuser oUser = (cSystemuser) cDatabaseManager.getInstance().Load(UUID.fromString(strUserId), new cSystemuser(), RuntimeEnvironment.getApplication());
        return oUser == null ? null : oUser.Fullname;
    }

    /** What the gateway last heard of the device's user: LOGIN or LOGOUT */
    private static String mLastAction() {
        JSONArray arrLogins = AppHost.gatewayLogins();
        // An empty log gives "" so the wait keeps polling instead of failing; the last entry is
        // the latest action.
        return arrLogins.length() == 0 ? "" : arrLogins.optJSONObject(arrLogins.length() - 1).optString("Action");
    }
}
