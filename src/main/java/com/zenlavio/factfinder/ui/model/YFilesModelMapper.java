/*
 * Keeps a two-way mapping between the domain ModelGraph and the yFiles graph drawn on the map,
 * together with the map's view state: selection, expanded machines and process groups, shown self
 * links, hidden back-end links, custom machine labels and trace-derived scalars. Static builders
 * construct a mapper with app contents, a metric builder and a filter hook, then install a filter
 * chain and hand the application to the attraction manager. attachToModelGraph registers that
 * chain and the mapper as a model-side controller. recreateDerivedState empties every node and
 * edge map and resends all machines and links through the chain, while public methods such as
 * createNodeForMachine and createVisualEdge build the nodes and edges. Layout, filthy and paint
 * flags record what a later pass must redo, and centering and panning are deferred to the Swing
 * event thread.
 */
package com.zenlavio.factfinder.ui.model;

import A.A.E;
import A.A.H;
import A.A.I;
import A.A.J;
import A.A.Y;
import A.A.Z;
import A.G.O;
import A.I.D;
import A.I.FA;
import A.I.QA;
import A.I.T;
import A.J.K;
import A.J.M;

import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.ModelSideController;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.application.AppContents;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.filter.AModelFilter;
import com.zenlavio.factfinder.model.filter.ClientCloudFilter;
import com.zenlavio.factfinder.model.filter.ClientStubsFilter;
import com.zenlavio.factfinder.model.filter.HideBackEndLinksFilter;
import com.zenlavio.factfinder.model.filter.InterestingMachineFilter;
import com.zenlavio.factfinder.model.filter.ModelFilter;
import com.zenlavio.factfinder.model.filter.ModelFilterHook;
import com.zenlavio.factfinder.model.filter.RootFilter;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ApplicationRootPolicy;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.machine.MachineSummaryContentPane;
import com.zenlavio.factfinder.ui.map.ABlue2DView;
import com.zenlavio.factfinder.ui.map.attraction.AttractionManager;
import com.zenlavio.factfinder.ui.map.render.ABlueEdgeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeCellRendererProxy;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.AnnotatedEdgeRealizer;
import com.zenlavio.factfinder.ui.map.render.BlueArrow;
import com.zenlavio.factfinder.ui.map.render.ClientCloudNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ClientCloudNodeRendererProxy;
import com.zenlavio.factfinder.ui.map.render.ClientStubNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ClientStubNodeRendererProxy;
import com.zenlavio.factfinder.ui.map.render.IVisualBox;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRendererProxy;
import com.zenlavio.factfinder.ui.map.render.SharedIpLozengeRendererProxy;
import com.zenlavio.factfinder.ui.map.render.SharedIpNodeRealizer;
import com.zenlavio.factfinder.ui.trace.CmtvAnalyses;
import com.zenlavio.factfinder.ui.trace.TraceViewerUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueCollections;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.ConditionSet;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.FakeException;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Maps the model graph onto a yFiles graph and keeps the view state of the map.
 */
public class YFilesModelMapper implements ModelSideController {
	/**
	 * Configuration names registered in the static block below; every realizer created by this
	 * mapper is given one of them through setConfiguration, and getNodeRenderer uses that name to
	 * find the renderer proxy.
	 */
	public static class NodeType {
		private NodeType() {}  // Can't instantiate

		public static final String Machine = "Machine";
		public static final String ClientCloud = "ClientCloud";
		public static final String SharedIp = "SharedIp";
		public static final String ClientStub = "ClientStub";
	}

	static {
		// Runs once when the class loads, before any mapper exists, so each configuration name is
		// already registered when getNodeRenderer first looks one up.
		final FA._O factory = FA.getFactory();

		// one configuration map is filled and registered for each node type
		final Map c = factory.C();

		c.put(FA._K.class, new T(new MachineNodeRendererProxy(), T.¥));
		// The name registered here must be the same string later passed to setConfiguration on the
		// realizer, because getNodeRenderer finds the entry only by that string.
		factory.A(NodeType.Machine, c);

		c.put(FA._K.class, new T(new ClientCloudNodeRendererProxy(), T.¥));
		factory.A(NodeType.ClientCloud, c);

		c.put(FA._K.class, new T(new SharedIpLozengeRendererProxy(), T.¥));
		factory.A(NodeType.SharedIp, c);

		c.put(FA._K.class, new T(new ClientStubNodeRendererProxy(), T.¥));
		factory.A(NodeType.ClientStub, c);
	}

	private final ModelGraph modelGraph;		// domain model
	/**
	 * Final and created with the mapper, so the graph returned by getYFilesGraph stays the same
	 * object for the mapper's whole life.
	 */
	private final QA yfilesGraph = new QA(); // ui model

	/**
	 * Reverse map from yFiles nodes to model nodes, taken from yfilesGraph in the constructor and
	 * registered under MODEL_GRAPH_NODE_MAP; createNode and removeNode update it together with
	 * modelNodeToYfilesNodeMap so the two directions stay in step.
	 */
	private final I yfilesNodeToModelNodeMap;
	/**
	 * Reverse map from yFiles edges to BoxToBoxEdge, registered under MODEL_GRAPH_EDGE_MAP;
	 * createVisualEdge fills it and removeAllVisualEdges sets each entry back to null.
	 */
	private final J yfilesEdgeToBoxToBoxEdgeMap;

	// Machines with a node on the map; removed machines are dropped by gcVisibleMachines().
	private final Set<Machine> visibleMachines = new HashSet<Machine>();

	/**
	 * Starts true; only clearFilthy resets it, so whoever acts on the derived state must clear it
	 * afterwards.
	 */
	private boolean filthy = true;					// set whenever the derived state is recreated

	/**
	 * getNode reads this map, so a model node that was never created or has been removed yields
	 * null; recreateDerivedState empties it before refiltering.
	 */
	private final HashMap<ModelNode, Y> modelNodeToYfilesNodeMap = new HashMap<>();

	/**
	 * Machines whose self links the user chose to see; buildForExplorer presets it for app
	 * machines whose agent has ever connected when the app policy asks for entry point icons.
	 */
	private final ConditionSet<Machine> selfLinksShown = new ConditionSet<>();

	/**
	 * setShowingNonAppGroups changes this and marks the layout dirty only when the condition
	 * actually changes.
	 */
	private final ConditionSet<Machine> showingNonAppGroups = new ConditionSet<>();

	/**
	 * Changed only through setExpandedGroup, which marks the layout dirty on each real change.
	 */
	private final ConditionSet<ProcessGroup> expandedGroups = new ConditionSet<>();

	/**
	 * Changed only through setExpandedMachine, which marks the layout dirty on each real change.
	 */
	private final ConditionSet<Machine> expandedMachines = new ConditionSet<>();

	/**
	 * Saved policies that match machines whose back-end links start hidden; filled from the UI
	 * configuration in the constructor, added to by hideBackEndLinks and pruned by
	 * showBackEndLinks.
	 */
	private final Set<MachineMatchingPolicy> machinesWithHiddenBackEndLinks;

	// Per-machine decisions that take precedence over machinesWithHiddenBackEndLinks
	private final ConditionSet<Machine> hidingBackEndLinks = new ConditionSet<>();
	/**
	 * After hideBackEndLinks, showBackEndLinks or the first areBackEndLinksHidden query for a
	 * machine, at most one of these two sets holds it.
	 */
	private final ConditionSet<Machine> notHidingBackEndLinks = new ConditionSet<>();

	/**
	 * Keyed by the machine's matching policy rather than by the Machine object, so a label is
	 * found for any machine whose policy is equal under HashMap lookup.
	 */
	private final Map<MachineMatchingPolicy, String> customMachineLabels;
	
	/**
	 * Its key set is what getAllBoxToBoxEdges exposes; createVisualEdge adds one entry per new
	 * yFiles edge.
	 */
	private final HashMap<BoxToBoxEdge, H> boxEdgeToYfilesEdgeMap = new HashMap<>();

	/**
	 * Several links map to the same yFiles edge when they join the same pair of boxes;
	 * isLinkActuallyVisual tests membership here.
	 */
	private final HashMap<CompositeLink, H> linkToYfilesEdgeMap = new HashMap<>();

	/**
	 * Filled only through markLinkAsPotentiallyVisual, separately from linkToYfilesEdgeMap,
	 * because createVisualEdge draws nothing for a link whose boxes are null or have no yFiles
	 * node.
	 */
	private final Set<CompositeLink> linksWithPotentiallyVisualEdges = new HashSet<>();

	/**
	 * Deduplicates edges per box pair: createVisualEdge looks the pair up here first and, on a
	 * hit, adds the link to the existing BoxToBoxEdge instead of creating a second yFiles edge.
	 */
	private final Map<BoxToBoxEdge.VisualBoxPair, BoxToBoxEdge> visualBoxPairs = new HashMap<>();

	/**
	 * Outermost filter of the installed chain; left null by the constructor and set by each
	 * install method, and attach and detach both pass this same instance to the hook.
	 */
	private ModelFilter modelFilter;
	private ModelFilterHook modelFilterHook;
	/**
	 * Built once in the constructor with the builder's debug flag; its node is placed on the map
	 * only by makeClientCloudVisibleIfNecessary.
	 */
	private final ClientCloud clientCloud;

	/**
	 * Supplies the machines and links that recreateDerivedState sends through the filter chain;
	 * setApplication replaces it.
	 */
	private AppContents appContents = null;
	private final AppFilteredMetricBuilder appFilteredMetricBuilder ;

	/**
	 * Non-null only when buildForExplorer is given trace entries; otherwise the scalar maps below
	 * stay null, getScalar returns 0 and the visibility and bottleneck checks return false.
	 */
	private TraceViewerUtils.TraceViewerEntries traceEntries = null ;
	private TObjectIntHashMap <Process> processScalarMap ;
	private TObjectIntHashMap <ProcessGroup> processGroupScalarMap ;
	/**
	 * Cache built on the first getBottleneckProcesses call and returned unchanged afterwards.
	 */
	private Set bottlenecks = null ;
	private TObjectIntHashMap <CompositeLink> linkNetworkLatencyScalars ;
	private TObjectIntHashMap <CompositeLink> linkTrtScalars ;

	/**
	 * recreateDerivedState calls its findAttractions in a finally block, so attractions are
	 * recomputed even when refiltering throws.
	 */
	private final AttractionManager attractionManager = new AttractionManager(this);

	/**
	 * Set only through setFocusedMachine, which buildForMachineSummary calls; isFocused compares
	 * by identity, not equals.
	 */
	private Machine focusedMachine;
	public static final String MODEL_GRAPH_NODE_MAP = "MODEL_GRAPH_NODE_MAP";
	public static final String MODEL_GRAPH_EDGE_MAP = "MODEL_GRAPH_EDGE_MAP";
	
	/**
	 * Written by updateHiddenBackEndsCount and emptied by clearHiddenBackEnds; a machine with no
	 * entry reads as 0.
	 */
	private Map<Machine, Integer> hiddenBackEndsCounts = new HashMap<>();

	/**
	 * Builds a full system mapper for tests and attaches it to the model graph.
	 */
	public static YFilesModelMapper debug_buildForTest_FullSystem(ModelGraph modelGraph) {
		// Passes debug true and null configurations, so no saved hidden back-end links or custom
		// labels are loaded; the test mapper is attached before it is returned.
		final YFilesModelMapper mapper = buildForFullSystem(modelGraph, true, null, null);
		mapper.attachToModelGraph();
		return mapper;
	}

	/**
	 * To build the yFiles nodes and edges in the graph for the overall system
	 */
	public static YFilesModelMapper buildForFullSystem(FactFinderTab factFinderTab) {
		// Does not attach; the caller must call attachToModelGraph on the returned mapper before
		// model changes reach it.
		return buildForFullSystem(factFinderTab.getModelGraph(),
				false,
				factFinderTab.getUIConfiguration(),
				factFinderTab.getOwningFrame().getProfileConfigurationCopy());
	}

	/**
	 * To build the yFiles nodes and edges in the graph for the overall system
	 * The caller must use the returned mapper
	 */
	public static YFilesModelMapper buildForFullSystem(
			ModelGraph modelGraph,
			boolean debug,
			UIConfiguration uiConfiguration,
			ProfileConfiguration profileConfiguration) {
		// The whole model graph supplies the contents and the metric builder gets no application;
		// trace entries are null, so no scalars are computed.
		final YFilesModelMapper result = new YFilesModelMapper(modelGraph, debug,
				new FullSystemAppContents(modelGraph),
				new AppFilteredMetricBuilder(null),
				modelGraph.getModelFilterHook(),
				uiConfiguration, profileConfiguration, null);

		// The chain is installed before returning because attachToModelGraph registers whatever
		// modelFilter holds at the moment it is called.
		result.installSystemSummaryFilterChain();
		result.updateAttractionManager(null);
		return result;
	}

	/**
	 * To build the yFiles nodes and edges in the graph for the overall system
	 */
	public static YFilesModelMapper buildForMachineFullDetails(final Machine m) {
		// The machine only leads to its model graph; the mapper shows the whole system with the
		// system summary chain, no focused machine and no saved configuration.
		final ModelGraph modelGraph = m.getModelGraph();

		final YFilesModelMapper result = new YFilesModelMapper(modelGraph, false,
				new FullSystemAppContents(modelGraph),
				new AppFilteredMetricBuilder(null),
				modelGraph.getModelFilterHook(), null, null, null);

		result.installSystemSummaryFilterChain();
		result.updateAttractionManager(null);
		return result;
	}

	/**
	 * To build yFiles graph for a specific application
	 */
	public static YFilesModelMapper debug_buildForTest_AppEx(ModelGraph modelGraph, ApplicationRootPolicy appRootPolicy) {
		// Turns the root policy into an app-list policy and delegates to the policy overload.
		final ApplicationPolicy policy = ApplicationPolicyBuilder.makeAppListAppPolicy(appRootPolicy);
		return debug_buildForTest_AppEx(modelGraph, policy);
	}

	/**
	 * To build yFiles graph for a specific application
	 */
	public static YFilesModelMapper debug_buildForTest_AppEx(ModelGraph modelGraph, ApplicationPolicy policy) {
		// findOrCreateApplication yields the application for the policy, and the explorer mapper
		// built for it is attached before it is returned.
		final Application app = modelGraph.getAppModel().findOrCreateApplication(policy);
		final YFilesModelMapper mapper = buildForExplorer(app, null, null, null);
		mapper.attachToModelGraph();
		return mapper;
	}

	/**
	 * To build yFiles graph for the explorer of an application.
	 */
	public static YFilesModelMapper buildForExplorer(final Application app, final UIConfiguration uiConfiguration,
			final ProfileConfiguration profileConfiguration,
			final Object traceViewerEntries) {
		// The only builder that passes trace entries; the Object argument is cast, so a value that
		// is neither null nor a TraceViewerEntries throws ClassCastException here.
		final YFilesModelMapper result = new YFilesModelMapper(app.getModelGraph(), true, app.getAppContents(),
				new AppFilteredMetricBuilder(app),
				app.getModelFilterHook(), uiConfiguration, profileConfiguration,
				(TraceViewerUtils.TraceViewerEntries)traceViewerEntries);

		// The explorer chain puts HideBackEndLinksFilter where the system summary chain has
		// InterestingMachineFilter.
		result.installAppExplorerFilterChain(app);
		result.updateAttractionManager(app);

		// Self links are switched on only when the app policy asks for entry point icons, and only
		// for app machines whose agent has ever connected; the user can change each later.
		if (app.getAppPolicy().hasAppEntryPointIcons()) {
			for (final Machine mc : app.getAppContents().getAllMachinesInApp()) {
				if (mc.hasAgentEverConnected()) {
					result.setSelfLinksShownByUser(mc, true);
				}
			}
		}

		return result;
	}

	/**
	 * To build yFiles graph for an application summary.
	 */
	public static YFilesModelMapper buildForAppSummary(final AppCenter appCenter) {
		Application selectedApp = appCenter.getSelectedApplication();		
		// With nothing selected the app center's empty app is mapped, so the mapper always
		// receives app contents and a filter hook.
		if (selectedApp == null) {
			selectedApp = appCenter.getEmptyApp();
		}

		final YFilesModelMapper result = new YFilesModelMapper(selectedApp.getModelGraph(), false,
				selectedApp.getAppContents(),
				new AppFilteredMetricBuilder(selectedApp),
				selectedApp.getModelFilterHook(),
				appCenter.getUIConfiguration(),
				appCenter.getOwningFrame().getProfileConfigurationCopy(), null);

		result.installAppOrMachineSummaryFilterChain();
		result.updateAttractionManager(selectedApp);
		return result;
	}

	/**
	 * To build yFiles graph for a machine summary.
	 */
	public static YFilesModelMapper buildForMachineSummary(final AppCenter appCenter) {
		// The cast requires the app center to be showing a MachineSummaryContentPane; any other
		// pane throws ClassCastException.
		final Machine machine = ((MachineSummaryContentPane) appCenter.getAppCenterContentPane()).getMachine();

		return buildForMachineSummary(machine,
				appCenter.getUIConfiguration(),
				appCenter.getOwningFrame().getProfileConfigurationCopy());
	}
	
	public static YFilesModelMapper buildForMachineSummary(final Machine machine, 
			UIConfiguration uiConfiguration, ProfileConfiguration profileConfiguration) {
		// The application returned by faultInMachineListApplication supplies contents, metrics and
		// filter hook for the machine summary.
		Application app = machine.faultInMachineListApplication() ;

		final YFilesModelMapper result = new YFilesModelMapper(machine.getModelGraph(), false, app.getAppContents(),
				new AppFilteredMetricBuilder(app), 
				app.getModelFilterHook(),
				uiConfiguration,
				profileConfiguration, null);

		// The machine is marked focused before the chain is installed, so isFocused already
		// answers for it when filtering starts.
		result.setFocusedMachine(machine);
		result.installAppOrMachineSummaryFilterChain();
		result.updateAttractionManager(app);
		return result;
	}

	/**
	 * Private, so only the static builders create mappers, and each of them installs a filter
	 * chain right away because modelFilter is left null here.
	 */
	private YFilesModelMapper(ModelGraph modelGraph, boolean debug, AppContents appContents,
			AppFilteredMetricBuilder appFilteredMetricBuilder, ModelFilterHook modelFilterHook,
			UIConfiguration uiConfiguration,
			ProfileConfiguration profileConfiguration, TraceViewerUtils.TraceViewerEntries traceViewerEntries){
		this.modelGraph = modelGraph;
		this.appContents = appContents;
		this.appFilteredMetricBuilder = appFilteredMetricBuilder;
		this.modelFilterHook = modelFilterHook;
		this.traceEntries = traceViewerEntries ;

		// Scalars are computed once; the group scalars are derived from the process scalars, so
		// that line must follow the process one.
		if (traceEntries != null) {
			// Trace scalars for processes, process groups and links
			processScalarMap = CmtvAnalyses.getProcessScalars(traceEntries) ;
			processGroupScalarMap = CmtvAnalyses.getProcessGroupScalars(processScalarMap) ;
			linkNetworkLatencyScalars = CmtvAnalyses.getLinkNetworkLatencyScalars(traceEntries) ;
			linkTrtScalars = CmtvAnalyses.getLinkTotalResponseTimeScalars(traceEntries) ;
		}

		this.machinesWithHiddenBackEndLinks = new HashSet<>();
		// In unit tests, UiConfiguration might be null.
		if (uiConfiguration != null) {
			// Never mutate a live collection; make a defensive copy
			machinesWithHiddenBackEndLinks.addAll(uiConfiguration.getMachinesWithHiddenBackEndLinks());
		}

		this.customMachineLabels = new HashMap<>();
		// Entries are copied into a map owned by the mapper, so setCustomMachineLabel changes only
		// this map.
		if (profileConfiguration != null) {
			this.customMachineLabels.putAll(profileConfiguration.getCustomMachineLabelMap());;
		}

		// The cloud receives this mapper before yfilesNodeToModelNodeMap and
		// yfilesEdgeToBoxToBoxEdgeMap are assigned.
		clientCloud = new ClientCloud(this, debug);

		// The reverse maps are registered on yfilesGraph under the public key names, so code
		// holding only the graph can reach them.
		this.yfilesNodeToModelNodeMap = yfilesGraph.Ü();
		yfilesGraph.A(MODEL_GRAPH_NODE_MAP, yfilesNodeToModelNodeMap);
		this.yfilesEdgeToBoxToBoxEdgeMap = yfilesGraph.ì();
		yfilesGraph.A(MODEL_GRAPH_EDGE_MAP, yfilesEdgeToBoxToBoxEdgeMap);
		yfilesGraph.B(new MachineNodeRealizer(this));

		D.A("BlueArrow", new BlueArrow());

		yfilesGraph.A(new AnnotatedEdgeRealizer(this, yfilesGraph.Ĝ()));
	}

	public void setFocusedMachine(Machine focusedMachine) {
		this.focusedMachine = focusedMachine;
	}

	/**
	 * Reads the configuration name from the node's realizer, fetches the entry registered for that
	 * name in the static block and asks its renderer proxy for a renderer bound to the given view;
	 * the cast relies on every registered entry wrapping an ABlueNodeCellRendererProxy.
	 */
	public ABlueNodeRenderer getNodeRenderer(Y node, ABlue2DView view){
		if (node == null) {
			throw new NullPointerException("The argument 'node' must be non-null.");
		}

		final String configuration = getModelNodeRealizer(node).getConfiguration();
		final ABlueNodeCellRendererProxy renderer =
				(ABlueNodeCellRendererProxy)((T)FA.getFactory()
						.A(configuration, FA._K.class)).O();
		return renderer.getNodeRenderer(view);
	}

	/**
	 * Should be called after constructor setup is complete
	 */
	public void attachToModelGraph() {
		// Needs an installed chain; the filter is registered with the hook first, then the mapper
		// as a controller, and detachFromModelGraph undoes both with the same objects.
		modelFilterHook.addModelFilter(modelFilter);
		modelGraph.addModelSideController(this);
	}

	public void detachFromModelGraph() {
		modelFilterHook.removeModelFilter(modelFilter);
		modelGraph.removeModelSideController(this);
	}

	/**
	 * Removes machines flagged as removed from visibleMachines through the iterator, which lets
	 * the set shrink during the loop without a ConcurrentModificationException; each drop is
	 * logged with the identity hash.
	 */
	public void gcVisibleMachines() {
		final Iterator<Machine> it = visibleMachines.iterator();
		while (it.hasNext()) {
			final Machine machine = it.next();
			if (machine.isRemoved()) {
				Globals.Log.warn("gcVisibleMachines() removed machine "+System.identityHashCode(machine));
				it.remove();
			}
		}
	}

	/**
	 * Every machine that has a node on the map
	 */
	public Set<Machine> getVisibleMachines() {
		// Read-only wrapper; showLessDetail and showMoreDetail iterate this set, so only machines
		// with map nodes take part in detail commands.
		return BlueCollections.unmodifiableSet(visibleMachines);
	}

	/**
	 * Returns the ModelGraph for which this mapper was created
	 */
	public ModelGraph getModelGraph() {
		return modelGraph;
	}

	/**
	 * Returns the yFiles graph built by this mapper
	 */
	public QA getYFilesGraph() {
		return yfilesGraph;
	}

	/**
	 * Returns the attraction manager.
	 */
	public AttractionManager getAttractionManager() {
		return attractionManager;
	}

	/**
	 * Listeners are notified even though selectedItems is unchanged, so they also learn of the new
	 * application.
	 */
	private void updateAttractionManager(Application app) {
		attractionManager.setApplication(app);
		notifyMapSelectionListeners();
	}

	/**
	 * Returns the realizer of the yFiles node for a model node
	 */
	public ABlueNodeRealizer getModelNodeRealizer(ModelNode node) {
		// Yields null when the model node has no yFiles node, since getNode returns null and the
		// other overload maps null to null.
		return getModelNodeRealizer(getNode(node));
	}

	/**
	 * Returns the realizer of a yFiles node
	 */
	public ABlueNodeRealizer getModelNodeRealizer(Y yfilesNode) {
		if (yfilesNode == null) {
			return null;
		} else {
			return (ABlueNodeRealizer)yfilesGraph.f(yfilesNode);
		}
	}

	public Map<ModelNode, Y> getModelNodeToYfilesNodeMap() {
		return BlueCollections.unmodifiableMap(modelNodeToYfilesNodeMap);
	}

	/**
	 * Returns the ModelNode for a yFiles node
	 */
	public ModelNode getModelNode(Y yfilesNode) {
		// A null node yields null without touching the reverse map.
		return (ModelNode)(yfilesNode == null ? null : yfilesNodeToModelNodeMap.D(yfilesNode));
	}

	/**
	 * Returns the yFiles node for a ModelNode
	 */
	public Y getNode(ModelNode modelNode) {
		return modelNodeToYfilesNodeMap.get(modelNode);
	}

	/**
	 * A forward-map entry alone is not enough; the node must also pass yfilesGraph.J, the same
	 * check removeNode makes before deleting.
	 */
	public boolean containsNode(ModelNode node) {
		final Y n = getNode(node);
		return n != null && yfilesGraph.J(n);
	}

	/**
	 * Creates the yFiles node for a Machine.
	 */
	public Y createNodeForMachine(Machine machine) {
		// Shared IP machines get the SharedIp configuration and are not added to visibleMachines,
		// so they take no part in selection lookup, detail commands or gcVisibleMachines; neither
		// branch marks the layout dirty.
		if (machine instanceof SharedIpMachine) {
			final Y graphNode = createNode(machine, new SharedIpNodeRealizer(this));
			getModelNodeRealizer(graphNode).setConfiguration(NodeType.SharedIp);
			return graphNode;
		} else {
			final Y graphNode = createNode(machine, new MachineNodeRealizer(this));
			getModelNodeRealizer(graphNode).setConfiguration(NodeType.Machine);
			visibleMachines.add(machine);
			return graphNode;
		}
	}

	/**
	 * Writes both directions of the node mapping, so getNode and getModelNode agree for the new
	 * node.
	 */
	private Y createNode(ModelNode modelNode, ABlueNodeRealizer realizer) {
		final Y node = yfilesGraph.C(realizer);

		modelNodeToYfilesNodeMap.put(modelNode, node);

		yfilesNodeToModelNodeMap.A(node, modelNode);
		return node;
	}

	/**
	 * Removes the node for the machine
	 */
	public void removeNodeForMachine(final Machine machine) {
		// Mirrors createNodeForMachine: only machines that are not shared IP machines were ever
		// added to visibleMachines.
		removeNode(machine);

		if (!(machine instanceof SharedIpMachine)) {
			visibleMachines.remove(machine);
		}
	}

	/**
	 * The forward entry is dropped even when the node is no longer in the graph, while the layout
	 * is marked dirty only when a node was actually removed.
	 */
	private void removeNode(ModelNode modelNode) {
		final Y node = getNode(modelNode);

		if (node != null && yfilesGraph.J(node)) {
			yfilesNodeToModelNodeMap.A(node, null); // remove reverse mapping

			yfilesGraph.B(node);
			markLayoutDirty();
		}
		modelNodeToYfilesNodeMap.remove(modelNode);
	}

	/**
	 * Every single boxToBox edge that connects the client box and server box
	 */
	public Collection<BoxToBoxEdge> getAllBoxToBoxEdges() {
		return BlueCollections.unmodifiableCollection(boxEdgeToYfilesEdgeMap.keySet());
	}

	public BoxToBoxEdge getBoxToBoxEdge(H yfilesEdge) {
		return (BoxToBoxEdge)(yfilesEdge == null ? null : yfilesEdgeToBoxToBoxEdgeMap.D(yfilesEdge));
	}

	public H getEdge(BoxToBoxEdge edge) {
		return boxEdgeToYfilesEdgeMap.get(edge);
	}

	public H getEdgeForCompositeLink(CompositeLink link) {
		return linkToYfilesEdgeMap.get(link);
	}

	/**
	 * Chains two lookups; a link with no edge gives null because getBoxToBoxEdge accepts a null
	 * edge.
	 */
	public BoxToBoxEdge getOwningBoxToBoxEdge(CompositeLink link) {
		return getBoxToBoxEdge(getEdgeForCompositeLink(link));
	}

	public Set<CompositeLink> getLinksWithPotentiallyVisualEdges() {
		return BlueCollections.unmodifiableSet(linksWithPotentiallyVisualEdges);
	}

	/**
	 * Leaves selectedItems untouched and notifies no listener;
	 * clearAllFormsOfSelectionForEverythingEveryWhere does both.
	 */
	public void clearYFilesSelections() {
		yfilesGraph.đ();
		yfilesGraph.ė();
	}

	public void addMapSelectionListener(final BlueEventListener selectionListener) {
		mapSelectionListeners.add(selectionListener);
	}

	private void notifyMapSelectionListeners() {
		mapSelectionListeners.eventHappened();
	}

	/**
	 * Scans only visibleMachines and returns a machine only when exactly one is selected: with
	 * three visible machines and one selected it returns that one, with two selected it returns
	 * null.
	 */
	public Machine findOneSelectedMachine() {
		final Set<Machine> selected = new HashSet<Machine>();
		for (final Machine machine : visibleMachines) {
			if (isSelected(machine)) {
				selected.add(machine);
			}
		}
		if (selected.size() == 1) {
			return selected.iterator().next();
		}
		return null;
	}

	public int getNumSelectedItems() {
		return selectedItems.size();
	}

	/**
	 * Returns whether any selected item covers the given object
	 */
	public boolean isSelected(Object item) {
		// Each SelectedItem decides whether it covers the object, so the test can succeed for an
		// object that equals no entry; the cost grows with the number of selected items.
		for (final SelectedItem selectedItem : selectedItems) {
			if (selectedItem.isSelected(this, item)) {
				return true;
			}
		}
		return false;
	}

	public boolean setSelected(ModelElement modelElement, boolean selected) {
		// Wraps the element in a new ModelElementSelectedItem; removal finds the stored entry only
		// through HashSet equality with this new wrapper.
		return setSelected(new ModelElementSelectedItem(modelElement), selected);
	}

	/**
	 * Adds or removes a selected item; returns whether the selection changed
	 */
	public boolean setSelected(SelectedItem selectedItem, boolean selected) {
		// HashSet add and remove report whether the set changed, so selecting an item already
		// selected returns false and fires no event.
		final boolean changed;
		if (selected) {
			changed = selectedItems.add(selectedItem);
		} else {
			changed = selectedItems.remove(selectedItem);
		}
		if (changed) {
			notifyMapSelectionListeners();
		}

		return changed;
	}

	public Collection<SelectedItem> getSelected() {
		return BlueCollections.unmodifiableCollection(selectedItems);
	}

	/**
	 * Listeners are notified even when nothing was selected.
	 */
	public void clearAllFormsOfSelectionForEverythingEveryWhere() {
		selectedItems.clear();
		clearYFilesSelections();
		notifyMapSelectionListeners();
	}

	/**
	 * Centering happens whenever requested, including when the element is being deselected.
	 */
	public void setNavSelected(ModelElement modelElement, boolean selected, boolean centerInView) {
		setSelected(modelElement, selected);
		if (centerInView) {
			center(modelElement, true);
		}
	}

	/**
	 * Centers the view on a ModelElement
	 */
	public void center(ModelElement modelElement, boolean withAnimation) {
		// A BoxToBoxEdge with no yFiles edge is ignored without a warning.
		if (modelElement instanceof BoxToBoxEdge) {
			final H yfilesEdge = getEdge((BoxToBoxEdge)modelElement);
			if (yfilesEdge != null) {
				centerEdge(yfilesEdge, withAnimation);
			}
			return;
		}

		// A link centers on its edge if it has one, else a self link centers on its server
		// machine; any other link is ignored without a warning.
		if (modelElement instanceof CompositeLink) {
			final CompositeLink link = (CompositeLink) modelElement;

			// try link edge center
			final BoxToBoxEdge boxToBoxEdge = getOwningBoxToBoxEdge(link);
			if (boxToBoxEdge != null) {
				center(boxToBoxEdge, withAnimation);
				return ;
			}

			// try center of machine owning the link
			if (link.isSelfLink()) {
				center(link.getServerMachine(), withAnimation);
				return ;
			}
			return;
		}

		// The warning is logged only for elements that are neither edges nor links and have no
		// machine.
		if (modelElement.getMachine() != null) {
			centerModelNode(modelElement.getMachine(), withAnimation);
			return;
		}

		Globals.Log.warn("Unable to center ModelElement: "+ modelElement);
	}

	private void centerModelNode(ModelNode modelNode, boolean withAnimation) {
		final Y yfilesNode = getNode(modelNode);
		if (yfilesNode != null) {
			centerNode(yfilesNode, withAnimation);
		}
	}

	/**
	 * Deferred with invokeLater, so the view is looked up when the task runs and nothing happens
	 * if the graph has no view by then.
	 */
	private void centerNode(final Y node, final boolean withAnimation) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final ABlue2DView view = (ABlue2DView) yfilesGraph.Č();
				if (view != null) {
					// Redrawing first means the node bounds read next are current.
					view.redrawGraphNow();

					// Only scroll the viewport if necessary    
					final K rect = yfilesGraph.M(node);
					// All four points built from rect must be visible; if any is outside, the view
					// is refocused at the current zoom.
					boolean nodeIsWithinVisibleRegion = 
							view.isPointVisible (new M( rect.¤(), rect.¥()))
							&& view.isPointVisible (new M(rect.¤(), rect.¥() + rect.¢()))
							&& view.isPointVisible (new M(rect.¤() + rect.z() , rect.¥()))
							&& view.isPointVisible (new M(rect.¤() + rect.z(), rect.¥() + rect.¢()));

					if (!nodeIsWithinVisibleRegion) {
						M point = yfilesGraph.P(node);

						// Node exceeds visual region height, center the point that is center of
						// upper half portion in which case the node is visible in view port.
						if (yfilesGraph.X(node) > view.getViewSize().height) {
							point = new M(point.A(), point.B()
									- ((yfilesGraph.X(node) - view.getViewSize().height)/2.0)
									- 50);
						}

						// Zoom/pan to the node
						view.focusView(view.getZoom(), new Point2D.Double(point.A(), point.B()), withAnimation);
					}
					view.calculatePinnedNode();
				}
			}
		});
	}

	/**
	 * Deferred like centerNode, but with no visibility check, so the view is always refocused on
	 * the edge.
	 */
	private void centerEdge(final H edge, final boolean withAnimation) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final ABlue2DView view = (ABlue2DView) yfilesGraph.Č();
				if (view != null) {
					view.redrawGraphNow();

					final O path = yfilesGraph.O((Object) edge);
					final M startPoint = M.C(path.getSourcePoint(), yfilesGraph.P(edge.X()));
					final M endPoint = M.C(path.getTargetPoint(), yfilesGraph.P(edge.V()));

					// Both lines compute the midpoint of the two endpoints; for coordinates 100
					// and 40 the second branch gives (100 - 40) / 2 + 40 = 70, the same as (100 +
					// 40) / 2.
					final double x = (startPoint.A)<(endPoint.A) ? ((endPoint.A) - (startPoint.A))/2.0 + (startPoint.A) : ((startPoint.A) - (endPoint.A))/2.0 + (endPoint.A);
					final double y = (startPoint.D)<(endPoint.D) ? ((endPoint.D) - (startPoint.D))/2.0 + (startPoint.D) : ((startPoint.D) - (endPoint.D))/2.0 + (endPoint.D);
					final Point2D.Double centerPoint = new Point2D.Double(x, y);

					view.focusView(view.getZoom(), centerPoint, withAnimation);
					view.calculatePinnedNode();
				}
			}
		});
	}

	public boolean isLayoutDirty() {
		return layoutDirty;
	}

	@Override
	public void markLayoutDirty() {
		layoutDirty = true;
	}

	public void clearLayoutDirty() {
		layoutDirty = false;
	}

	public boolean isFilthy() {
		return filthy;
	}

	@Override
	public void markFilthy() {
		filthy = true;
	}

	public void clearFilthy() {
		filthy = false;
	}

	public boolean areSelfLinksShownByUser(Machine machine) {
		return selfLinksShown.isSet(machine);
	}

	/**
	 * Returns the ConditionSet result as is and, unlike the expansion setters, marks nothing
	 * dirty.
	 */
	public boolean setSelfLinksShownByUser(Machine machine, boolean show) {
		return selfLinksShown.setCondition(machine, show);
	}

	// This method pans the view to the specified Machine.
	public void panViewToMachine(Machine machine) {
		final Y machineNode = getNode(machine);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				final ABlue2DView view = (ABlue2DView) yfilesGraph.Č();
				if (view != null) {
					view.redrawGraphNow();
					// Only scroll the viewport if necessary    
					final K rect = yfilesGraph.M(machineNode);
					boolean nodeIsVisible = view.isPointVisible(new M(rect.¤(),
							rect.¥()));

					if (!nodeIsVisible) {
						final Dimension viewportSize = view.getViewSize();
						double x =  rect.¤() + (rect.z()) / 2.0 ;
						double y ;
						// Example with a view height of 600: if rect.¢() is 400, which is below
						// 570, the focus uses its midpoint; if it is 800, the focus sits at
						// rect.¥() + 300 - 30 = rect.¥() + 270.
						if (rect.¢() < (viewportSize.getHeight() - 30.0)) {
							y = rect.¥() + (rect.¢()) /2.0;
						} else {
							y = rect.¥() + (viewportSize.getHeight() /2.0) - 30.0 ;
						}

						view.focusView(view.getZoom(),new Point2D.Double(x, y) , true);
					}

					view.calculatePinnedNode();
				}

			}
		});

	}

	/**
	 * Whether the machine's process groups outside the application are shown
	 */
	public boolean isShowingNonAppGroups(Machine machine) {
		return showingNonAppGroups.isSet(machine);
	}

	/**
	 * Shows or hides the machine's process groups outside the application
	 */
	public void setShowingNonAppGroups(Machine machine, boolean show) {
		// Named local makes the default explicit: this overload never pans.
		final boolean panViewToMachine = false;
		setShowingNonAppGroups(machine, show, panViewToMachine);
	}

	/**
	 * Shows or hides the machine's process groups outside the application,
	 * optionally panning the view to the machine
	 */
	public void setShowingNonAppGroups(Machine machine, boolean show, boolean panViewToMachine) {
		// The layout is marked dirty and the view panned only when the condition actually changed.
		if (showingNonAppGroups.setCondition(machine, show)) {
			markLayoutDirty();
			if (panViewToMachine) {
				panViewToMachine(machine);
			}
		}
	}

	/**
	 * Returns the ClientCloud for the model
	 */
	public ClientCloud getClientCloud() {
		return clientCloud;
	}

	/**
	 * Adds the client cloud node if it is not on the map yet
	 */
	public void makeClientCloudVisibleIfNecessary() {
		// Does nothing when the cloud already has a node, so repeated calls create only one node.
		if (!containsNode(clientCloud)) {
			final Y yfilesNode = createNode(clientCloud, new ClientCloudNodeRealizer(this));
			getModelNodeRealizer(yfilesNode).setConfiguration(NodeType.ClientCloud);
			markLayoutDirty();
		}
	}

	/**
	 * Creates the node for a client stub on the yFiles graph
	 */
	public void createClientStubNode(ClientStubNode stubNode) {
		// Makes no existence check, so each call adds a new node for the stub.
		final ClientStubNodeRealizer stubNodeRealizer = new ClientStubNodeRealizer(this, stubNode);
		final Y yfilesNode = createNode(stubNode, stubNodeRealizer);
		getModelNodeRealizer(yfilesNode).setConfiguration(NodeType.ClientStub);
		markLayoutDirty();
	}

	/**
	 * removeNode marks the layout dirty only if the cloud's node was present.
	 */
	public void removeClientCloudNode() {
		removeNode(clientCloud);
	}

	@Override
	public void recreateDerivedState() {
		try {
			markFilthy();
			// displayed edges will be recreated
			yfilesGraph.Î();

			// Reflect changes in filter to cached links and edges
			modelNodeToYfilesNodeMap.clear();
			boxEdgeToYfilesEdgeMap.clear();
			linkToYfilesEdgeMap.clear();
			visibleMachines.clear();
			linksWithPotentiallyVisualEdges.clear();
			visualBoxPairs.clear();

			// Called after the mapper's maps are emptied and before the resend, so filters start
			// from the same blank state as the mapper.
			modelFilter.resetDerivedState();

			// appContents decides which machines and links enter the chain, which is why
			// setApplication changes what a rebuild shows.
			appContents.sendAllMachinesAndLinksThroughFilter(modelFilter);
		} finally {
			attractionManager.findAttractions();
		}
	}

	/**
	 * Each filter wraps the previous one, so RootFilter is innermost and the last one built,
	 * MachineRemovalFilter, is outermost and stored as modelFilter.
	 */
	private void installSystemSummaryFilterChain() {
		ModelFilter root = new RootFilter(this);
		root = new ClientCloudFilter(root, clientCloud);
		root = new InterestingMachineFilter(root);
		root = new MachineRemovalFilter(root);
		modelFilter = root;
	}

	private void installAppExplorerFilterChain(final Application app) {
		ModelFilter root = new RootFilter(this);
		root = new ClientCloudFilter(root, clientCloud);
		root = new HideBackEndLinksFilter(root, this);
		root = new MachineRemovalFilter(root);
		modelFilter = root;
	}

	/**
	 * Also used by setApplication whatever builder created the mapper.
	 */
	private void installAppOrMachineSummaryFilterChain() {
		ModelFilter root = new RootFilter(this);
		root = new ClientStubsFilter(root, this);
		root = new MachineRemovalFilter(root);
		modelFilter = root;
	}

	/**
	 * Outermost in every chain; removal requests go to the inner filters first, and the map node
	 * is removed here only if the machine is still in visibleMachines, so a machine already
	 * dropped inward is not removed twice.
	 */
	private final class MachineRemovalFilter extends AModelFilter {
		private MachineRemovalFilter(ModelFilter nextFilter) {
			super(nextFilter);
		}

		@Override
		public void removeMachineNode(Machine machine) {
			nextFilter.removeMachineNode(machine);

			if (visibleMachines.contains(machine)) {
				Globals.Log.warn("MachineRemovalFilter removed a machine: " + machine.getName(), new FakeException());  // Always take a stack trace here!
				removeNodeForMachine(machine);
			}
		}
	}

	public AppContents getAppContents() {
		return appContents;
	}

	public AppFilteredMetricBuilder getAppFilteredMetricBuilder() {
		return appFilteredMetricBuilder;
	}

	/**
	 * Gets the realizer of a yFiles edge
	 *
	 * @return the realizer of the edge
	 */
	public ABlueEdgeRealizer getLinkEdgeRealizer(H yfilesEdge) {
		if (yfilesEdge == null) {
			return null;
		} else {
			return (ABlueEdgeRealizer)yfilesGraph.X(yfilesEdge);
		}
	}

	/**
	 * Each node is logged with its model node and each edge with its BoxToBoxEdge at the given
	 * level, while the two headings go to Globals.Log at info level.
	 */
	public void debug_dumpYFilesGraph(Logger logger, Priority logLevel) {
		Globals.Log.info("Nodes:");
		E nodes = yfilesGraph.Ø();
		while (nodes.D() != null) {
			Y n = (Y)nodes.D();
			logger.log(logLevel, "\t" + n + " (" + getModelNode(n) + ")");
			nodes.B();
		}

		Globals.Log.info("Edges:");
		Z edges = yfilesGraph.Ï();
		while (edges.D() != null) {
			H edge = (H)edges.D();
			logger.log(logLevel, "\t" + edge + " (" + getBoxToBoxEdge(edge) + ")");
			edges.B();
		}
	}

	public void markLinkAsPotentiallyVisual(CompositeLink link) {
		linksWithPotentiallyVisualEdges.add(link);
	}

	public void markLinkAsNotPotentiallyVisual(CompositeLink link) {
		linksWithPotentiallyVisualEdges.remove(link);
	}

	/**
	 * Each reverse edge entry is set to null before its edge is handed to yfilesGraph.H; the
	 * forward maps are cleared after the loop, while linksWithPotentiallyVisualEdges is kept, so
	 * marked links stay marked but isLinkActuallyVisual turns false for every link.
	 */
	public void removeAllVisualEdges() {
		Z edges = yfilesGraph.Ï();
		while (edges.C()) {
			H gedge = edges.K();
			yfilesEdgeToBoxToBoxEdgeMap.A(gedge, null);
			yfilesGraph.H(gedge);
			edges.B();
		}

		boxEdgeToYfilesEdgeMap.clear();
		linkToYfilesEdgeMap.clear();
		visualBoxPairs.clear();
	}

	public boolean isLinkMarkedAsPotentiallyVisual(CompositeLink modelLink) {
		return linksWithPotentiallyVisualEdges.contains(modelLink);
	}

	/**
	 * Returns whether the link has a visible client/server edge
	 */
	public boolean isLinkActuallyVisual(CompositeLink modelLink) {
		// Stricter than isLinkMarkedAsPotentiallyVisual: true only when createVisualEdge actually
		// attached the link to an edge.
		return linkToYfilesEdgeMap.containsKey(modelLink);
	}

	/**
	 * Creates an edge that represents the given client and server boxes,
	 * or adds the link to the edge that already joins them.
	 */
	public void createVisualEdge(IVisualBox client, IVisualBox server, CompositeLink link) {
		// Null boxes, and boxes whose model nodes have no yFiles node, produce no edge and leave
		// the link unmapped.
		if (client == null || server == null) {
			return;
		}

		final BoxToBoxEdge.VisualBoxPair vbp = new BoxToBoxEdge.VisualBoxPair(client, server);

		if (visualBoxPairs.containsKey(vbp)) { // an edge already exists in some direction
			visualBoxPairs.get(vbp).addLink(link);
			// Example: two links between the same client and server boxes yield one yFiles edge,
			// with both links mapped to it and held by one BoxToBoxEdge.
			linkToYfilesEdgeMap.put(link, boxEdgeToYfilesEdgeMap.get(visualBoxPairs.get(vbp)));
			return;
		}

		final Y yclient = getNode(client.getModelNode());
		final Y yserver = getNode(server.getModelNode());

		if (yclient == null || yserver == null) {
			return;
		}

		final H gedge = yfilesGraph.A(yclient, yserver);

		final BoxToBoxEdge modelEdge;
		// The client box's realizer type alone chooses the edge class; the server box's type plays
		// no part.
		if (client instanceof ClientCloudNodeRealizer) {
			modelEdge = new ClientCloud.ClientCloudEdge(vbp);
		} else if (client instanceof ClientStubNodeRealizer) {
			modelEdge = new ClientStubNode.ClientStubNodeEdge(vbp);
		} else {
			modelEdge = new BoxToBoxEdge(vbp);
		}

		// A null link still creates the edge and its BoxToBoxEdge, just with no link attached.
		if (link != null) {
			modelEdge.addLink(link);
			linkToYfilesEdgeMap.put(link, gedge);
		}

		boxEdgeToYfilesEdgeMap.put(modelEdge, gedge);
		visualBoxPairs.put(vbp, modelEdge);

		yfilesEdgeToBoxToBoxEdgeMap.A(gedge, modelEdge);
	}

	/**
	 * Returns the client box of the edge
	 */
	public IVisualBox getClientBox(final H gedge) {
		// Null for edges this mapper did not create or has removed.
		final BoxToBoxEdge modelEdge = getBoxToBoxEdge(gedge);
		if (modelEdge == null) {
			return null;
		}
		return modelEdge.getClientBox();
	}

	/**
	 * Returns the server box of the edge
	 */
	public IVisualBox getServerBox(final H gEdge) {
		final BoxToBoxEdge modelEdge = getBoxToBoxEdge(gEdge);
		if (modelEdge == null) {
			return null;
		}
		return modelEdge.getServerBox();
	}

	/**
	 * Counts marked links, not links that got an edge: a marked link whose box has no node counts
	 * here while isLinkActuallyVisual is false for it.
	 */
	public int getLinksWithVisibleEdgeCount() {
		return linksWithPotentiallyVisualEdges.size();
	}

	/**
	 * Sets the application for this YFilesModelMapper
	 *
	 * @param app The specific application assigned for this mapper
	 */
	public void setApplication(Application app) {
		// The old filter and controller are detached with the old hook before the fields change,
		// then the new chain is attached; no rebuild happens here, so the map keeps its old nodes
		// until recreateDerivedState runs.
		detachFromModelGraph();
		this.appContents = app.getAppContents();
		this.modelFilterHook = app.getModelFilterHook();
		installAppOrMachineSummaryFilterChain();
		updateAttractionManager(app);
		attachToModelGraph();
	}

	/**
	 * Sets the edge realizer of the yFiles graph
	 *
	 * @param realizer The specific realizer assigned for this mapper
	 */
	public void setEdgeRealizer(final ABlueEdgeRealizer realizer) {
		yfilesGraph.A(realizer);
	}

	public boolean isFocused(Machine machine) {
		return focusedMachine == machine;
	}

	
	/**
	 * Acts only when areBackEndLinksHidden says false, which includes every machine without a
	 * recent agent connection; the saved policy also makes any machine matching it start hidden on
	 * its first query.
	 */
	public void hideBackEndLinks(final Machine machine) {
		if (!areBackEndLinksHidden(machine)) {
			hidingBackEndLinks.setCondition(machine, true);
			notHidingBackEndLinks.setCondition(machine, false);
			machinesWithHiddenBackEndLinks.add(machine.createMachineMatchingPolicy());
		}
	}

	/**
	 * Null when no label is saved for an equal policy.
	 */
	public String getCustomMachineLabel(Machine machine) {
		MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
		return customMachineLabels.get(policy);
	}

	/**
	 * A null label removes the entry; the layout is marked dirty in both cases.
	 */
	public void setCustomMachineLabel(Machine machine, String label) {
		MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
		if (label != null ) {
			customMachineLabels.put(policy,label);
		} else {
			customMachineLabels.remove(policy);
		}

		markLayoutDirty();
	}

	/**
	 * Only the first matching saved policy is removed; the notHidingBackEndLinks entry set just
	 * above keeps this machine shown whatever policies remain.
	 */
	public void showBackEndLinks(Machine machine) {
		hidingBackEndLinks.setCondition(machine, false);
		notHidingBackEndLinks.setCondition(machine, true); 
		// remove any policy that matches
		MachineMatchingPolicy matchingPolicy = null;
		for (final MachineMatchingPolicy thisPolicy : machinesWithHiddenBackEndLinks) {
			if (thisPolicy.matches(machine)) {
				matchingPolicy = thisPolicy;
				break;
			}
		}
		if (matchingPolicy != null) {
			machinesWithHiddenBackEndLinks.remove(matchingPolicy);
		}
	}

	/**
	 * Returns whether the back-end links of the machine are hidden
	 */
	public boolean areBackEndLinksHidden(Machine machine) {
		// A machine without a recent agent connection always reads as not hidden, whatever is
		// stored for it.
		boolean hasAgentConnectedInRecentMemory = machine.hasAgentConnectedInRecentMemory();

		if (!hasAgentConnectedInRecentMemory) {
			return false;
		} 

		// are we currently hiding?
		else if (hidingBackEndLinks.isSet(machine)) {
			return true;
		} 
		// are we currently showing?
		else if (notHidingBackEndLinks.isSet(machine)) {
			return false;
		} 
		// not decided yet for this machine
		else {
			// decide from the saved policies and remember the result
			for (final MachineMatchingPolicy policy : machinesWithHiddenBackEndLinks) {
				if (policy.matches(machine)) {
					hidingBackEndLinks.setCondition(machine, true);
					return true ;
				}
			}
			notHidingBackEndLinks.setCondition(machine, true);
			return false;
		}
	}

	public void removeClientStubNode(ClientStubNode clientStubNode) {
		removeNode(clientStubNode);
	}
	
	public void updateHiddenBackEndsCount(Machine machine, int hiddenCount) {
		hiddenBackEndsCounts.put(machine, hiddenCount);
	}
	
	public int getHiddenBackEndsCount(Machine machine) {
		// Machines with no recorded count read as 0.
		return hiddenBackEndsCounts.containsKey(machine) ? hiddenBackEndsCounts.get(machine) : 0;
	}

	public boolean setExpandedGroup(ProcessGroup group, boolean expanded) {
		if (expandedGroups.setCondition(group, expanded)) {
			markLayoutDirty();
			return true;
		}
		return false;
	}

	public boolean isGroupExpanded(ProcessGroup group) {
		return expandedGroups.isSet(group);
	}

	public void clearHiddenBackEnds() {
		hiddenBackEndsCounts.clear();
	}

	public boolean isMachineExpanded(Machine machine) {
		return expandedMachines.isSet(machine);
	}

	public boolean setExpandedMachine(Machine machine, boolean expanded) {
		if (expandedMachines.setCondition(machine, expanded)) {
			markLayoutDirty();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Expands every machine that has processes, together with all its groups.
	 */
	public void expandAllMachinesAndGroups(ApplicationPolicy appPolicy) {
		// appPolicy is only asserted non-null; all machines in the graph are expanded, not just
		// visible ones, skipping machines with no processes.
		assert appPolicy != null;
		for (final Machine machine : getModelGraph().getAllMachines()) {
			if (machine.getAllProcesses().isEmpty()) {
				continue;
			}
			setExpandedMachine(machine, true);
			expandAllGroups(machine);
		}
	}

	public boolean expandAllGroups(Machine machine) {
		boolean changed = false;
		for (ProcessGroup group : machine.getGroups()) {
			// The non-short-circuit or makes every group get visited, even after one has changed.
			changed |= setExpandedGroup(group, true);
		}
		return changed;
	}

	/**
	 * Detail rises in two steps: the first call expands the machine, the next expands all its
	 * groups, and a third returns false.
	 */
	public boolean showMoreDetail(Machine machine) {
		if (isMachineExpanded(machine)) {
			return expandAllGroups(machine);
		} else {
			return setExpandedMachine(machine, true);
		}
	}

	/**
	 * Groups collapse first; the machine collapses only on a call where no group changed, so a
	 * fully expanded machine needs two calls.
	 */
	public boolean showLessDetail(Machine machine) {
		boolean changed = false;

		for (ProcessGroup group : machine.getGroups()) {
			changed |= setExpandedGroup(group, false);
		}

		if (!changed) {
			changed = setExpandedMachine(machine, false);
		}

		return changed;
	}

	public boolean showLessDetail() {
		boolean changed = false;
		// Every visible machine is visited even after one changes.
		for (Machine machine : getVisibleMachines()) {
			changed |= showLessDetail(machine);
		}
		return changed;
	}

	public boolean showMinDetail() {
		// Repeats until a pass changes nothing; for a machine with expanded groups, pass one
		// collapses the groups, pass two the machine, and pass three returns false, so the result
		// is true.
		if (showLessDetail()) {
			while (showLessDetail()) {
				;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean showMoreDetail() {
		boolean changed = false;
		// Every visible machine is visited even after one changes.
		for (Machine machine : getVisibleMachines()) {
			changed |= showMoreDetail(machine);
		}
		return changed;
	}

	public boolean showMaxDetail() {
		// Example for a collapsed machine: pass one expands it, pass two expands its groups, pass
		// three changes nothing and ends the loop.
		if (showMoreDetail()) {
			while (showMoreDetail()) {
				;
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isSparkLineVisible () {
		// Spark lines are hidden while trace entries are shown.
		return traceEntries == null;
	}

	/**
	 * A process missing from the Trove map reads as its no-entry value, which is 0 by default.
	 */
	public int getScalar(Process process) {
		if (processScalarMap == null) {
			return 0 ;
		} else {
			return processScalarMap.get(process) ;
		}
	}

	public int getScalar(ProcessGroup pg) {
		if (processGroupScalarMap == null) {
			return 0 ;
		} else {
			return processGroupScalarMap.get(pg) ;
		}
	}

	/**
	 * Tests traceEntries rather than the map; a process missing from the map reads as 0 and so is
	 * not visible.
	 */
	public boolean isScalarVisible(Process process) {
		if (traceEntries == null) {
			return false ;
		} else {
			return (processScalarMap.get(process) != 0) ;
		}
	}

	public boolean isScalarVisible(ProcessGroup pg) {
		if (traceEntries == null) {
			return false ;
		} else {
			return (processGroupScalarMap.get(pg) != 0) ;
		}
	}

	public boolean isBottleneck(Process process) {
		if (traceEntries == null) {
			return false ;
		} else {
			// Delegates to CmtvAnalyses with the trace's root entry and the process scalars.
			boolean isOrNot = CmtvAnalyses.isProcessBottleneck(
					process,
					traceEntries.rootEntry,
					processScalarMap) ;
			return isOrNot ;
		}
	}

	// A group is a bottleneck if any of its processes is one
	public boolean isBottleneck(ProcessGroup pg) {
		if (traceEntries == null) {
			return false ;
		}

		// Stops at the first bottleneck process found.
		for (final Process p : pg.getProcesses()) {
			boolean isOrNot = CmtvAnalyses.isProcessBottleneck(
					p,
					traceEntries.rootEntry,
					processScalarMap) ;

			if (isOrNot) {
				return true ;
			}
		}

		return false ;
	}

	/**
	 * Returns the TObjectIntHashMap which records scalar values of each Process
	 *
	 * @return TObjectIntHashMap of each process scalar
	 */
	public TObjectIntHashMap <Process> getProcessScalarMap () {
		return processScalarMap ;
	}

	/**
	 * Returns the TObjectIntHashMap which records scalar values of each ProcessGroup
	 *
	 * @return TObjectIntHashMap of each ProcessGroup scalar
	 */
	public TObjectIntHashMap <ProcessGroup> getProcessGroupScalarMap () {
		return processGroupScalarMap ;
	}

	public boolean hasProcessesWithScalars() {
		// True only when trace scalars were computed and at least one process has an entry.
		return (processScalarMap != null && processScalarMap.keys().length > 0) ;
	}

	public Set <Process> getBottleneckProcesses () {
		// Computed once, from the processes that have scalar entries; traceEntries is set only in
		// the constructor, so the cached set matches it.
		if (bottlenecks == null) {
			bottlenecks = new HashSet () ;

			if (processScalarMap != null) {
				Iterator processItr = processScalarMap.keySet().iterator() ;
				while (processItr.hasNext()){
					Process p = (Process) processItr.next() ;
					if (isBottleneck(p)) {
						bottlenecks.add(p) ;
					}
				}
			}
		}

		return bottlenecks ;
	}

	/**
	 * Null unless the mapper was built with trace entries.
	 */
	public TObjectIntHashMap <CompositeLink> getLinkNetworkLatencyScalars () {
		return linkNetworkLatencyScalars ;
	}

	public TObjectIntHashMap <CompositeLink> getLinkTrtScalars () {
		return linkTrtScalars ;
	}

	/**
	 * Set when the map needs a new layout
	 */
	private boolean layoutDirty;
	
	/**
	 * Fired on selection changes, full clears and attraction manager updates.
	 */
	private final EventDispatcher mapSelectionListeners = new EventDispatcher();

	/**
	 * A HashSet, so SelectedItem equality decides what counts as a duplicate selection.
	 */
	private final HashSet<SelectedItem> selectedItems = new HashSet<SelectedItem>();

	/**
	 * Independent of the layout and filthy flags; only markPaintDirty sets it.
	 */
	private boolean paintDirty;
	
	/**
	 * Marks that the graph needs to be repainted
	 */
	public void markPaintDirty () {
		paintDirty = true ;
	}

	/**
	 * Clears paint dirty.  The flag is set to false
	 */
	public void clearPaintDirty () {
		paintDirty = false ;
	}

	/**
	 * Set by markPaintDirty, reset by clearPaintDirty
	 */
	public boolean isPaintDirty () {
		return paintDirty ;
	}

}
