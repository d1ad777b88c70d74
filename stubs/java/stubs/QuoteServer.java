package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the quote and alert server: HTTP on loopback over the stock table in
 * stubs/data/stocks.csv and the corporate-action dates in stubs/data/reminders.csv. Each quote
 * request moves the price of every asked code by one tick up or down (suspended codes stay),
 * keeps the day's high, low and volume, and answers the codes' fields as the app's feed reads
 * them, with each stock's lot size, currency, spread type and exchange. It also looks codes up by code, name, initials or search text, and keeps each user's
 * price alerts (at most MAX_ALERTS), and serves the alert server's monitor lists too (MonitorLists).
 */
public class QuoteServer {

	/** One row of the stock table, with the price as it moves. */
	public static class Stock {
		public String code, market, nameEn, nameTc, nameSc, spread, currency, exchange, status;
		public double price, prevClose, high, low;
		public int lot;
		public long volume;
	}

	public static final int MAX_ALERTS = 20;
	/** Code to [date yyyy-MM-dd, type] of its next corporate action. */
	public final Map<String, String[]> reminders = new HashMap<String, String[]>();
	public static final int REALTIME_QUOTES = 100;
	/** Sign-in time to the real-time quotes it has left. */
	public final Map<String, Integer> quotesLeft = new HashMap<String, Integer>();
	/** User to the [code, price] of each of its alerts. */
	public final Map<String, List<String[]>> alerts = new HashMap<String, List<String[]>>();

	public final Map<String, Stock> stocks = new LinkedHashMap<String, Stock>();
	public int quoteRequests;
	public final MonitorLists monitors;
	private final Random random = new Random();
	private final HttpServer server;

	public QuoteServer(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data/stocks.csv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) continue;
			String[] c = line.split(",", -1);
			Stock s = new Stock();
			s.code = c[0]; s.market = c[1]; s.nameEn = c[2]; s.nameTc = c[3]; s.nameSc = c[4];
			s.price = Double.parseDouble(c[5]); s.prevClose = Double.parseDouble(c[6]);
			s.lot = Integer.parseInt(c[7]); s.spread = c[8]; s.currency = c[9]; s.exchange = c[10]; s.status = c[11];
			s.high = Math.max(s.price, s.prevClose); s.low = Math.min(s.price, s.prevClose);
			stocks.put(s.code, s);
		}
		for (String line : Files.readAllLines(Paths.get("stubs/data/reminders.csv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) continue;
			String[] c = line.split(",");
			reminders.put(c[0], new String[] { c[1], c[2] });
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/quote", this::quote);
		server.createContext("/lookup", this::lookup);
		server.createContext("/quoteinfo", this::quoteInfo);
		server.createContext("/alert/count", this::alertCount);
		server.createContext("/alert/add", this::addAlert);
		monitors = new MonitorLists(server, stocks);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String q = exchange.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String quoteText(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The price step: finer for cheaper stocks. */
	static double tick(double price) {
		return price < 10 ? 0.01 : price < 100 ? 0.05 : price < 500 ? 0.2 : 0.5;
	}

	/** A value in the decimals of a price: three below 10, else two. */
	public static String format(double value, double price) {
		return String.format(price < 10 ? "%.3f" : "%.2f", value);
	}

	/**
	 * Trading days (Monday to Friday) from today to date: 0 today, negative when it has passed.
	 */
	static int tradingDays(LocalDate date) {
		LocalDate today = LocalDate.now();
		int days = 0;
		for (LocalDate d = today; d.isBefore(date); d = d.plusDays(1)) {
			if (d.plusDays(1).getDayOfWeek().getValue() < DayOfWeek.SATURDAY.getValue()) days++;
		}
		for (LocalDate d = date; d.isBefore(today); d = d.plusDays(1)) {
			if (d.getDayOfWeek().getValue() < DayOfWeek.SATURDAY.getValue()) days--;
		}
		return days;
	}

	/**
	 * GET /quote?codes=C,B,A,&fields=315,223 : the fields of each known code, with the reply's date
	 * and time. Asked for, 315 is an A-share's market (put before its name) and 223 the code's
	 * next corporate action as "trading days|type|date" ("" when it has none).
	 */
	private synchronized void quote(HttpExchange exchange) throws IOException {
		quoteRequests++;
		Map<String, String> params = query(exchange);
		List<String> extra = Arrays.asList(params.getOrDefault("fields", "").split(","));
		StringBuilder json = new StringBuilder("{\"date\":\"" + new SimpleDateFormat("yyyy/MM/dd").format(new Date())
				+ "\",\"time\":\"" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "\",\"quotes\":[");
		String sep = "";
		for (String code : params.getOrDefault("codes", "").split(",")) {
			Stock s = stocks.containsKey(code) ? stocks.get(code) : byExchange(code);
			if (s == null) continue;
			if (!s.status.equals("S")) {
				s.price = Math.max(tick(s.price), s.price + (random.nextBoolean() ? 1 : -1) * tick(s.price));
				s.high = Math.max(s.high, s.price);
				s.low = Math.min(s.low, s.price);
				s.volume += s.lot * (1 + random.nextInt(20));
			}
			double change = s.price - s.prevClose;
			String sign = change > 0.0001 ? "+" : "";
			json.append(sep).append("{\"code\":").append(quoteText(code)).append(names(s))
					.append(",\"5\":").append(quoteText(s.market))
					.append(",\"34\":").append(quoteText(format(s.price, s.price)))
					.append(",\"40\":").append(quoteText(sign + format(change, s.price)))
					.append(",\"36\":").append(quoteText(String.format("%s%.2f%%", sign, change * 100 / s.prevClose)))
					.append(",\"38\":").append(quoteText(s.status))
					.append(",\"41\":").append(quoteText(format(s.high, s.price)))
					.append(",\"42\":").append(quoteText(format(s.low, s.price)))
					.append(",\"37\":").append(quoteText(String.valueOf(s.volume)))
					.append(",\"16\":").append(quoteText(format(s.price - tick(s.price), s.price)))
					.append(",\"17\":").append(quoteText(format(s.price + tick(s.price), s.price)))
					.append(",\"49\":").append(quoteText(format(s.prevClose, s.price)))
					.append(",\"25\":").append(quoteText(String.valueOf(s.lot)))
					.append(",\"26\":").append(quoteText(s.currency))
					.append(",\"27\":").append(quoteText(s.spread))
					.append(",\"28\":").append(quoteText(s.exchange));
			if (extra.contains("315") && (s.market.equals("SH") || s.market.equals("SZ"))) {
				json.append(",\"315\":").append(quoteText(s.market));
			}
			if (extra.contains("223")) {
				String[] r = reminders.get(s.code);
				json.append(",\"223\":").append(quoteText(r == null ? "" : tradingDays(LocalDate.parse(r[0])) + "|" + r[1] + "|" + r[0]));
			}
			json.append("}");
			sep = ",";
		}
		reply(exchange, json.append("]}").toString());
	}

	/** A stock by its trading key, exchange and code ("NASDAQAAPL"), as the trade side names a global stock. */
	private Stock byExchange(String key) {
		for (Stock s : stocks.values()) {
			if ((s.exchange + s.code).equals(key)) return s;
		}
		return null;
	}

	private static String names(Stock s) {
		return ",\"2\":" + quoteText(s.nameEn) + ",\"3\":" + quoteText(s.nameTc) + ",\"4\":" + quoteText(s.nameSc);
	}

	/**
	 * GET /lookup?by=code|name|spelling|search&q=TEXT : the codes found, with their names. code: the
	 * code or the code after its market ("600000"); name: a name, spaces and case aside; spelling:
	 * the initials of the English name; search: codes that begin with the text or names that hold it.
	 */
	private synchronized void lookup(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String by = params.getOrDefault("by", ""), q = params.getOrDefault("q", "").replace(" ", "").toLowerCase();
		StringBuilder json = new StringBuilder("{\"codes\":[");
		String sep = "";
		for (Stock s : stocks.values()) {
			String shortCode = s.code.substring(s.code.indexOf('.') + 1).toLowerCase();
			String initials = "";
			for (String word : s.nameEn.split(" ")) initials += word.substring(0, 1).toLowerCase();
			boolean found = false;
			for (String name : new String[] { s.nameEn, s.nameTc, s.nameSc }) {
				String n = name.replace(" ", "").toLowerCase();
				found |= by.equals("name") && n.equals(q) || by.equals("search") && n.contains(q);
			}
			found |= by.equals("code") && (s.code.equalsIgnoreCase(q) || shortCode.equals(q))
					|| by.equals("spelling") && initials.equals(q) || by.equals("search") && shortCode.startsWith(q);
			if (found && !q.equals("")) {
				json.append(sep).append("{\"code\":").append(quoteText(s.code)).append(names(s)).append("}");
				sep = ",";
			}
		}
		reply(exchange, json.append("]}").toString());
	}

	/**
	 * GET /quoteinfo?LOGIN_TIMESTAMP=T&code=C&lang=chi|schi : {"hs":{"name","nameeng","quotecount"}},
	 * the code's Chinese (traditional for chi) and English names ("" when unknown) and the real-time
	 * quotes the sign-in has left after this one.
	 */
	private synchronized void quoteInfo(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		Stock s = stocks.get(params.getOrDefault("code", ""));
		int left = Math.max(0, quotesLeft.getOrDefault(params.getOrDefault("LOGIN_TIMESTAMP", ""), REALTIME_QUOTES) - 1);
		quotesLeft.put(params.getOrDefault("LOGIN_TIMESTAMP", ""), left);
		String name = s == null ? "" : params.getOrDefault("lang", "").equals("schi") ? s.nameSc : s.nameTc;
		reply(exchange, "{\"hs\":{\"name\":" + quoteText(name) + ",\"nameeng\":" + quoteText(s == null ? "" : s.nameEn)
				+ ",\"quotecount\":\"" + left + "\"}}");
	}

	private List<String[]> alertsOf(HttpExchange exchange) {
		return alerts.computeIfAbsent(query(exchange).getOrDefault("uid", ""), k -> new ArrayList<String[]>());
	}

	/** GET /alert/count?uid=U : {"count":N}, the user's alerts. */
	private synchronized void alertCount(HttpExchange exchange) throws IOException {
		reply(exchange, "{\"count\":" + alertsOf(exchange).size() + "}");
	}

	/**
	 * GET /alert/add?uid=U&action=A&code=C&price=P : adds an alert on a known code at a price above 0;
	 * answers {"result":"ok"|"fail"|"limit","count":N}.
	 */
	private synchronized void addAlert(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		List<String[]> list = alertsOf(exchange);
		String result;
		if (list.size() >= MAX_ALERTS) {
			result = "limit";
		} else if (!params.getOrDefault("action", "").equals("A") || !stocks.containsKey(params.getOrDefault("code", ""))
				|| !params.getOrDefault("price", "").matches("\\d+(\\.\\d+)?") || Double.parseDouble(params.get("price")) <= 0) {
			result = "fail";
		} else {
			list.add(new String[] { params.get("code"), params.get("price") });
			result = "ok";
		}
		reply(exchange, "{\"result\":\"" + result + "\",\"count\":" + list.size() + "}");
	}
}
