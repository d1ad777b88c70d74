/*
 * Callback that receives each SocketRequest reply of the socket client.
 */
package trade;

/** Takes the old socket client's replies. */
public interface TradeResponseListener {

	void handleTradeResponse(SocketRequest response);
}
