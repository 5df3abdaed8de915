// Stand-in for AndroidX fragment's FragmentTransition: setViewVisibility.
package androidx.fragment.app;

import android.view.View;

import java.util.ArrayList;

public class FragmentTransition {
    public static void setViewVisibility(ArrayList<View> views, int visibility) {
        // A null list throws NullPointerException here, unlike AndroidX, which returns without
        // doing anything.
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
