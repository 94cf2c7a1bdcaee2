// Stub replacing JIDE's commercial com.jidesoft.grid.SpanModelEvent: tells that the cell spans of a SpanTableModel changed.
package com.jidesoft.grid;

import java.util.EventObject;

public class SpanModelEvent extends EventObject {
    private final CellSpan _span;
    private final int _type;

    public SpanModelEvent(Object source) {
        this(source, null, 0);
    }

    /** type: 1 added, -1 removed, 0 changed. */
    public SpanModelEvent(Object source, CellSpan span, int type) {
        super(source);
        _span = span;
        _type = type;
    }

    public CellSpan getCellSpan() {
        return _span;
    }

    public int getType() {
        return _type;
    }
}
