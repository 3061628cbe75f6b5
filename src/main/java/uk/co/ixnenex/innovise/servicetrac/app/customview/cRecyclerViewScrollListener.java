/*
 * Scroll listener that calls onHide or onShow as a list moves, leaving subclasses to hide or
 * reveal their controls. It keeps a running distance of scroll toward the opposite state and
 * toggles once that passes a threshold. It requires the list to use a LinearLayoutManager, because
 * it casts to one.
 */
package uk.co.ixnenex.innovise.servicetrac.app.customview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class cRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Pixels of scroll in one direction needed before toggling; with controls visible, dy of 15
     * then 10 makes the distance 25, and the next callback sees 25 > 20, calls onHide and resets
     * it to zero.
     */
    private static final int HIDE_THRESHOLD = 20;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();

        // Whenever the first item is visible the controls are shown, whatever distance has built
        // up.
        if (firstVisibleItemPosition == 0) { //move to top
            if (!controlsVisible) {
                onShow();
                controlsVisible = true;
            }
        } else {
            if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
                onHide();
                controlsVisible = false;
                scrolledDistance = 0;
            } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
                onShow();
                controlsVisible = true;
                scrolledDistance = 0;
            }
        }

        // Only scroll toward the opposite state is added, and only after the checks above, so the
        // toggle fires on the callback after the threshold is crossed.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
