/*
 * Summary tab for a Java process. It shows optional application metrics, a box with the GC time
 * and heap tiles, the deployed application names, and WebSphere or WebLogic identity values taken
 * from the owning process's properties. Each section is added only when it has something to show.
 * When the JVM box is empty, an empty label takes its place so that its wrap still ends the first
 * row.
 */
package com.zenlavio.factfinder.ui.fulldetails.process;

import com.zenlavio.factfinder.model.metric.generic.GenericMetricStore;
import com.zenlavio.factfinder.ui.components.JLabel9;
import com.zenlavio.factfinder.ui.components.JLabelBold;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueStringUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JavaSummaryMetricsPanel extends JavaBasePanel
{
	public JavaSummaryMetricsPanel(final FullDetails fullDetails, final GenericMetricStore deprecatedJavaMetricStore)
	{
		super(fullDetails, deprecatedJavaMetricStore);
		setLayout(new MigLayout("fillx"));

		final JavaAppMetricsPanel appMetricsPanel = new JavaAppMetricsPanel(fullDetails, deprecatedJavaMetricStore);
		// Added only when it produced components; split keeps it in the same row as the JVM
		// summary box.
		if (appMetricsPanel.getComponentCount() > 0)
			add(appMetricsPanel, "split, growx, gap bottom 10");

		JPanel leftPanel = new JPanel(new MigLayout("flowx"));
		addGcTimeChart(leftPanel);
		addJavaHeapChart(leftPanel);

		if (leftPanel.getComponentCount() > 0)
		{
			leftPanel.setBorder(BlueSwingUtilities.createTitledBorder("Java Virtual Machine Summary"));
			add(leftPanel, "wrap, growx, gap bottom 10");
		}
		else
			add(new JLabel(), "wrap, gap bottom 10");

		com.zenlavio.factfinder.model.Process proc = deprecatedJavaMetricStore.getOwner();
		// A null or empty set skips the whole applications panel.
		Set<String> appNames = proc.getPropertyMapValues("J2eeApplication");
		if (appNames != null && !appNames.isEmpty())
		{
			final JPanel appsPanel = new JPanel(new MigLayout("flowy"));
			appsPanel.setBorder(BlueSwingUtilities.createTitledBorder("List of Deployed Applications"));
			// Case-insensitive ordering also merges names that differ only in case, keeping one of
			// them.
			TreeSet<String> appNamesSorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			appNamesSorted.addAll(appNames);
			for (String appName : appNamesSorted)
				appsPanel.add(new JLabelBold(appName));
			// The size group sg foo makes this panel and the identity panel the same size.
			add(appsPanel, "split, sg foo, growx");
		}

		final Map<String, String> appServerProperties = proc.getPropertyMapItemsSortedForDisplay(false);
		final JPanel serverDetailsPanel = new JPanel(new MigLayout("wrap 2, gapy 2"));
		serverDetailsPanel.setBorder(BlueSwingUtilities.createTitledBorder("Application Server Identity"));
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebSphereInstance", "WebSphere Instance");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebSphereCluster", "WebSphere Cluster");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebSphereNode", "WebSphere Node");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebSphereCell", "WebSphere Cell");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebLogicServer", "WebLogic Server");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebLogicCluster", "WebLogic Cluster");
		addIfAvailable(serverDetailsPanel, appServerProperties, "WebLogicDomain", "WebLogic Domain");
		// The identity box appears only if at least one of the seven keys has a value.
		if (serverDetailsPanel.getComponentCount() > 0)
			add(serverDetailsPanel, "sg foo, growx");

	}

	private void addIfAvailable(final JPanel instanceDetailsPanel, final Map<String, String> propertyValueMap, final String propertyKey, final String description)
	{
		final String value = propertyValueMap.get(propertyKey);
		if (value != null)
		{
			instanceDetailsPanel.add(new JLabel9(description + ":"));
			// Long values are cut to 100 characters by elide, while the tooltip shows the full
			// value in bold html with line breaks added by addLineBreaksToHtmlString.
			final JLabelBold labelBold = new JLabelBold(BlueStringUtils.elide(value, 100));
			labelBold.setToolTipText("<html><b>" + BlueStringUtils.addLineBreaksToHtmlString(value, 100));
			instanceDetailsPanel.add(labelBold);
		}
	}
}
