package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAboutActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.webservice.cServerTime;

/**
 * The sync interval timer. The site gives the device a background timer (every 2 s) and a
 * second sync interval (30 min); a manual sync brings them, and from the next screen on the timer
 * runs. While a force full sync is being begun (its warning up) the timer holds off; once that is
 * cancelled it syncs the due interval by itself, bringing what the gateway changed meanwhile. A
 * warning cancelled by a tap outside it holds the timer off no longer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTimerTest {

    @Test
    public void syncsWhenAnIntervalIsDue() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        AppHost.setDeviceProfile("BG_TIMER_INTERVAL_SECS", "2");
        AppHost.setDeviceProfile("SYNC_INTERVAL2", "30");
        oHost.menu(R.id.action_sync);
        assertEquals(2, cSyncAgentSettings.getBgTimerIntervalSecs(oApp));
        assertEquals(cServerTime.MinimumDate(), cSyncAgentSettings.getSyncIntervals(oApp)[1].LastUpdate);
        GatewayRecords.put("systemuser", "5e000000-0000-4000-8000-000000000002", new JSONObject().put("fullname", "Bob Brown"));

        oHost.menu(R.id.action_about);
        oHost.click(R.string.about_force_full_sync_button);
        long lngUntil = System.currentTimeMillis() + 7000;
        oHost.waitFor("7 s", () -> System.currentTimeMillis() > lngUntil);
        assertEquals(cServerTime.MinimumDate(), cSyncAgentSettings.getSyncIntervals(oApp)[1].LastUpdate);
        assertEquals("Bob Baker", mUserName("5e000000-0000-4000-8000-000000000002"));

        Date dtmCancelled = new Date();
        oHost.click(R.string.about_full_sync_dialog_cancel);
        oHost.waitFor("the timer's sync", () -> "Bob Brown".equals(mUserName("5e000000-0000-4000-8000-000000000002")));
        oHost.settle();
        assertTrue(cSyncAgentSettings.getSyncIntervals(oApp)[1].LastUpdate.after(dtmCancelled));
        oHost.top(FrmAboutActivity.class);

        // the warning cancelled by a tap outside it holds the timer off no longer
        oHost.click(R.string.about_force_full_sync_button);
        assertTrue(cApplicationData.getIsFfsInitiating());
        ShadowDialog.getLatestDialog().cancel();
        oHost.settle();
        assertFalse(cApplicationData.getIsFfsInitiating());
    }

    /** The user's name in the app's database */
    private static String mUserName(String strUserId) {
        try {
            cSystemuser oUser = (cSystemuser) cDatabaseManager.getInstance().Load(UUID.fromString(strUserId), new cSystemuser(), RuntimeEnvironment.getApplication());
            return oUser == null ? null : oUser.Fullname;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
