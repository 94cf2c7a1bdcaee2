/*
 * Edits the vCenter server URL, user name and password used for VMware connection settings. The
 * fields are loaded from ClientVMwareConfiguration when the panel is shown or when that
 * configuration notifies its listener, and the stored password is decrypted for display. Test &
 * Save encrypts the entered password into a new configuration and asks the server to verify it.
 * After a passing test and the user's confirmation, it sends the last loaded configuration and the
 * new one to the server. Disconnect sends a default-constructed configuration without testing, and
 * each save reloads the fields afterwards.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.ClientVMwareConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAdminAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.vmmap.VMMapEncryption;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.ObjectHolder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class VMwareIntegrationPanel extends AbstractAdminPanel
{
	public static final AdminAction ACTION = new AdminAction("vmWare", "VMware", "VMware Integration", null, 86);
	private static final String FeatureTitle = "VMware Integration";
	private static final String FeatureSubheading = "VMware vCenter connection information for VM mapping information and metrics";
	private static final String DefaultVcenterUrl = "https://vcenter.example.com/sdk/";

	private final BlueEventListener configChangeListener;
	private final JTextField serverText = new JTextField();
	private final JTextField usernameText = new JTextField();
	private final JPasswordField passwordField = new JPasswordField();
	private final JButton validateButton = new JButton();
	private final JButton disconnectButton = new JButton();

	/**
	 * Configuration last loaded by refreshUI; save sends it as the original alongside the new one.
	 */
	private VMwareConfiguration lastConfiguration;

	public VMwareIntegrationPanel(AdminContext context)
	{
		super(context, ACTION, AdminCategoryAction.INTEGRATION);

		this.configChangeListener = new BlueEventListener()
		{
			@Override
			public void eventHappened(Object event)
			{
				refreshUI();
			}
		};
	}

	@Override
	public AdminPanel init()
	{
		super.init();

		final JPanel panel = new ColoredPanel(Color.WHITE);

		// The first column holds right-aligned labels and the second holds fields filled to 250.
		panel.setLayout(new MigLayout("ins 5 21 20 20", "[align right][align left, fill, 250]"));
		this.setContentPane(panel);

		panel.add(new JLabel("Server:"));
		addValueChecker(serverText);
		panel.add(serverText);
		panel.add(new JLabel("(The URL to VMware vCenter typically ends with \"/sdk/\".)"), "wrap");
		panel.add(new JLabel("User name:"));
		addValueChecker(usernameText);
		panel.add(usernameText, "wrap");
		panel.add(new JLabel("Password:"));
		addValueChecker(passwordField);
		panel.add(passwordField, "wrap");

		validateButton.setAction(new SwingRmiAdminAction("Test & Save Settings")
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// Carries the server's answer out of the call. It starts with a fallback message,
				// and a null answer means verification passed.
				final ObjectHolder messageHolder = new ObjectHolder("Unknown execution error");
				// Built before the call starts, so the password is read, encrypted and wiped
				// first.
				final VMwareConfiguration tempConfig = createConfiguration();

				new SwingRmiCall("Connecting to vCenter", (BlueFrame) getAdminContext().getParentWindow())
				{
					@Override
					public void call() throws Exception
					{
						// See if the request succeeds
						String resultMessage = ConsoleMain.getServerConnection().verifyVMwareConfiguration(tempConfig);

						messageHolder.set(resultMessage);
					}

					@Override
					public void success()
					{
						if (messageHolder.get() == null)
						{
							// Saving happens only if the user picks Save in the success dialog.
							if(showTestSuccess())
							{
								// Connection information is good
								save(tempConfig);
							}
						}
						else
						{
							String errorMsg = (String) messageHolder.get();

							Globals.Log.info("VMware validation failure: " + errorMsg);

							JOptionPane.showMessageDialog((BlueFrame) getAdminContext().getParentWindow(),
								errorMsg, "Connection Failed", JOptionPane.ERROR_MESSAGE);
						}
					}
				}.start();
			}
		});

		panel.add(validateButton, "split, span 2, gap 0 0 15 0");

		disconnectButton.setAction(new SwingRmiAdminAction("Disconnect")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Saves a default-constructed configuration directly, without a verification
					// step.
					save(new VMwareConfiguration());
				}
			});
		panel.add(disconnectButton, "gap 10 0 15 0");

		this.setFocusTraversalKeysEnabled(true);
		ClientVMwareConfiguration.addListener(configChangeListener);

		// Field editability is fixed in init from the admin state at that moment.
		this.serverText.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		this.usernameText.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
		this.passwordField.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());

		this.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent event)
			{
				if ((0 != (event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)) && isShowing())
				{
					refreshUI();
				}
			}
		});

		return(this);
	}

	@Override
	public String getName()
	{
		return(FeatureTitle);
	}

	@Override
	public String getSubheading()
	{
		return(FeatureSubheading);
	}

	public void refreshUI()
	{
		if (! isShowing())
		{
			return;
		}

		this.lastConfiguration = ClientVMwareConfiguration.getCurrentCopy();

		String clearTextPassword = "";

		try
		{
			// If decryption fails, the error is logged and the password field gets the initial
			// value.
			clearTextPassword = VMMapEncryption.getClearText(lastConfiguration.encryptedPassword);
		} catch (GeneralSecurityException e)
		{
			Globals.Log.error("Couldn't decrypt server password: " + e, e);
		}

		serverText.setText(lastConfiguration.serverUrl);

		// An empty stored URL is replaced by the default vCenter URL as a starting value.
		if (serverText.getText().isEmpty())
		{
			serverText.setText(DefaultVcenterUrl);
		}

		usernameText.setText(lastConfiguration.userName);
		passwordField.setText(clearTextPassword);
		updateButtonState();

		// Selecting all lets typing replace the whole URL at once.
		serverText.selectAll();

		if (serverText.isEnabled())
		{
			serverText.requestFocusInWindow();
		}
	}

	@Override
	public void setVisible(boolean flag)
	{
		super.setVisible(flag);

		try
		{
			// Makes the test button the default button while the panel is visible, so Enter
			// triggers it. Any failure to reach the root pane, such as a parent window that is not
			// a BlueFrame, is ignored.
			JRootPane rootPane = ((BlueFrame) getAdminContext().getParentWindow()).getRootPane();

			if (flag)
			{
				rootPane.setDefaultButton(this.validateButton);
			}
			else
			{
				rootPane.setDefaultButton(null);
			}
		}
		catch(Exception e)
		{
			// not so important
		}
	}

	private boolean showTestSuccess()
	{
		// Ask user to verify
		Object[] options = {"Cancel", "Save"};

		int response = JOptionPane.showOptionDialog(this,
			"The configuration successfully connected and authenticated",
			"Connection Succeeded",
			JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
			options[1]);

		// showOptionDialog returns the option index. With {Cancel, Save}, Save is index 1, which
		// equals NO_OPTION, so this is true only when Save is chosen.
		return(response == JOptionPane.NO_OPTION);
	}

	private void save(final VMwareConfiguration tempConfig)
	{
		new SwingRmiCall("Saving")
		{
			@Override
			public void call() throws Exception
			{
				ConsoleMain.getServerConnection().changeVMwareConfiguration(VMwareIntegrationPanel.this.lastConfiguration,
					tempConfig);
			}

			@Override
			public void doFinally()
			{
				VMwareIntegrationPanel.this.refreshUI();
			}
		}.start();
	}

	private VMwareConfiguration createConfiguration()
	{
		String encryptedPassword = "";

		try
		{
			// Wipe the clear text password after encrypting it
			final char[] password = passwordField.getPassword();
			encryptedPassword = VMMapEncryption.getCipherText(new String(password));
			Arrays.fill(password, '\0');
		} catch (GeneralSecurityException e)
		{
			Globals.Log.error("Couldn't encrypt server password: " + e, e);
		}

		// Create the object to validate so it is current
		return(new VMwareConfiguration(serverText.getText(), usernameText.getText(), encryptedPassword));
	}

	private void addValueChecker(JTextField component)
	{
		component.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent evt)
			{
				updateButtonState();
			}

			public void insertUpdate(DocumentEvent evt)
			{
				updateButtonState();
			}

			public void removeUpdate(DocumentEvent evt)
			{
				updateButtonState();
			}
		});
	}

	private void updateButtonState()
	{
		// Testing requires an admin connection and a non-empty server and user name; the password
		// may be empty.
		validateButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin() && (!serverText.getText().isEmpty()) &&
			(! usernameText.getText().isEmpty()));

		disconnectButton.setEnabled(SwingRmiAdminAction.isConnectedAsAdmin());
	}
}
