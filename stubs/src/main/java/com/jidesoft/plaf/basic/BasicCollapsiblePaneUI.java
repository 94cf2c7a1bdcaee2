// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicCollapsiblePaneUI: lays out a CollapsiblePane's title
// bar on the side opposite its sliding direction and its content pane, hidden while collapsed.
package com.jidesoft.plaf.basic;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.CollapsiblePaneUI;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

public class BasicCollapsiblePaneUI extends CollapsiblePaneUI {
    protected CollapsiblePane _pane;
    protected BasicCollapsiblePaneTitlePane _titlePane;

    public static ComponentUI createUI(JComponent c) {
        return new BasicCollapsiblePaneUI((CollapsiblePane) c);
    }

    public BasicCollapsiblePaneUI() {
    }

    public BasicCollapsiblePaneUI(CollapsiblePane pane) {
        _pane = pane;
    }

    @Override
    public void installUI(JComponent c) {
        _pane = (CollapsiblePane) c;
        _pane.setLayout(createLayoutManager());
        rebuild();
    }

    @Override
    public void uninstallUI(JComponent c) {
        c.removeAll();
    }

    protected LayoutManager createLayoutManager() {
        return new CollapsiblePaneLayout();
    }

    /** Puts the title bar and content pane into the pane again. */
    public void rebuild() {
        if (_pane == null || _pane.getUI() != this) {
            return;
        }
        _pane.removeAll();
        _titlePane = new BasicCollapsiblePaneTitlePane(_pane);
        _titlePane.setVisible(_pane.isShowTitleBar());
        String side;
        switch (_pane.getSlidingDirection()) {
            case SwingConstants.NORTH:
                side = BorderLayout.SOUTH;
                break;
            case SwingConstants.WEST:
                side = BorderLayout.EAST;
                break;
            case SwingConstants.EAST:
                side = BorderLayout.WEST;
                break;
            default:
                side = BorderLayout.NORTH;
        }
        _pane.add(_titlePane, side);
        Container content = _pane.getContentPane();
        if (content != null) {
            content.setVisible(!_pane.isCollapsed());
            _pane.add(content, BorderLayout.CENTER);
        }
        _pane.revalidate();
        _pane.repaint();
    }

    /** BorderLayout with access to the title bar wherever it sits. */
    public class CollapsiblePaneLayout extends BorderLayout {
        public CollapsiblePaneLayout() {
            super();
        }

        public Component getNorthPane() {
            return getLayoutComponent(NORTH);
        }

        public Component getSouthPane() {
            return getLayoutComponent(SOUTH);
        }

        public Component getEastPane() {
            return getLayoutComponent(EAST);
        }

        public Component getWestPane() {
            return getLayoutComponent(WEST);
        }
    }
}
