package trading;

/**
 * The trade screen that holds the order book page.
 */
public interface TradeSession {
}
