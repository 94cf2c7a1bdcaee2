/*
 * Decides whether automatic application discovery may run and, when it may, turns a model graph
 * into a set of application policies. A console process reads the on/off flag from the console
 * properties on every call, while other processes use a value read once from global config.
 * Discovery runs only on a full model: it finds root processes with AppRootAnalyzer and groups
 * them with StandardAppGrouper.
 */
package com.zenlavio.factfinder.model.application;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.PropertyUtils;

import java.util.Set;

public class AppDiscoveryUtils
{
	public static final boolean UseAppAutoDiscoveryDefault = true;
	/**
	 * Read once when the class is initialized, so later config changes are not seen. The forward
	 * reference to the property name works because that field is a compile-time constant.
	 */
	public static final boolean UseAppAutoDiscovery = Globals.getConfigBoolean(AppDiscoveryUtils.UseAppAutoDiscoveryProperty, UseAppAutoDiscoveryDefault);
	public static final String UseAppAutoDiscoveryProperty = "zenlavio.factfinder.appanalyzer.autodiscovery";

	private static boolean isAppAutoDiscoveryAllowed()
	{
		//true by default
		if( Globals.isConsole() )
			return PropertyUtils.getBoolean(ConsoleMain.getMsProperties(), UseAppAutoDiscoveryProperty, UseAppAutoDiscoveryDefault);
		else
			return UseAppAutoDiscovery;
	}

	public static Set<ApplicationPolicy> discoverPoliciesIfAllowed(ModelGraph graph)
	{
		// A partial model, or disabled discovery, yields the shared empty set rather than running
		// any analysis.
		if( graph.isFullModel() && isAppAutoDiscoveryAllowed() )
			return discoverPolicies(graph);
		else
			return BlueCollections.EMPTY_SET;
	}

	public static Set<ApplicationPolicy> discoverPolicies(ModelGraph graph)
	{
		// A fresh analyzer and grouper are built on every call, so no state carries over between
		// discoveries.
		AppRootAnalyzer appRootAnalyzer = new AppRootAnalyzer(graph);
		Set<Process> roots = appRootAnalyzer.findRoots();
		StandardAppGrouper grouper = new StandardAppGrouper();
		Set<ApplicationPolicy> appPolicies =  grouper.getGroupedPolicies(roots);
		return appPolicies;
	}
}
