/*
 * Shows the process policy a process metric alert is scoped to, and lets the user change it when
 * an owning process is given. Without one, getFinder returns the original finder unchanged. With
 * one, a ProcessPolicyChooserPanel in a "Context Options" disclosure supplies the policy, and
 * updateContextLabel redraws the elided label and wrapped tooltip from getFinder.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.metric.ProcessMetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ProcessContextPanel extends AMetricAlertContextPanel implements ProcessPolicyChooserPanel.ProcessPolicyLabelUpdateListener {
	
	private final BlueLabel contextLabel = new BlueLabel();
	
	private final ProcessMetricFieldsFinder originalFinder;
	
	private final ProcessPolicyChooserPanel processPanel;
	
	public ProcessContextPanel(ProcessMetricFieldsFinder originalFinder, com.zenlavio.factfinder.model.Process owningProcess) {
		this.originalFinder = originalFinder;
		setLayout(new MigLayout("flowy, fill, ins 0"));
		add(contextLabel, "align left, aligny top");
		if (owningProcess == null) {
			// if no owning process, just show the originalFinder; there's no 
			// opportunity to choose a different one.
			processPanel = null;
		} else {
			// This panel is passed in as the ProcessPolicyLabelUpdateListener it implements.
			processPanel = new ProcessPolicyChooserPanel(this, owningProcess, null, null);
			addDisclosure(processPanel, "Context Options");
		}
		updateContextLabel();
	}
	
	public void updateContextLabel() {
		ProcessMetricFieldsFinder finder = getFinder();
		contextLabel.setText("<html>" + getPolicyElided(finder.getPolicy()));
		contextLabel.setToolTipText("<html>" + getPolicyWrapped(finder.getPolicy()));
		BlueSwingUtilities.packWindowAncestor(this);		
	}
	
	@Override
	public ProcessMetricFieldsFinder getFinder() {
		// A new finder is built from the chooser's current policy on every call, so the label and
		// the saved alert follow the latest choice.
		return processPanel == null ? originalFinder : new ProcessMetricFieldsFinder(processPanel.getProcessOnMachinePolicy());
	}
}
