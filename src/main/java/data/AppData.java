/*
 * Keeps the app's shared static state and fetches quotes over HTTP GET, with JSON replies.
 * subscribe records the codes to push and, once per process, starts a daemon thread that fetches
 * them again every feedInterval ms while any listener is registered. fetchQuotes turns each reply
 * into one FeedGroup batch and posts it to every listener's handler as FEED_UPDATE, so screens
 * receive it on the handler's thread. requestStockInfo fills a cache that findStock reads. Session
 * and account fields have several aliases that point at one object, so a change through one name
 * shows through all.
 */
package data;

import android.os.Message;

import com.etnet.global.MQS;
import com.telvezo.nstd.msg.Portfolio;
import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import base.BaseFragment2;
import feed.FeedEntry;
import feed.FeedGroup;
import feed.FeedItem;
import stock.StockInfo;
import trade.TradeService;

/**
 * The client of the quote and alert server (its address is R.string.quote_server) and its feed: the codes
 * last requested are fetched again every feedInterval ms and each reply goes to the screens
 * that listen, as a batch for BaseFragment2.onFeedUpdate.
 */
public class AppData {

	/**
	 * The refetch period in ms, read by the feed thread before each sleep.
	 */
	public static long feedInterval = 3000;
	/**
	 * The signed-in client's user id (whose price alerts and monitor list the server keeps) and
	 * trading token: the stand-in sign-in's demo client.
	 */
	public static String uid = "demo";
	public static String token = "demo-token";
	/**
	 * The trade session of the sign-in: "sessionId", "accountId", "clientId", "tradeDate". One
	 * map under the names the screens read it by; empty while signed out.
	 */
	public static Map<String, String> sessionValues = Collections.synchronizedMap(new HashMap<String, String>());
	public static Map<String, String> loginInfo = sessionValues, sessionInfo = sessionValues, sessionParams = sessionValues;
	public static Map<String, String> sessionData = sessionValues;
	/** The signed-in client's account ids; the account pickers show them. */
	public static ArrayList<String> accountList = new ArrayList<String>();
	public static ArrayList<String> accountFilter = accountList;
	public static ArrayList<String> accountIds = accountList;
	/** Each account's settlement currencies, by account id; filled at sign-in. */
	public static Map<String, ArrayList<String>> settlementCcyMap = new HashMap<String, ArrayList<String>>();
	/** "S": orders settle in the stock's currency and the tickets hide the choice; else the user picks one. */
	public static String ccyMode = "M";

	/** The exchanges the signed-in client holds stocks on, in the order the holdings list them. */
	public static ArrayList<String> getExchangeList() {
		ArrayList<String> exchanges = new ArrayList<String>();
		// The contains check keeps the first-seen order and drops repeats.
		for (Portfolio holding : TradeService.getPortfolios()) {
			if (!exchanges.contains(holding.getExchangeId())) exchanges.add(holding.getExchangeId());
		}
		return exchanges;
	}
	/**
	 * Copy-on-write lets the feed thread iterate while screens add or remove themselves.
	 */
	private static final List<BaseFragment2> feedListeners = new CopyOnWriteArrayList<BaseFragment2>();
	/**
	 * volatile, so the feed thread sees the codes and fields last set from another thread without
	 * locking.
	 */
	private static volatile String feedCodes = "", feedFields = "";
	/** The sign-in's time, which the quote server counts the user's real-time quotes by. */
	public static String loginTimestamp = String.valueOf(System.currentTimeMillis());
	/** A test (UAT) build: the settings screen then shows the broker's domain, company code and quote host. */
	public static boolean isUatMode;
	public static String domain = "", companyCode = "";
	/** The address of the quote server's name and quote-count answer. */
	public static String quoteUrl;
	private static String quoteCount = "0";
	private static Thread feedThread;

	public static void addFeedListener(BaseFragment2 fragment) {
		feedListeners.add(fragment);
	}

	public static void removeFeedListener(BaseFragment2 fragment) {
		feedListeners.remove(fragment);
	}

	/**
	 * Subscribes the comma-joined codes of the list named title, hands the first batch to the
	 * listeners and returns the reply's [date, time]; both null when the server can't be reached.
	 */
	public static String[] requestQuotes(String title, String codeList) {
		// Pushes the codes with no extra fields.
		return subscribe(codeList, "", true);
	}

	/**
	 * Fetches the codes with the extra comma-joined fields (e.g. "315", "223") for the listeners;
	 * push fetches them again every feedInterval ms, else only this once.
	 */
	public static String[] subscribe(String codeList, String fieldList, boolean push) {
		// Without push, the stored codes are cleared, so the feed thread stops fetching them, yet
		// this call still fetches once below.
		feedCodes = push ? codeList : "";
		feedFields = fieldList;
		// The class lock lets two first callers start only one thread. feedThread is never reset,
		// so only one is ever created.
		synchronized (AppData.class) {
			if (feedThread == null) {
				feedThread = new Thread("feed") {
					public void run() {
						while (true) {
							try {
								// Sleeping first means the first refetch comes feedInterval ms
								// after the immediate fetch below. Interrupting the thread ends
								// it.
								Thread.sleep(feedInterval);
							} catch (InterruptedException e) {
								return;
							}
							// No request is made while nothing is subscribed or no screen listens.
							if (!feedCodes.equals("") && !feedListeners.isEmpty()) {
								fetchQuotes(feedCodes, feedFields);
							}
						}
					}
				};
				// As a daemon thread it doesn't keep the process alive.
				feedThread.setDaemon(true);
				feedThread.start();
			}
		}
		return fetchQuotes(codeList, fieldList);
	}

	/** Stops the feed of the codes, if they are the ones subscribed. */
	public static void unsubscribe(String codeList) {
		// Only an exact match of the whole comma-joined text stops the feed, so a screen can't
		// cancel codes another screen subscribed later.
		if (feedCodes.equals(codeList)) {
			feedCodes = "";
		}
	}

	/** One snapshot of an A-share code with its field 315, for the screen named title. */
	public static String[] requestAShareQuote(String title, String code) {
		return fetchQuotes(code, "315");
	}

	public static String[] loadAShareQuoteName(String title, String code) {
		return requestAShareQuote(title, code);
	}

	public static String[] loadAShareQuote(String title, String code) {
		return requestAShareQuote(title, code);
	}

	/** The real-time quotes the user has left, as the server last said; "0": quotes are delayed. */
	public static String getQuoteCount() {
		return quoteCount;
	}

	public static void setQuoteCount(String count) {
		quoteCount = count;
	}

	/** Fetches the codes once, with the extra fields, and hands the batch to the listeners. */
	public static String[] fetchQuotes(String codeList, String fieldList) {
		try {
			JSONObject reply = quoteReply(codeList, fieldList);
			// All entries of one reply go out as a one-element batch, so a listener gets one
			// FeedGroup per fetch.
			List<FeedItem> batch = Collections.<FeedItem>singletonList(new FeedGroup(entries(reply)));
			for (BaseFragment2 fragment : feedListeners) {
				// Each listener gets its own message, and all of them carry the same batch list.
				fragment.handler.sendMessage(Message.obtain(fragment.handler, BaseFragment2.FEED_UPDATE, batch));
			}
			return new String[] { reply.getString("date"), reply.getString("time") };
		} catch (Exception e) {
			// Any exception gives [null, null]. A failure before the reply is parsed posts
			// nothing.
			return new String[2];
		}
	}

	/** The fields of each of the comma-joined codes that the quote server knows; none when it can't be reached. */
	public static List<FeedEntry> requestEntries(String codeList) {
		try {
			return entries(quoteReply(codeList, ""));
		} catch (Exception e) {
			return new ArrayList<FeedEntry>();
		}
	}

	/** Stock data by the quote server's code, as the stock-info requests last gave it. */
	private static final Map<String, StockInfo> stocks = new ConcurrentHashMap<String, StockInfo>();
	/** The client's quote service: "1" real-time while real-time quotes are left, "3" delayed, else real-time. */
	public static String quoteMode = "1";
	/** The account orders go to, as the user chose it; the default one until then. */
	public static String selectedAccount, defaultAccount;
	/** The markets the client trades, as the ticket container shows their tabs: the demo client trades all three. */
	public static boolean aShareEnabled = true, globalEnabled = true;
	/** The HK trade mode: "1" or "3" trade HK orders (the container's trade tab is on). */
	public static String hkTradeMode = "1";

	/** The cached stock of a code ("700", "00700", "SH.600000"); null until a request fetched it. */
	public static StockInfo findStock(String code) {
		// The lookup key goes through toStockCode, while entries are stored under
		// StockInfo.getCode().
		return code == null ? null : stocks.get(Util.toStockCode(code));
	}

	public static StockInfo getStockInfo(String code) {
		return findStock(code);
	}

	/** Fetches the codes' stock data from the quote server into the cache: those it knows, in order. */
	public static ArrayList<StockInfo> requestStockInfo(List<String> codes) {
		List<String> keys = new ArrayList<String>();
		for (String code : codes) {
			keys.add(Util.toStockCode(code));
		}
		ArrayList<StockInfo> found = new ArrayList<StockInfo>();
		// Codes are normalized and comma-joined. Codes the server doesn't return are absent from
		// both the result and the cache.
		for (FeedEntry entry : requestEntries(android.text.TextUtils.join(",", keys))) {
			StockInfo info = new StockInfo(entry);
			// A later request replaces the cached entry for the same code.
			stocks.put(info.getCode(), info);
			found.add(info);
		}
		return found;
	}

	private static JSONObject quoteReply(String codeList, String fieldList) throws Exception {
		// The codes are URL-encoded, but the fields are appended as given.
		return new JSONObject(request(MQS.resources.getString(R.string.quote_server)
				+ "quote?codes=" + URLEncoder.encode(codeList, "UTF-8") + "&fields=" + fieldList));
	}

	private static List<FeedEntry> entries(JSONObject reply) throws Exception {
		// The reply must hold a "quotes" array whose objects each have a "code". Every key of an
		// object, code included, is copied into its field map.
		JSONArray quotes = reply.getJSONArray("quotes");
		List<FeedEntry> entries = new ArrayList<FeedEntry>();
		for (int i = 0; i < quotes.length(); i++) {
			JSONObject quote = quotes.getJSONObject(i);
			Map<String, Object> fields = new HashMap<String, Object>();
			for (Iterator<String> keys = quote.keys(); keys.hasNext();) {
				String key = keys.next();
				fields.put(key, quote.get(key));
			}
			entries.add(new FeedEntry(quote.getString("code"), fields));
		}
		return entries;
	}

	/** Reads the whole reply of a GET request as UTF-8 text; null when it fails. */
	public static String request(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A 5 s connect limit and a 10 s read limit make a stalled server fail the call
			// instead of blocking it.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			// A non-success status makes getInputStream throw an IOException, and the method then
			// returns null.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				// The bytes are decoded only after all are read, so a multi-byte character split
				// across buffers stays whole.
				return out.toString("UTF-8");
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				// disconnect runs on every path, including the return from inside the try.
				connection.disconnect();
			}
		}
	}

	/** The lines of the reply of a GET request; null when the server can't be reached. */
	public static ArrayList<String> requestList(String url) {
		String body = request(url);
		// Splits on '\n' only, so any '\r' stays at line ends, and split drops trailing empty
		// lines.
		return body == null ? null : new ArrayList<String>(Arrays.asList(body.split("\n")));
	}
}
