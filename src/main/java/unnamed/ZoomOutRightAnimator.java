package unnamed;

import android.view.View;

/** Zooms a view out through the right of its parent. */
public class ZoomOutRightAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationX", 0f, -42 * dp(view), distanceToRight(view), false);
    }
}
