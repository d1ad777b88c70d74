/*
 * Static helpers the tickets share: tick-table price checks and stepping, lot-based quantity
 * stepping, US-locale number parsing and formatting, date reformatting, stock codes turned into
 * quote-server symbols, parsing of map-shaped text replies, and a check against the account's own
 * outstanding orders. The price rules all start from bands(spreadType), whose first row holds band
 * bounds and whose second holds ticks. tick finds the band, and the checks and steps divide by
 * that tick with small tolerances against floating-point error. Several helpers read shared static
 * state in AppData, AppConstants and TradeService.
 */
package com.telvezo.util;

import android.content.Context;
import android.widget.TextView;

import com.telvezo.nstd.msg.Order;
import com.telvezo.ssplus.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import base.BaseFragment;
import common.AppConstants;
import data.AppData;
import trade.TradeService;

/**
 * The tickets' shared rules and formats: price ticks by spread type, lots, number and date texts,
 * stock keys and the account field.
 */
public class Util {

	/** The HK popup ticket made last; quote screens hand it their prices. */
	public static BaseFragment currentTicket;
	/** The A-share popup ticket made last. */
	public static BaseFragment chinaTicket;

	/**
	 * Tick tables by spread type (the stock table's spread column): the upper bound of each price
	 * band (a band holds the prices above the bound before it, up to its own) and its tick.
	 * 1: Hong Kong stocks; 3: A-shares; 4: US stocks; any other: 0.01 throughout.
	 */
	private static final double[][] HK_BANDS = {
			{ 0.25, 0.5, 10, 20, 100, 200, 500, 1000, 2000, 5000, 9995 },
			{ 0.001, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5 } };
	private static final double[][] US_BANDS = { { 1, 99999 }, { 0.0001, 0.01 } };
	private static final double[][] FLAT_BANDS = { { 99999 }, { 0.01 } };

	private static double[][] bands(int spreadType) {
		// Spread type 3, like every type other than 1 and 4, uses FLAT_BANDS here.
		return spreadType == 1 ? HK_BANDS : spreadType == 4 ? US_BANDS : FLAT_BANDS;
	}

	/** The lowest price of the spread type: one tick, 0.01 for HK. */
	private static double minPrice(int spreadType) {
		return spreadType == 1 ? 0.01 : bands(spreadType)[1][0];
	}

	/** The tick above price (up) or below it; at a band's bound the ticks differ. */
	private static double tick(int spreadType, double price, boolean up) {
		double[][] b = bands(spreadType);
		for (int i = 0; i < b[0].length; i++) {
			// Going up, a price exactly on a bound belongs to the next band; going down, it
			// belongs to its own band. E.g. HK at 0.5: up finds 0.5 < 0.5 - 1e-9 false, moves on
			// to bound 10 and gives tick 0.01. Down finds 0.5 <= 0.5 + 1e-9 true and gives 0.005.
			if (up ? price < b[0][i] - 1e-9 : price <= b[0][i] + 1e-9) {
				return b[1][i];
			}
		}
		// Prices above the last bound use the last tick.
		return b[1][b[1].length - 1];
	}

	private static double round(double price) {
		// Rounding to four decimals clears products such as 3 * 0.1 = 0.30000000000000004.
		return Math.round(price * 10000) / 10000.0;
	}

	/** Whether price is at least the lowest price and on its band's tick. */
	public static boolean isValidPrice(int spreadType, double price) {
		double[][] b = bands(spreadType);
		// Prices below the lowest price or above the last bound fail before the tick check.
		if (price < minPrice(spreadType) - 1e-9 || price > b[0][b[0].length - 1] + 1e-9) {
			return false;
		}
		// The downward tick checks a bound against its own band. E.g. HK 10.0 / 0.01 = 1000 steps,
		// valid. 10.005 falls in the next band: 10.005 / 0.02 = 500.25, invalid.
		double steps = price / tick(spreadType, price, false);
		return Math.abs(steps - Math.round(steps)) < 1e-6;
	}

	/** The next valid price above price (the highest price stays). */
	public static double stepPriceUp(int spreadType, double price) {
		double[][] b = bands(spreadType);
		if (price < minPrice(spreadType)) {
			return minPrice(spreadType);
		}
		double t = tick(spreadType, price, true);
		// Floors to the tick grid, adds one tick and caps at the last bound. E.g. HK 9.99:
		// floor(999) + 1 = 1000 ticks of 0.01 gives 10.0. At 10.0 the up tick is 0.02, and 501 *
		// 0.02 gives 10.02. An off-grid 10.015 also goes to 10.02.
		return Math.min(round((Math.floor(price / t + 1e-6) + 1) * t), b[0][b[0].length - 1]);
	}

	/** The next valid price below price; at the lowest price, price itself. */
	public static double stepPriceDown(int spreadType, double price) {
		double t = tick(spreadType, price, false);
		// Ceils to the grid and drops one tick. E.g. HK 10.0 gives 999 * 0.01 = 9.99. An off-grid
		// 10.015 uses tick 0.02: ceil(500.75) - 1 = 500, which gives 10.0.
		double lower = round((Math.ceil(price / t - 1e-6) - 1) * t);
		return lower < minPrice(spreadType) - 1e-9 ? price : lower;
	}

	/** One tick down, as the global ticket's pick list walks it: 0 below the lowest price. */
	public static double prevSpreadPrice(int spreadType, double price) {
		double lower = stepPriceDown(spreadType, price);
		// The exact comparison works because, at the floor, stepPriceDown hands back the same
		// double it was given.
		return lower == price ? 0 : lower;
	}

	/** Whether qty is above 0 and whole lots (any positive qty when the lot is unknown). */
	public static boolean isValidQty(int qty, int lotSize) {
		// E.g. with lot 500, 1000 passes and 1200 fails. Zero or a negative quantity always fails.
		return qty > 0 && (lotSize <= 0 || qty % lotSize == 0);
	}

	/** The next whole-lot quantity above qty: one lot from 0. */
	public static int stepQtyUp(int qty, int lotSize) {
		int lot = Math.max(lotSize, 1);
		// Integer division floors, so 1200 with lot 500 gives (2 + 1) * 500 = 1500. A lot of 0 or
		// less counts as 1.
		return (qty / lot + 1) * lot;
	}

	/** The next whole-lot quantity below qty; 0 at one lot or less. */
	public static int stepQtyDown(int qty, int lotSize) {
		int lot = Math.max(lotSize, 1);
		// An on-lot quantity drops a full lot and an off-lot one drops to the lot below. With lot
		// 500: 1500 gives 1000, 1200 gives 1000, 300 gives 0.
		return Math.max(qty % lot == 0 ? qty - lot : qty - qty % lot, 0);
	}

	private static DecimalFormat format(String pattern) {
		// US symbols keep '.' for decimals and ',' for grouping whatever the device locale, which
		// matches parse.
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	/** A price as the fields show it: two decimals, a third where the tick needs it. */
	public static String formatPrice(double price) {
		// Below 1, up to four decimals show (0.0001 gives "0.0001"); otherwise up to three, with
		// two always shown (12.3 gives "12.30").
		return format(price < 1 ? "0.00##" : "0.00#").format(price);
	}

	/** A number typed in a field, grouping commas allowed; ParseException when it is not one. */
	private static Number parse(String text) throws ParseException {
		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getNumberInstance(Locale.US).parse(text.trim(), position);
		// A partial parse fails: "12a" stops at index 2 and throws instead of being read as 12.
		// "1,234" parses as 1234.
		if (number == null || position.getIndex() != text.trim().length()) {
			throw new ParseException(text, position.getIndex());
		}
		return number;
	}

	public static double parsePrice(String text) throws ParseException {
		return parse(text).doubleValue();
	}

	public static int parseQty(String text) throws ParseException {
		// intValue drops decimals, so "1.5" gives 1.
		return parse(text).intValue();
	}

	/** A whole number with grouping commas: 9999 gives "9,999". */
	public static String formatQty(int qty) {
		return formatLong(qty);
	}

	public static String formatLong(long value) {
		return format("#,##0").format(value);
	}

	public static String formatShares(double shares) {
		// Fractional shares are floored, so 10.9 shows as 10.
		return format("#,##0").format(Math.floor(shares));
	}

	/** An amount of money with grouping and two decimals. */
	public static String formatMoney(double amount) {
		return format("#,##0.00").format(amount);
	}

	public static String formatAmount(double amount) {
		return formatMoney(amount);
	}

	/** A currency as the tickets show it and the settlement list holds it: its plain code ("USD"). */
	public static String formatCurrency(String currency) {
		return currency == null ? "" : currency.trim();
	}

	/** A good-till date yyyyMMdd as the ticket's date list shows it (yyyy-MM-dd). */
	public static String formatGoodTillDate(String date) {
		try {
			// Text that doesn't parse as yyyyMMdd is returned unchanged.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into the month and year, and a negative count goes back.
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isEmpty(String text) {
		return isBlank(text);
	}

	/** The name of an exchange code (string exchange_CODE), else the code. */
	public static String exchangeName(String exchange, Context context) {
		// getIdentifier returns 0 when there is no string resource of that name, and the code
		// itself is shown then.
		int id = context.getResources().getIdentifier("exchange_" + exchange, "string", context.getPackageName());
		return id == 0 ? exchange : context.getString(id);
	}

	/** The quote server's code of a stock on an exchange: an HK code without leading zeros. */
	public static String makeSecId(String exchange, String code) {
		return toStockCode(code);
	}

	/** The quote server's code of an order's or holding's security id ("00700" gives "700"). */
	public static String toStockCode(String secId) {
		// Only all-digit codes lose their leading zeros. Codes with letters or dots pass through
		// unchanged.
		return secId.matches("\\d+") ? String.valueOf(Long.parseLong(secId)) : secId;
	}

	/**
	 * The quote server's code of a stock on an exchange: the exchange's prefix (or, without one,
	 * the exchange) before the code, unless the code has it already. "600000" on ASHG gives
	 * "SH.600000", "00700" on HKG "700".
	 */
	public static String toSymbol(String exchange, String code) {
		String prefix = AppConstants.exchangePrefixes.get(exchange);
		String stock = toStockCode(code);
		prefix = prefix == null ? exchange : prefix;
		// The startsWith check stops a double prefix, so "SH.600000" on ASHG stays as it is. HKG's
		// empty prefix always matches, so HK codes come back bare.
		return stock.startsWith(prefix) ? stock : prefix + stock;
	}

	public static String toAShareSymbol(String code) {
		return toSymbol("ASHG", code);
	}

	/** Whether a text reply is a map, written as {key=value, key=value}. */
	public static boolean looksLikeMap(String reply) {
		return reply.startsWith("{") && reply.endsWith("}");
	}

	public static Map<String, String> parseMap(String reply) {
		Map<String, String> map = new HashMap<String, String>();
		// Drops the outer braces and splits on commas. Pairs with no '=' after their first
		// character are skipped, and a repeated key keeps its last value.
		for (String pair : reply.substring(1, reply.length() - 1).split(",\\s*")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return map;
	}

	/** A plain text reply "code" or "code|refNo". */
	public static String[] splitReturnCodes(String reply) {
		// split takes a regex, hence the escaped bar. "0|123" gives ["0", "123"].
		return reply.split("\\|");
	}

	public static String trimErrorText(String text) {
		return text.trim();
	}

	/** A server's error text with its escaped line breaks as lines. */
	public static String formatErrorText(String text) {
		// Replaces the two characters backslash and n, not an existing newline.
		return text.replace("\\n", "\n");
	}

	/** Text sizes are given in sp, which the TextView scales by the user's font setting. */
	public static float scaledTextSize(Context context, int sp) {
		return sp;
	}

	public static int dpToPx(Context context, int dp) {
		// E.g. density 2.0 turns 16 dp into 32 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Shows the account orders go to: the one chosen, else the default one. */
	public static void prepareAccountField(TextView view) {
		view.setText(AppData.selectedAccount != null ? AppData.selectedAccount : AppData.defaultAccount);
	}

	/** Whether the client trades the market ("HKG", "ASHG" or another exchange). */
	public static boolean isMarketEnabled(String market) {
		// HKG is always enabled. ASHG follows aShareEnabled, and every other market follows
		// globalEnabled.
		return market.equals("HKG") || (market.equals("ASHG") ? AppData.aShareEnabled : AppData.globalEnabled);
	}

	/**
	 * Whether the order would trade with the account's own outstanding (queued or waiting) order of
	 * the same stock on the other side: a buy at or above its price, a sell at or below it; an
	 * order without a price (0: auction or market) meets any.
	 */
	public static boolean isDirectTrade(String exchange, String side, String code, double price, String account,
			String orderType) {
		// Scans every order TradeService holds. Only orders with the same account, exchange and
		// stock, on the opposite side and in status Q or W count. Codes are compared after
		// toStockCode, so "00700" matches "700".
		for (Order order : TradeService.getOrders()) {
			if (order.getAccId().equals(account) && order.getExchangeId().equals(exchange)
					&& toStockCode(order.getSecId()).equals(toStockCode(code)) && !order.getOrderSide().equals(side)
					&& (order.getStatus().equalsIgnoreCase("Q") || order.getStatus().equalsIgnoreCase("W"))) {
				// A resting order with an empty price counts as 0 and so meets any order.
				double other = order.getPrice().equals("") ? 0 : Double.parseDouble(order.getPrice());
				// E.g. a buy at 10.0 against a resting sell at 9.9 matches, since 10.0 >= 9.9. A
				// buy at 9.8 does not.
				if (price == 0 || other == 0 || (side.equals("B") ? price >= other : price <= other)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The account field looks like the ticket's other fields, a box to tap. */
	public static void applyAccountStyle(TextView view) {
		view.setBackgroundResource(R.drawable.edittext_bg);
	}

	// The order book's names and rules.

	public static boolean isEmpty(Object value) {
		// Only null counts here. An argument typed as String picks isEmpty(String) instead, which
		// also treats blank text as empty.
		return value == null;
	}

	/** The server's order time yyyyMMddHHmmss as yyyy-MM-dd HH:mm:ss; another text as it is. */
	public static String formatDateTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time));
		} catch (ParseException e) {
			return time;
		}
	}

	/** The colour of an exchange's badge and filter cell. */
	public static int getExchangeColor(String exchange, Context context) {
		int id = exchange.equals("HKG") ? R.color.exchange_HKG : exchange.equals("ASHG") ? R.color.exchange_ASHG : R.color.exchange_other;
		return context.getResources().getColor(id);
	}

	/** The entries of the list under key in a map reply: {key=[{a=1, b=2}, {a=3, b=4}]}. */
	public static ArrayList<HashMap<String, String>> parseMessageList(String reply, String key) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// The list runs from "key=[" to the first ']' after it.
		int start = reply.indexOf(key + "=[");
		if (start < 0) return list;
		String items = reply.substring(start + key.length() + 2, reply.indexOf(']', start));
		// Entries are split where a '}' is followed by a comma. Each drops any trailing '}' and
		// gets exactly one back, so parseMap always sees "{a=1, b=2}".
		for (String item : items.split("\\}\\s*,\\s*")) {
			if (item.trim().length() > 0) {
				list.add(new HashMap<String, String>(parseMap(item.trim().replaceAll("\\}$", "") + "}")));
			}
		}
		return list;
	}
}
