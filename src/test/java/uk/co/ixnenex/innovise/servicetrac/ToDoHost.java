package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the to-do tests do as the user and the device beyond AppHost: touches on the screen
 * (taps, double taps and list rows go through the window, as a finger's do), the frames a
 * phone draws (they move the sliding pane), the hint bubbles ticked away, and records the site's
 * administrator adds at the gateway stand-in.
 */
final class ToDoHost {

    private ToDoHost() {
    }

    /** Settles until the screen in front is of this class (a screen the app starts comes after its work is done) */
    static <T extends Activity> T front(AppHost oHost, Class<T> cls) {
        // A 60 s wall-clock limit; top throws an AssertionError while another screen is in front,
        // and the last one is rethrown.
        long lngEnd = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return oHost.top(cls);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > lngEnd) {
                    throw e;
                }
            }
            oHost.settle();
        }
    }

    /** A finger's tap (twice for a double tap) on the view, through the window of the activity */
    static void tap(AppHost oHost, Activity oActivity, View oView, boolean blnDouble) {
        int[] arrAt = new int[2];
        // Window coordinates, because the events are dispatched to the decor view and hit-tested
        // from there.
        oView.getLocationInWindow(arrAt);
        tapAt(oHost, oActivity, arrAt[0] + oView.getWidth() / 2f, arrAt[1] + oView.getHeight() / 2f, blnDouble);
    }

    static void tapAt(AppHost oHost, Activity oActivity, float x, float y, boolean blnDouble) {
        View oRoot = oActivity.getWindow().getDecorView();
        // One down/up pair for a single tap, two for a double tap.
        for (int i = 0; i < (blnDouble ? 2 : 1); i++) {
            long lngDown = SystemClock.uptimeMillis();
            mTouch(oRoot, MotionEvent.ACTION_DOWN, x, y, lngDown);
            mTouch(oRoot, MotionEvent.ACTION_UP, x, y, lngDown);
            // 50 ms between the taps, well within the double-tap timeout, so two taps read as a
            // double tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // a single tap is confirmed once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        frames(oHost, oActivity);
    }

    private static void mTouch(View oRoot, int intAction, float x, float y, long lngDown) {
        // The event time is now and the down time is the down's, so the up is paired with its
        // down.
        MotionEvent oEvent = MotionEvent.obtain(lngDown, SystemClock.uptimeMillis(), intAction, x, y, 0);
        oRoot.dispatchTouchEvent(oEvent);
        // Dispatch doesn't keep the event, so it is recycled at once.
        oEvent.recycle();
    }

    /** The frames a phone draws for half a second: views move on (the sliding pane, the list's pages) as they are drawn */
    static void frames(AppHost oHost, Activity oActivity) {
        // Sized to the decor view; createBitmap throws if the window has not been laid out (width
        // or height 0).
        Bitmap oBitmap = Bitmap.createBitmap(oActivity.getWindow().getDecorView().getWidth(), oActivity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        // 30 frames of 16 ms each, about 480 ms, the half second of the method's name.
        for (int i = 0; i < 30; i++) {
            // Scrollers take their step before the draw, as they do in a real frame.
            mComputeScroll(oActivity.getWindow().getDecorView());
            oActivity.getWindow().getDecorView().draw(new Canvas(oBitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        oHost.settle();
        // a hint bubble that came up is ticked away ("Don't show this again")
        while (oHost.screen().contains("Don't show this again")) {
            oHost.click("Don't show this again");
        }
    }

    /** As a frame does, each view that scrolls by itself (the pager turning to a tab's page) takes its next step */
    private static void mComputeScroll(View oView) {
        oView.computeScroll();
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            mComputeScroll(((ViewGroup) oView).getChildAt(i));
        }
    }

    /** Picks the menu item of the screen (AppHost.menu), then lets its frames run */
    static void menu(AppHost oHost, Activity oActivity, int intItemId) {
        oHost.menu(intItemId);
        frames(oHost, oActivity);
    }

    /** The back key (AppHost.back), then the frames of the screen it was pressed on */
    static void back(AppHost oHost, Activity oActivity) {
        oHost.back();
        frames(oHost, oActivity);
    }

    /** The site row of the tree showing this name */
    static View siteRow(Activity oActivity, String strName) {
        return siteRow((ListView) oActivity.findViewById(R.id.todo_lstSites), strName);
    }

    /** The row of the site in a site list (the tree, or the new job screen's list) */
    static View siteRow(ListView lstSites, String strName) {
        // Only the rows laid out are searched, not rows the adapter holds beyond the screen.
        for (int i = 0; i < lstSites.getChildCount(); i++) {
            TextView lblName = lstSites.getChildAt(i).findViewById(R.id.audithome_list_text);
            if (lblName.getText().toString().equals(strName)) {
                return lstSites.getChildAt(i);
            }
        }
        // The message lists the names that did show, to help read a failure.
        throw new AssertionError("no site " + strName + " in the list: " + sites(lstSites));
    }

    /** The name of the site in its row of the tree (where a finger taps the site) */
    static View site(Activity oActivity, String strName) {
        return siteRow(oActivity, strName).findViewById(R.id.audithome_list_text);
    }

    /** The name of the site in its row of a site list */
    static View site(ListView lstSites, String strName) {
        return siteRow(lstSites, strName).findViewById(R.id.audithome_list_text);
    }

    /** The names in the site tree, in order */
    static List<String> sites(Activity oActivity) {
        return sites((ListView) oActivity.findViewById(R.id.todo_lstSites));
    }

    private static List<String> sites(ListView lstSites) {
        List<String> lstNames = new ArrayList<>();
        // A hidden tree gives an empty list instead of its old rows.
        for (int i = 0; lstSites.isShown() && i < lstSites.getChildCount(); i++) {
            lstNames.add(((TextView) lstSites.getChildAt(i).findViewById(R.id.audithome_list_text)).getText().toString());
        }
        return lstNames;
    }

    /** The titles in the list tab showing (icons and marks left off) */
    static List<String> items(Activity oActivity) {
        List<String> lstTitles = new ArrayList<>();
        mItems(oActivity.findViewById(R.id.viewpager), lstTitles);
        return lstTitles;
    }

    private static void mItems(View oView, List<String> lstTitles) {
        // Only lists that are shown count, so pages of tabs that aren't showing are skipped.
        if (oView instanceof RecyclerView && oView.isShown()) {
            RecyclerView lstItems = (RecyclerView) oView;
            for (int i = 0; i < lstItems.getChildCount(); i++) {
                String strTitle = ((TextView) lstItems.getChildAt(i).findViewById(R.id.list_lv_lblTitle)).getText().toString();
                // Leading non-letters are dropped: "! 2 Blocked drain" becomes "Blocked drain". A
                // title that starts with a digit loses it too.
                lstTitles.add(strTitle.replaceAll("^[^A-Za-z]*", ""));
            }
        }
        // Recursion goes on into a RecyclerView as well, so nested lists are read.
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            mItems(((ViewGroup) oView).getChildAt(i), lstTitles);
        }
    }

    /** The search field in the app bar of the screen */
    static SearchView searchView(Activity oActivity) {
        // The first Toolbar in the tree; fails with an exception if there is none or it has no
        // search item.
        return (SearchView) mToolbar(oActivity.getWindow().getDecorView()).getMenu().findItem(R.id.action_search).getActionView();
    }

    private static Toolbar mToolbar(View oView) {
        if (oView instanceof Toolbar) {
            return (Toolbar) oView;
        }
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            Toolbar oFound = mToolbar(((ViewGroup) oView).getChildAt(i));
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /**
     * The site's administrator adds a record at the gateway: a copy of an existing one of the
     * table with these fields changed (name, value, ...)
     */
    static void addRecord(String strTable, String strCopyOf, String strId, Object... arrFields) throws Exception {
        // A deep copy made by round trip through text, so the stored source record is left
        // untouched; throws if strCopyOf isn't in the table.
        JSONObject oRecord = new JSONObject(GatewayRecords.table(strTable).getJSONObject(strCopyOf).toString());
        oRecord.remove("_changed");
        GatewayRecords.put(strTable, strId, oRecord);
        // The copy is stored first, then the named fields are put over it.
        changeRecord(strTable, strId, arrFields);
    }

    /** The administrator changes fields of a record at the gateway (name, value, ...) */
    static void changeRecord(String strTable, String strId, Object... arrFields) throws Exception {
        JSONObject oFields = new JSONObject();
        // Pairs of name and value: an odd count throws ArrayIndexOutOfBoundsException, and a name
        // that isn't a String throws ClassCastException.
        for (int i = 0; i < arrFields.length; i += 2) {
            oFields.put((String) arrFields[i], arrFields[i + 1]);
        }
        GatewayRecords.put(strTable, strId, oFields);
    }
}
