// Stand-in for Material Components' TabLayout: the scrolling row of tabs whose indicator moves between them.
package com.google.android.material.tabs;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class TabLayout extends HorizontalScrollView {
    public TabLayout(Context context) {
        super(context);
    }
}
