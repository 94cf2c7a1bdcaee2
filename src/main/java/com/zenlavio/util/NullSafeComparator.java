package com.zenlavio.util;

import java.util.Comparator;

/**
 * Wraps a comparator so that nulls sort either greater or less than all other values.
 */
public class NullSafeComparator<T> implements Comparator<T> {

  private final Comparator<T> underlying;
  private final boolean nullComparesGreater;

  public NullSafeComparator(Comparator<T> underlying, boolean nullComparesGreater) {
    this.underlying = underlying;
    this.nullComparesGreater = nullComparesGreater;
  }

  @Override
  public int compare(T a, T b) {
    // Two nulls are equal, so underlying only ever sees two non-null values. With
    // nullComparesGreater true, [null, 3, 1] sorts to [1, 3, null].
    if (a == null) {
      if (b == null) {
        return 0;
      } else {
        return nullComparesGreater ? 1 : -1;
      }
    }
    else if (b == null) {
      return nullComparesGreater ? -1 : 1;
    }
    else {
      return this.underlying.compare(a, b);
    }
  }
}
