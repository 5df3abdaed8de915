package unnamed;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

public class TabIndicatorInterpolator extends com.google.android.material.tabs.a {

    @Override
    public void b(TabLayout tabLayout, View startTitle, View endTitle, float fraction, Drawable indicator) {
        RectF startIndicator = com.google.android.material.tabs.a.a(tabLayout, startTitle);
        RectF endIndicator = com.google.android.material.tabs.a.a(tabLayout, endTitle);
        float leftFraction;
        float rightFraction;
        // The trailing edge eases in, the leading edge eases out.
        if (startIndicator.left < endIndicator.left) {
            leftFraction = easeInSine(fraction);
            rightFraction = (float) Math.sin((fraction * 3.141592653589793d) / 2.0d);
        } else {
            leftFraction = (float) Math.sin((fraction * 3.141592653589793d) / 2.0d);
            rightFraction = easeInSine(fraction);
        }
        int lerp = AnimationUtils.lerp((int) startIndicator.left, (int) endIndicator.left, leftFraction);
        int lerp2 = AnimationUtils.lerp((int) startIndicator.right, (int) endIndicator.right, rightFraction);
        indicator.setBounds(lerp, indicator.getBounds().top, lerp2, indicator.getBounds().bottom);
    }

    public static float easeInSine(float x) {
        return (float) (1.0d - Math.cos((x * 3.141592653589793d) / 2.0d));
    }
}
