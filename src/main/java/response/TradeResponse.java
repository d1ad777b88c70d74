/*
 * An immutable pair of the request's id and the reply text. getId, getRefId and getRequestId all
 * give the id; getMessage, getPayload and getResponse all give the text.
 */
package response;

/**
 * A text reply of the trade server to a request, by the request's id: a return code, or a map
 * {key=value, ...} (see Util.looksLikeMap).
 */
public class TradeResponse {

	private final int id;
	private final String message;

	public TradeResponse(int id, String message) {
		this.id = id;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public int getRefId() {
		return id;
	}

	public int getRequestId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getPayload() {
		return message;
	}

	public String getResponse() {
		return message;
	}
}
