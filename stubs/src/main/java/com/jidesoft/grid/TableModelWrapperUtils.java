// Stub replacing JIDE's commercial com.jidesoft.grid.TableModelWrapperUtils: maps rows, columns and models through TableModelWrapper layers.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public class TableModelWrapperUtils {
    /** The innermost model under all wrappers. */
    public static TableModel getActualTableModel(TableModel model) {
        while (model instanceof TableModelWrapper) {
            model = ((TableModelWrapper) model).getActualModel();
        }
        return model;
    }

    /** The first model in the chain (the model itself included) that is of the given class, else null. */
    public static TableModel getActualTableModel(TableModel model, Class<?> type) {
        while (model instanceof TableModelWrapper && !type.isInstance(model)) {
            model = ((TableModelWrapper) model).getActualModel();
        }
        return type.isInstance(model) ? model : null;
    }

    public static int getActualRowAt(TableModel model, int row) {
        while (model instanceof TableModelWrapper && row >= 0) {
            row = ((TableModelWrapper) model).getActualRowAt(row);
            model = ((TableModelWrapper) model).getActualModel();
        }
        return row;
    }

    /** Row of the given inner model that the outer model shows at row. */
    public static int getActualRowAt(TableModel model, int row, TableModel actualModel) {
        while (model != actualModel && model instanceof TableModelWrapper && row >= 0) {
            row = ((TableModelWrapper) model).getActualRowAt(row);
            model = ((TableModelWrapper) model).getActualModel();
        }
        return row;
    }

    /** Row of the outer model showing the innermost model's actualRow, -1 when hidden. */
    public static int getRowAt(TableModel model, int actualRow) {
        if (model instanceof TableModelWrapper) {
            int inner = getRowAt(((TableModelWrapper) model).getActualModel(), actualRow);
            return inner < 0 ? -1 : ((TableModelWrapper) model).getVisualRowAt(inner);
        }
        return actualRow;
    }

    /** Wrappers keep the column order, so columns map one to one. */
    public static int getActualColumnAt(TableModel model, int column, TableModel actualModel) {
        return column;
    }
}
