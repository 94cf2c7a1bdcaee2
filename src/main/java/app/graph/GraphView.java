package app.graph;

import app.core.EdgeCursor;
import app.core.EdgeList;
import app.core.Graph;
import app.core.GraphEdge;
import app.core.GraphEvent;
import app.core.GraphNode;
import app.core.ItemCursor;
import app.core.ItemList;
import app.core.NodeCursor;
import app.core.NodeList;
import app.display.Styles;
import app.graph.support.LayoutHelper;
import layout.EdgeBends;
import layout.EdgeLabelLayout;
import layout.GraphLayouter;
import layout.NodeLabelLayout;
import layout.NodeLayout;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Offers additional services on top of the graph structure
 * for {@link CanvasView}s and realizers.
 * It also offers information about the structure of a graph
 * structure and the selectable items in this graph. Further, all current
 * views of this graph are managed.
 */
public class GraphView extends GraphLayouter {

  /**
   * Listener that is informed about nodes and edges that have been touched.
   */
  public static interface GraphListener {

    /** Informs the graph listener that some edges have been touched. */
    public void edgesChanged(GraphView v, EdgeCursor edges);

    /** Informs the graph listener that some nodes have been touched. */
    public void nodesChanged(GraphView v, NodeCursor nodes);
  }

  /** The active <code>CanvasView</code> on this graph. */
  private CanvasView activeView;

  /** The base URL of this graph. */
  private URL baseUrl;

  /** The default <code>NodeRealizer</code> for this graph structure. */
  private NodeRealizer nodeRealizer;

  /** The default <code>EdgeRealizer</code> for this graph structure. */
  private EdgeRealizer edgeRealizer;

  /** The listeners to this graph structure. */
  private ItemList modelListeners;

  /** The views for this graph. */
  private ItemList viewList;

  /** The registered <code>ChangeListener</code>s of this graph. */
  private ArrayList changeListeners;

  /** The <code>GraphListener</code> for this graph. */
  private GraphListener graphListener;

  /** The layout helper of this graph. */
  private LayoutHelper layoutHelper;

  /** Creates a new <code>GraphView</code>. */
  public GraphView() {
    initialize(new DefaultNodeRealizer(), new DefaultEdgeRealizer());
  }

  /**
   * Creates a new <code>GraphView</code> as a copy from another
   * <code>GraphView</code>.
   * @param g The <code>GraphView</code> to copy.
   */
  public GraphView(GraphView g) {
    // The copy includes every node of g.
    this(g, g.nodes());
  }

  /**
   * Creates a new <code>GraphView</code> as a subgraph copy from another
   * <code>GraphView</code>.
   * @param g The <code>GraphView</code> to copy.
   * @param copyNodes The nodes that must be copied by this grahh structure.
   */
  public GraphView(GraphView g, ItemCursor copyNodes){
    super(g, copyNodes);

    // Clone all realizers...
    initialize(
        g.nodeRealizer.createCopy(),
        g.edgeRealizer.createCopy()
    );
  }

  /**
   * Initializes this GraphView
   * @param nr The initial <code>NodeRealizer</code>
   * @param er The initial <code>EdgeRealizer</code>
   */
  private void initialize(NodeRealizer nr, EdgeRealizer er) {
    nodeRealizer = nr;
    edgeRealizer = er;
    viewList = new ItemList();
    modelListeners = new ItemList();
    changeListeners = new ArrayList();
    // propertyListeners is created here together with the other lists because firePropertyChange
    // and addPropertyListener dereference it. Every constructor passes through initialize.
    propertyListeners = new ArrayList();
  }

  /**
   * Creates a copy of this <code>Graph</code>.
   * @return Returns a copy of this <code>Graph</code>.
   */
  public Graph copy() {
    // Always returns a GraphView, even when called on a subclass. The copy holds every node of
    // this graph.
    return new GraphView(this);
  }

  /**
   * Retrieves a new Empty Instance of this <code>Graph</code>.
   * @return Returns a new empty instance of this <code>Graph</code>.
   */
  public Graph createEmpty() {
    // Always a plain GraphView with fresh default realizers, even when called on a subclass.
    return new GraphView();
  }

  /**
   * Updates the contents of an <code>GraphEdge</code> in this graph
   * structure.
   * @param e The <code>GraphEdge</code> to update.
   * @param sn The <code>GraphNode</code> where this <code>GraphEdge</code>
   *           begins.
   * @param src The <code>GraphEdge</code> that links to the begin of this
   *   <code>GraphEdge</code>
   * @param sidx The index of the source port.
   * @param tn The <code>GraphNode</code> where this <code>GraphEdge</code>
   *           ends.
   * @param tgt The <code>GraphEdge</code> that links to the end of this
   *   <code>GraphEdge</code>.
   * @param tidx The index of the target port.
   */
  public void updateEdge(GraphEdge e, GraphNode sn, GraphEdge src, int sidx, GraphNode tn, GraphEdge tgt, int tidx) {
    super.updateEdge(e, sn, src, sidx, tn, tgt, tidx);

    // Mark the contents as invalid 
    EdgeRealizer er = edgeRealizerOf(e);
    // edgeRealizerOf returns whatever the edge holds, possibly null. The dirty mark is skipped for
    // an edge without a realizer.
    if(er != null) er.setDirty();
  }

  /**
   * Reconnect the <code>GraphEdge</code> to new <code>GraphNode</code>s.
   * @param e The <code>GraphEdge</code> to reconnect.
   * @param sn The <code>GraphNode</code> where this <code>GraphEdge</code>
   *           will begin.
   * @param tn The <code>GraphNode</code> where this <code>GraphEdge</code>
   *           will end.
   */
  public void reconnectEdge(GraphEdge e, GraphNode sn, GraphNode tn) {
    super.reconnectEdge(e, sn, tn);

    // Mark the contents as invalid 
    EdgeRealizer er = edgeRealizerOf(e);
    // The mark is set after super.reconnectEdge, so the invalidation follows the new end nodes.
    // Same null guard as updateEdge.
    if(er != null) er.setDirty();
  }

  /**
   * Sets a helper class for calculation of some layout information.
   * @param helper The layout helper to use.
   */
  public void setLayoutHelper(LayoutHelper helper) {
    this.layoutHelper = helper;
  }

  /**
   * Gets the helper class for calculation of some layout information.
   * @return helper The layout helper to use.
   */
  public LayoutHelper getLayoutHelper() {
    return layoutHelper;
  }

  /**
   * Creates A new <code>GraphEdge</code> with default EdgeRealizer in this
   * graph structure.
   * @param sourceNode The <code>GraphNode</code> that is the source of this
   *                   A new <code>GraphEdge</code>
   * @param targetNode The <code>GraphNode</code> that is the target of this
   *                   A new <code>GraphEdge</code>
   * @return the new created <code>GraphEdge</code>
   */
  public GraphEdge createEdge(GraphNode sourceNode, GraphNode targetNode) {
    // The new edge gets the result of createCopy, not the default realizer object.
    return createEdge(sourceNode, targetNode, this.edgeRealizer.createCopy());
  }
 /**
   * Creates A new <code>GraphEdge</code> in this graph structure.
   * @param sourceNode The <code>GraphNode</code> that is the source of this
   *                   A new <code>GraphEdge</code>
   * @param targetNode The <code>GraphNode</code> that is the target of this
   *                   A new <code>GraphEdge</code>
   * @param er The <code>EdgeRealizer</code> for this A new
   *           <code>GraphEdge</code>
   * @return the new created <code>GraphEdge</code>
   */
  public GraphEdge createEdge(GraphNode sourceNode, GraphNode targetNode, EdgeRealizer er) {
    // Edges created this way have no source or target port edge and port index 0 at both ends.
    return createEdge(sourceNode, null, targetNode, null, 0, 0, er);
  }

  /**
   * Creates A new <code>GraphEdge</code> in this graph structure.
   * @param sourceNode The <code>GraphNode</code> that is the source of this
   *                   A new <code>GraphEdge</code>
   * @param sourcePort the <code>GraphEdge</code> that links to the source of
   *                   A new <code>GraphEdge</code>
   * @param targetNode The <code>GraphNode</code> that is the target of this
   *                   A new <code>GraphEdge</code>
   * @param targetPort the <code>GraphEdge</code> that links to the target of
   *                   A new <code>GraphEdge</code>
   * @param sidx the index of the source port.
   * @param tidx the index of the target port.
   * @return the new created <code>GraphEdge</code>
   */
  public GraphEdge createEdge(GraphNode sourceNode,
                       GraphEdge sourcePort,
                       GraphNode targetNode,
                       GraphEdge targetPort,
                       int sidx,
                       int tidx) {
    return createEdge(sourceNode, sourcePort, targetNode,targetPort, sidx, tidx, edgeRealizer.createCopy());
  }

 /**
   * Creates A new <code>GraphEdge</code> in this graph structure.
   * @param sourceNode The <code>GraphNode</code> that is the source of this
   *                   A new <code>GraphEdge</code>
   * @param sourcePort the <code>GraphEdge</code> that links to the source of
   *                   A new <code>GraphEdge</code>
   * @param targetNode The <code>GraphNode</code> that is the target of this
   *                   A new <code>GraphEdge</code>
   * @param targetPort the <code>GraphEdge</code> that links to the target of
   *                   A new <code>GraphEdge</code>
   * @param sidx the index of the source port.
   * @param tidx the index of the target port.
   * @param er The <code>EdgeRealizer</code> for this A new
   *           <code>GraphEdge</code>
   * @return the new created <code>GraphEdge</code>
   */
  public GraphEdge createEdge(GraphNode sourceNode,
                       GraphEdge sourcePort,
                       GraphNode targetNode,
                       GraphEdge targetPort,
                       int sidx,
                       int tidx,
                       EdgeRealizer er) {
    EdgeItem ei =
      new EdgeItem(this, sourceNode, sourcePort, targetNode, targetPort, sidx, tidx, er);
 
    // Fire an event if necessary...
    if(hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.EDGE_CREATION, ei));

    return ei;
  }

  /**
   * Creates a new empty <code>GraphNode</code> with default NodeRealizer in
   * this graph structure.
   * @return The created <code>GraphNode</code>.
   */
  public GraphNode createNode() {
    // The new node gets the result of createCopy, not the default realizer object.
    return addNode(nodeRealizer.createCopy());
  }

  /**
   * Creates a new empty <code>GraphNode</CODE> with default NodeRealizer in
   * A specified location.
   * @return the created <code>GraphNode</code>.
   */
  public GraphNode createNodeAt(double x, double y) {
    NodeRealizer nr = nodeRealizer.createCopy();
    nr.setCenter(x, y);
    return addNode(nr);
  }

  /**
   * Creates a new empty <code>GraphNode</CODE> with a label text with
   * default NodeRealizer in A specified location.
   * @param label The text of the initial label.
   * @return The created <code>GraphNode</code>.
   */
  public GraphNode createLabeledNodeAt(double x, double y, String label) {
    NodeRealizer nr = nodeRealizer.createCopy();
    nr.setCenter(x, y);
    nr.setLabelText(label);
    return addNode(nr);
  }

  /**
   * Creates a new empty <code>GraphNode</CODE> with a size and a label text
   * with default NodeRealizer in A specified location.
   * @return The created <code>GraphNode</code>.
   */
  public GraphNode createSizedNode(double x, double y, double width, double height, String label) {
    NodeRealizer nr = nodeRealizer.createCopy();
    nr.setSize(width, height);
    // The size is applied before the center, so the center set next is the final one for the new
    // width and height, whatever setSize does to the position.
    nr.setCenter(x, y);
    nr.setLabelText(label);
    return addNode(nr);
  }

  /**
   * Used to add A new created <code>GraphNode</CODE> to this
   * <code>GraphView</code> with A specified <code>NodeRealizer</code>.
   * @param nr the <code>NodeRealizer</code> to use for displaying this
   *           <code>GraphNode</code>.
   * @return The created <code>GraphNode</code>.
   */
  public GraphNode addNode(NodeRealizer nr) {
    NodeItem ni = new NodeItem(this, nr);
    
    // Fire an event if necessary...
    if(hasGraphListeners()) fireGraphEvent(new GraphEvent(this, GraphEvent.NODE_CREATION, ni));

    return ni;
  }

  /**
   * Creates a <CODE>Rectangle</CODE> that contains the realizers of all
   * nodes and edges in this graph.
   * @return the enclosing <CODE>Rectangle</CODE> of this graph.
   */
  public Rectangle getBoundingBox() {
    // Starts as an empty box with width and height -1, not as a box at the origin. With no nodes
    // or edges the result is exactly (0,0,-1,-1), which callers must treat as empty.
    Rectangle bounding = new Rectangle(0,0,-1,-1);
    for(NodeCursor nc=nodes(); nc.ok(); nc.next())
      nodeRealizerOf(nc.node()).calcUnionRect(bounding);

    for(EdgeCursor ec=edges(); ec.ok(); ec.next())
      edgeRealizerOf(ec.edge()).calcUnionRect(bounding);

    return bounding;
  }

  /**
   * Gets a <code>Rectangle</code> that the defines the <b>painted</b> elements
   * for a certain layer.
   * @param layer The layer for which the bounding box will be calculated.
   * @return Returns a <code>Rectangle</code> that the defines the <b>painted</b>
   * elements for a certain layer.
   */
  public Rectangle getLayerBounds(byte layer) {
    // Same empty start as getBoundingBox. Node realizers receive the layer and filter themselves,
    // while edges are filtered here through getLayer. A layer with no items yields (0,0,-1,-1).
    Rectangle bounding = new Rectangle(0,0,-1,-1);
    for(NodeCursor nc=nodes(); nc.ok(); nc.next())
      nodeRealizerOf(nc.node()).calcUnionRect(bounding, layer);

    for(EdgeCursor ec=edges(); ec.ok(); ec.next()) {
      EdgeRealizer er = edgeRealizerOf(ec.edge());
      if(er.getLayer() == layer) er.calcUnionRect(bounding);
    }

    return bounding;
  }

  /**
   * Assigns the same layer to all node and edge realizers.
   * @param layer The layer to assign.
   */
  public void setLayer(byte layer) {
    for(NodeCursor nc = nodes(); nc.ok(); nc.next())
      nodeRealizerOf(nc.node()).setLayer(layer);

    for(EdgeCursor ec = edges(); ec.ok(); ec.next())
      edgeRealizerOf(ec.edge()).setLayer(layer);
  }

  /**
   * Translates the whole graph by a given amount to the starting position x/y.
   * @param x the new starting x coordinate for this graph.
   * @param y the new starting y coordinate for this graph.
   */
  public Rectangle translateTo(double x, double y) {
    Rectangle bounds = getBoundingBox();

    // The offsets run from the current top-left of the box to the target. Example: box at (40, 30)
    // and target (10, 10) give dx = -30 and dy = -20, applied to every node and every bend.
    double dx = x - bounds.getX();
    double dy = y - bounds.getY();

    // Nodes and bends are moved by the same offsets, so bends keep their position relative to the
    // nodes.
    moveNodes(nodes(), dx,dy);
    moveBends(createBendCursor(), dx,dy);

    // The returned box is the one measured before moving, relocated to (x, y) with the fraction
    // cut off, e.g. 10.7 becomes 10. It is not measured again. For an empty graph nothing moves
    // and the result is (x, y, -1, -1) after truncation.
    bounds.setLocation((int)x, (int)y);
    return bounds;
  }

  /**
   * Retrieves a new <code>BendCursor</code> that reflects All bends in this
   * <code>Graph</code>.
   * @return A new <code>BendCursor</code> that reflects All bends in this
   * <code>Graph</code>.
   */
  public BendCursor createBendCursor() {
    return new AllBends(this);
  }

  /**
   * Sets the <code>NodeRealizer</code> that is used as default for this
   * <code>Graph</code>
   * @param nodeRealizer The new default <code>NodeRealizer</code>.
   */
  public void setNodeRealizer(NodeRealizer nodeRealizer) {
    this.nodeRealizer = nodeRealizer;
  }

  /**
   * Sets the <code>EdgeRealizer</code> that is used as default for this
   * <code>Graph</code>
   * @param edgeRealizer The new default <code>EdgeRealizer</code>.
   */
  public void setEdgeRealizer(EdgeRealizer edgeRealizer){
    this.edgeRealizer = edgeRealizer;
  }

  /**
   * Retrieves the <code>NodeRealizer</code> that is used as default for this
   * <code>Graph</code>
   * @return The actual <code>NodeRealizer</code> for this
   *         <code>Graph</code>
   */
  public NodeRealizer getNodeRealizer() {
    return nodeRealizer;
  }

  /**
   * Retrieves the <code>EdgeRealizer</code> that is used as default for this
   * <code>Graph</code>
   * @return The actual <code>EdgeRealizer</code> for this
   *         <code>Graph</code>
   */
  public EdgeRealizer getEdgeRealizer() {
    return edgeRealizer;
  }

  /**
   * Retrieves the <code>NodeRealizer</code> for a specific
   * <code>GraphNode</code>
   * @param n The <code>GraphNode</code> for which the
   *          <code>NodeRealizer</code> will be retrieves.
   * @return The <code>NodeRealizer</code> for <code>n</code>
   */
  public NodeRealizer nodeRealizerOf(GraphNode n) {
    // Every node must be a NodeItem as created by addNode; any other GraphNode fails here with a
    // ClassCastException.
    return ((NodeItem)n).realizer;
  }

  /**
   * Retrieves the <code>EdgeRealizer</code> for a specific
   * <code>GraphEdge</code>
   * @param e The <code>GraphEdge</code> for which the
   *          <code>EdgeRealizer</code> will be retrieves.
   * @return The <code>EdgeRealizer</code> for <code>e</code>
   */
  public EdgeRealizer edgeRealizerOf(GraphEdge e) {
    // Every edge must be an EdgeItem as created by createEdge; any other GraphEdge fails with a
    // ClassCastException.
    return ((EdgeItem)e).realizer;
  }

  /**
   * Sets the <code>NodeRealizer</code> for a specific
   * <code>GraphNode</code>
   * @param n The <code>GraphNode</code> to shich the <code>NodeRealizer</code>
   *          will be linked.
   * @param r The <code>NodeRealizer</code> to link with <code>n</code>.
   */
  public void setNodeRealizerFor(GraphNode n, NodeRealizer r) {
    NodeRealizer oldRealizer = ((NodeItem)n).realizer;
    // The new realizer is bound to the node before it is stored, and the event fires only after
    // the field holds it. Listeners therefore see the node already using r, and the event carries
    // both the old and the new realizer.
    r.bindNode(n);
    ((NodeItem)n).realizer = r;
    firePropertyChange(n, "realizer", oldRealizer, r);
  }

  /**
   * Sets the <code>EdgeRealizer</code> for a specific
   * <code>GraphEdge</code>
   * @param e The <code>GraphEdge</code> to shich the <code>EdgeRealizer</code>
   *          will be linked.
   * @param r The <code>EdgeRealizer</code> to link with <code>e</code>.
   */
  public void setEdgeRealizerFor(GraphEdge e, EdgeRealizer r) {
    EdgeRealizer oldRealizer = ((EdgeItem)e).realizer;
    // Same order as setNodeRealizerFor: bind, store, then fire with old and new realizer.
    r.bindEdge(e);
    ((EdgeItem)e).realizer = r;
    firePropertyChange(e,"realizer", oldRealizer, r);
  }
  /**
   * Retrieves the layout of a <code>GraphNode</code> in this graph
   * structure.
   * @param n the <code>GraphNode</code> for which the layout will be
   *          retrieved.
   * @return The layout of <code>n</code>.
   */
   public NodeLayout getNodeBounds(GraphNode n) {
    // Returns the node's realizer itself, not a snapshot, so changes made through the returned
    // layout act directly on the displayed node.
    return nodeRealizerOf(n);
  }

  /**
   * retrieves the layout of a <code>GraphEdge</code> in this graph
   * structure.
   * @param e The <code>GraphEdge</code> for which the layout will be
   *          retrieved.
   * @return The layout of <code>e</code>
   */
  public EdgeBends getEdgePath(GraphEdge e) {
    // Returns the edge's realizer itself, not a snapshot.
    return edgeRealizerOf(e);
  }

  /**
   * retrieves the label layouts of a <code>GraphNode</code> in this graph
   * structure.
   * @param n the <code>GraphNode</code> for which the labels will be
   *          retrieved.
   * @return The labels of <code>n</code>.
   */
  public NodeLabelLayout[] getNodeLabels(GraphNode n) {
    NodeRealizer r = nodeRealizerOf(n);
    // Labels come in index order. A realizer without labels gives an empty array, never null.
    NodeLabelLayout[] labels = new NodeLabelLayout[r.labelCount()];
    for(int i = 0; i < labels.length; i++)
      labels[i] = r.getLabel(i);

    return labels;
  }

  /**
   * retrieves the label layouts of a <code>GraphEdge</code> in this graph
   * structure.
   * @param e the <code>GraphEdge</code> for which the labels will be
   *          retrieved.
   * @return The labels of <code>e</code>.
   */
  public EdgeLabelLayout[] getEdgeLabels(GraphEdge e) {
    EdgeRealizer r = edgeRealizerOf(e);
    // Labels come in index order; no labels gives an empty array.
    EdgeLabelLayout[] labels = new EdgeLabelLayout[r.labelCount()];
    for(int i = 0; i < labels.length; i++)
      labels[i] = r.getLabel(i);

    return labels;
  }

  /**
   * Retrieves the <code>GraphNode</code> that owns a label.
   * @param label The label of which the <code>GraphNode</code> will be
   *   retrieved.
   * @return Returns the <code>GraphNode</code> that owns <code>label</code>.
   */
  public GraphNode getNodeOf(NodeLabelLayout label) {
    // The label must be a NodeLabel, otherwise a ClassCastException is thrown.
    return ((NodeLabel)label).getNode();
  }

  /**
   * Retrieves the <code>GraphEdge</code> that owns a label.
   * @param label The label of which the <code>GraphEdge</code> will be
   *   retrieved.
   * @return Returns the <code>GraphEdge</code> that owns <code>label</code>.
   */
  public GraphEdge getEdgeOf(EdgeLabelLayout label) {
    // The label must be an EdgeLabel, otherwise a ClassCastException is thrown.
    return ((EdgeLabel)label).getEdge();
  }

  /**
   * Checks whether no item of this graph is selected.
   * @return True if no node, edge, label, port or bend in this graph is
   *         selected, otherwise False.
   */
  public boolean hasNoFixedSelection() {
    // Returns false on the first selected item found, so the whole graph is scanned only when
    // nothing is selected.
    for(NodeCursor nodes = nodes();
      nodes.ok();
      nodes.next())
    {
      NodeRealizer nr = nodeRealizerOf(nodes.node());
      if(nr.isSelected()) return false;

      if(nr.labelCount() > 0) {
        for(int j = 0; j < nr.labelCount(); j++)
          if(nr.getLabel(j).isSelected()) return false;
      }

      if(nr.portCount() > 0) {
        for(Iterator it = nr.ports(); it.hasNext();)
          if(((Port)it.next()).isSelected()) return false;
      }
    }

    for(EdgeCursor edges = edges();
      edges.ok();
      edges.next())
    {
      EdgeRealizer r = edgeRealizerOf(edges.edge());
      if(r.isSelected()) return false;

      if(r.bendCount() > 0) {
        BendCursor bends = r.bends();
        while(bends.ok()) {
          if(bends.bend().isSelected()) return false;
          bends.next();
        }
      }
      if(r.labelCount() > 0) {
        for(int j = 0; j < r.labelCount(); j++)
          if(r.getLabel(j).isSelected()) return false;
      }

    }
    // Bends reached through the graph-wide bend cursor are checked as well as those of each edge
    // realizer.
    BendCursor allbends = createBendCursor();
    while(allbends.ok()) {
      Bend b = allbends.bend();
      if(b.isSelected()) return false;

      allbends.next();
    }

    return true;
  }

  /**
   * Checks if there exists a single selected node or single selected bend in
   * this graph.
   * @return True if there exists a single selected node or single selected bend
   *         in this graph.
   */
  public boolean hasSingleSelection() {
    // Only nodes and bends count. One selected node plus one selected bend add up to 2 and give
    // false, and a single selected edge or label alone also gives false.
    return ((getSelectedNodes().size() + getSelectedBends().size()) == 1);
  }

  // Select

  /**
   * Retrieves a <code>NodeCursor</code> consisting of All selected nodes
   * in this graph.
   * @result <code>NodeCursor</code>
   */
  public NodeCursor getSelectedNodes() {
    // The result is a separate list. Selecting or deselecting afterwards does not change what the
    // returned cursor yields.
    NodeList nodes = new NodeList();
    for(NodeCursor N = nodes(); N.ok(); N.next()) {
      if(nodeRealizerOf(N.node()).isSelected())
        nodes.addNode(N.node());
    }

    return nodes.nodeCursor();
  }

  /**
   * Retrieves a <code>EdgeCursor</code> consisting of All selected edges
   * in this graph.
   * @result <code>EdgeCursor</code> All selected edges in this graph.
   */
  public EdgeCursor getSelectedEdges() {
    EdgeList edges = new EdgeList();
    for(EdgeCursor E = edges(); E.ok(); E.next()) {
      if(edgeRealizerOf(E.edge()).isSelected())
        edges.addEdge(E.edge());
    }

    return edges.edgeCursor();
  }

  /**
   * Retrieves a <code>ItemCursor</code> consisting of All selected labels
   * in this graph.
   * @result <code>ItemCursor</code> All selected labels in this graph.
   */
  public ItemCursor getSelectedLabels() {
    // Edge labels are listed before node labels.
    ItemList labels = new ItemList();

    for(EdgeCursor E = edges(); E.ok(); E.next()) {
      EdgeRealizer er = edgeRealizerOf(E.edge());
      if(er.labelCount() > 0) {
        for(int i = 0; i < er.labelCount(); i++) {
          EdgeLabel label = er.getLabel(i);
          if(label.isSelected())
            labels.add(label);
        }
      }
    }

    for(NodeCursor N = nodes(); N.ok(); N.next()) {
      NodeRealizer nr = nodeRealizerOf(N.node());
      if(nr.labelCount() > 0) {
        for(int i = 0; i < nr.labelCount(); i++) {
          NodeLabel label = nr.getLabel(i);
          if(label.isSelected())
            labels.add(label);
        }
      }
    }

    return labels.cursor();
  }

  /**
   * Retrieves a <code>BendCursor</code> consisting of All selected bends
   * in this graph.
   * @result <code>BendCursor</code> All selected bends in this graph.
   */
  public BendCursor getSelectedBends() {
    // Collected into a separate list, so later selection changes do not alter the returned cursor.
    BendList bends = new BendList();
    BendCursor allbends = createBendCursor();

    while(allbends.ok()) {
      if(allbends.bend().isSelected())
        bends.addBend(allbends.bend());

      allbends.next();
    }

    return bends.bendCursor();
  }

  /**
   * Deselects All selectable items in this graph.
   */
  public void clearSelection() {
    // The whole pass sits between one beginUpdate and one endUpdate, so it counts as a single
    // update.
    beginUpdate();

    for(NodeCursor nodes = nodes();
      nodes.ok();
      nodes.next())
    {
      NodeRealizer nr = nodeRealizerOf(nodes.node());
      nr.setSelected(false);
      if(nr.labelCount() > 0) {
        for(int j = 0; j < nr.labelCount(); j++)
          nr.getLabel(j).setSelected(false);
      }

      if(nr.portCount() > 0) {
        for(Iterator it = nr.ports(); it.hasNext();)
          ((Port)it.next()).setSelected(false);
      }
    }

    for(EdgeCursor edges = edges();
      edges.ok();
      edges.next())
    {
      EdgeRealizer r = edgeRealizerOf(edges.edge());
      r.setSelected(false);

      if(r.labelCount() > 0) {
        for(int j = 0; j < r.labelCount(); j++)
          r.getLabel(j).setSelected(false);
      }

      BendCursor bends = r.bends();
      while(bends.ok()) {
        bends.bend().setSelected(false);
        bends.next();
      }

    }

    endUpdate();
  }

  /**
   * Deselects All selected nodes in this graph.
   */
  public void clearSelectedNodes() {
    beginUpdate();

    for(NodeCursor nodes = nodes();
      nodes.ok();
      nodes.next())
    {
      NodeRealizer nrlz = nodeRealizerOf(nodes.node());
      nrlz.setSelected(false);
    }

    endUpdate();
  }

  /**
   * Deselect all edges of this graph.
   */
  public void clearSelectedEdges() {
    beginUpdate();

    for(EdgeCursor edges = edges();
      edges.ok();
      edges.next())
    {
      edgeRealizerOf(edges.edge()).setSelected(false);
    }

    endUpdate();
  }

  /**
   * Deselect all bends of this graph.
   */
  public void clearSelectedBends() {
    beginUpdate();

    BendCursor allBends = createBendCursor();
    while (allBends.ok()) {
      allBends.bend().setSelected(false);
      allBends.next();
    }

    endUpdate();
  }

  /**
   * Deselects all labels in this graph.
   */
  public void clearLabelSelection() {
    beginUpdate();

    for(NodeCursor nodes = nodes();
      nodes.ok();
      nodes.next())
    {
      NodeRealizer nr = nodeRealizerOf(nodes.node());

      if(nr.labelCount() > 0) {
        for(int j = 0; j < nr.labelCount(); j++)
          nr.getLabel(j).setSelected(false);
      }
    }

    for(EdgeCursor edges = edges();
      edges.ok();
      edges.next())
    {
      EdgeRealizer r = edgeRealizerOf(edges.edge());

      if(r.labelCount() > 0) {
        for(int j = 0; j < r.labelCount(); j++)
          r.getLabel(j).setSelected(false);
      }
    }

    endUpdate();
  }

  /**
   * Deselects All ports in this graph.
   */
  public void clearPortSelection() {
    beginUpdate();

    for(NodeCursor nodes = nodes();
      nodes.ok();
      nodes.next())
    {
      NodeRealizer nr = nodeRealizerOf(nodes.node());

      if(nr.portCount() > 0) {
        for(Iterator it = nr.ports(); it.hasNext();)
          ((Port)it.next()).setSelected(false);
      }

    }

    endUpdate();
  }


  /**
   * Moves nodes of this graph.
   * @param nodes The nodes to move.
   * @param dx The offset on x coordinate.
   * @param dy The offset on y coordinate.
   */
  public void moveNodes(NodeCursor nodes, double dx, double dy) {
    // The cursor is rewound with toFirst, so all its nodes move even if it was already advanced or
    // exhausted. The set...Selected methods, by contrast, start at the cursor's current position.
    for(nodes.toFirst();
      nodes.ok();
      nodes.next())
    {
      // Move the nodes...
      nodeRealizerOf(nodes.node()).moveBy(dx,dy);
    }
  }

  /**
   * Moves bends of this graph.
   * @param bends The bends to move.
   * @param dx The offset on x coordinate.
   * @param dy The offset on y coordinate.
   */
  public void moveBends(BendCursor bends, double dx, double dy) {
    // Rewound like moveNodes, so an exhausted bend cursor still moves every bend.
    for(bends.toFirst();
      bends.ok();
      bends.next())
    {
      bends.bend().moveBy(dx,dy);
    }
  }

  /**
   * <code>removeSelection()</code> is concerned with removing
   * selected objects in this graph structure. For this graph
   * structures, it handles edges, nodes, node label, edge label,
   * ports and bends. Selected bends, labels and ports are removed
   * from their owner; an edge or node is removed if it is
   * selected itself.
   */
  public void removeSelection() {
    // The update bracket is opened only when graph listeners exist, and the finally block closes
    // it even if a removal throws. Both ends test the same condition, so the listener count must
    // not change while this runs.
    if(hasGraphListeners()) beginUpdate();
    try{
      // Handle the edges first...
      for(EdgeCursor edges = edges();
        edges.ok();
        edges.next())
      {
        EdgeRealizer r = edgeRealizerOf(edges.edge());
        boolean removeEdge = false;

        // Check for selected bends...
        BendCursor bends = r.bends();
        while(bends.ok()) {
          if(bends.bend().isSelected()) {
            removeEdge = true;
            break;
          }

          bends.next();
        }
        if(!removeEdge) {
          if(r.labelCount() > 0) {
            for(int j = 0; j < r.labelCount(); j++) {
              if(r.getLabel(j).isSelected()) {
                removeEdge = true;
                break;
              }
            }
          }
        }

        if(removeEdge) {
          // The listener is told about this single edge before any bend or label is removed, so it
          // sees the edge in its prior state. Here removeEdge only means that some bend or label
          // of the edge is selected. The edge itself is removed further down, and only if it is
          // selected.
          notifyEdgesChanged(new EdgeList(edges.edge()).edgeCursor());
          // The realizer is read again because the listener just notified may have replaced it,
          // for example through setEdgeRealizerFor. Working on the earlier reference would leave
          // the edge's current realizer untouched.
          r = edgeRealizerOf(edges.edge());
          bends = r.bends();
          while(bends.ok()) {
            Bend eb = bends.bend();
            if(eb.isSelected())
              r.removeBend(eb);

            bends.next();
          }

          // The index only advances when no label was removed
          for(int j = 0; j < r.labelCount();) {
            // Example: labels A and B are selected and C is not. At j = 0, A is removed and B
            // takes index 0. B is then removed and C takes index 0. C stays, j becomes 1 and the
            // loop ends with one label.
            EdgeLabel label = r.getLabel(j);
            if(label.isSelected()) {
              r.removeLabel(label);
            } else {
              j++;
            }
          }
        }
        // An edge is removed only when the edge itself is selected. By then its selected bends and
        // labels have already been stripped, whatever the outcome here.
        if(r.isSelected())
          removeEdge(edges.edge());
      }

      for(NodeCursor nodes = nodes();
        nodes.ok();
        nodes.next())
      {
        GraphNode node = nodes.node();
        boolean removeNode = false;
        NodeRealizer nr = nodeRealizerOf(node);

        // Check for selected ports...
        if(nr.portCount() > 0) {
          for(Iterator it = nr.ports(); it.hasNext();) {
            if(((Port)it.next()).isSelected()) {
              removeNode = true;
              break;
            }
          }
        }
        // Next, try the node's labels
        if(!removeNode && nr.labelCount() > 0) {
          for(int j = 0; j < nr.labelCount(); j++) {
            if(nr.getLabel(j).isSelected()) {
              removeNode = true;
              break;
            }
          }
        }

        if(removeNode) {
          // As with edges, the listener hears about this node before its ports or labels change.
          // The realizer is read again in case the listener replaced it.
          notifyNodesChanged(new NodeList(node).nodeCursor());
          nr = nodeRealizerOf(node);
          // Ports are visited from the highest index down. If removing port j shifts the ports
          // above it, only ports already visited move. Example: with three ports the loop reads
          // indices 2, 1, 0, so removing index 1 can never cause an unread port to be skipped.
          for(int j = nr.portCount(); j > 0;) {
            Port port = nr.getPort(--j);
            if(port.isSelected())
              nr.removePort(j);
          }

          // The index only advances when no label was removed
          for(int j = 0; j < nr.labelCount();) {
            // Same index rule as for edge labels: j only grows past a label that is kept.
            NodeLabel label = nr.getLabel(j);
            if(label.isSelected())
              nr.removeLabel(label);
            else
              j++;
          }
        }
        // A node is removed only when the node itself is selected. Selected ports or labels alone
        // never remove it.
        if(nr.isSelected())
          removeNode(node);
      }
    } finally {
      if(hasGraphListeners()) endUpdate();
    }
  }


  /**
   * Selects all nodes and bends inside the given rectangle.
   */
  public void selectInBox(Rectangle r) {
    // Uses the rectangle's x, y, width and height as given. It only adds to the selection; nothing
    // outside the box is deselected.
    selectInBox(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * Selects All nodes and bends that lie in a given Rectangle.
   * @param x The x-value of the top left corner of the Rectangle.
   * @param y The y-value of the top left corner of the Rectangle.
   * @param w The width of the Rectangle.
   * @param h The height of the Rectangle.
   */
  public void selectInBox(double x, double y, double w, double h) {
    // Nodes are selected through SelectionHelper, while bends have their flag set directly. Items
    // outside the box keep their current state, and no update bracket is opened.
    for(NodeCursor N = nodes(); N.ok(); N.next()) {
      GraphNode n = N.node();
      if (nodeRealizerOf(n).isInBox(x, y, w, h)) {
        SelectionHelper.select(this, n);
      }
    }
    BendCursor bc = createBendCursor();
    while (bc.ok()) {
      Bend eb = bc.bend();
      if (eb.isInBox(x, y, w, h)) {
        eb.setSelected(true);
      }
      bc.next();
    }
  }

  /**
   * Perform a hitTest on objects of the graph.
   * @param x the x - coordinate to hit.
   * @param y the y - coordinate to hit.
   * @param accurateTest passed on to the created <code>HitTest</code>.
   */
  public HitTest createHitTest(double x, double y, boolean accurateTest) {
    return new HitTest(this, x, y, accurateTest,
      HitTest.NODE,
      HitTest.EDGE,
      HitTest.BEND,
      HitTest.NODE_LABEL,
      4,
      6,
      5);
  }

  /**
   * Performs a hitTest on objects of the graph.
   */
  public HitTest createHitTestAt(double x, double y) {
    return createHitTest(x,y,true);
  }

  /**
   * Modify nodes
   */

  /**
   * Changes the label text of this node.
   */
  public void setNodeLabelText(GraphNode node, String text) {
    nodeRealizerOf(node).setLabelText(text);
  }

  /**
   * Determines the text of the first label at this node.
   * @result <code>String</code> the text of the first label at this node
   */
  public String getNodeLabelText(GraphNode node) {
    return nodeRealizerOf(node).getLabelText();
  }

  /**
   * Modify edges
   */

  /**
   * Changes the edges' label text of this edge.
   */
  public void setEdgeLabelText(GraphEdge edge, String text) {
    edgeRealizerOf(edge).setLabelText(text);
  }

  /**
   * Determines the text of the first label at this edge.
   * @result <code>String</code> the text of the first label at this edge
   */
  public String getEdgeLabelText(GraphEdge edge) {
    return edgeRealizerOf(edge).getLabelText();
  }

  /**
   * Changes the selection state of a specific <code>GraphEdge</code>.
   */
  public void setEdgeSelected(GraphEdge edge, boolean isSelected) {
    edgeRealizerOf(edge).setSelected(isSelected);
  }

  /**
   * Changes the selection state of a specific <code>SelectableItem</code>.
   */
  public void setItemSelected(SelectableItem item, boolean isSelected) {
    item.setSelected(isSelected);
  }

  /**
   * Changes the selection state of A specific <code>EdgeCursor</code>.
   */
  public void setEdgesSelected(EdgeCursor edges, boolean isSelected) {
    // An empty cursor returns before beginUpdate, so no update bracket is opened. The cursor is
    // not rewound: only items from its current position on change, and it is left exhausted.
    if(!edges.ok()) return;

    beginUpdate();
    while(edges.ok()) {
      edgeRealizerOf(edges.edge()).setSelected(isSelected);
      edges.next();
    }
    endUpdate();
  }

  /**
   * Modify nodes
   */

  /**
   * Changes the selection state of a specific <code>GraphNode</code>.
   */
  public void setNodeSelected(GraphNode node, boolean isSelected) {
    nodeRealizerOf(node).setSelected(isSelected);
  }

  /**
   * Changes the selection state of A specific <code>NodeCursor</code>.
   */
  public void setNodesSelected(NodeCursor nodes, boolean isSelected) {
    // Same rules as setEdgesSelected: an empty cursor opens no bracket, and the cursor is read
    // from its current position without rewinding.
    if(!nodes.ok()) return;

    beginUpdate();
    while(nodes.ok()) {
      nodeRealizerOf(nodes.node()).setSelected(isSelected);
      nodes.next();
    }
    endUpdate();
  }

  /**
   * Modify edge's bends
   */

  /**
   * Changes the selection state of A specific <code>BendCursor</code>.
   */
  public void setBendsSelected(BendCursor bends, boolean isSelected) {
    // Same rules as setEdgesSelected; the cursor is consumed, not rewound.
    if(!bends.ok()) return;

    beginUpdate();
    while(bends.ok()) {
      bends.bend().setSelected(isSelected);
      bends.next();
    }
    endUpdate();
  }

  /**
   * Changes the selection state of the bends of a <code>GraphEdge</code>.
   */
  public void setEdgeBendsSelected(GraphEdge edge, boolean isSelected) {
    setBendsSelected(edgeRealizerOf(edge).bends(), isSelected);
  }

  /**
   * Changes the selection state of the bends of the edges in an
   * <code>EdgeCursor</code>.
   */
  public void setBendsOfEdgesSelected(EdgeCursor edges, boolean isSelected) {
    // Same rules as setEdgesSelected. Each edge's bends go through setBendsSelected, whose bracket
    // nests inside this one.
    if(!edges.ok()) return;

    beginUpdate();
    while(edges.ok()) {
      setEdgeBendsSelected(edges.edge(), isSelected);
      edges.next();
    }
    endUpdate();
  }

  /**
   * Changes the selection state of all nodes and all edge bends in this graph.
   * @param isSelected the new selection state.
   */
  public void setAllSelected(boolean isSelected) {
    // Only nodes and the bends of every edge are changed; edges and labels keep their state. The
    // inner calls open their own brackets inside this one.
    beginUpdate();
    setNodesSelected(nodes(), isSelected);
    setBendsOfEdgesSelected(edges(), isSelected);
    endUpdate();
  }

  /**
   * @return <code>True</code> when the given <code>GraphEdge</code> is
   * selected, otherwise <code>false</code>.
   */
  public boolean isEdgeSelected(GraphEdge edge) {
    return edgeRealizerOf(edge).isSelected();
  }

  /**
   * @return <code>True</code> when the given <code>SelectableItem</code>
   * is selected, otherwise <code>false</code>.
   */
  public boolean isItemSelected(SelectableItem item) {
    return item.isSelected();
  }

  /**
   * @return <code>True</code> when the given <code>GraphNode</code> is
   * selected, otherwise <code>false</code>.
   */
  public boolean isNodeSelected(GraphNode node) {
    return nodeRealizerOf(node).isSelected();
  }

  /**
   * Getter and setter for nodes' coordinates.
   */

  /**
   * @return the X coordinate of the center point of this node.
   */
  public double getCenterX(GraphNode node) {
    return nodeRealizerOf(node).getCenterX();
  }

  /**
   * @return the Y coordinate of the center point of this node.
   */
  public double getCenterY(GraphNode node) {
    return nodeRealizerOf(node).getCenterY();
  }

  /**
   * @return the X coordinate of the left edge of this node's bounding box.
   */
  public double getLeft(GraphNode node) {
    return nodeRealizerOf(node).getX();
  }

  /**
   * @return the Y coordinate of the top edge of this node's bounding box.
   */
  public double getTop(GraphNode node) {
    return nodeRealizerOf(node).getY();
  }

  /**
   * @return this node's graphical width.
   */
  public double getWidth(GraphNode node) {
    return nodeRealizerOf(node).getWidth();
  }

  /**
   * @return this node's graphical height.
   */
  public double getHeight(GraphNode node) {
    return nodeRealizerOf(node).getHeight();
  }

  /**
   * Changes the coordinates of the center point of this node.
   */
  public void setCenterXY(GraphNode node, double x, double y) {
    nodeRealizerOf(node).setCenter(x, y);
  }

  /**
   * Changes the size of this node.
   */
  public void setSize(GraphNode node, double w, double h) {
    nodeRealizerOf(node).setSize(w, h);
  }

  /**
   * Changes the coordinates of the top left corner of this node's bounding
   * box.
   */
  public void setLocation(GraphNode node, double x, double y) {
    nodeRealizerOf(node).setLocation(x, y);
  }

  /**
   * Sets the base URL for this graph.
   * @param url The new URL.
   */
  public void setBaseUrl(URL url) {
    // The old value is read before it is overwritten, so the event carries both. The event fires
    // even when the new URL equals the old one.
    URL oldUrl = getBaseUrl();
    baseUrl = url;
    firePropertyChange(this, "URL", oldUrl, url);
  }

  /**
   * Gets the base URL for this graph.
   * @return The URL of this graph.
   */
  public URL getBaseUrl() {
    return baseUrl;
  }

  /**
   * Adds a <code>ModelListener</code> to this graph structures.
   * @param list The <code>ModelListener</code> to add.
   */
  public void addModelListener(ModelListener list) {
    modelListeners.append(list);
  }

  /**
   * Get A iterator of All <code>ModelListeners</code> known to this graph
   * structure.
   * @return The <code>ItemCursor</code> containing All <code>ModelListener</code>s.
   */
  public ItemCursor iterateModelListeners() {
    return modelListeners.cursor();
  }

  /**
   * Removes a <code>ModelListener</code> to this graph structures if he is known
   * to this graph structure.
   * @param list The <code>ModelListener</code> to remove from this graph
   * structure.
   */
  public void removeModelListener(ModelListener list) {
    modelListeners.remove(list);
  }

  /**
   * Gets an <code>ItemCursor</code> over all views of this graph.
   * @return the iterator
   */
  public ItemCursor iterateViews() {
    return viewList.cursor();
  }

  /**
   * Method for gettinghe active <code>CanvasView</code>
   * @return the active view
   */
  public CanvasView getActiveView() {
    // if there is an active view use it..
    if(activeView != null)
      return activeView;

    // ...or take the first one...
    if(viewList.size() > 0)
      return (CanvasView)viewList.first();

    // ... or return null if there is no registered view
    return null;
  }

  /**
   * Sets the active <code>CanvasView</code> for this graph.
   * @param view The new acttive canvas view.
   */
  public void setActiveView(CanvasView view) {
    activeView = view;
  }

  /**
   * Adds the given canvas view for this graph structure.
   * @param view The canvas view to add.
   */
  public void addView(CanvasView view) {
    viewList.append(view);
  }

  /**
   * Removes the given canvas view to this graph structure.
   * @param view The canvas view to remove.
   */
  public void removeView(CanvasView view) {
    // getActiveView falls back to the first view when none is set. If that view is removed,
    // clearing activeView changes nothing because it is already null, and the next getActiveView
    // returns the new first view.
    if(getActiveView() == view)
      setActiveView(null);

    viewList.remove(view);
  }

  /**
   * Repaints all views.
   */
  public void updateViews() {
    for(ItemCursor c = viewList.cursor(); c.ok(); c.next())
      ((CanvasView)c.current()).updateView();
  }

  /**
   * @param x The x-value of the top left corner of the Rectangle containing the
   *          region that needs to be repainted.
   * @param y The y-value of the top left corner of the Rectangle containing the
   *          region that needs to be repainted.
   * @param w The width of the Rectangle containing the region that needs to be
   *          repainted.
   * @param h The height of the Rectangle containing the region that needs to be
   *          repainted.
   */
  public void updateViewsInRect(double x, double y, double w, double h) {
    for(ItemCursor c = viewList.cursor(); c.ok(); c.next())
      ((CanvasView)c.current()).updateView(x,y,w,h);
  }

  /**
   * Fits the content of the active view if it is a <code>PreparedView</code>.
   */
  public void fitContent() {
    // Does nothing when there is no view or the active view is not a PreparedView.
    if(!(getActiveView() instanceof PreparedView)) return;

    ((PreparedView)getActiveView()).fitContent();
  }

  /**
   * Register a given <code>GraphListener</code> for this graph.
   */
  public void setGraphListener(GraphListener gl) {
    graphListener = gl;
  }

  /**
   * Gets the current <code>GraphListener</code> for this graph, <code>null</code> otherwise.
   */
  public GraphListener getGraphListener() {
    return graphListener;
  }

  /**
   * Informs the GraphListener about all nodes and edges of this graph.
   */
  public void notifyGraphChanged() {
    // Nodes are reported before edges, both within one update bracket.
    beginUpdate();
    notifyNodesChanged(nodes());
    notifyEdgesChanged(edges());
    endUpdate();
  }

  /**
   * Used to inform the GraphListener that some edges
   * have been touched by the last operation.
   */
  public void notifyEdgesChanged(EdgeCursor arg) {
    // Without a graph listener the notification is dropped.
    if (graphListener != null) {
      graphListener.edgesChanged(this, arg);
    }
  }

  /**
   * Used to inform the GraphListener that some nodes
   * have been touched by the last operation.
   */
  public void notifyNodesChanged(NodeCursor arg) {
    if (graphListener != null) {
      graphListener.nodesChanged(this, arg);
    }
  }

  /**
   * Register a <code>ChangeListener</code> for this <code>GraphView</code>.
   */
  public void addChangeListener(ChangeListener changeListener) {
    // ArrayList accepts duplicates, so a listener added twice is called twice per event.
    // removeChangeListener drops one occurrence per call.
    changeListeners.add(changeListener);
  }

  /**
   * Remove a <code>ChangeListener</code> for this <code>GraphView</code>.
   */
  public void removeChangeListener(ChangeListener changeListener) {
    changeListeners.remove(changeListener);
  }

  /**
   * Gets an iterator for the registered <code>ChangeListeners</code> for this graph structure.
   */
  public Iterator getChangeListeners() {
    return changeListeners.iterator();
  }

  /**
   * Fire a change event.
   * @param data Some data associated with this event.
   */
  public void fireChange(Object data) {
    // The listeners are copied into an array before dispatch, so a listener that adds or removes
    // change listeners while handling the event does not disturb this round and cannot cause a
    // ConcurrentModificationException on the ArrayList. Such changes take effect from the next
    // fireChange. No event object is built when the list is empty.
    if (!changeListeners.isEmpty()) {
      ChangeEvent event = new ChangeEvent(this, data);
      ChangeListener[] listeners =
        new ChangeListener[changeListeners.size()];
      changeListeners.toArray(listeners);

      for (int i = 0; i < listeners.length; i++) {
        listeners[i].changed(event);
      }
    }
  }

  /**
   * Creates a new style instance.
   */

protected Styles.Style getStyle(){
  // Returns a new style object on each call.
  return new GraphStyles.DefaultStyle();
}

  /** Registered <code>PropertyListeners</code> for this <code>GraphView</code>. */
  private ArrayList propertyListeners;

  /**
   * Register a <code>PropertyListener</code> for this <code>GraphView</code>.
   */
  public void addPropertyListener(PropertyListener propertyListener) {
    // Duplicates are kept, as with change listeners; each removal drops one occurrence.
    propertyListeners.add(propertyListener);
  }

  /**
   * Remove a <code>PropertyListener</code> for this <code>GraphView</code>.
   */
  public void removePropertyListener(PropertyListener propertyListener) {
    propertyListeners.remove(propertyListener);
  }

  /**
   * Gets an iterator for the registered
   * <code>PropertyListeners</code> for this graph structure.
   */
  public Iterator getPropertyListeners() {
    return propertyListeners.iterator();
  }

  /**
   * Fire a property change event.
   */
  public void firePropertyChange(Object data, String property_name, Object oldValue, Object newValue) {
    // Same snapshot rule as fireChange: listeners added or removed during dispatch only affect
    // later events. With no listeners registered the call does nothing, so changes made before any
    // listener is added are never reported.
    if (!propertyListeners.isEmpty()) {
      PropertyEvent event = new PropertyEvent(this, data, property_name, oldValue, newValue);
      PropertyListener[] listeners =
        new PropertyListener[propertyListeners.size()];
      propertyListeners.toArray(listeners);

      for (int i = 0; i < listeners.length; i++) {
        listeners[i].propertyChanged(event);
      }
    }
  }
}
