// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicGroupTableHeaderUIDelegate: header painting of the
// group table header; it paints like BasicAutoFilterTableHeaderUIDelegate.
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;

public class BasicGroupTableHeaderUIDelegate extends BasicAutoFilterTableHeaderUIDelegate {
    public BasicGroupTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }
}
