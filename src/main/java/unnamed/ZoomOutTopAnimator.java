package unnamed;

import android.view.View;

/** Zooms a view out through the top. */
public class ZoomOutTopAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationY", 0f, 60 * dp(view), -view.getBottom(), false);
    }
}
