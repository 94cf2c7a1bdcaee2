/*
 * Admin panel that shows the custom display rules text in a code editor and saves edits back to
 * the server. init lays out the editor and a save button, sets up keyword hints, and connects two
 * triggers to refreshUI: rule changes from RulesEngine and the panel being shown. refreshUI
 * reloads the text only while the panel is showing and remembers it as the base for the next save.
 * Saving checks the syntax locally first, then sends the remembered base and the new text in a
 * background call, and reloads the editor in doFinally.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueEventListener;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.ListDataCodeEditorIntelliHints;

import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class DisplayRulesPanel extends AbstractAdminPanel {
    public static final AdminAction ACTION =
            new AdminAction("displayRules", "Display Rules", "Display Rules");

    private CodeEditor editor = new CodeEditor();
    private SaveButton saveButton;
    /**
     * The text loaded by the last refreshUI; a save sends it as the contents the edit started
     * from.
     */
    private String mostRecentOriginalContents;
    private BlueEventListener rulesChangeListener;

    /**
     * Puts the panel under AdminCategoryAction.SERVER in the admin tree.
     */
    public DisplayRulesPanel(final AdminFrame mainFrame) {
        super(mainFrame, ACTION, AdminCategoryAction.SERVER);
    }

    @Override
    public AdminPanel init() {
        super.init();

        // Disable virtual space in the editor.
        DefaultSettings.getDefaults().setVirtualSpaceAllowed(false);

        editor.setHorizontalScrollBarPolicy(0);
        editor.setVerticalScrollBarPolicy(0);

        getContentPane().add(editor.createOverlay(), "gaptop 10, pushy, grow");

        saveButton = new SaveButton();
        getContentPane().add(saveButton, "gaptop 10, alignx right");

        // A sorted copy, so the hints list the keywords alphabetically without reordering the
        // collection that RulesEngine returned.
        ArrayList<String> keywords = new ArrayList<String>(RulesEngine.getKeywords());
        Collections.sort(keywords);
        // Only constructed; no reference to it is kept.
        new ListDataCodeEditorIntelliHints(editor, keywords);

        rulesChangeListener = new BlueEventListener() {
            @Override
            public void eventHappened(Object payload) {
                refreshUI();
            }
        };
        RulesEngine.addListener(rulesChangeListener);

        // Refresh the editor every time the panel is displayed
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Reacts only to changes in the showing state, and only when the panel becomes
                // visible, not when it is hidden.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                    if (isShowing()) {
                        refreshUI();
                    }
                }
            }
        });

        return this;
    }

    @Override
    public String getHelpLink() {
        return "DisplayRulesEditor";
    }

    @Override
    public String getSubheading() {
        return "View and edit your custom display rules";
    }

    @Override
    public void refreshUI() {
        // Listener can fire but we don't care if we aren't showing, so just bail out fast
        if (!isShowing()) {
            // Skipping while hidden loses nothing, because the hierarchy listener reloads the text
            // on the next show.
            return;
        }

        final String originalContents = RulesEngine.getRulesEngine().getCustomDisplayRulesFileContent();

        mostRecentOriginalContents = originalContents;
        editor.setText(originalContents);
        getContentPane().revalidate(); // Needed to adjust the width of the save button.
    }

    private class SaveButton extends JButton {

        public SaveButton() {
            super(new SwingRmiAdminAction("Save and Reload") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final String newContents = editor.getText();
                    // Captured at click time, so a refresh while the call runs does not change the
                    // base that is sent.
                    final String oldContents = mostRecentOriginalContents;
                    final AdminContext adminContext = DisplayRulesPanel.this.getAdminContext();
                    final DisplayRulesPanel panel = DisplayRulesPanel.this;

                    // A non-null result is the error text; nothing is sent to the server in that
                    // case.
                    String error = RulesEngine.checkSyntax(newContents);
                    if (error != null) {
                        BlueSwingUtilities.showModelessMessageDialog(adminContext.getParentWindow(),
                                "Display Rules syntax error:\n" + error, "Display Rules", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    new SwingRmiCall("Saving Custom Display Rules") {
                        @Override
                        public void call() throws Exception {
                            ConsoleMain.getServerConnection().setCustomDisplayRulesFile(oldContents, newContents);
                        }

                        @Override
                        public void success() {
                            BlueSwingUtilities.showModelessMessageDialog(adminContext.getParentWindow(),
                                    "Display Rules updated successfully.", "Display Rules", JOptionPane.INFORMATION_MESSAGE);
                        }

                        @Override
                        public void doFinally() {
                            // Reloads after the call ends, so the editor shows RulesEngine's
                            // content and a fresh base again.
                            panel.refreshUI();
                        }
                    }.start();
                }
            });
        }
    }
}
