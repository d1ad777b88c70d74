/*
 * Pads all-digit codes with leading zeros to a market's width and passes other codes through;
 * every alias ends in pad.
 */
package util;

/**
 * Display forms of stock codes: a Hong Kong code has five digits ("700" shows "00700"), an
 * A-share code six.
 */
public class CodeFormatter {

	/** A number code padded to five digits; any other code as it is. */
	public static String format(String code) {
		return pad(code, 5);
	}

	public static String formatCode(String code) {
		return format(code);
	}

	public static String formatHkCode(String code) {
		return format(code);
	}

	/** An A-share code without its market prefix, padded to six digits. */
	public static String formatAShareCode(String code) {
		return pad(code, 6);
	}

	public static String formatAShare(String code) {
		return formatAShareCode(code);
	}

	private static String pad(String code, int digits) {
		// Only 1 to digits digits are padded; an empty, longer or prefixed code such as
		// "SH.600000" comes back unchanged.
		if (!code.matches("\\d{1," + digits + "}")) {
			return code;
		}
		// Example: "700" with 5 takes "00", giving "00700"; "1" with 6 takes all five zeros,
		// giving "000001".
		return "00000".substring(0, digits - code.length()) + code;
	}
}
