package unnamed;

import android.view.View;

/** Zooms a view in from the right of its parent. */
public class ZoomInRightAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationX", distanceToRight(view), -48 * dp(view), 0f, true);
    }
}
