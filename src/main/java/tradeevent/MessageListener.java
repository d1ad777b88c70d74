package tradeevent;

import com.telvezo.nstd.msg.MsgBase;

import response.TradeResponse;

/** Takes the trade server's replies and pushes that MessageRouter hands on, on the main thread. */
public interface MessageListener {

	void onMessage(MsgBase msg);

	/** A text reply to a request by its id (the tickets' older path); listeners that take none ignore it. */
	default void onTradeResponse(TradeResponse response) {
	}
}
