// Stub replacing JIDE's commercial com.jidesoft.grid.AbstractTableFilter: base of column filters added to a FilterableTableModel.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

public abstract class AbstractTableFilter<T> implements Filter<T> {
}
