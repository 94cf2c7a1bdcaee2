package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.TableHeaderUIDelegate;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * EditableTableHeader UI delegate.
 * <p/>
 * In theory, you should write classes such as SubstanceEditableTableHeaderUI for all Substance UI delegates. They are
 * usually empty with only a couple of methods to override. However, due to the compatibility issue across different
 * version of Substance, we choose not to do that because end user will have to recompile the code whenever he/she
 * switches to a different version of Substance. Please note it does required if end users choose an different LAF sush
 * as SkinLF.
 */
public class SubstanceEditableTableHeaderUI extends SubstanceSortableTableHeaderUI {

    /**
     * Swing's factory method. It returns a new instance for each header.
     */
    public static ComponentUI createUI(JComponent h) {
        return new SubstanceEditableTableHeaderUI();
    }

    /**
     * Subclasses override this to supply their own delegate. This one adds Substance grid lines
     * after the editable-header painting.
     */
    protected TableHeaderUIDelegate createDefaultDelegate() {
        return new SubstanceEditableTableHeaderUIDelegate(header, rendererPane);
    }
}
