/*
 * Base Swing panel that lists the map's attractions in one column, in a sorted view over the
 * attraction manager's list, showing each attraction's icon and tool tip. Subclasses supply the
 * right-click context menu and the double-click action. selectAlertInExplorer lets subclasses find
 * the same attraction in the last open explorer tab and select its row there.
 */
package com.zenlavio.factfinder.ui.map.attraction;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterAppMap;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.appex.AppExplorerAttractionsPanel;
import com.zenlavio.factfinder.ui.appex.AttractionListModelToTableModel;
import com.zenlavio.factfinder.ui.components.model.SortedListModel;
import com.zenlavio.factfinder.ui.help.ContextualHelpButton;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.ui.BlueListModel;
import com.zenlavio.util.ui.NopListSelectionModel;
import com.jidesoft.grid.TableModelWrapperUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

public abstract class AttractionsPanel extends JPanel {
	protected final AppCenter appCenter;

	private final JList jlist;

	protected AttractionsPanel(AppCenter appCenter) {
		this.appCenter = appCenter;

		AppCenterAppMap appMap = appCenter.getAppMap();
		BlueListModel<Attraction> attractionList = appMap.getYFilesModelMapper().getAttractionManager().getAttractionList();
		// The panel shows a sorted view over the manager's list rather than the list itself,
		// ordered newest first and then by focus string.
		SortedListModel sortedListModel = new SortedListModel(attractionList, AttractionManager.getFiredTimeComparator());
		jlist = new JList(sortedListModel);
		jlist.setCellRenderer(new AttractionCellRender());
		jlist.setSelectionModel(new NopListSelectionModel());

		// mouse handling.
		jlist.addMouseListener(new MouseAdapter() {
			@Override public void mouseExited(MouseEvent e) {
				jlist.setCursor(Cursor.getDefaultCursor());
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// A negative index means the click missed every row, so nothing happens.
				int index = BlueSwingUtilities.getJlistLocationToIndex(jlist, e.getPoint());
				if (index < 0) {
					return;
				}
				Attraction attraction = (Attraction)jlist.getModel().getElementAt(index);
				// A right click opens the subclass's menu for that row, and a left double click
				// goes to handleDoubleClick. Other clicks are ignored.
				if (SwingUtilities.isRightMouseButton(e)) {
					jlist.setSelectedIndex(index);
					getContextMenu(attraction).show(e);
				} else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					handleDoubleClick(attraction);
				}
			}
		});


		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(new JLabel("Events and Alerts"), BorderLayout.CENTER);
		topPanel.add(new ContextualHelpButton("EventsPane", false), BorderLayout.EAST);
		topPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ZenlaVioColors.GRAY));

		add(topPanel, BorderLayout.NORTH);

		add(new JScrollPane(jlist), BorderLayout.CENTER);
	}

	protected abstract ABlueContextMenu getContextMenu(Attraction attr);

	protected abstract void handleDoubleClick(Attraction attr);

	protected void selectAlertInExplorer(final ApplicationPolicy appPolicy, Attraction attraction) {
		List tabs = appCenter.getOwningFrame().getTabs();
		// Only the last tab is checked. If it is not an explorer for the same policy instance,
		// compared by identity, the method does nothing.
		FactFinderTab tab = (FactFinderTab) tabs.get(tabs.size() - 1);
		if (!(tab instanceof ABlueExplorer)) {
			return;
		}
		ABlueExplorer ex = (ABlueExplorer) tab;
		if (ex.getAppPolicy() != appPolicy) {
			return;
		}
		AppExplorerAttractionsPanel attractionsPanel = ex.getAttractionsPanel();
		AppExplorerAttractionsPanel.AttractionsTable attrTable = attractionsPanel.getAttractionsTable();
		// The table's model may be wrapped, so it is unwrapped to reach the underlying attraction
		// list model.
		TableModel actualTableModel = TableModelWrapperUtils.getActualTableModel(attrTable.getModel());
		if (!(actualTableModel instanceof AttractionListModelToTableModel)) {
			return;
		}

		ListModel model = ((AttractionListModelToTableModel) actualTableModel).getListModel();

		final int rowCount = attrTable.getRowCount();
		for(int row = 0; row < rowCount;row++) {
			// Each view row is mapped through the wrappers to its index in the underlying list
			// before the attraction is fetched.
			Object atr = model.getElementAt(TableModelWrapperUtils.getActualRowAt(attrTable.getModel(), row));
			boolean found = false;
			// A match requires both objects to be the same kind, then uses that kind's equals:
			// source and alert for alerts, machine for disconnected collectors.
			if (atr instanceof AlertAttraction && attraction instanceof AlertAttraction) {
				AlertAttraction rowAttraction = (AlertAttraction) atr;
				AlertAttraction ar = (AlertAttraction) attraction;
				if (rowAttraction.equals(ar)) {
					found = true;
				}
			} else if (atr instanceof AgentDisconnectedAttraction && attraction instanceof AgentDisconnectedAttraction) {
				AgentDisconnectedAttraction rowAttraction = (AgentDisconnectedAttraction) atr;
				AgentDisconnectedAttraction ar = (AgentDisconnectedAttraction) attraction;
				if (rowAttraction.equals(ar)) {
					found = true;
				}
			}
			if (found) {
				// The first matching row is selected and scrolled into view, and then the search
				// stops.
				attrTable.getSelectionModel().setSelectionInterval(row, row);
				attrTable.scrollRowToVisible(row);
				return;
			}

		}
	}


	private static class AttractionCellRender extends DefaultListCellRenderer {

		/**
		 * Adds padding of 3 pixels above, 5 below and 5 on the right, with none on the left.
		 */
		private static final Border EMPTY_BORDER = new EmptyBorder(3, 0, 5, 5);

		@Override
		public Component getListCellRendererComponent(JList list,  Object value,  int index, boolean isSelected, boolean cellHasFocus) {
			// Reuses the default label, which sets the text from the value's toString, so each row
			// shows the HTML focus string.
			JLabel x = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			x.setBorder(EMPTY_BORDER);
			Attraction attraction = (Attraction)value;
			x.setIcon(attraction.getIcon());
			// Text is aligned to the top of the icon, so multi-line HTML focus text starts level
			// with the icon.
			x.setVerticalTextPosition(JLabel.TOP);
			// The tool tip comes from getAttractionToolTip, so alert rows show local times here
			// but not in the row text.
			x.setToolTipText(attraction.getAttractionToolTip());
			x.setHorizontalAlignment(JLabel.LEFT);

			return x;
		}
	}
}
