/*
 * Shows and edits the process scope of an alert on a generic process metric. The chooser panel is
 * built only when a GenericMetric is given, and it takes the metric's owning ProcessPool.
 * getFinder combines the chooser's process policy with the metric name. The label shows the elided
 * process policy on its first line and the metric's display name on its second, and the tooltip
 * shows the same two lines wrapped rather than elided.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.data.MetricDisplayManager;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.generic.GenericMetric;
import com.zenlavio.factfinder.model.metric.generic.ProcessGenericMetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ProcessMetricContextPanel extends AMetricAlertContextPanel implements ProcessPolicyChooserPanel.ProcessPolicyLabelUpdateListener {
	
	private final BlueLabel contextLabel = new BlueLabel();
	
	private final ProcessGenericMetricFieldsFinder originalFinder;
	
	private final ProcessPolicyChooserPanel processPanel;
	
	public ProcessMetricContextPanel(ProcessGenericMetricFieldsFinder originalFinder, GenericMetric genericMetric) {
		this.originalFinder = originalFinder;
		setLayout(new MigLayout("flowy, fill, ins 0"));
		add(contextLabel, "align left, aligny top");
		// A null metric gives no owner to build a chooser from, so the panel stays read-only.
		if (genericMetric == null) {
			// if no owning process, just show the originalFinder; there's no 
			// opportunity to choose a different one.
			processPanel = null;
		} else {
			ProcessPool owningProcess = genericMetric.getOwner();
			processPanel = new ProcessPolicyChooserPanel(this, owningProcess, null, null);
			addDisclosure(processPanel, "Context Options");
		}
		updateContextLabel();
	}
	
	public void updateContextLabel() {
		ProcessGenericMetricFieldsFinder finder = getFinder();
		// The raw metric name is turned into its display name for both the label and the tooltip,
		// which differ only in eliding versus wrapping.
		String metricDisplayName = MetricDisplayManager.getMetricDisplayName(finder.getMetricName());
		contextLabel.setText(
				"<html>" + getPolicyElided(finder.getProcessOnMachinePolicy())
				+ "<br>" + addLineBreaksAndElide(metricDisplayName));
		contextLabel.setToolTipText(
				"<html>" + getPolicyWrapped(finder.getProcessOnMachinePolicy())
				+ "<br>" + addLineBreaks(metricDisplayName));
		BlueSwingUtilities.packWindowAncestor(this);		
	}
	
	@Override
	public ProcessGenericMetricFieldsFinder getFinder() {
		// Only the process policy can change. The metric name always comes from originalFinder, so
		// the alert stays on the same metric.
		return processPanel == null ? originalFinder : new ProcessGenericMetricFieldsFinder(processPanel.getProcessOnMachinePolicy(), originalFinder.getMetricName());
	}
}
