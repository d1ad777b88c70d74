/*
 * A shared static slot, set before switching menus and read by the next screen.
 */
package menu;

/**
 * The code that the next menu's screen is opened on.
 */
public class QuoteSelection {

	public static String code;
}
