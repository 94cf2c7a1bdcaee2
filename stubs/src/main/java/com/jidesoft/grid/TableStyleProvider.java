// Stub replacing JIDE's commercial com.jidesoft.grid.TableStyleProvider: gives the style of a cell at a view row and column of a table.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableStyleProvider {
    CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex);
}
