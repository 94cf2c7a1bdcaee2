// Stub replacing JIDE's commercial com.jidesoft.grid.CellStyleProvider: gives the style of a cell of a table model.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface CellStyleProvider {
    CellStyle getCellStyleAt(TableModel model, int rowIndex, int columnIndex);
}
