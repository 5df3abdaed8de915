// Stand-in for AndroidX fragment's FragmentActivity, with the members that unnamed.FragmentStateSaver
// uses: mFragments (its FragmentController), whose mHost holds the mFragmentManager (saveAllState),
// mFragmentLifecycleRegistry (handleLifecycleEvent) and markState.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    public final Controller mFragments = new Controller();
    public final Registry mFragmentLifecycleRegistry = new Registry();

    public static class Controller {
        public final Host mHost = new Host();
    }

    public static class Host {
        public final Manager mFragmentManager = new Manager();
    }

    /** The fragment manager: the fragments' lifecycles and their saved state. */
    public static class Manager {
        public final List<Registry> fragments = new ArrayList<>();
        public final Bundle saved = new Bundle();

        public Parcelable saveAllState() {
            return saved.isEmpty() ? null : saved;
        }
    }

    /** A lifecycle registry: its state, moved by lifecycle events. */
    public static class Registry {
        public Lifecycle.State state = Lifecycle.State.INITIALIZED;

        public void handleLifecycleEvent(Lifecycle.Event event) {
            state = event.target;
        }
    }

    /** Moves every fragment that is past the state back to it; true when one moved. */
    public static boolean markState(Manager manager, Lifecycle.State state) {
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
