/*
 * A popup help bubble built on a PopupWindow. The constructor inflates a layout, finds its text
 * view, four arrow images and a "don't show again" check box, and requires a non-empty resource
 * key. Callers then use showForTargetView to place the bubble above or below an anchor view with
 * an up or down arrow, or showForEdge to place it at a screen side half-way down with a left or
 * right arrow. Both run preShow first, which configures the window and fires the listener
 * callbacks. Closing goes through dismiss, which notifies the ShowListener, and ticking the check
 * box records the key through cApplicationData and closes the bubble.
 */
package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

public class BubbleDialog implements View.OnClickListener, PopupWindow.OnDismissListener {
	/**
	 * The layout must contain views with all the bubble ids used below. The key is checked only
	 * after the views are wired, so an empty key throws after inflation. The maximum text width is
	 * the display width minus 100 pixels, e.g. 980 on a display 1080 pixels wide.
	 */
	public BubbleDialog(Context context, String text, int view, String strResourceKey) throws Exception {	
		
		mWindow = new PopupWindow(context);

		mWindow.setClippingEnabled(false);
		mWindow.setOnDismissListener(this);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setContentView stores the inflated root in mView, which every findViewById call below
		// depends on.
		setContentView(inflater.inflate(view, null));
		
		mHelpTextView = (TextView) mView.findViewById(R.id.bubble_text);
		mUpImageView = (ImageView) mView.findViewById(R.id.bubble_arrow_up);
		mDownImageView = (ImageView) mView.findViewById(R.id.bubble_arrow_down);
		mLeftImageView = (ImageView) mView.findViewById(R.id.bubble_arrow_left);
		mRightImageView = (ImageView) mView.findViewById(R.id.bubble_arrow_right);
		
		/*
		 * This check box allows the user not to show the bubble again if they don't want it.
		 */
		mChkDontShowAgain = (CheckBox) mView.findViewById(R.id.bubble_chkDontShowAgain);
		// Clicks on the check box go to onClick, which needs mstrResourceKey to be set.
		mChkDontShowAgain.setOnClickListener(this);
		
		// A null or empty key fails construction.
		if (TextUtils.isEmpty(strResourceKey))
			throw new Exception("Resource Key not available");
		
		mstrResourceKey = strResourceKey;
		
		// Lets long help text scroll inside the maximum height that the show methods set.
		mHelpTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		mHelpTextView.setSelected(true);
		mHelpTextView.setMaxWidth(mWindowManager.getDefaultDisplay().getWidth() - 100);
		
		setText(text);
	}
	
	/**
	 * Uses the standard layout with up and down arrows; mblnEdge is set only after the delegated
	 * constructor returns.
	 */
	public BubbleDialog(Context context, String text, String strResourceKey) throws Exception {	
		this(context, text, R.layout.bubble_dialog, strResourceKey);
		
		mblnEdge = false;
	}
	
	/**
	 * The blnEdge value itself is not read; choosing this overload is what selects the edge
	 * layout.
	 */
	public BubbleDialog(Context context, boolean blnEdge, String text, String strResourceKey) throws Exception {	
		this(context, text, R.layout.bubble_dialog_edge, strResourceKey);
		
		mblnEdge = true;
	}
	
	
	/**
	 * preShow calls onBubblePreShow and then onBubbleShow back to back, before the window is
	 * positioned; dismiss calls onBubbleDismiss.
	 */
	public interface ShowListener {
		void onBubbleShow();
		
		void onBubbleDismiss();
		
		void onBubblePreShow();
	}
	
	/**
	 * private tag
	 */
	private static final String TAG = "BubbleDialog";
	
	protected View mView;
	protected Drawable mBackgroundDrawable = null;
	/**
	 * Created once in the constructor; every show and dismiss acts on this same window.
	 */
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	protected ShowListener showListener;
	
	private TextView mHelpTextView;
	private ImageView mUpImageView;
	private ImageView mDownImageView;
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	private CheckBox mChkDontShowAgain;
	
	private boolean mblnEdge;
	
	private String mstrResourceKey;
	
	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		// Replaces this bubble as the window's dismiss listener, so a dismissal by the window no
		// longer reaches onDismiss or the ShowListener.
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * Set background drawable.
	 * 
	 * @param background Background drawable
	 */
	public void setBackgroundDrawable(Drawable background) {
		// Applied only when preShow runs; if it is still null there, an empty BitmapDrawable is
		// used instead.
		this.mBackgroundDrawable = background;
	}

	/**
	 * Set content view.
	 * 
	 * @param root Root view
	 */
	public void setContentView(View root) {
		this.mView = root;
		mWindow.setContentView(root);
	}

	/**
	 * Set content view.
	 * 
	 * @param layoutResID Resource id
	 */
	public void setContentView(int layoutResID, Context oContext) {
		// A null context throws instead of inflating.
		if (oContext == null)
			throw new IllegalStateException("context undefined");
		
		LayoutInflater inflator = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}
       
	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		mWindow.dismiss();
		
		// The listener is told after the window has been closed.
		if (showListener != null)
			showListener.onBubbleDismiss();
	}
	
	/**
	 * Sets the text to the bubble message to be shown.
	 * @param text
	 */
	public void setText(String text) {
		mHelpTextView.setText(text);
	}
	
	public void setShowListener(ShowListener pShowListener) {
		showListener = pShowListener;
	}
	
	public boolean showForEdge(View anchor, Context oContext, boolean blnLeft) {
		// Returns false without showing when there is no context or no content view.
		if (oContext == null || mView == null)
			return false;
		
		try {
			
			// Pre-show for listeners.
			preShow();
	
			// Request layout of the tooltip to compute width and height of our
			// view.

			int measureDiam = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// Measuring with UNSPECIFIED makes the view report its natural size. A
			// NullPointerException is swallowed, so the measured sizes read below keep whatever
			// they held before, 0 if never measured.
			try {
				mView.measure(measureDiam, measureDiam);
			} catch (NullPointerException e) {
				// Natch, sometimes the view hasn't loaded properly. Too bad.
			}

			int viewWidth = mView.getMeasuredWidth();
	
			// Get screen size
			DisplayMetrics displayMetrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
			
			View arrow;
			if (blnLeft)
				arrow = mLeftImageView;
			else
				arrow = mRightImageView;
			
			View notArrow;
			if (blnLeft)
				notArrow = mRightImageView;
			else
				notArrow = mLeftImageView;
	
			// Now position the arrows and tooltip view
			// according to the above findings.
	
			// Show the correct arrow
			arrow.setVisibility(View.VISIBLE);
			notArrow.setVisibility(View.INVISIBLE);
			
			// A left bubble starts at the arrow's measured width. A right bubble ends one arrow
			// width from the right edge, e.g. 1080 − 600 − 40 = 440 for a 600-pixel bubble and a
			// 40-pixel arrow.
			int xPos;
			if (blnLeft)
				xPos = arrow.getMeasuredWidth();
			else
				xPos = ((screenWidth - viewWidth) - arrow.getMeasuredWidth());
				
			// The bubble's top sits half-way down the screen, e.g. 960 on a 1920-pixel screen,
			// which leaves 1920 − 960 = 960 pixels as the text's maximum height.
			int yPos = screenHeight / 2;
			if (yPos < 0)
				yPos *= -1;
	
			Log.d("QuickAction", "xPos: " + xPos + "yPos: " + yPos);
			if (mUpImageView != null)
				mUpImageView.setVisibility(View.INVISIBLE);
			
			if (mDownImageView != null)
				mDownImageView.setVisibility(View.INVISIBLE);
			
			mHelpTextView.setMaxHeight(screenHeight - yPos);
			
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			
			return true;
		} catch (Exception ex) {
			// Any failure, including one thrown by preShow, is reported and turned into a false
			// result.
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "showForEdge", oContext, ex);
			
			return false;
		}
	}

	public boolean showForTargetView(View anchor, Context oContext, boolean blnShowAsCenter) {
		// Unlike showForEdge, a null context throws here instead of returning false.
		if (oContext == null)
			throw new IllegalStateException("context undefined");
	
		// Show the bubble.
		try {
			
			// Pre-show for listeners.
			preShow();
	
			// Calculate the anchor's bounds on screen.
			int location[] = new int[2];
			// Screen bounds of the anchor, e.g. location (440, 800) with size 200×60 gives the
			// rect 440,800–640,860.
			anchor.getLocationOnScreen(location);
			Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	
			// Request layout of the tooltip to compute width and height of our
			// view.

			int measureDiam = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			mView.measure(measureDiam, measureDiam);

			int viewheight = mView.getMeasuredHeight();
			int viewWidth = mView.getMeasuredWidth();
	
			// Get screen size
			DisplayMetrics displayMetrics = new DisplayMetrics();
			mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
	
			// Did it fit the tooltip above the visible area?
			boolean blnShowAtFinalBottom;
			// By default the bubble's bottom meets the anchor's top. When the anchor's top is less
			// than the bubble height, there is no room above, so the bubble goes under the anchor
			// with an up arrow. Example: height 300 and top 800 give yPos 500 above, with a down
			// arrow.
			int yPos = anchorRect.top - viewheight;
			
			// Above the visible area.
			if (anchorRect.top < viewheight) { 
				yPos = anchorRect.bottom;
				blnShowAtFinalBottom = false;
			} else {
				blnShowAtFinalBottom = true;
			}
				
	
			// Correctly position the arrow pointing
			// at the target.
			int arrowID;
			if (blnShowAtFinalBottom)
				arrowID = R.id.bubble_arrow_down;
			else
				arrowID = R.id.bubble_arrow_up;
	
			// Horizontal centre of the anchor, 540 for the rect above.
			int arrowX = anchorRect.centerX();

			View arrow;
			if (arrowID == R.id.bubble_arrow_up)
				arrow = mUpImageView;
			else 
				arrow = mDownImageView;
			
			View notArrow;
			if (arrowID == R.id.bubble_arrow_up)
				notArrow = mDownImageView;
			else 
				notArrow = mUpImageView;

			int arrowWidth = arrow.getMeasuredWidth();
	
			// Show the correct arrow
			arrow.setVisibility(View.VISIBLE);
			// Assumes MarginLayoutParams; any other type throws ClassCastException, which is
			// caught below. The margin set on the next line is overwritten once xPos is known.
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
			param.leftMargin = arrowX - (arrowWidth / 2);
			notArrow.setVisibility(View.INVISIBLE);
			
			// The bubble is centred on screen, (1080 − 600) / 2 = 240, so the arrow margin becomes
			// 540 − 240 − 20 = 280 with a 40-pixel arrow. The text height is capped at the anchor
			// top minus the anchor height (800 − 60 = 740) above the anchor, or at the rest of the
			// screen below it.
			int xPos = (screenWidth - viewWidth) / 2;
	
			param.leftMargin = (arrowX - xPos) - (arrowWidth / 2);
			
			// Size the bubble so it doesn't cover
			// the target view.
			if (blnShowAtFinalBottom)
				mHelpTextView.setMaxHeight(anchorRect.top - anchorRect.height());
			else
				mHelpTextView.setMaxHeight(screenHeight - yPos);
			
			// With Gravity.CENTER, PopupWindow treats xPos and yPos as offsets from the centre,
			// not as absolute coordinates.
			if (blnShowAsCenter)
				mWindow.showAtLocation(anchor, Gravity.CENTER, xPos, yPos);
			else
				mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			
			return true;
		} catch (Exception ex) {
			
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "show", oContext, ex);
			
			return false;
		}
	}
	
	/**
	 * Both show methods call this inside their try, so a missing view ends as a logged false
	 * result.
	 */
	protected void preShow() {
		if (mView == null) {
			throw new IllegalStateException("view undefined");
		}

		if (showListener != null) {
			showListener.onBubblePreShow();
			showListener.onBubbleShow();
		}
		if (mBackgroundDrawable == null) {
			mWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			mWindow.setBackgroundDrawable(mBackgroundDrawable);
		}

		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, so a tap outside the bubble closes the window.
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	
		// The content view is attached again on every show.
		mWindow.setContentView(mView);
	}
	
	/**
	 * Called when the window closes, so that the ShowListener hears about it through dismiss.
	 */
	@Override
	public void onDismiss() {
		dismiss();
	}
	
	@Override
	public void onClick(View oView) {
		// The clicked check box supplies the context.
		Context oContext = oView.getContext();
		
		if (oContext == null)
			throw new IllegalStateException("context undefined");
		
		if (TextUtils.isEmpty(mstrResourceKey))
			throw new IllegalStateException(oContext.getString(R.string.bubble_resource_key_error));
			
		try {
			// Stores the key so the bubble is not shown again, then closes it; on failure the
			// error is logged and the bubble stays open.
			cApplicationData.sharedApplicationData(oContext).DoNotShowBubbleAgain(oContext, mstrResourceKey);
			
			dismiss();
		} catch (Exception ex) {
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "DoNotShow_CheckBox_Click", oContext, ex);
		}		
	}
}
