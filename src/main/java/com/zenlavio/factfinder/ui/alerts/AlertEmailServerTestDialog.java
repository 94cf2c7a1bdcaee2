/*
 * Shows a small window where an admin enters a recipient address, sends a test mail through the
 * server using the given, not yet saved email configuration, and then can save that configuration.
 * The Test button checks the address, disables itself and runs the remote verify call through
 * SwingRmiCall. A successful call enables Save, and a failure shows a readable error in the status
 * label. Any edit to the address goes through handleUpdate, which clears the status, sets Test by
 * admin connection state and disables Save again.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.action.EmailAlertAction;
import com.zenlavio.ms.server.Globals;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for testing the email server configuration by sending a test mail.
 */
public class AlertEmailServerTestDialog extends BlueFrame
{
  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  private final ValidatingEmailAddressField               addressTextField;
  private final JLabel                                    statusText;
  /**
   * Disabled while a test is running and not re-enabled by either callback, so after a failed test
   * only an edit of the address, through handleUpdate, makes it clickable again.
   */
  private final JButton                                   testButton;
  /**
   * The success callback of a test is the only place that enables this button; handleUpdate turns
   * it off on every address edit and at construction.
   */
  private final JButton                                   saveButton;
  
  /**
   * Create a new AlertEmailServerTestDialog for the given EmailConfiguration.
   */
  public AlertEmailServerTestDialog(final AlertConfigSupport owner, final AlertConfiguration.EmailConfiguration emailConfig)
  {
    super("Test and Save Server Config");
    
    addressTextField = new ValidatingEmailAddressField("Test Email recipient, e.g. user@example.com");
    statusText = new JLabel();
    
    // Two columns, with the labels right-aligned and the fields growing. The three rows hold the
    // address, the status and the buttons, and the status row grows so a two-line error has room.
    setLayout(new MigLayout("fill", "[][grow]", "[][grow][]"));
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    
    add(new JLabel("Email Address:"), "align right");
    add(addressTextField, "align left, growx, wrap");
    add(new JLabel("Status:"), "align right");
    add(statusText, "growx, wrap");
    
    add(new JButton(new AbstractAction("Cancel")
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        dispose();
      }
    }), "align left");
    
    // This anonymous action refers to testButton and saveButton inside its handlers. Both are
    // assigned before the constructor returns, and so before any click can reach this code.
    testButton = new JButton(new SwingRmiAdminAction("Test")
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // An invalid address never reaches the server: the field shows its overlay and popup and
        // takes focus, and the method returns.
        if (!addressTextField.hasValidValue())
        {
          addressTextField.setOverlayVisible(true);
          addressTextField.requestFocusInWindow();
          addressTextField.showInvalidPopup();
          return;
        }
        setStatusText("Sending test email ...");
        testButton.setEnabled(false);
        
        // The text is read here, on the Swing thread, so the background call uses the address as
        // it was when the button was clicked.
        final String testEmailAddress = addressTextField.getText();
        new SwingRmiCall("Sending Test Email")
        {
          @Override
          public void call()
            throws Exception
          {
            // Verifies the emailConfig passed to the dialog, not the stored configuration, so
            // settings can be tried before they are saved.
            ConsoleMain.getServerConnection().verifyAlertEmailConfiguration(emailConfig, testEmailAddress);            
          }
          
          @Override
          public void success()
          {
            setStatusText("Successfully sent mail");
            saveButton.setEnabled(true);
          }
          
          @Override
          public void handleException(final Exception ex)
          {
            // Builds a readable message from the exception, the configuration and the address. The
            // full exception goes to the log, and the html wrapper lets the label show the message
            // on its own line.
            String niceMsg = EmailAlertAction.nicefyThrowable(ex, emailConfig, testEmailAddress);
            Globals.Log.error("Error sending test mail: " + niceMsg, ex);
            setStatusText("<html>Error sending mail<br>" + niceMsg);
          }
        }.start();
      }
    });
    add(testButton, "split, align right");
    
    saveButton = new JButton(new SwingRmiAdminAction("Save configuration")
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Builds a new configuration that keeps the rules, alert actions and active flag of the
        // owner's current configuration and replaces only the email settings with the tested ones.
        final AlertConfiguration mutableConfiguration = owner.getMutableConfiguration();
        final AlertConfiguration newConfig = new AlertConfiguration(mutableConfiguration.getAllRules(),
                                                                    emailConfig,
                                                                    mutableConfiguration.getAlertActions(),
                                                                    mutableConfiguration.active);
        new SwingRmiCall("Saving Alert Configuration")
        {
          @Override
          public void call()
            throws Exception
          {
            owner.changeAlertConfiguration(newConfig);
          }
          
          @Override
          public void success()
          {
            // The dialog closes only when the save call succeeds.
            dispose();
          }
        }.start();
      }
    });
    add(saveButton, "align right");
    
    // Listens on the underlying text document, so every insert, removal or attribute change resets
    // the status and the buttons.
    addressTextField.getActualComponent().getDocument().addDocumentListener(new DocumentListener()
    {
      @Override
      public void removeUpdate(final DocumentEvent e)
      {
        handleUpdate();
      }
      
      @Override
      public void insertUpdate(final DocumentEvent e)
      {
        handleUpdate();
      }
      
      @Override
      public void changedUpdate(final DocumentEvent e)
      {
        handleUpdate();
      }
    });
    // Sets the starting state: empty status, Test by admin connection, Save disabled.
    handleUpdate();
  }
  
  private void handleUpdate()
  {
    setStatusText("");
    testButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
    saveButton.setEnabled(false);
  }
  
  private void setStatusText(final String text)
  {
    statusText.setText(text);
    // Invalidating and packing resizes the window to fit the new text, for example when a two-line
    // html error replaces a short status.
    invalidate();
    pack();
  }
}
