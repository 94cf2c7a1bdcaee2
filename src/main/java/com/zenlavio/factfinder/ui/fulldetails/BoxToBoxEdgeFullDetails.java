/*
 * Builds the full-details panel for a link between two boxes: one client-requests tab per protocol
 * label found among the link's client-created links, followed by a "Link Details" back-ends tab.
 * When the application policy is a transaction policy whose finder matches request patterns, a
 * protocol tab is filtered by that pattern if its metrics cover any matching request id.
 * getViewState and applyViewState save and restore every tab's state, keyed by protocol label,
 * together with the superclass state.
 */
package com.zenlavio.factfinder.ui.fulldetails;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.ClientCreatedLink;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.metric.ARequestMetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.ATxMetricFieldsFinder;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.RequestPatternMatchingPolicy;
import com.zenlavio.factfinder.model.policy.TransactionApplicationPolicy;
import com.zenlavio.factfinder.model.requestmetric.RequestMetricManager;
import com.zenlavio.factfinder.model.util.Protocol;
import com.zenlavio.factfinder.ui.appex.AppExplorerAppMap;
import com.zenlavio.factfinder.ui.fulldetails.tab.AFullDetailsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.BackEndsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.ClientRequestsTab;
import com.zenlavio.factfinder.ui.fulldetails.tab.TraceRequestIdInfo;

import gnu.trove.set.hash.TLongHashSet;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

public class BoxToBoxEdgeFullDetails extends FullDetails {
  /**
   * Tabs rendered per different protocols found between the client/server.
   */
  private final Map<String, ClientRequestsTab> protocolToClientRequestsTab =
      new HashMap<String, ClientRequestsTab>();

  /**
   * Always created, after the protocol tabs, so "Link Details" is the last tab.
   */
  private final BackEndsTab backEndsTab;

  public BoxToBoxEdgeFullDetails(BoxToBoxEdge boxToBoxEdge,
      FullDetailsFrame fullDetailsFrame,
      Map<Protocol, Map<ClientCreatedLink, TraceRequestIdInfo>> traceAvailability,
      ApplicationPolicy appPolicy) {
    super(fullDetailsFrame);
    this.setLayout(new BorderLayout());

    Machine clientMachine = boxToBoxEdge.getClientMachine();

    // Add client request tabs for each protocol
    for(CompositeLink underlyingLink : boxToBoxEdge.getCompositeLinks()) {
      // this tab is only for client-created links
      if(!(underlyingLink instanceof ClientCreatedLink)) continue;
      // A protocol tab is created once per label, the first time a manager with at least one
      // metric has it. Later managers with the same label reuse that tab but can still set its
      // filter.
      ClientCreatedLink ccl = (ClientCreatedLink) underlyingLink;
      for(RequestMetricManager mm : ccl.getAllClientRequestMetricManagers()) {
        // Managers with no metrics neither create a tab nor set a filter.
        if(mm.getNumMetrics()<=0) continue;
        String label = mm.getProtocol().getLabel();
        if(!protocolToClientRequestsTab.containsKey(label)) {
          ClientRequestsTab clientRequestsTab =
              new ClientRequestsTab(clientMachine, boxToBoxEdge.getCompositeLinks(),
                  traceAvailability, label, this, boxToBoxEdge.getModelGraph().isLive(), true);
          protocolToClientRequestsTab.put(label, clientRequestsTab);
          tabbedPane.addTab(clientRequestsTab.getTitle(), clientRequestsTab);
        }

        // Should we apply a filter?
        RequestPatternMatchingPolicy rpmp = null;
        // A filter is only considered for transaction policies whose finder is request-based; for
        // any other policy rpmp stays null and the tab is left unfiltered.
        if(appPolicy instanceof TransactionApplicationPolicy) {
          ATxMetricFieldsFinder finder = ((TransactionApplicationPolicy) appPolicy).getFinder();
          if(finder instanceof ARequestMetricFieldsFinder) {
            ARequestMetricFieldsFinder rFinder = (ARequestMetricFieldsFinder) finder;
            TLongHashSet applicableIds =
                mm.getModelGraph().getRequestIdManager().findMatchingRequestIds(
                    rFinder.getRequestPatternPolicy());
            // A null id set from the request-id manager leaves the tab unfiltered.
            if(applicableIds != null) {
              // The filter is applied only when this manager has a metric for at least one
              // matching id. A later manager for the same label without a match does not clear a
              // filter set earlier.
              if(mm.hasMetricForAnyRequestId(applicableIds)) {
                rpmp = rFinder.getRequestPatternPolicy();
              }
            }
          }
        }
        if(rpmp != null) protocolToClientRequestsTab.get(label).setFilterText(rpmp);
      }
    }

    // Add server links tab
    backEndsTab = new BackEndsTab(boxToBoxEdge.getCompositeLinks(),
        this, "Back-Ends", true);
    // The tabbed pane comes from the superclass and is added only after all tabs are in place.
    tabbedPane.addTab("Link Details", backEndsTab);
    add(tabbedPane, BorderLayout.CENTER);
  }

  @Override
  public FullDetailsViewState getViewState() {
    BoxToBoxEdgeFullDetailsViewState v = new BoxToBoxEdgeFullDetailsViewState();
    v.backEndsTabViewState = backEndsTab.getViewState();
    // Client tab states are stored under their protocol labels, so they can be matched to tabs
    // rebuilt from the same edge.
    for(Map.Entry<String, ClientRequestsTab> e : protocolToClientRequestsTab.entrySet()) {
      v.clientRequestsTabViewStates.put(e.getKey(), e.getValue().getViewState());
    }
    return super.getViewState(v);
  }

  @Override
  public void applyViewState(FullDetailsViewState v) {
    // The cast requires a state produced by this class's getViewState; any other state type throws
    // ClassCastException.
    BoxToBoxEdgeFullDetailsViewState boxToBoxEdgeFullDetailsViewState = (BoxToBoxEdgeFullDetailsViewState) v;
    backEndsTab.applyViewState(boxToBoxEdgeFullDetailsViewState.backEndsTabViewState);
    for(Map.Entry<String, ClientRequestsTab> e : protocolToClientRequestsTab.entrySet()) {
      // Labels with no saved state are left as built, and saved labels with no current tab are
      // ignored.
      if(boxToBoxEdgeFullDetailsViewState.clientRequestsTabViewStates.containsKey(e.getKey())) {
        e.getValue().applyViewState(boxToBoxEdgeFullDetailsViewState.clientRequestsTabViewStates.get(e.getKey()));
      }
    }
    super.applyViewState(v);
  }

  private static class BoxToBoxEdgeFullDetailsViewState extends FullDetailsViewState {
    /**
     * Filled by getViewState and read back by applyViewState; the map starts empty for each new
     * state.
     */
    AFullDetailsTab.IFullDetailsTabViewState backEndsTabViewState;
    Map<String, AFullDetailsTab.IFullDetailsTabViewState> clientRequestsTabViewStates =
        new HashMap<String, AFullDetailsTab.IFullDetailsTabViewState>();
  }
  
  public static void showFullDetails(AppExplorerAppMap appExMap, BoxToBoxEdge boxToBoxEdge,
      ApplicationPolicy appPolicy) {
    // The provider gathers the data and FullDetailsUtils shows the resulting panel.
    FullDetailsUtils.showFullDetails(appExMap,
        new BoxToBoxEdgeFullDetailsProvider(boxToBoxEdge, appExMap, appPolicy));
  }
}
