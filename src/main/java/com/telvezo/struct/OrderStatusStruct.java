/*
 * Maps a status code to its display string and background colour by scanning parallel arrays. A
 * status that matches no code keeps the "other" string and background.
 */
package com.telvezo.struct;

import android.content.Context;

import com.telvezo.ssplus.android.R;

/**
 * The text and colours of an order status: "Q" queued, "W" waiting, "F" filled, "CN" cancelled,
 * "Rej" rejected; any other status shows as other.
 */
public class OrderStatusStruct {

	/**
	 * CODES, TEXTS and BACKGROUNDS are parallel: entry i of each belongs to the same status, so
	 * all three must keep the same order and length.
	 */
	private static final String[] CODES = { "Q", "W", "F", "CN", "Rej" };
	private static final int[] TEXTS = { R.string.order_status_Q, R.string.order_status_W, R.string.order_status_F,
			R.string.order_status_CN, R.string.order_status_Rej };
	private static final int[] BACKGROUNDS = { R.color.order_status_Q, R.color.order_status_W, R.color.order_status_F,
			R.color.order_status_CN, R.color.order_status_Rej };

	private int statusStringId = R.string.order_status_other;
	private int statusColor;
	private int statusBackgroundColor;

	public static OrderStatusStruct getOrderStatusStruct(Context ctx, String status) {
		OrderStatusStruct struct = new OrderStatusStruct();
		int background = R.color.background_color_order_status_other;
		// Matching is exact and case-sensitive, so "rej" or null finds nothing and stays other.
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equals(status)) {
				struct.statusStringId = TEXTS[i];
				background = BACKGROUNDS[i];
			}
		}
		// Every status gets the "other" text colour; only the background varies.
		struct.statusColor = ctx.getResources().getColor(R.color.text_color_order_status_other);
		struct.statusBackgroundColor = ctx.getResources().getColor(background);
		return struct;
	}

	public int getStatusStringId() {
		return statusStringId;
	}

	public int getStatusColor() {
		return statusColor;
	}

	public int getStatusBackgroundColor() {
		return statusBackgroundColor;
	}
}
