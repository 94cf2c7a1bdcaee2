/*
 * Alert list panel for the App Summary. A double-click jumps to the selected application in the
 * App Explorer. The context menu offers the explorer view, alert editing, copying of the focus
 * text and extender items.
 */
package com.zenlavio.factfinder.ui.appcenter.app;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.attraction.Attraction;
import com.zenlavio.factfinder.ui.map.attraction.AttractionsPanel;
import com.zenlavio.factfinder.ui.menu.ABlueAppMapContextMenu;
import com.zenlavio.factfinder.ui.menu.ABlueContextMenu;

import javax.swing.SwingUtilities;

/**
 * App Summary Attractions Panel
 * 
 * <p>A double-click opens the selected application in the App Explorer
 * and selects the alert there.</p>
 */
public class AppSummaryAttractionsPanel extends AttractionsPanel {

    public AppSummaryAttractionsPanel(AppCenter holder) {
        super(holder);
    }

    @Override
    protected void handleDoubleClick(Attraction attraction) {
        // Uses the App Center's currently selected application, not an application tied to the
        // attraction.
        final Application app = appCenter.getSelectedApplication();
        appCenter.getOwningFrame().showAppExplorer(app);
        // The alert selection is deferred to a later event-queue turn, so it runs after the events
        // queued while the explorer was being shown.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                selectAlertInExplorer(app.getAppPolicy(), attraction);
            }
        });
    }
    
    
    @Override
    protected ABlueContextMenu getContextMenu(Attraction attraction) {
        return new AppSummaryAlertsContextMenu(appCenter.getAppMap(), attraction);
    }

    private class AppSummaryAlertsContextMenu extends ABlueAppMapContextMenu {

        public AppSummaryAlertsContextMenu(ABlueAppMap blueAppMap, Attraction attraction) {
            super(blueAppMap);
            // always add this one
            add(viewAppInExplorer(AppSummaryAttractionsPanel.this.appCenter.getSelectedApplication()));

            // add alert editing if applicable
            addEditAlertIfApplicable(attraction);

            // add copy to clipboard for the focus text
            addCopyToClipboard(attraction.getFocusText());

            // Extenders run last, so their items follow the built-in ones and receive the
            // attraction.
            runExtenders(attraction);
        }
    }

}
