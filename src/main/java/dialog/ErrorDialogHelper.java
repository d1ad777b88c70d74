/*
 * Shows a refused trade request in a dialog that can't be cancelled, so it closes only through its
 * button. Return code "-3" signs out on that press; any other code only closes the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

import login.LoginHelper;

/**
 * The dialog of a refused trade request: its title, the message and one button. Return code
 * "-3" (the session has ended) signs out once the button is pressed.
 */
public class ErrorDialogHelper {

	public static void show(Context ctx, String title, CharSequence positiveText, final String returnCode, String message) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(positiveText, (dialog, which) -> {
					if ("-3".equals(returnCode)) {
						LoginHelper.logout();
					}
				}).show();
	}
}
