package uk.co.ixnenex.innovise.servicetrac.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Scale animations for showing and hiding a view such as a floating button.
 */
public class AnimateUtils {

    /**
     * Grows the view from nothing to full size after intDelay ms, over intDuration ms. With
     * blnChangeVisibility the view is made VISIBLE as the animation starts.
     */
    public static void ScaleInAnimation(View view, int intDelay, int intDuration, Interpolator interpolator, boolean blnChangeVisibility) {
        // Starting from zero scale is what makes the view grow, so a view already showing snaps to
        // nothing before it grows again.
        view.setScaleX(0f);
        view.setScaleY(0f);
        if (blnChangeVisibility) view.setVisibility(View.VISIBLE);
        // view.animate() returns the same animator each time, so clearing the listener stops one
        // left by ScaleOutAnimation from hiding the view when this animation ends.
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(intDelay)
                .setDuration(intDuration)
                .setInterpolator(interpolator)
                .setListener(null)
                .start();
    }

    /**
     * Shrinks the view to nothing after intDelay ms, over intDuration ms. With
     * blnChangeVisibility the view is left INVISIBLE, at full scale, when the animation ends.
     */
    public static void ScaleOutAnimation(final View view, int intDelay, int intDuration, Interpolator interpolator, final boolean blnChangeVisibility) {
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setStartDelay(intDelay)
                .setDuration(intDuration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The scale goes back to 1 once the view is hidden, so showing it again
                        // without ScaleInAnimation shows it at full size.
                        if (blnChangeVisibility) {
                            view.setVisibility(View.INVISIBLE);
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                        }
                    }
                })
                .start();
    }
}
