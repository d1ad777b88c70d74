package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push-alert server's monitor lists, on QuoteServer's HTTP server: each user's
 * codes that the server watches for price alerts, and the holdings of each user's trading account
 * (stubs/data/holdings.csv) that sync_porfolio hands out. Add and delete answer
 * {"resultCode":"0"} when done; any other code means refused, with nothing changed.
 */
public class MonitorLists {

	/** Each user's monitored codes, without leading zeros. */
	private final Map<String, List<String>> lists = new HashMap<String, List<String>>();
	/** Each user's holdings as "code,quantity" lines. */
	private final Map<String, List<String>> holdings = new HashMap<String, List<String>>();
	private final Map<String, QuoteServer.Stock> stocks;
	/** The add and delete requests answered so far. */
	public int changeRequests;

	MonitorLists(HttpServer server, Map<String, QuoteServer.Stock> stocks) throws IOException {
		this.stocks = stocks;
		for (String line : Files.readAllLines(Paths.get("stubs/data/holdings.csv"), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) continue;
			String[] c = line.split(",");
			holdings.computeIfAbsent(c[0], k -> new ArrayList<String>()).add(c[1] + "," + c[2]);
		}
		server.createContext("/monitor/select", e -> QuoteServer.reply(e, select(QuoteServer.query(e))));
		server.createContext("/monitor/add", e -> QuoteServer.reply(e, change(QuoteServer.query(e), true)));
		server.createContext("/monitor/del", e -> QuoteServer.reply(e, change(QuoteServer.query(e), false)));
		server.createContext("/sync_porfolio", e -> QuoteServer.reply(e, sync(QuoteServer.query(e))));
	}

	/** The user's list as the server keeps it; tests may change it. */
	public synchronized List<String> list(String uid) {
		return lists.computeIfAbsent(uid, k -> new ArrayList<String>());
	}

	private static String status(String code) {
		return "{\"resultCode\":\"" + code + "\"}";
	}

	/** GET /monitor/select?pid=&uid= : {"resultCode":"0","result":["00700",...]}, codes as five digits. */
	private synchronized String select(Map<String, String> q) {
		if (!q.containsKey("pid") || !q.containsKey("uid")) return status("1");
		StringBuilder json = new StringBuilder("{\"resultCode\":\"0\",\"result\":[");
		String sep = "";
		for (String code : list(q.get("uid"))) {
			json.append(sep).append(QuoteServer.quoteText(String.format("%05d", Integer.parseInt(code))));
			sep = ",";
		}
		return json.append("]}").toString();
	}

	/**
	 * GET /monitor/add or /monitor/del ?pid=&uid=&stock=5,700 (stock may be empty). Refused: "1"
	 * without pid or uid; "2" when a code is not a known Hong Kong stock (add) or not in the list (delete).
	 */
	private synchronized String change(Map<String, String> q, boolean add) {
		changeRequests++;
		if (!q.containsKey("pid") || !q.containsKey("uid")) return status("1");
		List<String> list = list(q.get("uid"));
		List<String> codes = new ArrayList<String>();
		for (String code : q.getOrDefault("stock", "").split(",")) {
			if (code.equals("")) continue;
			code = code.replaceFirst("^0+", "");
			boolean known = add ? code.matches("\\d+") && stocks.containsKey(code) : list.contains(code);
			if (!known) return status("2");
			codes.add(code);
		}
		if (add) {
			codes.removeAll(list);
			list.addAll(codes);
		} else {
			list.removeAll(codes);
		}
		return status("0");
	}

	/** GET /sync_porfolio?cpcode=1&uid=&token= : the user's holdings, a "code,quantity" line each; nothing without a token. */
	private synchronized String sync(Map<String, String> q) {
		List<String> lines = holdings.get(q.get("uid"));
		if (lines == null || q.getOrDefault("token", "").equals("")) return "";
		return String.join("\n", lines) + "\n";
	}
}
