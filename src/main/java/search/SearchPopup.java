/*
 * Shows a list popup that follows an EditText as its text changes. Each change goes through
 * afterTextChanged. Empty text shows the recent codes at once; other text is searched through
 * CodeLookup on the executor, and the result is posted back to the list's thread. show replaces
 * the picked codes and the visible rows together, so a row's position always finds its code. A tap
 * passes that code down the listener's default chain and closes the popup.
 */
package search;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.etnet.global.MQS;

import java.util.ArrayList;
import java.util.List;

import data.CodeLookup;

/**
 * The search list under a search text: the codes that the quote server finds for the text (the
 * recent codes while it is empty, when showRecent); picking one hands its code to the listener.
 */
public class SearchPopup extends PopupWindow implements TextWatcher {

	/** Gets the code picked (onCodeChanged, or the name a screen overrides), and the popup's close. */
	public interface SearchPopupListener {
		/**
		 * Each default passes the code to the next, so a screen may override whichever of the
		 * three names it uses and still get the pick.
		 */
		default void onCodeChanged(String code) {
			onCodeSelected(code);
		}

		default void onCodeSelected(String code) {
			onQuoteSelected(code);
		}

		default void onQuoteSelected(String code) {
		}

		void onDismiss();
	}

	private final SearchPopupListener listener;
	private final boolean showRecent, aShareOnly;
	private final ListView list;
	private final List<String> codes = new ArrayList<String>();

	/** aShareOnly keeps only the A-share codes found. */
	public SearchPopup(SearchPopupListener listener, EditText edit, boolean showRecent, boolean aShareOnly) {
		super(new ListView(MQS.activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.listener = listener;
		this.showRecent = showRecent;
		this.aShareOnly = aShareOnly;
		list = (ListView) getContentView();
		list.setBackgroundColor(0xFFEEEEEE);
		list.setOnItemClickListener((parent, row, position, id) -> {
			listener.onCodeChanged(codes.get(position));
			dismiss();
		});
		setOnDismissListener(listener::onDismiss);
		edit.addTextChangedListener(this);
		// Fills the list for the text already in the field, before the user types.
		afterTextChanged(edit.getText());
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String text = s.toString().trim();
		if (text.equals("")) {
			List<String> recent = showRecent ? MQS.recentCodes : new ArrayList<String>();
			show(recent, recent);
			return;
		}
		MQS.executor.execute(() -> {
			List<String> found = new ArrayList<String>(), rows = new ArrayList<String>();
			for (String[] c : CodeLookup.search(text)) {
				// With aShareOnly, only codes starting with "SH." or "SZ." are kept: "SH.600000"
				// stays and "700" goes.
				if (!aShareOnly || c[0].startsWith("SH.") || c[0].startsWith("SZ.")) {
					found.add(c[0]);
					rows.add(c[0] + "  " + c[1]);
				}
			}
			list.post(() -> show(found, rows));
		});
	}

	private void show(List<String> found, List<String> rows) {
		codes.clear();
		codes.addAll(found);
		// The rows are copied, so the adapter never shares a list with MQS.recentCodes.
		list.setAdapter(new ArrayAdapter<String>(MQS.activity, android.R.layout.simple_list_item_1, new ArrayList<String>(rows)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
