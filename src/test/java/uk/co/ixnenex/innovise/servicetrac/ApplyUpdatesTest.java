package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmApplyUpdatesActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;
import uk.co.ixnenex.innovise.servicetrac.database.cSystemuser;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAdaptor;

/**
 * The site adds a second sync interval (taken by a manual sync), then, while Alice has an
 * audit open, changes two records; the system's sync downloads them but holds them back (the
 * audit screen allows no updates). Alice cancels the audit and goes back to the main menu, whose
 * new-data tile shows the two updates; she taps it at once and taps Apply (twice: the second tap
 * is ignored): the updates go into the database and the main menu says all are applied.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyUpdatesTest {

    private static final String kBOB = "5e000000-0000-4000-8000-000000000002";
    private static final String kDEPOT = "10000000-0000-4000-8000-000000000004";

    @Test
    public void appliesTheDownloadedUpdates() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        // The site's second sync interval is set before the manual sync below, which brings it
        // onto the device.
        AppHost.setDeviceProfile("SYNC_INTERVAL2", "30");
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.menu(R.id.action_sync);
        oHost.click("Overdue Audits");
        oHost.click("Cleaning");
        oHost.click("Audit");
        // These records are put at the gateway after the manual sync, so only the system's sync
        // can download them.
        GatewayRecords.put("systemuser", kBOB, new JSONObject().put("fullname", "Bob Brown"));
        GatewayRecords.put("inno_location", kDEPOT, new JSONObject().put("inno_name", "Depot North"));
        // the system's part: it runs the sync adapter (its periodic sync) while the audit is open
        Account oAccount = AccountManager.get(oApp).getAccountsByType(oApp.getString(R.string.ACCOUNT_TYPE_GATEWAY))[0];
        ContentResolver.requestSync(oAccount, oApp.getString(R.string.CONTENT_AUTHORITY_SERVICETRAC), new Bundle());
        oHost.settle();
        assertEquals(oApp.getString(R.string.syncadapter_toast_new_updates), oHost.toast());
        // The updates are downloaded but held back: two are pending, and the database still holds
        // the old name.
        assertEquals(2, cSyncAdaptor.PendingUpdates);
        assertEquals("Bob Baker", mUser().Fullname);

        oHost.back();
        oHost.click(R.string.yes_label);
        oHost.top(FrmToDoActivity.class);
        // the user is quicker than the background: its work waits until the user has tapped
        List<Runnable> lstWaiting = new ArrayList<>();
        // From here on, every AsyncTask is queued in lstWaiting instead of being run. The menu's
        // and the apply screen's background work therefore stays unfinished while the user taps.
        ShadowPausedAsyncTask.overrideExecutor(lstWaiting::add);
        oHost.back();
        frmMainMenuActivity oMenu = oHost.top(frmMainMenuActivity.class);
        assertEquals(View.VISIBLE, oMenu.findViewById(R.id.home_NewData_layout).getVisibility());
        assertEquals("2", ((TextView) oMenu.findViewById(R.id.home_txtNewData)).getText().toString());
        oMenu.findViewById(R.id.home_NewData_layout).performClick();
        oHost.settle();
        View btnApply = mButton(oHost.top(FrmApplyUpdatesActivity.class).findViewById(android.R.id.content), oApp.getString(R.string.frmapplyupdates_title));
        // This count is taken once the apply screen is open, so only work queued by the taps is
        // measured.
        int intWaiting = lstWaiting.size();
        btnApply.performClick();
        btnApply.performClick();
        // Two taps queue exactly one task, because the second tap is ignored.
        assertEquals(intWaiting + 1, lstWaiting.size());
        // The override is cleared before replaying. Otherwise tasks started by the replayed work
        // would be added to lstWaiting while it is iterated, which an ArrayList refuses.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable oWork : lstWaiting) {
            // The queued work runs on the serial executor in the order it was queued.
            AsyncTask.SERIAL_EXECUTOR.execute(oWork);
        }
        oHost.settle();

        oMenu = oHost.top(frmMainMenuActivity.class);
        assertEquals(oApp.getString(R.string.frmapplyupdates_all_applied),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customalert_message)).getText().toString());
        assertEquals(0, cSyncAdaptor.PendingUpdates);
        // Not visible covers both hidden and gone.
        assertNotEquals(View.VISIBLE, oMenu.findViewById(R.id.home_NewData_layout).getVisibility());
        assertEquals("Bob Brown", mUser().Fullname);
        cLocation oDepot = (cLocation) cDatabaseManager.getInstance().Load(UUID.fromString(kDEPOT), new cLocation(), oApp);
        assertEquals("Depot North", oDepot.Name);
    }

    private static cSystemuser mUser() throws Exception {
        return (cSystemuser) cDatabaseManager.getInstance().Load(UUID.fromString(kBOB), new cSystemuser(), RuntimeEnvironment.getApplication());
    }

    /** The button showing this text */
    private static View mButton(View oView, String strText) {
        // The search is depth-first, and the first Button whose text matches wins; it returns null
        // when none matches. Only Button views, including subclasses, match.
        if (oView instanceof android.widget.Button && strText.contentEquals(((TextView) oView).getText())) {
            return oView;
        }
        // The instanceof check in the loop condition skips the loop for leaf views.
        for (int i = 0; oView instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) oView).getChildCount(); i++) {
            View oFound = mButton(((android.view.ViewGroup) oView).getChildAt(i), strText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }
}
