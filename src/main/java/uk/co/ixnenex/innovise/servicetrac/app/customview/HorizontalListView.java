/*
 * Shows every adapter item as a child view, laid end to end in one row that is shifted left by a
 * scroll offset. A new adapter or any data change rebuilds all children through the observer, and
 * no views are recycled. Each rebuild sets a one-shot flag that the next onLayout uses to jump to
 * the largest offset. Touches go to a GestureDetector: its scroll callback moves the offset and
 * asks for a layout, which clamps it, and its tap callback hit-tests the children. onLayout reads
 * the widths that onMeasure produced, so it relies on measure having run first.
 */
package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays its adapter's views out in one row, scrolls them sideways by dragging, and reports a tap on
 * a view to the item click listener. When the data changes it scrolls to the last item, unless
 * setShouldScrollToEnd(false) was called before the change.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter moAdapter;
    /** How far the row is scrolled to the left, in pixels. */
    private int mintScrollX = 0;
    /**
     * Copied into the pending flag at each rebuild, so a change here only affects rebuilds that
     * happen after the call.
     */
    private boolean mblnShouldScrollToEnd = true;
    /**
     * Set by mRebuildChildren and cleared by the next onLayout, so the jump to the end happens
     * once per rebuild, after the new children have been measured.
     */
    private boolean mblnScrollToEndPending = false;
    private final GestureDetector moGestureDetector;

    /**
     * A change and an invalidation are handled the same way: every child is thrown away and
     * recreated.
     */
    private final DataSetObserver moDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRebuildChildren();
        }

        @Override
        public void onInvalidated() {
            mRebuildChildren();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        moGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report the scroll and tap
                // events of the same gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Once a sideways drag starts, a scrolling parent can no longer take over the rest
                // of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, so the content moves left. For
                // example, a 12 px drag left takes the offset from 30 to 42. The value can leave
                // the valid range here; onLayout clamps it.
                mintScrollX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect oRect = new Rect();
                // The child index equals the adapter position because mRebuildChildren adds
                // exactly one child per item, in order.
                for (int i = 0; i < getChildCount(); i++) {
                    View oChild = getChildAt(i);
                    oChild.getHitRect(oRect);
                    if (oRect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(oChild, i, moAdapter.getItemId(i));
                        return true;
                    }
                }
                // A tap that lands on no child is not consumed.
                return false;
            }
        });
    }

    public void setShouldScrollToEnd(boolean blnShouldScrollToEnd) {
        mblnShouldScrollToEnd = blnShouldScrollToEnd;
    }

    @Override
    public ListAdapter getAdapter() {
        return moAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so that its later changes no longer rebuild this view.
        if (moAdapter != null) {
            moAdapter.unregisterDataSetObserver(moDataObserver);
        }
        moAdapter = adapter;
        if (moAdapter != null) {
            moAdapter.registerDataSetObserver(moDataObserver);
        }
        // Also runs when the adapter is null, which just removes every child.
        mRebuildChildren();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Replaces the child views with fresh ones from the adapter.
     */
    private void mRebuildChildren() {
        // Old views are dropped and getView gets a null convertView, so each change costs one new
        // view per item.
        removeAllViewsInLayout();
        if (moAdapter != null) {
            for (int i = 0; i < moAdapter.getCount(); i++) {
                View oChild = moAdapter.getView(i, null, this);
                ViewGroup.LayoutParams oParams = oChild.getLayoutParams();
                if (oParams == null) {
                    // A view created without a parent may have no layout params; wrap_content is
                    // assumed in both directions so onMeasure can read a height.
                    oParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Children are added without a layout request each; the single requestLayout below
                // covers the whole batch.
                addViewInLayout(oChild, -1, oParams, true);
            }
        }
        mblnScrollToEndPending = mblnShouldScrollToEnd;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int intWidth = 0;
        int intHeight = 0;
        // An unspecified width lets each child take its natural width, so the total can be wider
        // than the view.
        int intChildWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View oChild = getChildAt(i);
            // Child heights follow the parent's spec minus the vertical padding, together with the
            // child's own layout height.
            int intChildHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), oChild.getLayoutParams().height);
            oChild.measure(intChildWidthSpec, intChildHeightSpec);
            intWidth += oChild.getMeasuredWidth();
            intHeight = Math.max(intHeight, oChild.getMeasuredHeight());
        }
        // resolveSize caps the summed width by an AT_MOST or EXACTLY spec. Children of 100, 150
        // and 200 px plus 10 px padding on each side give 470; under AT_MOST 300 the result is
        // 300.
        setMeasuredDimension(resolveSize(intWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(intHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int intContentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            intContentWidth += getChildAt(i).getMeasuredWidth();
        }
        // The largest offset is the content width minus the inner width, floored at zero. With 450
        // px of content in a 300 px view with 10 px side padding, the inner width is 280 and the
        // largest offset is 170. With 200 px of content it is 0.
        int intMaxScrollX = Math.max(0, intContentWidth - (right - left - getPaddingLeft() - getPaddingRight()));
        if (mblnScrollToEndPending) {
            mintScrollX = intMaxScrollX;
            mblnScrollToEndPending = false;
        }
        // The clamp covers both overshooting drags and offsets left over after the content shrank.
        mintScrollX = Math.max(0, Math.min(mintScrollX, intMaxScrollX));

        // Every child is laid out, including those off screen, starting at the left padding moved
        // by the offset.
        int intX = getPaddingLeft() - mintScrollX;
        for (int i = 0; i < getChildCount(); i++) {
            View oChild = getChildAt(i);
            oChild.layout(intX, getPaddingTop(), intX + oChild.getMeasuredWidth(), getPaddingTop() + oChild.getMeasuredHeight());
            intX += oChild.getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, whose onDown returns true, so the whole gesture is
        // delivered here.
        return moGestureDetector.onTouchEvent(event);
    }
}
