/*
 * Adds no behaviour to AccountPicker. It only narrows the listener to a currency type, and
 * setListener hands that listener to setOnSelectListener.
 */
package picker;

import android.content.Context;

import account.AccountPicker;

/**
 * The global ticket's settlement-currency picker: the account's settlement currencies, the current
 * one checked, shown as the account picker shows accounts.
 */
public class SettlementCcyPicker extends AccountPicker {

	public interface OnCcySelectedListener extends OnSelectListener {
	}

	public SettlementCcyPicker(Context context) {
		super(context);
	}

	public void setListener(OnCcySelectedListener listener) {
		setOnSelectListener(listener);
	}
}
