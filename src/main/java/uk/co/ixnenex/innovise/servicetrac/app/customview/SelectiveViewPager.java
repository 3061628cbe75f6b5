package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging can be locked, and which on its first page ignores rightward swipes so an
 * enclosing view can act on them.
 */
public class SelectiveViewPager extends ViewPager {

    private boolean paging;

    public SelectiveViewPager(Context context) {
        super(context);
        paging = true;
    }

    public SelectiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paging = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        /** Don't bother doing any work if called while paging is locked. */
        if (this.paging) {
            /** if not first page, or not a move event, behave as normal */
            if (getCurrentItem() != 0 || motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                return super.onInterceptTouchEvent(motionEvent);
            }

            // With no historical samples there is no direction to compare, so the event goes to
            // ViewPager unchanged.
            final int historySize = motionEvent.getHistorySize();
            if (historySize > 0) {
                final int oldestHistoricalIndex = historySize - 1;
                final float oldestHistoricalX = motionEvent.getHistoricalX(oldestHistoricalIndex);
                final float currentX = motionEvent.getX();
                // Direction is taken from the oldest batched sample to the current X; a larger X
                // means the finger moved right.
                final boolean isSwipingRight = (currentX > oldestHistoricalX);

                if (isSwipingRight) {
                    /** This means that we are swiping to back and we are in position zero, do not invoke ClickListener and let use see a beautiful animation */
                    MotionEvent newEvent = MotionEvent.obtain(motionEvent);
                    newEvent.setAction(MotionEvent.ACTION_CANCEL);
                    return super.onInterceptTouchEvent(newEvent);
                }
            }
            /** let the SlidingMenu or another View intercept or as default, fall through to ViewPager behavior */
            return super.onInterceptTouchEvent(motionEvent);
        }

        // When paging is locked the pager never intercepts, so children and parents keep every
        // touch.
        return false;
    }

    public void setPaging(boolean theEnabled) {
        this.paging = theEnabled;
    }
}
