/*
 * Substance header UI for editable headers: it keeps the sortable header behaviour it extends and
 * only replaces the delegate with the editable Substance one.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceEditableTableHeaderUI extends SubstanceSortableTableHeaderUI {
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceEditableTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceEditableTableHeaderUIDelegate(header, rendererPane);
    }
}
