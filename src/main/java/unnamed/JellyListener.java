package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends an Animator2 animation: the transition that started it calls the script function it was
 * given with the animation's name, as its other end listeners do.
 */
public class JellyListener extends AnimatorListenerAdapter {
    public final Animator2 animator;

    public JellyListener(Animator2 animator) {
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animator.callback instanceof ViewTransitionAnimator) {
            ViewTransitionAnimator transition = (ViewTransitionAnimator) animator.callback;
            if (transition.callbackName != null) {
                String quote = "\\\"";
                transition.activity.evaluateDefault(transition.callbackName + "(" + quote + transition.animationName + quote + ")");
            }
        }
    }
}
