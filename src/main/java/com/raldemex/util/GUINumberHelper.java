package com.raldemex.util;

import java.math.BigDecimal;

/**
 * Formats numbers for display in the GUI.
 */
public class GUINumberHelper {
	private GUINumberHelper() {
	}

	/**
	 * Plain decimal text without an exponent and without trailing zeros, so 2.5 gives "2.5" and
	 * 3.0 gives "3". NaN and infinities give Double.toString's text; null gives "".
	 */
	public static String formatNumber(Double value) {
		if (value == null)
			return "";
		if (value.isNaN() || value.isInfinite())
			return value.toString();
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 0.1 gives "0.1"
		// rather than its binary expansion, and 1e20 gives the digits in full.
		return BigDecimal.valueOf(value.doubleValue()).stripTrailingZeros().toPlainString();
	}
}
