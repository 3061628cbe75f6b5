package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps of the tests of new jobs, locations and audit schedules (issue 16) beyond AppHost and
 * ToDoHost: a site in the new job screen's list, the schedule's date picker, and the device's
 * GPS fix.
 */
final class SiteSteps {

    private SiteSteps() {
    }

    /** The name of the site in its row of a site list (where a finger taps the site) */
    static View site(ListView lstSites, String strName) {
        StringBuilder oNames = new StringBuilder();
        for (int i = 0; i < lstSites.getChildCount(); i++) {
            TextView lblName = lstSites.getChildAt(i).findViewById(R.id.audithome_list_text);
            if (lblName.getText().toString().equals(strName)) {
                return lblName;
            }
            oNames.append(lblName.getText()).append("; ");
        }
        throw new AssertionError("no site " + strName + " in the list: " + oNames);
    }

    /** The user opens the date picker of the schedule's audit tab and sets this date (its time of day kept) */
    static void pickDate(AppHost oHost, Activity oSchedule, int intYear, int intMonth, int intDay) {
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
        oFix.setAccuracy(5);
        oFix.setTime(System.currentTimeMillis());
        oFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(oFix);
        oHost.settle();
    }
}
