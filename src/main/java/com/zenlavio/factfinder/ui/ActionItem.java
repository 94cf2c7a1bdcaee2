/*
 * Turns a Swing Action into a clickable label: the text comes from the action's name, and a click
 * fires the action only while it is enabled. The label listens for property changes on the current
 * action so its cursor and colour follow the enabled state.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ActionItem extends BlueLabel implements PropertyChangeListener {
	private Action currentAction;
	private Color enabledForeground = ZenlaVioColors.ACTION_ITEM_COLOR;

	
	public ActionItem(Action action) {
		this(action, null);
	}

	public ActionItem(Action action, Color enabledForeground) {
		setAction(action);
		// A null colour keeps the default ACTION_ITEM_COLOR.
		if (enabledForeground != null)
			this.enabledForeground = enabledForeground;
		setForeground(this.enabledForeground);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (currentAction != null && currentAction.isEnabled())
					currentAction.actionPerformed(new ActionEvent(ActionItem.this, ActionEvent.ACTION_PERFORMED, getText()));
			}
		});
	}

	public void setAction(Action action) {
		// Returns early for the same action so the listener is not registered twice.
		if (action==currentAction)
			return;
		
		// Detaches from the previous action so its later changes no longer restyle this label.
		if (currentAction != null)
			currentAction.removePropertyChangeListener(this);
		currentAction = action;
		// The action must have a NAME value; its toString becomes the label text.
		setText(currentAction.getValue(Action.NAME).toString());
		setBackground(Color.white);
		
		currentAction.addPropertyChangeListener(this);
		setActionItemEnabled(currentAction.isEnabled());
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Every property change, not only "enabled", re-reads isEnabled.
		setActionItemEnabled(currentAction.isEnabled());
	}
	
	private void setActionItemEnabled(boolean enabled) {
		if (enabled) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setForeground(enabledForeground);
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setForeground(ZenlaVioColors.DISABLED_ACTION_ITEM_COLOR);
		}
	}
}
