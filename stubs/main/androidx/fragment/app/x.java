// Stand-in for AndroidX fragment's FragmentTransition (minified name x): o = setViewVisibility.
package androidx.fragment.app;

import android.view.View;

import java.util.ArrayList;

public class x {
    public static void o(ArrayList<View> views, int visibility) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
