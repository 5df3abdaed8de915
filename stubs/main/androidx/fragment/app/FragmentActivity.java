// Stand-in for AndroidX fragment's FragmentActivity, with the minified member names that
// unnamed.FragmentStateSaver uses: n = its FragmentController, n.a = the host, n.a.i = the
// FragmentManager (b0 = saveAllState), o = its LifecycleRegistry (d = handleLifecycleEvent),
// m = markState.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    public final Controller n = new Controller();
    public final Registry o = new Registry();

    public static class Controller {
        public final Host a = new Host();
    }

    public static class Host {
        public final Manager i = new Manager();
    }

    /** The fragment manager: the fragments' lifecycles and their saved state. */
    public static class Manager {
        public final List<Registry> fragments = new ArrayList<>();
        public final Bundle saved = new Bundle();

        public Parcelable b0() {
            return saved.isEmpty() ? null : saved;
        }
    }

    /** A lifecycle registry: its state, moved by lifecycle events. */
    public static class Registry {
        public Lifecycle.State state = Lifecycle.State.INITIALIZED;

        public void d(Lifecycle.Event event) {
            state = event.target;
        }
    }

    /** Moves every fragment that is past the state back to it; true when one moved. */
    public static boolean m(Manager manager, Lifecycle.State state) {
        boolean moved = false;
        for (Registry fragment : manager.fragments) {
            if (fragment.state.compareTo(state) > 0) {
                fragment.state = state;
                moved = true;
            }
        }
        return moved;
    }
}
