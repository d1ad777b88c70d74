package s1;

/**
 * The user's settings.
 */
public class AppSettings {

	/** Quote refresh: "0" by the refresh icon, "1" pushed, "2" every 3 s, "3" every 5 s. */
	public static String refreshMode = "1";
	/** "1" adds a code through the portfolio popup, else through the add-to-watch-list dialog. */
	public static String portfolioMode = "0";
	/** The order tickets' buttons: "0" puts plus right of a field and minus left, else the other way. */
	public static String layoutMode = "0";
}
