package tradeevent;

/**
 * A raw reply of the trade server to the request with the given id, as text.
 */
public class TradeEvent {

	private final int requestId;
	private final String message;

	public TradeEvent(int requestId, String message) {
		this.requestId = requestId;
		this.message = message;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getMessage() {
		return message;
	}
}
