package tradeevent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of raw trade replies that a screen drains on its main-thread handler.
 */
public class ScreenHelper extends ConcurrentLinkedQueue<TradeEvent> {
}
