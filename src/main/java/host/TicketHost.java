/*
 * Implemented by the ticket's screen, which switches its trade tab when told to.
 */
package host;

/**
 * The screen that holds the ticket container (BidAskTicketContainer.create); the container and its
 * children turn the screen's trade tab on and off by market.
 */
public interface TicketHost {

	void setTradeTabEnabled(boolean enabled);
}
