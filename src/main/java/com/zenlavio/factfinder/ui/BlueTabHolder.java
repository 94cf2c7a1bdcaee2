/*
 * Callback that tab headers use to close the tab at an index.
 */
package com.zenlavio.factfinder.ui;

public interface BlueTabHolder {

	public abstract void closeTab(int i);

}
