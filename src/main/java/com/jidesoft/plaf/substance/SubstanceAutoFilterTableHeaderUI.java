/*
 * Substance header UI that keeps the editable header behaviour it extends and only swaps in the
 * auto-filter paint delegate; createUI returns a new instance for each header.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceAutoFilterTableHeaderUI extends SubstanceEditableTableHeaderUI {
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceAutoFilterTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceAutoFilterTableHeaderUIDelegate(header, rendererPane);
    }
}
