/*
 * Keeps the signed-in client's accounts, holdings, exchange rates and today's orders as static
 * lists that every caller shares. load replaces the first three wholesale and leaves the orders
 * alone. track then keeps the orders, and from pushes single accounts and holdings, current. Every
 * method that reads or changes the lists holds the class lock, and readers hand out copies or
 * single entries, so a screen never iterates a list that a push is changing.
 */
package trade;

import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the sign-in answered: the client's accounts, their holdings and the exchange rates to HKD.
 * LoginHelper fills it and empties it at sign-out; the "tradeUpdate" pushes keep the accounts'
 * buying power and the holdings as the server changes them.
 */
public class TradeService {

	private static final List<Account> accounts = new ArrayList<Account>();
	private static final List<Portfolio> portfolios = new ArrayList<Portfolio>();
	private static final Map<String, Double> exchangeRates = new HashMap<String, Double>();
	/**
	 * load never touches this list; only track fills, clears or edits it.
	 */
	private static final List<Order> orders = new ArrayList<Order>();

	/**
	 * Each list is cleared before the new contents are copied in, so a second load drops the
	 * earlier entries rather than adding to them; later changes to the given collections don't
	 * reach this class.
	 */
	public static synchronized void load(List<Account> accountsNow, List<Portfolio> portfoliosNow, Map<String, Double> rates) {
		accounts.clear();
		accounts.addAll(accountsNow);
		portfolios.clear();
		portfolios.addAll(portfoliosNow);
		exchangeRates.clear();
		exchangeRates.putAll(rates);
	}

	/** The account with the id, null when the client has none. */
	public static Account findAccount(String accId) {
		// Not itself synchronized; the lock is taken inside findAccountByType.
		return findAccountByType(accId, "ALL");
	}

	/** The account with the id and type ("ALL": any type); null when there is none. */
	public static synchronized Account findAccountByType(String accId, String type) {
		for (Account account : accounts) {
			// "ALL" skips the type check; otherwise id and type must both match, and the first
			// match in list order wins.
			if (account.getAccId().equals(accId) && (type.equals("ALL") || account.getAccType().equals(type))) {
				return account;
			}
		}
		return null;
	}

	public static synchronized List<Portfolio> getPortfolios() {
		// A copy, so callers may iterate it while track replaces holdings.
		return new ArrayList<Portfolio>(portfolios);
	}

	/** Today's orders, as the order book and the "tradeUpdate" pushes since gave them. */
	public static synchronized List<Order> getOrders() {
		return new ArrayList<Order>(orders);
	}

	/**
	 * Keeps today's orders from an order-book answer or a "tradeUpdate" push (the router hands on
	 * each), and from the push the order's account (its buying power) and holding as the server has
	 * them now, where the account is one of the client's.
	 */
	public static synchronized void track(MsgBase msg) {
		// A refused order-book answer leaves the kept orders as they were.
		if (msg instanceof OrderBookResponse && msg.isSuccessful()) {
			orders.clear();
			orders.addAll(((OrderBookResponse) msg).getOrders());
		} else if (msg instanceof UpdateResponse && ((UpdateResponse) msg).getOrder() != null) {
			Order order = ((UpdateResponse) msg).getOrder();
			// Walks backwards so that a removal at i doesn't shift entries still to be checked;
			// every copy with the same original order id goes. Example: [A(orig 1), B(orig 2)] and
			// a push for orig 1 leave [B, A'], with the updated order last.
			for (int i = orders.size() - 1; i >= 0; i--) {
				if (orders.get(i).getOrigOrderId().equals(order.getOrigOrderId())) {
					orders.remove(i);
				}
			}
			orders.add(order);
			Account account = ((UpdateResponse) msg).getAccount();
			// The lookup uses the pushed account's id; an account the client doesn't hold gives
			// null, and then neither the account nor the holding is stored.
			Account known = account == null ? null : findAccount(account.getAccId());
			Portfolio holding = ((UpdateResponse) msg).getPortfolio();
			if (known != null) {
				// known came out of accounts, so its index is found, and the pushed account takes
				// its place.
				accounts.set(accounts.indexOf(known), account);
			}
			if (known != null && holding != null) {
				int at = -1;
				// Holdings are the same when account id, exchange id and security id all match;
				// the last match wins, and when none matches the pushed holding is appended.
				for (int i = 0; i < portfolios.size(); i++) {
					Portfolio kept = portfolios.get(i);
					if (kept.getAccId().equals(holding.getAccId()) && kept.getExchangeId().equals(holding.getExchangeId())
							&& kept.getSecId().equals(holding.getSecId())) {
						at = i;
					}
				}
				if (at < 0) {
					portfolios.add(holding);
				} else {
					portfolios.set(at, holding);
				}
			}
		}
	}

	/** HKD for one unit of ccy; 0 when unknown. */
	public static synchronized double getExchangeRate(String ccy) {
		Double rate = exchangeRates.get(ccy);
		// An unknown currency gives 0, so any amount converted with it comes to 0 too.
		return rate == null ? 0 : rate;
	}
}
