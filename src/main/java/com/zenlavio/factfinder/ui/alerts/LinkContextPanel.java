/*
 * Panel that shows which client and server a link metric alert applies to and lets the user change
 * the process policy on either side. Each constructor fills the client and server chooser panels
 * from a different source (a map edge, a composite link, or nothing) and then calls initUI. initUI
 * adds one disclosure for each chooser that is not null. getFinder merges the choosers' selections
 * with the original finder, using the original value for any side without a chooser.
 * updateContextLabel renders that finder as a short label with a full tooltip. The choosers
 * receive this panel as their label-update listener.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.ProcessPool;
import com.zenlavio.factfinder.model.metric.LinkMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ProcessPolicyChooserPanel;
import com.zenlavio.factfinder.ui.map.render.ProcessOrGroupBox;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * LinkMetricFields needs to know more about a Link than can be captured in its name;
 * in the UI we want to give the User a choice among the Group and the member Processes
 * which make up this Link. Use a Panel with disclosable sub-panels.
 */
public class LinkContextPanel extends AMetricAlertContextPanel implements ProcessPolicyChooserPanel.ProcessPolicyLabelUpdateListener
{
	private final BlueLabel contextLabel = new BlueLabel();
	private final LinkMetricFieldsFinder originalFinder;
	private final ProcessPolicyChooserPanel clientProcessPanel;
	private final ProcessPolicyChooserPanel serverProcessPanel;

	/**
	 * Both edge endpoints are cast to ProcessOrGroupBox; a side whose element yields no chooser
	 * keeps the original policy.
	 */
	public LinkContextPanel(final LinkMetricFieldsFinder originalFinder, final BoxToBoxEdge edge)
	{
		this.originalFinder = originalFinder;
		ProcessOrGroupBox clientBox = (ProcessOrGroupBox)edge.getClientBox();
		ProcessOrGroupBox serverBox = (ProcessOrGroupBox)edge.getServerBox();
		this.clientProcessPanel = buildSubContextPanel(clientBox, "Client"); // with no ip:port
		this.serverProcessPanel = buildSubContextPanel(serverBox, "Server");
		initUI();
	}
	
	public LinkContextPanel(final LinkMetricFieldsFinder finder, CompositeLink link)
	{
		this.originalFinder = finder;
		// The server chooser exists only when the bound port has an effective process. It also
		// receives the port's ip:port so it can supply the IP/port policy.
		this.clientProcessPanel = new ProcessPolicyChooserPanel(this, link.getClient(), null,  null);
		BoundPort boundPort = link.getBoundPort();
		Process effectiveProcess = boundPort.getEffectiveProcess();
		if(effectiveProcess == null)
			this.serverProcessPanel = null; // no effective server-side process
		else
		{
			this.serverProcessPanel = new ProcessPolicyChooserPanel(this,
				effectiveProcess, null, boundPort.getIpPort());
		}
		initUI();
	}

	/**
	 * With no choosers, getFinder reproduces the original finder's policies.
	 */
	public LinkContextPanel(final LinkMetricFieldsFinder originalFinder)
	{
		this.originalFinder = originalFinder;
		this.clientProcessPanel = null;
		this.serverProcessPanel = null;
		initUI();
	}
	
	private void initUI()
	{
		// flowy stacks the label and the disclosures vertically with no outer inset.
		this.setLayout(new MigLayout("flowy, fill, ins 0"));
		this.add(this.contextLabel, "align left, aligny top");
		if(this.clientProcessPanel != null)
			this.addDisclosure(this.clientProcessPanel, "Client Options");
		if(this.serverProcessPanel != null)
			this.addDisclosure(this.serverProcessPanel, "Server Options");
		// Must run after both chooser fields are set, because getFinder reads them.
		this.updateContextLabel();
	}

	/**
	 * A group with exactly one process is first swapped for that process. The result gets a
	 * chooser only if it is a ProcessPool; otherwise this returns null.
	 */
	private ProcessPolicyChooserPanel buildSubContextPanel(ProcessOrGroupBox communicantBox, final String title)
	{
		ProcessPolicyChooserPanel processPanel = null;

		ModelElement communicantElement = communicantBox.getProcessOrGroup();
		if(communicantElement instanceof ProcessGroup)
		{
			/*
			 * Convert single-process Groups to the underlying process.
			 */
			Process process = ((ProcessGroup)communicantElement).findSingletonProcess();
			if(process != null)
				communicantElement = process;
		}
		if(communicantElement instanceof ProcessPool)
		{
			processPanel = new ProcessPolicyChooserPanel(this,
				(ProcessPool)communicantElement,
				null,
				null);
		}
		return processPanel;
	}

	@Override
	public void updateContextLabel()
	{
		final LinkMetricFieldsFinder finder = this.getFinder();
		this.contextLabel.setText(
			"<html>"
			+ getPolicyElided(finder.getClientPolicy())
			+ "<br>to<br>" + getPolicyAndPortElided(finder.getServerPolicy(), finder.getServerIpPortPolicy()));
		this.contextLabel.setToolTipText(
			"<html>"
			+ getPolicyWrapped(finder.getClientPolicy())
			+ "<br>to<br>" + getPolicyAndPortWrapped(finder.getServerPolicy(), finder.getServerIpPortPolicy()));
		// Repacks the enclosing window so it fits the new label text.
		BlueSwingUtilities.packWindowAncestor(this);
	}

	@Override
	public LinkMetricFieldsFinder getFinder()
	{
		ProcessOnMachinePolicy clientPolicy = getPolicy(this.originalFinder.getClientPolicy(), this.clientProcessPanel);
		ProcessOnMachinePolicy serverPolicy = getPolicy(this.originalFinder.getServerPolicy(), this.serverProcessPanel);
		final IpPortMatchingPolicy ipPortPolicy;
		// Without a server chooser, the original IP/port policy is kept.
		if(this.serverProcessPanel == null)
			ipPortPolicy = this.originalFinder.getServerIpPortPolicy();
		else
			ipPortPolicy = this.serverProcessPanel.getSelectedIpPortPolicy();
		return new LinkMetricFieldsFinder(clientPolicy, serverPolicy, ipPortPolicy);
	}

	/**
	 * A null panel means that side was not offered for editing, so the original policy passes
	 * through.
	 */
	private static ProcessOnMachinePolicy getPolicy(final ProcessOnMachinePolicy original, final ProcessPolicyChooserPanel panel)
	{
		if(panel == null)
			return original;
		return panel.getProcessOnMachinePolicy();
	}
}
