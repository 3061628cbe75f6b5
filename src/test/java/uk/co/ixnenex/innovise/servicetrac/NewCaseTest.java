package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static uk.co.ixnenex.innovise.servicetrac.AuditSteps.pick;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.ixnenex.innovise.servicetrac.app.FrmNewCaseActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;

/**
 * New jobs from the to-do screen: Alice (legacy mode) opens her jobs and logs new jobs. Done is
 * refused without a title, without a site (Maintenance has none), and without a template (no
 * site picked yet, so no assigned team); then a job at the Depot and one at the Head Office are
 * saved on the device and reach the gateway, each with its site, template and assigned team.
 */
@RunWith(RobolectricTestRunner.class)
public class NewCaseTest {

    /**
     * The second job picks neither team nor template, yet the loop below expects both jobs to
     * carry these ids.
     */
    private static final String CLEANING = "7e000000-0000-4000-8000-000000000001";
    private static final String TEMPLATE = "c7000000-0000-4000-8000-000000000001";

    @Test
    public void logsNewJobsFromTheToDoScreen() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.click("Jobs Today");
        oHost.top(FrmToDoActivity.class);

        oHost.menu(R.id.action_add_case);
        FrmNewCaseActivity oCase = oHost.top(FrmNewCaseActivity.class);
        // Done with an empty title: the title is checked first, so this toast comes before any
        // team or site is chosen.
        oHost.menu(R.id.action_done);
        assertEquals(oApp.getString(R.string.frmnewjob_error_title), oHost.toast());
        oHost.type(R.id.newcase_txtTitle, "Broken window");
        // Maintenance lists no sites, so Done now fails on the site rather than the template.
        pick(oHost, (Spinner) oCase.findViewById(R.id.newcase_spTeam), "Maintenance");
        oHost.menu(R.id.action_done);
        assertEquals(oApp.getString(R.string.frmnewcase_error_site), oHost.toast());
        // Cleaning has sites, but with none tapped there is no assigned team yet, so Done fails on
        // the template.
        pick(oHost, (Spinner) oCase.findViewById(R.id.newcase_spTeam), "Cleaning");
        oHost.menu(R.id.action_done);
        assertEquals(oApp.getString(R.string.frmnewcase_error_casetemplate), oHost.toast());
        tap(oHost, oCase, site((ListView) oCase.findViewById(R.id.newcase_lstSites), "Depot"), false);
        pick(oHost, (Spinner) oCase.findViewById(R.id.newcase_spAssignedTeam), "Cleaning");
        pick(oHost, (Spinner) oCase.findViewById(R.id.newcase_spTemplate), "Cleaning failure");
        oHost.menu(R.id.action_done);
        // Back on the to-do screen means the first job was accepted.
        oHost.top(FrmToDoActivity.class);

        oHost.menu(R.id.action_add_case);
        oCase = oHost.top(FrmNewCaseActivity.class);
        oHost.type(R.id.newcase_txtTitle, "Blocked drain");
        // Only a title and a site are given for this job.
        tap(oHost, oCase, site((ListView) oCase.findViewById(R.id.newcase_lstSites), "Head Office"), false);
        oHost.menu(R.id.action_done);
        oHost.top(FrmToDoActivity.class);

        // on the device
        Cursor oCursor = cDatabaseManager.getInstance().query("incident", null, "title IN (?, ?)", new String[]{"Broken window", "Blocked drain"}, "title", oApp);
        // Both titles stored on the device, one row each.
        assertEquals(2, oCursor.getCount());
        oCursor.close();
        // at the gateway
        oHost.waitFor("the jobs at the gateway", () -> mCases().size() == 2);
        Map<String, JSONObject> mapCases = mCases();
        // The Depot and Head Office jobs must keep their own sites.
        assertEquals("10000000-0000-4000-8000-000000000004", mapCases.get("Broken window").getString("inno_location"));
        assertEquals("10000000-0000-4000-8000-000000000001", mapCases.get("Blocked drain").getString("inno_location"));
        for (JSONObject oNew : mapCases.values()) {
            assertEquals(TEMPLATE, oNew.getString("inno_incident_casetemplateid"));
            assertEquals(CLEANING, oNew.getString("inno_incident_assignedteamid"));
            // The owner is the assigned team, not the user.
            assertEquals(CLEANING, oNew.getString("ownerid"));
            // the organisation's status mapped to Pending
            assertEquals("57000000-0000-4000-8000-000000000008", oNew.getString("inno_statusid"));
        }
    }

    /** The jobs at the gateway that the device made, by title */
    private static Map<String, JSONObject> mCases() {
        Map<String, JSONObject> mapCases = new HashMap<>();
        try {
            JSONObject oCases = GatewayRecords.table("incident");
            for (Iterator<String> it = oCases.keys(); it.hasNext(); ) {
                JSONObject oRecord = oCases.getJSONObject(it.next());
                // Only records with status source "D" count, so jobs the gateway already held are
                // left out.
                if ("D".equals(oRecord.optString("inno_statussource"))) {
                    // Keyed by title: two records with one title keep only the last read.
                    mapCases.put(oRecord.getString("title"), oRecord);
                }
            }
        } catch (Exception e) {
            // being written
        }
        // On any error, returns what was gathered so far; the caller polls again.
        return mapCases;
    }
}
