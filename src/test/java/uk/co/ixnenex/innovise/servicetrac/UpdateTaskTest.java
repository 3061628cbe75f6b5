/*
 * Walks one operator session through two jobs under Robolectric: a reactive incident opened from
 * the to-do list and a planned service appointment found by searching. Each status change is made
 * by tapping the labelled button and any confirmations, then checked on screen, in the local
 * database through the Load methods or mCount, and for some changes at the gateway.
 * mConfidentialInfo reopens the operator info dialog after each step, so the confidential text is
 * re-read as the status changes. Starting the planned job hands control to the audit question
 * screen, and the shared cApplicationData audit session is read to check which job and team it was
 * opened for.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmQuestionSetRecyclerActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmSearchLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmUpdateTaskActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cIncident;
import uk.co.ixnenex.innovise.servicetrac.database.cServiceappointment;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditSessionWrapper;
import uk.co.ixnenex.innovise.servicetrac.processclasses.eAuditMode;

/**
 * Alice updates a job (a reactive job) from the to-do list and a planned job found by a
 * search. The reactive job moves on by its next status, shows its confidential note only once
 * she is assigned and on site, refuses the hold without notes and goes on hold with them. The
 * planned job's start begins its mandatory audit (FrmSessionHomeActivity): the audit done and
 * signed off, the job is done. Each change reaches the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTaskTest {

    /**
     * Fixed ids of the records the assertions compare against: the incident and planned job, the
     * statuses, the operator, the site and the team.
     */
    private static final String kINCIDENT = "1c000000-0000-4000-8000-000000000001";
    private static final String kSA = "5a000000-0000-4000-8000-000000000001";
    private static final String kACCEPTED = "57000000-0000-4000-8000-000000000002";
    private static final String kDONE = "57000000-0000-4000-8000-000000000005";
    private static final String kON_HOLD = "57000000-0000-4000-8000-000000000006";
    private static final String kALICE = "5e000000-0000-4000-8000-000000000001";
    private static final String kHEAD_OFFICE = "10000000-0000-4000-8000-000000000001";
    private static final String kCLEANING = "7e000000-0000-4000-8000-000000000001";

    @Test
    public void updatesJobsFromTheListAndASearch() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // Set before launch; the hold menu action used further down depends on this profile flag.
        AppHost.setDeviceProfile("ALLOW_ON_HOLD", "true");
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        TaskSteps.pause();
        oHost.click("Jobs Today");

        // the reactive job, from the to-do list
        TaskSteps.tapToDoRow(oHost, oHost.top(FrmToDoActivity.class), "  \u2692 Leaking tap");
        FrmUpdateTaskActivity oTask = oHost.top(FrmUpdateTaskActivity.class);
        assertEquals("Leaking tap", ((TextView) oTask.findViewById(R.id.updatetask_lblTitle)).getText().toString());
        // Read before any status change, while the job is not yet assigned.
        assertEquals("Only visible to assigned User", mConfidentialInfo(oHost));

        TaskSteps.scrollTo(oHost, oTask.findViewById(R.id.updatetask_btnNextStatus));
        TaskSteps.pause();
        oHost.click("Accepted");
        assertEquals(oApp.getString(R.string.updatetask_save_successful), oHost.toast());
        cIncident oIncident = cIncident.Load(UUID.fromString(kINCIDENT), oApp);
        assertEquals(kACCEPTED, oIncident.Statusid.toString());
        // Accepting also assigns the job to the logged-in operator.
        assertEquals(kALICE, oIncident.Assignedto.toString());
        assertEquals("Only visible when Arrived or Started", mConfidentialInfo(oHost));

        TaskSteps.pause();
        oHost.click("Arrived");
        // the site has key rings and none is taken: she goes on without
        TaskSteps.pause();
        oHost.click("Yes");
        assertEquals("Arrived", ((TextView) oTask.findViewById(R.id.updatetask_lblStatus_value)).getText().toString());
        assertEquals("Alarm code 4321", mConfidentialInfo(oHost));
        // Revealing the confidential info on arrival adds exactly one history row for the site.
        assertEquals(1, mCount("inno_confidentialhistory", "inno_locationid = ?", kHEAD_OFFICE));

        // on hold needs notes
        TaskSteps.pause();
        oHost.menu(R.id.action_hold);
        // The first hold attempt has empty notes and is refused with this toast.
        assertEquals(oApp.getString(R.string.frmupdatetask_error_statusinforequired_hold), oHost.toast());
        oHost.type(R.id.updatetask_txtStatusInfo, "Waiting for a part");
        TaskSteps.pause();
        oHost.menu(R.id.action_hold);
        TaskSteps.pause();
        oHost.click("Yes");
        // Going on hold returns to the to-do list.
        oHost.top(FrmToDoActivity.class);
        oIncident = cIncident.Load(UUID.fromString(kINCIDENT), oApp);
        assertEquals(kON_HOLD, oIncident.Statusid.toString());
        assertEquals("Waiting for a part", oIncident.Statusnotes);
        oHost.waitFor("the hold at the gateway", () -> kON_HOLD.equals(TaskSteps.gatewayRecord("incident", kINCIDENT).optString("inno_statusid")));
        assertEquals("Waiting for a part", TaskSteps.gatewayRecord("incident", kINCIDENT).optString("inno_statusnotes"));

        // the planned job, from a search
        TaskSteps.pause();
        oHost.menu(R.id.action_search_main);
        FrmSearchLocationActivity oSearch = oHost.top(FrmSearchLocationActivity.class);
        // Passing true submits the query as well as setting its text.
        TaskSteps.find(oSearch, SearchView.class).setQuery("weekly", true);
        oHost.settle();
        // Opens the first search result, expected to be the weekly planned job.
        TaskSteps.tapListRow(oHost, (ListView) oSearch.findViewById(R.id.searchlocation_listview), 0);
        oTask = oHost.top(FrmUpdateTaskActivity.class);
        assertEquals("Weekly kitchen clean", ((TextView) oTask.findViewById(R.id.updatetask_lblTitle)).getText().toString());
        TaskSteps.scrollTo(oHost, oTask.findViewById(R.id.updatetask_btnNextStatus));
        TaskSteps.pause();
        oHost.click("Accepted");
        // on arrival she picks "no key rings" from the site's rings: logged as not used
        TaskSteps.pause();
        oHost.click("Arrived");
        // Declines the first prompt, picks the "no key rings required" entry from the list and
        // confirms it.
        for (String strTap : new String[]{"No", oApp.getString(R.string.nokeyringsrequired), "OK"}) {
            TaskSteps.pause();
            oHost.click(strTap);
        }
        // Counts the planned job's key ring usage rows carrying that inno_keynotrequired value;
        // exactly one is expected.
        assertEquals(1, mCount("inno_keyringusage", "inno_plannedjobid = ? AND inno_keynotrequired = 341380000", kSA));
        TaskSteps.pause();
        oHost.click("Started");
        TaskSteps.pause();
        oHost.click("Yes");
        // starting it begins its mandatory audit (FrmSessionHomeActivity): the session of its team at its site
        assertEquals("Kitchen", String.valueOf(oHost.top(FrmQuestionSetRecyclerActivity.class).getSupportActionBar().getSubtitle()));
        cAuditSessionWrapper oSession = cApplicationData.sharedApplicationData(oApp).getCurrentAuditSession(oApp);
        assertEquals(eAuditMode.TASKUPDATE_SA, oSession.AuditMode);
        assertEquals(kSA, oSession.CurrentTaskId.toString());
        assertEquals(kCLEANING, oSession.getSelectedTeamId().toString());
        // Kept to check afterwards that the finished job points to this same session.
        UUID oSessionId = oSession.getAuditsessionid();
        // Question and answer taps in pairs: each question is opened and then answered.
        for (String strTap : new String[]{"Is the floor clean?", "Pass", "Is there a leak?", "No"}) {
            TaskSteps.pause();
            oHost.click(strTap);
        }
        TaskSteps.pause();
        // Saves the answers and confirms, then marks the audit done, which returns to the update
        // screen; the final Yes confirms completing the job.
        oHost.menu(R.id.action_save);
        TaskSteps.pause();
        oHost.click("Yes");
        TaskSteps.pause();
        oHost.menu(R.id.action_done);
        oHost.top(FrmUpdateTaskActivity.class);
        TaskSteps.pause();
        oHost.click("Yes");
        oHost.top(FrmToDoActivity.class);
        cServiceappointment oSA = cServiceappointment.Load(UUID.fromString(kSA), oApp);
        assertEquals(kDONE, oSA.Statusid.toString());
        // The completed job is linked to the audit session started above.
        assertEquals(oSessionId, oSA.Sessionid);
        oHost.waitFor("the planned job done at the gateway", () -> kDONE.equals(TaskSteps.gatewayRecord("serviceappointment", kSA).optString("inno_statusid")));
    }

    /** Opens the job's operator info, reads its confidential tab and closes it */
    private static String mConfidentialInfo(AppHost oHost) {
        // Each tap is preceded by TaskSteps.pause, as elsewhere in the test.
        TaskSteps.pause();
        oHost.menu(R.id.action_operatorinfo_main);
        TaskSteps.pause();
        oHost.click(R.string.customalert_confidentialinfo_title);
        String strText = ((TextView) TaskSteps.dialogView(R.id.customalert_operinfo_message)).getText().toString();
        // The dialog is closed through its back button so the next step starts from the update
        // screen.
        TaskSteps.dialogView(R.id.customalert_back_button).performClick();
        oHost.settle();
        return strText;
    }

    /**
     * Counts the rows of strTable matching a selection with exactly one ? placeholder, filled by
     * strArg.
     */
    private static int mCount(String strTable, String strSelection, String strArg) throws Exception {
        Cursor oCursor = cDatabaseManager.getInstance().query(strTable, null, strSelection, new String[]{strArg}, null, RuntimeEnvironment.getApplication());
        // The finally block closes the cursor even when getCount throws.
        try {
            return oCursor.getCount();
        } finally {
            oCursor.close();
        }
    }
}
