/*
 * Drives the schedule screens through the UI and then checks the results in two places. mSchedule
 * reads the device database, mDay cuts dates to days, and GatewayRecords holds the gateway's copy
 * after the sync. One to-do activity, oToDo, is kept across all three parts, and frames is called
 * on it after each screen change and before it is read again. The three parts must run in order:
 * the Store Room is created in the second part, and the sync at the end uploads the schedules
 * added or edited before it.
 */
package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.ixnenex.innovise.servicetrac.SiteSteps.location;
import static uk.co.ixnenex.innovise.servicetrac.SiteSteps.pickDate;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.frames;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.site;
import static uk.co.ixnenex.innovise.servicetrac.ToDoHost.tap;

import android.app.Application;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import uk.co.ixnenex.innovise.servicetrac.app.FrmAddAuditScheduleActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmAddNewLocationActivity;
import uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity;
import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cAuditlocationscheduleItem;

/**
 * Alice schedules the Kitchen Audit at the Head Office from the to-do screen (refused while
 * its start, the question set's, is past), then at a new location from the location screen;
 * then, on the kitchen's audits, edits the kitchen's schedule to start next year. The device
 * holds the schedules and a sync takes them to the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditScheduleTest {

    private static final String HEAD_OFFICE = "10000000-0000-4000-8000-000000000001";
    private static final String KITCHEN_AUDIT = "95000000-0000-4000-8000-000000000001";
    private static final String KITCHEN_SCHEDULE = "a7000000-0000-4000-8000-000000000001";

    @Test
    public void addsAndEditsAuditSchedules() throws Exception {
        Application oApp = RuntimeEnvironment.getApplication();
        AppHost oHost = AppHost.start();
        // Every picked date is in the year after the one the test runs in, so the dates are always
        // in the future and saves succeed whatever day the suite is run.
        int intNextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // the kitchen's schedule was last audited a week before it next falls due
        GatewayRecords.put("inno_auditlocationschedule", KITCHEN_SCHEDULE, new JSONObject().put("inno_lastauditdate", "2024-05-27T09:00:00Z"));
        AuditSteps.toDo(oHost);
        FrmToDoActivity oToDo = oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);

        // from the to-do screen, at the Head Office
        tap(oHost, oToDo, site(oToDo, "Head Office"), false);
        oHost.menu(R.id.action_add_schedule);
        FrmAddAuditScheduleActivity oAdd = oHost.top(FrmAddAuditScheduleActivity.class);
        assertTrue(oHost.screen().contains("Kitchen Audit"));
        oHost.menu(R.id.action_save);
        // The first save happens before any date is picked, so the form still holds its default
        // start; saving is refused with the past-date message and no schedule is added.
        assertEquals(oApp.getString(R.string.frmaddauditscehdule_error_pastdate), oHost.toast());
        pickDate(oHost, oAdd, intNextYear, Calendar.MARCH, 15);
        oHost.menu(R.id.action_save);
        assertEquals(oApp.getString(R.string.auditmanage_page_added), oHost.toast());
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        // mSchedule asserts exactly one schedule at the Head Office, so a refused save that still
        // stored a row, or a double save, fails here.
        assertEquals(intNextYear + "-03-15", mDay(mSchedule(oApp, HEAD_OFFICE).Startdate));

        // from a new location's screen
        oHost.menu(R.id.action_add_location);
        FrmAddNewLocationActivity oLocation = oHost.top(FrmAddNewLocationActivity.class);
        oHost.type(R.id.newloc_txtName, "Store Room");
        TaskSteps.scrollTo(oHost, oLocation.findViewById(R.id.newloc_btnAddSchedule));
        oHost.click(R.string.newloc_button_addschedule);
        oAdd = oHost.top(FrmAddAuditScheduleActivity.class);
        pickDate(oHost, oAdd, intNextYear, Calendar.APRIL, 1);
        oHost.menu(R.id.action_save);
        assertEquals(oApp.getString(R.string.auditmanage_page_added), oHost.toast());
        oHost.top(FrmAddNewLocationActivity.class);
        oHost.back();
        oHost.top(FrmToDoActivity.class);
        frames(oHost, oToDo);
        // The new location's id is generated on the device, so it is looked up by name only after
        // the location has been saved.
        String strStoreRoom = location(oApp, "Store Room").getLocationid().toString();
        assertEquals(intNextYear + "-04-01", mDay(mSchedule(oApp, strStoreRoom).Startdate));

        // edited on the kitchen's audits
        tap(oHost, oToDo, site(oToDo, "Head Office"), true);
        tap(oHost, oToDo, site(oToDo, "First Floor"), true);
        tap(oHost, oToDo, site(oToDo, "Kitchen"), true);
        oHost.click("Audits (1)");
        frames(oHost, oToDo);
        oHost.menu(R.id.action_edit_schedule);
        frames(oHost, oToDo);
        tap(oHost, oToDo, AuditSteps.text(oToDo.findViewById(R.id.viewpager), "Kitchen Audit - Kitchen"), false);
        FrmAddAuditScheduleActivity oEdit = oHost.top(FrmAddAuditScheduleActivity.class);
        oHost.menu(R.id.action_save);
        // The existing schedule's start is also past, so saving the edit unchanged is refused in
        // the same way as a new one.
        assertEquals(oApp.getString(R.string.frmaddauditscehdule_error_pastdate), oHost.toast());
        pickDate(oHost, oEdit, intNextYear, Calendar.MAY, 4);
        oHost.menu(R.id.action_save);
        oHost.top(FrmToDoActivity.class);
        cAuditlocationscheduleItem oKitchen = cAuditlocationscheduleItem.Load(java.util.UUID.fromString(KITCHEN_SCHEDULE), oApp);
        assertEquals(intNextYear + "-05-04", mDay(oKitchen.Startdate));
        // After the edit, both the start and the next audit date are the picked day.
        assertEquals(intNextYear + "-05-04", mDay(oKitchen.Nextauditdate));

        // a sync takes them to the gateway
        oHost.menu(R.id.action_sync);
        frames(oHost, oToDo);
        JSONObject oSchedules = GatewayRecords.table("inno_auditlocationschedule");
        int intAtHeadOffice = 0;
        int intAtStoreRoom = 0;
        // Schedules are counted by location across all gateway records, because the ids of the two
        // new schedules are only known on the device; a count of one at each location shows
        // nothing was uploaded twice.
        for (Iterator<String> it = oSchedules.keys(); it.hasNext(); ) {
            JSONObject oSchedule = oSchedules.getJSONObject(it.next());
            intAtHeadOffice += HEAD_OFFICE.equals(oSchedule.getString("inno_auditlocationschedule_locationid")) ? 1 : 0;
            intAtStoreRoom += strStoreRoom.equals(oSchedule.getString("inno_auditlocationschedule_locationid")) ? 1 : 0;
        }
        assertEquals(1, intAtHeadOffice);
        assertEquals(1, intAtStoreRoom);
        JSONObject oKitchenAtGateway = oSchedules.getJSONObject(KITCHEN_SCHEDULE);
        // The gateway stores a full timestamp, so only the day prefix is compared.
        assertTrue(oKitchenAtGateway.getString("inno_nextauditdate").startsWith(intNextYear + "-05-04"));
        // edited, it keeps its last audit and when it was made
        assertTrue(oKitchenAtGateway.getString("inno_lastauditdate").startsWith("2024-05-27T09:00:00"));
        assertTrue(oKitchenAtGateway.getString("overriddencreatedon").startsWith("2024-01-01T09:00:00"));
    }

    /** The schedule the device holds at the location */
    private static cAuditlocationscheduleItem mSchedule(Application oApp, String strLocationId) throws Exception {
        // Passing null for the columns returns all of them, and the location id is bound through
        // the ? placeholder.
        Cursor oCursor = cDatabaseManager.getInstance().query("inno_auditlocationschedule", null,
                "inno_auditlocationschedule_locationid=?", new String[]{strLocationId}, null, oApp);
        assertEquals(1, oCursor.getCount());
        oCursor.moveToFirst();
        String strId = oCursor.getString(oCursor.getColumnIndex("inno_auditlocationscheduleid"));
        oCursor.close();
        cAuditlocationscheduleItem oSchedule = cAuditlocationscheduleItem.Load(java.util.UUID.fromString(strId), oApp);
        // Each schedule this test creates or edits is expected to be for the Kitchen Audit
        // question set, so a schedule for the wrong set fails here.
        assertEquals(KITCHEN_AUDIT, oSchedule.Locationschedule_questionsetid.toString());
        return oSchedule;
    }

    private static String mDay(java.util.Date dtm) {
        // The date is formatted in the JVM's default time zone. For example, 15 March of
        // intNextYear becomes intNextYear followed by "-03-15", which is the string the assertions
        // compare against.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dtm);
    }
}
