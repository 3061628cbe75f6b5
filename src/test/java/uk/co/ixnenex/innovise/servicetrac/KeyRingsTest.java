package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmKeyItemListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmKeyRingListActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmUpdateTaskActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmUpdateKeySealActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cKey;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRing;
import uk.co.ixnenex.innovise.servicetrac.database.cKeyRingUsage;

/**
 * Alice, a key user, looks through the site's key rings (filtered by seal and text) and
 * their keys, takes both rings for a job, and when the job is done returns one with a new seal
 * and gives a reason for not resealing the other. Leaving the rings with a broken seal and no
 * reason, and the seal screen without a seal or reason, are refused. The seals and the usage log
 * reach the gateway on the next sync. Turning the phone while the list is filtered, before it
 * has loaded again, keeps the filter.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyRingsTest {

    /**
     * The job whose key ring usage the log checks read.
     */
    private static final String kINCIDENT = "1c000000-0000-4000-8000-000000000001";
    private static final String kHEAD_OFFICE_KEYS = "6e000000-0000-4000-8000-000000000001";
    private static final String kKITCHEN_KEYS = "6e000000-0000-4000-8000-000000000002";

    @Test
    public void takesAndReturnsKeyRingsWithAJob() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // a second key ring, with one key, kept for the kitchen
        GatewayRecords.put("inno_keyring", kKITCHEN_KEYS, new JSONObject().put("inno_keyringid", kKITCHEN_KEYS).put("inno_name", "Kitchen keys")
                .put("inno_hooknumber", "H2").put("inno_sealid", "S-2001").put("inno_sealbroken", false)
                .put("inno_keycaseid", "6b000000-0000-4000-8000-000000000001").put("statecode", 0));
        GatewayRecords.put("inno_keyringlocation", "6d000000-0000-4000-8000-000000000002", new JSONObject()
                .put("inno_keyringlocationid", "6d000000-0000-4000-8000-000000000002").put("inno_keyringid", kKITCHEN_KEYS)
                .put("inno_locationid", "10000000-0000-4000-8000-000000000003").put("inno_name", "Kitchen keys - Kitchen").put("statecode", 0));
        GatewayRecords.put("inno_key", "6f000000-0000-4000-8000-000000000003", new JSONObject().put("inno_keyid", "6f000000-0000-4000-8000-000000000003")
                .put("inno_keyringid", kKITCHEN_KEYS).put("inno_keytypeid", "6c000000-0000-4000-8000-000000000001").put("inno_name", "Store room")
                .put("inno_purpose", "Stores").put("inno_identifier", "SR-01").put("statecode", 0));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        TaskSteps.pause();
        oHost.click("Jobs Today");

        // the key rings, by seal and by text, and their keys
        TaskSteps.pause();
        oHost.menu(R.id.action_keys_management);
        FrmKeyRingListActivity oRings = oHost.top(FrmKeyRingListActivity.class);
        // The title carries the count: the head office ring and the kitchen ring.
        assertEquals("Keyrings (2 found)", mTitle(oRings));
        TaskSteps.pause();
        // No ring has a broken seal yet, so every ring counts as unbroken.
        oHost.click(R.string.keyringlist_filter_broken);
        assertEquals("Keyrings (0 found)", mTitle(oRings));
        TaskSteps.pause();
        oHost.click(R.string.keyringlist_filter_unbroken);
        assertEquals("Keyrings (2 found)", mTitle(oRings));
        // Lower case "kitchen" still finds "Kitchen keys".
        oHost.type(R.id.keyringlist_filter_text, "kitchen");
        oHost.settle();
        assertEquals("Keyrings (1 found)", mTitle(oRings));
        // the phone turned while filtered, quicker than the list loads again: it loads still filtered
        List<Runnable> lstWaiting = new ArrayList<>();
        // Tasks started while the activity is recreated are held back rather than run.
        ShadowPausedAsyncTask.overrideExecutor(lstWaiting::add);
        oHost.recreate();
        // The default executor is restored first, so anything the held tasks start runs normally.
        // The held tasks then run after the new activity is fully built.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lstWaiting.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        oHost.settle();
        oRings = oHost.top(FrmKeyRingListActivity.class);
        assertEquals("Keyrings (1 found)", mTitle(oRings));
        assertEquals(1, ((ListView) oRings.findViewById(R.id.keyringlist_listview)).getCount());
        // The filter is cleared so both rings can be found on screen.
        oHost.type(R.id.keyringlist_filter_text, "");
        oHost.settle();
        assertEquals(List.of("Store room"), mKeys(oHost, oRings, "Keyring: Kitchen keys"));
        assertEquals(List.of("Front door", "Kitchen door"), mKeys(oHost, oRings, "Keyring: Head Office keys"));
        TaskSteps.pause();
        oHost.back();

        // both rings taken for the job on arrival
        TaskSteps.tapToDoRow(oHost, oHost.top(FrmToDoActivity.class), "  \u2692 Leaking tap");
        FrmUpdateTaskActivity oTask = oHost.top(FrmUpdateTaskActivity.class);
        TaskSteps.scrollTo(oHost, oTask.findViewById(R.id.updatetask_btnNextStatus));
        TaskSteps.pause();
        oHost.click("Accepted");
        TaskSteps.pause();
        oHost.click("Arrived");
        TaskSteps.pause();
        oHost.click("No");
        TaskSteps.pause();
        // Both rings are ticked before confirming.
        oHost.click("Keyring: Head Office keys");
        TaskSteps.pause();
        oHost.click("Keyring: Kitchen keys");
        TaskSteps.pause();
        oHost.click("OK");
        assertEquals("Arrived", ((TextView) oTask.findViewById(R.id.updatetask_lblStatus_value)).getText().toString());
        // Taking a ring breaks its seal.
        assertTrue(cKeyRing.Load(UUID.fromString(kHEAD_OFFICE_KEYS), oApp).SealBroken);
        assertTrue(cKeyRing.Load(UUID.fromString(kKITCHEN_KEYS), oApp).SealBroken);
        // Ordered by ring id, then creation time, so the head office ring comes first.
        assertEquals(List.of(kHEAD_OFFICE_KEYS + " KEYRINGUSED", kKITCHEN_KEYS + " KEYRINGUSED"), mUsage());

        // the job done, its rings come back
        TaskSteps.pause();
        oHost.click("Started");
        TaskSteps.pause();
        oHost.click("Done");
        // Finishing the job opens the ring list to return the rings.
        oRings = oHost.top(FrmKeyRingListActivity.class);
        assertEquals("Keyrings (2 found)", mTitle(oRings));
        // broken seals and no reason: leaving is refused, an empty reason asks again
        TaskSteps.pause();
        // Leaving with broken seals and no reason is refused. Submitting an empty reason asks
        // again, and Cancel stays on the list.
        oHost.back();
        assertEquals(oApp.getString(R.string.skip_reason_required), mDialogTitle(oHost));
        TaskSteps.pause();
        oHost.click("Submit");
        assertEquals(oApp.getString(R.string.skip_reason_required), mDialogTitle(oHost));
        TaskSteps.pause();
        oHost.click("Cancel");
        oHost.top(FrmKeyRingListActivity.class);

        // one resealed: the seal screen refuses an empty seal
        TaskSteps.pause();
        oHost.click("Keyring: Head Office keys");
        oHost.top(frmUpdateKeySealActivity.class);
        TaskSteps.pause();
        oHost.menu(R.id.action_done);
        // Done with neither a seal nor a reason is refused.
        assertEquals(oApp.getString(R.string.frmupdatekeyseal_error_sealorreason), oHost.toast());
        oHost.type(R.id.updatekeyseal_txtSealId, "S-1002");
        TaskSteps.pause();
        oHost.menu(R.id.action_done);
        // The resealed ring no longer shows, leaving one.
        assertEquals("Keyrings (1 found)", mTitle(oHost.top(FrmKeyRingListActivity.class)));
        cKeyRing oResealed = cKeyRing.Load(UUID.fromString(kHEAD_OFFICE_KEYS), oApp);
        assertEquals("S-1002", oResealed.SealId);
        assertFalse(oResealed.SealBroken);

        // the other left unsealed, with a reason
        TaskSteps.pause();
        oHost.back();
        // The reason goes into the text field of the dialog that leaving opens.
        TaskSteps.dialogView(EditText.class).setText("Kept by the client");
        TaskSteps.pause();
        oHost.click("Submit");
        oHost.top(FrmToDoActivity.class);
        // The ring not resealed keeps its broken seal.
        assertTrue(cKeyRing.Load(UUID.fromString(kKITCHEN_KEYS), oApp).SealBroken);
        // each on-site status (arrived, started, done) logs the rings in use
        assertEquals(List.of(kHEAD_OFFICE_KEYS + " KEYRINGUSED", kHEAD_OFFICE_KEYS + " KEYRINGUSED", kHEAD_OFFICE_KEYS + " KEYRINGUSED",
                kHEAD_OFFICE_KEYS + " KEYRINGRETURNED", kKITCHEN_KEYS + " KEYRINGUSED", kKITCHEN_KEYS + " KEYRINGUSED", kKITCHEN_KEYS + " KEYRINGUSED",
                kKITCHEN_KEYS + " KEYRINGNOTRETURNED Kept by the client"), mUsage());

        // the next sync
        TaskSteps.pause();
        oHost.menu(R.id.action_sync);
        // The sync runs in the background, so this waits for the seal to reach the gateway.
        oHost.waitFor("the new seal at the gateway", () -> "S-1002".equals(TaskSteps.gatewayRecord("inno_keyring", kHEAD_OFFICE_KEYS).optString("inno_sealid")));
        assertFalse(TaskSteps.gatewayRecord("inno_keyring", kHEAD_OFFICE_KEYS).getBoolean("inno_sealbroken"));
        assertTrue(TaskSteps.gatewayRecord("inno_keyring", kKITCHEN_KEYS).getBoolean("inno_sealbroken"));
        // Eight entries: three in-use and one outcome for each ring.
        assertEquals(8, mGatewayUsage().size());
        // At the gateway the outcome is held as a number, not the local name.
        assertTrue(mGatewayUsage().contains(kKITCHEN_KEYS + " 341380002 Kept by the client"));
    }

    private static String mTitle(FrmKeyRingListActivity oRings) {
        // The action bar title includes the count found.
        return String.valueOf(oRings.getSupportActionBar().getTitle());
    }

    private static String mDialogTitle(AppHost oHost) {
        // The title of the AppCompat alert dialog being shown.
        return ((TextView) TaskSteps.dialogView(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The keys shown for a ring, through the ring's items button */
    private static List<String> mKeys(AppHost oHost, FrmKeyRingListActivity oRings, String strRing) {
        // Climbs from the matched text to the row that is a direct child of the ring list, so the
        // row's own items button is clicked.
        View oRow = TaskSteps.find(oRings.getWindow().getDecorView(), strRing);
        while (((View) oRow.getParent()).getId() != R.id.keyringlist_listview) {
            oRow = (View) oRow.getParent();
        }
        TaskSteps.pause();
        oRow.findViewById(R.id.list_keyringslist_items_btn).performClick();
        oHost.settle();
        ListView lstKeys = oHost.top(FrmKeyItemListActivity.class).findViewById(R.id.keyitemlist_listview);
        List<String> lstNames = new ArrayList<>();
        for (int i = 0; i < lstKeys.getAdapter().getCount(); i++) {
            lstNames.add(((cKey) lstKeys.getAdapter().getItem(i)).getName());
        }
        TaskSteps.pause();
        // Returns to the ring list for the next call.
        oHost.back();
        return lstNames;
    }

    /** The job's key ring usage log at the gateway: ring, what happened (its number) and the reason given */
    private static List<String> mGatewayUsage() throws Exception {
        List<String> lstUsage = new ArrayList<>();
        JSONObject oRecords = GatewayRecords.table("inno_keyringusage");
        for (Iterator<String> it = oRecords.keys(); it.hasNext(); ) {
            JSONObject oUsage = oRecords.getJSONObject(it.next());
            // Only entries for this job are counted.
            if (kINCIDENT.equals(oUsage.optString("inno_reactivejobid"))) {
                // A null or missing comment adds nothing after the outcome.
                String strComment = oUsage.isNull("inno_comment") ? "" : oUsage.getString("inno_comment");
                lstUsage.add(oUsage.optString("inno_keyringid") + " " + oUsage.optString("inno_keynotrequired") + (strComment.isEmpty() ? "" : " " + strComment));
            }
        }
        return lstUsage;
    }

    /** The job's key ring usage log: ring, what happened, and the reason given, oldest first */
    private static List<String> mUsage() throws Exception {
        List<String> lstUsage = new ArrayList<>();
        // Sorted by ring, then creation time, so each ring's entries read oldest first.
        Cursor oCursor = cDatabaseManager.getInstance().query("inno_keyringusage", null, "inno_reactivejobid = ?", new String[]{kINCIDENT},
                "inno_keyringid, overriddencreatedon", RuntimeEnvironment.getApplication());
        try {
            while (oCursor.moveToNext()) {
                cKeyRingUsage oUsage = new cKeyRingUsage(oCursor);
                // A null or empty comment adds nothing after the outcome.
                lstUsage.add(oUsage.KeyRingId + " " + oUsage.KeyNotRequired + (oUsage.Comment == null || oUsage.Comment.isEmpty() ? "" : " " + oUsage.Comment));
            }
        } finally {
            oCursor.close();
        }
        return lstUsage;
    }
}
