/*
 * Shows the given accounts in a single-choice dialog with the current one checked, and hands the
 * tapped account to the listener after closing the dialog.
 */
package account;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * The trading-account picker of the tickets: a list of the client's accounts, the current one
 * checked; the one picked goes to the listener.
 */
public class AccountPicker {

	public interface OnSelectListener {
		void onSelected(String account);
	}

	private final Context context;
	private OnSelectListener listener;

	public AccountPicker(Context context) {
		this.context = context;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	/** Shows the accounts over the anchor's window. */
	public void show(View anchor, String current, List<String> accounts) {
		final String[] items = accounts.toArray(new String[0]);
		// The anchor's context is preferred so the dialog opens over the anchor's window; the
		// constructor's context is used only when there is no anchor.
		new AlertDialog.Builder(anchor != null ? anchor.getContext() : context)
				.setSingleChoiceItems(items, accounts.indexOf(current), (dialog, which) -> {
					dialog.dismiss();
					if (listener != null) {
						listener.onSelected(items[which]);
					}
				}).show();
	}
}
