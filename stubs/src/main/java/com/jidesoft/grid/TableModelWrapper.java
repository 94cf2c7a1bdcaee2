// Stub replacing JIDE's commercial com.jidesoft.grid.TableModelWrapper: a table model layered over another one with its own row order.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {
    TableModel getActualModel();

    /** Row of the inner model shown at this row, -1 when none. */
    int getActualRowAt(int row);

    /** Row of this model that shows the inner model's row, -1 when hidden. */
    int getVisualRowAt(int actualRow);
}
