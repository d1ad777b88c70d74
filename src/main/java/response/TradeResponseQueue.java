package response;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Text replies waiting for a ticket's main thread. */
public class TradeResponseQueue extends ConcurrentLinkedQueue<TradeResponse> {
}
