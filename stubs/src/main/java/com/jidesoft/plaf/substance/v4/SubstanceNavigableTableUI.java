// Stub replacing JIDE's commercial com.jidesoft.plaf.substance.v4.SubstanceNavigableTableUI (JIDE Grids' Substance support, not in the first
// commit): a BasicTableUI that paints through paintGrid/paintCell, or through the TableUIDelegate made by
// createUIDelegate.
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableUIDelegate;
import com.jidesoft.plaf.basic.BasicCellSpanTableUIDelegate;
import java.awt.Graphics;
import java.awt.Rectangle;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

public class SubstanceNavigableTableUI extends BasicTableUI {
    protected TableUIDelegate _delegate;
    private BasicCellSpanTableUIDelegate _basic;

    public static ComponentUI createUI(JComponent c) {
        return new SubstanceNavigableTableUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        _basic = new BasicCellSpanTableUIDelegate(table, rendererPane) {
            @Override
            public void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
                SubstanceNavigableTableUI.this.paintGrid(g, rMin, rMax, cMin, cMax);
            }

            @Override
            public void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
                SubstanceNavigableTableUI.this.paintCell(g, cellRect, row, column);
            }
        };
        _delegate = createUIDelegate();
    }

    @Override
    public void uninstallUI(JComponent c) {
        _delegate = null;
        super.uninstallUI(c);
    }

    protected TableUIDelegate createUIDelegate() {
        return null;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        _basic.paint(g, c);
    }

    protected void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        new BasicCellSpanTableUIDelegate(table, rendererPane).paintGrid(g, rMin, rMax, cMin, cMax);
    }

    protected void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        new BasicCellSpanTableUIDelegate(table, rendererPane).paintCell(g, cellRect, row, column);
    }
}
