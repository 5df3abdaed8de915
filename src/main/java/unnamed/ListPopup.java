package unnamed;

import android.widget.ListView;

/**
 * Popup whose content is shown through the ListView from getListView.
 */
public interface ListPopup {
	/**
	 * Shows the popup list.
	 */
	void show();

	/**
	 * Dismiss the popup window.
	 */
	void dismiss();

	/**
	 * Returns whether the popup window is showing.
	 */
	boolean isShowing();

	/**
	 * Returns the {android.widget.ListView} used by this popup.
	 */
	ListView getListView();
}
