/*
 * Static edit state and views of the tablet watch list's buttons in the menu bar, switched
 * together by setEditing.
 */
package app.watchlist;

import android.view.View;

/**
 * The edit and finish buttons and the refresh icon of the edit watch list in the menu's bar on a
 * tablet in landscape.
 */
public class TabletWatchListToolbar {

	public static boolean editing;
	public static View editButton;
	public static View finishButton;
	public static View refreshIcon;

	/** Turns edit mode on or off; showButtons also shows the button that leaves that mode. */
	public static void setEditing(boolean on, boolean showButtons) {
		editing = on;
		// The flag changes even when the buttons are left as they are, that is, when showButtons
		// is false or no edit button is bound yet. The edit button and the finish button are
		// always shown opposite each other.
		if (showButtons && editButton != null) {
			editButton.setVisibility(on ? View.GONE : View.VISIBLE);
			finishButton.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}
}
