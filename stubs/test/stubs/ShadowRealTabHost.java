package stubs;

/*
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own and puts no indicators in
 * the tab strip and no content in the tab frame. This shadow implements nothing, so TabHost and
 * TabSpec run their real code.
 */

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    /** TabSpec's real code too. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
