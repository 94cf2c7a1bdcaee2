package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.Machine;

import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Display a list of Machines in an AppCenter and the selector(s) used
 * to view or sort those Machines in different ways.
 */
public class MachineListPlusSorter extends JPanel {
	private final AppCenter appCenter;
	private MachineList machineList;
	private JScrollPane listScrollPane;
	private String filterText = "";

	/**
	 * Create the thing by getting the list that's used as the default and displaying it.
	 * @param appCenter
	 */
	public MachineListPlusSorter(final AppCenter appCenter) {
		this.appCenter = appCenter;
		this.setLayout(new MigLayout("fill, ins 0 0 0 0"));
		resort(getNameUpComparator());
	}

	/**
	 * Rebuilds the list from the currently visible machines in the given order, keeping scroll
	 * position and selection across the rebuild. On the first call from the constructor there is
	 * no scroll pane yet, so the list starts at the top with nothing selected.
	 */
	void resort(final Comparator<Machine> c) {
		int listScroll = 0;
		Machine mSelected = null;
		if (listScrollPane != null) {
			listScroll = listScrollPane.getVerticalScrollBar().getValue();
			mSelected = getSelectedMachine();
		}
		DefaultListModel listModel = new DefaultListModel();

		appCenter.getFullSystemYFilesModelMapper().gcVisibleMachines();

		for (Machine machine : appCenter.getFullSystemYFilesModelMapper().getVisibleMachines())
			listModel.addElement(machine);

		machineList = new MachineList(this.appCenter, listModel, c, filterText);

		// Reuse the existing scroll pane so the scroll position and layout survive a resort
		if (listScrollPane == null)
			listScrollPane = new JScrollPane(machineList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		else
			listScrollPane.setViewportView(machineList);
		// Adding a component already in this panel does not duplicate it, because Swing removes it
		// from its parent first.
		this.add(listScrollPane, "grow");
		listScrollPane.getVerticalScrollBar().setValue(listScroll);

		if (mSelected != null)
			machineList.selectMachine(mSelected);

		this.revalidate();
	}

	public boolean isFiltered() {
		return filterText != null && filterText.length() > 0;
	}
	/**
	 * Takes effect only at the next resort or refresh.
	 */
	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	/**
	 * Trims whitespace and ignores case, so " web01" and "Web01" compare equal.
	 */
	public static Comparator<Machine> getNameUpComparator() {
		return new Comparator<Machine>() {
			@Override
			public int compare(Machine em1, Machine em2) {
				return StringUtils.strip(em1.getName()).compareToIgnoreCase(StringUtils.strip(em2.getName()));
			}
		};
	}

	/**
	 * @return The number of Machines in this View
	 */
	public int getMachineCount() {
		return machineList.getModel().getRowCount();
	}

	public void setSelectedIndex(int i) {
		machineList.selectRow(i);
	}

	/**
	 * Refresh the list of servers in the view, keeping the current sort order.
	 */
	public void refresh() {
		resort(machineList.getComparator());
	}

	public Machine getSelectedMachine() {
		return machineList.getSelectedMachine();
	}

	/**
	 * The guard keeps selectRow from being called on an empty list.
	 */
	public void selectFirstMachine() {
		if (getMachineCount() > 0)
			machineList.selectRow(0);
	}

	public void clearSelection() {
		machineList.clearSelection();
	}

	public void selectMachine(Machine machine) {
		machineList.selectMachine(machine);
	}

	public Machine getMachineAtIndex(int i) {
		return (Machine) machineList.getValueAt(i, 0);
	}
}
