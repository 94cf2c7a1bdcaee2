// Stub replacing JIDE's commercial com.jidesoft.grid.SortListener: hears a sortable model resort.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener {
    void sortChanging(SortEvent event);

    void sortChanged(SortEvent event);
}
