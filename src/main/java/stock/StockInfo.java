/*
 * Builds a stock's trading data from one feed entry in its constructor and afterwards only hands
 * values out. Each field is read by its id and turned to text, and a missing field reads as "".
 * MQS.pickLocalized chooses the name among the three name fields. Several getters are aliases that
 * return the same field.
 */
package stock;

import com.etnet.global.MQS;

import java.util.Map;

import feed.FeedEntry;

/**
 * A stock's trading data as the quote server gives it: the code it is known by there ("700",
 * "SH.600000", "AAPL"), name, currency, lot size, spread type (the tick table, see
 * Util.tick), exchange and nominal price. Cached by data.AppData.findStock.
 */
public class StockInfo {

	private final String code, name, currency, lotSize, spreadType, exchange;
	private final double nominalPrice;

	public StockInfo(FeedEntry entry) {
		Map<String, Object> fields = entry.getFields();
		code = entry.getCode();
		name = MQS.pickLocalized(fields.get("2"), fields.get("3"), fields.get("4"));
		currency = text(fields, "26");
		lotSize = text(fields, "25");
		spreadType = text(fields, "27");
		exchange = text(fields, "28");
		// A missing or non-numeric nominal becomes 0. For example, an absent field "34" gives "",
		// which Double.parseDouble rejects.
		double price;
		try {
			price = Double.parseDouble(text(fields, "34"));
		} catch (NumberFormatException e) {
			price = 0;
		}
		nominalPrice = price;
	}

	private static String text(Map<String, Object> fields, String id) {
		Object value = fields.get(id);
		// Keeps the getters free of null: a field the entry lacks reads as "", never as null.
		return value == null ? "" : value.toString();
	}

	public String getStockCode() {
		return code;
	}

	public String getCode() {
		return code;
	}

	public String getFullCode() {
		return code;
	}

	public String getStockName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getCurrency() {
		return currency;
	}

	/** The lot size as numeric text. */
	public String getLotSize() {
		return lotSize;
	}

	public String getLotSizeText() {
		return lotSize;
	}

	/** The spread type as numeric text. */
	public String getSpreadType() {
		return spreadType;
	}

	public String getSpreadTableCode() {
		return spreadType;
	}

	public String getTickRule() {
		return spreadType;
	}

	/** The exchange: SEHK, SSE, SZSE, NASDAQ, NYSE ... */
	public String getExchange() {
		return exchange;
	}

	public double getNominalPrice() {
		return nominalPrice;
	}
}
