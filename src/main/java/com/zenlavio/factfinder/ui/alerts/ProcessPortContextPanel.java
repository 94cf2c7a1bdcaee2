/*
 * Shows and edits the scope of an alert on a process port metric. When an owning ProcessPoolIpPort
 * is given, the chooser is seeded with its process pool and its IP port. getFinder then pairs the
 * chooser's process policy with its selected IP port policy. The label and tooltip show both
 * policies, elided and wrapped respectively.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.ProcessPoolIpPort;
import com.zenlavio.factfinder.model.metric.ProcessPortMetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ProcessPortContextPanel extends AMetricAlertContextPanel implements ProcessPolicyChooserPanel.ProcessPolicyLabelUpdateListener {
	
	private final BlueLabel contextLabel = new BlueLabel();
	
	private final ProcessPortMetricFieldsFinder originalFinder;
	
	private final ProcessPolicyChooserPanel processPanel;
	
	public ProcessPortContextPanel(ProcessPortMetricFieldsFinder originalFinder, ProcessPoolIpPort owningIpPort) {
		this.originalFinder = originalFinder;
		setLayout(new MigLayout("flowy, fill, ins 0"));
		add(contextLabel, "align left, aligny top");
		if (owningIpPort == null) {
			// if no owning process port, just show the originalFinder; there's no 
			// opportunity to choose a different one.
			processPanel = null;
		} else {
			// The owning port is passed as the last argument so the chooser can offer a port
			// choice, unlike the plain process panels, which pass null there.
			processPanel = new ProcessPolicyChooserPanel(this, owningIpPort.getProcessPool(), null, owningIpPort.getIpPort());
			addDisclosure(processPanel, "Context Options");
		}
		updateContextLabel();
	}
	
	public void updateContextLabel() {
		ProcessPortMetricFieldsFinder finder = getFinder();
		contextLabel.setText(
				"<html>" + getPolicyAndPortElided(finder.getProcessOnMachinePolicy(), finder.getIpPortPolicy()));
		contextLabel.setToolTipText(
				"<html>" + getPolicyAndPortWrapped(finder.getProcessOnMachinePolicy(), finder.getIpPortPolicy()));
		BlueSwingUtilities.packWindowAncestor(this);		
	}
	
	@Override
	public ProcessPortMetricFieldsFinder getFinder() {
		// Both policies are read from the chooser on each call. Without a chooser, originalFinder
		// is returned with its original port policy.
		return processPanel == null ? originalFinder : new ProcessPortMetricFieldsFinder(processPanel.getProcessOnMachinePolicy(), processPanel.getSelectedIpPortPolicy());
	}
}
