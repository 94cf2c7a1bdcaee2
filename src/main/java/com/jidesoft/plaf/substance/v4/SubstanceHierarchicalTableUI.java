package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableUIDelegate;
import com.jidesoft.plaf.basic.BasicHierarchicalTableUIDelegate;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * In theory, you should write classes such as SubstanceHierarchicalTableUI for all Substance UI delegates. They are
 * usually empty with only a couple of methods to override. However, due to the compatibility issue across different
 * version of Substance, we choose not to do that because end user will have to recompile the code whenever he/she
 * switches to a different version of Substance. Please note it does required if end users choose an different LAF sush
 * as SkinLF.
 */
public class SubstanceHierarchicalTableUI extends SubstanceCellSpanTableUI {
    public static ComponentUI createUI(JComponent c) {
        return new SubstanceHierarchicalTableUI();
    }

    @Override
    protected TableUIDelegate createUIDelegate() {
        // paintGrid and paintCell below cast _delegate to this type, so it must stay in step with
        // them.
        return new BasicHierarchicalTableUIDelegate(this.table, this.rendererPane);
    }

    /**
     * The row and column bounds are passed to the hierarchical delegate unchanged.
     */
    @Override
    protected void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax) {
        ((BasicHierarchicalTableUIDelegate) _delegate).paintGrid(g, rMin, rMax, cMin, cMax);
    }

    @Override
    protected void paintCell(Graphics g, Rectangle cellRect, int row, int column) {
        ((BasicHierarchicalTableUIDelegate) _delegate).paintCell(g, cellRect, row, column);
    }
}
