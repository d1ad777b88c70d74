/*
 * cancel accepts any id, -1 included, does nothing and keeps no state.
 */
package tradeevent;

/**
 * Requests by id. The typed messages of trade.MessageRouter carry no request ids, so no request
 * is pending under one and cancelling (also with -1, "none") leaves nothing to do.
 */
public class RequestSession {

	public static void cancel(int requestId) {
	}
}
