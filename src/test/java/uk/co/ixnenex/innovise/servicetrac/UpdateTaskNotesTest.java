/*
 * Drives the app under Robolectric from login to one job's update screen, then checks the notes
 * rule twice: once through the Accepted next-status button and once through the reject menu
 * action. Each attempt is made first with empty notes, asserting the error toast and that the
 * stored incident kept its previous status, and then after typing notes, asserting the new status
 * and notes. The rejection is also followed to the gateway's incident record.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmUpdateTaskActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;

/**
 * The rule on job notes: a status the site marks as needing notes (here Accepted, and Rejected) is
 * refused with empty notes, and saved with them; the rejected job leaves the screen, its notes at
 * the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskNotesTest {

    /**
     * Fixed ids of the one incident and the statuses it passes through; kREQUESTED is the status
     * it holds before any change.
     */
    private static final String kINCIDENT = "1c000000-0000-4000-8000-000000000001";
    private static final String kREQUESTED = "57000000-0000-4000-8000-000000000001";
    private static final String kACCEPTED = "57000000-0000-4000-8000-000000000002";
    private static final String kREJECTED = "57000000-0000-4000-8000-000000000007";

    @Test
    public void refusesStatusesWithoutTheirNotes() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // Flags Accepted as requiring notes at the gateway, done before the app is launched and
        // logged in.
        GatewayRecords.put("inno_status", kACCEPTED, new JSONObject().put("inno_statusrequiresnotes", true));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        TaskSteps.pause();
        oHost.click("Jobs Today");
        // The row text must match exactly, leading spaces and symbol included.
        TaskSteps.tapToDoRow(oHost, oHost.top(FrmToDoActivity.class), "  \u2692 Leaking tap");
        FrmUpdateTaskActivity oTask = oHost.top(FrmUpdateTaskActivity.class);
        // The status buttons are brought on screen before any of them is tapped.
        TaskSteps.scrollTo(oHost, oTask.findViewById(R.id.updatetask_btnNextStatus));

        TaskSteps.pause();
        oHost.click("Accepted");
        assertEquals(oApp.getString(R.string.frmupdatetask_error_statusinforequired), oHost.toast());
        // The refused save left the stored status untouched.
        assertEquals(kREQUESTED, cIncident.Load(UUID.fromString(kINCIDENT), oApp).Statusid.toString());
        oHost.type(R.id.updatetask_txtStatusInfo, "On my way");
        TaskSteps.pause();
        oHost.click("Accepted");
        assertEquals("Accepted", ((TextView) oTask.findViewById(R.id.updatetask_lblStatus_value)).getText().toString());
        assertEquals("On my way", cIncident.Load(UUID.fromString(kINCIDENT), oApp).Statusnotes);

        TaskSteps.pause();
        oHost.menu(R.id.action_reject);
        assertEquals(oApp.getString(R.string.frmupdatetask_error_statusinforequired_reject), oHost.toast());
        // The refused rejection kept the Accepted status saved above.
        assertEquals(kACCEPTED, cIncident.Load(UUID.fromString(kINCIDENT), oApp).Statusid.toString());
        oHost.type(R.id.updatetask_txtStatusInfo, "Not a plumbing job");
        TaskSteps.pause();
        oHost.menu(R.id.action_reject);
        // Passes only once the update screen has closed and the to-do list is on top again.
        oHost.top(FrmToDoActivity.class);
        assertEquals(kREJECTED, cIncident.Load(UUID.fromString(kINCIDENT), oApp).Statusid.toString());
        // The gateway check goes through waitFor instead of a direct assert, leaving time for the
        // upload to arrive.
        oHost.waitFor("the rejection at the gateway", () -> kREJECTED.equals(TaskSteps.gatewayRecord("incident", kINCIDENT).optString("inno_statusid")));
        assertEquals("Not a plumbing job", TaskSteps.gatewayRecord("incident", kINCIDENT).optString("inno_statusnotes"));
    }
}
