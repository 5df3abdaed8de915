/*
 * Pairs capturing state as a Parcelable with restoring it later.
 */
package unnamed;

import android.os.Parcelable;

public interface StateSaver {
	Parcelable saveState();

	void restoreState(Parcelable savedState);
}
