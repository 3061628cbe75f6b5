/*
 * Checks that a site's jobs tab lists each job exactly once, even when the same job also belongs
 * to its high priority tab or sits in a sub-location. It seeds the Depot with two sub-locations,
 * three reactive jobs and two planned visits through addRecord. It then selects the Depot in the
 * to-do tree, opens the job list, and compares the listed titles unfiltered, filtered to planned
 * jobs, then filtered to reactive jobs.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.addRecord;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.frames;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.items;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.menu;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tapAt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * A site's jobs tab while its high priority tab comes in: the Depot has a high priority
 * reactive job and two planned jobs of its own, and a reactive job in each of its two
 * sub-locations. Selected, and filtered to planned then reactive jobs, each job shows once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show whole
public class SiteJobsTest {

    private static final String DEPOT = "10000000-0000-4000-8000-000000000004";

    @Test
    public void listsEachOfTheSitesJobsOnce() throws Exception {
        AppHost oHost = AppHost.start();
        // The internal paths sit one level under the Depot's own path, so the site's jobs tab also
        // takes in these children's jobs.
        mSubLocation("10000000-0000-4000-8000-000000000005", "Loading Bay", "/2/1/");
        mSubLocation("10000000-0000-4000-8000-000000000006", "Yard", "/2/2/");
        // Priority 1 makes "Fire door alarm" high priority. It is the job that appears on both the
        // high priority tab and the jobs tab, and must still be listed once.
        mJob("1c000000-0000-4000-8000-000000000201", "Fire door alarm", DEPOT, 1);
        mJob("1c000000-0000-4000-8000-000000000202", "Door jammed", "10000000-0000-4000-8000-000000000005", 2);
        mJob("1c000000-0000-4000-8000-000000000203", "Pallet spill", "10000000-0000-4000-8000-000000000006", 2);
        mVisit("5a000000-0000-4000-8000-000000000201", "Depot sweep", "2024-06-02T08:00:00Z");
        mVisit("5a000000-0000-4000-8000-000000000202", "Racking check", "2024-06-04T08:00:00Z");
        AuditSteps.toDo(oHost);
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        tap(oHost, oToDo, site(oToDo, "Depot"), false);
        // Taps 5 px in from the right edge and 300 px down, the same tap that brings up the job
        // list in these tests.
        tapAt(oHost, oToDo, oToDo.getWindow().getDecorView().getWidth() - 5, 300, false);
        // The expected order is the high priority job first, then the Depot's own planned visits
        // by start date, then the sub-locations' reactive jobs.
        assertEquals(Arrays.asList("Fire door alarm", "Depot sweep", "Racking check", "Door jammed", "Pallet spill"), items(oToDo));

        menu(oHost, oToDo, R.id.action_job_filter);
        oHost.click("Only show Planned Jobs");
        // The planned filter keeps only the service appointments. The reactive filter, next, keeps
        // only the incidents, with the high priority one still first.
        assertEquals(Arrays.asList("Depot sweep", "Racking check"), items(oToDo));
        menu(oHost, oToDo, R.id.action_job_filter);
        oHost.click("Only show Reactive Jobs");
        assertEquals(Arrays.asList("Fire door alarm", "Door jammed", "Pallet spill"), items(oToDo));
    }

    private static void mSubLocation(String strId, String strName, String strInternalPath) throws Exception {
        addRecord("inno_location", DEPOT, strId, "inno_locationid", strId, "inno_name", strName,
                "inno_path", "Depot > " + strName, "inno_internalpath", strInternalPath, "inno_parent", DEPOT);
    }

    /** A reactive job of Cleaning's at the location, of this priority (1 is high) */
    private static void mJob(String strId, String strTitle, String strLocation, int intPriority) throws Exception {
        // The ticket number is built from the id's last three characters, since the ids are 36
        // long. For example, "…000000000201" gives "CAS-201". mVisit builds "SA-201" the same way.
        addRecord("incident", "1c000000-0000-4000-8000-000000000001", strId, "incidentid", strId,
                "title", strTitle, "ticketnumber", "CAS-" + strId.substring(33), "prioritycode", intPriority,
                "inno_location", strLocation, "inno_incident_assignedteamid", AuditSteps.CLEANING,
                "owningteam", AuditSteps.CLEANING, "ownerid", AuditSteps.CLEANING);
    }

    /** A planned job of Cleaning's at the Depot */
    private static void mVisit(String strId, String strSubject, String strStart) throws Exception {
        addRecord("serviceappointment", "5a000000-0000-4000-8000-000000000001", strId, "activityid", strId,
                "subject", strSubject, "inno_serviceactivityid", "SA-" + strId.substring(33), "inno_location", DEPOT,
                "inno_statusid", "57000000-0000-4000-8000-000000000004", "scheduledstart", strStart);
    }
}
