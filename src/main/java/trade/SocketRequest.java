/*
 * Holds only the id that pairs a reply with its request.
 */
package trade;

/** A reply of the old socket client, known by the id of the request it answers. */
public class SocketRequest {

	private int id;

	public int getId() {
		return id;
	}
}
