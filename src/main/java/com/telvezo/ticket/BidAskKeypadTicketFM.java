/*
 * Provides the keypad for the embedded tickets as one PopupWindow, built on first use and reused.
 * Every key shares one TicketKeypadListener, which is given this ticket and the keypad's row
 * views. Each time a field asks for the keypad, updateKeypadRow refills that row's spinner with
 * values around the field's current value, and picking one writes it into the field.
 */
package com.telvezo.ticket;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import data.AppData;
import stock.StockInfo;

/**
 * An embedded ticket typed with the keypad keyboard2, whose keys go to the ticket's
 * keypad listener; the keypad's row offers the price's ticks or the quantity's lots around
 * the value.
 */
public abstract class BidAskKeypadTicketFM extends BidAskChildTicketFM {

	/**
	 * The keys that get the listener; a key id left out of this list has no action.
	 */
	private static final int[] KEYS = { R.id.dig0, R.id.dig1, R.id.dig2, R.id.dig3, R.id.dig4, R.id.dig5, R.id.dig6,
			R.id.dig7, R.id.dig8, R.id.dig9, R.id.dig20, R.id.dig30, R.id.bt_dot, R.id.bt_del, R.id.keyreturn,
			R.id.bt_close };
	/** Steps listed on each side of the value. */
	private static final int STEPS = 10;
	private PopupWindow keypad;

	/** The ticket's keypad listener with the keypad's row views. */
	private View.OnClickListener newDigListener(TableRow row, TextView title, Spinner spinner) {
		TicketKeypadListener listener = new TicketKeypadListener();
		listener.m_clsTicket = this;
		listener.tableRow = row;
		listener.titleView = title;
		listener.spinner = spinner;
		return listener;
	}

	@Override
	void showKeypad(EditText field) {
		if (keypad == null) {
			View keys = LayoutInflater.from(getActivity()).inflate(R.layout.keyboard2, null);
			// The mode row is hidden on this keypad.
			keys.findViewById(R.id.modeRow).setVisibility(View.GONE);
			View.OnClickListener listener = newDigListener((TableRow) keys.findViewById(R.id.tableRowSpinner),
					(TextView) keys.findViewById(R.id.tv_key), (Spinner) keys.findViewById(R.id.keySpinner));
			for (int id : KEYS) {
				keys.findViewById(id).setOnClickListener(listener);
			}
			keypad = new PopupWindow(keys, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		View keys = keypad.getContentView();
		// The spinner row is made visible each time, before it is refilled for the field that
		// asked.
		keys.findViewById(R.id.tableRowSpinner).setVisibility(View.VISIBLE);
		updateKeypadRow((TextView) keys.findViewById(R.id.tv_key), (Spinner) keys.findViewById(R.id.keySpinner), field);
		// A keypad that is already showing is only refilled, not shown again.
		if (!keypad.isShowing()) {
			keypad.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	void hideKeyboard() {
		if (keypad != null) {
			keypad.dismiss();
		}
	}

	/** Names the field and lists the ticks (price) or lots (quantity) around its value to pick from. */
	void updateKeypadRow(TextView title, Spinner spinner, final EditText target) {
		title.setText(target.getHint());
		final List<String> values = new ArrayList<String>();
		String current = null;
		// Without the stock's data the list stays empty and the spinner offers nothing.
		StockInfo stock = AppData.findStock(quoteCode(stockCodeEdit.getText().toString().trim()));
		if (stock != null) {
			try {
				if (target == priceEdit) {
					int spread = Integer.parseInt(stock.getSpreadType());
					// up and down both start at the typed price and walk away from it one tick at
					// a time.
					double up = Util.parsePrice(target.getText().toString()), down = up;
					current = Util.formatPrice(up);
					values.add(current);
					for (int i = 0; i < STEPS; i++) {
						up = Util.stepPriceUp(spread, up);
						// Higher prices go in at the front, so the list runs from highest to
						// lowest with the typed price in the middle.
						values.add(0, Util.formatPrice(up));
						double lower = Util.stepPriceDown(spread, down);
						// A lower price is added only when the step really went down. At the
						// bottom of the tick table the list stops early instead of repeating a
						// price.
						if (lower < down) {
							values.add(Util.formatPrice(lower));
						}
						down = lower;
					}
				} else {
					int lot = Integer.parseInt(stock.getLotSize()), qty = getQuantity();
					current = Util.formatQty(qty);
					values.add(current);
					for (int i = 1; i <= STEPS; i++) {
						// For example, lot 100 and quantity 300 give 1300 down to 400 above, then
						// 300, 200 and 100; 0 and below are never listed.
						values.add(0, Util.formatQty(qty + i * lot));
						if (qty - i * lot > 0) {
							values.add(Util.formatQty(qty - i * lot));
						}
					}
				}
			} catch (ParseException | NumberFormatException e) {
				// Any parse failure leaves an empty list rather than a partial one.
				values.clear();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(R.layout.myspinner_item);
		spinner.setAdapter(adapter);
		// indexOf gives -1 when the current value is missing from the list or there is none, so
		// the selection falls back to 0. false means no animation.
		spinner.setSelection(Math.max(values.indexOf(current), 0), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String now;
				try {
					now = target == priceEdit ? Util.formatPrice(Util.parsePrice(target.getText().toString()))
							: Util.formatQty(getQuantity());
				} catch (ParseException e) {
					now = "";
				}
				// The field is written only when the chosen value differs from its own formatted
				// value. That way the selection made while filling the list does not rewrite the
				// text the user typed.
				if (!values.get(position).equals(now)) {
					target.setText(values.get(position));
					// Moves the cursor to the end of the new text.
					target.setSelection(target.length());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Tapping the title opens the spinner's list.
		title.setOnClickListener(v -> spinner.performClick());
	}
}
