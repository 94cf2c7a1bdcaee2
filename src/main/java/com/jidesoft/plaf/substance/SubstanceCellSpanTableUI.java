/*
 * Substance table UI that builds a cell-span delegate and sends all of its painting there, so
 * cells that span several rows or columns are drawn by that delegate and not by the navigable
 * table UI's own paint code.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.TableUIDelegate;
import com.jidesoft.plaf.basic.BasicCellSpanTableUIDelegate;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceCellSpanTableUI extends SubstanceNavigableTableUI {
    public static ComponentUI createUI(JComponent c) {
        return new SubstanceCellSpanTableUI();
    }

    @Override
    protected TableUIDelegate createUIDelegate() {
        return new BasicCellSpanTableUIDelegate(table, rendererPane);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ((BasicCellSpanTableUIDelegate) _delegate).paint(g, c);
    }
}
