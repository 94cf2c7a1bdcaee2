/*
 * Only the constructor and setCollapsed change the collapsed flag, and a click on the title label
 * goes through setCollapsed. updateState then brings the icon and the content's visibility in line
 * with the flag.
 */
package com.zenlavio.factfinder.ui.components;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A titled triangle that shows or hides a panel below it when clicked. Changes of the collapsed
 * state fire the bound property "collapsed".
 */
public class DisclosureTriangle extends JPanel {

	private final Container content;
	private final JLabel titleLabel;
	private boolean collapsed;

	public DisclosureTriangle(Container content, String title, boolean collapsed) {
		super(new BorderLayout());
		setOpaque(false);
		this.content = content;
		this.collapsed = collapsed;
		titleLabel = new JLabel(title);
		titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		titleLabel.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				setCollapsed(!isCollapsed());
			}
		});
		add(titleLabel, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		// This applies the initial collapsed value; no property change is fired for it.
		updateState();
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		boolean old = this.collapsed;
		this.collapsed = collapsed;
		updateState();
		// This fires after updateState, so listeners see the new layout. Swing sends nothing when
		// the old and new values are equal.
		firePropertyChange("collapsed", old, collapsed);
	}

	public void expand() {
		setCollapsed(false);
	}

	private void updateState() {
		// The icons come from the look and feel's tree keys; a missing key gives a null icon,
		// leaving only the title text.
		titleLabel.setIcon(UIManager.getIcon(collapsed ? "Tree.collapsedIcon" : "Tree.expandedIcon"));
		content.setVisible(!collapsed);
		revalidate();
		repaint();
	}
}
