// Stub replacing JIDE's commercial com.jidesoft.grid.SortEvent: tells that a sortable model changed its sort order.
package com.jidesoft.grid;

import java.util.EventObject;

public class SortEvent extends EventObject {
    private final int column;
    private final boolean ascending;

    public SortEvent(Object source, int column, boolean ascending) {
        super(source);
        this.column = column;
        this.ascending = ascending;
    }

    public int getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
