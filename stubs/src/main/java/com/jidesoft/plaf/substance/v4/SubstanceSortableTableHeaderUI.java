// Stub replacing JIDE's commercial com.jidesoft.plaf.substance.v4.SubstanceSortableTableHeaderUI (JIDE Grids' Substance support, not in the
// first commit): a BasicTableHeaderUI that paints through the TableHeaderUIDelegate made by createDefaultDelegate.
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableHeaderUIDelegate;
import com.jidesoft.plaf.basic.BasicCellStyleTableHeaderUIDelegate;
import java.awt.Graphics;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

public class SubstanceSortableTableHeaderUI extends BasicTableHeaderUI {
    protected TableHeaderUIDelegate _delegate;

    public static ComponentUI createUI(JComponent h) {
        return new SubstanceSortableTableHeaderUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        _delegate = createDefaultDelegate();
    }

    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new BasicCellStyleTableHeaderUIDelegate(header, rendererPane);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        if (_delegate != null) {
            _delegate.paint(g, c);
        } else {
            super.paint(g, c);
        }
    }
}
