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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the quote server: HTTP on loopback over the stock table in stubs/data/stocks.csv.
 * It serves the alert server's monitor lists too (MonitorLists).
 * Each quote request moves the price of every asked code by one tick up or down (suspended codes
 * stay) and answers the codes' fields as the app's feed reads them.
 */
public class QuoteServer {

	/** One row of the stock table, with the price as it moves. */
	public static class Stock {
		public String code, market, nameEn, nameTc, nameSc, spread, currency, exchange, status;
		public double price, prevClose;
		public int lot;
	}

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
			stocks.put(s.code, s);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/quote", this::quote);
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

	/** GET /quote?codes=C,B,A, : the fields of each known code, with the reply's date and time. */
	private synchronized void quote(HttpExchange exchange) throws IOException {
		quoteRequests++;
		StringBuilder json = new StringBuilder("{\"date\":\"" + new SimpleDateFormat("yyyy/MM/dd").format(new Date())
				+ "\",\"time\":\"" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "\",\"quotes\":[");
		String sep = "";
		for (String code : query(exchange).getOrDefault("codes", "").split(",")) {
			Stock s = stocks.get(code);
			if (s == null) continue;
			if (!s.status.equals("S")) {
				s.price = Math.max(tick(s.price), s.price + (random.nextBoolean() ? 1 : -1) * tick(s.price));
			}
			double change = s.price - s.prevClose;
			String sign = change > 0.0001 ? "+" : "";
			json.append(sep).append("{\"code\":").append(quoteText(s.code))
					.append(",\"2\":").append(quoteText(s.nameEn)).append(",\"3\":").append(quoteText(s.nameTc))
					.append(",\"4\":").append(quoteText(s.nameSc)).append(",\"5\":").append(quoteText(s.market))
					.append(",\"34\":").append(quoteText(format(s.price, s.price)))
					.append(",\"40\":").append(quoteText(sign + format(change, s.price)))
					.append(",\"36\":").append(quoteText(String.format("%s%.2f%%", sign, change * 100 / s.prevClose)))
					.append(",\"38\":").append(quoteText(s.status)).append("}");
			sep = ",";
		}
		reply(exchange, json.append("]}").toString());
	}
}
