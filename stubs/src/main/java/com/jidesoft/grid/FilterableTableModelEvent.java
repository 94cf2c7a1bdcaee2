// Stub replacing JIDE's commercial com.jidesoft.grid.FilterableTableModelEvent: tells that the filters of a column changed.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;
import java.util.EventObject;

public class FilterableTableModelEvent extends EventObject {
    private final int column;
    private final Filter filter;

    public FilterableTableModelEvent(Object source, int column, Filter filter) {
        super(source);
        this.column = column;
        this.filter = filter;
    }

    public int getColumn() {
        return column;
    }

    public Filter getFilter() {
        return filter;
    }
}
