/*
 * Shows machines in a headerless single-column table. The table reads a list model that is
 * filtered by text against each machine's name or rules label and then sorted by the given
 * comparator. One reused panel renderer draws each row with an OS icon, an agent-state icon, the
 * name, CPU and memory figures, and an optional rules label on a second line. Changing the
 * selection shows or hides the app center's machine summary and records the choice in its UI
 * configuration. A right click opens a context menu and a double click opens the app explorer.
 * When the table leaves its component hierarchy, the filtered model is disposed.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.util.OperatingSystem;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.FilteredListModel;
import com.zenlavio.factfinder.ui.components.model.ListModelToSingleColumnTableModelAdapter;
import com.zenlavio.factfinder.ui.components.model.SortedListModel;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;
import com.zenlavio.factfinder.ui.menu.MachineListContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MachineList extends JTable {
	/**
	 * The renderer's five columns: a 12px OS icon, a 12px agent icon, a growing name column, and
	 * two 60px metric columns.
	 */
	public static final String MIG_COLUMN_FORMAT = "[12!]2![12!]4![left grow]push[60!]2![60!]";
	public static final String MIG_HEADER_FORMAT = "34![]push[55!][60!]25!";
	private final Comparator<Machine> comparator;


	public MachineList(final AppCenter appCenter, ListModel model, Comparator<Machine> comparator,
	                   String filterText)
	{
		// The model chain is source, then FilteredListModel, then SortedListModel, then the table
		// adapter; cleanUpAfterRemoval unwraps this exact chain, so changing the wrapping means
		// changing it too.
		super(new ListModelToSingleColumnTableModelAdapter(new SortedListModel(new FilteredListModel(model, filterText) {
			@Override protected boolean passesFilter(Object arg)
			{
				Machine itm = (Machine) arg;
				// A machine passes if the filter text matches either its name or its rules custom
				// label.
				return super.passesFilter(itm.getName())
					|| super.passesFilter(itm.getRulesCustomLabel());
			}
		}, comparator))
		{
			@Override public boolean isCellEditable(int row, int column) { return false; }
			@Override public Class<?> getColumnClass(int columnIndex)
			{
				// Column 0 reports Machine.class so the MachineCellRenderer registered for
				// Machine.class draws it.
				if(columnIndex == 0)
					return Machine.class;
				else
					return super.getColumnClass(columnIndex);
			}
		});

		this.comparator = comparator;
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				Machine selected = getSelectedMachine();
				// With no selection the summary is hidden and the saved selection is cleared.
				if(selected != null) {
					appCenter.showMachineSummary(selected);
					appCenter.getUIConfiguration().setMachineListSelectionIndex(
						selected.createMachineMatchingPolicy());
					appCenter.getUIConfiguration().setNavigationSelectionIndex(2);
				}
				else {
					appCenter.hideMachineSummary();
					appCenter.getUIConfiguration().setMachineListSelectionIndex(null);
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent evt) {
				Machine clicked = (Machine) getValueAt(rowAtPoint(evt.getPoint()),
				                                       columnAtPoint(evt.getPoint()));
				if(clicked == null)
					return;

				// A right click opens the context menu; a left double click opens the app explorer
				// on the machine's application.
				if(SwingUtilities.isRightMouseButton(evt))
					new MachineListContextMenu(appCenter.getAppMap(), clicked).show(evt);
				else if(evt.getClickCount() == 2)
					appCenter.getOwningFrame().showAppExplorer(
						clicked.faultInMachineListApplication());
			}

			@Override public void mouseEntered(MouseEvent arg0)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override public void mouseExited(MouseEvent arg0)
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		setDefaultRenderer(Machine.class, new MachineCellRenderer());
		setTableHeader(null);
		// 50px rows leave room for two lines: the name and metrics line, and the rules label line.
		setRowHeight(50);
	}

	public Machine getSelectedMachine() {
		int row = getSelectedRow();
		if(row == -1)
			return null;
		return (Machine) getValueAt(row, 0);
	}

	public void selectMachine(Machine machine) {
		for(int row = 0; row < getRowCount(); row++) {
			// Matches by identity (==), not equals, so only the same Machine instance in the model
			// is found; if none matches, the selection is left unchanged.
			if(getValueAt(row, 0) == machine) {
				selectRow(row);
				return;
			}
		}
	}

	public void selectRow(int row) {
		// Both flags false make the given row the only selected row.
		changeSelection(row, 0, false, false);
	}

	public Comparator<Machine> getComparator() {
		return comparator;
	}

	@Override public void removeNotify() {
		super.removeNotify();
		cleanUpAfterRemoval();
	}

	/**
	 * Disposes the FilteredListModel found by unwrapping the adapter and the sorted model; the
	 * casts hold only for the chain built in the constructor.
	 */
	void cleanUpAfterRemoval() {
		SortedListModel model = (SortedListModel) ((ListModelToSingleColumnTableModelAdapter) getModel()).getListModel();
		FilteredListModel filteredModel = (FilteredListModel) model.getSource();
		filteredModel.dispose();
	}

	/**
	 * One instance draws every cell: each call stores the selection state and rebuilds the
	 * children with removeAll, so nothing carries over between rows.
	 */
	private class MachineCellRenderer extends JPanel implements TableCellRenderer {
		private boolean isSelected;

		public MachineCellRenderer() {
			setLayout(new MigLayout("fill, ins 0 2 0 2, gap 1 1", MIG_COLUMN_FORMAT));
			setBorder(new MatteBorder(0, 0, 1, 0, ZenlaVioColors.LIGHT_GRAY_C0));
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
		                                               boolean isSelected, boolean hasFocus,
		                                               int row, int column)
		{
			Machine itm = (Machine) value;
			this.isSelected = isSelected;

			// set the panel colors for the current selection state
			color(this);
			this.removeAll();

			// name label
			JLabel nameLabel = new BlueLabel(itm.getName())
			{
				// getBackground and isOpaque are overridden so the name label paints a background
				// matching the row's selection state when it paints.
				@Override public Color getBackground()
				{
					if(MachineCellRenderer.this.isSelected)
						return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
					else
						return MachineList.this.getBackground();
				}
				@Override public boolean isOpaque()
				{
					return true;
				}
			};

			// add OS icon
			add(getOSIcon(itm));

			// agent active icon
			if(itm.isAgentFullVolume())
				add(new JLabel(ABlueNodeRenderer.activeCollectorIcon));
			else if(itm.isAgentConnected() || itm.hasAgentBeenFullVolumeInRecentMemory())
				add(new JLabel(ABlueNodeRenderer.inactiveCollectorIcon));
			else
				add(new JLabel());

			add(nameLabel);

			// add metric labels
			MetricField metricField = itm.getMetricField(MetricDisplayInformation.MetricType.Cpu);
			// Memory is shown only when CPU has data; otherwise one empty label plus wrap ends the
			// first line.
			if(metricField.metric.hasData()) {
				BlueLabel l = new BlueLabel(NumberUtils.getFullDetailsFormat(metricField.metric.getReportValue(metricField.mdi))
						+ ' ' + MetricDisplayInformation.MetricType.Cpu.getShortUnitsName());
				l.fontSize(11);
				add(color(l));
				metricField = itm.getMetricField(MetricDisplayInformation.MetricType.Memory);
				l = new BlueLabel(NumberUtils.getFullDetailsFormat(metricField.metric.getReportValue(metricField.mdi))
						+ ' ' + MetricDisplayInformation.MetricType.Memory.getShortUnitsName());
				l.fontSize(11);
				add(color(l), "wrap");
			}
			else
				add(new JLabel(), "wrap");

			// rules label
			String rulesCustomLabel = itm.getRulesCustomLabel();
			if(rulesCustomLabel != null) {
				nameLabel = new BlueLabel(rulesCustomLabel) {
					@Override public Color getBackground()
					{
						if(MachineCellRenderer.this.isSelected)
							return ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR;
						else
							return MachineList.this.getBackground();
					}

					@Override public boolean isOpaque()
					{
						return true;
					}
				};
				// "skip 2" passes the two icon columns so the rules label lines up under the name.
				add(nameLabel, "skip 2, left, grow");
			}

			return this;
		}

		/**
		 * Returns its argument so it can be used inline inside add(...).
		 */
		private Component color(Component c)
		{
			if(isSelected) {
				c.setBackground(ZenlaVioColors.APPCENTER_MACHINE_SUMMARY_COLOR);
				c.setForeground(MachineList.this.getSelectionForeground());
			} else {
				c.setBackground(MachineList.this.getBackground());
				c.setForeground(MachineList.this.getForeground());
			}
			return c;
		}
	}

	private JComponent getOSIcon(Machine machine)
	{
		// An unknown OS gets an empty label so the icon column is still filled.
		if(machine.getOperatingSystem().getOperatingSystemType() == OperatingSystem.OperatingSystemType.UNKNOWN)
			return new JLabel();
		else
			return new OSIconLabel(machine.getOperatingSystem());
	}

	/**
	 * An icon label whose tooltip text is the operating system's full name.
	 */
	private static class OSIconLabel extends JLabel implements IBlueToolTip
	{
		private final OperatingSystem os;
		public OSIconLabel(OperatingSystem os)
		{
			super(os.getIcon());
			this.os = os;
		}

		@Override public JToolTip getToolTipComponent(JComponent map)
		{
			return super.createToolTip();
		}

		@Override public String getToolTipString(Point2D location)
		{
			return os.getFullName();
		}
	}
}
