// Stub replacing JIDE's commercial com.jidesoft.plaf.substance.v4.SubstanceNavigableTableUI (JIDE Grids' Substance 4 support, not in the
// first commit): the same UI as the com.jidesoft.plaf.substance stand-in.
package com.jidesoft.plaf.substance.v4;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SubstanceNavigableTableUI extends com.jidesoft.plaf.substance.SubstanceNavigableTableUI {
    public static ComponentUI createUI(JComponent c) {
        return new SubstanceNavigableTableUI();
    }
}
