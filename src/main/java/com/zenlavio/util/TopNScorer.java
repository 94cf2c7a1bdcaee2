package com.zenlavio.util;

import java.util.Arrays;

/**
 * TopNScorer
 * 
 * TopNScorer is used to track the top N objects when the objects don't
 * themselves contain a score or sorting value, allowing the caller to add
 * object and score.
 * 
 */
public class TopNScorer<T> extends TopNBase<T> {
	// these should always add in order.
	private final double[] sortingValues;
	private int filteredCount = 0;

	public TopNScorer(int n) {
		super(n);
		this.sortingValues = new double[n];
		// Negative infinity marks empty slots, so any finite score fills one first.
		Arrays.fill(sortingValues, Double.NEGATIVE_INFINITY);
	}

	public void add(T t, double sortingVal) {
		// Counts every add, rejected ones included.
		++filteredCount;
		if (sortingValues[0] >= sortingVal) {
			return; // doesn't belong
		}
		// Scores stay ascending. E.g. [1,5,9] plus 6 gives insertion point 2, the others shift
		// down, and the result is [5,6,9], dropping 1.
		int i = Arrays.binarySearch(sortingValues, sortingVal);
		if (i < 0) {
			i = -i - 1;
		}

		// move the remaining elements down one
		for (int j = 0; j < (i - 1); ++j) {
			result[j] = result[j + 1];
			sortingValues[j] = sortingValues[j + 1];
		}
		result[i - 1] = t;
		sortingValues[i - 1] = sortingVal;
	}

	public int getFilteredCount() {
		return this.filteredCount;
	}
}
