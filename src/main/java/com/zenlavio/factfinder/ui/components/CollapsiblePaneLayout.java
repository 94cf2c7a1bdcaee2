package com.zenlavio.factfinder.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Layout of a collapsible pane: the title pane sits on one side (BorderLayout.NORTH, SOUTH, EAST
 * or WEST) and the content pane in the CENTER; a collapsed pane hides its content pane.
 * Subclasses read the title pane's side through the get*Pane methods.
 */
public class CollapsiblePaneLayout extends BorderLayout {

	public CollapsiblePaneLayout() {
		super();
	}

	public Component getNorthPane() {
		return getLayoutComponent(NORTH);
	}

	public Component getSouthPane() {
		return getLayoutComponent(SOUTH);
	}

	public Component getEastPane() {
		return getLayoutComponent(EAST);
	}

	public Component getWestPane() {
		return getLayoutComponent(WEST);
	}

	public Component getContentPane() {
		return getLayoutComponent(CENTER);
	}
}
