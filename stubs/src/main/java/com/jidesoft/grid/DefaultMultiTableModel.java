// Stub replacing JIDE's commercial com.jidesoft.grid.DefaultMultiTableModel: a DefaultTableModel whose columns are all regular columns.
package com.jidesoft.grid;

import javax.swing.table.DefaultTableModel;

public class DefaultMultiTableModel extends DefaultTableModel implements MultiTableModel {
    public int getColumnType(int column) {
        return REGULAR_COLUMN;
    }

    public int getTableIndex(int column) {
        return 0;
    }
}
