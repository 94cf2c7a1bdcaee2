// Stub replacing Synthetica's de.javasoft.plaf.synthetica.SyntheticaRootPaneUI (commercial, not served): a root pane
// UI that can fit a frame's maximized bounds to the screen's usable area.
package de.javasoft.plaf.synthetica;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import javax.swing.plaf.basic.BasicRootPaneUI;

public class SyntheticaRootPaneUI extends BasicRootPaneUI {
    /** Sets the frame's maximized bounds to its screen less the task bars. */
    public void setMaximizedBounds(Frame frame) {
        GraphicsConfiguration gc = frame.getGraphicsConfiguration();
        Rectangle b = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        frame.setMaximizedBounds(new Rectangle(b.x + in.left, b.y + in.top, b.width - in.left - in.right, b.height - in.top - in.bottom));
    }
}
