/*
 * Supplies the saved-state bundle for an activity's fragments: saveState first drives the
 * fragments down to CREATED, then sends ON_STOP to the fragment lifecycle registry, and only then
 * captures the fragment manager's parcelled state.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;

public class FragmentStateSaver implements SavedStateRegistry.SavedStateProvider {
    public final FragmentActivity activity;

    @Override
    public Bundle saveState() {
        Bundle outState = new Bundle();
        // mark the fragments as CREATED until nothing changes any more
        do {
        } while (FragmentActivity.markState(this.activity.mFragments.mHost.mFragmentManager, Lifecycle.State.CREATED));
        this.activity.mFragmentLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // When saveAllState returns null, the returned bundle stays empty and has no fragments
        // key.
        Parcelable p = this.activity.mFragments.mHost.mFragmentManager.saveAllState();
        if (p != null) {
            outState.putParcelable("android:support:fragments", p);
        }
        return outState;
    }

    public FragmentStateSaver(FragmentActivity activity) {
        this.activity = activity;
    }
}
