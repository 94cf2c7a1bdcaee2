// Stub replacing JIDE's commercial com.jidesoft.filter.Filter (JIDE Grids, not served by any registry): a value filter.
package com.jidesoft.filter;

public interface Filter<T> {
    /** True when the value is to be hidden. */
    boolean isValueFiltered(T value);
}
