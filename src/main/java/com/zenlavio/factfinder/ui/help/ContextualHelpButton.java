/*
 * Shows a help-icon label that opens the user or admin help frame on a left click, and stores its
 * popup text as the HelpID client property for the help system.
 */
package com.zenlavio.factfinder.ui.help;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ContextualHelpButton extends JLabel {
    private static final String HelpIconPath = "/com/zenlavio/factfinder/ui/resource/help.png";
    public static final ImageIcon helpIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(HelpIconPath));

	public ContextualHelpButton(String popupText, final boolean isAdmin) {
        super(helpIcon);
        // An admin button is disabled, and gets no click listener, unless admin help is allowed at
        // construction; a user button is always enabled.
        setEnabled(!isAdmin || ConsoleMain.shouldShowAdminHelp());
        if (isEnabled()) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        // Admin help is checked again at click time; if it has been turned off
                        // since, the admin button opens user help instead.
                        if (isAdmin && ConsoleMain.shouldShowAdminHelp()) {
                            ConsoleMain.showAdminHelpFrame((Container) e.getSource());
                        } else {
                            ConsoleMain.showUserHelpFrame((Container) e.getSource());
                        }
                    }
                }
            });
        }
        setToolTipText("Click for more information.");

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // For help system
        putClientProperty("HelpID", popupText);
    }

}
