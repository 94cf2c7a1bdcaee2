package com.zenlavio.factfinder.ui.console;

import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.factfinder.support.ShowUpdatesDialogTask;
import com.zenlavio.factfinder.support.UDRTask;
import com.zenlavio.factfinder.ui.ExpressTrialHostnameFrame;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.LiveFactFinderFrame;
import com.zenlavio.factfinder.ui.NagDialog;
import com.zenlavio.factfinder.ui.WelcomeDialog;
import com.zenlavio.factfinder.ui.admin.AdminFrame;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.render.MapData;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.trace.ProtocolResultDecoder;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.JreUtils;
import com.zenlavio.factfinder.ui.util.SwingInactivity;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseType;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.auth.FactFinderPrincipal;
import com.zenlavio.ms.rmi.ClientType;
import com.zenlavio.ms.rmi.RClient;
import com.zenlavio.ms.rmi.RLogin;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.server.TunnelingSocketFactoryProxy;
import com.zenlavio.ms.storage.StorageConstants;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.LoggingRunnable;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.WebStartUtils;
import com.zenlavio.util.extension.ExtensionManager;
import com.zenlavio.util.io.ChecksumMismatchException;

import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.jidesoft.plaf.LookAndFeelFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Start class of the FactFinder Console, and holder of the console's session with the Management
 * Server (MS): connection, user, licence, properties and live model subscription.
 * <p>
 * CommandLineConsole and the DB loader use the session members without any window, so those
 * (lookupRLogin, validateChecksums, the getters and setters) touch no Swing.
 */
public class ConsoleMain {

	/**
	 * The logged-in MS, or null while not connected. Set by attemptLogin before it returns.
	 */
	public static volatile RServer ServerConnection;

	/**
	 * Runs logins off the event thread, and the reachability probes while disconnected.
	 */
	public static final Timer ReconnectTimer = new BlueTimer("Reconnect", new BlueTimer.DefaultExceptionHandler(), true);

	/** Seconds between reachability probes while the MS connection is broken. */
	private static final long ReconnectProbePeriodMillis = 10 * 1000L;

	/** Polls for a connected collector (Express edition) before the troubleshooter is shown. */
	private static final long CollectorPollPeriodMillis = 15 * 1000L;
	private static final int CollectorPollsBeforeTroubleshooter = 4;

	private static final long OneDayMillis = 24 * 60 * 60 * 1000L;

	private static final String AdminHelpSetName = "com/zenlavio/factfinder/ui/help/resource/AdminHelp.hs";
	private static final String UserHelpSetName = "com/zenlavio/factfinder/ui/help/resource/UserHelp.hs";

	private static final Object lock = new Object();

	private static String msHost;
	private static int msPort = Server.DefaultRmiPort;
	private static volatile boolean msReachable;

	private static volatile FactFinderPrincipal connectedUser;
	private static volatile License serverLicense;
	private static volatile String serverVersionString;
	private static volatile Properties msProperties;
	private static volatile int clientInactivityTimeoutInMinutes;
	private static volatile RClient currentRClient;
	private static volatile ClientModelSubscription clientModelSubscription;

	private static TimerTask reconnectProbe;
	private static TimerTask collectorPoll;
	private static Timer supportTimer;

	private static HelpBroker adminHelpBroker;
	private static HelpBroker userHelpBroker;

	private ConsoleMain() {
	}

	// ---------------------------------------------------------------------------------------
	// Start-up

	/**
	 * Starts the console: optional arguments are the MS host and port ("host", "host port" or
	 * "host:port"); with a host the login starts at once, otherwise the login dialog waits.
	 */
	public static void main(final String[] args) throws Exception {
		Globals.load();
		JreUtils.init();
		BlueFonts.init(false, Globals.getConfigBoolean(BlueFonts.USE_ASIAN_FONT, false));
		if (WebStartUtils.isWebstart()) {
			WebStartUtils.fixWebStartShortcut();
		}
		RmiGlobals.setSocketFactoryToProxy();
		ExtensionManager.loadBundledExtensions();
		ConsoleStatsPrinter.startStatsPrinting();

		String host = null;
		String port = "";
		if (args.length > 0) {
			host = args[0];
			if (args.length > 1) {
				port = args[1];
			} else if (host.indexOf(':') > 0) {
				port = host.substring(host.indexOf(':') + 1);
				host = host.substring(0, host.indexOf(':'));
			}
		} else if (WebStartUtils.getCodebase() != null) {
			host = WebStartUtils.getCodebase().getHost();
		}
		final String autoHost = host;
		final String autoPort = port;

		SwingUtilities.invokeAndWait(new Runnable() {
			@Override public void run() {
				LookAndFeelFactory.installJideExtension();
				LoginDialog loginDialog = new LoginDialog();
				loginDialog.pack();
				loginDialog.setLocationRelativeTo(null);
				loginDialog.setVisible(true);
				if (autoHost != null) {
					loginDialog.tryAutomatedLogin(autoHost, autoPort);
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Login

	public static void setLoginParams(String host, int port) {
		synchronized (lock) {
			msHost = host;
			msPort = port;
		}
	}

	public static void clearLoginParams() {
		synchronized (lock) {
			msHost = null;
			msPort = Server.DefaultRmiPort;
			msReachable = false;
		}
	}

	public static String getMsHost() {
		synchronized (lock) {
			return msHost;
		}
	}

	/**
	 * "host:port" of the target MS, the form GlobalUIConfiguration.addRecentConnection reads.
	 */
	public static String getMsHostPort() {
		synchronized (lock) {
			return msHost + ":" + msPort;
		}
	}

	public static boolean isMsReachable() {
		return msReachable;
	}

	/**
	 * Looks up the MS login object in the RMI registry at host:port, through the tunnelling
	 * socket factory set up for that MS.
	 */
	public static RLogin lookupRLogin(String host, int port) throws Exception {
		TunnelingSocketFactoryProxy.initClientFactory(host, port);
		return (RLogin) LocateRegistry.getRegistry(host, port).lookup(RLogin.ExportedRmiLoginObjectName);
	}

	/**
	 * Refuses an MS whose serializable classes differ from this console's.
	 */
	public static void validateChecksums(RLogin rLogin) throws Exception {
		String localChecksum = VersionUtils.getSerializableChecksumString();
		String remoteChecksum = rLogin.getSerializableChecksum();
		if (VersionUtils.isChecksumMismatch(localChecksum, remoteChecksum)) {
			throw new ChecksumMismatchException(localChecksum, VersionUtils.getSummaryString(), remoteChecksum,
					rLogin.getReleaseAndVersion());
		}
	}

	/**
	 * Logs in to the MS set by setLoginParams, prompting through a ConsoleAuthUI, and installs the
	 * server's configurations and tables in this console.
	 */
	public static void attemptLogin() throws Exception {
		String host;
		int port;
		synchronized (lock) {
			host = msHost;
			port = msPort;
		}
		if (host == null) {
			throw new LoginException("No Management Server given");
		}

		RLogin rLogin;
		try {
			rLogin = lookupRLogin(host, port);
			serverVersionString = rLogin.getReleaseAndVersion();
		} catch (Exception e) {
			msReachable = false;
			throw e;
		}
		msReachable = true;
		validateChecksums(rLogin);

		ConsoleClient client = new ConsoleClient();
		setConsoleClient(client);
		RServer server = rLogin.login(new ConsoleAuthUI(), client, ClientType.Console);

		connectedUser = server.getUser();
		serverLicense = server.getLicense();
		clientInactivityTimeoutInMinutes = server.getClientInactivityTimeoutInMinutes();
		setServerConnection(server);
		client.setServer(server);

		RulesEngine.setRulesEngine(server.getRulesEngine());
		PropertyMapKeyManager.getInstance().setKeysForConsole(server.getPropertyMapKeys());
		PortNames.setPortNames(server.getPortNames());
		ProtocolResultDecoder.setInstance(server.getProtocolResultDecoder());
		setMsProperties(server.getServerProperties());

		for (String extension : ExtensionManager.checksumByExtension.keySet()) {
			String remote = server.getExtensionSerializableChecksum(extension);
			if (remote == null || !remote.equals(ExtensionManager.getExtensionSerializableChecksum(extension))) {
				Globals.Log.warn("Extension " + extension + " differs from the Management Server's: " + remote);
			}
		}
		Globals.Log.info("Logged in to " + host + ":" + port + " as " + connectedUser);
	}

	public static void printDeltaTime(String stage, long t1, long t2) {
		Globals.Log.info(stage + " took " + (t2 - t1) + " ms");
	}

	/**
	 * Shows why a login failed; the login dialog stays open.
	 */
	public static void showLoginError(Exception e) {
		Globals.Log.warn("Login failed: " + e, e);
		String message;
		if (e instanceof java.rmi.ConnectException || e instanceof java.rmi.UnknownHostException
				|| e instanceof java.rmi.NotBoundException) {
			message = "Unable to connect to the Management Server at " + getMsHostPort();
		} else if (e.getLocalizedMessage() != null) {
			message = e.getLocalizedMessage();
		} else {
			message = e.toString();
		}
		JOptionPane.showMessageDialog(null, "<html><p>FactFinder Console had an error while logging in: <br>" + message, "Login Failed", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Turns the initial model into the console's live model and opens the console windows: the
	 * first FactFinder frame, or on a re-login a new one in place of the open live frames.
	 */
	public static void doPostLoginSwingWork(RModelSubscription modelSubscription, ModelGraph modelGraph) {
		BlueSwingUtilities.checkSwingThread();
		ConsoleUiClientModelSubscription subscription = ConsoleUiClientModelSubscription.createOngoingSubscription(modelSubscription, modelGraph);
		// After each live update, the map of the App Explorer shown goes to the MS (/api/map) if a
		// paint changed it since the last push; the JSON is taken on the event thread that fills it.
		subscription.setUpdateHook(new LoggingRunnable() {
			@Override public void doRun() throws Exception {
				final ObjectHolder<String> json = new ObjectHolder<String>();
				BlueSwingUtilities.invokeNowOrWait(new Runnable() {
					@Override public void run() {
						if (MapData.exportJson && MapData.mapChanged) {
							MapData.mapChanged = false;
							json.set(MapData.getJson());
						}
					}
				});
				if (json.get() != null) {
					getServerConnection().pushMapData(MapData.getAppName(), json.get());
				}
			}
		});
		setClientModelSubscription(subscription);
		SwingRmiAction.setAllEnabled(true);
		SwingInactivity.setInactivityCallback(new InactivityLogoutRunnable(), clientInactivityTimeoutInMinutes);
		synchronized (lock) {
			stopReconnectProbe();
		}

		GlobalUIConfiguration.getConfiguration().addRecentConnection(getMsHostPort());
		GlobalUIConfiguration.getConfiguration().saveData();

		startSupportTasks();

		if (!FactFinderFrame.getFrameCollection().isEmpty()) {
			// Re-login: the open frames show the previous live model, so a new frame replaces them.
			java.util.List<FactFinderFrame> previous = new java.util.ArrayList<FactFinderFrame>(FactFinderFrame.getFrameCollection());
			showFirstFactFinderFrame();
			for (FactFinderFrame frame : previous) {
				if (frame instanceof LiveFactFinderFrame) {
					frame.closeBlueFrame();
				}
			}
			refreshStatusBars();
		} else if (isExpressEditionTrial() && StringUtils.isBlank(LicenseUtils.getCollectorIpOrHostName(serverLicense))) {
			ExpressTrialHostnameFrame.open(null);
		} else {
			showFirstFactFinderFrame();
		}
	}

	/**
	 * Builds and shows the live FactFinder frame with its standard tabs, then the welcome or trial
	 * dialogs.
	 */
	public static void showFirstFactFinderFrame() {
		final LiveFactFinderFrame frame = new LiveFactFinderFrame();
		frame.addAppCenterTab();
		frame.addAppDashboardTab();
		frame.addTopTxDashboardTab();
		frame.addMyTxDashboardTabIfNecessary();
		frame.setSelectedTab(0);
		frame.packAndShow(null);

		final boolean showWelcome = ClientProfileConfiguration.getCurrentCopy() != null
				&& ClientProfileConfiguration.getCurrentCopy().isShowWelcome();
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				if (showWelcome) {
					WelcomeDialog.getInstance().showDialog(frame);
				} else if (isExpressEditionTrial()) {
					NagDialog nagDialog = new NagDialog(frame, null);
					nagDialog.pack();
					nagDialog.setLocationRelativeTo(frame);
					nagDialog.setVisible(true);
				}
			}
		});

		if (isExpressEdition()) {
			startCollectorPolling(frame);
		}
	}

	/**
	 * Express edition: if no collector connects within a minute, the frame shows the collector
	 * troubleshooter instead of its tabs.
	 */
	private static void startCollectorPolling(final FactFinderFrame frame) {
		synchronized (lock) {
			stopCollectorPolling();
			collectorPoll = new CollectorPoll(frame, 1);
			ReconnectTimer.schedule(collectorPoll, CollectorPollPeriodMillis);
		}
	}

	/**
	 * One poll; schedules the next one itself while it is still the current poll (BlueTimer's
	 * cancel does not stop repeating tasks).
	 */
	private static class CollectorPoll extends TimerTask {
		private final FactFinderFrame frame;
		private final int poll;

		CollectorPoll(FactFinderFrame frame, int poll) {
			this.frame = frame;
			this.poll = poll;
		}

		@Override public void run() {
			BlueSwingUtilities.invokeNowOrWait(new LoggingRunnable() {
				@Override public void doRun() throws Exception {
					synchronized (lock) {
						if (collectorPoll != CollectorPoll.this) {
							return;
						}
						collectorPoll = null;
					}
					ModelGraph live = getConsoleLiveModel();
					if (live == null || !frame.isDisplayable() || live.getNumConnectedAgents() > 0) {
						return;
					}
					if (poll >= CollectorPollsBeforeTroubleshooter) {
						frame.displayTroubleshooter(true);
						frame.validate();
						frame.repaint();
						return;
					}
					synchronized (lock) {
						collectorPoll = new CollectorPoll(frame, poll + 1);
						ReconnectTimer.schedule(collectorPoll, CollectorPollPeriodMillis);
					}
				}
			});
		}
	}

	public static void stopCollectorPolling() {
		synchronized (lock) {
			collectorPoll = null;
		}
	}

	/**
	 * Usage report and update check, once a day while the console runs.
	 */
	private static void startSupportTasks() {
		synchronized (lock) {
			if (supportTimer == null) {
				supportTimer = new BlueTimer("Support Tasks", new BlueTimer.DefaultExceptionHandler(), true);
				supportTimer.schedule(new UDRTask(), 60 * 1000L, OneDayMillis);
				supportTimer.schedule(new TimerTask() {
					@Override public void run() {
						if (getServerConnection() == null || FactFinderFrame.getFrameCollection().isEmpty()) {
							return;
						}
						new ShowUpdatesDialogTask(FactFinderFrame.getFrameCollection().iterator().next(), false, null).run();
					}
				}, 2 * 60 * 1000L, OneDayMillis);
			}
		}
	}

	/**
	 * Logs in again to the remembered MS (from a status bar click), then does the post-login work.
	 */
	public static void relogin() {
		ReconnectTimer.schedule(new TimerTask() {
			@Override public void run() {
				try {
					attemptLogin();
					final RModelSubscription modelSubscription = ServerConnection.subscribeToLiveModel();
					final ModelGraph modelGraph = modelSubscription.getInitialModel().getModelGraphWithAppModel();
					BlueSwingUtilities.invokeNowOrWait(new Runnable() {
						@Override public void run() {
							doPostLoginSwingWork(modelSubscription, modelGraph);
						}
					});
				} catch (final Exception e) {
					endSession();
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							showLoginError(e);
							SwingRmiAction.setAllEnabled(false);
							refreshStatusBars();
						}
					});
				}
			}
		}, 0L);
	}

	/**
	 * Ends the session: the console keeps its windows, disconnected, until a relogin.
	 */
	public static void logout() {
		Globals.Log.info("Logging out of " + getMsHostPort());
		endSession();
		AdminFrame.clearInstance();
		Tutorial.clearAll();
		BlueSwingUtilities.invokeNowOrLater(new Runnable() {
			@Override public void run() {
				SwingRmiAction.setAllEnabled(false);
				refreshStatusBars();
			}
		});
	}

	/**
	 * Called from any thread, possibly many times, when an RMI call to the MS fails: marks the
	 * console disconnected and probes the MS until it answers again.
	 */
	public static void msConnectionBroken() {
		boolean consoleUi;
		synchronized (lock) {
			if (ServerConnection == null) {
				// already disconnected
				return;
			}
			consoleUi = clientModelSubscription instanceof ConsoleUiClientModelSubscription;
			Globals.Log.warn("Connection to the Management Server " + getMsHostPort() + " is broken");
			msReachable = false;
			endSession();
			stopReconnectProbe();
			if (consoleUi && msHost != null) {
				scheduleReconnectProbe();
			}
		}
		if (consoleUi) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					SwingRmiAction.setAllEnabled(false);
					refreshStatusBars();
				}
			});
		}
	}

	/** Schedules one reachability probe, which schedules the next while the MS does not answer. */
	private static void scheduleReconnectProbe() {
		reconnectProbe = new TimerTask() {
			@Override public void run() {
				probeMs(this);
			}
		};
		ReconnectTimer.schedule(reconnectProbe, ReconnectProbePeriodMillis);
	}

	/** Reachability probe: once the MS registry answers again, the status bars offer a login. */
	private static void probeMs(TimerTask probe) {
		String host;
		int port;
		synchronized (lock) {
			if (reconnectProbe != probe || ServerConnection != null || msHost == null) {
				return;
			}
			host = msHost;
			port = msPort;
		}
		boolean reachable;
		try {
			lookupRLogin(host, port).getReleaseAndVersion();
			reachable = true;
		} catch (Exception e) {
			reachable = false;
		}
		synchronized (lock) {
			if (reconnectProbe != probe) {
				return;
			}
			if (!reachable) {
				scheduleReconnectProbe();
				return;
			}
			msReachable = true;
			reconnectProbe = null;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				refreshStatusBars();
			}
		});
	}

	private static void stopReconnectProbe() {
		reconnectProbe = null;
	}

	/** Drops the session: no connection, user, client or live subscription. */
	private static void endSession() {
		ServerConnection = null;
		connectedUser = null;
		currentRClient = null;
		ClientModelSubscription subscription = clientModelSubscription;
		if (subscription instanceof ConsoleUiClientModelSubscription) {
			((ConsoleUiClientModelSubscription) subscription).disconnect();
		}
	}

	private static void refreshStatusBars() {
		for (FactFinderFrame frame : FactFinderFrame.getFrameCollection()) {
			frame.getStatusBar().resetConnectedStatus();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Session state

	public static RServer getServerConnection() {
		return ServerConnection;
	}

	public static void setServerConnection(RServer server) {
		ServerConnection = server;
	}

	public static FactFinderPrincipal getConnectedUser() {
		return connectedUser;
	}

	public static License getServerLicense() {
		return serverLicense;
	}

	public static boolean isExpressEdition() {
		License license = serverLicense;
		return license != null && license.type.isExpressEdition();
	}

	public static boolean isExpressEditionTrial() {
		License license = serverLicense;
		return license != null && license.type == LicenseType.FactFinderExpressTrial;
	}

	public static String getServerVersionString() {
		return serverVersionString;
	}

	public static void setMsProperties(Properties properties) {
		msProperties = properties;
	}

	public static Properties getMsProperties() {
		return msProperties;
	}

	public static void setConsoleClient(ConsoleClient client) {
		currentRClient = client;
	}

	public static RClient getCurrentRClient() {
		return currentRClient;
	}

	public static void setClientModelSubscription(ClientModelSubscription subscription) {
		ClientModelSubscription previous = clientModelSubscription;
		clientModelSubscription = subscription;
		if (previous != subscription && previous instanceof ConsoleUiClientModelSubscription) {
			((ConsoleUiClientModelSubscription) previous).disconnect();
		}
	}

	public static ClientModelSubscription getClientModelSubscription() {
		return clientModelSubscription;
	}

	public static ConsoleUiClientModelSubscription getLiveSubscription() {
		ClientModelSubscription subscription = clientModelSubscription;
		return subscription instanceof ConsoleUiClientModelSubscription ? (ConsoleUiClientModelSubscription) subscription : null;
	}

	public static ModelGraph getConsoleLiveModel() {
		ClientModelSubscription subscription = clientModelSubscription;
		return subscription == null ? null : subscription.getModelGraph();
	}

	/**
	 * Console temp directory under the install path, or null (system temp) if it can't be made.
	 */
	public static File getTempDir() {
		File dir = new File(DirUtils.translateToInstalledPath(StorageConstants.Temp_Directory));
		return DirUtils.ensureDirectory(dir) ? dir : null;
	}

	// ---------------------------------------------------------------------------------------
	// Help

	public static boolean shouldShowAdminHelp() {
		FactFinderPrincipal user = connectedUser;
		return user != null && user.isAdmin();
	}

	public static HelpBroker showAdminHelpFrame(Container parent) {
		synchronized (lock) {
			if (adminHelpBroker == null) {
				adminHelpBroker = createHelpBroker(AdminHelpSetName, "FactFinder Administrator Help");
			}
		}
		return showHelp(adminHelpBroker, parent);
	}

	public static HelpBroker showUserHelpFrame(Container parent) {
		synchronized (lock) {
			if (userHelpBroker == null) {
				userHelpBroker = createHelpBroker(UserHelpSetName, "FactFinder Help");
			}
		}
		return showHelp(userHelpBroker, parent);
	}

	private static HelpBroker createHelpBroker(String helpSetName, String title) {
		HelpSet helpSet = null;
		URL url = HelpSet.findHelpSet(ConsoleMain.class.getClassLoader(), helpSetName);
		if (url != null) {
			try {
				helpSet = new HelpSet(ConsoleMain.class.getClassLoader(), url);
			} catch (Exception e) {
				Globals.Log.error("Unable to read help set " + url + ": " + e, e);
			}
		} else {
			Globals.Log.warn("Help set " + helpSetName + " is not on the class path");
		}
		if (helpSet == null) {
			helpSet = new HelpSet();
			helpSet.setTitle(title);
		}
		return helpSet.createHelpBroker();
	}

	/** Opens or raises the help window, at the topic of the parent's "HelpID" if it has one. */
	private static HelpBroker showHelp(HelpBroker broker, Container parent) {
		String helpId = parent instanceof java.awt.Component ? CSH.getHelpIDString((java.awt.Component) parent) : null;
		if (helpId != null && broker.getHelpSet().getCombinedMap().isValidID(helpId, broker.getHelpSet())) {
			broker.setCurrentID(helpId);
		}
		broker.setDisplayed(true);
		return broker;
	}
}
