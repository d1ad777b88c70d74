/*
 * Checks that after launch the app holds what the trade server gave at sign-in: a session mapped
 * to the demo client, the portfolios, the trade date, the account list, purchase power and
 * exchange rates.
 */
package login;

import org.junit.Test;

import data.AppData;
import testsupport.ScreenCase;
import trade.TradeService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends ScreenCase {

	@Test
	public void theAppStartsSignedInWithTheServersSessionAccountsHoldingsAndRates() throws Exception {
		launch(null);
		// The trade server's maps are read under its lock.
		synchronized (trade) {
			assertEquals("demo", trade.sessions.get(AppData.sessionInfo.get("sessionId")));
			assertEquals(trade.holdings.size(), TradeService.getPortfolios().size());
		}
		assertTrue(AppData.loginInfo.get("tradeDate").matches("\\d{14}"));
		assertEquals("[80001, 80002]", AppData.accountList.toString());
		assertEquals(1200000, TradeService.findAccountByType("80002", "M").getPurchasePower(), 0);
		// Account 80002 has an account of type M but none of type C, so the lookup gives null.
		assertNull(TradeService.findAccountByType("80002", "C"));
		assertEquals(7.8, TradeService.getExchangeRate("USD"), 0);
	}
}
