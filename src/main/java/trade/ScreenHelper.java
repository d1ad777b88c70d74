package trade;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The queue of socket replies that a screen drains on its main thread. */
public class ScreenHelper extends ConcurrentLinkedQueue<SocketRequest> {
}
