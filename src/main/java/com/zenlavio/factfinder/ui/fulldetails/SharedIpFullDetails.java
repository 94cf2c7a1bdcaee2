/*
 * Shows full details for a shared IP machine. The static entry point wraps the machine in a
 * private provider. The provider builds a window title naming the calling client and the shared
 * IP, and on request builds this panel. The panel holds two tabs: incoming composite links as
 * front-ends and outgoing composite links as back-ends. View state is saved and restored by asking
 * both tabs for theirs and then passing the combined state through the base class.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.ABlueTab;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.BackEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.FrontEndsTab;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTabbedPane;

public class SharedIpFullDetails extends FullDetails {

    private final FrontEndsTab frontEndsTab;
    private final BackEndsTab backEndsTab;

    public static void showFullDetails(AppExplorerAppMap appMap, SharedIpMachine inSharedIp) {
        FullDetailsUtils.showFullDetails(appMap, new SharedIpFullDetailsProvider(inSharedIp, appMap));
    }

    /**
     * Has no fetch step of its own: it reads the time selection from the shared IP's graph each
     * time it is asked, rather than capturing it at creation.
     */
    private static final class SharedIpFullDetailsProvider implements FullDetailsProvider {

        private final SharedIpMachine sharedIp;
        private final AppExplorerAppMap appMap;

        private SharedIpFullDetailsProvider(SharedIpMachine sharedIp, AppExplorerAppMap appMap) {
            this.sharedIp = sharedIp;
            this.appMap = appMap;
        }

        @Override
        public String getTitle() {
            String base = "Shared IP Links from ";
            String clientName = null;
            // The title names the single client when every incoming link comes from the same
            // client name. For example, links from A and A give "A", while A then B gives
            // "(multiple)" and stops the loop at the first difference.
            for (CompositeLink link : sharedIp.getInCompositeLinks()) {
                if (clientName == null) clientName = link.getClientMachine().getName();
                else if (!clientName.equals(link.getClientMachine().getName())) {
                    clientName = "(multiple)";
                    break;
                }
            }

            base += clientName;
            base += " to ";
            base += sharedIp.getName();
            return base;
        }

        @Override
        public FullDetails getFullDetails(FullDetailsFrame fullDetailsFrame) {
            return new SharedIpFullDetails(fullDetailsFrame, sharedIp);
        }

        @Override
        public TimeSelection getOriginalTimeSelection() {
            return sharedIp.getModelGraph().getTimeSelection();
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(1024, 700);
        }

        @Override
        public FactFinderFrame getFactFinderFrame() {
            return appMap.getFactFinderFrame();
        }

        @Override
        public AppExplorerAppMap getAppMap() {
            return appMap;
        }

    }

    private SharedIpFullDetails(FullDetailsFrame fullDetailsFrame, SharedIpMachine sharedIp) {
        super(fullDetailsFrame);

        setLayout(new BorderLayout());

        // tabbedPane comes from FullDetails; the order of addTab calls sets the tab order, so
        // front-ends come first.
        frontEndsTab = new FrontEndsTab(sharedIp.getInCompositeLinks(), this,
                "Front-end Links to " + sharedIp, true);
        addTab(tabbedPane, frontEndsTab, "Information about Front-end requests to this shared IP");

        backEndsTab = new BackEndsTab(sharedIp.getOutCompositeLinks(), this,
                "Back-ends Serving " + sharedIp, true);
        addTab(tabbedPane, backEndsTab, "Information about Back-end responses from this shared IP");

        add(tabbedPane, BorderLayout.CENTER);
    }

    private void addTab(JTabbedPane tabbedPane, ABlueTab tab, String tip) {
        // The tab's own title becomes the tab label, with no icon.
        tabbedPane.addTab(tab.getTitle(), null, tab, tip);
    }

    @Override
    public FullDetailsViewState getViewState() {
        SharedIPDetailsViewState state = new SharedIPDetailsViewState();
        state.backEndsTabViewState = backEndsTab.getViewState();
        state.frontEndsTabViewState = frontEndsTab.getViewState();
        // The subclass state carries both tabs' states, and the base class adds its own part
        // before returning it.
        return super.getViewState(state);
    }

    @Override
    public void applyViewState(FullDetailsViewState _state) {
        // Expects a state produced by this class's getViewState; any other subtype fails the cast.
        SharedIPDetailsViewState state = (SharedIPDetailsViewState) _state;
        backEndsTab.applyViewState(state.backEndsTabViewState);
        frontEndsTab.applyViewState(state.frontEndsTabViewState);
        super.applyViewState(_state);
    }

    /**
     * Holds the two tabs' states so they can be restored together.
     */
    private static class SharedIPDetailsViewState extends FullDetailsViewState {
        AFullDetailsTab.IFullDetailsTabViewState backEndsTabViewState;
        AFullDetailsTab.IFullDetailsTabViewState frontEndsTabViewState;
    }

}
