/*
 * Adds a new email alert action, or edits an existing one, in the alert configuration. The
 * four-argument constructor receives the action's current name, address and default flag. A null
 * name means adding, and the one-argument constructor passes that. Saving validates the address,
 * builds an AlertAction and applies it to the owner's mutable configuration. That configuration is
 * then sent through the owner, and the window closes on success.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.util.BlueStringUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AlertEmailAddDialog extends BlueFrame {
    /**
     * This field's validity check decides whether saving may proceed.
     */
    private final ValidatingEmailAddressField addressTextField = new ValidatingEmailAddressField("Email recipient, e.g. user@example.com");
    private final JTextField actionNameTextField = new HintedTextField("Optional label");
    private final JCheckBox isDefaultCheckBox = new JCheckBox("Enable by default for new Alert Rules");
    private final JButton saveButton;

    public AlertEmailAddDialog(AlertConfigSupport owner) {
        this(owner, null, null, false);
    }

    public AlertEmailAddDialog(final AlertConfigSupport owner, final String originalActionName, String origEmail, boolean isDefault) {
        super(originalActionName == null ? "Add Email Address" : "Edit Email Address");
        setLayout(new MigLayout("fill", "[][grow]", ""));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        add(new JLabel("Email Address:"), "align right");
        addressTextField.setText(origEmail);
        add(addressTextField, "align left, growx, wrap");

        add(new JLabel("Label:"), "align right");
        add(actionNameTextField, "growx, wrap");
        // The label is shown only when it differs from the address, because an empty label is
        // saved as the address itself. An entry whose name equals its address therefore opens with
        // a blank label.
        if (BlueStringUtils.isNotEmpty(originalActionName) && !originalActionName.equals(addressTextField.getText()))
            actionNameTextField.setText(originalActionName);

        add(new JLabel("Default Action:"), "align right");
        add(isDefaultCheckBox, "growx, wrap");
        isDefaultCheckBox.setSelected(isDefault);

        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                AlertEmailAddDialog.this.dispose();
            }
        });
        saveButton = new JButton(new SwingRmiAdminAction("Save configuration") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // An invalid address shows the field's overlay and popup, takes focus and stops
                // the save before anything is built.
                if (!addressTextField.hasValidValue()) {
                    addressTextField.setOverlayVisible(true);
                    addressTextField.requestFocusInWindow();
                    addressTextField.showInvalidPopup();
                    return;
                }

                String email = addressTextField.getText().trim();
                String actionNameText = actionNameTextField.getText().trim();
                // A blank label falls back to the trimmed address as the action name.
                String actionName = actionNameText.isEmpty() ? email : actionNameText;

                final AlertAction alertAction = new AlertAction("Email", isDefaultCheckBox.isSelected(), false, email);
                final AlertConfiguration newConfig = owner.getMutableConfiguration();

                new SwingRmiCall("Saving Alert Configuration") {
                    @Override
                    protected void preCall() throws Exception {
                        // The add or replace runs in preCall on the mutable configuration before
                        // call sends it. When editing, the entry is replaced under its original
                        // name, so a changed label renames it.
                        if (originalActionName == null)
                            newConfig.addAlertAction(actionName, alertAction);
                        else
                            newConfig.replaceAlertAction(originalActionName, actionName, alertAction);
                    }

                    @Override
                    public void call() throws Exception {
                        owner.changeAlertConfiguration(newConfig);
                    }

                    @Override
                    public void success() {
                        // Only a successful save closes the window; Cancel closes it without
                        // touching the configuration.
                        AlertEmailAddDialog.this.dispose();
                    }
                }.start();
            }
        });

        add(cancelButton, "align left");
        add(saveButton, "align right");
    }
}
