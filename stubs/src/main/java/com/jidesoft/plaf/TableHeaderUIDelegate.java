// Stub replacing JIDE's commercial com.jidesoft.plaf.TableHeaderUIDelegate: does the painting of a table header UI.
package com.jidesoft.plaf;

import java.awt.Graphics;
import javax.swing.JComponent;

public interface TableHeaderUIDelegate {
    void paint(Graphics g, JComponent c);
}
