package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.addRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.front;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.searchView;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tapAt;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import uk.co.ixnenex.innovise.servicetrac.app.FrmSearchLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmUpdateTaskActivity;
import uk.co.ixnenex.innovise.servicetrac.app.frmMainMenuActivity;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * From the tree, a search finds the sites by name or city and the one picked is selected in
 * the tree; from the list, a search finds the jobs by name (the site has one more at the kitchen)
 * or by their location (one of them has no follow-up date), and the one picked opens. Fewer
 * than three characters, or nothing found, give the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final String CLEANING = "7e000000-0000-4000-8000-000000000001";

    @Test
    public void findsSitesAndJobs() throws Exception {
        AppHost oHost = AppHost.start();
        // The site's second kitchen job. Its followupby is JSON null, which makes it the job with
        // no follow-up date that the location search still has to find.
        addRecord("incident", "1c000000-0000-4000-8000-000000000001", "1c000000-0000-4000-8000-000000000003",
                "title", "Kitchen tap dripping", "ticketnumber", "CAS-01003", "incidentid", "1c000000-0000-4000-8000-000000000003",
                "inno_incident_assignedteamid", CLEANING, "owningteam", CLEANING, "ownerid", CLEANING, "followupby", JSONObject.NULL);
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        front(oHost, frmMainMenuActivity.class).findViewById(R.id.home_overdueaudits_layout).performClick();
        FrmToDoActivity oToDo = front(oHost, FrmToDoActivity.class);
        oHost.click("Cleaning");
        ToDoHost.frames(oHost, oToDo);

        // sites: "ead" is in the head office's name and in the depot's city (Reading)
        oHost.menu(R.id.action_search_main);
        FrmSearchLocationActivity oSearch = front(oHost, FrmSearchLocationActivity.class);
        // Two characters are refused, while three ("ead" below) are searched.
        mSearch(oHost, oSearch, "ea");
        assertEquals("Please enter more than two characters.", oHost.toast());
        mSearch(oHost, oSearch, "xyzzy");
        assertEquals("No location found.", oHost.toast());
        mSearch(oHost, oSearch, "ead");
        // Results keep this order, so position 1 in mPick is the Depot. Its id, checked below,
        // confirms that.
        assertEquals(Arrays.asList("Head Office", "Depot"), mResults(oSearch));
        mPick(oHost, oSearch, 1);
        oToDo = front(oHost, FrmToDoActivity.class);
        ToDoHost.frames(oHost, oToDo);
        assertEquals(UUID.fromString("10000000-0000-4000-8000-000000000004"),
                cApplicationData.sharedApplicationData(oToDo).getCurrentAuditSession(oToDo).getSelectedLocationId());
        assertTrue(ToDoHost.site(oToDo, "Depot").isShown());

        // jobs, from the list
        tapAt(oHost, oToDo, oToDo.getWindow().getDecorView().getWidth() - 5, 300, false);
        oHost.menu(R.id.action_search_main);
        oSearch = front(oHost, FrmSearchLocationActivity.class);
        mSearch(oHost, oSearch, "zzzz");
        assertEquals("Job not found", oHost.toast());
        mSearch(oHost, oSearch, "kitchen");
        assertEquals(Arrays.asList("Weekly kitchen clean - Requested", "Kitchen tap dripping - Requested"), mResults(oSearch));
        // by the jobs' location: the kitchen's jobs are found by their path
        oHost.menu(R.id.checkboxTaskLocation);
        assertEquals("Search job location", String.valueOf(searchView(oSearch).getQueryHint()));
        mSearch(oHost, oSearch, "kitchen");
        assertEquals(Arrays.asList("Weekly kitchen clean - Requested", "Kitchen tap dripping - Requested"), mResults(oSearch));
        // Position 1 is "Kitchen tap dripping", which is the job added above, as the CurrentTaskId
        // check confirms.
        mPick(oHost, oSearch, 1);
        FrmUpdateTaskActivity oTask = front(oHost, FrmUpdateTaskActivity.class);
        assertTrue(oHost.screen().contains("Kitchen tap dripping"));
        assertEquals(UUID.fromString("1c000000-0000-4000-8000-000000000003"),
                cApplicationData.sharedApplicationData(oTask).getCurrentAuditSession(oTask).CurrentTaskId);
    }

    /** Types the text in the search field and submits it */
    private static void mSearch(AppHost oHost, FrmSearchLocationActivity oSearch, String strText) {
        searchView(oSearch).setQuery(strText, true);
        oHost.settle();
    }

    /** The first line of each result (icons left off) */
    private static List<String> mResults(FrmSearchLocationActivity oSearch) {
        List<String> lstResults = new ArrayList<>();
        ListView lstFound = oSearch.findViewById(R.id.searchlocation_listview);
        for (int i = 0; i < lstFound.getCount(); i++) {
            // Keeps the text before the first newline and drops any leading non-letters. For
            // example, an icon followed by "Depot" and then a second line becomes "Depot".
            lstResults.add(String.valueOf(lstFound.getItemAtPosition(i)).split("\n")[0].replaceAll("^[^A-Za-z]*", ""));
        }
        return lstResults;
    }

    private static void mPick(AppHost oHost, FrmSearchLocationActivity oSearch, int intPosition) {
        ListView lstFound = oSearch.findViewById(R.id.searchlocation_listview);
        // getChildAt counts only the visible rows, hence the subtraction. Position 1 with row 0
        // first visible gives child 1.
        tap(oHost, oSearch, lstFound.getChildAt(intPosition - lstFound.getFirstVisiblePosition()), false);
    }
}
