// Stub replacing JIDE's commercial com.jidesoft.plaf.TableUIDelegate: does the painting of a table UI.
package com.jidesoft.plaf;

import java.awt.Graphics;
import javax.swing.JComponent;

public interface TableUIDelegate {
    void paint(Graphics g, JComponent c);
}
