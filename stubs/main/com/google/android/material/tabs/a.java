// Stand-in for Material Components' TabIndicatorInterpolator (minified name a): a = the indicator
// bounds under a tab, b = moves the indicator from one tab to another by a fraction.
package com.google.android.material.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class a {
    public static RectF a(TabLayout tabLayout, View tab) {
        return new RectF(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom());
    }

    public abstract void b(TabLayout tabLayout, View startTitle, View endTitle, float fraction, Drawable indicator);
}
