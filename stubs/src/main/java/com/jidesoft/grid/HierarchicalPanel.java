// Stub replacing JIDE's commercial com.jidesoft.grid.HierarchicalPanel: holds the child component of an expanded HierarchicalTable row.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class HierarchicalPanel extends JPanel {
    public HierarchicalPanel(Component component) {
        this(component, null);
    }

    public HierarchicalPanel(Component component, Border border) {
        super(new BorderLayout());
        add(component, BorderLayout.CENTER);
        setBorder(border);
        setOpaque(false);
    }
}
