package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import uk.co.ixnenex.innovise.servicetrac.app.FrmSearchLocationActivity;

/**
 * Steps the audit tests share: Alice's way to a site on the to-do screen, and the
 * device's part where a finger or the camera app acts.
 */
class AuditSteps {

    static final String KITCHEN = "10000000-0000-4000-8000-000000000003";
    static final String CLEANING = "7e000000-0000-4000-8000-000000000001";
    static final String KITCHEN_TAG = "04A1B2C3D4E5F6";

    /** Alice logs in (legacy mode), opens the to-do screen from the main menu and picks her team */
    static void toDo(AppHost oHost) {
        oHost.launchRegistered();
        oHost.type(R.id.login_txtPassword, "1234");
        oHost.click(R.string.login_button_logon);
        oHost.click("Overdue Audits");
        oHost.click("Cleaning");
    }

    /** On the to-do screen's tree view, finds the site by its name (the search screen) and selects it */
    static void selectSite(AppHost oHost, String strName) {
        // The search item is picked through menu, which waits out the double-tap window after the
        // last tap.
        menu(oHost, R.id.action_search_main);
        Activity oSearch = oHost.top(FrmSearchLocationActivity.class);
        // Passing true submits the query, not just typing it; this throws if the screen has no
        // SearchView.
        mFind(oSearch.getWindow().getDecorView(), SearchView.class).setQuery(strName, true);
        // The results come later, so this waits for a row with the name before tapping it.
        oHost.waitFor("the site found", () -> text(oSearch.findViewById(R.id.searchlocation_listview), strName) != null);
        tap(oHost, text(oSearch.findViewById(R.id.searchlocation_listview), strName));
        // Picking the row must bring the to-do screen back to the front.
        oHost.top(uk.co.ixnenex.innovise.servicetrac.app.FrmToDoActivity.class);
    }

    /** The first view showing text that contains this, under the view */
    static TextView text(View oView, String strText) {
        if (oView instanceof TextView && ((TextView) oView).getText().toString().contains(strText)) {
            return (TextView) oView;
        }
        // The loop condition does the type check as well: a view that is not a group ends the loop
        // at once.
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            TextView oFound = text(((ViewGroup) oView).getChildAt(i), strText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /**
     * Same walk as text, but by class; the view itself counts. This returns null when nothing
     * matches.
     */
    private static <T extends View> T mFind(View oView, Class<T> cls) {
        if (cls.isInstance(oView)) {
            return cls.cast(oView);
        }
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            T oFound = mFind(((ViewGroup) oView).getChildAt(i), cls);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** A finger taps the middle of the view (through its window, as the screen's gesture detectors see it) */
    static void tap(AppHost oHost, View oView) {
        int[] arrAt = new int[2];
        oView.getLocationInWindow(arrAt);
        // This is the centre in window coordinates: a 300×80 view at (100, 200) is tapped at (250,
        // 240).
        float x = arrAt[0] + oView.getWidth() / 2f, y = arrAt[1] + oView.getHeight() / 2f;
        // Sent to the root, so the parents' touch handling and gesture detectors see the tap
        // before the view does.
        View oWindow = oView.getRootView();
        long lngDown = SystemClock.uptimeMillis();
        oWindow.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down, well inside the long-press timeout, so it counts as a tap.
        oWindow.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown + 50, MotionEvent.ACTION_UP, x, y, 0));
        // no second tap follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The 400 ms idle before settling lets work the screen delays after a single tap run.
        oHost.settle();
    }

    /**
     * Picks an item of the front screen's options menu, as a user does: a moment after the last
     * tap (the screens take a second tap within 500 ms for a double tap and drop it)
     */
    static void menu(AppHost oHost, int intItemId) {
        // This must stay above the 500 ms double-tap window, or the pick is dropped after a recent
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        oHost.menu(intItemId);
    }

    /** The user picks the spinner's item whose text contains this */
    static void pick(AppHost oHost, android.widget.Spinner oSpinner, String strText) {
        // Each drop-down row is built fresh (null convertView) just to read its text; the first
        // row that matches is selected.
        for (int i = 0; i < oSpinner.getCount(); i++) {
            if (text(oSpinner.getAdapter().getDropDownView(i, null, oSpinner), strText) != null) {
                oSpinner.setSelection(i);
                // Settling lets the selection's listener run before the next step.
                oHost.settle();
                return;
            }
        }
        // An AssertionError, so a missing item fails the test with its text.
        throw new AssertionError("no item \"" + strText + "\" to pick");
    }

    /** The user waits this long (the screen's delayed work runs) */
    static void waitMs(AppHost oHost, long lngMs) {
        // Moves the main looper's clock on by lngMs, so work posted to run within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lngMs));
        oHost.settle();
    }

    /** A finger draws a stroke across the view */
    static void draw(AppHost oHost, View oView) {
        long lngDown = SystemClock.uptimeMillis();
        float w = oView.getWidth(), h = oView.getHeight();
        // This draws in view coordinates from (20%, 50%) through (50%, 30%) to (80%, 60%). On a
        // 500×200 view that is (100, 100), then (250, 60), then (400, 120). A view not yet laid
        // out gets all three points at (0, 0).
        oView.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown, MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.5f, 0));
        oView.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown + 50, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        oView.dispatchTouchEvent(MotionEvent.obtain(lngDown, lngDown + 100, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));
        oHost.settle();
    }

    /** The device has a camera and a camera app */
    static void installCamera() {
        // Only the FEATURE_CAMERA flag the package manager reports is set here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
    }

    /**
     * The camera app, opened by the screen in front (FrmPhotoActivity, FrmDrawActivity), takes a
     * picture: it writes the JPEG to the file behind the EXTRA_OUTPUT address the screen gave it
     * (image.jpg in the app's files) and answers OK; or it is closed without one (blnTaken false)
     */
    static void camera(AppHost oHost, boolean blnTaken) throws Exception {
        // The screen that opened the camera must be in front; the picture goes in its own files
        // directory.
        Activity oPhoto = oHost.top(Activity.class);
        File flePicture = new File(oPhoto.getFilesDir(), "image.jpg");
        if (blnTaken) {
            // A plain 64×48 grey bitmap is enough to give a non-empty JPEG at quality 90.
            android.graphics.Bitmap oPicture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
            oPicture.eraseColor(android.graphics.Color.GRAY);
            try (java.io.FileOutputStream oOut = new java.io.FileOutputStream(flePicture)) {
                oPicture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, oOut);
            }
        }
        // This is matched to the screen's ACTION_IMAGE_CAPTURE request, so the screen must have
        // opened the camera first. The data is null because with EXTRA_OUTPUT the picture is only
        // in the file.
        shadowOf(oPhoto).receiveResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), blnTaken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        oHost.settle();
    }
}
