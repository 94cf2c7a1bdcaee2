/*
 * Lets the user scope a metric alert to machines and turns that choice into a MetricFieldsFinder.
 * When a MetricSource is given, three grouped radio buttons (any machine, the source's own
 * machine, a picked set) and a picker dialog go into a "Context Options" disclosure. Each button
 * click and each accepted picker result calls updateContextLabel, which asks getFinder for the
 * current finder and redraws the bold label and its tooltip. With no source, no controls are built
 * and getFinder returns the original finder. selectedMachinesPolicies is shared by the picker
 * dialog and getFinder.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.metric.MachineMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.ModelElementMatchingPolicy;
import com.zenlavio.factfinder.model.policy.OrOverSetPolicy;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.MachinePicker;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.render.RoundedPanel;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.metric.MetricSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class MachineContextPanel extends AMetricAlertContextPanel {
	private final BlueLabel contextLabel = new BlueLabel();
	
	private final JRadioButton anyButton = new JRadioButton("Any Machine");
	private final JRadioButton selectedMachinesButton = new JRadioButton("Selected Machines:");
	
	/**
	 * Set of machine policies from the picker. It is assigned only when a source exists, and
	 * getFinder reads it only on that path.
	 */
	private Set<ModelElementMatchingPolicy<Machine>> selectedMachinesPolicies;
	
	// Only needed if there is no Machine Picker available
	private final MetricFieldsFinder originalFinder;
	
	// Returned as-is whenever "Any Machine" is selected.
	private final MetricFieldsFinder wildcardFinder;
	
	/**
	 * May be null. Null means no machine choice is offered, and getFinder always returns
	 * originalFinder.
	 */
	private final MetricSource source;
	
	public MachineContextPanel(MetricFieldsFinder originalFinder, MetricFieldsFinder wildcardFinder, MetricSource source) {
		this.originalFinder = originalFinder;
		this.wildcardFinder = wildcardFinder;
		this.source = source;
		setLayout(new MigLayout("flowy, fill, ins 0"));
		add(contextLabel, "align left, aligny top");
		if (source != null) {
			// Starts the picked set with the source's own machine. Choosing "Selected Machines"
			// without ever opening the picker still gives an OR policy over just that one machine.
			selectedMachinesPolicies = Collections.singleton(source.getMachine().createMachineMatchingPolicy());
			originalFinder.getRuleType();
			// One listener serves all three radio buttons. It only needs to redraw the label,
			// because getFinder reads the button states at call time.
			ActionListener labelUpdater = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateContextLabel();
				}
			};
			JButton chooseMachineButton = new JButton("Select Machines...");
			chooseMachineButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opening the picker switches the scope to Selected Machines before the dialog
					// shows, and this stays even if the dialog is then dismissed.
					selectedMachinesButton.setSelected(true);
					ModelGraph modelGraph = ConsoleMain.getConsoleLiveModel();
					Set<MachinePicker.MachinePickerRow> rows = new HashSet<MachinePicker.MachinePickerRow>();
					for (Machine machine : modelGraph.getAllMachines()) {
						// Machines without an agent connected in recent memory are left out of the
						// picker rows.
						if (!machine.hasAgentConnectedInRecentMemory()) {
							continue;
						}
						MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
						rows.add(new MachinePicker.MachinePickerRow(policy, machine.getRulesCustomLabel()));
					}
					// The current selection is handed to the picker, so reopening it starts from
					// the last accepted set.
					MachinePicker picker = MachinePicker.createMachinePicker(BlueSwingUtilities.getWindowAncestor(MachineContextPanel.this), rows, selectedMachinesPolicies);
					picker.packAndShow();
					// Only an OK result replaces the set and redraws the label. Any other result
					// keeps the previous set.
					if (picker.getDialogResult() == JOptionPane.OK_OPTION) {
						selectedMachinesPolicies = picker.getSelectedMachines();
						updateContextLabel();
					}
				}
			});

			RoundedPanel machineScopePanel = new RoundedPanel(new MigLayout("insets 5 5 5 5", "[][growprio 200]"));
			
			// Local only: getFinder treats "neither anyButton nor selectedMachinesButton selected"
			// as this machine, so no field is needed.
			JRadioButton thisMachineButton = new JRadioButton(source.getName());
			
			thisMachineButton.addActionListener(labelUpdater);
			anyButton.addActionListener(labelUpdater);
			selectedMachinesButton.addActionListener(labelUpdater);
			
			// The group makes the three scopes mutually exclusive, so exactly one branch of
			// getFinder applies.
			ButtonGroup machinesGroup = new ButtonGroup();
			machinesGroup.add(anyButton);
			machinesGroup.add(thisMachineButton);
			machinesGroup.add(selectedMachinesButton);
			
			thisMachineButton.setSelected(true);
			
			// The label fills the first column. "skip" places the later buttons under anyButton in
			// the second column, and "split" keeps the chooser button on the Selected Machines
			// row.
			machineScopePanel.add(new JLabel("on Machine:"), "aligny top, gapy 8");
			machineScopePanel.add(anyButton, "aligny top, gapy 5, wrap");

			machineScopePanel.add(thisMachineButton, "skip, wrap");
			machineScopePanel.add(selectedMachinesButton, "skip, split");
			machineScopePanel.add(chooseMachineButton, "wrap");
			addDisclosure(machineScopePanel, "Context Options");
		}
		// Called on both paths, so the label is filled even when no source and no controls exist.
		updateContextLabel();
	}
	
	public void updateContextLabel() {
		MetricFieldsFinder finder = getFinder(); 
		String ruleType = finder.getRuleName();
		contextLabel.setText("<html><b>" + addLineBreaksAndElide(ruleType));

		String toolTipText = addLineBreaks(ruleType);
		// Example: with a source and "Any Machine" selected, the tooltip keeps the wrapped rule
		// name even if wildcardFinder is a MachineMetricFieldsFinder.
		if ((source == null || selectedMachinesButton.isSelected()) && finder instanceof MachineMetricFieldsFinder) {
			MachineMetricFieldsFinder machineFinder = (MachineMetricFieldsFinder)finder;
			// Without a machine picker, or with explicitly selected machines, the tooltip
			// shows the machine policy instead of the rule name.
			toolTipText = addLineBreaks(machineFinder.getPolicy().toString());
		}
		contextLabel.setToolTipText("<html><b>" + toolTipText);
		// Re-pack in case the label got smaller.
		BlueSwingUtilities.packWindowAncestor(this);
	}
	
	@Override
	public MetricFieldsFinder getFinder() {
		if (source == null) {
			// There's no Machine Picker available, so the originalFinder is all
			// we've got!
			return originalFinder;
		}
		
		if (anyButton.isSelected()) {
			// this is the result of the user picking "Any Machine".
			return wildcardFinder;
		} else if (selectedMachinesButton.isSelected()) {
			return new MachineMetricFieldsFinder(new OrOverSetPolicy<Machine>(selectedMachinesPolicies));
		} else {
			// Reached when "This Machine" is selected, which is the default set in the
			// constructor.
			return source.getMetricsFinder();
		}
	}

}
