// Stub replacing JIDE's commercial com.jidesoft.grid.MultipleValuesFilter: keeps only rows whose value is one of the given values.
package com.jidesoft.grid;

import java.util.Arrays;

public class MultipleValuesFilter<T> extends AbstractTableFilter<T> {
    private final Object[] values;

    public MultipleValuesFilter(Object[] values) {
        this.values = values == null ? new Object[0] : values.clone();
    }

    public Object[] getValues() {
        return values.clone();
    }

    public boolean isValueFiltered(T value) {
        return !Arrays.asList(values).contains(value);
    }
}
