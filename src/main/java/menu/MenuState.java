/*
 * Set before a menu change; the next screen reads subPage from it.
 */
package menu;

/**
 * The page to open within the next menu's screen.
 */
public class MenuState {

	public static int subPage;
}
