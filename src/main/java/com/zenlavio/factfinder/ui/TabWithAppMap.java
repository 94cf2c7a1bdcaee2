/*
 * Base class for tabs that hold an app map: subclasses supply the map, and the base reports both
 * hasAppMap and isSnapshotable as true. When the tab is shown, the map is laid out again if it
 * exists. Under the express edition, the tab's tutorial is hidden at once and shown again on a
 * later event-queue turn.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.Tutorial;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import javax.swing.SwingUtilities;

public abstract class TabWithAppMap extends FactFinderTab
{
    //---------------------------------------------------------------------------------------------
    public TabWithAppMap(FactFinderFrame owningFrame) {
        super(owningFrame);
    }

    //---------------------------------------------------------------------------------------------
    public abstract ABlueAppMap getAppMap();

    //---------------------------------------------------------------------------------------------
    /**
     * Relays out the app map when the tab is shown and, in the Express edition, shows the
     * tutorial for this tab again.
     */
    @Override
    public void tabShown()
    {
        // getAppMap may return null, in which case the layout step is skipped.
        if (getAppMap() != null) {
            getAppMap().relayoutGraphLater();
        }
        if (ConsoleMain.isExpressEdition()) {
            Tutorial.hide(this);
            // invokeLater defers the show until events already queued have been handled, so the
            // tutorial comes back after the tab switch has completed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Tutorial.show(TabWithAppMap.this);
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    public boolean isSnapshotable() {
        return true;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean hasAppMap() {
        // TimeDisplayUpdater casts any tab reporting true here to ABlueExplorer.
        return true;
    }
}
