/*
 * Look-and-feel delegate for collapsible panes whose layout can leave the content pane out of the
 * minimum height. A flag decides whether the content height counts when the title bar sits north
 * or south. It is set from the pane's collapsed state on construction and install, and later from
 * BlueCollapsiblePane events.
 */
package com.zenlavio.factfinder.ui.components;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneTitlePane;
import com.jidesoft.plaf.basic.BasicCollapsiblePaneUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class BlueCollapsiblePaneUI extends BasicCollapsiblePaneUI
{
    private boolean useContentPaneForMinHeight = false;

    public static ComponentUI createUI(JComponent component)
    {
        return new BlueCollapsiblePaneUI((CollapsiblePane) component);
    }

    public BlueCollapsiblePaneUI()
    {
    }

    public BlueCollapsiblePaneUI(CollapsiblePane pane)
    {
        super(pane);
        useContentPaneForMinHeight = !_pane.isCollapsed();
    }

    public void installUI(JComponent c)
    {
        super.installUI(c);
        // Reset on every install, so an expanded pane counts its content height and a collapsed
        // one does not.
        useContentPaneForMinHeight = !_pane.isCollapsed();
    }

    protected LayoutManager createLayoutManager()
    {
        return new BlueCollapsiblePaneLayout();
    }

    protected void setUseContentPaneForMinHeight(boolean state)
    {
        useContentPaneForMinHeight = state;
    }

    /**
     * Layout manager for CollapsiblePane. It determines the layout of title pane and content pane.
     */
    public class BlueCollapsiblePaneLayout extends CollapsiblePaneLayout
    {
        public BlueCollapsiblePaneLayout()
        {
            super();
        }

        /**
         * Sides are checked north, south, east, then west, and the first side with a showing title
         * pane sets the base size. A side counts as empty when it has no pane or holds a title
         * pane while the title bar is hidden. North or south takes the larger width and adds
         * content height only under the flag; east or west always takes the larger height.
         */
        public Dimension minimumLayoutSize(Container parent)
        {
            Dimension dim = new Dimension();
            if ((getNorthPane() instanceof BasicCollapsiblePaneTitlePane) && !_pane.isShowTitleBar() || (getNorthPane() == null))
            {
                if ((getSouthPane() instanceof BasicCollapsiblePaneTitlePane) && !_pane.isShowTitleBar() || (getSouthPane() == null))
                {
                    if ((getEastPane() instanceof BasicCollapsiblePaneTitlePane) && !_pane.isShowTitleBar() || (getEastPane() == null))
                    {
                        // With no title pane showing on any side, dim stays 0 by 0, so the result
                        // is just the vertical insets.
                        if ((getWestPane() instanceof BasicCollapsiblePaneTitlePane) && !_pane.isShowTitleBar() || (getWestPane() == null))
                        {

                        }
                        else
                        {
                            dim = new Dimension(getWestPane().getMinimumSize());
                            dim.height = Math.max(dim.height, _pane.getContentPane().getMinimumSize().height);
                        }
                    }
                    else
                    {
                        dim = new Dimension(getEastPane().getMinimumSize());
                        dim.height = Math.max(dim.height, _pane.getContentPane().getMinimumSize().height);
                    }
                }
                else
                {
                    dim = new Dimension(getSouthPane().getMinimumSize());
                    dim.width = Math.max(dim.width, _pane.getContentPane().getMinimumSize().width);
                    if (useContentPaneForMinHeight)
                        dim.height = Math.max(dim.height, _pane.getContentPane().getMinimumSize().height);
                }
            }
            else
            {
                dim = new Dimension(getNorthPane().getMinimumSize());
                dim.width = Math.max(dim.width, _pane.getContentPane().getMinimumSize().width);
                if (useContentPaneForMinHeight)
                    dim.height = Math.max(dim.height, _pane.getContentPane().getMinimumSize().height);
            }

            Insets paneInset = _pane.getInsets();
            // Width is always zeroed and only the top and bottom insets are added. For example, a
            // north title of 120x24, a content minimum of 300x200 and insets of 2 top and 2 bottom
            // give 0x28 with the flag off and 0x204 with it on.
            dim.width = 0;
            dim.height += paneInset.top + paneInset.bottom;
            return dim;
        }
    }
}
