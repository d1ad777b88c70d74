/*
 * Picks a return code's text in a fixed order: the local string mapped to the code, else the
 * server's non-empty text, else a local "unknown" text formatted with the code.
 */
package trade;

import android.content.res.Resources;

import com.telvezo.ssplus.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The text to show for a trade server's return code: the app's own text for the codes it knows,
 * else the server's text.
 */
public class ReturnMessages {

	/**
	 * Return code to string resource id, filled once by the static block.
	 */
	private static final Map<String, Integer> texts = new HashMap<String, Integer>();

	static {
		texts.put("-1", R.string.return_unreachable);
		texts.put("-3", R.string.return_session_ended);
	}

	public static String getMessage(String msgType, String returnCode, Resources res, String returnMsg) {
		Integer text = texts.get(returnCode);
		if (text != null) {
			return res.getString(text);
		}
		return returnMsg != null && !returnMsg.equals("") ? returnMsg : res.getString(R.string.return_unknown, returnCode);
	}

	public static String getMessage(String returnCode, Resources res, String returnMsg) {
		// An empty type is passed on, as the text chosen never depends on it.
		return getMessage("", returnCode, res, returnMsg);
	}

	public static String getMessage(String returnCode, Resources res) {
		// With no server text, an unmapped code always gets the unknown text.
		return getMessage(returnCode, res, null);
	}
}
