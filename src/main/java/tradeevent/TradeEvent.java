/*
 * Adds no fields or behaviour; the constructor passes the request id and text unchanged to
 * TradeResponse.
 */
package tradeevent;

import response.TradeResponse;

/**
 * A raw reply of the trade server to the request with the given id, as text: the tickets'
 * response.TradeResponse under the name the order book uses.
 */
public class TradeEvent extends TradeResponse {

	public TradeEvent(int requestId, String message) {
		super(requestId, message);
	}
}
