package stubs;

import com.telvezo.nstd.msg.Account;
import com.telvezo.nstd.msg.CancelOrderRequest;
import com.telvezo.nstd.msg.CancelOrderResponse;
import com.telvezo.nstd.msg.ChangePasswordRequest;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.nstd.msg.LoginRequest;
import com.telvezo.nstd.msg.LoginResponse;
import com.telvezo.nstd.msg.LogoutRequest;
import com.telvezo.nstd.msg.LogoutResponse;
import com.telvezo.nstd.msg.ModSettingsRequest;
import com.telvezo.nstd.msg.ModifyOrderRequest;
import com.telvezo.nstd.msg.ModifyOrderResponse;
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.NewOrderRequest;
import com.telvezo.nstd.msg.NewOrderResponse;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookRequest;
import com.telvezo.nstd.msg.OrderBookResponse;
import com.telvezo.nstd.msg.OrderRequest;
import com.telvezo.nstd.msg.OrderResponse;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.nstd.msg.Trade;
import com.telvezo.nstd.msg.TradeBookRequest;
import com.telvezo.nstd.msg.TradeBookResponse;
import com.telvezo.nstd.msg.UpdateResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the trade server: a socket on loopback that reads com.telvezo.nstd.msg requests as
 * Java objects and writes each reply, with the request's type and reference, on the same stream;
 * push sends a message to every connected app. It keeps, from stubs/data, the clients' passwords
 * and languages (trade_client.csv), their accounts with buying power and consideration limit
 * (trade_accounts.csv), the holdings (trade_holdings.csv), exchange rates to HKD
 * (trade_rates.csv), today's orders (trade_orders.csv) and their executions
 * (trade_executions.csv), and changes them as requests arrive. Each request class is answered by
 * one method handle(ThatRequest); a request other than sign-in needs a live session ("-3").
 * Orders are checked against the account's consideration limit ("-100") and buying power (credit
 * control, 20008) and filled at once at the stock table's last price when their price reaches it.
 */
public class TradeServer {

	/** A client: its password and the language it chose. */
	public static class Client {
		public String id, password, language;
	}

	public final Map<String, Client> clients = new LinkedHashMap<String, Client>();
	/** Session id to client id. */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final List<Account> accounts = new ArrayList<Account>();
	public final List<Portfolio> holdings = new ArrayList<Portfolio>();
	public final HashMap<String, Double> rates = new HashMap<String, Double>();
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Trade> trades = new ArrayList<Trade>();
	private final List<ObjectOutputStream> streams = new CopyOnWriteArrayList<ObjectOutputStream>();
	private final ServerSocket server;
	private int sessionCount;
	/** The quote server's stock table, whose last prices fill the orders. */
	public Map<String, QuoteServer.Stock> stocks = new HashMap<String, QuoteServer.Stock>();
	private int orderCount = 100000, tradeCount = 50000;

	/** Reads the clients, accounts, holdings, rates, orders and executions from stubs/data again. */
	public synchronized void load() throws IOException {
		clients.clear();
		accounts.clear();
		holdings.clear();
		rates.clear();
		orders.clear();
		trades.clear();
		for (String[] row : rows("trade_client.csv")) {
			Client client = new Client();
			client.id = row[0];
			client.password = row[1];
			client.language = row[2];
			clients.put(client.id, client);
		}
		for (String[] row : rows("trade_accounts.csv")) {
			Account account = new Account();
			account.setClientId(row[0]);
			account.setAccId(row[1]);
			account.setAccType(row[2]);
			account.setPurchasePower(Double.parseDouble(row[3]));
			account.setConsiderationLimit(Double.parseDouble(row[4]));
			accounts.add(account);
		}
		for (String[] row : rows("trade_holdings.csv")) {
			Portfolio holding = new Portfolio();
			holding.setAccId(row[0]);
			holding.setExchangeId(row[1]);
			holding.setSecId(row[2]);
			holding.setSellableQty(Long.parseLong(row[3]));
			holdings.add(holding);
		}
		for (String[] row : rows("trade_rates.csv")) {
			rates.put(row[0], Double.parseDouble(row[1]));
		}
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		for (String[] row : rows("trade_orders.csv")) {
			Order order = new Order();
			order.setOrigOrderId(row[0]);
			order.setAccId(row[1]);
			order.setClientId(account(row[1]).getClientId());
			order.setExchangeId(row[2]);
			order.setSecId(row[3]);
			order.setOrderSide(row[4]);
			order.setOrderType(row[5]);
			order.setPrice(row[6]);
			order.setQty(Long.parseLong(row[7]));
			order.setExecQty(Long.parseLong(row[8]));
			order.setStatus(row[9]);
			order.setOrderTime(today + row[10]);
			order.setGoodTillDate(row[11]);
			order.setStockCcy(row[12]);
			order.setSettleCcy(row[13]);
			orders.add(order);
			orderCount = Math.max(orderCount, Integer.parseInt(row[0]));
		}
		for (String[] row : rows("trade_executions.csv")) {
			Order order = order(row[1]);
			Trade trade = new Trade();
			trade.setTradeRef(row[0]);
			trade.setOrigOrderId(row[1]);
			trade.setAccId(order.getAccId());
			trade.setExchangeId(order.getExchangeId());
			trade.setSecId(order.getSecId());
			trade.setOrderSide(order.getOrderSide());
			trade.setTradeQty(row[2]);
			trade.setExePrice(row[3]);
			trade.setTradeTime(today + row[4]);
			trades.add(trade);
			tradeCount = Math.max(tradeCount, Integer.parseInt(row[0].substring(1)));
			order.setAvgPrice(Double.parseDouble(row[3]));
		}
	}

	public TradeServer(int port) throws IOException {
		load();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("trade-server") {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						new Thread(() -> serve(socket), "trade-client").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/data", file), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().equals("")) {
				rows.add(line.split(",", -1));
			}
		}
		return rows;
	}

	/** Reads requests from one app and writes their replies until it hangs up. */
	private void serve(Socket socket) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			streams.add(out);
			while (true) {
				MsgBase request = (MsgBase) in.readObject();
				write(out, answer(request).replyTo(request));
			}
		} catch (Exception e) {
			streams.remove(out);
			try {
				socket.close();
			} catch (IOException closed) {
				// gone already
			}
		}
	}

	/** The reply to request, from the method handle(request's class). */
	public synchronized MsgBase answer(MsgBase request) throws Exception {
		if (!(request instanceof LoginRequest) && !sessions.containsKey(request.getSessionId())) {
			return refusal(request, "-3", "The session is not valid");
		}
		try {
			Method handler = getClass().getMethod("handle", request.getClass());
			return (MsgBase) handler.invoke(this, request);
		} catch (NoSuchMethodException e) {
			return refusal(request, "-2", "Unknown request " + request.getClass().getSimpleName());
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/** A refusal of the request, in its response class where it has one, as the app casts it. */
	private static MsgBase refusal(MsgBase request, String code, String text) throws Exception {
		try {
			String response = request.getClass().getName().replace("Request", "Response");
			return ((MsgBase) Class.forName(response).getConstructor().newInstance()).refuse(code, text);
		} catch (ClassNotFoundException e) {
			return new MsgBase().refuse(code, text);
		}
	}

	private static void write(ObjectOutputStream out, MsgBase msg) throws IOException {
		synchronized (out) {
			out.writeObject(msg);
			out.flush();
			out.reset();
		}
	}

	/** Sends msg to every connected app, e.g. a "tradeUpdate". */
	public void push(MsgBase msg) {
		for (ObjectOutputStream out : streams) {
			try {
				write(out, msg);
			} catch (IOException e) {
				streams.remove(out);
			}
		}
	}

	public Client client(MsgBase request) {
		return clients.get(sessions.get(request.getSessionId()));
	}

	public Account account(String accId) {
		for (Account account : accounts) {
			if (account.getAccId().equals(accId)) return account;
		}
		return null;
	}

	public Order order(String orderId) {
		for (Order order : orders) {
			if (order.getOrigOrderId().equals(orderId)) return order;
		}
		return null;
	}

	public MsgBase handle(LoginRequest request) {
		LoginResponse reply = new LoginResponse();
		Client client = clients.get(request.getClientId());
		if (client == null || !client.password.equals(request.getPassword())) {
			reply.refuse("-2", "The client id or password is not correct");
			return reply;
		}
		String session = "S" + (++sessionCount) + "-" + client.id;
		sessions.put(session, client.id);
		reply.setSessionId(session);
		reply.setClientId(client.id);
		reply.setTradeDate(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		List<String> dates = new ArrayList<String>();
		for (int day = 0; day < 5; day++) {
			dates.add(LocalDate.now().plusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE));
		}
		reply.setGoodTillDates(URLEncoder.encode(String.join(",", dates), StandardCharsets.UTF_8));
		for (Account account : accounts) {
			if (account.getClientId().equals(client.id)) {
				reply.getAccounts().add(account);
				for (Portfolio holding : holdings) {
					if (holding.getAccId().equals(account.getAccId())) reply.getPortfolios().add(holding);
				}
			}
		}
		reply.setExchangeRates(rates);
		return reply;
	}

	public MsgBase handle(LogoutRequest request) {
		sessions.remove(request.getSessionId());
		return new LogoutResponse();
	}

	public MsgBase handle(ModSettingsRequest request) {
		String language = request.getSettings().get("lang");
		if (language != null) {
			client(request).language = language;
		}
		return new MsgBase();
	}

	public MsgBase handle(ChangePasswordRequest request) {
		ChangePasswordResponse reply = new ChangePasswordResponse();
		Client client = client(request);
		if (!client.password.equals(request.getOldPassword())) {
			reply.refuse("-2", "The old password is not correct");
		} else {
			client.password = request.getNewPassword();
		}
		return reply;
	}

	/** The client's orders of today, the newest first. */
	public MsgBase handle(OrderBookRequest request) {
		OrderBookResponse reply = new OrderBookResponse();
		for (Order order : orders) {
			if (order.getClientId().equals(client(request).id)) reply.getOrders().add(order);
		}
		reply.getOrders().sort((a, b) -> b.getOrderTime().compareTo(a.getOrderTime()));
		return reply;
	}

	/** The executions of the client's orders. */
	public MsgBase handle(TradeBookRequest request) {
		TradeBookResponse reply = new TradeBookResponse();
		for (Trade trade : trades) {
			if (order(trade.getOrigOrderId()).getClientId().equals(client(request).id)) reply.getTrades().add(trade);
		}
		return reply;
	}

	/**
	 * Cancels a queued or waiting order of the client, gives back what it held and pushes it; a
	 * finished one is refused.
	 */
	public MsgBase handle(CancelOrderRequest request) {
		CancelOrderResponse reply = new CancelOrderResponse();
		Order order = order(request.getOrigOrderId());
		if (order == null || !order.getExchangeId().equals(request.getExchangeId()) || !order.getClientId().equals(client(request).id)) {
			reply.refuse("-2", "No such order");
		} else if (order.getStatus().equals("F") || order.getStatus().equals("CN") || order.getStatus().equals("Rej")) {
			reply.refuse("-2", "The order is " + (order.getStatus().equals("F") ? "filled" : order.getStatus().equals("CN") ? "cancelled" : "rejected") + " already");
		} else {
			Account account = account(order.getAccId());
			Portfolio holding = holding(order.getAccId(), order.getExchangeId(), order.getSecId());
			hold(order, account, stock(order.getSecId()), holding, -1);
			order.setStatus("CN");
			order.setSystemCancelFlag("N");
			order.setRequestType("A_CANCEL");
			order.setRequestStatus("Acpt");
			pushUpdate(order, null, account, holding);
		}
		return reply;
	}

	/** The table's stock of an order's security id: "700" or "00700", "600519" for "SH.600519", "AAPL". */
	private QuoteServer.Stock stock(String secId) {
		String code = secId.matches("\\d+") ? String.valueOf(Long.parseLong(secId)) : secId;
		for (QuoteServer.Stock stock : stocks.values()) {
			if (stock.code.equals(code) || stock.code.endsWith("." + secId)) return stock;
		}
		return null;
	}

	/** The account's holding of the stock; a new one, kept once bought, when it has none. */
	private Portfolio holding(String accId, String exchangeId, String secId) {
		for (Portfolio holding : holdings) {
			if (holding.getAccId().equals(accId) && holding.getExchangeId().equals(exchangeId)
					&& stock(holding.getSecId()) == stock(secId)) return holding;
		}
		Portfolio holding = new Portfolio();
		holding.setAccId(accId);
		holding.setExchangeId(exchangeId);
		holding.setSecId(secId);
		return holding;
	}

	private double rate(QuoteServer.Stock stock) {
		Double rate = rates.get(stock.currency);
		return rate == null ? 1 : rate;
	}

	/** HKD of qty at the order's price (an order without one at the last price). */
	private double amount(QuoteServer.Stock stock, double price, long qty) {
		return qty * (price > 0 ? price : stock.price) * rate(stock);
	}

	/**
	 * Checks the order's request against the account: over the consideration limit it is "-100"
	 * (unless considerationWarning is "N"), over the buying power it needs credit control (20008,
	 * unless toCC is "Y"), a sell needs the sellable shares for what is left after done (a modify's
	 * executed quantity). released is what the order held before (a modify): its HKD for a buy, its
	 * shares for a sell. False when refused in reply.
	 */
	private boolean allowed(OrderRequest request, OrderResponse reply, Account account, QuoteServer.Stock stock,
			String side, Portfolio holding, long done, double released) {
		double amount = amount(stock, request.getPrice(), request.getQty() - done);
		if (!"N".equals(request.getConsiderationWarning())
				&& amount(stock, request.getPrice(), request.getQty()) > account.getConsiderationLimit()) {
			reply.setExRate(rate(stock));
			reply.setConsiderationAmount(account.getConsiderationLimit());
			reply.refuse("-100", "The order value passes the consideration limit");
		} else if (side.equals("B") && amount > account.getPurchasePower() + released && !"Y".equals(request.getToCC())) {
			reply.setCcAvailable("Y");
			reply.refuse("20008", "Not enough buying power: send the order to credit control?");
		} else if (side.equals("S") && request.getQty() - done > holding.getSellableQty() + released) {
			reply.refuse("-2", "Not enough shares to sell");
		} else {
			return true;
		}
		return false;
	}

	/** Holds the order's buying power (buy) or shares (sell) for the quantity left. */
	private void hold(Order order, Account account, QuoteServer.Stock stock, Portfolio holding, int sign) {
		long left = order.getQty() - order.getExecQty();
		if (order.getOrderSide().equals("B")) {
			account.setPurchasePower(account.getPurchasePower() - sign * amount(stock, Double.parseDouble(order.getPrice()), left));
		} else {
			holding.setSellableQty(holding.getSellableQty() - sign * left);
		}
	}

	/**
	 * Fills the order at the last price when its price reaches it, and pushes the change with the
	 * account and the holding (where the account has one) as they stand now.
	 */
	private void fillAndPush(Order order, Account account, QuoteServer.Stock stock, Portfolio holding) {
		double price = Double.parseDouble(order.getPrice());
		boolean buy = order.getOrderSide().equals("B");
		Trade trade = null;
		if (price <= 0 || (buy ? price >= stock.price : price <= stock.price)) {
			long qty = order.getQty() - order.getExecQty();
			if (buy) {
				hold(order, account, stock, holding, -1);
				holding.setSellableQty(holding.getSellableQty() + qty);
				if (!holdings.contains(holding)) holdings.add(holding);
			}
			account.setPurchasePower(account.getPurchasePower() + (buy ? -1 : 1) * amount(stock, stock.price, qty));
			trade = new Trade();
			trade.setTradeRef("T" + (++tradeCount));
			trade.setOrigOrderId(order.getOrigOrderId());
			trade.setAccId(order.getAccId());
			trade.setExchangeId(order.getExchangeId());
			trade.setSecId(order.getSecId());
			trade.setOrderSide(order.getOrderSide());
			trade.setTradeQty(String.valueOf(qty));
			trade.setExePrice(QuoteServer.format(stock.price, stock.price));
			trade.setTradeTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
			trades.add(trade);
			order.setAvgPrice(stock.price);
			order.setExecQty(order.getQty());
			order.setStatus("F");
		}
		pushUpdate(order, trade, account, holding);
	}

	/** Pushes the order's change as "tradeUpdate": its execution, if any, the account and the holding (where the account has one). */
	private void pushUpdate(Order order, Trade trade, Account account, Portfolio holding) {
		UpdateResponse update = new UpdateResponse();
		update.setOrder(order);
		update.setTrade(trade);
		update.setAccount(account);
		update.setPortfolio(holdings.contains(holding) ? holding : null);
		push(update);
	}

	/** Queues the order under the next reference (origOrderId), or refuses it. */
	public MsgBase handle(NewOrderRequest request) {
		NewOrderResponse reply = new NewOrderResponse();
		Account account = account(request.getAccId());
		QuoteServer.Stock stock = stock(request.getSecId());
		if (account == null || !account.getClientId().equals(client(request).id)) {
			return reply.refuse("-2", "Unknown account " + request.getAccId());
		} else if (stock == null) {
			return reply.refuse("-2", "Unknown stock " + request.getSecId());
		}
		Portfolio holding = holding(request.getAccId(), request.getExchangeId(), request.getSecId());
		if (!allowed(request, reply, account, stock, request.getOrderSide(), holding, 0, 0)) {
			return reply;
		}
		Order order = new Order();
		order.setOrigOrderId(String.valueOf(++orderCount));
		order.setAccId(account.getAccId());
		order.setClientId(account.getClientId());
		order.setExchangeId(request.getExchangeId());
		order.setSecId(request.getSecId());
		order.setOrderSide(request.getOrderSide());
		order.setOrderType(request.getOrderType());
		order.setPrice(QuoteServer.format(request.getPrice(), request.getPrice()));
		order.setQty(request.getQty());
		order.setStatus("Q");
		order.setOrderTime(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		order.setGoodTillDate(request.getGoodtillDate());
		order.setStockCcy(stock.currency);
		order.setSettleCcy(request.getSettleCcy().equals("") ? stock.currency : request.getSettleCcy());
		order.setRequestType("A_NEW");
		order.setRequestStatus("Acpt");
		orders.add(order);
		hold(order, account, stock, holding, 1);
		reply.setOrigOrderId(order.getOrigOrderId());
		fillAndPush(order, account, stock, holding);
		return reply;
	}

	/** Changes a queued order's price and quantity, under the same rules as a new one. */
	public MsgBase handle(ModifyOrderRequest request) {
		ModifyOrderResponse reply = new ModifyOrderResponse();
		Order order = order(request.getOrigOrderId());
		if (order == null || !account(order.getAccId()).getClientId().equals(client(request).id)) {
			return reply.refuse("-2", "Unknown order " + request.getOrigOrderId());
		} else if (!order.getStatus().equals("Q") || request.getQty() <= order.getExecQty()) {
			return reply.refuse("-2", "The order can no longer be changed");
		}
		Account account = account(order.getAccId());
		QuoteServer.Stock stock = stock(order.getSecId());
		Portfolio holding = holding(order.getAccId(), order.getExchangeId(), order.getSecId());
		long left = order.getQty() - order.getExecQty();
		double released = order.getOrderSide().equals("B") ? amount(stock, Double.parseDouble(order.getPrice()), left) : left;
		reply.setOrigOrderId(order.getOrigOrderId());
		if (!allowed(request, reply, account, stock, order.getOrderSide(), holding, order.getExecQty(), released)) {
			return reply;
		}
		hold(order, account, stock, holding, -1);
		order.setPrice(QuoteServer.format(request.getPrice(), request.getPrice()));
		order.setQty(request.getQty());
		order.setRequestType("A_MOD");
		order.setRequestStatus("Acpt");
		hold(order, account, stock, holding, 1);
		fillAndPush(order, account, stock, holding);
		return reply;
	}
}
