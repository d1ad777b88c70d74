/*
 * A bottom popup with the code's title and an Add button that puts the code on one of two watch
 * lists. The list is picked by the isAShare flag. open() rebinds the button for each code, so one
 * popup can be reused.
 */
package app.quote;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import java.util.List;

/**
 * The portfolio popup of portfolio mode "1": the code and its name, and a button that adds the
 * code to its watch list (refused, with the add dialog's message, for a code listed already or a
 * full list of 20).
 */
public class AddPortfolioPopup extends PopupWindow {

	private final TextView title;
	private final Button addButton;

	public AddPortfolioPopup() {
		// The three-argument constructor leaves the popup unfocusable.
		super(new LinearLayout(MQS.activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout content = (LinearLayout) getContentView();
		content.setBackgroundColor(0xFFEEEEEE);
		title = new TextView(MQS.activity);
		addButton = new Button(MQS.activity);
		addButton.setText(R.string.add);
		// The zero width with weight 1 gives the title all the space the button does not take,
		// which keeps the button at the right end.
		content.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		content.addView(addButton);
	}

	public void open(final String code, String name, final boolean isAShare) {
		title.setText(code + "  " + name);
		addButton.setOnClickListener(v -> {
			// the rules of the add dialog (QuoteMainFragment2.AddWatchClickListener), on the code's list
			List<String> list = MQS.getPortfolio(isAShare);
			// The limit is 20 codes: a list of 19 still takes a 20th, and a list of 20 refuses.
			// When the code is both listed already and the list is full, the "code exists" message
			// wins.
			if (list.contains(code) || list.size() >= 20) {
				new AlertDialog.Builder(MQS.activity).setMessage(MQS.resources.getString(list.contains(code)
						? R.string.code_exist : R.string.max_code_reach)).setCancelable(false)
						.setPositiveButton(MQS.resources.getString(R.string.confirm), null).show();
			} else {
				MQS.addWatch(code, isAShare);
			}
			// The popup closes in both branches, after the refusal dialog is shown or the code is
			// added.
			dismiss();
		});
		showAtLocation(MQS.activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}
