/*
 * Builds the read-only "Configuration" tab, which shows a machine's facts as titled columns of
 * labelled text stacked in one scrollable vertical box. The operating-system column is always
 * added. The virtual-machine and host columns are added together, and only when the machine has
 * detailed VM data. The collector column is added only when an agent is connected. Each column is
 * a TextColumn filled row by row, so rows appear in the order they are added.
 */
package com.zenlavio.factfinder.ui.fulldetails.tab;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.fulldetails.FullDetails;
import com.zenlavio.factfinder.ui.fulldetails.TextColumn;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class MachineConfigurationTab extends AFullDetailsTab
{
	
	public MachineConfigurationTab(Machine machine, FullDetails fullDetails)
	{
		super(fullDetails);
		// A "fill" layout combined with the "grow" constraint on the scroll pane below makes the
		// scroll pane take up the whole tab.
		mainPanel.setLayout(new MigLayout("fill"));
		
		JPanel vertPanel = new JPanel();
		vertPanel.setLayout(new BoxLayout(vertPanel, BoxLayout.Y_AXIS));
		
		
		vertPanel.add(generateMachinePanel(machine));
		// The VM and host columns depend on the same data check, so they are either both shown or
		// both hidden, in VM-then-host order.
		if (machine.hasDetailedVmData())
		{
			vertPanel.add(generateVMPanel(machine));
			vertPanel.add(generateHostPanel(machine));
		}
		
		if (machine.isAgentConnected())
		{
			vertPanel.add(generateFactFinderPanel(machine));
		}
		
		// The glue takes up any spare height, so the columns stay packed at the top instead of
		// being stretched.
		vertPanel.add(Box.createVerticalGlue());
		mainPanel.add(new JScrollPane(vertPanel), "grow");
	}
	
	public String getTitle()
	{
		return "Configuration";
	}
	
	private JComponent generateMachinePanel(Machine machine)
	{
		// Values are looked up by their display key, so a key that is missing from the map comes
		// back as null.
		Map<String, Object> infoMap = machine.getOsInfoMap();
		TextColumn column = new TextColumn();
		column.setBorder(BlueSwingUtilities.createTitledBorder(machine.getShortOperatingSystemVersion() + " Information"));
		column.addSetField("DNS Names", machine.getDNSNames());
		column.addSetField("v4 IPs", machine.getIPv4sWithSharedStringsAndZones());
		column.addTextField("CPUs", infoMap.get("CPUs"));
		column.addTextField("CPU Speed", infoMap.get("CPU Speed"));
		column.addTextField("Physical Mem", infoMap.get("Physical Memory"));
		// The row label is the zone type's short name plus "s", and the row is left out when no
		// zones are active.
		if (machine.getActiveZoneCount() > 0)
		{
			column.addTextField(machine.getZoneType().getShortName() + "s", machine.getZoneCountString());
		}
		column.addTextField("VM Type", infoMap.get("VM Type"));
		column.addTextField("Operating System", infoMap.get("Operating System"));
		Object val = infoMap.get("Last Reboot");
		// This check keeps a missing reboot time from being shown as "null (machine local time)"
		// through string concatenation.
		if (val != null) column.addTextField("Last Reboot", val + " (machine local time)");
		column.addTextField("Clock Difference", infoMap.get("Clock Difference"));
		column.addSetField("v6 IPs", machine.getIPv6s());
		column.alignTop();
		return column;
	}
	
	private JComponent generateVMPanel(Machine machine)
	{
		Map<String, Object> infoMap = machine.getVmInfoMap();
		TextColumn column = new TextColumn();
		column.setBorder(BlueSwingUtilities.createTitledBorder("Virtual Machine Information"));
		column.addTextField("VM Name", infoMap.get("VM Name"));
		column.addTextField("DNS Name", infoMap.get("DNS Name"));
		column.addSetField("v4 IPs", machine.getVmIPv4s());
		column.addBlankRow();
		column.addTextField("Resource Pool", infoMap.get("Resource Pool"));
		column.addTextField("Networks", infoMap.get("Networks"));
		column.addTextField("Datastores", infoMap.get("Datastores"));
		column.addBlankRow();
		column.addTextField("CPU Affinities", infoMap.get("CPU Affinities"));
		column.addTextField("Virtual CPUs", infoMap.get("Virtual CPUs"));
		column.addTextField("CPU Limit", infoMap.get("CPU Limit"));
		column.addTextField("CPU Reservation", infoMap.get("CPU Reservation"));
		column.addBlankRow();
		column.addTextField("Mem Limit", infoMap.get("Mem Limit"));
		column.addTextField("Mem Reservation", infoMap.get("Mem Reservation"));
		column.addTextField("Mem Size", infoMap.get("Mem Size"));
		column.alignTop();
		return column;
	}
	
	private JComponent generateHostPanel(Machine machine)
	{
		Map<String, Object> infoMap = machine.getHostInfoMap();
		TextColumn column = new TextColumn();
		column.setBorder(BlueSwingUtilities.createTitledBorder("Host System Information"));
		column.addTextField("Host Name", infoMap.get("Host Name"));
		// The map key is "Datacenter", while the label shown is "Datacenter Name".
		column.addTextField("Datacenter Name", infoMap.get("Datacenter"));
		column.addTextField("CPU Cores", infoMap.get("CPU Cores"));
		column.addTextField("CPU MHz", infoMap.get("CPU MHz"));
		column.addTextField("Mem Size", infoMap.get("Mem Size"));
		column.alignTop();
		return column;
	}
	
	private JComponent generateFactFinderPanel(Machine machine)
	{
		TextColumn column = new TextColumn();
		column.setBorder(BlueSwingUtilities.createTitledBorder("Collector Information"));
		column.addTextField("Session ID", machine.getAgentSessionId());
		// The collector ID row shows the machine ID.
		column.addTextField("Collector ID", machine.getMachineID());
		column.addTextField("Collector Version", machine.getCollectorVersion());
		column.addTextField("Collector Revision", machine.getCollectorRevision());
		
		column.alignTop();
		return column;
	}
}
