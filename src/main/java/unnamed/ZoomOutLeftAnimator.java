package unnamed;

import android.view.View;

/** Zooms a view out through the left. */
public class ZoomOutLeftAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationX", 0f, 42 * dp(view), -view.getRight(), false);
    }
}
