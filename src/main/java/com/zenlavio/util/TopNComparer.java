package com.zenlavio.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * TopNComparer
 * 
 * TopNComparer is used to track the top N objects, where the sorting values are
 * within the objects themselves and the sort order specified using compare().
 * If the scores/sort values are independent of the objects, see TopNScorer
 * 
 */
public class TopNComparer<T> extends TopNBase<T> {
	private final Comparator<T> cmp;

	public TopNComparer(int n, Comparator<T> cmp) {
		super(n);
		this.cmp = cmp;
	}

	public void add(T t) {
		// result[0] is the lowest kept. The comparator must accept null, because empty slots are
		// null, and an item equal to the lowest is dropped.
		if (cmp.compare(t, result[0]) <= 0) {
			return; // doesn't belong
		}
		// Insertion point i. Items below it shift down one, dropping result[0]. E.g. [a,b,c] with
		// b<t<c gives i=2 and [b,t,c].
		int i = Arrays.binarySearch(result, t, cmp);
		if (i < 0) {
			i = -i - 1;
		}
		for (int j = 0; j < (i - 1); ++j) {
			result[j] = result[j + 1];
		}
		result[i - 1] = t;
	}
}
