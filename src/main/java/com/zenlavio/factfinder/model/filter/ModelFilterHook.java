/*
 * Registration pair for adding and removing ModelFilter listeners.
 */
package com.zenlavio.factfinder.model.filter;

public interface ModelFilterHook
{
	public void addModelFilter( ModelFilter modelFilter );

	public void removeModelFilter( ModelFilter modelFilter );
}
