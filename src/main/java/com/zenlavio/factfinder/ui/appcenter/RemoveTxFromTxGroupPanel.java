/*
 * Shows a single "x" button inside a table cell that removes one finder from a TxGroup through the
 * RemoveTxFromTxGroup action. The button is disabled when the group holds only one finder. Because
 * the panel is an InteractiveCell, refreshUI can be called again to rebuild the button from the
 * group's current size.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.ui.components.BlueTable;
import com.zenlavio.factfinder.ui.transactions.RemoveTxFromTxGroup;
import com.zenlavio.factfinder.ui.util.EditorExitedListener;
import com.zenlavio.factfinder.ui.util.InteractiveCell;
import com.zenlavio.ms.txgroups.TxGroup;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that has a button for removing the row this is in from the containing table.
 * Proxies to the {@link com.zenlavio.factfinder.ui.transactions.RemoveTxFromTxGroup} action.
 */
public class RemoveTxFromTxGroupPanel
		extends JPanel
		implements InteractiveCell {

	/**
	 * Passed both to the remove action and to the listener that ends cell editing when the mouse
	 * leaves.
	 */
	private final BlueTable table;
	private final TxGroup originalGroup;
	private final ARequestMetricFieldsFinder finderToRemove;

	private JButton removeButton;

	public RemoveTxFromTxGroupPanel(BlueTable table,
	                                TxGroup originalGroup,
	                                ARequestMetricFieldsFinder finderToRemove) {
		super();

		setLayout(new MigLayout("ins 0, fill", "[center]", "[center]"));

		this.table = table;
		this.originalGroup = originalGroup;
		this.finderToRemove = finderToRemove;

		refreshUI();

		addMouseListener(new EditorExitedListener(table)); // Fire off cell-to-cell edit triggering
	}

	@Override
	public void refreshUI() {
		// Clears the previous button so that repeated refreshes replace it instead of stacking
		// buttons.
		removeAll();

		removeButton = new JButton();

		// A group with a single finder gets a disabled button with no action, so a group is never
		// emptied. For example, size 1 disables the button and size 2 enables it.
		boolean enabled = originalGroup.getFinders().size() > 1;
		if (enabled)
			removeButton.setAction(new RemoveTxFromTxGroup((JTable) table, originalGroup, finderToRemove));
		else
			removeButton.setEnabled(false);
		// Set after setAction, because setAction copies the action's name into the button text;
		// this line keeps the label "x".
		removeButton.setText("x");

		String tt = enabled ? "Click to remove this Transaction from the Tx Group"
		                    : "Tx Groups must contain at least one Transaction";
		removeButton.setToolTipText(tt);
		add(removeButton);

	}

	@Override
	public Color getBackground() {
		return Color.WHITE;
	}

	@Override
	public String toString() {
		// For some reason, you have to override this in a Renderer/Editor
		return "";
	}
}
