package unnamed;

import android.view.View;

/** Zooms a view in from above. */
public class ZoomInTopAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationY", -view.getBottom(), 60 * dp(view), 0f, true);
    }
}
