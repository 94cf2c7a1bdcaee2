/*
 * Starts a headless exporter that streams live model data from the Management Server into a
 * database. main loads a serialized configuration and validates it, exiting with status 1 on
 * failure. realMain then sets up a bounded queue and connects the SQL emitter before starting its
 * thread. After that it subscribes to the server and schedules a periodic task that pulls model
 * updates and reconnects whenever the shared subscription in ConsoleMain has been cleared.
 */
package com.zenlavio.export;

import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.time.ServerClockLiveTime;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.factfinder.ui.console.CommandLineAuthUI;
import com.zenlavio.factfinder.ui.console.ConsoleClient;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.rmi.ClientType;
import com.zenlavio.ms.rmi.RLogin;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.SourceListener;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.PeriodicTask;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class DatabaseLoader {
	public static final int DefaultQueueCapacity = 1 * 1000 * 1000;
	public static final String QueueCapacity = "zenlavio.export.queuecapacity";

	public static final String ExportConfigFileName = "config/ExportConfiguration.xml";

	public static int PostfixSizeInTicks = 4;

	/**
	 * For a granularity of 5 minutes this returns 7 times DateUtils.OneMinuteInMillis.
	 */
	public static long calculateTimeWidth(int granularityInMinutes) {
		// Give it some extra time just for good measure
		return DateUtils.OneMinuteInMillis * (2 + granularityInMinutes);
	}

	public static void main(String[] args) {
		GlobalsConfig.markHeadless(); // Allows running inside a container without a display.
		Globals.load();
		Globals.initializeSwingThreadHangDetection();

		File configFile = new File(ExportConfigFileName);
		ExportConfiguration config = null;
		try {
			// The System.exit in the catch block stops the process, so config is never null when
			// validateConfig runs.
			config = (ExportConfiguration) IOUtils.deserializeFromFile(configFile);
		} catch (Exception e) {
			Globals.Log.error("Unable to load ExportConfiguration file at " + configFile.getAbsolutePath(), e);
			System.exit(1);
		}

		String error = config.validateConfig();
		if ( StringUtils.isNotEmpty(error) ) {
			Globals.Log.error("Unable to validate configuration:");
			Globals.Log.error(error);
			System.exit(1);
		}

		realMain(config);
	}

    private static void realMain(final ExportConfiguration config) {               
		int queueCapacity = Globals.getConfigInt(QueueCapacity, DefaultQueueCapacity);
		Globals.Log.info(QueueCapacity + "=" + queueCapacity);
		
		// A shared hand-off buffer of at most queueCapacity items, filled by the ModelExporter
		// built in connectToMs and drained by the SqlEmitter.
		final ArrayBlockingQueue<MetricEmitData> queue = new ArrayBlockingQueue<MetricEmitData>(queueCapacity);
		
		final SqlEmitter emitter = new SqlEmitter(config, queue);		
		ExportStatsPrinter.startStatsPrinting(emitter);
		
		try {
			// The database connection is made before the emitter thread starts, and a failure here
			// ends the process before anything is subscribed.
			emitter.connectToDatabase();
		} catch (Exception e) {
			Globals.Log.error("Unable to connect to Database Server: " + e, e);
			System.exit(1);
		}
		
		emitter.startEmitterThread();
		
		try {
			// The proxy socket factory is installed before the first RMI lookup, so every later
			// reconnect uses it as well.
			RmiGlobals.setSocketFactoryToProxy();
			connectToMs(config, queue);
		} catch (Exception e) {
			Globals.Log.error("Unable to connect to Management Server: " + e, e);
			System.exit(1);
		}
				
		// If applying updates fails, the subscription is cleared and the next run reconnects.
		new PeriodicTask("Export", new Runnable() { public void run() {
			// A null subscription means either an earlier fetch failed or a connection attempt did
			// not finish. This run first tries to reconnect, and on failure it waits a minute and
			// skips the fetch.
			if ( ConsoleMain.getClientModelSubscription() == null ) {
				try {
					connectToMs(config, queue);
				} catch (Exception e) {
					Globals.Log.error("Unable to connect to Management Server: " + e, e);
					DatabaseUtils.waitOneMinute();
					return;
				}
			}
			
			try {
				ConsoleMain.getClientModelSubscription().fetchAndApplyUpdates();
			} catch (Exception e) {
				Globals.Log.error("Error applying model updates: " + e, e);
				// Clearing the subscription makes the next run go through connectToMs again.
				ConsoleMain.setClientModelSubscription(null);
			}
		} }, 0L, 15000L);
	}
	
	// Also used to reconnect after the subscription has been lost.
	private static void connectToMs(ExportConfiguration config, BlockingQueue<MetricEmitData> queue) throws Exception {		
		// The steps below depend on order. The server connection, rules engine, property keys,
		// port names and server properties are registered before the live model is subscribed and
		// replayed.
		String msHostOrIp = config.msHostOrIp;
		int msPort = config.getMsPort();
        Properties msAuthentication = config.getMsAuthentication();
		
		Globals.Log.info("Attempting connection to Management Server '" + msHostOrIp + "' on port '" + msPort + "'...");
		
		RLogin rLogin = ConsoleMain.lookupRLogin(msHostOrIp, msPort);
		ConsoleMain.validateChecksums(rLogin);

		ConsoleClient consoleClient = new ConsoleClient();
		ConsoleMain.setConsoleClient(consoleClient);

		CommandLineAuthUI authUI = new CommandLineAuthUI(msAuthentication);
		
		RServer server = rLogin.login(authUI, consoleClient, ClientType.DBLoader);
		ConsoleMain.setServerConnection(server);
		consoleClient.setServer(server);
		
		RulesEngine.setRulesEngine(server.getRulesEngine());
		PropertyMapKeyManager.getInstance().setKeysForConsole(server.getPropertyMapKeys());
		PortNames.setPortNames(server.getPortNames());
		ConsoleMain.setMsProperties(server.getServerProperties());

		RModelSubscription modelSubscription = server.subscribeToLiveModel();
        ModelGraph initialModel = modelSubscription.getInitialModel().getModelGraphOnly();
        
		// The window covers the export granularity plus two extra minutes, ending at the initial
		// model's right time.
		long predecessorWindowWidth = calculateTimeWidth(config.granularityInMinutes);
		long serverTime = initialModel.getTimeSelection().getRightTime();
		ServerClockLiveTime selection = new ServerClockLiveTime( serverTime, predecessorWindowWidth );
		
		final EmittingModelGraph emittingModel = new EmittingModelGraph(selection);
		SourceListener emittingListener = new SourceListener(emittingModel);
		// DB Loader should not spew alerts.
		emittingListener.removeAlertHandlers();
		// Replays the initial model as events into emittingModel, so it already holds that state
		// before ModelExporter wraps it.
		initialModel.serializeToEvents(serverTime, emittingListener);

		ModelExporter modelExporter = new ModelExporter(emittingModel, queue, config.granularityInMinutes, config.exportFilters);
		EmittingClientModelSubscription emc = new EmittingClientModelSubscription(modelSubscription, modelExporter);
		// Publishing the subscription last means the periodic task only finds a non-null
		// subscription once every step above has succeeded.
		ConsoleMain.setClientModelSubscription(emc);
	}
}
