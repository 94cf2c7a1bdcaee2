/*
 * Window for adding or editing a Script alert action: the user enters a command line and a
 * resident flag, runs a server-side test, and can save only after that test exits with status 0.
 * Any edit to the command text or the resident box calls handleUpdate, which disables Save, so
 * Save is enabled only after a test returns 0 for the values still in the form. Saving builds an
 * AlertAction from the form and applies it to the owner's mutable configuration in preCall. It
 * then sends that configuration through changeAlertConfiguration and disposes the window on
 * success. A null original action name selects add mode; otherwise the entry under that name is
 * replaced.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.admin.AlertConfigSupport;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertConfiguration.ScriptConfiguration;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.ObjectHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class AlertScriptAddDialog extends BlueFrame
{
	private final JTextField scriptTextField = new JTextField();
	private final JCheckBox residentCheckBox = new JCheckBox("Keep script/executable resident");
	private final JTextField actionNameTextField = new HintedTextField("Optional label");
	private final JCheckBox isDefaultCheckBox = new JCheckBox("Enable by default for new Alert Rules");
	private final JCheckBox sendClearingEventCheckBox = new JCheckBox("Send an Event when the Alert clears");
	private final JLabel statusText = new JLabel();
	/**
	 * Run a test run of this Script to verify its existence and exit status code.
	 */
	private final JButton testButton;
	/**
	 * Enabled only in the zero-exit branch of a test and only when the form still matches the
	 * tested values; handleUpdate turns it off.
	 */
	private final JButton saveButton;;

	public AlertScriptAddDialog(final AlertConfigSupport owner)
	{
		this(owner, null, null, false, false);
	}

	/**
	 * A null originalActionName means add mode; config, when given, seeds the command line and
	 * resident box.
	 */
	public AlertScriptAddDialog(final AlertConfigSupport owner,
		final String originalActionName,
		final ScriptConfiguration config,
		final boolean isDefault, final boolean sendClear)
	{
		super(originalActionName == null ? "Add Alert Script" : "Edit Alert Script");
		this.setLayout(new MigLayout("fill", "[][grow]", "[][][][][][grow][]"));
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.add(new JLabel("Script:"), "align right");
		this.scriptTextField.setText(config == null ? "" : config.commandLine);
		this.add(scriptTextField, "wmin 400, align left, growx, wrap");

		this.residentCheckBox.setSelected(config != null && config.resident);
		this.residentCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				handleUpdate();
			}
		});
		this.add(new JLabel("Resident:"), "align right");
		this.add(residentCheckBox, "growx, wrap");

		this.add(new JLabel("Label:"), "align right");
		this.add(actionNameTextField, "growx, wrap");
		// The label is prefilled only when the stored name differs from the command line, because
		// saving with an empty label names the action after its command; an action named
		// "/opt/x.sh" with that same command opens with an empty label.
		if(BlueStringUtils.isNotEmpty(originalActionName)
			&& !originalActionName.equals(this.scriptTextField.getText()))
		{
			this.actionNameTextField.setText(originalActionName);
		}

		this.add(new JLabel("Default Action:"), "align right");
		this.add(isDefaultCheckBox, "growx, wrap");
		this.isDefaultCheckBox.setSelected(isDefault);

		this.add(new JLabel("Clearing Event:"), "align right");
		this.add(sendClearingEventCheckBox, "growx, wrap");
		this.sendClearingEventCheckBox.setSelected(sendClear);
		
		this.add(new JSeparator(), "span, growx, wrap");

		this.add(new JLabel("Status:"), "align right");
		this.add(this.statusText, "growx, wrap");

		final JButton cancelButton = new JButton(new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				AlertScriptAddDialog.this.dispose();
			}
		});
		this.testButton = new JButton(new SwingRmiAdminAction("Test")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				startScriptTest();
			}
		});
		this.saveButton = new JButton(new SwingRmiAdminAction("Save configuration")
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final ScriptConfiguration sc = getScriptConfiguration();
				final String label = actionNameTextField.getText().trim();
				// A blank or whitespace-only label makes the command line the action's name.
				final String actionName = label.isEmpty() ? sc.commandLine : label;
				final AlertAction action = new AlertAction("Script",
					isDefaultCheckBox.isSelected(),
					sendClearingEventCheckBox.isSelected(),
					sc);
				final AlertConfiguration newConfig = owner.getMutableConfiguration();
				new SwingRmiCall("Saving Alert Configuration")
				{
					@Override
					protected void preCall() throws Exception
					{
						// Replacing by the old name allows a rename: the entry found under
						// originalActionName is stored under actionName.
						if(originalActionName == null)
							newConfig.addAlertAction(actionName, action);
						else
							newConfig.replaceAlertAction(originalActionName, actionName, action);
					}

					@Override
					public void call() throws Exception
					{
						owner.changeAlertConfiguration(newConfig);
					}

					@Override
					public void success()
					{
						AlertScriptAddDialog.this.dispose();
					}
				}.start();
			}
		});
		this.add(cancelButton, "align left");
		this.add(this.testButton, "split, align right");
		this.add(this.saveButton, "align right");

		this.scriptTextField.getDocument().addDocumentListener(new DocumentListener()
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
		// Sets the initial Test state and keeps Save disabled before the window is shown.
		this.handleUpdate();
	}

	/**
	 * Shows the in-progress status and disables Test so a second run cannot start. It snapshots
	 * the form once, so the server checks exactly the values that success later compares with the
	 * form.
	 */
	private void startScriptTest()
	{
		this.setTestStatus("In progress");
		this.testButton.setEnabled(false);
		final ScriptConfiguration sc = getScriptConfiguration();
		new SwingRmiCall("Testing Alert Script")
		{
			// Starts at -1 and is overwritten by call with the server's exit status.
			final ObjectHolder<Integer> result = new ObjectHolder<Integer>(-1);

			@Override
			public void call() throws Exception
			{
				this.result.set(ConsoleMain.getServerConnection().verifyAlertScriptConfiguration(sc));
			}

			@Override
			public void success()
			{
				// Save is enabled only if the snapshot still equals the current command text and
				// resident box. Test stays disabled here until an edit triggers handleUpdate.
				if(this.result.get() == 0)
				{
					AlertScriptAddDialog.this.setTestStatus("Script executed normally");
					AlertScriptAddDialog.this.saveButton.setEnabled(
						sc.commandLine.equals(AlertScriptAddDialog.this.scriptTextField.getText())
						&& sc.resident == AlertScriptAddDialog.this.residentCheckBox.isSelected());
				}
				else
				{
					// A nonzero status leaves Save disabled; Test comes back only if the session
					// is still an admin session.
					AlertScriptAddDialog.this.setTestStatus("<html>Script exited with status " + this.result.get());
					AlertScriptAddDialog.this.testButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
				}
			}

			@Override
			public void handleException(final Exception e)
			{
				// addLineBreaksToHtmlString wraps long error messages inside the HTML label.
				// handleUpdate then restores Test and keeps Save off.
				AlertScriptAddDialog.this.setTestStatus("<html>" + BlueStringUtils.addLineBreaksToHtmlString(e.getMessage(), 60));
				AlertScriptAddDialog.this.handleUpdate();
			}
		}.start();
	}

	/**
	 * Can be called off the event thread; invokeNowOrLater applies the text on the Swing thread,
	 * and pack resizes the window to fit longer status messages.
	 */
	private void setTestStatus(final String string)
	{
		BlueSwingUtilities.invokeNowOrLater(new Runnable()
		{
			@Override
			public void run()
			{
				AlertScriptAddDialog.this.statusText.setText(string);
				AlertScriptAddDialog.this.invalidate();
				AlertScriptAddDialog.this.pack();
			}
		});
	}

	/**
	 * Builds a new configuration from the current fields each time; both test and save use it.
	 */
	private ScriptConfiguration getScriptConfiguration()
	{
		return new ScriptConfiguration(this.scriptTextField.getText(),
			this.residentCheckBox.isSelected());
	}

	/**
	 * Test needs an admin connection and non-empty command text. Save is always cleared because
	 * any change invalidates the last test.
	 */
	private void handleUpdate()
	{
		this.testButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin() && !this.scriptTextField.getText().isEmpty());
		this.saveButton.setEnabled(false);
	}
}
