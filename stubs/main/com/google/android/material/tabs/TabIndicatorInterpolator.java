// Stand-in for Material Components' TabIndicatorInterpolator: calculateIndicatorWidthForTab = the
// indicator bounds under a tab, updateIndicatorForOffset = moves the indicator from one tab to another
// by a fraction.
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class TabIndicatorInterpolator {
    public static RectF calculateIndicatorWidthForTab(TabLayout tabLayout, View tab) {
        return new RectF(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom());
    }

    public abstract void updateIndicatorForOffset(TabLayout tabLayout, View startTitle, View endTitle, float fraction, Drawable indicator);
}
