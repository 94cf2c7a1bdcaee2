/*
 * Shows a login window that collects the management server host and an optional port, offers
 * recent connections from the saved UI configuration, and runs the login away from the Swing
 * thread. The Connect button is enabled only while the host text is non-empty, and Enter in any
 * component clicks it. A click parses the port, shows a light box with an indeterminate progress
 * bar, and schedules the login, live-model subscription and initial model fetch on
 * ConsoleMain.ReconnectTimer. On success the post-login Swing work runs and the window is
 * disposed; on failure the error is shown and the login parameters are cleared; in every case the
 * light box is then hidden.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.components.HintedFormattedTextField;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class LoginDialog extends BlueFrame {

	private final HintedTextField hostField;
	private final HintedFormattedTextField portField;
	private final JButton connectButton;


	public LoginDialog() {
		super("FactFinder Console");

		getContentPane().setLayout(new BorderLayout());
		// Closing this window ends the process through EXIT_ON_CLOSE.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setResizable(false);

		connectButton = new JButton("Connect");

		hostField = new HintedTextField("Management Server IP/Hostname");
		// No grouping and no fraction digits, so a port such as 10000 shows as 10000 rather than
		// 10,000 or 10000.0.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		numberFormat.setMaximumFractionDigits(0);
		portField = new HintedFormattedTextField(numberFormat, "Optional Port", Server.DefaultRmiPortText);

		// Re-evaluated on every edit so the button tracks the host field; only emptiness is
		// checked, so a whitespace-only host enables Connect and is trimmed to an empty host on
		// click.
		hostField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void removeUpdate(DocumentEvent e) {
				checkLoginEnablement();
			}

			@Override public void insertUpdate(DocumentEvent e) {
				checkLoginEnablement();
			}

			@Override public void changedUpdate(DocumentEvent e) {
				checkLoginEnablement();
			}

			private void checkLoginEnablement() {
				connectButton.setEnabled(!hostField.getText().isEmpty());
			}
		});
		// Starts disabled; if a recent connection prefills the host below, that setText fires the
		// document listener and re-enables the button.
		connectButton.setEnabled(false);

		LinkedList<GlobalUIConfiguration.ConfigurationData.ConnectionInfo> recentConnections = GlobalUIConfiguration.getConfiguration().getRecentConnections();
		// Prefills from the first entry of the recent list; an empty list leaves both fields
		// blank.
		if (recentConnections.size() > 0) {
			hostField.setText(recentConnections.getFirst().getHost());
			portField.setText(recentConnections.getFirst().getPort().toString());
		}

		final JComboBox<GlobalUIConfiguration.ConfigurationData.ConnectionInfo> previousConnectionsComboBox = new JComboBox<GlobalUIConfiguration.ConfigurationData.ConnectionInfo>();
		for (GlobalUIConfiguration.ConfigurationData.ConnectionInfo recentConnection : recentConnections) {
			previousConnectionsComboBox.addItem(recentConnection);
		}

		// Choosing a previous connection copies its host and port into the fields, so it replaces
		// anything already typed.
		previousConnectionsComboBox.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				GlobalUIConfiguration.ConfigurationData.ConnectionInfo item = (GlobalUIConfiguration.ConfigurationData.ConnectionInfo) previousConnectionsComboBox.getSelectedItem();
				hostField.setText(item.getHost());
				portField.setText(item.getPort().toString());
			}
		});

		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new MigLayout("wrap 2, fillx", "[][fill]"));
		fieldsPanel.setOpaque(false);
		fieldsPanel.setBackground(Color.white);

		JLabel previousConnectionsLabel = new JLabel("Previous");
		previousConnectionsLabel.setToolTipText("Choose a previous connection");
		fieldsPanel.add(previousConnectionsLabel, "align right");
		fieldsPanel.add(previousConnectionsComboBox, "align left, w 250!");

		// If we have no previous connections, make sure to disable the combo box and its label
		if (previousConnectionsComboBox.getModel().getSize() == 0) {
			previousConnectionsComboBox.setEnabled(false);
			previousConnectionsLabel.setEnabled(false);
		}

		JLabel hostLabel = new JLabel("Host");
		hostLabel.setToolTipText("Management Server IP/Hostname");
		fieldsPanel.add(hostLabel, "align right");
		fieldsPanel.add(hostField, "align left, w 250!");

		JLabel portLabel = new JLabel("Port");
		portLabel.setToolTipText("Optional Port (e.g., " + Server.DefaultRmiPortText + ")");
		fieldsPanel.add(portLabel, "align right");
		fieldsPanel.add(portField, "align left, w 100!");

		LoginPanel loginPanel = new LoginPanel();
		loginPanel.setFieldsPanel(fieldsPanel);
		getContentPane().add(loginPanel, BorderLayout.NORTH);


		JPanel buttonPanel = new JPanel();
		connectButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				String host = hostField.getText().trim();
				String portStr = portField.getText().trim();
				// An empty port field falls back to the default RMI port.
				int port;
				try {
					port = portStr.isEmpty() ? Server.DefaultRmiPort : Integer.parseInt(portStr);
				} catch (NumberFormatException ex) {
					ConsoleMain.showLoginError(ex);
					return;
				}
				loginClicked(host, port);
			}
		});
		buttonPanel.add(connectButton);
		JButton exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		buttonPanel.add(exitButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// Runs after every component has been added, so each one gets the Enter listener;
		// components added later would not.
		recursivelyAddEnterKeyListener(getContentPane());
	}


	private void recursivelyAddEnterKeyListener(Component component) {
		component.addKeyListener(new KeyAdapter() {
			@Override public void keyTyped(KeyEvent e) {
				// Enter acts only while Connect is enabled, so it does nothing while the host is
				// empty.
				if (e.getKeyChar() == '\n' && connectButton.isEnabled()) {
					connectButton.doClick();
				}
			}
		});
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				recursivelyAddEnterKeyListener(child);
			}
		}
	}


	@Override protected boolean countThisFrame() {
		return true;
	}


	/**
	 * Fills both fields and presses Connect in code; a disabled button fires no action from
	 * doClick, so an empty host does nothing.
	 */
	public void tryAutomatedLogin(String host, String port) {
		hostField.setText(host);
		portField.setText(port);

		connectButton.doClick();
	}


	private void loginClicked(final String host, final int port) {
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		// Cancel in the light box exits the process with status 1 rather than interrupting the
		// pending login task.
		LoginDialog.this.showLightBox("Logging in...", progressBar, new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Globals.Log.warn("User clicked cancel while logging in.  Exiting FactFinder Console...");
				System.exit(1);
			}
		});

		// The network work runs on ConsoleMain.ReconnectTimer with no delay, keeping the Swing
		// thread free while the light box is shown.
		ConsoleMain.ReconnectTimer.schedule(new TimerTask() {
			@Override public void run() {
				// Parameters are stored before the attempt; the failure path below clears them
				// again.
				ConsoleMain.setLoginParams(host, port);
				try {
					// Each phase (login, subscribe, initial model fetch) is timed, and the
					// interval is passed to printDeltaTime.
					long t1 = System.currentTimeMillis();
					ConsoleMain.attemptLogin();
					long t2 = System.currentTimeMillis();
					ConsoleMain.printDeltaTime("Attempt Login", t1, t2);
					final RModelSubscription modelSubscription = ConsoleMain.ServerConnection.subscribeToLiveModel();
					long t3 = System.currentTimeMillis();
					ConsoleMain.printDeltaTime("Subscribe to Live", t2, t3);
					final ModelGraph modelGraph = modelSubscription.getInitialModel().getModelGraphWithAppModel();
					ConsoleMain.printDeltaTime("Get Initial Model/Apps", t3, System.currentTimeMillis());

					// Post-login setup and dispose run together on the Swing thread; dispose
					// happens only if doPostLoginSwingWork returns without throwing.
					BlueSwingUtilities.invokeNowOrWait(new Runnable() {
						@Override public void run() {
							ConsoleMain.doPostLoginSwingWork(modelSubscription, modelGraph);
							LoginDialog.this.dispose();
						}
					});
				} catch (final Exception e) {
					// The error display and the clearing of parameters run on the Swing thread,
					// leaving the window open for another try.
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							ConsoleMain.showLoginError(e);
							ConsoleMain.clearLoginParams();
						}
					});
				} finally {
					// Queued on every outcome; on success it runs after the Swing work above.
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							LoginDialog.this.hideLightBox();
						}
					});
				}
			}
		}, 0L);
	}
}
