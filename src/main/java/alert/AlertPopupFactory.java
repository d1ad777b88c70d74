/*
 * Fills and shows a popup for adding a price alert, then sends the alert to the quote server off
 * the main thread. The Add click builds the request from the values passed in and the price typed,
 * and it closes the popup before the request starts. The reply's count goes into MQS.alertCount,
 * and its result becomes a message code. That code is sent to the handler of whichever screen is
 * current when the reply arrives.
 */
package alert;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.json.JSONObject;

import data.AppData;

/**
 * The popup that adds a price alert for a code. The quote server answers "ok", "fail" or
 * "limit" with the user's alert count; the screen shown gets message 1010, 1009 or 1011.
 */
public class AlertPopupFactory {

	/**
	 * Shows the popup (popup again, when given) for the code and its name; price fills the price
	 * at the start; type (0 a price alert) and action ('A' adds) go to the server. alertId and
	 * condition name an alert to change, which adding has none of.
	 */
	public static PopupWindow showAlertPopup(PopupWindow popup, int type, String alertId, final String code, String name,
			String price, String condition, char action) {
		// A popup passed in is reused with its content view. A new one is made focusable so the
		// price field can take the keyboard.
		if (popup == null) {
			View content = LayoutInflater.from(MQS.activity).inflate(R.layout.alert_popup, null, false);
			popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		final PopupWindow shown = popup;
		View content = popup.getContentView();
		((TextView) content.findViewById(R.id.alert_title)).setText(code + "  " + name);
		final EditText priceEdit = (EditText) content.findViewById(R.id.alert_price);
		// A null price leaves the field empty.
		priceEdit.setText(price == null ? "" : price);
		// Both listeners are replaced on every call, so a reused popup always acts on the latest
		// code, type and action.
		content.findViewById(R.id.alert_cancel).setOnClickListener(v -> shown.dismiss());
		content.findViewById(R.id.alert_add).setOnClickListener(v -> {
			// Spaces are stripped from the typed price; for example, "12 .5" is sent as "12.5".
			final String url = MQS.resources.getString(R.string.quote_server) + "alert/add?uid=" + AppData.uid + "&type=" + type
					+ "&action=" + action + "&code=" + code + "&price=" + priceEdit.getText().toString().replace(" ", "");
			shown.dismiss();
			MQS.executor.execute(() -> {
				// 1009 stays the answer when the request or the JSON parse throws. The count is
				// stored before the result is read, so a reply with a count but no result still
				// updates the count and then reports 1009.
				int what = 1009;
				try {
					JSONObject reply = new JSONObject(AppData.request(url));
					MQS.alertCount = reply.getInt("count");
					// Any result other than "ok" or "limit" is treated as a failure.
					what = reply.getString("result").equals("ok") ? 1010 : reply.getString("result").equals("limit") ? 1011 : 1009;
				} catch (Exception e) {
					// no answer: failed
				}
				// The screen is looked up when the reply arrives, not when Add was tapped. Its
				// handler runs on the main thread and drops the message if that screen has no
				// view.
				if (MQS.currentFragment != null) {
					MQS.currentFragment.handler.sendEmptyMessage(what);
				}
			});
		});
		popup.showAtLocation(MQS.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		return popup;
	}
}
