package com.zenlavio.factfinder.ui.util;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A row object for name-column lists. It supplies the rendered cell, the search strings, the
 * tooltip, and a flag for ZenlaVio versus vanilla objects.
 */
public interface BlueJideNameCell {
	/**
	 * Returns the name of the node as it will appear in user-displayable
	 * lists, along with the icon which appears next to it to designate the
	 * node type and state.
	 * 
	 * @return  JComponent with column text
	 */
	public JComponent renderCell();
	
	/**
	 * Provides a collection of strings which can be used to locate this object in a list.
	 * 
	 * @return  Collection of strings to search through
	 */
	public Collection<String> getSearchStrings();
	
	/**
	 * Creates and populates UI component for tooltip.  The data in this component will differ
	 * depending on what type of object this is.
	 * 
	 * @param contentComponent
	 * @return  the tooltip
	 */
	public JToolTip createToolTip(JComponent contentComponent);
	
	/**
	 * @return  If is ZenlaVio object, as opposed to Vanilla;
	 */
	public boolean isZenlaVio();
	
	/**
	 * @return  Optional integer identifier;
	 */
	public int getIdentifier();
	
}
