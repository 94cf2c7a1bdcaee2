/*
 * Edits the SMTP server settings used for alert emails. refresh loads the owner's last email
 * configuration into the fields and enables editing according to the user's admin status; it runs
 * at construction and on Revert. Test & Save validates the host and port, builds an
 * EmailConfiguration with the password encrypted, and hands it to AlertEmailServerTestDialog.
 * Delete replaces only the email part with an empty configuration, keeping rules, actions and the
 * active flag.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.components.ValidatingNumberField;
import com.zenlavio.factfinder.ui.components.ValidatingTextComponent;
import com.zenlavio.factfinder.ui.components.ValidatingTextField;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.vmmap.VMMapEncryption;
import com.zenlavio.util.BlueStringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for managing email server configuration
 * 
 * 
 */
@SuppressWarnings("serial")
public class AlertEmailServerConfigPanel extends ColoredPanel {
    private final ValidatingTextField serverTextField;
    private final ValidatingNumberField portTextField;
    private final JCheckBox useSslCheckBox;
    private final HintedTextField usernameTextField;
    private final JPasswordField serverPasswordField;
    private final HintedTextField fromTextField;

    private final JButton testAndSaveButton;
    private final JButton revertButton;
    private final JButton deleteButton;

    private final AlertConfigSupport owner;

    public AlertEmailServerConfigPanel(AlertConfigSupport owner) {
        super(Color.WHITE);
        this.owner = owner;

     // Email server panel components
        serverTextField = new ValidatingTextField("Hostname, e.g. smtp.example.com");
        // Accepts only ports from 1 to 65535.
        portTextField = new ValidatingNumberField(null, 1, 65535);
        useSslCheckBox = new JCheckBox("Use SSL");
        usernameTextField = new HintedTextField("Optional Login, e.g. user or user@example.com");
        serverPasswordField = new JPasswordField();
        fromTextField = new HintedTextField("Optional From Email, e.g. user@example.com");

        setLayout(new MigLayout("", "[align right][align left, fill, 200]"));
        add(new JLabel("SMTP Server:"));
        add(serverTextField, "wrap");
        add(new JLabel("SMTP Port:"));
        add(portTextField, "split");
        useSslCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggling SSL switches between the usual SMTP ports only when the field still
                // holds the other default. Checking it changes 25 to 465, unchecking changes 465
                // to 25, and a custom port such as 587 is left alone.
                int newport = useSslCheckBox.isSelected() ? 465 : 25;
                int oldport = useSslCheckBox.isSelected() ? 25 : 465;
                String currentPort = portTextField.getActualComponent().getText();
                if (currentPort.equals(Integer.toString(oldport))) {
                    portTextField.setValue(newport);
                    portTextField.invalidate();
                }
            }
        });
        add(useSslCheckBox, "wrap");
        add(new JLabel("SMTP Username:"));
        add(usernameTextField, "wrap");
        add(new JLabel("SMTP Password:"));
        add(serverPasswordField, "wrap");
        add(new JLabel("From Address:"));
        add(fromTextField, "wrap");

        testAndSaveButton = new JButton(new SwingRmiAdminAction("Test & Save configuration") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Only the server and port fields are required. The first invalid one gets the
                // overlay, focus and popup, and the test dialog is not opened.
                for (ValidatingTextComponent comp : new ValidatingTextComponent[] { serverTextField, portTextField }) {
                    if (!comp.hasValidValue()) {
                        comp.setOverlayVisible(true);
                        comp.requestFocusInWindow();
                        comp.showInvalidPopup();
                        return;
                    }
                }
                // This action sends nothing to the server itself; it passes the owner and the
                // freshly built configuration to the test dialog.
                new AlertEmailServerTestDialog(owner, getEmailConfiguration()).packAndShow(AlertEmailServerConfigPanel.this);
            }
        });
        add(testAndSaveButton, "split, span 2");

        revertButton = new JButton(new SwingRmiAdminAction("Revert configuration") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                refresh();
            }
        });
        add(revertButton);

        deleteButton = new JButton(new SwingRmiAdminAction("Delete configuration") {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String[] messages = new String[] { "This will permanently erase your current Alert Email configuration.", "Are you sure?" };
                // Nothing changes unless the user answers Yes.
                if (JOptionPane.showConfirmDialog(AlertEmailServerConfigPanel.this, messages, "Delete Alert Email Configuration", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    final AlertConfiguration config = owner.getMutableConfiguration();
                    // The new configuration keeps the mutable copy's rules, actions and active
                    // flag, and pairs them with a default-constructed EmailConfiguration.
                    final AlertConfiguration newConfig = new AlertConfiguration(config.getAllRules(), new AlertConfiguration.EmailConfiguration(), config.getAlertActions(), config.active);
                    new SwingRmiCall("Saving Alert Configuration") {
                        @Override
                        public void call() throws Exception {
                            owner.changeAlertConfiguration(newConfig);
                        }

                        @Override
                        public void success() {
                            // After a successful delete, both buttons stay disabled until refresh
                            // runs again.
                            testAndSaveButton.setEnabled(false);
                            deleteButton.setEnabled(false);
                        }
                    }.start();
                }
            }
        });
        add(deleteButton);

        refresh();
    }

    /**
     * Text values are trimmed; the port comes from the number field and the password from
     * getServerPassword.
     */
    private AlertConfiguration.EmailConfiguration getEmailConfiguration() {
        return new AlertConfiguration.EmailConfiguration(serverTextField.getText().trim(), useSslCheckBox.isSelected(), portTextField.getValue(), usernameTextField.getText().trim(), getServerPassword(), fromTextField.getText().trim());
    }

    /**
     * Encrypts the typed password with VMMapEncryption. If encryption throws, the error is logged
     * and an empty string is returned. In either case the char array read from the field is zeroed
     * afterwards.
     */
    private String getServerPassword() {
        char[] pw = serverPasswordField.getPassword();
        String pwStr = "";
        try {
            pwStr = VMMapEncryption.getCipherText(new String(pw));
        } catch (GeneralSecurityException e) {
            Globals.Log.error("Couldn't encrypt email server password: " + e);
        }
        Arrays.fill(pw, '\0');
        return pwStr;
    }

    public void refresh() {
        AlertConfiguration.EmailConfiguration emailConfig = owner.getLastEmailConfiguration();

        serverTextField.setText(emailConfig.serverName);
        portTextField.setValue(emailConfig.serverPort);
        useSslCheckBox.setSelected(emailConfig.useSsl);
        usernameTextField.setText(emailConfig.serverUsername);
        serverPasswordField.setText(emailConfig.getServerPassword());
        fromTextField.setText(emailConfig.fromAddress);

        // Clears validation overlays left over from an earlier failed check.
        serverTextField.setOverlayVisible(false);
        portTextField.setOverlayVisible(false);
        // The fields and Test & Save are editable only while connected as admin.
        serverTextField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        portTextField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        useSslCheckBox.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        usernameTextField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        serverPasswordField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        fromTextField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
        testAndSaveButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());

        // Delete also requires a non-empty saved server name, so it stays disabled when no server
        // is configured.
        deleteButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin() && !BlueStringUtils.isEmpty(emailConfig.serverName));
    }
}
