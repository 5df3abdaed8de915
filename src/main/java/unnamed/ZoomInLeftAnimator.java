package unnamed;

import android.view.View;

/** Zooms a view in from the left. */
public class ZoomInLeftAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationX", -view.getRight(), 48 * dp(view), 0f, true);
    }
}
