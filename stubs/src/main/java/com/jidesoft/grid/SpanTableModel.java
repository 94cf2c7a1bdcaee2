// Stub replacing JIDE's commercial com.jidesoft.grid.SpanTableModel: a table model whose cells may span several rows or columns.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface SpanTableModel extends TableModel {
    CellSpan getCellSpanAt(int row, int column);

    boolean isCellSpanOn();

    void addSpanModelListener(SpanModelListener listener);

    void removeSpanModelListener(SpanModelListener listener);
}
