// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicAutoFilterTableHeaderUIDelegate: header painting of the
// autofilter table header; it paints like BasicEditableTableHeaderUIDelegate.
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;

public class BasicAutoFilterTableHeaderUIDelegate extends BasicEditableTableHeaderUIDelegate {
    public BasicAutoFilterTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }
}
