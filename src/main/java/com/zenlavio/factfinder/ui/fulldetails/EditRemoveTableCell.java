/*
 * A table cell panel that stacks an optional edit button above an optional remove button, each
 * bound to a caller-supplied Action. refreshUI rebuilds the buttons from the two actions and the
 * tooltip flag, and the constructor calls it once. noTooltips therefore only takes effect on the
 * next refreshUI.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.util.EditorExitedListener;
import com.zenlavio.factfinder.ui.util.InteractiveCell;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Table cell with edit and remove buttons. Suitable for many table cells in
 * many full details. Use <code>Action</code> for button bindings.
 */
public class EditRemoveTableCell extends JPanel implements InteractiveCell {
    private final Action editAction;
    private final Action removeAction;
    private JButton editButton;
    private JButton removeButton;
    /**
     * Read only inside refreshUI, so changing it needs a following refreshUI to show.
     */
    private boolean showTooltips = true;

    public EditRemoveTableCell(BlueJideTable table, Action editAction, Action removeAction) {
        this.editAction = editAction;
        this.removeAction = removeAction;

        // flowy stacks the buttons vertically in one centered, growing column with one-pixel
        // insets and gaps.
        setLayout(new MigLayout("ins 1, gap 1 1, flowy, fill", //layoutConstraints
                "[grow, center]"));  //columnConstraints

        addMouseListener(new EditorExitedListener(table));

        refreshUI();
    }

    /**
     * Always reports white, while isOpaque returns false, so the panel does not fill its own
     * background.
     */
    @Override
    public Color getBackground() {
        return Color.WHITE;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Removes every child before adding, so repeated calls never duplicate buttons; a null action
     * just leaves its button out, and with both null the cell is empty.
     */
    @Override
    public void refreshUI() {
        removeAll();
        if (editAction != null) {
            editButton = new JButton(editAction);
            if (showTooltips) {
                editButton.setToolTipText("Launch a dialog to edit this item");
            }
            // The "sg" size group gives both buttons the same size.
            add(editButton, "sg");
        }
        if (removeAction != null) {
            removeButton = new JButton(removeAction);
            if (showTooltips) {
                removeButton.setToolTipText("Permanently remove this item");
            }
            add(removeButton, "sg");
        }
    }

    public void noTooltips() {
        showTooltips = false;
    }
}
