/*
 * Sliding pane layout that can be switched off entirely and that treats taps near the screen edges
 * as commands to open or close the pane. On each down event it records the start point and may
 * open or close the pane itself, then hands the event to the parent's interception. Move and
 * cancel events reach the parent's interception only as cancel copies, so the parent only ever
 * sees a cancel for them. The recorded start point is shared between the down event and the later
 * move events of the same gesture.
 */
package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

import uk.co.ixnenex.innovise.servicetrac.processclasses.eAppLoginModeEnumerator;
import uk.co.ixnenex.innovise.servicetrac.sync.cSyncAgentSettings;

public class PagerEnabledSlidingPaneLayout extends CustomSlidingPaneLayout {

    /**
     * Width in raw pixels of each edge tap zone, compared directly with event x coordinates; on a
     * display 1080 pixels wide the left zone is x < 80 and the right zone is x > 1000.
     */
    private static final int kWIDTH_TAP =80;
    /**
     * Scaled edge slop from the system view configuration; a move whose down event began within
     * this distance of the left edge skips the scrollable-child check.
     */
    private float mEdgeSlop;
    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * When false, both touch callbacks return false at once, so the layout neither handles nor
     * intercepts any touch; the constructor sets it to true.
     */
    private boolean mblnSlidingEnabled;

    public PagerEnabledSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mEdgeSlop = vc.getScaledEdgeSlop();
        mblnSlidingEnabled =true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!mblnSlidingEnabled)
        {
            return false;
        }
        return super.onTouchEvent(ev);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!mblnSlidingEnabled)
        {
            return false;
        }
        final int action = MotionEventCompat.getActionMasked(ev);

        boolean interceptTap = false;
        final Context theContext= getContext();
        //handle back drawer reveal when tap in margin
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stored for the later move events of the same gesture, which measure their
                // horizontal offset from this down point.
                mInitialMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                DisplayMetrics displayMetrics = theContext.getResources().getDisplayMetrics();
                if (mInitialMotionX < kWIDTH_TAP) {
                    eAppLoginModeEnumerator oLoginMode = eAppLoginModeEnumerator.getByEnumID(cSyncAgentSettings.getAppLoginMode(theContext));
                    // A left-edge tap opens the pane only if it is closed and the login mode read
                    // from sync settings is neither TEAM_LV_ONLY nor TEAM_TIMES_LV_ONLY.
                    if (!isOpen() && oLoginMode != eAppLoginModeEnumerator.TEAM_LV_ONLY && oLoginMode != eAppLoginModeEnumerator.TEAM_TIMES_LV_ONLY) {
                        this.openPane();
                    }
                } else if (mInitialMotionX > displayMetrics.widthPixels - kWIDTH_TAP) {
                    if (isOpen()) {
                        this.closePane();
                    }
                }
                // After any open or close, the down event still goes to the parent so its own
                // gesture tracking starts from this point.
                interceptTap = super.onInterceptTouchEvent(ev);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                final float y = ev.getY();

                // Only gestures that began beyond the edge slop while the pane is closed ask the
                // inherited canScroll about the horizontal distance moved so far; either way the
                // parent then receives a cancel copy of the move.
                if (mInitialMotionX > mEdgeSlop && !isOpen()) {
                    if (canScroll(this,
                            false, Math.round(x - mInitialMotionX),
                            Math.round(x), Math.round(y))) {

                        // Scroll the pager inside the drawer; we'll take care of
                        // the sliding gesture when the user comes back,
                        // or hits the edge of the pager.
                        MotionEvent cancelEvent = MotionEvent.obtain(ev);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        interceptTap = super.onInterceptTouchEvent(cancelEvent);
                        break;
                    }
                }

                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                interceptTap = super.onInterceptTouchEvent(cancelEvent);
                break;
            }

            // A cancel is forwarded as a fresh copy rather than as the original event.
            case MotionEvent.ACTION_CANCEL: {
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                interceptTap = super.onInterceptTouchEvent(cancelEvent);
                break;
            }

            default:
                interceptTap = super.onInterceptTouchEvent(ev);
        }

        return interceptTap;
    }

    /**
     * The flag is read at the start of each touch callback, so a change applies from the next
     * event delivered.
     */
    public void setSlidingEnabled(boolean blnSlidingEnabled) {
        mblnSlidingEnabled =blnSlidingEnabled;
    }
}
