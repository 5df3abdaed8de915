package unnamed;

import android.view.View;

/** Zooms a view in from below its parent. */
public class ZoomInBottomAnimator extends Animator2 {
    @Override
    public void animate(View view) {
        playZoom(view, "translationY", distanceToBottom(view), -60 * dp(view), 0f, true);
    }
}
