package uk.co.ixnenex.innovise.servicetrac.app.behaviors;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The layout manager the app's recycler views use; it lays items out as LinearLayoutManager does.
 * The screens' items can go from under it (an audit's questions are unloaded as it is saved) before
 * the adapter says so; a layout that then finds them gone is skipped instead of failing.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    private static final String TAG = "LinearLayoutManagerWrapper";

    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught. That layout pass is abandoned and logged
            // as a warning, and any other exception still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "onLayoutChildren()", e);
        }
    }
}
