package uk.co.ixnenex.innovise.servicetrac.app.behaviors;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for swiping a question row left or right; rows cannot be dragged. The
 * user of this class says what a swipe does in onSwiped.
 */
public abstract class QuestionSwipeListener extends ItemTouchHelper.SimpleCallback {

    public QuestionSwipeListener(Context context) {
        // Drag directions of 0 turn dragging off. The context is not used.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returns false, so no row is ever moved.
        return false;
    }
}
