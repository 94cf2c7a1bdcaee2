// Stub replacing JIDE's commercial com.jidesoft.grid.HeaderStyleModel: a table model that styles its column headers.
package com.jidesoft.grid;

public interface HeaderStyleModel {
    CellStyle getHeaderStyleAt(int rowIndex, int columnIndex);

    boolean isHeaderStyleOn();
}
