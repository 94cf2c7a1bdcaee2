/*
 * Builds the File menu of a FactFinderFrame, with items to open a snapshot, save a snapshot, edit
 * options and exit. Opening uses a LoadSnapshot action built once, while saving builds a
 * SaveSnapshot action at click time from the map of the current tab. Each time the menu opens,
 * menuOpened works out again which items are enabled. The frame's hideDarkBox call on opening is
 * paired with showDarkBoxIfHidden on closing.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.admin.AdminAction;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.fff.LoadSnapshot;
import com.zenlavio.factfinder.ui.fff.SaveSnapshot;
import com.zenlavio.factfinder.ui.options.ManageProfilePanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * File menu: open and save snapshots, user options, exit.
 */
public class MainFileMenu extends UpdatableMenu {

    /**
     * A single static AdminAction with key "profile" is shared by every options panel this class
     * creates.
     */
    private static final AdminAction ProfileAction = new AdminAction("profile", "User Preferences");

    private final FactFinderFrame owningFrame;
    private final JMenuItem saveSnapshotItem;
    private final JMenuItem optionsItem;

    public MainFileMenu(final FactFinderFrame owningFrame) {
        super("File");

        this.owningFrame = owningFrame;

        setMnemonic(KeyEvent.VK_F);

        // The item takes its action from LoadSnapshot, and the setText call after it replaces the
        // label the action supplied.
        JMenuItem openSnapshotItem = new JMenuItem(new LoadSnapshot(owningFrame));
        openSnapshotItem.setText("Open Snapshot...");
        openSnapshotItem.setMnemonic(KeyEvent.VK_O);
        openSnapshotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        add(openSnapshotItem);

        saveSnapshotItem = new JMenuItem("Save Snapshot...");
        saveSnapshotItem.setMnemonic(KeyEvent.VK_S);
        saveSnapshotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        // The map is read at click time, so saving follows tab switches. A tab without a map, or
        // with a null map, makes the click do nothing.
        saveSnapshotItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FactFinderTab tab = owningFrame.getCurrentTab();
                if (tab instanceof TabWithAppMap && ((TabWithAppMap) tab).getAppMap() != null) {
                    new SaveSnapshot(owningFrame, ((TabWithAppMap) tab).getAppMap()).actionPerformed(e);
                }
            }
        });
        add(saveSnapshotItem);

        addSeparator();

        optionsItem = new JMenuItem("Options...");
        optionsItem.setMnemonic(KeyEvent.VK_P);
        optionsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showOptions();
            }
        });
        add(optionsItem);

        addSeparator();

        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.setMnemonic(KeyEvent.VK_X);
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ends the JVM at once with status 0; no prompt or save happens in this handler.
                System.exit(0);
            }
        });
        add(exitItem);
    }

    /**
     * The user's own preferences, in a dialog over this frame.
     */
    private void showOptions() {
        // The panel is given the AdminFrame singleton, but its dialog is owned by owningFrame.
        // init runs before the panel is added and packed.
        ManageProfilePanel panel = new ManageProfilePanel(AdminFrame.getInstance(), ProfileAction);
        panel.init();
        // DISPOSE_ON_CLOSE releases the dialog when it closes, so each use of the menu item builds
        // a fresh panel and dialog.
        JDialog dialog = new JDialog(owningFrame, "Options");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add((Component) panel);
        dialog.pack();
        dialog.setLocationRelativeTo(owningFrame);
        dialog.setVisible(true);
    }

    @Override
    public void menuOpened() {
        // Saving needs a map on the current tab and a live connection; options need the MS.
        FactFinderTab tab = owningFrame.getCurrentTab();
        // Save is enabled only when the frame is not showing a snapshot, the tab holds an app map
        // (instanceof is false for a null tab) and a server connection exists. The map itself may
        // still be null, which the click handler checks.
        saveSnapshotItem.setEnabled(!owningFrame.isSnapshot() && tab instanceof TabWithAppMap
                && ConsoleMain.getServerConnection() != null);
        optionsItem.setEnabled(ConsoleMain.getServerConnection() != null);
        // Whatever this hides is restored by showDarkBoxIfHidden when the menu closes.
        owningFrame.hideDarkBox();
    }

    @Override
    public void menuClosed() {
        owningFrame.showDarkBoxIfHidden();
    }
}
