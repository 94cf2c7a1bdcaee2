/*
 * Gives each JIDE button its own Basic-derived UI instance and keeps a reference to that button.
 */
package com.jidesoft.plaf.substance.v4;

import com.jidesoft.plaf.basic.BasicJideButtonUI;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceJideButtonUI extends BasicJideButtonUI {
    protected AbstractButton button = null;

    /**
     * Constructs a SubstanceJideButtonUI instance
     *
     * @param b a JIDE button
     */
    public SubstanceJideButtonUI(AbstractButton b) {
        button = b;
    }

    public static ComponentUI createUI(JComponent c) {
        // The cast throws ClassCastException for any component that is not an AbstractButton.
        return new SubstanceJideButtonUI((AbstractButton) c);
    }
}
