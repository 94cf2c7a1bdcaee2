// Stub replacing JIDE's commercial com.jidesoft.grid.Row: one row of a TreeTableModel, giving a value per column.
package com.jidesoft.grid;

public interface Row {
    Object getValueAt(int column);
}
