/*
 * Static edit state and views of the phone watch list's edit and finish buttons, switched together
 * by setEditing.
 */
package app.watchlist;

import android.view.View;

/**
 * The edit and finish buttons of the edit watch list in the menu's bar on a phone.
 */
public class WatchListToolbar {

	public static boolean editing;
	public static View editButton;
	public static View finishButton;

	/** Turns edit mode on or off and shows the button that leaves that mode. */
	public static void setEditing(boolean on) {
		editing = on;
		// The flag is set even before the buttons are bound; once bound, the edit and finish
		// buttons are always shown opposite each other.
		if (editButton != null) {
			editButton.setVisibility(on ? View.GONE : View.VISIBLE);
			finishButton.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}
}
