package com.zenlavio.factfinder.model;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ProcessGroupMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.ms.alerts.AlertFormat;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.BlueSerializable;
import com.zenlavio.util.iterator.CompositeIterable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/*
 * ModelAlertHistory holds the active and cleared alerts of the current ModelGraph.
 */
public class ModelAlertHistory implements BlueSerializable
{	public static final long serialVersionUID = -7817973601295735652L;

	/** ModelAlert wraps a single alert event together with its fired and cleared times. */
	public static class ModelAlert implements BlueSerializable 
	{	public static final long serialVersionUID = -1079691392567527501L;
		private final IEventNode event;
		private final long firedTime;
		private long clearedTime = 0L;
		private final MetricSourceProxy proxy;

		/**
		 * Compacts the event and resolves its metric source once, at construction. The proxy is
		 * null when the source cannot be found.
		 */
		private ModelAlert(ModelGraph modelGraph, IEventNode event, long time)
		{	this.event = event;
			event.compact();
			firedTime = time;
			// Runs after event and firedTime are assigned, because createProxy reads the event and
			// logs the fired time.
			proxy = createProxy(modelGraph);
		}

		/**
		 * Returns null when the rule cannot be read or the immediate lookup fails or finds nothing.
		 * getSource then reports null for this alert.
		 */
		private MetricSourceProxy createProxy(ModelGraph modelGraph)
		{	MetricAlertRule rule = getRule();
			if (rule == null)
			{	return null;
			}
			MetricFieldsFinder finder = rule.getMetricFinder();
			if (finder instanceof ApplicationMetricFieldsFinder)
			{	ApplicationMetricFieldsFinder appFinder = (ApplicationMetricFieldsFinder) finder;
				return new ApplicationProxy(appFinder.getAppPolicy(), modelGraph);
			}
			// Process group lookups are deferred when the time selection can defer
			// display rules application.
			byte[] blobData = event.getBlobData("TargetIdentifyingInformation");
			// In this case the proxy keeps the raw bytes and decodes them again on every
			// getMetricSource call.
			if (finder instanceof ProcessGroupMetricFieldsFinder &&
				modelGraph.getTimeSelection().canDeferDisplayRulesApplication())
			{	ProcessGroupMetricFieldsFinder pgFinder = (ProcessGroupMetricFieldsFinder) finder;
				return new ProcessGroupProxy(pgFinder, modelGraph, blobData);
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blobData));
			try
			{	MetricSource ms = finder.findByIdentifyingInformation(modelGraph, dis);
				// A null result is turned into an IOException, so a missing source and a read
				// error share the same log-and-null path.
				if (ms != null)
				{	return new PassThroughProxy(ms);
				}
				else
				{	throw new IOException("Never found cause of alert.");
				}
			}
			catch (IOException e)
			{	if (!GlobalsConfig.RootLoggerName.equals("TwoPassQuery"))
				{	Globals.Log.error("Error reading alert event: " + event + ", Time=" + firedTime + ": " + e);
				}
				return null;
			}
		}
	
		/** Get the MetricAlertRule underlying this ModelAlert */
		public MetricAlertRule getRule()
		{	try
			{
				// The rule goes through the shared cache, so alerts with identical rule XML share
				// one MetricAlertRule instance. Any exception is logged and gives null.
				return canonicalize(event.getStringData("MetricAlertRule"));
			}
			catch (Exception e)
			{	Globals.Log.error("Error reading rule from alert: " + event + ": " + e, e);
				return null;
			}
		}
		
		/** Get the Event underlying this ModelAlert */
		public IEventNode getEvent()
		{	return event;
		}
		
		/** Get the time at which the Alert fired */
		public long getFiredTime()
		{	return firedTime;
		}
		
		/** Get the time at which the Alert was cleared. Only meaningful if isClearedForDisplayPurposes()
		 * is true; otherwise this is 0 or the fired time. */
		public long getClearedTime()
		{	return clearedTime;
		}

		/** Get whether or not this alert is cleared for display purposes: it has a cleared time
		 * that differs from its fired time. */
		public boolean isClearedForDisplayPurposes() 
		{	return clearedTime != 0 && firedTime != clearedTime;
		}
		
		/** Get the date at which the alert was cleared, or null if the alert is not cleared
		 * for display purposes. */
		public Date getClearedTimeForDisplayPurposes() {
			// Builds a new Date on every call, so callers may modify it freely.
			return isClearedForDisplayPurposes() ? new Date(clearedTime) : null;
		}

		/** Get the MetricSource that corresponds to this ModelAlert, if available.  This may well
		 * return null if there is no MetricSource that this alert refers to. */
		public MetricSource getSource()
		{	return proxy == null ? null : proxy.getMetricSource();
		}

		@Override
		public String toString()
		{	return AlertFormat.formatTypeAndConditionPlain(getRule(), event, true) +
				" - " + AlertFormat.formatContextPlain(event);
		}

		@Override
		public boolean equals(Object o)
		{	if (!(o instanceof ModelAlert))
			{	return false;
			}
			else
			{	ModelAlert other = (ModelAlert) o;
				// Only the event and fired time are compared, so an alert stays equal to itself
				// after it is cleared. hashCode uses the same two fields.
				return event.equals(other.event) && firedTime == other.firedTime;
			}
		}
		
		@Override
		public int hashCode()
		{	return event.hashCode() ^ NumberUtils.longHashCode(firedTime);
		}

	}

	/** A MetricSourceProxy allows tracking down the MetricSource to which an Alert
	 * refers. The MetricSource may not be in the model when the alert is created or
	 * may disappear from it later, so a proxy is used as the "source" for the alert
	 * to look it up when needed. */
	private interface MetricSourceProxy extends BlueSerializable
	{	MetricSource getMetricSource();
	}
	
	/** When the MetricSource is found immediately, no deferred lookup is needed and
	 * the reference is just passed along. */
	private static class PassThroughProxy implements MetricSourceProxy
	{
		public static final long serialVersionUID = 4570630951580138898L;
		private final MetricSource ms;
		public PassThroughProxy(MetricSource ms)
		{	this.ms = ms;
		}
		@Override
		public MetricSource getMetricSource()
		{	return ms;
		}
	}
	
	/** When an Application is involved, finding or creating the Application is deferred
	 * until the source is requested. */
	private static class ApplicationProxy implements MetricSourceProxy
	{
		public static final long serialVersionUID = 4088344910058914145L;
		private final ApplicationPolicy appPolicy;
		private final ModelGraph modelGraph;
		public ApplicationProxy(ApplicationPolicy aPolicy, ModelGraph modelGraph)
		{	appPolicy = aPolicy;
			this.modelGraph = modelGraph;
		}
		
		@Override
		public MetricSource getMetricSource()
		{
			return Application.findOrCreateApplication(appPolicy, modelGraph);
		}
	}
	
	/**
	 * Resolves the process group on every request and caches nothing, so the result follows the
	 * graph's current state. A read failure gives null.
	 */
	private static class ProcessGroupProxy implements MetricSourceProxy
	{
		public static final long serialVersionUID = -1796887040806460102L;
		private final ProcessGroupMetricFieldsFinder pgFinder;
		private final ModelGraph graph;
		private byte[] identifyingInformation; 
		
		public ProcessGroupProxy(ProcessGroupMetricFieldsFinder pgMatchPolicy, ModelGraph graph, byte[] identifyingInformation)
		{	this.pgFinder = pgMatchPolicy;
			this.graph = graph;
			this.identifyingInformation = identifyingInformation;
		}

		@Override
		public MetricSource getMetricSource()
		{	DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(identifyingInformation));
			try
			{
				return pgFinder.findByIdentifyingInformation(graph, dis);
			}
			catch (IOException e)
			{	return null;
			}
		}
		
	}

	/** This "cache" holds canonicalized versions of the deserialized MetricAlertRules.  It is
	 * very likely that the same rule turns up in multiple places at a time and we don't want to
	 * have to deserialize it multiple times.  It is a weak cache mapped from the String read
	 * from the Event to the MetricAlertRule it deserializes to */
	private static final WeakHashMap<String, MetricAlertRule> canonicalXml2Rule = new WeakHashMap<String, MetricAlertRule>();
	/**
	 * Keys are held weakly. Once the XML string is no longer referenced elsewhere, its entry may
	 * vanish and a later call deserializes the rule again.
	 */
	private static MetricAlertRule canonicalize(String xml) throws IOException
	{	MetricAlertRule canon = canonicalXml2Rule.get(xml);
		if (canon == null)
		{	canon = (MetricAlertRule) IOUtils.deserializeFromString(xml);
			canonicalXml2Rule.put(xml, canon);
		}
		return canon;
	}
	
	/** Cleared alerts, newest first; old ones are trimmed to the time selection. */
	private final Deque<ModelAlert> clearedAlerts = new ArrayDeque<ModelAlert>();
	/** Alerts that are still open, keyed by GUID. Closing alerts get pushed into the
	 * cleared list. */
	private final Map<UUID, ModelAlert> activeAlerts = new HashMap<UUID, ModelAlert>();
	private final ModelGraph modelGraph;

	public ModelAlertHistory(ModelGraph modelGraph)
	{	this.modelGraph = modelGraph;
	}

	
	/** This method adds an alert to the list of alerts */
	public void addAlert(IEventNode event, long time)
	{	ModelAlert ma = new ModelAlert(modelGraph, event, time);
		UUID guid = event.getGuid();
		// An alert without a GUID is cleared at its own fired time. It enters the cleared list,
		// but isClearedForDisplayPurposes stays false for it. A GUID that is already active
		// replaces the earlier alert, which never reaches the cleared list.
		if (guid == null)
		{	// If there is no GUID, just clear it right-away
			makeCleared(ma, time);
		}
		else
		{	activeAlerts.put(guid, ma);
		}
	}
	
	/** Clears the active alert whose id matches the given clearing alert. */
	public void clearAlert(IEventNode clearingAlert, long time)
	{
		UUID guid = clearingAlert.getGuid();
		if (guid == null)
		{	// This would be bad because we won't be removing the active alert!
			Globals.Log.error("Clearing Alert Event is missing id");
			return;
		}
		else
		{	ModelAlert ma = activeAlerts.remove(guid);
			// An unknown GUID is only logged, with the active count. Both collections stay
			// unchanged.
			if (ma == null)
			{	Globals.Log.error("Clearing Alert Event could not find active alert for id " +
						guid + " " + activeAlerts.size());
			}
			else
			{	// Flip it to be cleared and push it into the list of cleared IDs.
				makeCleared(ma, time);
			}
		}
	}

	/** Lets clear all the alerts at a point in time (like when stasis sets in) */
	public void clearAllAlerts(long atTime)
	{	for (ModelAlert ma : activeAlerts.values())
		{	makeCleared(ma, atTime);
		}
		// Cleared after the loop, not during it, so that iterating values() is never disturbed by
		// removal.
		activeAlerts.clear();
	}

	/** Turn an activeAlert into a cleared alert, and dump it into that
	 * part of the structure 
	 * @param ma Active alert object that is closing.
	 * @param atTime Time that the alert is closing  */
	private void makeCleared(ModelAlert ma, long atTime)
	{	ma.clearedTime = atTime;
		// The newest alert goes to the head. cleanClearedAlerts trims from the tail, which assumes
		// callers clear in non-decreasing time order.
		clearedAlerts.addFirst(ma);
	}

	/** Returns the active alerts followed by the cleared alerts. */
	public Iterable<ModelAlert> getModelAlerts()
	{	return new CompositeIterable<ModelAlert>(activeAlerts.values(), clearedAlerts);
	}
	
	/**
	 * Trimming happens only while live. Otherwise cleared alerts stay until stasis() is called.
	 */
	public void tick(long time)
	{	// Clean up if you are live.
		if (modelGraph.isLive())
		{	cleanClearedAlerts();
		}
	}

	private void cleanClearedAlerts()
	{	Iterator<ModelAlert> iter = clearedAlerts.descendingIterator();
		while (iter.hasNext())
		{	ModelAlert alert = iter.next();
			// Strictly less than: with a left time of 1000, an alert cleared at 999 is dropped and
			// one cleared at 1000 is kept.
			if (alert.getClearedTime() < modelGraph.getTimeSelection().getLeftTime())
			{	iter.remove();
			}
			else
			{	// Alerts are walked oldest first, so the first survivor ends the scan.
				break;
			}
		}
	}

	/** Throws away cleared ModelAlert information that is too old. */
	public void stasis()
	{	cleanClearedAlerts();
	}

	/** Return the number of active alerts in the current model */
	public int getNumActiveAlerts()
	{	return activeAlerts.size();
	}
	
	/** Return the number of cleared alerts in the current model */
	public int getNumClearedAlerts()
	{	return clearedAlerts.size();
	}
	
	/** Return the ModelAlert with the corresponding ID String.  Active alerts are checked first,
	 * then cleared alerts by GUID. A cleared alert without a GUID matches if its SourceAlertId
	 * equals the given id. */
	public ModelAlert findAlertById(String id)
	{	final UUID uuidToFind = UUID.fromString(id);
		// Check actives
		ModelAlert active = activeAlerts.get(uuidToFind);
		if (active != null)
		{	return active;
		}
		else
		{	// Check closed.
			// The scan runs newest first, so the most recently cleared match is returned.
			for (ModelAlert ma : clearedAlerts)
			{	UUID guid = ma.event.getGuid();
				if (guid == null)
				{	String sourceAlertId = ma.event.getStringData("SourceAlertId");
					if (id.equals(sourceAlertId))
					{	return ma;
					}
				}
				else if (guid.equals(uuidToFind))
				{	return ma;
				}
			}
			return null;
		}
		
	}
		
	/**
	 * Bundles up all ACTIVE underlying alert events into a packet and sends them off to folks.
	 */
	public void serializeToEvents(UUID callbackId, ZenlaVioEventListener listener, long currentTime)
	{	// Bundle up the current ModelAlerts and hand them off!
		// With no active alerts the listener receives nothing at all, not an empty bundle.
		if (activeAlerts.isEmpty())
		{	return;
		}
		else
		{	EventBundle alertBundle = new EventBundle(callbackId, currentTime, activeAlerts.size());
			for (ModelAlert alert : activeAlerts.values())
			{	alertBundle.addEvent(alert.event);
			}
			listener.eventsHappened(alertBundle);
		}
	}

}
