package com.zenlavio.factfinder.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavio.factfinder.ui.alerts.AlertIcons;

import java.net.URL;

import javax.help.HelpSet;

import org.junit.Test;

/**
 * The bundled resources that classes load by name: icons resolved in static initialisers (a missing
 * one fails class initialisation) and the help topics the console jumps to with setCurrentID
 * (an unknown ID throws BadIDException).
 */
public class BundledResourcesTest {

    @Test
    public void iconsResolveThroughTheClassesThatLoadThem() {
        assertTrue(TutorialImages.APP_EXPLORER_ICON_PATH.endsWith("/app_20x20.png"));
        assertTrue(TutorialImages.TRACE_ACTION_ICON_PATH.endsWith("/icon_view_traces_21x21.png"));
        // The size in the name is the size of the image.
        assertEquals(34, AlertIcons.AgentDisconnected.getIconWidth());
        assertEquals(26, AlertIcons.AlertFired.getIconHeight());
    }

    @Test
    public void adminHelpHoldsTheTopicsTheCodeOpensDirectly() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        URL url = HelpSet.findHelpSet(cl, "com/zenlavio/factfinder/ui/help/resource/AdminHelp.hs");
        HelpSet hs = new HelpSet(cl, url);
        // CollectorTroubleshootingPanel, ExpressTrialHostnameFrame, ProcessHeapChartPanel, TraceViewerTutorial.
        for (String id : new String[] { "CollectorInstallOverview", "Collector Starting Stopping", "CollectorFireWall",
                "MSHealthDashboard", "TracingManualTrace" }) {
            assertTrue(id, hs.getCombinedMap().isValidID(id, hs));
            assertTrue(id, hs.getCombinedMap().getURLFromID(javax.help.Map.ID.create(id, hs)).openStream().read() > 0);
        }
    }
}
