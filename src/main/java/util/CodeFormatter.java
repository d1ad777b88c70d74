package util;

/**
 * The display form of stock codes.
 */
public class CodeFormatter {

	/** A Hong Kong code as five digits ("700" gives "00700"); other codes as they are. */
	public static String format(String code) {
		return code.matches("\\d{1,5}") ? String.format("%05d", Integer.parseInt(code)) : code;
	}
}
