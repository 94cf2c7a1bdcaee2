// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicEditableTableHeaderUIDelegate: header painting of the
// editable table header; it paints like BasicCellStyleTableHeaderUIDelegate.
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;

public class BasicEditableTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public BasicEditableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }
}
