package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * AutoFilterTableHeaderUI delegate. It has a filter button on the header and a filter pop up will be displayed when
 * user click on the button.
 * <p/>
 * In theory, you should write classes such as SubstanceAutoFilterTableHeaderUI for all Substance UI delegates.
 * They are usually empty with only a couple of methods to override.
 * However, due to the compatibility issue across different version of Substance, we choose not to do that because
 * end user will have to recompile the code whenever he/she switches to a different version of Substance.
 * Please note it does required if end users choose an different LAF sush as SkinLF.
 */
public class SubstanceAutoFilterTableHeaderUI extends SubstanceEditableTableHeaderUI {

    /**
     * Swing's factory method. The component argument is not used, and every call returns a new
     * instance.
     */
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceAutoFilterTableHeaderUI();
    }

    /**
     * The auto-filter delegate runs its base painting and then draws the Substance grid lines over
     * each header cell.
     */
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceAutoFilterTableHeaderUIDelegate(header, rendererPane);
    }
}
