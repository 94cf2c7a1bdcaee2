// Stub replacing JIDE's commercial com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane: the title bar of a
// CollapsiblePane, a button with the title and the expanded/collapsed icon that toggles the pane.
package com.jidesoft.plaf.basic;

import com.jidesoft.pane.CollapsiblePane;
import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BasicCollapsiblePaneTitlePane extends JPanel {
    private final JButton _button = new JButton();

    public BasicCollapsiblePaneTitlePane(final CollapsiblePane pane) {
        super(new BorderLayout());
        _button.setHorizontalAlignment(SwingConstants.LEADING);
        _button.setContentAreaFilled(false);
        _button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        _button.addActionListener(e -> {
            if (pane.isEnabled()) {
                pane.setCollapsed(!pane.isCollapsed());
            }
        });
        add(_button, BorderLayout.CENTER);
        update(pane);
    }

    void update(CollapsiblePane pane) {
        _button.setText(pane.getTitle());
        _button.setFont(pane.getFont());
        _button.setForeground(pane.getForeground());
        _button.setFocusPainted(pane.isFocusPainted());
        _button.setIconTextGap(pane.getIconTextGap());
        javax.swing.Icon state = pane.isCollapsed() ? pane.getCollapsedIcon() : pane.getExpandedIcon();
        _button.setIcon(pane.isShowExpandButton() && state != null ? state : pane.getTitleIcon());
        setOpaque(pane.isTitlePaneOpaque());
        setBackground(pane.getBackground());
    }
}
