// Stand-in for AndroidX savedstate's SavedStateRegistry: the provider of a component's saved state.
package androidx.savedstate;

import android.os.Bundle;

public final class SavedStateRegistry {
    public interface SavedStateProvider {
        Bundle saveState();
    }
}
