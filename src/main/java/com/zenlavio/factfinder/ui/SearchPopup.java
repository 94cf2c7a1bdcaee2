/*
 * Abstract panel a tab supplies to show and filter its items.
 */
package com.zenlavio.factfinder.ui;

import javax.swing.JPanel;

public abstract class SearchPopup extends JPanel
{
    public abstract void setSearchFilter(String filter);
    public abstract void doubleClickIfOnlyOneResult();
}
