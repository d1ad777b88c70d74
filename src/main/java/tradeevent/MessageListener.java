package tradeevent;

import com.telvezo.nstd.msg.MsgBase;

import response.TradeResponse;

/** Takes the trade server's replies and pushes that MessageRouter hands on, on the main thread. */
public interface MessageListener {

	void onMessage(MsgBase msg);

	/** A text reply of the older request path (the tickets' TradeListener); nothing by default. */
	default void onTradeResponse(TradeResponse response) {
	}
}
