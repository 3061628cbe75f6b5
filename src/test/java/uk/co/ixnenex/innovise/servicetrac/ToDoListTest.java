package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.addRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.back;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.menu;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.frames;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.front;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.items;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.siteRow;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.sites;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tapAt;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ixnenex.innovise.servicetrac.app.FrmLoginActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;

/**
 * The to-do screen (legacy login mode), on the site's synced data with two more jobs (a
 * reactive one at the kitchen, a planned one at the depot) and the head office's audit status
 * for Cleaning (an audit falling due in two days): the main menu's tiles open the list and
 * the tree; the tree, its breadcrumb and a site's notes; the list tabs of the kitchen; the job
 * filter, the sort, the level filter, the times filter and the team change what shows; a user
 * with a single team can't change it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show whole
public class ToDoListTest {

    /**
     * The Cleaning team, used below as the new job's team and owner.
     */
    private static final String CLEANING = "7e000000-0000-4000-8000-000000000001";

    @Test
    public void showsFiltersAndSortsTheToDoList() throws Exception {
        AppHost oHost = AppHost.start();
        // A reactive job at the kitchen, copied from the existing one and given to Cleaning; its
        // follow-up time places it in the list by due time.
        addRecord("incident", "1c000000-0000-4000-8000-000000000001", "1c000000-0000-4000-8000-000000000003",
                "title", "Blocked drain", "ticketnumber", "CAS-01003", "incidentid", "1c000000-0000-4000-8000-000000000003",
                "inno_incident_assignedteamid", CLEANING, "owningteam", CLEANING, "ownerid", CLEANING,
                "inno_statusid", "57000000-0000-4000-8000-000000000002", "followupby", "2024-06-04T10:00:00Z");
        // A planned job at the depot, copied from the existing one; its scheduled times place it
        // first by due time.
        addRecord("serviceappointment", "5a000000-0000-4000-8000-000000000001", "5a000000-0000-4000-8000-000000000002",
                "subject", "Depot sweep", "inno_serviceactivityid", "SA-0002", "activityid", "5a000000-0000-4000-8000-000000000002",
                "inno_location", "10000000-0000-4000-8000-000000000004", "inno_statusid", "57000000-0000-4000-8000-000000000004",
                "scheduledstart", "2024-06-02T08:00:00Z", "scheduledend", "2024-06-02T10:00:00Z");
        // Truncated to whole seconds, so Instant.toString gives "...:SSZ" with no fraction; two
        // days ahead keeps the audit within the unfiltered range.
        GatewayRecords.put("inno_locationteamstatus", "1b000000-0000-4000-8000-000000000001", new JSONObject()
                .put("inno_locationteamstatusid", "1b000000-0000-4000-8000-000000000001")
                .put("inno_locationteamstatus_locationid", "10000000-0000-4000-8000-000000000001")
                .put("ownerid", CLEANING).put("statecode", 0)
                .put("inno_descendantoverduedate", Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()));
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);

        // the jobs tile: the list, every team's jobs by due time
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_taskstoday_layout).performClick();
        FrmToDoActivity oToDo = front(oHost, FrmToDoActivity.class);
        frames(oHost, oToDo);
        // All teams' jobs, ordered by due time.
        assertEquals(Arrays.asList("Depot sweep", "Weekly kitchen clean", "Leaking tap", "Blocked drain"), items(oToDo));
        back(oHost, oToDo);

        // the audits tile: the tree, for the team picked
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_overdueaudits_layout).performClick();
        oToDo = front(oHost, FrmToDoActivity.class);
        // The audits tile asks for a team before it shows the tree.
        oHost.click("Cleaning");
        frames(oHost, oToDo);
        assertEquals(Arrays.asList("Head Office", "Depot"), sites(oToDo));
        int intGreen = ContextCompat.getColor(oToDo, R.color.sitetree_node_colour_green);
        // Green: the head office's audit falls due within the range shown.
        assertEquals(intGreen, mDisclosure(oToDo, "Head Office"));
        // its sample audit period's status (the period runs on)
        assertTrue(siteRow(oToDo, "Head Office").findViewById(R.id.audithome_list_sa_status).isShown());
        assertFalse(siteRow(oToDo, "Depot").findViewById(R.id.audithome_list_sa_status).isShown());

        // the head office's notes
        tap(oHost, oToDo, siteRow(oToDo, "Head Office").findViewById(R.id.todo_locationnotes), false);
        Dialog dlgNotes = ShadowDialog.getLatestDialog();
        assertEquals("Sign in at reception.", ((TextView) dlgNotes.findViewById(R.id.customalert_operinfo_message)).getText().toString());
        dlgNotes.findViewById(R.id.customalert_back_button).performClick();
        assertFalse(dlgNotes.isShowing());

        // down the tree to the kitchen, then its lists
        tap(oHost, oToDo, site(oToDo, "Head Office"), true);
        assertEquals(Arrays.asList("First Floor"), sites(oToDo));
        tap(oHost, oToDo, site(oToDo, "First Floor"), true);
        assertEquals(Arrays.asList("Kitchen"), sites(oToDo));
        // The breadcrumb lists the levels above the one shown.
        assertEquals(Arrays.asList("Head Office", "First Floor"), mBreadcrumb(oToDo));
        tap(oHost, oToDo, site(oToDo, "Kitchen"), true);
        // The kitchen's two jobs: the one it had and the reactive job added above.
        assertEquals(Arrays.asList("Jobs (2)", "Audits (1)", "Ad hoc (1)"), mTabs(oToDo));
        assertEquals(Arrays.asList("Weekly kitchen clean", "Blocked drain"), items(oToDo));

        menu(oHost, oToDo, R.id.action_job_filter);
        oHost.click("Only show Reactive Jobs");
        assertEquals(Arrays.asList("Blocked drain"), items(oToDo));
        menu(oHost, oToDo, R.id.action_job_filter);
        oHost.click("Show Reactive & Planned Jobs");
        menu(oHost, oToDo, R.id.action_sort);
        oHost.click("Sort By Status");
        assertEquals("List sorted by status", oHost.toast());
        // By status, the added job comes first.
        assertEquals(Arrays.asList("Blocked drain", "Weekly kitchen clean"), items(oToDo));

        // back up to the top of the tree, then the head office's lists: by the level filter, its
        // own jobs (none) or those two levels down too
        back(oHost, oToDo);
        back(oHost, oToDo);
        back(oHost, oToDo);
        assertEquals(Arrays.asList("Head Office", "Depot"), sites(oToDo));
        // A single tap selects the head office without going down.
        tap(oHost, oToDo, site(oToDo, "Head Office"), false);
        // a tap in the right margin slides the list over the tree
        tapAt(oHost, oToDo, oToDo.getWindow().getDecorView().getWidth() - 5, 300, false);
        menu(oHost, oToDo, R.id.action_level_filter_main);
        oHost.click("Selected location only");
        // The head office itself has no jobs.
        assertEquals("Jobs (0)", mTabs(oToDo).get(0));
        menu(oHost, oToDo, R.id.action_level_filter_main);
        oHost.click("Include 2 levels of sub-locations");
        // Head Office, then First Floor, then Kitchen is two levels down, so the kitchen's 2 jobs
        // count; the depot's job is not under the head office.
        assertEquals("Jobs (2)", mTabs(oToDo).get(0));

        // the times filter (the hours it offers): the head office's audit due in two days is no
        // longer marked in the tree, until the filter is removed
        menu(oHost, oToDo, R.id.action_times_filter);
        oHost.click(R.string.timesfilter_apply);
        // Back from the list to the tree, where the disclosure mark can be read.
        back(oHost, oToDo);
        assertNotEquals(intGreen, mDisclosure(oToDo, "Head Office"));
        // The list is slid over again so that its filter menu can be reached.
        tapAt(oHost, oToDo, oToDo.getWindow().getDecorView().getWidth() - 5, 300, false);
        menu(oHost, oToDo, R.id.action_times_filter);
        oHost.click(R.string.timesfilter_remove);
        back(oHost, oToDo);
        assertEquals(intGreen, mDisclosure(oToDo, "Head Office"));

        // another team: Maintenance has no sites of its own here, and the leaking tap to do
        oHost.click("Cleaning");
        oHost.click("Maintenance");
        frames(oHost, oToDo);
        // Empty: Maintenance has no sites of its own here.
        assertEquals(new ArrayList<String>(), sites(oToDo));
        tapAt(oHost, oToDo, oToDo.getWindow().getDecorView().getWidth() - 5, 300, false);
        assertEquals(Arrays.asList("Leaking tap"), items(oToDo));

        // Bob Baker has the one team, which he can't change
        back(oHost, oToDo);
        oHost.back();
        front(oHost, frmMainMenuActivity.class);
        oHost.menu(R.id.action_logout);
        ((Spinner) front(oHost, FrmLoginActivity.class).findViewById(R.id.login_spUsername)).setSelection(1);
        oHost.click(R.string.login_button_logon);
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_overdueaudits_layout).performClick();
        oToDo = front(oHost, FrmToDoActivity.class);
        frames(oHost, oToDo);
        // With a single team, tapping the team label only shows the message.
        oToDo.findViewById(R.id.todo_lblTeamSelection).performClick();
        assertEquals("Team cannot be changed", oHost.toast());
    }

    /** The colour of the site's disclosure mark (its audits' due state within the times filter) */
    private static int mDisclosure(FrmToDoActivity oToDo, String strSite) {
        // The mark's colour is read from its text colour.
        return ((TextView) siteRow(oToDo, strSite).findViewById(R.id.audithome_list_disclosure)).getCurrentTextColor();
    }

    private static List<String> mBreadcrumb(FrmToDoActivity oToDo) {
        List<String> lstNames = new ArrayList<>();
        // Only the breadcrumb entries that are laid out are read.
        android.view.ViewGroup lstBreadcrumb = oToDo.findViewById(R.id.lstLocationBreadcrumb);
        for (int i = 0; i < lstBreadcrumb.getChildCount(); i++) {
            View lblName = lstBreadcrumb.getChildAt(i).findViewById(R.id.text_breadcrumb);
            lstNames.add(((TextView) lblName).getText().toString());
        }
        return lstNames;
    }

    private static List<String> mTabs(FrmToDoActivity oToDo) {
        List<String> lstTabs = new ArrayList<>();
        com.google.android.material.tabs.TabLayout oTabs = oToDo.findViewById(R.id.tablayout);
        for (int i = 0; i < oTabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            lstTabs.add(String.valueOf(oTabs.getTabAt(i).getText()));
        }
        return lstTabs;
    }
}
