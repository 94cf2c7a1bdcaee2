package com.zenlavio.factfinder.ui.dashboards;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.HeadingComboBox;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.util.BlueDialog;
import com.zenlavio.ms.dashboards.Dashboard;
import com.zenlavio.ms.server.Globals;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * The base class for all of the dialogs which allow the user to add something to a shared dashboard.
 * This generic class contains much of the necessary logic to drive a set of UI components such as a
 * combobox and a save button. Subclasses just decide what data type is an allowed dashboard element,
 * what labels and other UI elements are involved, and how to slice up the contents of the dialog.
 *
 * @see SharedAppDashboardDialog
 */
public abstract class ASharedDashboardDialog<T> extends BlueDialog {
    protected final HeadingComboBox dashboardSelector;
    protected final T elementToAdd;

    /**
     * Null when the combo holds neither a Dashboard nor a String. For typed text it is a new
     * dashboard that already holds elementToAdd.
     */
    protected Dashboard<T> selectedDashboard;
    /**
     * True only when the selection came from typed text rather than from the list.
     */
    protected boolean isNewDashboard = false;
    protected final JButton addButton;

    public ASharedDashboardDialog(Component comp, final T elementToAdd, String title) {
        super(JOptionPane.getFrameForComponent(comp));
        this.elementToAdd = elementToAdd;
        // Created first because updateButtonState, called from the listeners and at the end of
        // this constructor, uses it, and createButtonPanel asserts it is non-null.
        addButton = createAddButton();
        // This runs inside the superclass constructor, so getAllDashboards runs before subclass
        // fields are initialized. Overrides must not depend on them.
        dashboardSelector = new HeadingComboBox(buildComboBoxElementsArray(elementToAdd));
        dashboardSelector.setFont(BlueFonts.HEADING_FONT);
        dashboardSelector.setEditable(true);

        // The combo is editable, so a typed name arrives as a String item.
        AutoCompleteDecorator.decorate(dashboardSelector);

        dashboardSelector.setToolTipText("Select the dashboard from the list, or enter a name to create a new dashboard.");
        dashboardSelector.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent iie) {
                        String text = null;
                        Object selectedItem = dashboardSelector.getSelectedItem();
                        if (selectedItem instanceof Dashboard) {
                            Dashboard<T> dashboard = (Dashboard<T>) selectedItem;
                            selectedDashboard = new Dashboard<T>(dashboard);
                            isNewDashboard = false;
                            text = selectedDashboard.getName();
                        } else if (selectedItem instanceof String) {
                            text = (String) selectedItem;
                            selectedDashboard = new Dashboard<T>(text, elementToAdd);
                            isNewDashboard = true;
                        } else {
                            // Any other item, such as null, clears the selection. The text stays
                            // null, so Add is disabled.
                            selectedDashboard = null;
                        }
                        updateButtonState(text);
                    }
                }
        );
        ((JTextComponent) dashboardSelector.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent event) {
                textChanged(event);
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                textChanged(event);
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                textChanged(event);
            }

            private void textChanged(DocumentEvent event) {
                Document changedDoc = event.getDocument();

                String changedText = null;
                try {
                    changedText = changedDoc.getText(0, changedDoc.getLength());
                } catch (BadLocationException e) {
                    Globals.Log.error("An error ocurred updating the dialog state: " + e, e);
                }
                updateButtonState(changedText);
            }
        });

        setTitle(title);

        // The initial item comes straight from the list and is used as is. isNewDashboard keeps
        // its default of false.
        if (dashboardSelector.getSelectedIndex() != -1) {
            selectedDashboard = (Dashboard<T>) dashboardSelector.getSelectedItem();
        }
        // Add starts disabled when nothing is selected.
        updateButtonState(selectedDashboard == null ? null : selectedDashboard.getName());
        setInitFocusedComponent(dashboardSelector);
        initComponents();
    }

    /**
     * Hook for subclasses. Returning false leaves the dialog open and its result unchanged.
     */
    protected boolean shouldSetResultAffirmativeAndCloseDialog() {
        return true;
    }

    protected abstract JComponent getElementComponent();

    /**
     * Called from the constructor. The returned set is pruned with removeAll, so it must be
     * mutable.
     */
    protected abstract Set<Dashboard<T>> getAllDashboards();

    private Object[] buildComboBoxElementsArray(T elementToAdd) {
        // First we get all the Dashboards as a Set.  Then we remove those Dashboards that already
        // contain the element we intend to add to the dashboard.  The resulting Set of Dashboards
        // that do not contain the item are placed into the array we're going to return:
        Set<Dashboard<T>> allDashboards = getAllDashboards();

        // Matches are collected first and removed after the loop, so the set is not changed while
        // it is being iterated.
        Set<Dashboard<T>> dashboardsToRemove = new HashSet<Dashboard<T>>(1);

        for (Dashboard<T> dashboard : allDashboards) {
            if (dashboard.contains(elementToAdd)) {
                dashboardsToRemove.add(dashboard);
            }
        }
        allDashboards.removeAll(dashboardsToRemove);

        return allDashboards.toArray();
    }


    /**
     * Valid only once the dialog has closed; while it is showing this throws
     * IllegalStateException.
     */
    public Dashboard<T> getSelectedDashboard() {
        throwExceptionIfShowing();
        return selectedDashboard;
    }

    public boolean selectedDashboardIsNew() {
        throwExceptionIfShowing();
        return isNewDashboard;
    }

    protected void throwExceptionIfShowing() {
        if (isShowing()) {
            throw new IllegalStateException("This action cannot be performed until the dialog has closed.");
        }
    }

    @Override
    public JComponent createBannerPanel() {
        // Null means the dialog has no banner.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        assert addButton != null;
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPanel.addButton(addButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Enter triggers Add.
        getRootPane().setDefaultButton(addButton);
        JButton cancelButton = createCancelButton();
        // Alt+C triggers Cancel.
        cancelButton.getAction().putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
        return buttonPanel;
    }

    // Returns a static label with the "heading" font:
    protected static BlueLabel createStaticTextLabel(String text) {
        BlueLabel label = new BlueLabel(text);
        label.setFont(BlueFonts.HEADING_FONT);
        return label;
    }

    private JButton createAddButton() {
        JButton button = new JButton(
                new AbstractAction(JideSwingUtilities.getOKString(getLocale())) {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        if (shouldSetResultAffirmativeAndCloseDialog()) {
                            setDialogResult(RESULT_AFFIRMED);
                            performDefaultCloseOperation();
                        }
                    }
                });
        // The component name stays "OK" even when the label is localized or renamed by a subclass.
        button.setName("OK");
        return button;
    }


    /**
     * If the string is null/empty, this method will disable the "add" button.
     * <p/>
     * Also, if we're going to disable the button, this method will set an appropriate tooltip on
     * the button that contains a brief message as to why the button cannot be clicked.  If the button
     * is enabled, the tooltip will be null as normal.
     */
    protected void updateButtonState(String text) {
        // If the string isn't null/empty, we enable the "add" button:
        boolean newButtonState = StringUtils.isNotBlank(text);

        addButton.setEnabled(newButtonState);

        if (newButtonState) {
            addButton.setToolTipText(null);
        } else {
            addButton.setToolTipText("Please select a dashboard or enter a valid name for a new dashboard.");
        }
    }

}
