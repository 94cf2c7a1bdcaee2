/*
 * Map node standing for all client machines as one "Clients" box, holding a set of client machines
 * and a set of composite links. The link set also drives the node's presence in the mapper: when
 * showClientCloud is set, adding the first link asks the mapper to show the node and removing the
 * last one removes it. Every added link is marked potentially visual, and every removed link is
 * unmarked. Metrics and connection counts are derived from the current links, and the nested
 * ClientCloudEdge applies the same idea to one edge's links.
 */
package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.factfinder.model.metric.derived.ClientCloudMetric;
import com.zenlavio.factfinder.ui.details.ClientCloudEdgeDetails;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.NumberUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

public class ClientCloud extends ModelNode {

  public static final long serialVersionUID = -5543481212821518216L;

  public static final String ClientCloudName = "Clients";

  /* --------------- Instance variables --------------- */

  private final HashSet<Machine> clientMachines = new HashSet<Machine>();

  /**
   * Links whose emptiness decides whether the cloud node is shown.
   */
  private final Set<CompositeLink> compositeLinks = new HashSet<CompositeLink>();

  private final YFilesModelMapper yFilesModelMapper;

  /**
   * When false, adding or removing links never shows or removes the node; only the per-link marks
   * change.
   */
  private final boolean showClientCloud;

  /* --------------- Constructor --------------- */

  public ClientCloud(YFilesModelMapper yFilesModelMapper, boolean showClientCloud) {
    this.yFilesModelMapper = yFilesModelMapper;
    this.showClientCloud = showClientCloud;
  }

  /* --------------- Overrides --------------- */

  @Override
  public String getName() {
    return ClientCloudName;
  }

  @Override
  public MetricDisplayInformation[] getPossibleAlertFields() {
    return null;
  }

  @Override
  public Machine getMachine() {
    return null;
  }

  @Override
  protected boolean shouldBeFaded() {
    return false;
  }

  @Override
  public MetricFieldsFinder getMetricsFinder() {
    // Metric access for the cloud goes through getMetricField, which builds a ClientCloudMetric
    // instead.
    throw new UnsupportedOperationException("getMetricsFinder() is unsupported for ClientClouds");
  }

  @Override
  public MetricField getMetricField(MetricDisplayInformation metricType) {
    // A new ClientCloudMetric is built over the current links on every call.
    return new MetricField(getClientCloudMetric(), metricType);
  }

  @Override
  public ModelGraph getModelGraph() {
    return yFilesModelMapper.getModelGraph();
  }

  @Override
  public Map<ContextName, String> getNameTuples() {
    return null;
  }

  /* --------------- Public methods --------------- */

  public void reset() {
    // Removes the node whether or not showClientCloud is set, then empties both sets.
    yFilesModelMapper.removeClientCloudNode();
    clientMachines.clear();
    compositeLinks.clear();
  }

  public void addClientMachine(Machine machine) {
    clientMachines.add(machine);
  }

  public void removeClientMachine(Machine machine) {
    clientMachines.remove(machine);
  }

  public boolean containsMachine(Machine client) {
    return clientMachines.contains(client);
  }

  public void addCompositeLink(CompositeLink link) {
    // Emptiness is tested before the add, so the node is made visible only on the change from zero
    // links to one; a second link skips this.
    if (showClientCloud && compositeLinks.isEmpty()) {
      yFilesModelMapper.makeClientCloudVisibleIfNecessary();
    }
    compositeLinks.add(link);

    yFilesModelMapper.markLinkAsPotentiallyVisual(link);
  }

  public void removeCompositeLink(CompositeLink link) {
    yFilesModelMapper.markLinkAsNotPotentiallyVisual(link);
    compositeLinks.remove(link);
    // Removing the last link removes the node; calling this with an already empty set also calls
    // removeClientCloudNode.
    if (showClientCloud && compositeLinks.isEmpty()) {
      yFilesModelMapper.removeClientCloudNode();
    }
  }

  public Set<CompositeLink> getCompositeLinks() {
    // Wraps the field itself, without the copy getClientMachines makes.
    return BlueCollections.unmodifiableSet(compositeLinks);
  }

  public Set<Machine> debug_getAllServers() {
    Set<Machine> servers = new HashSet<Machine>();

    // Several links to one server collapse into a single entry of the set.
    for (CompositeLink compositeLink : compositeLinks) {
      servers.add(compositeLink.getServerMachine());
    }

    return servers;
  }

  public Set<Machine> debug_getClientSetForServer(Machine server) {
    Set<Machine> clients = new HashSet<Machine>();

    for (CompositeLink compositeLink : compositeLinks) {
      // Compares servers by identity, not equals.
      if (compositeLink.getServerMachine() == server) {
        clients.add(compositeLink.getClientMachine());
      }
    }

    return clients;
  }

  public Set<Machine> getClientMachines() {
    // Wraps a copy, so later changes to clientMachines do not show in the returned set.
    return BlueCollections.unmodifiableSet(new HashSet<Machine>(clientMachines));
  }

  public Map<Machine, Integer> getClientToRecentConnCountMap() {
    Map<Machine, Integer> clientToNumLinks = new HashMap<Machine, Integer>();

    for (CompositeLink cl : compositeLinks) {
        Machine key = cl.getClientMachine();

        // Sums recent connection counts per client machine; e.g. links from A with counts 3 and 2
        // and one from B with 4 give A=5, B=4.
        clientToNumLinks.put(key, NumberUtils.getZeroIfNullInt(clientToNumLinks.get(key)) + cl.getRecentConnectionCount());
    }

    return clientToNumLinks;
  }

  /* --------------- Metrics methods --------------- */

  public IMetric getClientCloudMetric() {
    // Passes the live field, not a copy, to the metric.
    return new ClientCloudMetric(compositeLinks, this);
  }

  /* --------------- ClientCloudEdge subclass --------------- */

  public static class ClientCloudEdge extends BoxToBoxEdge {

    public static final long serialVersionUID = 5294358613160762831L;

    public ClientCloudEdge(VisualBoxPair visualBoxPair) {
      super(visualBoxPair);
    }

    public IMetric getClientCloudMetric() {
      return new ClientCloudMetric(getCompositeLinks(), this);
    }

    public JComponent getDetailsPanel() {
      return new ClientCloudEdgeDetails(this);
    }

    @Override
    public Machine getClientMachine() {
      return null;
    }

    public String getTitle() {
      // E.g. a server box labelled "db" gives "Client link to db".
      return "Client link to " + getServerBox().getText();
    }

    @Override
    public String getClientLabelText() {
      return ClientCloudName;
    }

    public Map<Machine, Integer> getClientToRecentConnCountMap() {
      Map<Machine, Integer> clientToNumLinks = new HashMap<Machine, Integer>();

      for (CompositeLink cl : getCompositeLinks()) {
        Machine key = cl.getClientMachine();

        // Same per-client sum as the outer class, but over this edge's links only.
        clientToNumLinks.put(key, NumberUtils.getZeroIfNullInt(clientToNumLinks.get(key)) + cl.getRecentConnectionCount());
      }

      return clientToNumLinks;
    }
  }
}
