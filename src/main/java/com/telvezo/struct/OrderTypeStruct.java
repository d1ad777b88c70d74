/*
 * Builds order-type values from either a list position or a code, using two parallel arrays. Their
 * order is also the order of the spinner that getArrayAdapter builds, so a spinner position passes
 * straight to getOrderTypeStruct(int, Context).
 */
package com.telvezo.struct;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.telvezo.ssplus.android.R;

/**
 * An order type: its code as the trade server takes it, its name and its place in the tickets'
 * order-type list. "A" (at-auction) and "M" (market) carry no price.
 */
public class OrderTypeStruct {

	/**
	 * CODES and NAMES are parallel, and their index is the spinner position, so reordering one
	 * without the other mislabels the types.
	 */
	private static final String[] CODES = { "L", "E", "S", "A", "M" };
	private static final int[] NAMES = { R.string.order_type_limit, R.string.order_type_enhanced,
			R.string.order_type_special, R.string.order_type_auction, R.string.order_type_market };

	private final String code;
	private final int stringId, position;

	private OrderTypeStruct(String code, int stringId, int position) {
		this.code = code;
		this.stringId = stringId;
		this.position = position;
	}

	/** The type at a place of the list; code "" outside it. */
	public static OrderTypeStruct getOrderTypeStruct(int position, Context context) {
		// For example, position 3 gives code "A" with the auction name, while position 5 or -1
		// gives code "", string id 0 and position -1.
		return position >= 0 && position < CODES.length ? new OrderTypeStruct(CODES[position], NAMES[position], position)
				: new OrderTypeStruct("", 0, -1);
	}

	/** The type of a code; an unknown code keeps its text, with no name and no place. */
	public static OrderTypeStruct getOrderTypeStruct(String code, Context context) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equals(code)) {
				// A known code is rebuilt from its index, so "M" ends up at position 4.
				return getOrderTypeStruct(i, context);
			}
		}
		return new OrderTypeStruct(code, 0, -1);
	}

	/** The names of the list, for the tickets' order-type spinner. */
	public static SpinnerAdapter getArrayAdapter(Context context) {
		String[] names = new String[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			names[i] = context.getString(NAMES[i]);
		}
		// The names are resolved now, in NAMES order, so the adapter's items line up with CODES.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.my_spinner_text, names);
		adapter.setDropDownViewResource(R.layout.myspinner_item);
		return adapter;
	}

	public String getOrderTypeCode() {
		return code;
	}

	public int getOrderTypeStringId() {
		return stringId;
	}

	public int getOrderTypePosition() {
		return position;
	}
}
