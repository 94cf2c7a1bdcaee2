package com.zenlavio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * TopNBase
 * 
 * A base class which maintains a smallish array of objects, for printing out
 * the top 5 or whatnot.
 * 
 */
public class TopNBase<T> {
	protected final int n;
	protected final T[] result;

	@SuppressWarnings("unchecked")
	public TopNBase(int n) {
		this.n = n;
		// Kept ascending, with the best at index n-1. Slots fill from the high end, so empty slots
		// are nulls at the low end.
		this.result = (T[]) new Object[n];
	}

	public List<T> getResult() {
		List<T> retVal = new ArrayList<T>(n);
		// results from highest to lowest
		for (int i = n - 1; i >= 0; --i) {
			if (result[i] == null) {
				break; // done
			}
			retVal.add(retVal.size(), result[i]);
		}
		return retVal;
	}
}
