package com.zenlavio.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * StringAsIntComparator is used to treat a string as integer when sorting using
 * collections
 * 
 *
 */

public class StringAsIntComparator implements Comparator, Serializable {

	public int compare(Object o1, Object o2) {
		// Text that is not an int, or is out of range, throws NumberFormatException. A null throws
		// NullPointerException.
		int i1 = Integer.parseInt(o1.toString());
		int i2 = Integer.parseInt(o2.toString());

		// Explicit comparison avoids the overflow that i1 - i2 could hit.
		if (i1 < i2) {
			return -1;
		} else if (i1 > i2) {
			return 1;
		} else {
			return 0;
		}
	}
}
