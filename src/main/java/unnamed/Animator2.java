package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * A property animation of a view: animate() fills animatorSet with the animators that play
 * together, and the caller sets the duration, adds listeners and starts it through animation.
 */
public abstract class Animator2 {
    /** Marks the object that is told when the animation ends (see JellyListener). */
    public interface AnimationCallback {
    }

    public long duration = 1000;
    public final AnimatorSet animatorSet = new AnimatorSet();
    /** The animation that runs: the same set as animatorSet. */
    public Animator animation = animatorSet;
    public AnimationCallback callback;

    public abstract void animate(View view);

    /** How far the view must move down to leave its parent at the bottom. */
    static float distanceToBottom(View view) {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : view.getRootView();
        return parent.getHeight() - view.getTop();
    }

    /** How far the view must move right to leave its parent at the right. */
    static float distanceToRight(View view) {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : view.getRootView();
        return parent.getWidth() - view.getLeft();
    }

    /** The size of one density-independent pixel of the view's screen, in pixels. */
    static float dp(View view) {
        return view.getResources().getDisplayMetrics().density;
    }

    /**
     * A zoom that moves the view along one property through start, middle and end: an entering
     * view grows from 0.1 and appears, a leaving one shrinks to 0.1 and fades.
     */
    void playZoom(View view, String property, float start, float middle, float end, boolean entering) {
        float[] scale = entering ? new float[]{0.1f, 0.475f, 1f} : new float[]{1f, 0.475f, 0.1f};
        float[] alpha = entering ? new float[]{0f, 1f, 1f} : new float[]{1f, 1f, 0f};
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", scale),
                ObjectAnimator.ofFloat(view, "scaleY", scale),
                ObjectAnimator.ofFloat(view, property, start, middle, end),
                ObjectAnimator.ofFloat(view, "alpha", alpha));
    }
}
