/*
 * Moves a TabLayout indicator between two tabs, driving the left and right edges along different
 * sine easing curves so that the indicator stretches and then shrinks as it travels. Both edges
 * start at the start tab's bounds and reach the end tab's bounds at fraction 1. Only the
 * horizontal bounds change; top and bottom are kept.
 */
package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabIndicatorInterpolator extends com.google.android.material.tabs.TabIndicatorInterpolator {

    @Override
    public void updateIndicatorForOffset(TabLayout tabLayout, View startTitle, View endTitle, float fraction, Drawable indicator) {
        RectF startIndicator = calculateIndicatorWidthForTab(tabLayout, startTitle);
        RectF endIndicator = calculateIndicatorWidthForTab(tabLayout, endTitle);
        float leftFraction;
        float rightFraction;
        // The trailing edge eases in, the leading edge eases out.
        if (startIndicator.left < endIndicator.left) {
            leftFraction = easeInSine(fraction);
            rightFraction = (float) Math.sin((fraction * Math.PI) / 2.0d);
        } else {
            leftFraction = (float) Math.sin((fraction * Math.PI) / 2.0d);
            rightFraction = easeInSine(fraction);
        }
        int left = AnimationUtils.lerp((int) startIndicator.left, (int) endIndicator.left, leftFraction);
        int right = AnimationUtils.lerp((int) startIndicator.right, (int) endIndicator.right, rightFraction);
        // Top and bottom are copied from the indicator's current bounds, so only the horizontal
        // extent is animated.
        indicator.setBounds(left, indicator.getBounds().top, right, indicator.getBounds().bottom);
    }

    /**
     * Computes 1 - cos(x*pi/2), mapping 0 to 0 and 1 to 1 with a slow start.
     */
    public static float easeInSine(float x) {
        return (float) (1.0d - Math.cos((x * Math.PI) / 2.0d));
    }
}
