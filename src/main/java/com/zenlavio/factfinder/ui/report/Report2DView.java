/*
 * Provides a map view for report pages: it fits the map to its window, removes the edit view mode,
 * draws machines with StaticMachineViewRenderer and allows a redraw at any time.
 */
package com.zenlavio.factfinder.ui.report;

import com.zenlavio.factfinder.ui.appex.AppExplorer2DView;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.StaticMachineViewRenderer;

public class Report2DView extends AppExplorer2DView {
    
    public Report2DView(AppExplorerAppMap appMap) {
        super(appMap);
        this.setFitMapToWindow(true);
        this.removeViewMode(this.editMode);
    }
    
    @Override
    protected ABlueNodeRenderer createMachineRenderer() {
        return new StaticMachineViewRenderer();
    }
    
    @Override
    protected boolean isOKToRedraw() {
        return true;
    }

}
