/*
 * Drives the login and to-do screens through manual syncs against gateway records the test edits,
 * and asserts the results in the UI, the notification, the gateway tables and the configuration
 * screens. The single test runs every step in order and depends on state left by the earlier
 * steps: the saved network, the renamed site folder and the stored first-failure time.
 * mPullToRefresh stands in for the finger and the display frames, mUsers reads the login spinner's
 * cursor rows, and mRowValue reads one row of the configuration list after scrolling to it.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAboutActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmConfigSettingsActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cConfigSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncInterval;

/**
 * Manual sync. Offline, the login screen's pull-to-refresh only says so; a failed sync says
 * so too, and from the second failure on how many and how long since the first; online it brings
 * down what changed at the gateway (a user renamed, a user added). Alice then saves an audit
 * (the site has turned automatic upload off) and the to-do screen's sync action sends it up,
 * where the gateway applies it. The configuration values show the manual sync, and tapping sync
 * interval 1's last run shows its statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {

    /**
     * Id of a user the gateway already has; the test changes only this user's fullname, so the
     * login list shows the new name after the sync.
     */
    private static final String kBOB = "5e000000-0000-4000-8000-000000000002";
    /**
     * Id of a user the login does not list at first; the sync must add her.
     */
    private static final String kCAROL = "5e000000-0000-4000-8000-000000000003";

    /**
     * A single method, because each step relies on what the earlier steps left behind.
     */
    @Test
    public void syncsBothWays() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        FrmLoginActivity oLogin = oHost.launchRegistered();
        // Renames Bob, so the list expected after the online pull has "Robert Baker" where "Bob
        // Baker" was.
        GatewayRecords.put("systemuser", kBOB, new JSONObject().put("fullname", "Robert Baker"));
        GatewayRecords.put("systemuser", kCAROL, new JSONObject().put("systemuserid", kCAROL).put("firstname", "Carol")
                .put("fullname", "Carol Cole").put("isdisabled", false).put("inno_mobilepassword", "5678"));
        // A user-to-device record whose user lookup is kCAROL, added beside her user record.
        GatewayRecords.put("inno_usermobiledevice", "d3000000-0000-4000-8000-000000000003", new JSONObject()
                .put("inno_usermobiledeviceid", "d3000000-0000-4000-8000-000000000003").put("inno_usermobiledevicelookup", kCAROL)
                .put("inno_mobiledeviceuserlookup", "d0000000-0000-4000-8000-000000000001").put("statecode", 0));
        // With automatic upload at 0, saving the audit leaves the gateway's inno_auditsession
        // table empty until the sync action runs.
        AppHost.setDeviceProfile("AUTO_UPLOAD_SYNC", "0");

        ConnectivityManager oConnectivity = (ConnectivityManager) oApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored before the online pulls.
        android.net.NetworkInfo oNetwork = oConnectivity.getActiveNetworkInfo();
        shadowOf(oConnectivity).setActiveNetworkInfo(null);
        // The toast read here is discarded, so the comparison after the pull sees the toast from
        // that pull.
        oHost.toast();
        mPullToRefresh(oHost, oLogin);
        assertEquals(oApp.getString(R.string.error_no_internet_connection), oHost.toast());
        // Offline, nothing changed: the list still holds the two users from registration.
        assertEquals(List.of("Alice Able", "Bob Baker"), mUsers(oLogin));

        // online, the gateway (its site gone a while) fails the sync twice; the second time, 5
        // minutes after the first, tells both the count and the time since
        shadowOf(oConnectivity).setActiveNetworkInfo(oNetwork);
        File fleSite = AppHost.gatewayFile("");
        File fleAway = new File(fleSite.getParentFile(), "away");
        // Moving the site's folder aside makes the gateway fail while the network is still up;
        // assertTrue stops the test at once if the rename did not happen.
        assertTrue(fleSite.renameTo(fleAway));
        mPullToRefresh(oHost, oLogin);
        // The first failure shows only the plain no-connection message.
        assertEquals(oApp.getString(R.string.error_no_internet_connection), oHost.toast());
        // Moves the stored first-failure time 310 000 ms back, which is 5 min 10 s, so the second
        // failure's message gives "2" failures and "5" for the time since the first.
        oApp.getSharedPreferences(ReflectionHelpers.<String>getStaticField(cApplicationData.class, "kPREFS_NAME"), Context.MODE_PRIVATE).edit()
                .putLong(ReflectionHelpers.getStaticField(cApplicationData.class, "kPREFS_KEY_SYNC_FAIL_TIME"), System.currentTimeMillis() - 310000).commit();
        mPullToRefresh(oHost, oLogin);
        String strFailed = oApp.getString(R.string.notification_sync_failed_x_times, "2", "5");
        assertTrue(oHost.screen(), oHost.screen().contains(strFailed));
        // The same text must be the content of the first posted notification as well as on screen.
        assertEquals(strFailed, shadowOf(shadowOf((NotificationManager) oApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0)).getContentText().toString());
        oHost.click(R.string.customalert_Ok);
        // Restores the site folder so that the next pull can succeed.
        assertTrue(fleAway.renameTo(fleSite));

        mPullToRefresh(oHost, oLogin);
        // Carol is added and Bob is now listed under his new full name.
        assertEquals(List.of("Alice Able", "Carol Cole", "Robert Baker"), mUsers(oLogin));

        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.click("Overdue Audits");
        oHost.click("Cleaning");
        oHost.click("Audit");
        oHost.click("Overall condition");
        oHost.click("Pass");
        oHost.menu(R.id.action_save);
        oHost.top(FrmToDoActivity.class);
        assertEquals(0, GatewayRecords.table("inno_auditsession").length());
        oHost.menu(R.id.action_sync);
        assertEquals(1, GatewayRecords.table("inno_auditsession").length());
        // The upload leaves one file under this device's uploads folder.
        assertEquals(1, AppHost.gatewayFile("uploads/" + AppHost.DEVICE_ID).list().length);

        oHost.menu(R.id.action_info);
        // the user scrolls down to the support lines, under the buttons
        View oBottom = oHost.top(FrmAboutActivity.class).findViewById(R.id.about_lblWebsite);
        // Scrolls the about screen so that the button below it can be reached by the click.
        oBottom.requestRectangleOnScreen(new Rect(0, 0, oBottom.getWidth(), oBottom.getHeight()), true);
        oHost.click(R.string.about_more_info_button);
        FrmConfigSettingsActivity oConfig = oHost.top(FrmConfigSettingsActivity.class);
        // Index 0 is sync interval 1, the interval whose row is tapped below.
        cSyncInterval oInterval = cSyncAgentSettings.getSyncIntervals(oApp)[0];
        // Both sides use the default date-time format, so the row must show exactly the stored
        // manual-sync time.
        assertEquals(java.text.SimpleDateFormat.getDateTimeInstance().format(cSyncAgentSettings.getLastManualSync(oApp)),
                mRowValue(oConfig, oApp.getString(R.string.configsettings_last_manual_sync)));
        assertEquals(java.text.SimpleDateFormat.getDateTimeInstance().format(oInterval.LastUpdate),
                mRowValue(oConfig, oApp.getString(R.string.configsettings_sync_interval1_last_run)));
        oHost.click(oApp.getString(R.string.configsettings_sync_interval1_last_run));
        FrmSyncStatsActivity oStats = oHost.top(FrmSyncStatsActivity.class);
        assertEquals(oInterval.getTimelineReport(), ((TextView) oStats.findViewById(R.id.syncstats_text)).getText().toString());
    }

    /** The users the login screen offers */
    private static List<String> mUsers(FrmLoginActivity oLogin) {
        // Each spinner item is a Cursor row; getColumnIndex gives -1 if "fullname" is absent, and
        // getString then fails.
        Spinner spUsers = oLogin.findViewById(R.id.login_spUsername);
        List<String> lstUsers = new ArrayList<>();
        for (int i = 0; i < spUsers.getCount(); i++) {
            Cursor oRow = (Cursor) spUsers.getItemAtPosition(i);
            lstUsers.add(oRow.getString(oRow.getColumnIndex("fullname")));
        }
        return lstUsers;
    }

    /** The user pulls the screen down and lets go */
    private static void mPullToRefresh(AppHost oHost, Activity oScreen) {
        SwipeRefreshLayout oPull = oScreen.findViewById(R.id.pullToRefresh);
        long lngDown = SystemClock.uptimeMillis();
        // The finger stays at the horizontal middle, so only the y coordinate changes.
        float fltX = oPull.getWidth() / 2f;
        oPull.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown, MotionEvent.ACTION_DOWN, fltX, 10, 0));
        // 33 moves, at y = 30, 60 … 990, each with an event time y ms after the down, so the drag
        // reaches 990 px before the release at 1000.
        for (int y = 30; y <= 1000; y += 30) {
            oPull.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown + y, MotionEvent.ACTION_MOVE, fltX, y, 0));
        }
        oPull.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown + 1000, MotionEvent.ACTION_UP, fltX, 1000, 0));
        // the display's part, which Robolectric leaves out: its frames run the spinner's animation to its end
        for (int i = 0; i < oPull.getChildCount(); i++) {
            // Only children with a pending animation have onAnimationEnd called, reflectively;
            // skipping this step would leave the spinner's animation unfinished.
            if (oPull.getChildAt(i).getAnimation() != null) {
                ReflectionHelpers.callInstanceMethod(oPull.getChildAt(i), "onAnimationEnd");
            }
        }
        // Lets the work started by the release finish before the caller checks toasts or lists.
        oHost.settle();
    }

    /** The value the configuration list shows in the row with this title, scrolled to it */
    private static String mRowValue(FrmConfigSettingsActivity oConfig, String strTitle) {
        ListView lstRows = oConfig.findViewById(R.id.configsettings_listview);
        for (int i = 0; i < lstRows.getCount(); i++) {
            Object oItem = lstRows.getItemAtPosition(i);
            // Matched by Title; other items in the list are skipped by the instanceof check.
            if (oItem instanceof cConfigSettingsItem && strTitle.equals(((cConfigSettingsItem) oItem).Title)) {
                // Selecting the row scrolls the list to it; idling the main looper lays the list
                // out, and only then does the row have a child view.
                lstRows.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Child views exist only for visible rows, so the index is taken relative to the
                // first visible position: for example, row 12 with row 9 at the top is child 3.
                View oRow = lstRows.getChildAt(i - lstRows.getFirstVisiblePosition());
                assertEquals(strTitle, ((TextView) oRow.findViewById(R.id.list_item_title)).getText().toString());
                return ((TextView) oRow.findViewById(R.id.list_item_value)).getText().toString();
            }
        }
        // Reached when no item in the list has this title.
        throw new AssertionError("no row " + strTitle);
    }
}
