/*
 * Vertical panel that lays out glue, then a bold title label, then whatever actions a subclass
 * adds in initActions. It sits on a transparent background with a fixed 5-pixel inset on every
 * side.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class LinkActionsPanel extends JPanel {

    public LinkActionsPanel() {
        this("Actions");
    }

    public LinkActionsPanel(final String title) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(Box.createVerticalGlue());

        JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        add(heading);

        // Called from this constructor, so subclass field initializers have not yet run when
        // initActions executes.
        initActions();

        setBackground(ZenlaVioColors.TRANSPARENT);
    }

    @Override
    public Insets getInsets() {
        return new Insets(5,5,5,5);
    }

    protected abstract void initActions();
}
