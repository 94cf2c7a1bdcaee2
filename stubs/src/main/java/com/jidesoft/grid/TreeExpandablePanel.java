// Stub replacing JIDE's commercial com.jidesoft.grid.TreeExpandablePanel: the tree-column cell of a TreeTable, an
// indented expand/collapse sign followed by the cell's actual renderer component.
package com.jidesoft.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JPanel;

public class TreeExpandablePanel extends JPanel {
    /** Width of one indentation level and of the sign. */
    public static final int INDENT = 16;
    private final Component _actualRenderer;
    private final boolean _hasChildren;
    private final boolean _expanded;
    private final int _level;

    public TreeExpandablePanel(Component actualRenderer, int level, boolean hasChildren, boolean expanded) {
        super(new BorderLayout());
        _actualRenderer = actualRenderer;
        _level = level;
        _hasChildren = hasChildren;
        _expanded = expanded;
        JPanel sign = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                if (!_hasChildren) {
                    return;
                }
                int x = _level * INDENT + 3, y = getHeight() / 2 - 4;
                g.setColor(Color.WHITE);
                g.fillRect(x, y, 8, 8);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, 8, 8);
                g.setColor(Color.BLACK);
                g.drawLine(x + 2, y + 4, x + 6, y + 4);
                if (!_expanded) {
                    g.drawLine(x + 4, y + 2, x + 4, y + 6);
                }
            }
        };
        sign.setOpaque(false);
        sign.setPreferredSize(new Dimension((level + 1) * INDENT, 1));
        add(sign, BorderLayout.WEST);
        add(actualRenderer, BorderLayout.CENTER);
        setBackground(actualRenderer.getBackground());
    }

    public Component getActualRenderer() {
        return _actualRenderer;
    }

    /** Width taken by the indentation and the sign. */
    public int getSignWidth() {
        return (_level + 1) * INDENT;
    }
}
