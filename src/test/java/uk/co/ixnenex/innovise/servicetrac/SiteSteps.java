package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * What the tests of cases, locations and audit schedules (issue 16) do beyond AppHost, as the
 * user (a finger's taps through the screen's window: the site and job lists take gestures, not
 * clicks; spinners, date pickers, scrolling) and as the device (the frames a phone draws, which
 * move the to-do screen's sliding pane and pager; its GPS fix; the barcode scanner app), and the
 * gateway's records.
 */
final class SiteSteps {

    private static final String kSCAN = "com.google.zxing.client.android.SCAN";

    private SiteSteps() {
    }

    /** A finger's tap (twice for a double tap) on the view, through its activity's window, then the frames it brings */
    static void tap(AppHost oHost, Activity oActivity, View oView, boolean blnDouble) {
        int[] arrAt = new int[2];
        oView.getLocationInWindow(arrAt);
        View oRoot = oActivity.getWindow().getDecorView();
        for (int i = 0; i < (blnDouble ? 2 : 1); i++) {
            long lngDown = SystemClock.uptimeMillis();
            for (int intAction : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent oEvent = MotionEvent.obtain(lngDown, SystemClock.uptimeMillis(), intAction,
                        arrAt[0] + oView.getWidth() / 2f, arrAt[1] + oView.getHeight() / 2f, 0);
                oRoot.dispatchTouchEvent(oEvent);
                oEvent.recycle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // a single tap is confirmed once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        frames(oHost, oActivity);
    }

    /** The frames a phone draws for half a second (views that move as they are drawn move on), then the app settles */
    static void frames(AppHost oHost, Activity oActivity) {
        View oRoot = oActivity.getWindow().getDecorView();
        Bitmap oBitmap = Bitmap.createBitmap(oRoot.getWidth(), oRoot.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            mComputeScroll(oRoot);
            oRoot.draw(new Canvas(oBitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        oHost.settle();
    }

    /** As a frame does, each view that scrolls on its own (a pager turning a page) takes its next step */
    private static void mComputeScroll(View oView) {
        oView.computeScroll();
        for (int i = 0; oView instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) oView).getChildCount(); i++) {
            mComputeScroll(((android.view.ViewGroup) oView).getChildAt(i));
        }
    }

    /** The barcode scanner app, installed on the device: its scan screen answers the intent ZXing's IntentIntegrator sends */
    static void installScanner() {
        ComponentName oScanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter oFilter = new IntentFilter(kSCAN);
        oFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(oScanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(oScanner, oFilter);
    }

    /** The scanner app reads a code and hands it back to the screen that asked for the scan */
    static void scan(AppHost oHost, Activity oAsking, String strContents, String strFormat) {
        shadowOf(oAsking).receiveResult(new Intent(kSCAN).addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.google.zxing.client.android"),
                Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", strContents).putExtra("SCAN_RESULT_FORMAT", strFormat));
        oHost.settle();
    }

    /** The device's location provider has a fix here (GPS) */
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

    /** The user opens the date picker of the schedule's audit tab and sets this date (its time of day kept) */
    static void pickDate(AppHost oHost, Activity oSchedule, int intYear, int intMonth, int intDay) {
        oSchedule.findViewById(R.id.editaudittab_imgDate_audit).performClick();
        oHost.settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(intYear, intMonth, intDay);
        oHost.click("OK");
    }

    /** The user scrolls the screen's scroll view to its end */
    static void scrollDown(Activity oActivity) {
        ScrollView oScroll = mFind(oActivity.getWindow().getDecorView(), ScrollView.class);
        oScroll.scrollTo(0, oScroll.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T mFind(View oView, Class<T> cls) {
        if (cls.isInstance(oView)) {
            return cls.cast(oView);
        }
        for (int i = 0; oView instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) oView).getChildCount(); i++) {
            T oFound = mFind(((android.view.ViewGroup) oView).getChildAt(i), cls);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** The user picks the spinner's item showing this text */
    static void pick(AppHost oHost, Spinner spList, String strText) {
        StringBuilder oItems = new StringBuilder();
        for (int i = 0; i < spList.getCount(); i++) {
            View oItem = spList.getAdapter().getView(i, null, spList);
            String strItem = ((TextView) oItem.findViewById(android.R.id.text1)).getText().toString();
            if (strItem.equals(strText)) {
                spList.setSelection(i);
                oHost.settle();
                return;
            }
            oItems.append(strItem).append("; ");
        }
        throw new AssertionError("no " + strText + " to pick: " + oItems);
    }

    /** A table of the site at the gateway stand-in (records/&lt;table&gt;.json), record id to record */
    static JSONObject records(String strTable) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(AppHost.gatewayFile("records/" + strTable + ".json").toPath()), StandardCharsets.UTF_8));
    }

    /** The text showing on the activity's screen (marks around it left off) */
    static View text(Activity oActivity, String strText) {
        View oFound = mText(oActivity.getWindow().getDecorView(), strText);
        if (oFound == null) {
            throw new AssertionError("nothing showing \"" + strText + "\"");
        }
        return oFound;
    }

    private static View mText(View oView, String strText) {
        if (oView instanceof TextView && ((TextView) oView).getText().toString().trim().equals(strText)
                && oView.isShown() && oView.getGlobalVisibleRect(new android.graphics.Rect())) {
            return oView;
        }
        for (int i = 0; oView instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) oView).getChildCount(); i++) {
            View oFound = mText(((android.view.ViewGroup) oView).getChildAt(i), strText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** The name of the site in the list's row showing it (where a finger taps a site) */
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
}
