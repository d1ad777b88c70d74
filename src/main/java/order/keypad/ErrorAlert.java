/*
 * Shows an error dialog that can't be cancelled; its only button calls back into the target by
 * reflection.
 */
package order.keypad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An order error: a dialog with the title, the message and one button, which calls the target's
 * method of the given name with the error code.
 */
public class ErrorAlert {

	public static void show(Context context, String title, CharSequence button, final String errorCode, String message,
			final Object target, final String method) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// getMethod finds only a public method, declared or inherited, that
							// takes exactly one String. A missing or failing method surfaces as an
							// IllegalStateException thrown from the click.
							target.getClass().getMethod(method, String.class).invoke(target, errorCode);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(method, e);
						}
					}
				}).show();
	}
}
