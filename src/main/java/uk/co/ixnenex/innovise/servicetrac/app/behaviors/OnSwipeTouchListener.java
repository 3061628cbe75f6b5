package uk.co.ixnenex.innovise.servicetrac.app.behaviors;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import uk.co.ixnenex.innovise.servicetrac.processclasses.iQuestionSwipedListener;

/**
 * Turns a horizontal fling on a ListView into a QuestionSwiped call with the row index where the
 * fling began; true means swiped right, false means left.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private final String TAG = OnSwipeTouchListener.class.getSimpleName();
	private GestureDetector gestureDetector;
	private Context context;
	static final int SWIPE_THRESHOLD = 100;
	static final int SWIPE_VELOCITY_THRESHOLD = 100;
	
	/**
	 * The minimum value we can have a swipe detected
	 */
	static final int MIN_DISTANCE = 25;
	
	/**
	 * The x co-ordinate of where the swipe happened first
	 */
    float x1 = Float.NaN;
    
    /**
     * The y co-ordinate of where the swipe happened first
     */
    float y1 = Float.NaN;
    
    /**
     * The x co-ordinate of where the swipe finished
     */
    float x2 = Float.NaN;
    
    /**
     * The y co-ordinate of where the swipe finished
     */
    float y2 = Float.NaN;
    
    boolean isSwiping = false;
    
    /**
     * The listview that this swipe is attached to
     */
    ListView list;
	
    /**
     * The listener to fire when a swipe has occurred on a question
     */
    private iQuestionSwipedListener moQuestionSwipedListener;
    
	/**
	 * Leaves gestureDetector and the listener null, so onTouch and the swipe callbacks throw if
	 * this instance is ever attached.
	 */
	public OnSwipeTouchListener() {
	}

	public OnSwipeTouchListener(Context ctx, ListView list, iQuestionSwipedListener oSwipeListener) {
		gestureDetector = new GestureDetector(ctx, new GestureListener());
		context = ctx;
		this.list = list;
		moQuestionSwipedListener = oSwipeListener;
	}

	/**
	 * Gives 0, the first row, when the event is null; pointToPosition can also return
	 * ListView.INVALID_POSITION when the point falls on no row.
	 */
	private int getPostion(MotionEvent e1) {
		int position = 0;
		if (e1 != null) {
			position = list.pointToPosition((int) e1.getX(),
					(int) e1.getY());
		}
		
		return position;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true claims the down event; without it GestureDetector never gets the rest of
		 * the gesture and onFling is not called.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			// Check for null event objects
			if (e2 == null)
				return false;
			if (e1 == null)
				return false;
			
			// called when a swipe gesture happens
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// Only mostly-horizontal moves count, so vertical list scrolling is not taken as a
			// swipe.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				// Both limits must be strictly exceeded: a 100 px drag or a speed of exactly 100
				// px/s is ignored.
				if (Math.abs(diffX) > SWIPE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						// Event needs to be e1 since this holds the position of where the first swipe gesture was made
						onSwipeRight(getPostion(e1));
					} else {
						// Event needs to be e1 since this holds the position of where the first swipe gesture was made
						onSwipeLeft(getPostion(e1));
					}
					// Consumes the fling only when a swipe was reported; every other gesture
					// returns false and is left to the list.
					return true;
				}
			
			}
			
			return false;
		}
	}

	public void onSwipeRight(int index) {
		moQuestionSwipedListener.QuestionSwiped(index, true);
	}

	public void onSwipeLeft(int index) {
		moQuestionSwipedListener.QuestionSwiped(index, false);
	}
}
