/*
 * Builds the Help menu of a FactFinderFrame. Its items open user help, administrator help or the
 * About dialog, each with owningFrame as parent. The administrator item stays in the menu at all
 * times; menuOpened only enables or disables it, checking ConsoleMain again on every opening.
 * Opening and closing the menu hide the frame's dark box and then show it again.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.AboutDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Help menu: user help, administrator help (admins only) and the About dialog.
 */
public class MainHelpMenu extends UpdatableMenu {

    private final FactFinderFrame owningFrame;
    private final JMenuItem adminHelpItem;

    public MainHelpMenu(final FactFinderFrame owningFrame) {
        super("Help");
        this.owningFrame = owningFrame;
        setMnemonic(KeyEvent.VK_H);

        JMenuItem helpItem = new JMenuItem("FactFinder Help");
        helpItem.setMnemonic(KeyEvent.VK_H);
        // A modifier mask of 0 means plain F1, with no Ctrl, Shift or Alt held.
        helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        helpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConsoleMain.showUserHelpFrame(owningFrame);
            }
        });
        add(helpItem);

        // The item is kept in a field so that menuOpened can change whether it is enabled.
        adminHelpItem = new JMenuItem("Administrator Help");
        adminHelpItem.setMnemonic(KeyEvent.VK_A);
        adminHelpItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConsoleMain.showAdminHelpFrame(owningFrame);
            }
        });
        add(adminHelpItem);

        addSeparator();

        JMenuItem aboutItem = new JMenuItem("About FactFinder");
        // B is used because H and A are already the mnemonics of the two help items above.
        aboutItem.setMnemonic(KeyEvent.VK_B);
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog.displayAboutDialog(owningFrame);
            }
        });
        add(aboutItem);
    }

    @Override
    public void menuOpened() {
        // The item is disabled, not removed, when ConsoleMain says admin help should not show, so
        // the menu keeps the same layout.
        adminHelpItem.setEnabled(ConsoleMain.shouldShowAdminHelp());
        owningFrame.hideDarkBox();
    }

    @Override
    public void menuClosed() {
        owningFrame.showDarkBoxIfHidden();
    }
}
