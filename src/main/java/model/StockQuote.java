/*
 * Holds the displayed quote of one code as text. The code is fixed at construction, and every
 * other field starts as "", so an unfilled row shows blanks. The setters change one field each,
 * with no checks, and the getters return the values unchanged.
 */
package model;

/**
 * The quote of one code as a list row shows it.
 */
public class StockQuote {

	private final String code;
	private String market = "";
	private String name = "";
	private String nominal = "";
	private String change = "";
	private String changePercent = "";
	private String status = "";

	public StockQuote(String code) {
		this.code = code;
	}

	public String getCode() { return code; }
	public String getMarket() { return market; }
	public String getName() { return name; }
	public String getNominal() { return nominal; }
	public String getChange() { return change; }
	public String getChangePercent() { return changePercent; }
	public String getStatus() { return status; }

	public void setMarket(String market) { this.market = market; }
	public void setName(String name) { this.name = name; }
	public void setNominal(String nominal) { this.nominal = nominal; }
	public void setChange(String change) { this.change = change; }
	public void setChangePercent(String changePercent) { this.changePercent = changePercent; }
	public void setStatus(String status) { this.status = status; }
}
