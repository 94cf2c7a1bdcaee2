// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicHierarchicalTableUIDelegate: paints a hierarchical
// table like a cell span table; the child components of expanded rows paint themselves.
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.JTable;

public class BasicHierarchicalTableUIDelegate extends BasicCellSpanTableUIDelegate {
    public BasicHierarchicalTableUIDelegate(JTable table, CellRendererPane rendererPane) {
        super(table, rendererPane);
    }
}
