/*
 * Rejects any edit that would leave the field's text outside the pattern built from the two
 * limits.
 */
package order.keypad;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a field hold only a decimal number of at most the given integer digits and decimals.
 */
public class DecimalInputFilter implements InputFilter {

	private final String pattern;

	public DecimalInputFilter(int integerDigits, int decimals) {
		pattern = "\\d{0," + integerDigits + "}(\\.\\d{0," + decimals + "})?";
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Builds the text as it would read after the edit. With 5 digits and 2 decimals, "123.45"
		// passes while "123456" and "1.234" fail. "" and "12." also pass, so the user can delete
		// everything and keep typing; a rejected edit leaves the field unchanged.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
		return result.matches(pattern) ? null : dest.subSequence(dstart, dend);
	}
}
