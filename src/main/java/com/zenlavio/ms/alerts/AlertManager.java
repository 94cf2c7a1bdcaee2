/*
 * Evaluates alert rules against the server's live model every 15 seconds and routes the resulting
 * fired and cleared alert events to configured actions. A periodic task hands each tick to the
 * Swing thread. There, doPeriodicAlertEvaluation checks each enabled rule through an
 * AlertStatusMap, which calls back into the inner handler. The handler records the event in the
 * current cycle's bundle, logs it and dispatches it by action type to a registered AlertHandler.
 * The configuration is loaded from an XML file at construction and replaced with an optimistic
 * equality check in changeConfiguration; copies are handed out under the instance lock.
 * eventsThisCycle is set for the span of startup's all-clear or of one evaluation cycle, and is
 * reset to null afterwards.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.trafficlights.TrafficLightAnalyzerFacade;
import com.zenlavio.ms.alerts.action.EmailAlertAction;
import com.zenlavio.ms.alerts.action.ScriptAlertAction;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.server.SwingDispatcher;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.PeriodicTask;
import com.zenlavio.util.ProcessUUID;
import com.zenlavio.util.ReflectionUtils;
import com.zenlavio.util.StaleConfigException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class AlertManager {
	/**
	 * Receives every event that alertStatusMap produces and first adds it to eventsThisCycle, so
	 * it may only be called while a bundle is set; otherwise addEvent runs on null.
	 */
	private class AlertManagerAlertActionHandler implements FiredAlertHandler {
		
		public void handleFiredAlert(FiredAlert alert) {
			IEventNode event = alert.event;
			eventsThisCycle.addEvent(event);
			String type = event.getType();
			
			// A fired event logs a one-line description with its context, then runs every action
			// the rule names.
			if (type.equals("AlertThresholdExceeded")) {
				String oneLine = AlertFormat.formatTypeAndConditionPlain(alert.rule, event, true);
				String context = AlertFormat.formatContextPlain(event);
				FiredAlertLogger.info(event.getGuid() + " Fired - " + oneLine + " - " + context);
				handleAllRelatedActions(alert, true);
			} else if (type.equals("AlertThresholdClear")) {
				FiredAlertLogger.info(event.getGuid() + " Cleared");
				handleAllRelatedActions(alert, false);
			} else if (type.equals("AlertThresholdAllClear")) {
				FiredAlertLogger.info("Cleared All Alerts");
				Map<String, AlertAction> actionMap = getAlertActionConfigurationCopy();
				for (AlertAction action : actionMap.values()) {
					if (action.sendClear) {
						handleAlertWithAction(alert, action, null);
					}
				}
			} else {
				throw new IllegalStateException("Unexpected type for Fired Alert: " + type);
			}
		}
		
		/**
		 * Matches the rule's action names against a snapshot of the configured actions. With
		 * fired=true each action that is found runs; with fired=false only those with sendClear
		 * run. A name missing from the configuration is logged and skipped, and the remaining
		 * names are still processed.
		 */
		private void handleAllRelatedActions(FiredAlert alert, boolean fired) {
			final MetricAlertRule rule = alert.rule;
			Map<String, AlertAction> actionMap = getAlertActionConfigurationCopy();
			for (String actionName : rule.getAlertActions()) {
				if ("ConsolePopup".equals(actionName)) {
					continue; //already handled by listener
				}
				AlertAction action = actionMap.get(actionName);
				if (action == null) {
					//the action doesn't exist
					Globals.Log.warn("Unable to locate/perform AlertAction: " + actionName);
					continue;
				}
				if (fired || action.sendClear) {
					handleAlertWithAction(alert, action, actionName);
				}
			}
		}

		/**
		 * Resolves action.type to a registered handler ("Email" and "Script" are registered by the
		 * constructor) and passes that action's own config. A blank type or an unknown handler is
		 * logged, and the alert is dropped for this action only.
		 */
		private void handleAlertWithAction(FiredAlert alert, AlertAction action, String actionName) {
			if ("ConsolePopup".equals(actionName)) {
				return; //already handled by listener
			}
			
			String handlerType = action.type;
			if (BlueStringUtils.isEmpty(handlerType)) {
				Globals.Log.warn("AlertAction has no type: " + actionName);
				return;
			}

			AlertHandler alertHandler = alertHandlerMap.get(handlerType);
			if (alertHandler == null) {
				Globals.Log.warn("No handler defined for AlertAction type: " + handlerType);
				return;
			}
			
			alertHandler.handleAlert(alert, action.config);
		}
	}
	
    /**
     * A separate named log4j logger, so the fired and cleared history can be directed apart from
     * Globals.Log.
     */
    public static final Logger FiredAlertLogger = Logger.getLogger("AlertLogger");

	public static final File ConfigurationFile = new File("config/AlertConfiguration.xml");
	/**
	 * 15 seconds in milliseconds, passed as both timing arguments of the evaluation PeriodicTask.
	 */
	private static final long TimerPeriod = 15 * 1000;	
	
	/**
	 * These are static, so the totals are shared by all instances until the getAndClear methods
	 * reset them.
	 */
	private static final AtomicInteger alertEvaluationCount = new AtomicInteger();
	private static final AtomicInteger alertEventCount = new AtomicInteger();
	private static final AtomicLong alertEvaluationTime = new AtomicLong();
	
	/**
	 * Keeps the per-rule, per-source alert state across cycles; its callbacks land in the inner
	 * handler, which needs eventsThisCycle to be set.
	 */
	private final AlertStatusMap alertStatusMap = new AlertStatusMap(new AlertManagerAlertActionHandler());

	
	/**
	 * Keyed by AlertAction.type; registering a type again replaces the earlier handler.
	 */
	private final Map<String, AlertHandler> alertHandlerMap = new ConcurrentHashMap<String, AlertHandler>();
	/**
	 * Receives each non-empty cycle bundle after it has been published to the server.
	 */
	private final SwingDispatcher extraAlertListeners = new SwingDispatcher();
	private final Server server;
	
	/** Alerts which have occurred since the last update cycle ended */
	private EventBundle eventsThisCycle;

	/** Stored alert threshold rules (with backoff times) */
	private AlertConfiguration configuration;

	private PeriodicTask timer;
	
	/** Set of applications that have at least one alert enabled */
	private Set<Application> appsWithEnabledAlerts;
	
	
	/** Constructor.  This alert manager will run against the server's live model. */
	public AlertManager(Server liveServer) {
		this.server = liveServer;
		// Loaded before any handler is registered; deserialize substitutes an empty configuration
		// when the file is missing or unreadable.
		this.configuration = deserialize();
		addAlertHandler("Email", new EmailAlertAction(this));
		addAlertHandler("Script", new ScriptAlertAction());
	}
	
	public void addAlertHandler(String type, AlertHandler handler) {
		alertHandlerMap.put(type, handler);
	}

    /** Add a listener that is notified on the swing thread when alerts are fired */
	public void addAlertListener(ZenlaVioEventListener alertListener) {
		extraAlertListeners.addListener(alertListener);
	}

	/** Get a copy of the alert rules */
	public synchronized AlertConfiguration getAlertConfigurationCopy() {
		// note this is not cloned, rules themselves must be immutable
		return new AlertConfiguration(configuration);
	}

    /** Get a copy of the email configuration */ 
    public synchronized AlertConfiguration.EmailConfiguration getAlertEmailConfigurationCopy() {
        return new AlertConfiguration.EmailConfiguration(configuration.emailConfiguration);
    }
    
	/**
	 * A fresh HashMap lets callers iterate without the lock while changeConfiguration swaps the
	 * configuration; the AlertAction values themselves are shared, not copied.
	 */
	public synchronized Map<String, AlertAction> getAlertActionConfigurationCopy() {
		// note this is not cloned and rules themselves should be immutable
		return new HashMap<String, AlertAction>(configuration.getAlertActions());
	}
	
	/**
	 * Sends an all-clear so actions start with no outstanding alerts, then schedules evaluation.
	 */
	public synchronized void startup() {
		final long now = System.currentTimeMillis();
		
		//Send an All Clear event to the alert actions at startup
		eventsThisCycle = new EventBundle(ProcessUUID.get(), now);
		// A temporary bundle is required because the handler adds the all-clear to
		// eventsThisCycle; the bundle is then dropped without being published, so only the alert
		// actions see this event.
		alertStatusMap.sendAllClear(now);
		eventsThisCycle = null;
		
		// The timer thread does no evaluation itself; invokeLater moves each run onto the Swing
		// event thread, so cycles and the traffic-light analysis never overlap one another.
		timer = new PeriodicTask("Alerts", new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						doPeriodicAlertEvaluation();
						// Reads appsWithEnabledAlerts right after the evaluation above has
						// recomputed it.
						TrafficLightAnalyzerFacade.analyzeSlaApps(server.getLiveModel().getModelGraph(), getAlertConfigurationCopy(), appsWithEnabledAlerts);
					}
				});
			}
		}, TimerPeriod, TimerPeriod);
	}

	/**
	 * The caller passes the configuration its edit was based on. If that no longer equals the
	 * current one, StaleConfigException is thrown and nothing changes. On success the new
	 * configuration takes effect in memory even when saving fails, because the error is only
	 * logged.
	 */
	public synchronized void changeConfiguration(AlertConfiguration oldConfiguration, 
			AlertConfiguration newConfig) {
		if (!configuration.equals(oldConfiguration)) {
			Globals.Log.info("AlertManager stale diff: " + 
				ReflectionUtils.objDiff(configuration, oldConfiguration));
			throw new StaleConfigException();
		}
		this.configuration = newConfig;
		try {
			IOUtils.serializeToFile(configuration, ConfigurationFile);
		} catch (Exception e) {
			Globals.Log.error("Unable to save alert rules. " + e, e);
		}
	}
	
    /**
     * Reads the saved configuration. When the file is missing, or unreadable (it is backed up
     * first), an empty AlertConfiguration is written in its place and returned.
     */
    private synchronized AlertConfiguration deserialize() {
        try {
        	return (AlertConfiguration) IOUtils.deserializeFromFile(ConfigurationFile);
        } catch (FileNotFoundException e) {
        	Globals.Log.info("No alert rules found.");
        } catch (Exception e) {
        	//Reading problem, will backup and reset the rule list
        	Globals.Log.warn("Unable to load alert rules. " + e);
        	IOUtils.backupFile(ConfigurationFile);
        }
        
        AlertConfiguration config = new AlertConfiguration();
        IOUtils.serializeToFileNoThrow(config, ConfigurationFile);
        return config;
    }
    
	/**
	 * One cycle: snapshot the configuration, check each enabled rule against the live model graph,
	 * prune the status map, then publish whatever events were collected.
	 */
	private void doPeriodicAlertEvaluation() {
		final long startTime = System.currentTimeMillis();
		Set<Application> appsWithAlertsEnabled = new HashSet<Application>();
    	AlertConfiguration configuration = getAlertConfigurationCopy();
		// Fade ticks, not raw milliseconds, are used for the bundle, the rule checks and gc, so
		// backoff comparisons within a cycle share one unit and one instant.
		final long nowTick = Fader.toFadeTick(System.currentTimeMillis());
		eventsThisCycle = new EventBundle(ProcessUUID.get(), nowTick);
    	final Set<MetricAlertRule> allRules = configuration.getEnabledRules();
    	for (MetricAlertRule alertRule : allRules) {
    		MetricFieldsFinder finder = alertRule.getMetricFinder();
    		// Only application-scoped rules add to the set that is later handed to the
    		// traffic-light analysis.
    		if (finder instanceof ApplicationMetricFieldsFinder) {
    			ApplicationPolicy appPolicy = ((ApplicationMetricFieldsFinder) finder).getAppPolicy();
    			Application application = Application.findOrCreateApplication(appPolicy, server.getLiveModel().getModelGraph());
    			appsWithAlertsEnabled .add(application);
    		}
    		
    		// A failing rule is logged and skipped, so the remaining rules still run this cycle.
    		try {
				alertRule.checkConditions(server.getLiveModel().getModelGraph(), alertStatusMap, nowTick);
			} catch (Exception e) {
				Globals.Log.error("Error in checking alert rule: " + alertRule + " exception: " + e, e);
			}
    	}
    	// Replaced as a whole, so the analysis that follows sees only apps whose rules are enabled
    	// in this cycle.
    	appsWithEnabledAlerts = appsWithAlertsEnabled;
    	
    	// Runs after all the checks, so clears for disabled rules or removed sources land in this
    	// same bundle.
    	alertStatusMap.gc(allRules, nowTick);

		// Cycles with no events publish nothing and add nothing to alertEventCount.
		if (!eventsThisCycle.isEmpty()) {
			alertEventCount.addAndGet(eventsThisCycle.getNumEvents());
			server.publishEvents(eventsThisCycle);
			extraAlertListeners.deliverManyEvents(eventsThisCycle);
		}
		eventsThisCycle = null;

		// Elapsed time accumulates in milliseconds; the average is the time divided by the
		// evaluation count, for example 120 ms over 4 cycles gives 30 ms.
		final long endTime = System.currentTimeMillis();
		final long timeSpent = endTime - startTime;
		alertEvaluationTime.addAndGet(timeSpent);
		alertEvaluationCount.incrementAndGet();
	}

    /**
     * Atomically returns the count since the previous call and resets it to zero.
     */
    public static int getAndClearAlertEvaluationCount() {
		return alertEvaluationCount.getAndSet(0);
	}
	
    public static int getAndClearAlertEventCount() {
		return alertEventCount.getAndSet(0);
	}
	
	public static long getAndClearAlertEvaluationTime() {
		return alertEvaluationTime.getAndSet(0);
	}
}
