// Stand-in for the support library ViewCompat's map of views to their property animators.
package unnamed;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

import java.util.WeakHashMap;

public class ViewPropertyCache {
    public static WeakHashMap<View, ViewPropertyAnimatorCompat> animators = new WeakHashMap<>();
}
