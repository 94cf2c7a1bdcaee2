// Stub replacing JIDE's commercial com.jidesoft.grid.SpanModelListener: hears span changes of a SpanTableModel.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SpanModelListener extends EventListener {
    void spanChanged(SpanModelEvent event);
}
