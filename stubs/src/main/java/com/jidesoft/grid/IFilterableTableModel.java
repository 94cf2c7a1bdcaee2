// Stub replacing JIDE's commercial com.jidesoft.grid.IFilterableTableModel: a table model that hides rows by column filters.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;
import javax.swing.table.TableModel;

public interface IFilterableTableModel extends TableModel {
    void addFilter(int column, Filter filter);

    void removeAllFilters(int column);

    void setFiltersApplied(boolean apply);

    boolean isFiltersApplied();
}
