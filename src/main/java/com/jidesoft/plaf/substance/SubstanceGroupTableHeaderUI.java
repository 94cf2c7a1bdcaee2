/*
 * Substance header UI for grouped headers: it inherits the auto-filter header behaviour and only
 * replaces the delegate with the grouping Substance one.
 */
package com.jidesoft.plaf.substance;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceGroupTableHeaderUI extends SubstanceAutoFilterTableHeaderUI {
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceGroupTableHeaderUI();
    }

    @Override
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceGroupTableHeaderUIDelegate(header, rendererPane);
    }
}
