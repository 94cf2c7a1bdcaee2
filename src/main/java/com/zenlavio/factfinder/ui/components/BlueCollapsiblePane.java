/*
 * CollapsiblePane that always installs its own BlueCollapsiblePaneUI. When certain pane events
 * fire, it tells that UI whether the content pane should count toward the pane's minimum height.
 */
package com.zenlavio.factfinder.ui.components;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.CollapsiblePaneUI;

import javax.swing.Icon;
import javax.swing.plaf.PanelUI;

public class BlueCollapsiblePane extends CollapsiblePane
{
    /**
     * Created on the first updateUI call and reused afterwards, so the minimum-height flag it
     * holds survives later look-and-feel updates.
     */
    BlueCollapsiblePaneUI collapsiblePaneUI;

    /**
     * Constructor.
     */
    public BlueCollapsiblePane()
    {
    }
    public BlueCollapsiblePane(String title)
    {
        super(title);
    }
    public BlueCollapsiblePane(String title, Icon icon)
    {
        super(title, icon);
    }
    public BlueCollapsiblePane(String title, int style)
    {
        super(title, style);
    }
    public BlueCollapsiblePane(String title, Icon icon, int style)
    {
        super(title, icon, style);
    }
    public BlueCollapsiblePane(String title, Icon icon, int style, int indent, int gap)
    {
        super(title, icon, style, indent, gap);
    }
    public BlueCollapsiblePane(String title, Icon icon, int style, int indent, int gap, int orientation)
    {
        super(title, icon, style, indent, gap, orientation);
    }

    public PanelUI getUI()
    {
        // The cast requires the installed UI to be a BlueCollapsiblePaneUI, which updateUI
        // ensures.
        return (BlueCollapsiblePaneUI)ui;
    }

    public void setUI(CollapsiblePaneUI ui)
    {
        super.setUI(ui);
    }

    public void updateUI()
    {
        if (collapsiblePaneUI == null)
            collapsiblePaneUI = new BlueCollapsiblePaneUI();
        setUI(collapsiblePaneUI);
    }

    public void fireCollapsiblePaneEvent(int type)
    {
        // Toggle whether the content pane contributes to the minimum height, by event id
        if (type == 6099)
            collapsiblePaneUI.setUseContentPaneForMinHeight(true);
        else if (type == 6101)
            collapsiblePaneUI.setUseContentPaneForMinHeight(false);

        // The flag changes before the event is passed on, so any layout done in response already
        // sees it. Other event ids leave the flag untouched.
        super.fireCollapsiblePaneEvent(type);
    }
}
