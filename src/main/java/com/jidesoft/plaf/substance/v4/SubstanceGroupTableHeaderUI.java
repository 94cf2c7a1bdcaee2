package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * In theory, you should write classes such as SubstanceGroupTableHeaderUI for all Substance UI delegates. They are
 * usually empty with only a couple of methods to override. However, due to the compatibility issue across different
 * version of Substance, we choose not to do that because end user will have to recompile the code whenever he/she
 * switches to a different version of Substance. Please note it does required if end users choose an different LAF sush
 * as SkinLF.
 */
public class SubstanceGroupTableHeaderUI extends SubstanceAutoFilterTableHeaderUI {

    /**
     * Swing's factory method. It returns a new instance for each header.
     */
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceGroupTableHeaderUI();
    }

    /**
     * Replaces the auto-filter delegate with the group header delegate, which still draws
     * Substance grid lines after its base painting.
     */
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceGroupTableHeaderUIDelegate(header, rendererPane);
    }
}
