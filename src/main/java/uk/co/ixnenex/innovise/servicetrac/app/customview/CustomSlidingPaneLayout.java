package uk.co.ixnenex.innovise.servicetrac.app.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * The sliding pane the to-do screen builds on. Opening, closing, sliding, the slide listener
 * (PanelSlideListener) and the LayoutParams all come from SlidingPaneLayout.
 */
public class CustomSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * These only pass through to SlidingPaneLayout. Inflating from a layout file uses the
     * two-argument constructor.
     */
    public CustomSlidingPaneLayout(Context context) {
        super(context);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
