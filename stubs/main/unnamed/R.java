// Stand-in for the AndroidX lifecycle library's generated R: its view tag id, made unique at run time.
package unnamed;

import android.view.View;

public final class R {
    public static final class id {
        public static final int view_tree_lifecycle_owner = View.generateViewId();
    }
}
