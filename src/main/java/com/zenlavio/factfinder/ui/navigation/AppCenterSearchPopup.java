/*
 * A popup panel that lists the model nodes of a mapper's node map which match a search text.
 * setSearchFilter rebuilds the list model, sorted by display text with case ignored. The
 * constructor calls it with an empty text, so the list starts with every node. A double-click on a
 * row, or doubleClickIfOnlyOneResult when there is a single match, goes to showResult. showResult
 * clears all selection, nav-selects the node, hides the enclosing popup and brings the frame
 * forward when there is one.
 */
package com.zenlavio.factfinder.ui.navigation;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.SearchPopup;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.IPv4;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Search results for the App Center map: the nodes of the map whose name, DNS names or IP
 * addresses contain the search text, ignoring case. Double-clicking a result selects it in the map
 * and centres the map on it.
 */
public class AppCenterSearchPopup extends SearchPopup {

	private final YFilesModelMapper mapper;
	private final FactFinderFrame owningFrame;
	private final DefaultListModel<ModelNode> results = new DefaultListModel<ModelNode>();
	/**
	 * The list is backed by results, so filling or clearing results shows up in the list directly.
	 */
	private final JList<ModelNode> resultList = new JList<ModelNode>(results);

	public AppCenterSearchPopup(YFilesModelMapper mapper, FactFinderFrame owningFrame) {
		setLayout(new BorderLayout());
		this.mapper = mapper;
		this.owningFrame = owningFrame;
		resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultList.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// locationToIndex gives -1 only for an empty list. Otherwise it gives the nearest
				// row, so a double-click in the blank space below the rows opens the last result.
				if (e.getClickCount() == 2) {
					int index = resultList.locationToIndex(e.getPoint());
					if (index >= 0) {
						showResult(results.get(index));
					}
				}
			}
		});
		JScrollPane scrollPane = new JScrollPane(resultList);
		scrollPane.setPreferredSize(new Dimension(400, 250));
		add(scrollPane, BorderLayout.CENTER);
		setSearchFilter("");
	}

	@Override
	public void setSearchFilter(String filter) {
		// A null filter counts as empty, and the text is trimmed and lower-cased once here, so "
		// Web " becomes "web".
		String text = filter == null ? "" : filter.trim().toLowerCase();
		List<ModelNode> matches = new ArrayList<ModelNode>();
		for (ModelNode node : mapper.getModelNodeToYfilesNodeMap().keySet()) {
			// An empty text matches every node in the mapper's map.
			if (text.isEmpty() || matches(node, text)) {
				matches.add(node);
			}
		}
		// Sorting on toString with case ignored puts "alpha", "Beta", "gamma" in that order.
		// Because Collections.sort is stable, ties keep the map's iteration order.
		Collections.sort(matches, new Comparator<ModelNode>() {
			@Override public int compare(ModelNode a, ModelNode b) {
				return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
			}
		});
		// Clearing and refilling the model drops any selection in the list.
		results.clear();
		for (ModelNode node : matches) {
			results.addElement(node);
		}
	}

	private static boolean matches(ModelNode node, String text) {
		// Only the node's text is lower-cased here, because the search text was lower-cased by the
		// caller.
		if (String.valueOf(node).toLowerCase().contains(text)) {
			return true;
		}
		// DNS names and IPv4 addresses are searched only for Machine nodes; any other node matches
		// by its text alone.
		if (node instanceof Machine) {
			Machine machine = (Machine) node;
			for (String name : machine.getDNSNames()) {
				if (name.toLowerCase().contains(text)) {
					return true;
				}
			}
			for (IPv4 ip : machine.getIPv4s()) {
				// The address text is not lower-cased, since digits and dots have no case.
				if (ip.toString().contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void doubleClickIfOnlyOneResult() {
		// Only exactly one result opens; zero or several results do nothing.
		if (results.size() == 1) {
			showResult(results.get(0));
		}
	}

	/** Selects the node in the map, centres on it and closes the popup. */
	protected void showResult(ModelNode node) {
		// All selection is cleared first, so only this node is left selected.
		mapper.clearAllFormsOfSelectionForEverythingEveryWhere();
		mapper.setNavSelected(node, true, true);
		// If the panel is not inside a JPopupMenu, no popup is found and nothing is hidden.
		JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, this);
		if (popup != null) {
			popup.setVisible(false);
		}
		// AppExplorerSearchPopup passes a null frame, so this step is skipped for it.
		if (owningFrame != null) {
			owningFrame.toFront();
		}
	}
}
