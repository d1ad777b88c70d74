/*
 * Places, modifies and checks orders straight on the stub trade server through the ScreenCase
 * helpers. Each test then asserts the server's return codes, order statuses, fills and holdings.
 * The direct-trade case reads Util.isDirectTrade instead, which sees an order only after the
 * server pushes it to the app, so it waits before asserting.
 */
package app.trade;

import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Order;
import com.telvezo.util.Util;

import org.junit.Before;
import org.junit.Test;

import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trade server's order rules and the direct-trade rule, against the signed-in app. */
public class TradeRulesTest extends ScreenCase {

	/**
	 * Every test here needs the app started and signed in before it talks to the trade server.
	 */
	@Before
	public void signIn() throws Exception {
		launch(null);
	}

	@Test
	public void considerationLimitWarnsUntilSentWithN() throws Exception {
		NewOrderResponse reply = serverOrder("80002", "HKG", "B", "388", 100, 9000, "Y", null);
		// With "Y" as the seventh argument, the order is held back with -100; the reply carries
		// its consideration amount and an exchange rate of 1. The same order sent with "N" goes
		// through.
		assertEquals("-100", reply.getReturnCode());
		assertEquals(800000, reply.getConsiderationAmount(), 0);
		assertEquals(1, reply.getExRate(), 0);
		assertTrue(serverOrder("80002", "HKG", "B", "388", 100, 9000, "N", null).isSuccessful());
	}

	@Test
	public void buyingPowerNeedsCreditControl() throws Exception {
		double power = trade.account("80001").getPurchasePower();
		// This is 100 shares more than the buying power covers at price 200. With 1,000,000 of
		// power, 1,000,000 / 200 / 100 = 50, plus one is 51, times 100 is 5,100 shares costing
		// 1,020,000. The cast drops the fraction before the multiply.
		int qty = (int) (power / 200 / 100 + 1) * 100;
		NewOrderResponse reply = serverOrder("80001", "HKG", "B", "388", 200, qty, "N", null);
		assertEquals("20008", reply.getReturnCode());
		assertEquals("Y", reply.getCcAvailable());
		// After the reply marked credit control as available, the same order with the last
		// argument "Y" is accepted.
		assertTrue(serverOrder("80001", "HKG", "B", "388", 200, qty, "N", "Y").isSuccessful());
	}

	@Test
	public void ordersReachingTheLastPriceFill() throws Exception {
		long sellable = trade.holdings.get(0).getSellableQty();
		// A buy priced far above the market fills at once. The checks below find the fill as
		// status F, as the newest trade and as 100 more sellable shares on the first holding.
		NewOrderResponse filled = serverOrder("80001", "HKG", "B", "700", 9000, 100, "N", "Y");
		Order order = trade.order(filled.getOrigOrderId());
		assertEquals("F", order.getStatus());
		assertEquals(filled.getOrigOrderId(), trade.trades.get(trade.trades.size() - 1).getOrigOrderId());
		assertEquals(sellable + 100, trade.holdings.get(0).getSellableQty());
		// A buy at 1 stays queued as Q, and a sell of 99,900 at 1 is refused with -2.
		assertEquals("Q", trade.order(serverOrder("80001", "HKG", "B", "700", 1, 100, "N", "Y").getOrigOrderId()).getStatus());
		assertEquals("-2", serverOrder("80001", "HKG", "S", "700", 1, 99900, "N", null).getReturnCode());
	}

	@Test
	public void directTradeMeetsOwnOppositeOrder() throws Exception {
		String ref = serverOrder("80002", "HKG", "S", "941", 9000, 100, "N", null).getOrigOrderId();
		// The check turns true only once the pushed sell reaches the app. The checks after it show
		// that a match needs the opposite side, the same price and the same account. The code may
		// be zero-padded, and with "A" a price of 0 still matches.
		waitFor("the push of " + ref, () -> Util.isDirectTrade("HKG", "B", "941", 9000, "80002", "L"));
		assertFalse(Util.isDirectTrade("HKG", "B", "941", 8999, "80002", "L"));
		assertFalse(Util.isDirectTrade("HKG", "S", "941", 9000, "80002", "L"));
		assertFalse(Util.isDirectTrade("HKG", "B", "941", 9000, "80001", "L"));
		assertTrue(Util.isDirectTrade("HKG", "B", "00941", 0, "80002", "A"));
	}

	@Test
	public void modifyReachingTheLastPriceFillsAndEndsChanges() throws Exception {
		String ref = serverOrder("80002", "HKG", "B", "5", 1, 400, "N", null).getOrigOrderId();
		// Moving the queued buy of 400 at 1 to 800 at 500 makes it fill, and a second modify of
		// the filled order is refused with -2.
		assertTrue(serverModify(ref, 500, 800).isSuccessful());
		assertEquals("500.00 800 F", trade.order(ref).getPrice() + " " + trade.order(ref).getQty() + " "
				+ trade.order(ref).getStatus());
		assertEquals("-2", serverModify(ref, 500, 800).getReturnCode());
	}
}
