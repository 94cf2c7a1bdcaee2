/*
 * Builds a Swing form that lets the user widen or narrow a match rule around one given process,
 * then turns the current state of its controls into policy objects when asked. The constructor
 * fills a process combo box from identity-grouping property keys that have values on the process.
 * It adds machine radio buttons and a machine-picker dialog, and adds zone, IP and port rows only
 * when the process or the given IpPort supports them. Control changes call back the optional label
 * listener, which can then read getProcessOnMachinePolicy, getSelectedIpPortPolicy and
 * getSelectedAppPolicy; those getters read the controls live and cache nothing.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.data.PropertyMapKey;
import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.IpPortMatchingPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.model.policy.ProcessOnMachinePolicy;
import com.zenlavio.factfinder.model.policy.PropertyMapSameValuesPolicy;
import com.zenlavio.factfinder.model.policy.WildcardPolicy;
import com.zenlavio.factfinder.model.policy.ZonePolicy;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.IPvX;
import com.zenlavio.util.IpPort;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProcessPolicyChooserPanel extends RoundedPanel
{
	/**
	 * Holds PropertyMapKeyItem entries followed by the AnyProcessChoice string; getProcessPolicy
	 * treats any selection that is not an item as a wildcard.
	 */
	private final JComboBox processComboBox = new JComboBox();

	private final JRadioButton anyMachineButton = new JRadioButton("Any Machine");
	private final JRadioButton selectedMachinesButton = new JRadioButton("Selected Machines:");

	/**
	 * Its text and listener are set only when the zone row is built; without that row it is never
	 * selected, so getZonePolicy returns specificZonePolicy, which is then null.
	 */
	private final JRadioButton anyZoneButton = new JRadioButton();
	/**
	 * When the IP is a wildcard this button is never shown or selected, so getSelectedIpPortPolicy
	 * keeps the IP from ipPort.
	 */
	private final JRadioButton anyIpButton = new JRadioButton("Any IP");
	private final JRadioButton anyPortButton = new JRadioButton("Any Port");

	private final ProcessPolicyLabelUpdateListener labelListener;
	/**
	 * Policy for the process's own machine, used when its single-machine button is selected; it is
	 * also the initial content of selectedMachinesPolicies.
	 */
	private final ModelElementMatchingPolicy<Machine> originalMachinePolicy;
	/**
	 * Null when no zone row is shown.
	 */
	private final ZonePolicy specificZonePolicy;
	/**
	 * Null when app selection is disabled; getSelectedAppPolicy checks for this.
	 */
	private final JComboBox appComboBox;

	private final IpPort ipPort;

	/**
	 * Starts as an immutable singleton and is replaced as a whole after the picker returns OK,
	 * never added to in place.
	 */
	private Set<ModelElementMatchingPolicy<Machine>> selectedMachinesPolicies;
	private static final String AnyProcessChoice = "Any Process";

	public ProcessPolicyChooserPanel(final ProcessPolicyLabelUpdateListener labelListener, final Process process, final String selectName, final IpPort ipPort)
	{
		// All start flags default to false: first property item, own machine, specific IP and
		// port, no app combo.
		this(labelListener, process, selectName, ipPort, false, false, false, false);
	}

	public ProcessPolicyChooserPanel(final ProcessPolicyLabelUpdateListener labelListener, final Process process, final String selectName, final IpPort ipPort, boolean startWithAllProcesses, boolean startWithAllMachines, boolean startWithAllIpPorts, boolean allowAppSelection)
	{
		this.labelListener = labelListener;
		this.ipPort = ipPort;
		// The process and its machine must be non-null here, since both are dereferenced straight
		// away.
		originalMachinePolicy = process.getMachine().createMachineMatchingPolicy();
		selectedMachinesPolicies = Collections.singleton(originalMachinePolicy);

		// Two columns: labels on the left and controls in the growing right column; extra radio
		// buttons use "skip" to sit under the right column.
		setLayout(new MigLayout("insets 5 5 5 5", "[][growprio 200]"));

		if (allowAppSelection) {
			// Sorted case-insensitively by primary label; two policies whose labels differ only in
			// case compare equal, so the TreeSet keeps only the first of them.
			final TreeSet<AppPolicyProxy> proxies = new TreeSet<ProcessPolicyChooserPanel.AppPolicyProxy>();
			for (final ApplicationPolicy aPolicy: ConsoleMain.getConsoleLiveModel().getAppModel().getAppListPolicies()) {
				// Only application policies whose root process policy matches this process are
				// offered.
				if (aPolicy.getRootProcessPolicy().matches(process)) {
					proxies.add(new AppPolicyProxy(aPolicy));
				}
			}
			final Vector<Object> appPolicies = new Vector<Object>();
			// This string at index 0 is selected by default, and getSelectedAppPolicy returns null
			// for it because it is not an AppPolicyProxy.
			appPolicies.add("Any Application");
			appPolicies.addAll(proxies);
			appComboBox = new JComboBox(appPolicies);
			// A plain renderer shows each proxy's toString, which is the label elided to 70
			// characters.
			appComboBox.setRenderer(new DefaultListCellRenderer());
			appComboBox.addActionListener(new UpdateContextLabelActionListener());
			add(new JLabel("for Application:"), "aligny top, gapy 8");
			add(appComboBox, "aligny top, gapy 5, wmax 461, wrap");
		}
		else {
			appComboBox = null;
		}
		processComboBox.setRenderer(new ComboboxToolTipRenderer());
		processComboBox.addActionListener(new UpdateContextLabelActionListener());

		// Adds one item per identity-grouping key, and only when the process has a non-null,
		// non-empty value set for it, so items never carry empty sets.
		for(final PropertyMapKey propertyMapKey : PropertyMapKeyManager.getInstance().getIdentityGroupingKeys())
		{
			final Set<String> propertyValues = process.getPropertyMapOrSimilarValues(propertyMapKey.getKey());
			if(propertyValues != null && !propertyValues.isEmpty())
			{
				processComboBox.addItem(new PropertyMapKeyItem(propertyMapKey, propertyValues));
			}
		}
		// The "Any Process" choice is always the last entry.
		processComboBox.addItem(AnyProcessChoice);
		if (startWithAllProcesses)
			processComboBox.setSelectedItem(AnyProcessChoice);
		else
		processComboBox.setSelectedIndex(0);

		// For example, "Source" gives "Source Process:", while an empty name gives just
		// "Process:".
		final String selectLabel = (BlueStringUtils.isEmpty(selectName) ? "" : selectName + " ") + "Process:";
		add(new JLabel(selectLabel), "aligny top, gapy 8");
		add(processComboBox, "aligny top, gapy 5, wrap");

		// This middle button is not kept in a field; getProcessOnMachinePolicy picks it by
		// elimination, when neither of the other two machine buttons is selected.
		final JRadioButton selectedMachineButton = new JRadioButton(process.getMachine().getName());
		selectedMachineButton.addActionListener(new UpdateContextLabelActionListener());
		anyMachineButton.addActionListener(new UpdateContextLabelActionListener());
		selectedMachinesButton.addActionListener(new UpdateContextLabelActionListener());
		ButtonGroup machineButtonGroup = new ButtonGroup();
		machineButtonGroup.add(anyMachineButton);
		machineButtonGroup.add(selectedMachineButton);
		machineButtonGroup.add(selectedMachinesButton);
		// startWithAllMachines preselects "Any Machine"; otherwise the process's own machine is
		// selected.
		anyMachineButton.setSelected(startWithAllMachines);
		selectedMachineButton.setSelected(!startWithAllMachines);
		selectedMachinesButton.setSelected(false);

		JButton selectMachinesButton = new JButton("Select Machines...");
		selectMachinesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The multi-machine option is selected as soon as the picker opens, even if the
				// dialog is later cancelled.
				selectedMachinesButton.setSelected(true);
				ModelGraph model = ConsoleMain.getConsoleLiveModel();
				HashSet<MachinePicker.MachinePickerRow> rows = new HashSet<MachinePicker.MachinePickerRow>();
				HashSet<ModelElementMatchingPolicy<Machine>> checkedPolicies = new HashSet<ModelElementMatchingPolicy<Machine>>();
				// Rows are pre-checked from the current process, zone and application choices, so
				// the picker starts with the machines that already run a matching process.
				final ModelElementMatchingPolicy<Process> processPolicy = getProcessPolicy();
				final ZonePolicy zonePolicy = getZonePolicy();
				Application appContext = null;
				final ApplicationPolicy selectedAppPolicy = getSelectedAppPolicy();
				if (selectedAppPolicy != null) {
					appContext = model.getAppModel().findOrCreateApplication(selectedAppPolicy);
				}
				for(final Machine machine:model.getAllMachines())
				{
					// Machines with no recently connected agent are not offered as rows at all.
					if (!machine.hasAgentConnectedInRecentMemory()) {
						continue;
					}
					final MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
					rows.add(new MachinePicker.MachinePickerRow(policy, machine.getRulesCustomLabel()));
					if (machineMatchesCurrentPolicies(processPolicy, zonePolicy, appContext, machine)) {
						checkedPolicies.add(policy);
					}
				}
				// The current selectedMachinesPolicies is passed in as the starting selection; it
				// is replaced only when the dialog ends with OK.
				MachinePicker picker = MachinePicker.createMachinePicker(BlueSwingUtilities.getWindowAncestor(ProcessPolicyChooserPanel.this), rows, checkedPolicies, selectedMachinesPolicies);
				picker.packAndShow();
				if(picker.getDialogResult() == JOptionPane.OK_OPTION)
				{
					selectedMachinesPolicies = picker.getSelectedMachines();
					updateContextLabel();
				}
			}

			// True when the machine belongs to appContext (if one is given) and at least one of
			// its processes matches processPolicy and, unless zonePolicy is null, the zone policy
			// too.
			private boolean machineMatchesCurrentPolicies(
					final ModelElementMatchingPolicy<Process> processPolicy,
					final ZonePolicy zonePolicy,
					final Application appContext,
					final Machine machine) {
				if(appContext != null) {
					if (!appContext.getAppContents().contains(machine)) {
						return false;
					}
				}
				for (final Process p: machine.getAllProcesses()) {
					if (processPolicy.matches(p)) {
						if (zonePolicy == null) {
							return true;
						}
						if (zonePolicy.matches(p)) {
							return true;
						}
					}
				}
				return false;
			}
		});
		add(new JLabel("on Machine:"), "aligny top, gapy 8");
		add(anyMachineButton, "aligny top, gapy 5, wrap");
		add(selectedMachineButton, "skip, wrap");
		add(selectedMachinesButton, "skip, split");
		add(selectMachinesButton, "wrap");

		String zoneFullName = process.getProcessZoneNamePossiblyGlobal();
		// The zone row appears only when the process has a zone name and its machine has more than
		// one zone; otherwise specificZonePolicy stays null.
		if((zoneFullName != null) && (process.getMachine().getAllZones().size() > 1))
		{
			final Zone.ZoneType zoneType = process.getMachine().getZoneType();
			specificZonePolicy = new ZonePolicy(zoneType, zoneFullName);
			JRadioButton zoneButton = new JRadioButton(zoneFullName);
			zoneButton.addActionListener(new UpdateContextLabelActionListener());
			anyZoneButton.addActionListener(new UpdateContextLabelActionListener());
			anyZoneButton.setText("Any " + zoneType.getShortName());
			// "Any" is selected first, so getZonePolicy returns null until the user picks the
			// specific zone.
			anyZoneButton.setSelected(true);
			ButtonGroup zoneButtonGroup = new ButtonGroup();
			zoneButtonGroup.add(zoneButton);
			zoneButtonGroup.add(anyZoneButton);
			add(new JLabel("in " + zoneType.getShortName() + ":"), "aligny top, gapy 8");
			add(anyZoneButton, "aligny top, gapy 5, wrap");
			add(zoneButton, "skip, wrap");
		}
		else
		{
			specificZonePolicy = null;
		}

		if(ipPort != null)
		{
			final IPvX ip = ipPort.getIp();
			// A wildcard IP gets no row of its own.
			if(!ip.isWildcard())
			{
				JRadioButton ipButton = new JRadioButton(ip.toString());
				ipButton.addActionListener(new UpdateContextLabelActionListener());
				anyIpButton.addActionListener(new UpdateContextLabelActionListener());
				ButtonGroup ipButtonGroup = new ButtonGroup();
				ipButtonGroup.add(anyIpButton);
				ipButtonGroup.add(ipButton);
				anyIpButton.setSelected(startWithAllIpPorts);
				ipButton.setSelected(!startWithAllIpPorts);
				add(new JLabel("through IP:"), "aligny top, gapy 8");
				add(anyIpButton, "aligny top, gapy 5, wrap");
				add(ipButton, "skip, wrap");
			}

			// The port row is always built when an ipPort is given, even if the IP row was
			// skipped.
			final JRadioButton portButton = new JRadioButton(ipPort.getPortAndTransportString());
			portButton.addActionListener(new UpdateContextLabelActionListener());
			anyPortButton.addActionListener(new UpdateContextLabelActionListener());
			final ButtonGroup portButtonGroup = new ButtonGroup();
			portButtonGroup.add(anyPortButton);
			portButtonGroup.add(portButton);

			// The same flag sets both IP and port to "Any", so they start out together.
			anyPortButton.setSelected(startWithAllIpPorts);
			portButton.setSelected(!startWithAllIpPorts);
			add(new JLabel("through Port:"), "aligny top, gapy 8");
			add(anyPortButton, "aligny top, gapy 5, wrap");
			add(portButton, "skip, wrap");
		}
	}

	/**
	 * A combo entry that pairs an identity key with the process's values for it; toString gives
	 * the short display text and getToolTipText gives the full text.
	 */
	private static class PropertyMapKeyItem
	{
		final PropertyMapKey propertyMapKey;
		final Set<String> values;

		public PropertyMapKeyItem(final PropertyMapKey propertyMapKey, final Set<String> values)
		{
			this.propertyMapKey = propertyMapKey;
			this.values = values;
		}

		@Override
		public String toString()
		{
			String label = propertyMapKey.getDisplayName();
			// For example, a key with the single value "a" reads "<name> is a"; several values
			// read "<name> matches {...}", with the joined list elided to 20 characters.
			if(values.size() == 1)
			{
				final String singleValue = values.iterator().next();
				label = label + " is " + singleValue;
			}
			else
			{
				label = label + " matches {" + BlueStringUtils.elide(CollectionUtils.toSimpleCommaSeparatedList(values), 20) + "}";
			}
			return label;
		}

		public String getToolTipText()
		{
			String label = propertyMapKey.getDisplayName();
			if(values.size() == 1)
			{
				final String singleValue = values.iterator().next();
				label = label + " is " + singleValue;
			}
			else
			{
				label = label + " matches {" + CollectionUtils.toSimpleCommaSeparatedList(values) + "}";
			}
			return label;
		}
	}

	/**
	 * The machine part comes from whichever machine radio button is selected; the process and zone
	 * parts come from getProcessPolicy and getZonePolicy.
	 */
	public ProcessOnMachinePolicy getProcessOnMachinePolicy()
	{
		final ModelElementMatchingPolicy<Machine> machinePolicy;
		if(anyMachineButton.isSelected())
		{
			machinePolicy = WildcardPolicy.createMachine();
		}
		else if(selectedMachinesButton.isSelected()) {
			// Matches a machine that fits any of the policies chosen in the picker.
			machinePolicy = new OrOverSetPolicy<Machine>(selectedMachinesPolicies);
		}
		else
		{
			machinePolicy = originalMachinePolicy;
		}

		return new ProcessOnMachinePolicy(getProcessPolicy(), machinePolicy, getZonePolicy());
	}

	/**
	 * A selected PropertyMapKeyItem becomes a same-values policy on its key and value set; "Any
	 * Process" or no selection gives a wildcard.
	 */
	private ModelElementMatchingPolicy<Process> getProcessPolicy()
	{
		final ModelElementMatchingPolicy<Process> processPolicy;
		final Object selectedProcessChoice = processComboBox.getSelectedItem();
		if(selectedProcessChoice instanceof PropertyMapKeyItem)
		{
			final PropertyMapKeyItem propertyMapKeyItem = (PropertyMapKeyItem)selectedProcessChoice;
			processPolicy = new PropertyMapSameValuesPolicy(
				propertyMapKeyItem.propertyMapKey.getKey(),
				propertyMapKeyItem.values
			);
		}
		else
		{
			processPolicy = WildcardPolicy.createProcess();
		}
		return processPolicy;
	}

	/**
	 * Null means no zone restriction, and callers such as machineMatchesCurrentPolicies read it
	 * that way.
	 */
	private ZonePolicy getZonePolicy()
	{
		final ZonePolicy currentZonePolicy;
		if (anyZoneButton.isSelected()) {
			currentZonePolicy = null;
		}
		else {
			currentZonePolicy = specificZonePolicy;
		}
		return currentZonePolicy;
	}

	/**
	 * Returns null when app selection is disabled or "Any Application" is chosen.
	 */
	public ApplicationPolicy getSelectedAppPolicy()
	{
		if (appComboBox != null) {
			final Object selectedAppChoice = appComboBox.getSelectedItem();
			if(selectedAppChoice instanceof AppPolicyProxy) {
				final AppPolicyProxy appPolicyProxy = (AppPolicyProxy)selectedAppChoice;
				return appPolicyProxy.appPolicy;
			}
		}
		return null;
	}

	/**
	 * Wraps an application policy so the combo box shows an elided label and the TreeSet can sort
	 * the entries.
	 */
	private static class AppPolicyProxy implements Comparable<AppPolicyProxy>
	{
		public final ApplicationPolicy appPolicy;

		public AppPolicyProxy(final ApplicationPolicy policy)
		{
			this.appPolicy = policy;
		}

		@Override
		public String toString()
		{
			return BlueStringUtils.elide(appPolicy.getPrimaryLabel(), 70);
		}

		@Override
		public int compareTo(final AppPolicyProxy o) {
			return appPolicy.getPrimaryLabel().compareToIgnoreCase(o.appPolicy.getPrimaryLabel());
		}
	}

	/**
	 * A null field puts no limit on that part of the match; with no ipPort all three parts are
	 * null. Port and transport are always kept or dropped together.
	 */
	public IpPortMatchingPolicy getSelectedIpPortPolicy()
	{
		IPvX ip = null;
		Integer port = null;
		Integer transport = null;
		if (ipPort != null) {
			if (!anyIpButton.isSelected()) {
				ip = ipPort.getIp();
			}
			if (!anyPortButton.isSelected()) {
				port = ipPort.getPort();
				transport = ipPort.getTransport();
			}
		}
		return new IpPortMatchingPolicy(ip, port, transport);
	}

	/**
	 * The listener is optional, so a null listener turns every control change into a no-op.
	 */
	private void updateContextLabel()
	{
		if(labelListener != null)
		{
			labelListener.updateContextLabel();
		}
	}

	/**
	 * Sets the tooltip on the whole list for the cell being rendered; cells that are not items
	 * clear it with null, so the list shows the tooltip of the cell rendered last.
	 */
	private static class ComboboxToolTipRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(final JList list,
				final Object value, final int index, final boolean isSelected,
				final boolean cellHasFocus) {
			final JComponent rendererComponent = (JComponent)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String toolTip = null;
			if (value instanceof PropertyMapKeyItem) {
				toolTip = ((PropertyMapKeyItem)value).getToolTipText();
			}
			list.setToolTipText(toolTip);
			return rendererComponent;
		}
	}

	/**
	 * One instance per control; each forwards any action to updateContextLabel.
	 */
	private class UpdateContextLabelActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			updateContextLabel();
		}
	}

	/**
	 * Callback for the owner, which is notified each time a choice on the panel changes.
	 */
	public interface ProcessPolicyLabelUpdateListener
	{
		void updateContextLabel();
	}
}
