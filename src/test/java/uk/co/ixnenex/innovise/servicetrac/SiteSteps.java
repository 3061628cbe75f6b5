package uk.co.ixnenex.innovise.servicetrac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.ixnenex.innovise.servicetrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.servicetrac.database.cLocation;

/**
 * Steps of the tests of new jobs, locations and audit schedules beyond AppHost and
 * ToDoHost: a location the device holds, the schedule's date picker, and the device's GPS fix.
 */
final class SiteSteps {

    private SiteSteps() {
    }

    /** The location the device holds under this name */
    static cLocation location(Application oApp, String strName) throws Exception {
        // Exactly one location may carry the name, or the test fails here.
        Cursor oCursor = cDatabaseManager.getInstance().query("inno_location", null, "inno_name=?", new String[]{strName}, null, oApp);
        assertEquals(1, oCursor.getCount());
        oCursor.moveToFirst();
        cLocation oLocation = new cLocation(oCursor);
        // The cursor is closed only after cLocation has been built from it.
        oCursor.close();
        return oLocation;
    }

    /** The user opens the date picker of the schedule's audit tab and sets this date (its time of day kept) */
    static void pickDate(AppHost oHost, Activity oSchedule, int intYear, int intMonth, int intDay) {
        // The month is zero-based, as with DatePickerDialog.updateDate: 5 is June.
        oSchedule.findViewById(R.id.editaudittab_imgDate_audit).performClick();
        oHost.settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(intYear, intMonth, intDay);
        oHost.click("OK");
    }

    /** The device's GPS has a fix here */
    static void locate(AppHost oHost, double dblLatitude, double dblLongitude) {
        Location oFix = new Location(LocationManager.GPS_PROVIDER);
        oFix.setLatitude(dblLatitude);
        oFix.setLongitude(dblLongitude);
        // Accuracy, time and elapsed-realtime are all set, so the fix is complete in the sense of
        // Location.isComplete and reads as current.
        oFix.setAccuracy(5);
        oFix.setTime(System.currentTimeMillis());
        oFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oFix);
        oHost.settle();
    }
}
