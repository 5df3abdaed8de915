/*
 * Builds one of eight in-or-out animations for a view from the fixed style code. Each case adds a
 * group of ObjectAnimators to the inherited animatorSet with playTogether, so every property of
 * that style changes over the same run. animate only fills the set; nothing shown here starts it.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides and zooms that move a view in or out: 0 in from the top, 1 out to the bottom, 2 out to
 * the left, 3 out to the right, 4 out to the top, 5 zoom in entering, 6 zoom in leaving, 7 zoom
 * out leaving.
 */
public class SlideAnimator extends Animator2 {
    /**
     * Set once at construction; 7 and any number outside 0 to 6 fall through to the default
     * zoom-out.
     */
    public final int style;

    public SlideAnimator(int style) {
        this.style = style;
    }

    @Override
    public void animate(View view) {
        switch (style) {
            // Starting at translationY = -bottom puts the view's bottom edge on its parent's top
            // edge, so the view drops into its laid-out place while it fades in.
            case 0:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationY", -view.getBottom(), 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
                break;
            case 1:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationY", 0f, distanceToBottom(view)),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
                break;
            // Moving by -right ends with the view's right edge at x 0, just past the parent's left
            // side.
            case 2:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationX", 0f, -view.getRight()),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
                break;
            case 3:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationX", 0f, distanceToRight(view)),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
                break;
            case 4:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "translationY", 0f, -view.getBottom()),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
                break;
            // Grows from 45% of its size to full while fading in; scaling pivots on the view's
            // pivot point, which is its centre by default.
            case 5:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 0.45f, 1f),
                        ObjectAnimator.ofFloat(view, "scaleY", 0.45f, 1f),
                        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
                break;
            case 6:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.5f),
                        ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.5f),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
                break;
            // The three keyframes are spread evenly over the run, so halfway through the view is
            // at 0.3 scale and already fully transparent, then it shrinks to nothing unseen.
            default:
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.3f, 0f),
                        ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.3f, 0f),
                        ObjectAnimator.ofFloat(view, "alpha", 1f, 0f, 0f));
                break;
        }
    }
}
