/*
 * Turns a trade-server reply into yes or no; a missing reply counts as failure.
 */
package trade;

import com.telvezo.nstd.msg.MsgBase;

/** Whether the trade server did what a request asked: return code "0". */
public class ResponseChecker {

	public static boolean isSuccess(MsgBase response) {
		return response != null && response.isSuccessful();
	}
}
