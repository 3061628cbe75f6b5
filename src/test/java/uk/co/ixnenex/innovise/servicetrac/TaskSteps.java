package uk.co.ixnenex.innovise.servicetrac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The user's part in the task and key ring tests where AppHost's click and type don't
 * reach: a user's pace between taps, touches on lists that read gestures, scrolling a screen to a
 * view, and a record at the gateway stand-in.
 */
final class TaskSteps {

    private TaskSteps() {
    }

    /** The user's pace: a moment passes before the next tap (screens drop taps that come within 0.5 s of the last) */
    static void pause() {
        // Moves the main looper's clock on 1 s, past the 0.5 s in which taps are dropped, and runs
        // what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A tap on the to-do list's row showing this text: the touch its gesture detector reads, then the wait that makes it a single tap */
    static void tapToDoRow(AppHost oHost, Activity oToDo, String strText) {
        View oRow = find(oToDo.getWindow().getDecorView(), strText);
        // Walks up from the text to its row, whose gesture detector reads the touch; if no
        // ancestor has this id, the walk fails with an exception.
        while (oRow.getId() != R.id.list_tablayout) {
            oRow = (View) oRow.getParent();
        }
        pause();
        // (5, 5) is in the row's own coordinates, near its top left corner.
        mTouch(oHost, oRow, 5, 5);
    }

    /** A tap on a row of a list that reads gestures (the search results) */
    static void tapListRow(AppHost oHost, ListView lstList, int intRow) {
        View oRow = lstList.getChildAt(intRow);
        pause();
        // The touch goes to the list, which reads the gesture; y is the middle of the row in the
        // list's coordinates.
        mTouch(oHost, lstList, 10, oRow.getTop() + oRow.getHeight() / 2);
    }

    private static void mTouch(AppHost oHost, View oView, int intX, int intY) {
        long lngNow = SystemClock.uptimeMillis();
        oView.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow, MotionEvent.ACTION_DOWN, intX, intY, 0));
        // The up comes 50 ms after the down and shares its down time, as a finger's tap does.
        oView.dispatchTouchEvent(MotionEvent.obtain(lngNow, lngNow + 50, MotionEvent.ACTION_UP, intX, intY, 0));
        // Waits past the double-tap timeout, so the detector confirms a single tap: with a 300 ms
        // timeout, that is 350 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        oHost.settle();
    }

    /** The user scrolls the screen until the view shows */
    static void scrollTo(AppHost oHost, View oView) {
        // immediate is true, so the scroll jumps there with no animation to wait for.
        oView.requestRectangleOnScreen(new Rect(0, 0, oView.getWidth(), oView.getHeight()), true);
        oHost.settle();
    }

    /** The view of the latest dialog with this id */
    @SuppressWarnings("unchecked")
    static <T extends View> T dialogView(int intId) {
        Dialog oDialog = ShadowDialog.getLatestDialog();
        // Fails with an exception if no dialog has been shown; returns null if the dialog has no
        // view with this id.
        return (T) oDialog.getWindow().getDecorView().findViewById(intId);
    }

    /** The first view of this class in the latest dialog */
    @SuppressWarnings("unchecked")
    static <T extends View> T dialogView(Class<T> cls) {
        return (T) mFind(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cls);
    }

    private static View mFind(View oView, Class<?> cls) {
        // Depth first and the view itself first; the first match in tree order wins.
        if (cls.isInstance(oView)) {
            return oView;
        }
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            View oFound = mFind(((ViewGroup) oView).getChildAt(i), cls);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** The first view of this class on the screen */
    static <T extends View> T find(Activity oActivity, Class<T> cls) {
        return cls.cast(mFind(oActivity.getWindow().getDecorView(), cls));
    }

    /** The view showing this text */
    static View find(View oView, String strText) {
        // An exact match of the whole text, not "contains". contentEquals lets a styled
        // CharSequence match too.
        if (oView instanceof TextView && strText.contentEquals(((TextView) oView).getText())) {
            return oView;
        }
        for (int i = 0; oView instanceof ViewGroup && i < ((ViewGroup) oView).getChildCount(); i++) {
            View oFound = find(((ViewGroup) oView).getChildAt(i), strText);
            if (oFound != null) {
                return oFound;
            }
        }
        return null;
    }

    /** A record the gateway holds (empty while it has none or the file is being written) */
    static JSONObject gatewayRecord(String strTable, String strId) {
        JSONObject oRecord = GatewayRecords.table(strTable).optJSONObject(strId);
        // An empty object instead of null, so that callers can poll with optString and not fail
        // while the record is missing.
        return oRecord == null ? new JSONObject() : oRecord;
    }
}
