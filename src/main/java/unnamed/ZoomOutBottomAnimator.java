package unnamed;

import android.view.View;

/** Zooms a view out through the bottom of its parent. */
public class ZoomOutBottomAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationY", 0f, -60 * dp(view), distanceToBottom(view), false);
    }
}
