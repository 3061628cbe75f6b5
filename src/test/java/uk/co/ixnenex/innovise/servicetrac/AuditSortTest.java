package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.frames;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.items;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.menu;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;

/**
 * The audits' sort: three overdue schedules at the Depot, last audited in the other order
 * to the one they fall due in, are listed by their next audit date, then by their last audit
 * date, then by their next audit date again, as picked in the to-do screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show whole
public class AuditSortTest {

    @Test
    public void sortsTheAuditsAsPicked() throws Exception {
        AppHost oHost = AppHost.start();
        // The three fall due in the order 1, 2, 3 but were last audited in reverse (3 on 1 April,
        // 2 on 2 April, 1 on 3 April), so the two sorts give opposite orders and each assert shows
        // which date was used.
        mSchedule(1, "First due", "2024-05-01T09:00:00Z", "2024-04-03T09:00:00Z");
        mSchedule(2, "Second due", "2024-05-02T09:00:00Z", "2024-04-02T09:00:00Z");
        mSchedule(3, "Third due", "2024-05-03T09:00:00Z", "2024-04-01T09:00:00Z");
        AuditSteps.toDo(oHost);
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        tap(oHost, oToDo, site(oToDo, "Depot"), true);
        oHost.click("Audits (3)");
        frames(oHost, oToDo);
        // Before any sort is picked, the list is in next-audit order.
        assertEquals(Arrays.asList("First due", "Second due", "Third due"), items(oToDo));

        menu(oHost, oToDo, R.id.action_sort_als);
        oHost.click("Sort By Last Audit Time");
        assertEquals("List sorted by status and last audit date", oHost.toast());
        frames(oHost, oToDo);
        // The oldest last audit comes first: Third (1 April), Second (2 April), First (3 April).
        assertEquals(Arrays.asList("Third due", "Second due", "First due"), items(oToDo));

        menu(oHost, oToDo, R.id.action_sort_als);
        oHost.click("Sort By Next Audit Time");
        assertEquals("List sorted by status and next audit date", oHost.toast());
        frames(oHost, oToDo);
        // Picking the next-audit sort again must undo the last-audit sort, not keep it.
        assertEquals(Arrays.asList("First due", "Second due", "Third due"), items(oToDo));
    }

    /** A Kitchen Audit schedule of Cleaning's at the Depot, at the gateway */
    private static void mSchedule(int intNumber, String strName, String strNext, String strLast) throws Exception {
        // The number is appended as the id's last digit, so 2 gives "...000000000102". A number of
        // two digits would make the id one character longer.
        String strId = "a7000000-0000-4000-8000-00000000010" + intNumber;
        GatewayRecords.put("inno_auditlocationschedule", strId, new JSONObject()
                .put("inno_auditlocationscheduleid", strId).put("inno_name", strName)
                .put("inno_auditlocationschedule_locationid", "10000000-0000-4000-8000-000000000004")
                .put("inno_locationschedule_questionsetid", "95000000-0000-4000-8000-000000000001")
                .put("inno_repeatpatternid", "4e000000-0000-4000-8000-000000000001")
                .put("inno_startdate", "2024-01-01T09:00:00Z").put("inno_nextauditdate", strNext).put("inno_lastauditdate", strLast)
                .put("owningteam", "7e000000-0000-4000-8000-000000000001").put("ownerid", "7e000000-0000-4000-8000-000000000001")
                .put("statecode", 0).put("statuscode", 1).put("inno_status", 341380002));
    }
}
