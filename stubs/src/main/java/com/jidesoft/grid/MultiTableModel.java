// Stub replacing JIDE's commercial com.jidesoft.grid.MultiTableModel: a model whose columns are split between the header, main and footer tables of a TableScrollPane.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface MultiTableModel extends TableModel {
    int REGULAR_COLUMN = 0;
    int HEADER_COLUMN = 1;
    int FOOTER_COLUMN = 2;

    int getColumnType(int column);

    int getTableIndex(int column);
}
