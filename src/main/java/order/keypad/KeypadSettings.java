/*
 * Static values shared by every ticket. Both start at their defaults, and nothing here saves them.
 */
package order.keypad;

/**
 * The order keypad's settings: the place in the order-type list a new ticket starts with, and
 * whether a field's text is selected when it gets the focus (else the caret goes to its end).
 */
public class KeypadSettings {

	public static int defaultOrderType = 0;
	public static boolean selectAllOnFocus = true;
}
