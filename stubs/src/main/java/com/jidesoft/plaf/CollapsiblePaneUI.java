// Stub replacing JIDE's commercial com.jidesoft.plaf.CollapsiblePaneUI: base of the UIs of a CollapsiblePane.
package com.jidesoft.plaf;

import javax.swing.plaf.PanelUI;

public abstract class CollapsiblePaneUI extends PanelUI {
}
