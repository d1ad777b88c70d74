/*
 * Receives typed trade messages through onMessage; onTradeResponse does nothing by default, so
 * only listeners of raw replies override it.
 */
package tradeevent;

import com.telvezo.nstd.msg.MsgBase;

import response.TradeResponse;

/** Takes the trade server's replies and pushes that MessageRouter hands on, on the main thread. */
public interface MessageListener {

	void onMessage(MsgBase msg);

	/** A raw text reply of the older order calls; the tickets queue it for their handler. */
	default void onTradeResponse(TradeResponse response) {
	}
}
