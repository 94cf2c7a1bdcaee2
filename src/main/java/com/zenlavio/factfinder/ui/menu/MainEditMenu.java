/*
 * Adds the Edit menu of the main frame. Cut, Copy and Paste use the standard Swing editor-kit
 * actions, which act on the text component that last had focus, with the usual Ctrl shortcuts.
 * Find moves focus to the frame's search box. Opening and closing the menu hides and then restores
 * the frame's dark box overlay.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.FactFinderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class MainEditMenu extends UpdatableMenu {

    private final FactFinderFrame owningFrame;

    public MainEditMenu(final FactFinderFrame owningFrame) {
        super("Edit");

        this.owningFrame = owningFrame;

        setMnemonic(KeyEvent.VK_E);

        // The action supplies the behaviour. Its text is replaced with a plain label and a
        // mnemonic and accelerator are added.
        JMenuItem menuItem = new JMenuItem(new DefaultEditorKit.CutAction());
        menuItem.setText("Cut");
        menuItem.setMnemonic(KeyEvent.VK_T);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
        add(menuItem);

        menuItem = new JMenuItem(new DefaultEditorKit.CopyAction());
        menuItem.setText("Copy");
        menuItem.setMnemonic(KeyEvent.VK_C);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        add(menuItem);

        menuItem = new JMenuItem(new DefaultEditorKit.PasteAction());
        menuItem.setText("Paste");
        menuItem.setMnemonic(KeyEvent.VK_P);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        add(menuItem);

        addSeparator();

        menuItem = new JMenuItem("Find");
        menuItem.setMnemonic(KeyEvent.VK_F);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));

        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                owningFrame.getSearchBox().focusForFind();
            }
        });

        add(menuItem);
    }

    /**
     * Restores the dark box hidden in menuOpened. The frame shows it only if it is currently
     * hidden.
     */
    @Override
    public void menuClosed() {
        owningFrame.showDarkBoxIfHidden();
    }

    @Override
    public void menuOpened() {
        // Hides the overlay while the menu is open so the menu is not covered by it.
        owningFrame.hideDarkBox();
    }
}
