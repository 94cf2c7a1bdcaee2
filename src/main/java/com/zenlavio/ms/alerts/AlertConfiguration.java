/*
 * Holds the whole alerting setup: a mutable set of metric alert rules, email server settings, a
 * map of named alert actions and a global active switch. Rules refer to actions by name, so
 * renaming or removing an action here also rewrites every rule. The no-arg constructor seeds
 * built-in default rules, the copy constructor deep-copies rules, and readResolve upgrades an
 * older serialized layout into the current one. Query methods filter rules by metric source,
 * metric type, enabled state or application policy.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ApplicationMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.BoxToBoxMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.HostSystemMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.generic.ProcessGenericMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.AllVirtualMachinesPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.ms.alerts.action.ActionNames;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.alerts.metric.SmoothingMetricAlertRule;
import com.zenlavio.ms.alerts.metric.ThresholdOperatorNames;
import com.zenlavio.ms.alerts.metric.VotingMetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.vmmap.VMMapEncryption;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class AlertConfiguration implements XstreamSerializable
{
	/**
	 * Server settings for email actions. Every field is final, so a changed setup means a new
	 * instance, and the password is kept only in encrypted form and decrypted on demand.
	 */
	public static class EmailConfiguration implements XstreamSerializable
	{
		public final static long serialVersionUID = 7070853045279057579L;
		/**
		 * Default port numbers; the no-arg constructor pairs SsmtpPort with SSL turned on.
		 */
		public static final int SmtpPort = 25, SsmtpPort = 465;

		public final String serverName;
		public final boolean useSsl;
		public final int serverPort;
		public final String serverUsername;
		public final String encryptedServerPassword;
		public final String fromAddress;

		/**
		 * Stays null for objects built by a constructor; only a deserializer that writes fields
		 * directly fills it, and the outer readResolve reads it to build an email action from
		 * older data.
		 */
		private final String contactEmailAddress = null; //only set in configurations saved in the older format

		public EmailConfiguration()
		{
			// Empty server name, username, password and from address, with SSL on and port 465.
			this("", true, SsmtpPort, "", "", "");
		}

		public EmailConfiguration(EmailConfiguration configuration)
		{
			this(configuration.serverName, configuration.useSsl, configuration.serverPort,
				configuration.serverUsername, configuration.encryptedServerPassword, configuration.fromAddress);
		}

		public EmailConfiguration(String serverName, boolean useSsl, int serverPort,
			String serverUsername, String encPassword, String address)
		{
			this.serverName = serverName;
			this.useSsl = useSsl;
			this.serverPort = serverPort;
			this.serverUsername = serverUsername;
			this.encryptedServerPassword = encPassword;
			this.fromAddress = address;
		}

		/**
		 * Decrypts on each call. A GeneralSecurityException is logged and turned into an empty
		 * string, so callers can't tell a failed decryption from an empty password.
		 */
		public String getServerPassword()
		{
			try
			{
				return VMMapEncryption.getClearText(encryptedServerPassword);
			}
			catch (GeneralSecurityException gse)
			{
				Globals.Log.error("Couldn't decrypt email server password: " + gse);
				return "";
			}
		}

		@Override public boolean equals(Object o)
		{
			if (!(o instanceof EmailConfiguration))
			{
				return false;
			}

			EmailConfiguration rhs = (EmailConfiguration)o;

			// Every string field except fromAddress is compared with equals on this side and so
			// must be non-null; fromAddress goes through the null-safe ObjectUtils.equals.
			return (serverName.equals(rhs.serverName)
				&& useSsl == rhs.useSsl
				&& serverPort == rhs.serverPort
				&& serverUsername.equals(rhs.serverUsername)
				&& encryptedServerPassword.equals(rhs.encryptedServerPassword)
				&& ObjectUtils.equals(fromAddress, rhs.fromAddress));
		}

		@Override public int hashCode()
		{
			// useSsl is left out of the hash, which still agrees with equals: objects that differ
			// only in useSsl just share a hash value.
			return serverName.hashCode() ^ serverPort ^ serverUsername.hashCode() ^ encryptedServerPassword.hashCode()
				^ ObjectUtils.hashCode(fromAddress);
		}
	}

	/**
	 * Script action settings: the command line to run and a resident flag. Converted older
	 * configurations use it as the config of their script action.
	 */
	public static class ScriptConfiguration implements XstreamSerializable
	{
		public static final long serialVersionUID = -4564240473043005590L;

		public final String commandLine;
		public final boolean resident;

		public ScriptConfiguration(ScriptConfiguration scriptConfiguration)
		{
			this(scriptConfiguration.commandLine, scriptConfiguration.resident);
		}

		public ScriptConfiguration(String commandLine, boolean resident)
		{
			this.commandLine = commandLine;
			this.resident = resident;
		}

		@Override public boolean equals(Object o)
		{
			if (!(o instanceof ScriptConfiguration))
			{
				return false;
			}

			ScriptConfiguration rhs = (ScriptConfiguration)o;

			return (resident == rhs.resident
				&& commandLine.equals(rhs.commandLine));
		}

		@Override public int hashCode()
		{
			return NumberUtils.booleanHashCode(resident) ^ commandLine.hashCode();
		}
	}

	/**
	 * Mutable rule set owned by this object; the constructor copies the incoming set, so the
	 * caller's collection is not shared.
	 */
	private final Set<MetricAlertRule> rules;
	public final EmailConfiguration emailConfiguration;
	public final boolean active;
	/**
	 * Maps action name to action. The keys are the same strings that rules hold in their action
	 * sets.
	 */
	private final Map<String, AlertAction> alertActions;

	/**
	 * Like contactEmailAddress, these stay null unless a deserializer writes them. A non-null
	 * scriptConfiguration is what readResolve takes as the mark of an older-format object.
	 */
	private final ScriptConfiguration scriptConfiguration = null; //only set in configurations saved in the older format
	private final Set<MetricAlertRule> defaultRules = null; //only set in configurations saved in the older format

	public static final long serialVersionUID = -3585924110118934424l;

	public AlertConfiguration()
	{
		// Starts active, with the built-in default rules, default email settings and no actions.
		this(createDefaultRules(), new EmailConfiguration(), Collections.EMPTY_MAP, true);
	}

	public AlertConfiguration(AlertConfiguration alertConfiguration)
	{
		// Rules are copied one by one because replaceAlertAction and removeAlertAction change
		// rules in place. The email settings object is shared, since its fields are final, and the
		// action map is copied by the target constructor.
		this(copyRules(alertConfiguration.rules), alertConfiguration.emailConfiguration, alertConfiguration.alertActions, alertConfiguration.active);
	}

	/**
	 * Deep-copies only VotingMetricAlertRule instances. Any other rule type is logged and left
	 * out, so the copy can hold fewer rules than the source.
	 */
	private static Set<MetricAlertRule> copyRules(Set<MetricAlertRule> rules)
	{
		Set<MetricAlertRule> copy = new HashSet<MetricAlertRule>();

		for (MetricAlertRule rule : rules)
		{
			if (rule instanceof VotingMetricAlertRule)
			{
				copy.add(new VotingMetricAlertRule((VotingMetricAlertRule)rule));
			}
			else
			{
				Globals.Log.error("Invalid MetricAlertRule type in AlertConfiguration copy: " + rule);
			}
		}

		return copy;
	}

	public AlertConfiguration(Set<MetricAlertRule> rules, EmailConfiguration emailConfiguration, Map<String, AlertAction> actions, boolean active)
	{
		// Copies of the arguments: later add and remove calls on this object don't touch the
		// caller's set or map, and the caller's later changes don't reach this object.
		this.rules = new HashSet<MetricAlertRule>(rules);
		this.emailConfiguration = emailConfiguration;
		this.alertActions = new HashMap<String, AlertAction>(actions);
		this.active = active;
	}

	/**
	 * Converts a configuration saved in the older format
	 */
	private Object readResolve()
	{
		// Objects already in the current format pass through unchanged.
		if (scriptConfiguration == null)
		{
			return this;
		}

		Globals.Log.info("Converting AlertConfiguration to v5.5 format...");

		/* Convert actions in MetricAlertRules: */
		String scriptName = scriptConfiguration.commandLine;
		// The outer class can read this private field of its nested class.
		String emailContact = emailConfiguration.contactEmailAddress;

		//need to convert each rule to contain the correct set of actions:
		Set<MetricAlertRule> convertedRules = new HashSet<MetricAlertRule>();

		// Rules and the old default rules are merged into one set; the converted object has no
		// separate default set.
		convertRules(rules, convertedRules, scriptName, emailContact);
		if (defaultRules != null)
		{
			convertRules(defaultRules, convertedRules, scriptName, emailContact);
		}

		/* Convert actions */
		Map<String, AlertAction> convertedActions = new HashMap<String, AlertAction>();

		// Actions are keyed by the script command line and by the email contact themselves, the
		// same strings convertActions put into each rule, so rules and actions stay linked by
		// name.
		if (BlueStringUtils.isNotEmpty(scriptName))
		{
			AlertAction scriptAction = new AlertAction(AlertAction.Script, false, false, scriptConfiguration);
			convertedActions.put(scriptName, scriptAction);
		}

		if (BlueStringUtils.isNotEmpty(emailContact))
		{
			AlertAction emailAction = new AlertAction(AlertAction.Email, false, false, emailContact);
			convertedActions.put(emailContact, emailAction);
		}

		// A new object is returned because the final fields can't be reassigned. The email
		// settings go through the copy constructor, which doesn't carry contactEmailAddress over.
		return new AlertConfiguration(convertedRules, new EmailConfiguration(emailConfiguration), convertedActions, active);
	}

	/**
	 * Adds one converted rule to convertedRules for each usable old rule, keeping every detail
	 * except the actions. Rules with a BoxToBoxMetricFieldsFinder are dropped with an info log,
	 * and rule classes other than voting and smoothing are logged as errors and dropped.
	 */
	private static void convertRules(Set<MetricAlertRule> oldRules, Set<MetricAlertRule> convertedRules, String scriptName, String emailContact)
	{
		for (MetricAlertRule oldRule : oldRules)
		{
			if (oldRule.getMetricFinder() instanceof BoxToBoxMetricFieldsFinder)
			{
				Globals.Log.info("Removing a BoxToBoxEdge Alert: " + oldRule.getMetricFinder().getRuleName());
				continue;
			}

			if (oldRule instanceof VotingMetricAlertRule)
			{
				VotingMetricAlertRule votingRule = (VotingMetricAlertRule)oldRule;

				//keep existing details except for actions:
				MetricDisplayInformation del = oldRule.getMetricDisplayInformation();

				Set<String> newSet = convertActions(oldRule, scriptName, emailContact);

				//create new updated rule:
				convertedRules.add(new VotingMetricAlertRule(oldRule.isEnabled(),
					newSet,
					oldRule.getMetricFinder(),
					del,
					oldRule.shouldIncludeNonTxTraffic(),
					oldRule.getOperator(),
					oldRule.getThreshold(),
					oldRule.getSpan(),
					votingRule.getHitsNeededToFire(),
					votingRule.getBackoffTime(),
					votingRule.isBackoffEnabled(),
					votingRule.getId(),
					oldRule.getCustomActionParams()));
			}
			else if (oldRule instanceof SmoothingMetricAlertRule)
			{
				//keep existing details except for actions:
				MetricDisplayInformation del = oldRule.getMetricDisplayInformation();

				Set<String> newSet = convertActions(oldRule, scriptName, emailContact);

				//create new updated rule with voting parameters:
				convertedRules.add(VotingMetricAlertRule.createNewRule(oldRule.isEnabled(),
					newSet,
					oldRule.getMetricFinder(),
					del,
					oldRule.shouldIncludeNonTxTraffic(),
					oldRule.getOperator(),
					oldRule.getThreshold(),
					oldRule.getSpan(),
					3, //hits needed to fire
					VotingMetricAlertRule.DEFAULT_T,
					true));
			}
			else
			{
				Globals.Log.error("Invalid MetricAlertRule type in AlertConfiguration readResolve: " + oldRule);
			}
		}
	}

	/**
	 * Maps old action types to new action names: Email becomes the contact address and Script
	 * becomes the command line, each only when non-empty and otherwise dropped, and Popup becomes
	 * the ConsolePopup pseudo-action. A null enabledActions gives an empty set.
	 */
	private static Set<String> convertActions(MetricAlertRule rule, String scriptName, String emailContact)
	{
		Set<String> newSet = new HashSet<String>();
		if (rule.enabledActions != null)
		{
			for (ActionNames.ActionType type : rule.enabledActions)
			{
				switch (type)
				{
				case Email:
					if (BlueStringUtils.isNotEmpty(emailContact))
					{
						newSet.add(emailContact);
					}
					break;
				case Script:
					if (BlueStringUtils.isNotEmpty(scriptName))
					{
						newSet.add(scriptName);
					}
					break;
				case Popup:
					newSet.add(AlertAction.ConsolePopup);
					break;
				default:
					// Any other type aborts the conversion; the exception leaves readResolve and
					// so fails the deserialization.
					throw new IllegalArgumentException("Unknown action type: " + type);
				}
			}
		}

		return newSet;
	}


	/**
	 * Builds the rules a fresh configuration starts with, all enabled and with no actions. The
	 * short createNewRule calls give only finder, metric, operator and threshold; the long ones
	 * pass their further parameters explicitly.
	 */
	private static Set<MetricAlertRule> createDefaultRules()
	{
		Set<MetricAlertRule> newRules = new HashSet<MetricAlertRule>();

		//default rules have no actions configured
		Set<String> actions = BlueCollections.EMPTY_SET;

		/*****************
		 * Default Rules *
		 *****************/

		/* Values for generic metric rules */
		MachineMetricFieldsFinder machineFinder = new MachineMetricFieldsFinder(WildcardPolicy.createMachine());
		// One wildcard process policy serves both ends of the link finder and also the Java
		// process finder below.
		ProcessOnMachinePolicy nullLinkPolicy = ProcessOnMachinePolicy.createWildcard();
		LinkMetricFieldsFinder networkFinder = new LinkMetricFieldsFinder(nullLinkPolicy, nullLinkPolicy);
		MachineMetricFieldsFinder vmMachineFinder = new MachineMetricFieldsFinder(new AllVirtualMachinesPolicy());
		HostSystemMetricFieldsFinder vmHostFinder = new HostSystemMetricFieldsFinder(WildcardPolicy.createHostSystem());

		MetricAlertRule newRule;

		newRule = VotingMetricAlertRule.createNewRule(true, actions, machineFinder, MetricDisplayInformation.MetricType.Cpu,
			ThresholdOperatorNames.ThresholdOperator.Greater, 99);
		newRules.add(newRule);

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, vmHostFinder, MetricDisplayInformation.MetricType.Cpu,
			ThresholdOperatorNames.ThresholdOperator.Greater, 99));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, machineFinder, MetricDisplayInformation.MetricType.Memory,
			ThresholdOperatorNames.ThresholdOperator.Greater, 94));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, vmHostFinder, MetricDisplayInformation.MetricType.Memory,
			ThresholdOperatorNames.ThresholdOperator.Greater, 94));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, machineFinder, MetricDisplayInformation.MetricType.DiskQueue,
			ThresholdOperatorNames.ThresholdOperator.Greater, 2));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, vmMachineFinder, MetricDisplayInformation.MetricType.BalloonMemory,
			ThresholdOperatorNames.ThresholdOperator.Greater, 100));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, vmMachineFinder, MetricDisplayInformation.MetricType.CpuReady,
			ThresholdOperatorNames.ThresholdOperator.Greater, 5));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, networkFinder, MetricDisplayInformation.MetricType.FailedConnections,
			true, ThresholdOperatorNames.ThresholdOperator.Greater, 0, 1, 1, VotingMetricAlertRule.DEFAULT_T, true));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, networkFinder, MetricDisplayInformation.MetricType.PendingReads,
			false, ThresholdOperatorNames.ThresholdOperator.Greater, 0, 1, 1, VotingMetricAlertRule.DEFAULT_T, true));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, networkFinder, MetricDisplayInformation.MetricType.Stalls,
			false, ThresholdOperatorNames.ThresholdOperator.Greater, 0, 1, 1, VotingMetricAlertRule.DEFAULT_T, true));

		/* Java VM rules */
		ProcessGenericMetricFieldsFinder javaFinder = new ProcessGenericMetricFieldsFinder(nullLinkPolicy,
			"Java:Virtual Machine:Garbage Collection");

		// This field is looked up by name through MetricDisplayManager, unlike the enum metric
		// types used above.
		MetricDisplayInformation gcTime = MetricDisplayManager.getField("TotalGCTimeMS");

		// Two garbage-collection time rules share one finder and field; they differ in threshold
		// (15000 and 5000) and in their remaining parameters.
		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, javaFinder, gcTime,
			false, ThresholdOperatorNames.ThresholdOperator.Greater, 15000, 1, 1, VotingMetricAlertRule.DEFAULT_T, true));

		newRules.add(VotingMetricAlertRule.createNewRule(true, actions, javaFinder, gcTime,
			ThresholdOperatorNames.ThresholdOperator.Greater, 5000));

		return newRules;
	}

	public boolean hasRule(MetricAlertRule rule)
	{
		return rules.contains(rule);
	}

	public boolean addRule(MetricAlertRule rule)
	{
		// Returns false and leaves the set unchanged when an equal rule is already present.
		return rules.add(rule);
	}

	public void replaceRule(MetricAlertRule oldRule, MetricAlertRule newRule)
	{
		// Remove then add: if oldRule is absent, newRule is simply added, and a newRule equal to
		// oldRule still ends up stored exactly once.
		rules.remove(oldRule);
		rules.add(newRule);
	}

	public boolean removeRule(MetricAlertRule rule)
	{
		return rules.remove(rule);
	}

	// Remove all alerts for an application
	public int removeAllRulesForApp(ApplicationPolicy policy)
	{
		// Counts rules whose application finder or request finder carries a policy equal to the
		// given one; rules with any other finder type are kept. For example, two matching
		// application rules and one matching request rule return 3.
		int count = 0;

		// Removal goes through Iterator.remove so the set can shrink during the loop; calling
		// rules.remove inside a for-each would throw ConcurrentModificationException.
		for (Iterator<MetricAlertRule> it = rules.iterator(); it.hasNext();)
		{
			MetricAlertRule thisRule = it.next();
			MetricFieldsFinder finder = thisRule.getMetricFinder();
			if (finder instanceof ApplicationMetricFieldsFinder)
			{
				ApplicationPolicy finderPolicy = ((ApplicationMetricFieldsFinder)finder).getAppPolicy();
				if (policy.equals(finderPolicy))
				{
					it.remove();
					count++;
				}
			}
			else if (finder instanceof ARequestMetricFieldsFinder)
			{
				if (policy.equals(((ARequestMetricFieldsFinder)finder).getApplicationPolicy()))
				{
					it.remove();
					count++;
				}
			}
		}

		return count;
	}

	public int removeAllRulesForFinder(MetricFieldsFinder fieldsFinder)
	{
		// Same iterator-removal pattern as above, matching rules whose finder equals fieldsFinder;
		// the argument must be non-null.
		int count = 0;
		for (Iterator<MetricAlertRule> it = rules.iterator(); it.hasNext();)
		{
			MetricAlertRule thisRule = it.next();
			if (fieldsFinder.equals(thisRule.getMetricFinder()))
			{
				it.remove();
				count++;
			}
		}

		return count;
	}

	public Collection<MetricAlertRule> getRulesForMetricSource(MetricSource metricSource)
	{
		Collection<MetricAlertRule> result = new ArrayList<MetricAlertRule>();
		MetricDisplayInformation[] possibleFields = metricSource.getPossibleAlertFields();

		// With no possible fields the result is empty, whatever the rules are.
		if (possibleFields == null) //i.e. not valid for alerting
		{
			return result;
		}

		for (MetricAlertRule thisRule : rules)
		{
			// A rule qualifies only when its metric field is one of the source's possible fields
			// and its finder would find this source.
			if (CollectionUtils.arrayContains(possibleFields, thisRule.getMetricDisplayInformation()))
			{
				if (thisRule.getMetricFinder().wouldFind(metricSource))
				{
					result.add(thisRule);
				}
			}
		}

		return result;
	}

	public Collection<MetricAlertRule> getRulesOnMetricForSource(MetricSource source, MetricDisplayInformation.MetricType metricType)
	{
		// Starts from the source's matching rules and filters that copy in place.
		List<MetricAlertRule> alerts = new ArrayList<MetricAlertRule>(getRulesForMetricSource(source));

		for (int i = 0; i < alerts.size(); i++)
		{
			// A reference comparison: only rules whose display information is the very object
			// metricType are kept.
			if (metricType != alerts.get(i).getMetricDisplayInformation())
			{
				alerts.remove(i);
				// Stepping i back makes the next pass look at the element that shifted into slot
				// i. Removing index 1 from [A, B, C] puts C at index 1, and i goes 1 to 0 to 1, so
				// C is still checked.
				i--;
			}
		}

		return alerts;
	}

	public Set<MetricAlertRule> getAllRules()
	{
		return BlueCollections.unmodifiableSet(rules);
	}

	public Set<MetricAlertRule> getEnabledRules()
	{
		// The global switch overrides each rule's own flag: an inactive configuration yields an
		// empty set even when rules are enabled.
		if (active == false)
		{
			return BlueCollections.EMPTY_SET;
		}

		// A new set is built on each call, so later rule changes don't alter a set a caller
		// already holds.
		Set<MetricAlertRule> enabledRules = new HashSet<MetricAlertRule>();
		for (MetricAlertRule rule : rules)
		{
			if (rule.isEnabled())
			{
				enabledRules.add(rule);
			}
		}

		return enabledRules;
	}

	public Map<String, AlertAction> getAlertActions()
	{
		return BlueCollections.unmodifiableMap(alertActions);
	}

	public AlertAction getAlertAction(String actionName) //allow special pseudo-case:
	{
		// ConsolePopup is never stored in the map. Each lookup makes a new action with no config
		// and both flags false, while any other name goes to the map and gives null when absent.
		if (AlertAction.ConsolePopup.equals(actionName))
		{
			return new AlertAction(AlertAction.ConsolePopup, false, false, null);
		}
		return alertActions.get(actionName);
	}

	public void addAlertAction(String name, AlertAction action)
		throws Exception
	{
		// A duplicate name is rejected with a checked Exception before anything changes.
		if (alertActions.containsKey(name))
		{
			throw new Exception("Can't add Alert Action as there is already one " +
						"defined with this name: " + name);
		}
		alertActions.put(name, action);
	}

	public void replaceAlertAction(String oldName, String newName, AlertAction action)
		throws Exception
	{
		// Keeping the same name is allowed, so an action can be updated in place, but renaming
		// onto a different existing name is rejected before any rule is touched.
		if (!oldName.equals(newName) && alertActions.containsKey(newName))
		{
			throw new Exception("Can't replace Alert Action as there is already one " +
						"defined with this name: " + newName);
		}

		/* Update existing Alert names */
		for (MetricAlertRule rule : rules)
		{
			// Rules are rewritten first, so after a rename they point at the name under which the
			// action is stored.
			rule.replaceAlertAction(oldName, newName);
		}

		/* Update stored actions */
		alertActions.remove(oldName);
		// The remove happens before the put, so when oldName equals newName the new action still
		// ends up stored; if oldName was absent, newName is simply added.
		alertActions.put(newName, action);
	}

	public void removeAlertAction(String name)
	{
		/* Remove from existing Alerts */
		for (MetricAlertRule rule : rules)
		{
			// Each rule drops the name before the action leaves the map, so no rule keeps a name
			// with no action behind it; an unknown name leaves the map unchanged.
			rule.removeAlertAction(name);
		}

		/* Remove from stored actions */
		alertActions.remove(name);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AlertConfiguration))
		{
			return false;
		}

		AlertConfiguration rhs = (AlertConfiguration)o;
		// active is part of equality but not of hashCode. Equal objects still hash alike, so the
		// equals and hashCode contract holds.
		return (rules.equals(rhs.rules)
			&& emailConfiguration.equals(rhs.emailConfiguration)
			&& alertActions.equals(rhs.alertActions)
			&& active == rhs.active);
	}

	@Override
	public int hashCode()
	{
		return rules.hashCode()
			^ emailConfiguration.hashCode()
			^ alertActions.hashCode();
	}

	public Set<ApplicationPolicy> getAlertedAppPoliciesCopy()
	{
		// A set, so a policy used by several rules appears once. Null policies from request
		// finders are skipped, while application finders' policies are added as returned.
		Set<ApplicationPolicy> result = new HashSet<ApplicationPolicy>();

		for (MetricAlertRule rule : getAllRules())
		{
			MetricFieldsFinder metricFinder = rule.getMetricFinder();

			if (metricFinder instanceof ApplicationMetricFieldsFinder)
			{
				result.add(((ApplicationMetricFieldsFinder)metricFinder).getAppPolicy());
			}
			else if (metricFinder instanceof ARequestMetricFieldsFinder)
			{
				ApplicationPolicy appPolicy = ((ARequestMetricFieldsFinder)metricFinder).getApplicationPolicy();

				if (appPolicy != null)
				{
					result.add(appPolicy);
				}
			}
		}

		return result;
	}
}
