/*
 * Drives the app from login through the About screen's force full sync with AppHost and
 * Robolectric's dialog shadows. Gateway records are changed between login and the sync, so the
 * renamed users can only reach the login list through the full download. Afterwards the stored
 * last full sync time, read through cSyncAgentSettings, is checked against the value the
 * configuration list shows. The final part logs in again, saves an audit and tries the same
 * button. It then checks that nothing changed: still logged in and the same full sync time. The
 * helpers read the login spinner's cursor rows and lay out a configuration row so its shown text
 * can be compared.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAboutActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmConfigSettingsActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cConfigSettingsItem;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

/**
 * Force full sync. From the main menu's About, Alice begins a force full sync and lets the
 * count down run out: she is logged out, the database is downloaded whole and installed (with
 * what the gateway changed meanwhile: two users renamed), and the configuration values show the
 * full sync. Later, with an audit saved and still open, the About screen only warns.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceFullSyncTest {

    @Test
    public void reinstallsTheDatabaseAndLogsOut() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.top(frmMainMenuActivity.class);
        // Edited only after login, so the old names are already on the device and the new ones
        // must come from the full sync.
        GatewayRecords.put("systemuser", "5e000000-0000-4000-8000-000000000001", new JSONObject().put("fullname", "Alice Archer"));
        GatewayRecords.put("systemuser", "5e000000-0000-4000-8000-000000000002", new JSONObject().put("fullname", "Bob Brown"));
        // Taken before the sync begins. Date.after is strict, so a full sync stamped in the same
        // millisecond would fail the check further down.
        Date dtmBefore = new Date();

        oHost.menu(R.id.action_about);
        oHost.click(R.string.about_force_full_sync_button);
        oHost.click(R.string.about_full_sync_dialog_begin);
        // The count-down is the latest dialog the begin button opened, and its title identifies
        // it.
        Dialog oCountDown = ShadowDialog.getLatestDialog();
        assertEquals(oApp.getString(R.string.about_full_sync_warning_title), ((TextView) oCountDown.findViewById(R.id.customalert_title)).getText().toString());
        // Waits until the count-down dialog has closed, then lets the queued work finish before
        // checking the logout.
        oHost.waitFor("the count down", () -> !oCountDown.isShowing());
        oHost.settle();
        assertFalse(cApplicationData.sharedApplicationData(oApp).getIsLoggedIn());
        // The button is enabled again once the sync has ended.
        assertTrue(oHost.top(FrmAboutActivity.class).findViewById(R.id.about_btnForceFullSync).isEnabled());
        // Leaving About now lands on login, because the sync logged the user out.
        oHost.back();
        FrmLoginActivity oLogin = oHost.top(FrmLoginActivity.class);
        assertEquals(List.of("Alice Archer", "Bob Brown"), mUsers(oLogin));

        oHost.menu(R.id.action_about);
        View oBottom = oHost.top(FrmAboutActivity.class).findViewById(R.id.about_lblWebsite);
        // Brings the bottom of the About screen into view before the button there is clicked.
        oBottom.requestRectangleOnScreen(new Rect(0, 0, oBottom.getWidth(), oBottom.getHeight()), true);
        oHost.click(R.string.about_more_info_button);
        Date dtmFullSync = cSyncAgentSettings.getLastFullSync(oApp);
        assertTrue(dtmFullSync.after(dtmBefore));
        // The row must show the stored time formatted with the default date-time format, so any
        // other format fails the comparison.
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(dtmFullSync),
                mRowValue(oHost.top(FrmConfigSettingsActivity.class), oApp.getString(R.string.configsettings_last_force_full_sync)));
        // Two steps back, from the configuration list and then from About, return to login.
        oHost.back();
        oHost.back();

        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.click("Overdue Audits");
        oHost.click("Cleaning");
        oHost.click("Audit");
        oHost.click("Overall condition");
        oHost.click("Pass");
        oHost.menu(R.id.action_save);
        // The saved audit leaves a session open, so this time the force full sync button only
        // shows a warning.
        oHost.top(FrmToDoActivity.class);
        oHost.menu(R.id.action_info);
        oHost.click(R.string.about_force_full_sync_button);
        Dialog oWarning = ShadowDialog.getLatestDialog();
        assertEquals(oApp.getString(R.string.about_force_full_sync_session_active), ((TextView) oWarning.findViewById(R.id.customalert_message)).getText().toString());
        oHost.click(R.string.customalert_Ok);
        assertFalse(oWarning.isShowing());
        assertTrue(cApplicationData.sharedApplicationData(oApp).getIsLoggedIn());
        // The stored time is unchanged, so no second full sync ran.
        assertEquals(dtmFullSync, cSyncAgentSettings.getLastFullSync(oApp));
    }

    /** The users the login screen offers */
    private static List<String> mUsers(FrmLoginActivity oLogin) {
        // Each spinner item is a database cursor positioned on its row, and the name is read from
        // its fullname column in list order.
        Spinner spUsers = oLogin.findViewById(R.id.login_spUsername);
        List<String> lstUsers = new ArrayList<>();
        for (int i = 0; i < spUsers.getCount(); i++) {
            Cursor oRow = (Cursor) spUsers.getItemAtPosition(i);
            lstUsers.add(oRow.getString(oRow.getColumnIndex("fullname")));
        }
        return lstUsers;
    }

    /** The value the configuration list shows in the row with this title, scrolled to it */
    private static String mRowValue(FrmConfigSettingsActivity oConfig, String strTitle) {
        // Items other than cConfigSettingsItem, and items with other titles, are skipped.
        ListView lstRows = oConfig.findViewById(R.id.configsettings_listview);
        for (int i = 0; i < lstRows.getCount(); i++) {
            Object oItem = lstRows.getItemAtPosition(i);
            if (oItem instanceof cConfigSettingsItem && strTitle.equals(((cConfigSettingsItem) oItem).Title)) {
                // Selecting the row and idling the main looper lays it out. Its view then sits at
                // its position minus the first visible position among the list's children.
                lstRows.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                View oRow = lstRows.getChildAt(i - lstRows.getFirstVisiblePosition());
                // Checks that the view found really is the titled row before its value is read.
                assertEquals(strTitle, ((TextView) oRow.findViewById(R.id.list_item_title)).getText().toString());
                return ((TextView) oRow.findViewById(R.id.list_item_value)).getText().toString();
            }
        }
        // Reached only when no item carries the title.
        throw new AssertionError("no row " + strTitle);
    }
}
