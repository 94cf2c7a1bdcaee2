// Stub replacing JIDE's commercial com.jidesoft.grid.FilterableTreeTableModel: a FilterableTableModel over a tree table model.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class FilterableTreeTableModel<T extends Row> extends FilterableTableModel {
    public FilterableTreeTableModel(TableModel model) {
        super(model);
    }
}
