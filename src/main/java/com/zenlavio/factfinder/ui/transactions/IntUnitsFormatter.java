/*
 * Unit-less formatter that keeps numbers as truncated Integers and orders them by integer value.
 */
package com.zenlavio.factfinder.ui.transactions;

import com.zenlavio.util.NumberUtils;

public class IntUnitsFormatter extends NumberUnitsFormatter {
	
	public IntUnitsFormatter(Number number) {
		super(number == null ? null : Integer.valueOf(number.intValue()), null);
	}

	@Override
	public int compareTo(NumberUnitsFormatter o) {
		// Both numbers, including one held by another NumberUnitsFormatter subclass, are reduced
		// to int by getZeroIfNullInt before comparing.
		Integer first = new Integer(NumberUtils.getZeroIfNullInt(number));
		Integer other = new Integer(NumberUtils.getZeroIfNullInt(o.number));
		return first.compareTo(other);
	}
}
