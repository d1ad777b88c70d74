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
import com.telvezo.nstd.msg.MsgBase;
import com.telvezo.nstd.msg.Order;
import com.telvezo.nstd.msg.OrderBookRequest;
import com.telvezo.nstd.msg.OrderBookResponse;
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

	public TradeServer(int port) throws IOException {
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
			order.setAvgPrice(Double.parseDouble(row[3]));
		}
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
			return new MsgBase().refuse("-3", "The session is not valid");
		}
		try {
			Method handler = getClass().getMethod("handle", request.getClass());
			return (MsgBase) handler.invoke(this, request);
		} catch (NoSuchMethodException e) {
			return new MsgBase().refuse("-2", "Unknown request " + request.getClass().getSimpleName());
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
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

	/** Cancels a queued or waiting order of the client and pushes it; a finished one is refused. */
	public MsgBase handle(CancelOrderRequest request) {
		CancelOrderResponse reply = new CancelOrderResponse();
		Order order = order(request.getOrigOrderId());
		if (order == null || !order.getExchangeId().equals(request.getExchangeId()) || !order.getClientId().equals(client(request).id)) {
			reply.refuse("-2", "No such order");
		} else if (order.getStatus().equals("F") || order.getStatus().equals("CN") || order.getStatus().equals("Rej")) {
			reply.refuse("-2", "The order is " + (order.getStatus().equals("F") ? "filled" : order.getStatus().equals("CN") ? "cancelled" : "rejected") + " already");
		} else {
			order.setStatus("CN");
			order.setSystemCancelFlag("N");
			order.setRequestType("A_CANCEL");
			order.setRequestStatus("Acpt");
			UpdateResponse update = new UpdateResponse();
			update.setOrder(order);
			push(update);
		}
		return reply;
	}
}
