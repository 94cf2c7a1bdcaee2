package com.zenlavio.factfinder.ui.model;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.model.metric.MetricField;
import com.zenlavio.factfinder.model.metric.MetricFieldsFinder;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.NumberUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A model node that stands for all of the clients of a server machine. A visual for it is created while it has
 * composite links and removed once the last link is gone.
 */
public class ClientStubNode extends ModelNode {
  /**
   * The node has no visual until its first link arrives and loses it when the last link goes;
   * hasYFilesNode tracks which state it is in.
   */
  public static final long serialVersionUID = 7111036635153321112L;

  /**
   * Map clients to the list of connections between that client and the server. This is how the clients are stored and accessed.
   */
  private final MapToSet<Machine, CompositeLink> clientToLinks = new MapToSet<Machine, CompositeLink>();
  private final YFilesModelMapper yFilesModelMapper;
  private final Machine serverMachine;

  /**
   * Whether the visual on the canvas that represents this node currently exists.
   */
  private boolean hasYFilesNode = false;

  public ClientStubNode(YFilesModelMapper yFilesModelMapper, Machine serverMachine) {
    this.yFilesModelMapper = yFilesModelMapper;
    this.serverMachine = serverMachine;
  }

  /**
   * Drop all clients and remove the visual if there is one.
   */
  public void reset() {
    // Clearing first means shouldBeFaded() reports the node as empty by the time the visual is
    // removed.
    clientToLinks.clear();
    // The flag check keeps removeClientStubNode from running when no visual exists.
    if (hasYFilesNode) {
      removeYFilesNode();
    }
  }

  /**
   * Get all of the client machines in no particular order.
   */
  public Set<Machine> getClientMachines() {
    return BlueCollections.unmodifiableSet(clientToLinks.keySet());
  }

  @Override
  public ModelGraph getModelGraph() {
    return yFilesModelMapper.getModelGraph();
  }

  @Override
  public String getName() {
    return "Clients";
  }

  @Override
  public Map<ContextName, String> getNameTuples() {
    // This node has no name tuples, so callers get null rather than an empty map.
    return null;
  }

  @Override
  protected boolean shouldBeFaded() {
    // Faded exactly when no client is left.
    return clientToLinks.isEmpty();
  }

  /**
   * Remove the specified client machine from the list of all clients.
   */
  public void removeClientMachine(Machine machine) {
    clientToLinks.remove(machine);
  }

  public void addCompositeLink(CompositeLink link) {
    // The visual is created before the link is recorded and marked, so a stub with any link always
    // has one.
    if (!hasYFilesNode) {
      createYFilesNode();
    }
    Machine clientMachine = link.getClientMachine();
    clientToLinks.add(clientMachine, link);
    yFilesModelMapper.markLinkAsPotentiallyVisual(link);
  }

  private void createYFilesNode() {
    yFilesModelMapper.createClientStubNode(this);
    hasYFilesNode = true;
  }

  public void removeCompositeLink(CompositeLink link) {
    // The link is unmarked before it is dropped. Removing the last link of the last client removes
    // the visual, and a later addCompositeLink creates a new one.
    yFilesModelMapper.markLinkAsNotPotentiallyVisual(link);
    Machine clientMachine = link.getClientMachine();
    clientToLinks.remove(clientMachine, link);
    if (clientToLinks.isEmpty()) {
      removeYFilesNode();
    }
  }

  private void removeYFilesNode() {
    yFilesModelMapper.removeClientStubNode(this);
    hasYFilesNode = false;
  }

  /**
   * Returns the server machine of this client stub node.
   */
  @Override
  public Machine getMachine() {
    // This is the server machine, never one of the clients.
    return getServerMachine();
  }

  public static class ClientStubNodeEdge extends BoxToBoxEdge {
    public static final long serialVersionUID = -1723654862643328722L;

    public ClientStubNodeEdge(VisualBoxPair visualBoxPair) {
      super(visualBoxPair);
    }

    @Override
    public Machine getClientMachine() {
      // One edge stands for many clients, so there is no single client machine to return.
      return null;
    }

    public String getTitle() {
      return "Client link to " + getServerBox().getText();
    }

    @Override
    public String getClientLabelText() {
      return "Clients";
    }

    /**
     * Sums recent connection counts per client over all its links; for example, two links for one
     * client with counts 3 and 4 give that client 7.
     */
    public Map<Machine, Integer> getClientToRecentConnCountMap() {
      Map<Machine, Integer> clientToConnectionCountMap = new HashMap<Machine, Integer>();
      for (CompositeLink link : getCompositeLinks()) {
        Machine clientMachine = link.getClientMachine();
        // A client seen for the first time starts from zero instead of a null Integer.
        int curCount = NumberUtils.getZeroIfNullInt(clientToConnectionCountMap.get(clientMachine));
        clientToConnectionCountMap.put(clientMachine, curCount + link.getRecentConnectionCount());
      }
      return clientToConnectionCountMap;
    }
  }

  public Machine getServerMachine() {
    return serverMachine;
  }

  public int getConnectionCount() {
    int retval = 0;
    // Total over every link of every client; with no clients the result is 0.
    for (Map.Entry<Machine, HashSet<CompositeLink>> entry : clientToLinks.entrySet()) {
      if (entry.getValue() != null) {
        for (CompositeLink link : entry.getValue()) {
          retval += link.getRecentConnectionCount();
        }
      }
    }
    return retval;
  }

  public Set<CompositeLink> getCompositeLinks() {
    // A new set on every call, so changing it does not change this node.
    Set<CompositeLink> retval = new HashSet<CompositeLink>();
    for (Map.Entry<Machine, HashSet<CompositeLink>> entry : clientToLinks.entrySet()) {
      if (entry.getValue() != null) {
        retval.addAll(entry.getValue());
      }
    }
    return retval;
  }

  @Override
  public MetricDisplayInformation[] getPossibleAlertFields() {
    return null;
  }

  @Override
  public MetricFieldsFinder getMetricsFinder() {
    throw new UnsupportedOperationException("getMetricsFinder() is unsupported for ClientStubNodes");
  }

  @Override
  public MetricField getMetricField(MetricDisplayInformation fieldInfo) {
    throw new UnsupportedOperationException("getMetricField() is unsupported for ClientStubNodes");
  }
}
