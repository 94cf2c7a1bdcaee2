package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;

import java.awt.Dimension;

/**
 * <p>
 * Provides context for a "full details" window.
 * </p><p>
 * Specific implementations also provide the way for data to be refreshed from
 * datastore in live mode.
 * </p>
 */
public interface FullDetailsProvider {
    /**
     * FullDetailsFrame calls this on each reloadUI and replaces its previous panel with the
     * result.
     */
    public FullDetails getFullDetails(FullDetailsFrame fullDetailsFrame);

    public String getTitle();

    /**
     * isLive() decides whether Refresh is enabled; getRightTime() appears in the window title.
     */
    public TimeSelection getOriginalTimeSelection();

    public Dimension getPreferredSize();

    public FactFinderFrame getFactFinderFrame();

    public ABlueAppMap getAppMap();
}
