// Stub replacing JIDE's commercial com.jidesoft.grid.ContextSensitiveTableModel: a table model telling per cell which
// editor, converter and class to use.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import javax.swing.table.TableModel;

public interface ContextSensitiveTableModel extends TableModel {
    ConverterContext getConverterContextAt(int row, int column);

    EditorContext getEditorContextAt(int row, int column);

    Class<?> getCellClassAt(int row, int column);
}
