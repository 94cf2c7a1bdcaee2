package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableUIDelegate;
import com.jidesoft.plaf.basic.BasicCellSpanTableUIDelegate;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * CellSpanTable UI delegate.
 * <p/>
 * In theory, you should write classes such as SubstanceCellSpanTableUI for all Substance UI delegates. They are usually
 * empty with only a couple of methods to override. However, due to the compatibility issue across different version of
 * Substance, we choose not to do that because end user will have to recompile the code whenever he/she switches to a
 * different version of Substance. Please note it does required if end users choose an different LAF sush as SkinLF.
 */
public class SubstanceCellSpanTableUI extends SubstanceNavigableTableUI {
    /**
     * Swing's factory method. Each table gets its own instance because the delegate is bound to
     * this UI's table and renderer pane.
     */
    public static ComponentUI createUI(JComponent c) {
        return new SubstanceCellSpanTableUI();
    }

    @Override
    protected TableUIDelegate createUIDelegate() {
        // paint casts _delegate to BasicCellSpanTableUIDelegate, so an override must return that
        // type or also override paint.
        return new BasicCellSpanTableUIDelegate(this.table, this.rendererPane);
    }

    /**
     * All painting goes to the span-aware delegate, which replaces the superclass table painting
     * entirely.
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        ((BasicCellSpanTableUIDelegate) _delegate).paint(g, c);
    }
}
