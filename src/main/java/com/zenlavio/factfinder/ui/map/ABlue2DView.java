/*
 * Draws the model graph held by a YFilesModelMapper as a laid-out, optionally animated map, and
 * keeps the view position steady across relayouts. Redraw requests mark the mapper dirty and are
 * merged into one deferred Swing-thread run. doRedrawGraph then sizes nodes, rebuilds visual edges
 * between boxes, assigns edge slots per box side, sets same-side port constraints and runs the
 * layouter. Full relayouts happen when the model is filthy or a growing interval has passed, and
 * never while a tooltip shows. The first visible selected node is pinned and keeps its screen
 * offset from the view center. Subclasses supply the node renderers and calculateOverlays.
 */
package com.zenlavio.factfinder.ui.map;

import A.A.H;
import A.A.I;
import A.A.J;
import A.A.M;
import A.A.Y;
import A.A.Z;
import A.C.K;
import A.D.d;
import A.G.G.A.E;
import A.G.G.A.F;
import A.G.G.A.u;
import A.G.G.A.w;
import A.G.G.V;
import A.G.G.o;
import A.G.JA;
import A.G.K_2;
import A.G.Q;
import A.G.i;
import A.I.$A;
import A.I.D;
import A.I.OA;
import A.I.QA;
import A.I.S;
import A.I.aB;
import A.I.dA;

import com.zenlavio.factfinder.model.BoxToBoxEdge;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.policy.MachineIdentityPolicy;
import com.zenlavio.factfinder.ui.map.render.ABlueEdgeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.BlueGraph2DRenderer;
import com.zenlavio.factfinder.ui.map.render.ClientStubNodeRenderer;
import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;
import com.zenlavio.factfinder.ui.map.render.IVisualBox;
import com.zenlavio.factfinder.ui.map.render.MachineNodeRealizer;
import com.zenlavio.factfinder.ui.map.render.MachineRendererUtils;
import com.zenlavio.factfinder.ui.map.render.ProcessOrGroupBox;
import com.zenlavio.factfinder.ui.model.ClientCloud;
import com.zenlavio.factfinder.ui.model.ClientStubNode;
import com.zenlavio.factfinder.ui.model.ModelElementSelectedItem;
import com.zenlavio.factfinder.ui.model.SelectedItem;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.viewstate.PinnedNodeState;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.EventDispatcher;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public abstract class ABlue2DView extends S {

	/**
	 * Shared by every view; postRedraw fires it with the view that just finished a drawing pass.
	 */
	public static final EventDispatcher<ABlue2DView> extraPostRedrawCalls =
		new EventDispatcher<ABlue2DView>();

	/**
	 * Fraction of the visible world height scrolled per wheel notch; a view 800 world units tall
	 * scrolls 100 units per notch.
	 */
	private static final double MOUSE_WHEEL_PORTION = .125;

	/**
	 * Cap, in milliseconds, for relayout_interval; the next constant is added after each full
	 * relayout, so the interval runs 0, 5000, 10000 and so on until it reaches 120000 after 24
	 * full relayouts.
	 */
	private static final int RELAYOUT_INTERVAL_MAX = 120 * 1000;
	private static final int RELAYOUT_INCREMENT = 5 * 1000;

	/**
	 * Animation durations in milliseconds: the short one is used while relayout_interval is below
	 * its cap, the long one once it has reached it.
	 */
	private static final int ANIMATION_LENGTH_LONG = 3000;
	private static final long ANIMATION_LENGTH_SHORT = 500L;

	private static final String OpenHandCursorResource =
		"/com/zenlavio/factfinder/ui/resource/hand_open.gif";
	public static final Cursor OpenHandCursor;
	private static final String ClosedHandCursorResource =
		"/com/zenlavio/factfinder/ui/resource/hand_closed.gif";
	public static final Cursor ClosedHandCursor;
	/**
	 * Static, so it counts redraw passes of all views together; getAndClearRedrawCount reads and
	 * resets it.
	 */
	private static int redrawCount;

	/**
	 * Per visual box, how many edge ends have been placed on its left and right sides in the
	 * current colorAndShapeEdges pass; cleared at the start of each pass.
	 */
	private final Map<IVisualBox, EdgeCounts> processBoxEdgeCounts = new HashMap<IVisualBox, EdgeCounts>();
	/**
	 * Per model edge, its slot index on the client box (leftCount) and on the server box
	 * (rightCount), filled by colorAndShapeEdges and read by getEdgeClientIndex and
	 * getEdgeServerIndex.
	 */
	private final Map<BoxToBoxEdge, EdgeCounts> edgeSourceAndTargetIndices = new HashMap<BoxToBoxEdge, EdgeCounts>();
	private final Map<Y, aB> fakeLabels = new HashMap<Y, aB>();

	private final YFilesModelMapper yFilesModelMapper;

	protected final ABlueEditMode editMode;

	/**
	 * The layouter; initializeLayerer replaces it at construction and before every full relayout,
	 * so each full layout starts from the same settings.
	 */
	private o ihl;
	private V constraintLayerer;
	private V._C constraintFactory;
	private AppMapPortConstraints portConstraints;
	/**
	 * Per-node layout hints registered with the graph under key o.ՙ; resetHintMap swaps in an
	 * empty map before each relayout.
	 */
	private M hintMap;
	/**
	 * Per-node flag set once the node has received a hint in colorAndShapeNodes; it is never
	 * reset, so a node gets that hint only the first time it is seen.
	 */
	private I nodeLayoutStatus;
	private w hintsFactory;

	/**
	 * Set on the first drawing pass; from then on doRedrawGraph no longer depends on the graph's
	 * á() check.
	 */
	protected boolean isInitialized;

	private Date lastRelayoutTime = new Date();

	/**
	 * Created in colorAndShapeEdges, registered with the graph for the layout and disposed in
	 * cleanUpAfterRedraw.
	 */
	private J sourcePortConstraints;

	private J targetPortConstraints;

	/**
	 * True while a deferred redraw is scheduled but has not yet run, so many requests in one event
	 * cycle produce a single invokeLater.
	 */
	private boolean alreadyRedrawing = false;

	/**
	 * View point captured at the start of each drawing pass so arrangeUnzoomedMap can return to
	 * it.
	 */
	private Point2D previousViewPoint = null;
	/**
	 * Offset from the view center to the pinned node, in screen units (world offset times zoom).
	 */
	private Point2D pinnedNodeFromCenter;
	private Y pinnedNode;

	protected ABlueNodeRenderer machineNodeRenderer;

	protected ABlueNodeRenderer sharedIpRenderer;

	protected ABlueNodeRenderer clientCloudNodeRenderer;

	private ABlueNodeRenderer clientStubNodeRenderer;

	protected int zoomLevel;

	/**
	 * Milliseconds that must pass between full relayouts; starting at 0 means the first check
	 * relayouts once any time at all has passed.
	 */
	private int relayout_interval = 0;

	/**
	 * If set to true, clients should not permit scrolling the map.
	 */
	protected boolean fitMapToWindow;

	/**
	 * Blocks re-entry into doRedrawGraph; set at the start of a pass and cleared by postRedraw.
	 */
	private boolean currentlyDrawing = false;

	/**
	 * Registers the edit mode, hides both scrollbars, picks the wheel behavior from configuration,
	 * builds the layouter and hint map, styles the default edge realizer and ties fractional font
	 * metrics to the zoom.
	 */
	public ABlue2DView( YFilesModelMapper yFilesModelMapper, ABlueEditMode editMode ) {
		super( yFilesModelMapper.getYFilesGraph() );
		setGraph2DRenderer( new BlueGraph2DRenderer() );
		this.yFilesModelMapper = yFilesModelMapper;
		this.editMode = editMode;
		clientStubNodeRenderer = new ClientStubNodeRenderer();
		QA graph = yFilesModelMapper.getYFilesGraph();
		addViewMode( editMode );

		setScrollBarPolicy(
			ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
		);
		// The value "zoom", in any case, makes the wheel change the detail level; any other value,
		// including the default, scrolls.
		String mouseAction =
			Globals.getConfigString( "zenlavio.factfinder.ui.mouseWheelAction", "scroll" );
		if ( mouseAction.equalsIgnoreCase( "zoom" ) ) {
			addMouseWheelListener( new MouseWheelListener() {
				public void mouseWheelMoved( MouseWheelEvent event ) {
					int notches = event.getWheelRotation();
					boolean changed;
					// A positive rotation shows less detail; zero or a negative rotation calls
					// showMoreDetail.
					if ( notches > 0 ) {
						changed = yFilesModelMapper.showLessDetail();
					} else {
						changed = yFilesModelMapper.showMoreDetail();
					}
					// A relayout is requested only when the mapper reports that the detail level
					// actually changed.
					if ( changed ) {
						relayoutGraphLater();
					}
				}
			} );
		} else {
			// default to scrolling
			addMouseWheelListener( new MouseWheelListener() {
				public void mouseWheelMoved( MouseWheelEvent event ) {
					// When the map is fitted to the window, wheel scrolling is ignored entirely.
					if ( !fitMapToWindow ) {
						int count = event.getWheelRotation();
						double dist = getWorldHeight() * MOUSE_WHEEL_PORTION;
						Point2D point = getCenter();
						// Moves the center by notches times one eighth of the visible world
						// height; with a height of 800 and 2 notches the center moves 200 units.
						setCenter( point.getX(), point.getY() + count * dist );
						ABlue2DView.this.repaint();
					}
				}

				private double getWorldHeight() {
					int h = ABlue2DView.this.getHeight();
					// Converts the top and bottom pixel rows to world coordinates; the absolute
					// value keeps the result positive whatever the axis direction.
					return Math.abs( toWorldCoordY( 0 ) - toWorldCoordY( h ) );
				}
			} );
		}

		setAntialiasedPainting( true );

		initializeLayerer();
		nodeLayoutStatus = graph.Ü();
		resetHintMap( graph );

		// The graph's default edge realizer must be an ABlueEdgeRealizer, otherwise this cast
		// throws ClassCastException.
		ABlueEdgeRealizer edgeRealizer = (ABlueEdgeRealizer) graph.Ĝ();
		edgeRealizer.setArrow( D.A( "BlueArrow" ) );
		edgeRealizer.setSmoothedBends( true );
		edgeRealizer.setLineColor( ZenlaVioColors.EDGE_CONNECTION_COLOR );

		setPaintDetailThreshold( 0.1 );

		getCanvasComponent().addPropertyChangeListener(
			"Zoom", new PropertyChangeListener() {
				public void propertyChange( PropertyChangeEvent evt ) {
					double newValue = ( (Double) evt.getNewValue() ).doubleValue();
					// Fractional metrics are on for every zoom except exactly 1.0; a zoom of 0.75
					// turns them on, and the same flag is passed to A.I.V.D.
					boolean useFrac = newValue != 1.0d;
					RenderingHints hints = getRenderingHints();
					hints.put(
						RenderingHints.KEY_FRACTIONALMETRICS,
						useFrac
							? RenderingHints.VALUE_FRACTIONALMETRICS_ON
							: RenderingHints.VALUE_FRACTIONALMETRICS_OFF
					);
					setRenderingHints( hints );
					A.I.V.D( useFrac );
				}
			}
		);
	}

	/**
	 * Removes the old hint map from the graph and registers a fresh one, so hints from an earlier
	 * relayout are not carried over; the hintMap field then points to the new map.
	 */
	private void resetHintMap( QA graph ) {
		graph.J( o.ՙ );
		hintMap = d.A();
		graph.A( o.ՙ, hintMap );
	}

	/**
	 * Builds a new layouter with fixed settings, a constraint layerer and its constraint factory,
	 * installs a new AppMapPortConstraints for this view and keeps the layouter's hints factory
	 * for later hint creation.
	 */
	private void initializeLayerer() {
		ihl = new o();
		ihl.ɠ().E( 0.0 );
		ihl.ɠ().B( 0.0 );
		ihl.ɠ().A( 5.0 );
		ihl.ɠ().C( false );
		ihl.ɠ().D( 10.0 );
		ihl.N( (byte) 1 );
		ihl.ə().A( 0.5D );
		ihl.s( 30.0 );

		ihl.E( (byte) 1 );
		ihl.â( true );
		// time limit of 3.5 seconds
		ihl.J( 3500L );
		ihl.P( (byte) 0 );
		ihl.ə().A( (byte) 2 );
		ihl.ß( true );

		( (F) ihl.ɧ() ).A( true );
		ihl.d( false );

		constraintLayerer = new V();
		ihl.F( new u( constraintLayerer ) );

		// create a factory for adding layering constraints to nodes
		constraintFactory = V.B( yFilesModelMapper.getYFilesGraph() );

		// automatically set port constraints for new edges
		portConstraints = new AppMapPortConstraints( this );
		ihl.ɲ().A( portConstraints );

		// remember the hints factory
		hintsFactory = ihl.ɳ();

		( (E) ihl.ɲ().Ǭ() ).C( false );
		( (E) ihl.ɲ().Ǭ() ).B( 10 );

		ihl.ɲ().A(
			"SubgraphLayerSequencer.transpositionEnabled", Boolean.FALSE
		);
		ihl.ɲ().A( "SubgraphLayerSequencer.randomizationRounds", new Integer( 10 ) );
	}

	/**
	 * Returns the number of times we redrew the graph since the last time we were called.
	 */
	public static int getAndClearRedrawCount() {
		int count = redrawCount;
		redrawCount = 0;
		return count;
	}

	public void centerSelectedItem() {
		// Deferred to the Swing thread; only the first selected item that wraps a model element is
		// centered, and nothing happens if there is none.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				Collection<SelectedItem> c = getYFilesModelMapper().getSelected();
				for ( SelectedItem selectedItem : c ) {
					if ( selectedItem instanceof ModelElementSelectedItem ) {
						ModelElement modelElement =
							( (ModelElementSelectedItem) selectedItem ).getModelElement();
						getYFilesModelMapper().center( modelElement, true );
						return;
					}
				}
			}
		} );
	}

	public void relayoutGraphLater() {
		// Both this and repaintGraphLater only set a dirty flag and share the same merged deferred
		// redraw.
		getYFilesModelMapper().markLayoutDirty();
		redrawGraphIfNecessaryLater();
	}

	public void repaintGraphLater() {
		getYFilesModelMapper().markPaintDirty();
		redrawGraphIfNecessaryLater();
	}

	/**
	 * At most one runnable is pending at a time. The flag is cleared as soon as it runs, so
	 * requests made during the redraw schedule a new one, and the dirty flags are checked again
	 * because an earlier pass may already have cleared them.
	 */
	void redrawGraphIfNecessaryLater() {
		// only if not already doing it
		if ( checkAndSetAlreadyRedrawing() ) {
			return;
		}

		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				clearAlreadyRedrawing();
				if ( getYFilesModelMapper().isLayoutDirty() ||
					getYFilesModelMapper().isPaintDirty() ) {
					redrawGraphNow();
				}
			}
		} );
	}

	protected void clearAlreadyRedrawing() {
		alreadyRedrawing = false;
	}

	private boolean checkAndSetAlreadyRedrawing() {
		// The flag is neither synchronized nor volatile, so the check-and-set relies on running on
		// the Swing thread.
		BlueSwingUtilities.checkSwingThread();
		if ( alreadyRedrawing ) {
			return true;
		} else {
			alreadyRedrawing = true;
			return false;
		}
	}

	public void redrawGraphNow() {
		// When the view is not showing nothing runs, and the dirty flags stay set for the next
		// pass.
		if ( !isOKToRedraw() ) {
			return;
		}
		redrawGraphNow_SkipTabShowingCheck();
	}

	protected boolean isOKToRedraw()
	{
	    return isShowing();
	}

	private int myRedrawCount = 0;

	static {
		// Loads both cursor images from classpath resources, with the hotspot at (8, 8).
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		OpenHandCursor = toolkit.createCustomCursor(
			toolkit.getImage( ABlue2DView.class.getResource( OpenHandCursorResource ) ),
			new Point( 8, 8 ), "openHandCursor" );
		ClosedHandCursor = toolkit.createCustomCursor(
			toolkit.getImage( ABlue2DView.class.getResource( ClosedHandCursorResource ) ),
			new Point( 8, 8 ), "closedHandCursor" );
	}

	/**
	 * Redraw the graph, avoiding the isShowing() check. Only call this if you are certain
	 * that the map is being displayed.
	 */
	public void redrawGraphNow_SkipTabShowingCheck() {
		// Counted even when doRedrawGraph then skips the drawing because a pass is already
		// running.
		redrawCount++;
		myRedrawCount++;
		doRedrawGraph();
	}

	protected void doRedrawGraph() {
		// Skips the drawing work while a pass is in progress; before the first pass it proceeds
		// only when the graph's á() check is false.
		if ( !currentlyDrawing && ( !getYFilesGraph().á() || isInitialized ) ) {
			currentlyDrawing = true;
			isInitialized = true;
			// remember view point here to scroll to it after layout got changed ...
			previousViewPoint = getViewPoint2D();
			// The layout work runs only when the layout is dirty or the model is filthy; a
			// paint-only request just ends the pass and calls the graph's ġ().
			if ( yFilesModelMapper.isLayoutDirty() || yFilesModelMapper.isFilthy() ) {
				doRelayoutGraph();
			}
			postRedraw();
			yFilesModelMapper.getYFilesGraph().ġ();
		}
		// Only clear the dirty flags once the view actually has a size.
		boolean dataFlowMapIsShowing = getWidth() != 0 && getHeight() != 0;
		// With a zero width or height the flags stay set, so the next pass with a real size does
		// the layout again.
		if ( dataFlowMapIsShowing ) {
			yFilesModelMapper.clearLayoutDirty();
			yFilesModelMapper.clearFilthy();
			yFilesModelMapper.clearPaintDirty();
		}
	}

	/**
	 * The order matters: nodes and their process boxes are built before visual edges, which read
	 * those boxes; attractions come after the edges, slot counts after that, and the pinned node
	 * is measured before the layout moves anything.
	 */
	private void doRelayoutGraph() {
		Date now = new Date();
		boolean shouldRelayout = shouldRelayout( now );

		// Each relayout starts with an empty hint map; a full relayout refills it for every node,
		// otherwise only nodes seen for the first time get hints in colorAndShapeNodes.
		resetHintMap( getYFilesGraph() );
		fakeLabels.clear();

		try {
			colorAndShapeNodes();
			createVisualEdges();
			yFilesModelMapper.getAttractionManager().findAttractions();
			colorAndShapeEdges();
			calculatePinnedNode();

			// A full relayout rebuilds the layouter, switches P to 1, adds hints for all nodes and
			// records the time.
			if ( shouldRelayout ) {
				// only do a full relayout every once in a while
				initializeLayerer();
				ihl.P( (byte) 1 );

				// add layout hints for all nodes of the current graph
				A.A.E nodes = getYFilesGraph().Ø();
				while ( nodes.C() ) {
					hintMap.A(
						nodes.I(), hintsFactory.B( nodes.I() )
					);
					nodes.B();
				}

				lastRelayoutTime = now;
				// After three full relayouts the interval is 15000 ms; it stops growing once it
				// reaches 120000.
				if ( relayout_interval < RELAYOUT_INTERVAL_MAX ) {
					relayout_interval += RELAYOUT_INCREMENT;
				}
			} else {
				ihl.P( (byte) 0 );
			}

			// Only full relayouts on a model that is not filthy are animated; otherwise the layout
			// is applied directly without animation.
			if ( shouldRelayout && !yFilesModelMapper.isFilthy() ) {
				// The layout result is computed into a separate object that the animation
				// operation then uses as its end state.
				Q laidOutGraph =
					new JA( ihl ).ĕ(
						getYFilesGraph()
					);
				final K animationPlayer =
					new K( false );
				animationPlayer.A( this );
				animationPlayer.A( new A.C.I() {
					public void animationPerformed( A.C.J ce ) {
						// postRedraw runs again only for player event code 4.
						switch ( ce.A() ) {
						case 4:
							ABlue2DView.this.postRedraw();
							break;
						}
					}
				} );

				final OA animationOperation =
					new OA( this, laidOutGraph ) {
						public void calcFrame( double v ) {
							try {
								super.calcFrame( v );
							} catch ( Exception e ) {
								Globals.Log.warn( "Animation interrupted: " + e );
								// The model has been modified, so the end state is invalid now.
								// Abort this animation and set up a new one for the new end state.
								animationPlayer.D();
								// Our model changed under us, so the current end state is stale - remember this.
								yFilesModelMapper.markFilthy();
								// The next pass sees the filthy flag, so it lays out again without
								// animation.
								redrawGraphIfNecessaryLater();
							}
						}
					};
				animationOperation.setKeepZoomFactor( true );
				// The first 24 full relayouts animate for 500 ms, later ones for 3000 ms.
				if ( relayout_interval < RELAYOUT_INTERVAL_MAX ) {
					animationOperation.setPreferredDuration( ANIMATION_LENGTH_SHORT );
				} else {
					animationOperation.setPreferredDuration( ANIMATION_LENGTH_LONG );
				}
				animationPlayer.C( animationOperation );
			} else {
				// layout graph without animation
				new JA( ihl ).B( getYFilesGraph() );
			}
		} finally {
			// Runs even when a step above throws, so the edge maps are always handed to
			// cleanUpAfterRedraw.
			cleanUpAfterRedraw();
		}
	}

	/**
	 * Rebuilds all visual edges from scratch. Each node chooses the box its outgoing links start
	 * from: the node realizer for shared-IP machines, collapsed machines, client clouds and client
	 * stubs, and each anchored process or group box for expanded machines. A missing model node is
	 * only logged; an unknown node type throws IllegalStateException.
	 */
	private void createVisualEdges() {
		yFilesModelMapper.removeAllVisualEdges();

		A.A.E nodes = getYFilesGraph().Ø();
		while ( nodes.C() ) {
			Y node = nodes.I();
			ModelNode modelNode = yFilesModelMapper.getModelNode( node );
			ABlueNodeRealizer realizer = yFilesModelMapper.getModelNodeRealizer( node );

			if ( modelNode == null ) {
				Globals.Log.warn( "Failed to find modelNode in createVisualEdges()" );
			} else if ( modelNode instanceof SharedIpMachine ) {
				// Shared-IP machines have no process boxes, so the edges start at the node itself
				SharedIpMachine sim = (SharedIpMachine) modelNode;
				for ( CompositeLink link : sim.getOutCompositeLinks() ) {
					checkAndCreateVisibleEdge( realizer, link );
				}
			} else if ( modelNode instanceof Machine ) {
				Machine modelMachine = (Machine) modelNode;
				if ( !yFilesModelMapper.isMachineExpanded( modelMachine ) ) {
					// Collapsed machines start their edges at the machine node
					for ( CompositeLink link : modelMachine.getOutCompositeLinks() ) {
						checkAndCreateVisibleEdge( realizer, link );
					}
				} else {
					MachineNodeRealizer mnr = (MachineNodeRealizer) realizer;
					for ( ProcessOrGroupBox pogb : mnr.getProcessOrGroupBoxes() ) {
						// Boxes missing either anchor get no outgoing edges.
						if ( !pogb.hasAnchor() || !pogb.hasRightAnchor() ) {
							continue;
						}
						ModelElement ele = pogb.getProcessOrGroup();
						if ( ele instanceof Process ) {
							// individual process client
							Process proc = (Process) ele;
							for ( CompositeLink link : proc.getOutCompositeLinks() ) {
								checkAndCreateVisibleEdge( pogb, link );
							}
						} else if ( ele instanceof ProcessGroup ) {
							// client process group
							ProcessGroup pg = (ProcessGroup) ele;
							for ( Process proc : pg.getProcesses() ) {
								for ( CompositeLink link : proc.getOutCompositeLinks() ) {
									checkAndCreateVisibleEdge( pogb, link );
								}
							}
						} else {
							throw new IllegalStateException(
								"Expected Process or ProcessGroup, but encountered: "
									+ modelNode.getClass().getSimpleName()
							);
						}
					}
				}
			} else if ( modelNode instanceof ClientCloud ) {
				ClientCloud clientCloud = (ClientCloud) modelNode;
				// Clouds and stubs use all their composite links, not just outgoing ones.
				for ( CompositeLink link : clientCloud.getCompositeLinks() ) {
					checkAndCreateVisibleEdge( realizer, link );
				}
			} else if ( modelNode instanceof ClientStubNode ) {
				ClientStubNode clientStubNode = (ClientStubNode) modelNode;
				for ( CompositeLink link : clientStubNode.getCompositeLinks() ) {
					checkAndCreateVisibleEdge( realizer, link );
				}
			} else {
				throw new IllegalStateException(
					"Unexpected ModelNode subtype: " + modelNode.getClass().getSimpleName()
				);
			}

			nodes.B();
		}
	}

	/**
	 * Drops links not marked as potentially visual, and self links unless the user shows them and
	 * the server machine is expanded. A missing server node or realizer is logged and the link is
	 * skipped.
	 */
	private void checkAndCreateVisibleEdge( IVisualBox box, CompositeLink link ) {
		if ( !yFilesModelMapper.isLinkMarkedAsPotentiallyVisual( link ) ) {
			return;
		}
		Machine serverMachine = link.getServerMachine();
		if ( link.isSelfLink() ) {
			if ( !yFilesModelMapper.areSelfLinksShownByUser( serverMachine ) ||
				!yFilesModelMapper.isMachineExpanded( serverMachine ) ) {
				return;
			}
		}
		Y serverNode = yFilesModelMapper.getNode( serverMachine );
		if ( serverNode == null ) {
			Globals.Log.warn( "BoxToBoxEdge with null server node: " + link );
			return;
		}
		ABlueNodeRealizer serverNodeRealizer = yFilesModelMapper.getModelNodeRealizer( serverNode );
		if ( serverNodeRealizer == null ) {
			Globals.Log.warn( "BoxToBoxEdge with null server node realizer: " + link );
			return;
		}
		// The whole server node is the target unless the server machine is expanded and has
		// visible process boxes.
		IVisualBox serverBox = serverNodeRealizer;
		if ( yFilesModelMapper.isMachineExpanded( serverMachine ) &&
			serverNodeRealizer instanceof MachineNodeRealizer ) {
			// Server machine is expanded, so use the box of the accepting process as the server box.
			MachineNodeRealizer machineRealizer = (MachineNodeRealizer) serverNodeRealizer;
			if ( machineRealizer.getVisualProcessBoxCount() > 0 ) {
				// The port's effective process is preferred; when it is outside the current app
				// contents, an accepting process that is inside them is used instead.
				Process acceptingProcess = link.getBoundPort().getEffectiveProcess();
				if ( !getYFilesModelMapper().getAppContents().contains( acceptingProcess ) ) {
					// pick one that is in the current app contents
					acceptingProcess = getAppContentsServerProcess( link );
				}
				serverBox = machineRealizer.getProcessOrGroupBox( acceptingProcess );
			}
		}
		yFilesModelMapper.createVisualEdge( box, serverBox, link );
	}

	/**
	 * Collects the port's accepting processes that are in the current app contents; returns null
	 * when none are, otherwise lets the bound port pick the best of them.
	 */
	private Process getAppContentsServerProcess( CompositeLink link ) {
		Set<Process> appContentsServers = new HashSet<Process>();
		Collection<Process> potentialServers = link.getBoundPort().getAcceptingProcesses();
		for ( Process proc : potentialServers ) {
			// only consider processes that are part of the app contents
			if ( getYFilesModelMapper().getAppContents().contains( proc ) ) {
				appContentsServers.add( proc );
			}
		}
		if ( appContentsServers.isEmpty() ) {
			return null;
		} else {
			return link.getBoundPort().getBestEffectiveProcess( appContentsServers );
		}
	}

	/**
	 * Ends a drawing pass and notifies extraPostRedrawCalls; it also runs when the animation
	 * player reports event 4.
	 */
	protected void postRedraw() {
		currentlyDrawing = false;
		extraPostRedrawCalls.eventHappened( this );
	}

	/**
	 * Priority: return to the pinned node's offset, otherwise to the previous view point if the
	 * model is not filthy, otherwise center the whole map.
	 */
	protected void arrangeUnzoomedMap() {
		if ( pinnedNodeFromCenter != null ) {
			moveToPinnedNode( pinnedNodeFromCenter, pinnedNode );
		} else if ( previousViewPoint != null && !getYFilesModelMapper().isFilthy() ) {
			setViewPoint2D( previousViewPoint.getX(), previousViewPoint.getY() );
		} else {
			centerMap();
		}
	}

	protected QA getYFilesGraph() {
		return yFilesModelMapper.getYFilesGraph();
	}

	/**
	 * Turns the screen-space offset back into world units and adds the node's position. For offset
	 * (100, -50) at zoom 2 with the node at (300, 400), the new center is (350, 375).
	 */
	protected void moveToPinnedNode( Point2D pinnedFromCenter, Y pinnedNode ) {
		A.J.M pinned = yFilesModelMapper.getYFilesGraph().P( pinnedNode );
		Point2D newPinnedPos = new Point2D.Double(
			pinnedFromCenter.getX() / getZoom() + pinned.A(), pinnedFromCenter.getY() / getZoom() + pinned.B()
		);
		// keep the current zoom
		focusView( getZoom(), newPinnedPos, false );
	}

	/**
	 * With interval 10000 and the last full relayout 12 s ago this returns true, unless a tooltip
	 * is showing, which always defers it.
	 */
	private boolean shouldRelayout( Date now ) {
		// if the model changed then definitely relayout
		return ( yFilesModelMapper.isFilthy() ||
			now.getTime() - lastRelayoutTime.getTime() > relayout_interval ) &&
			!isToolTipVisible();
	}

	/**
	 * Disposes the two edge maps from colorAndShapeEdges; any exception, such as when an earlier
	 * step threw before the maps were created, is only logged.
	 */
	private void cleanUpAfterRedraw() {
		// dispose the edge maps we used
		try {
			getYFilesGraph().A( sourcePortConstraints );
			getYFilesGraph().A( targetPortConstraints );
		} catch ( Exception e ) {
			Globals.Log.warn( "Received error disposing of edge maps: " + e.getMessage() );
		}
	}

	/**
	 * For each node: add a hint the first time it is seen, collect realizer data, build process or
	 * group boxes and a constraint for machines, a different constraint for client clouds, and
	 * finally size it. Every node is expected to have a realizer.
	 */
	private void colorAndShapeNodes() {
		A.A.E nodes = getYFilesGraph().Ø();
		while ( nodes.C() ) {
			Y node = nodes.I();

			if ( !nodeLayoutStatus.B( node ) ) {
				// and add them to the hintMap
				hintMap.A( node, hintsFactory.B( node ) );
				nodeLayoutStatus.A( node, true );
			}

			// Get the data from the model that we need for formatting.
			ABlueNodeRealizer realizer = yFilesModelMapper.getModelNodeRealizer( node );
			realizer.collectRealizerData( node );

			ModelNode modelNode = yFilesModelMapper.getModelNode( node );
			if ( modelNode instanceof SharedIpMachine ) {
				// Shared IP machines need no process boxes or constraints
			} else if ( modelNode instanceof Machine ) {
				Machine modelMachine = (Machine) modelNode;
				MachineNodeRealizer machineRealizer = (MachineNodeRealizer) realizer;

				MachineRendererUtils.createProcessOrGroupBoxes(
					machineRealizer, modelMachine, yFilesModelMapper, true
				);

				constraintFactory.B( node );

			} else if ( modelNode instanceof ClientCloud ) {
				constraintFactory.A( node );
			}

			// size the node from its renderer
			ABlueNodeRenderer renderer = yFilesModelMapper.getNodeRenderer( node, ABlue2DView.this );
			// Sizing comes after the boxes are built because the height is computed from the
			// realizer.
			realizer.setSize( renderer.getNodeWidth(), renderer.getNodeHeight( realizer ) );
			nodes.B();
		}
	}

	/**
	 * Used two ways: per box, the number of edge ends on each side; per edge, its slot index on
	 * the client box (leftCount) and on the server box (rightCount).
	 */
	private static class EdgeCounts {
		public int leftCount = 0;
		public int rightCount = 0;

		public void incrementLeftCount() {
			this.leftCount++;
		}

		public void incrementRightCount() {
			this.rightCount++;
		}
	}

	/**
	 * Assigns slots in graph edge order. An ordinary edge takes the next right slot on its client
	 * box and the next left slot on its server box. With two such edges leaving one box, they get
	 * client indices 0 and 1 and the box's rightCount ends at 2.
	 */
	private void colorAndShapeEdges() {
		sourcePortConstraints = getYFilesGraph().ì();
		targetPortConstraints = getYFilesGraph().ì();

		// Clear previously gathered edge info.
		processBoxEdgeCounts.clear();
		edgeSourceAndTargetIndices.clear();

		Z edges = getYFilesGraph().Ï();
		while ( edges.C() ) {
			H edge = edges.K();
			ABlueEdgeRealizer linkEdgeRealizer = yFilesModelMapper.getLinkEdgeRealizer( edge );
			BoxToBoxEdge modelEdge = yFilesModelMapper.getBoxToBoxEdge( edge );
			IVisualBox clientBox = yFilesModelMapper.getClientBox( edge );
			IVisualBox serverBox = yFilesModelMapper.getServerBox( edge );
			// Edges without both boxes get no slots, but their snapshot is still taken below.
			if ( clientBox != null && serverBox != null ) {
				EdgeCounts edgeCounts = edgeSourceAndTargetIndices.get( modelEdge );
				if ( edgeCounts == null ) {
					edgeSourceAndTargetIndices.put( modelEdge, new EdgeCounts() );
					edgeCounts = edgeSourceAndTargetIndices.get( modelEdge );
				}
				EdgeCounts clientBoxEdgeCounts = processBoxEdgeCounts.get( clientBox );
				if ( clientBoxEdgeCounts == null ) {
					processBoxEdgeCounts.put( clientBox, new EdgeCounts() );
					clientBoxEdgeCounts = processBoxEdgeCounts.get( clientBox );
				}
				EdgeCounts serverBoxEdgeCounts = processBoxEdgeCounts.get( serverBox );
				if ( serverBoxEdgeCounts == null ) {
					processBoxEdgeCounts.put( serverBox, new EdgeCounts() );
					serverBoxEdgeCounts = processBoxEdgeCounts.get( serverBox );
				}
				// Edges for which Y() holds put both ends on the same side, chosen by
				// selfLoopsOnRight. When client and server are the same box with rightCount 0, the
				// edge gets indices 0 and 1 and the count ends at 2, because the client count is
				// incremented before the server count is read.
				if ( edge.Y() ) {
					if ( selfLoopsOnRight( clientBox.getModelNode() ) ) {
						edgeCounts.leftCount = clientBoxEdgeCounts.rightCount;
						clientBoxEdgeCounts.incrementRightCount();
						edgeCounts.rightCount = serverBoxEdgeCounts.rightCount;
						serverBoxEdgeCounts.incrementRightCount();
					} else {
						edgeCounts.leftCount = clientBoxEdgeCounts.leftCount;
						clientBoxEdgeCounts.incrementLeftCount();
						edgeCounts.rightCount = serverBoxEdgeCounts.leftCount;
						serverBoxEdgeCounts.incrementLeftCount();
					}
				} else {
					edgeCounts.leftCount = clientBoxEdgeCounts.rightCount;
					clientBoxEdgeCounts.incrementRightCount();
					edgeCounts.rightCount = serverBoxEdgeCounts.leftCount;
					serverBoxEdgeCounts.incrementLeftCount();
				}
			}

			// Gather information to format differences between now and the previous snapshot
			linkEdgeRealizer.takeBoxToBoxEdgeSnapshot( modelEdge );

			edges.B();
		}

		// A second pass gives Y() edges the same port constraint at both ends, tells their
		// realizer the side, and moves their end points to where AppMapPortConstraints places them
		// for that side.
		Z constraintEdges = getYFilesGraph().Ï();
		while ( constraintEdges.C() ) {
			H edge = constraintEdges.K();
			BoxToBoxEdge modelEdge = yFilesModelMapper.getBoxToBoxEdge( edge );
			if ( edge.Y() ) {
				AppMapPortConstraints.Side side;
				if ( selfLoopsOnRight( modelEdge.getClientMachine() ) ) {
					sourcePortConstraints.A( edge, i.B( (byte) 4, true ) );
					targetPortConstraints.A( edge, i.B( (byte) 4, true ) );
					side = AppMapPortConstraints.Side.RIGHT;
				} else {
					sourcePortConstraints.A( edge, i.B( (byte) 8, true ) );
					targetPortConstraints.A( edge, i.B( (byte) 8, true ) );
					side = AppMapPortConstraints.Side.LEFT;
				}
				yFilesModelMapper.getLinkEdgeRealizer( edge ).setSide( side );
				A.J.M oldSource = portConstraints.getPointSource( edge, getYFilesGraph(), false, side );
				getYFilesGraph().A( edge, oldSource );
				A.J.M oldTarget = portConstraints.getPointTarget( edge, getYFilesGraph(), false, side );
				getYFilesGraph().C( edge, oldTarget );
			}
			constraintEdges.B();
		}

		// Runs after all slot counts are complete, so subclasses can read them.
		calculateOverlays();

		// register these edge maps at the graph for the layout
		getYFilesGraph().A( K_2.ү, sourcePortConstraints );
		getYFilesGraph().A( K_2.Ұ, targetPortConstraints );
	}

	protected abstract void calculateOverlays();

	protected void setEdgeThickness( H edge, float width ) {
		// Builds a new line type that copies every stroke attribute of the old one and replaces
		// only the width.
		ABlueEdgeRealizer r = (ABlueEdgeRealizer) getYFilesGraph().X( edge );

		dA oldType = r.getLineType();
		dA newType = dA.A(
			width, oldType.getEndCap(), oldType.getLineJoin(), oldType.getMiterLimit(),
			oldType.getDashArray(), oldType.getDashPhase()
		);
		r.setLineType( newType );
	}

	public void resetRedrawTimer() {
		lastRelayoutTime = new Date();
	}

	/**
	 * Reads the private tipShowing field of the shared ToolTipManager through reflection; any
	 * failure to read it returns false, so relayouts are not blocked.
	 */
	protected boolean isToolTipVisible() {
		ToolTipManager mgr = ToolTipManager.sharedInstance();
		try {
			Field f = mgr.getClass().getDeclaredField( "tipShowing" );
			f.setAccessible( true );
			boolean tipShowing = f.getBoolean( mgr );
			return tipShowing;
		} catch ( Exception ex ) {
			return false;
		}
	}

	public ModelGraph getModelGraph() {
		return yFilesModelMapper.getModelGraph();
	}

	public boolean isPointVisible( A.J.M point ) {
		Rectangle rect = getVisibleRect();
		// Strict comparisons, so a point exactly on the border counts as not visible; field A is
		// checked against the x range and D against the y range.
		if ( point.A > rect.x && point.A < rect.x + rect.width && point.D > rect.y &&
			point.D < rect.y + rect.height ) {
			return true;
		}
		return false;
	}

	public YFilesModelMapper getYFilesModelMapper() {
		return yFilesModelMapper;
	}

	public JComponent getMachineComponent( $A realizer, boolean pinned ) {
		// The realizer must be an ABlueNodeRealizer; the same holds for the three methods below.
		return machineNodeRenderer.getNodeCellRendererComponent( (ABlueNodeRealizer) realizer, pinned );
	}

	public JComponent getSharedIpLozengeComponent( $A realizer, boolean pinned ) {
		return sharedIpRenderer.getNodeCellRendererComponent( (ABlueNodeRealizer) realizer, pinned );
	}

	public JComponent getClientCloudComponent( $A realizer, boolean pinned ) {
		return clientCloudNodeRenderer.getNodeCellRendererComponent( (ABlueNodeRealizer) realizer, pinned );
	}

	public JComponent getClientStubNodeComponent( $A realizer, boolean pinned ) {
		return clientStubNodeRenderer.getNodeCellRendererComponent( (ABlueNodeRealizer) realizer, pinned );
	}

	public int getItemHeight() {
		// TODO won't be the same for each renderer
		return machineNodeRenderer.getItemHeight();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public PinnedNodeState getPinnedNodeState() {
		// Only a machine can be saved as pinned state, identified by its matching policy together
		// with the screen offset; any other node gives null.
		ModelNode node = getYFilesModelMapper().getModelNode( this.pinnedNode );
		if ( node instanceof Machine ) {
			Machine machine = (Machine) node;
			MachineIdentityPolicy policy = machine.createMachineMatchingPolicy();
			PinnedNodeState state =
				new PinnedNodeState( policy, this.pinnedNodeFromCenter );
			return state;
		} else {
			return null;
		}
	}

	/**
	 * Stores (center minus node position) times zoom. With center (350, 375), node (300, 400) and
	 * zoom 2 the offset is (100, -50). While the model is filthy, the previous offset is kept.
	 */
	public void calculatePinnedNode() {
		pinnedNode = getPinnedNode();
		if ( pinnedNode != null ) {
			if ( !getYFilesModelMapper().isFilthy() ) {
				pinnedNodeFromCenter = null;
				Point2D center = getCenter();
				A.J.M pinnedPos = getYFilesGraph().P( pinnedNode );
				pinnedNodeFromCenter = new Point2D.Double(
					center.getX() - pinnedPos.A(), center.getY() - pinnedPos.B()
				);
				pinnedNodeFromCenter.setLocation(
					pinnedNodeFromCenter.getX() * getZoom(),
					pinnedNodeFromCenter.getY() * getZoom()
				);
			}
		} else {
			pinnedNodeFromCenter = null;
		}
	}

	/**
	 * Restores the pinned node and moves the view to it, if a matching machine is found.
	 * 
	 * @param newPinnedNodeState
	 */
	public void setPinnedNodeState( PinnedNodeState newPinnedNodeState ) {
		// Incomplete state is ignored. Only the first machine matching the policy is used; if it
		// has no graph node, the pinned node is left null and the view does not move.
		if ( newPinnedNodeState == null ||
			newPinnedNodeState.getPinnedNode() == null ||
			newPinnedNodeState.getPinnedNodeFromCenter() == null ) {
			return;
		}
		MachineIdentityPolicy keepInMind = newPinnedNodeState.getPinnedNode();
		// we now have to find the node from the model
		Collection<Machine> machines = getModelGraph().getAllMachines();
		for ( Machine machine : machines ) {
			if ( keepInMind.matches( machine ) ) {
				// if we have a match, focus the view
				pinnedNode = getYFilesModelMapper().getNode( machine );
				if ( pinnedNode == null ) {
					return;
				}
				pinnedNodeFromCenter = newPinnedNodeState.getPinnedNodeFromCenter();
				moveToPinnedNode( pinnedNodeFromCenter, pinnedNode );
				return;
			}
		}
	}

	/**
	 * Returns the first selected node that is visible.
	 */
	protected Y getPinnedNode() {
		// Walks the selected nodes in graph order and returns the first whose position passes
		// isPointVisible, or null if none does.
		Y pinned = null;
		A.A.E selectedNodes = getYFilesGraph().Ģ();
		while ( selectedNodes.C() ) {
			Y node = selectedNodes.I();
			A.J.M nodePos = getYFilesGraph().P( node );
			if ( isPointVisible( nodePos ) ) {
				pinned = selectedNodes.I();
				break; // we found one, break here
			}
			selectedNodes.B();
		}
		return pinned;
	}

	public ABlueEditMode getEditMode() {
		return editMode;
	}

	@Override
	public JToolTip createToolTip() {
		// first, try to show a blue-specific tool tip
		Object tipComponent = editMode.getMostRecentTipComponent();
		if ( tipComponent instanceof IBlueToolTip ) {
			IBlueToolTip bluetip = (IBlueToolTip) tipComponent;
			JToolTip jTooltip = bluetip.getToolTipComponent( this );
			if ( jTooltip != null ) {
				return jTooltip;
			}
		}
		// otherwise, just show the default tool tip
		return super.createToolTip();
	}

	protected void fitContentWithBuffer() {
		// After fitting, any zoom below 0.99 is cut by 10 percent to leave a margin, so 0.8
		// becomes 0.72; zoom values of 0.99 and above are left as they are.
		fitContent();
		if ( getZoom() < 0.99 ) {
			setZoom( 0.9 * getZoom() );
		}
	}

	private boolean selfLoopsOnRight( ModelNode clientMachine ) {
		// Returns true only when O() is strictly greater than C() for the node; a tie keeps loops
		// on the left. The machine must have a graph node.
		int numberLeft = yFilesModelMapper.getNode( clientMachine ).O();
		int numberRight = yFilesModelMapper.getNode( clientMachine ).C();
		return numberLeft > numberRight;
	}

	public int getEdgeClientIndex( BoxToBoxEdge blueBoxEdge ) {
		// Unknown edges give 0, which is also a real first index; the three getters below behave
		// the same way.
		EdgeCounts edgeCounts = edgeSourceAndTargetIndices.get( blueBoxEdge );
		if ( edgeCounts == null ) {
			return 0;
		}
		return edgeCounts.leftCount;
	}

	public int getEdgeServerIndex( BoxToBoxEdge edge ) {
		EdgeCounts edgeCounts = edgeSourceAndTargetIndices.get( edge );
		if ( edgeCounts == null ) {
			return 0;
		}
		return edgeCounts.rightCount;
	}

	public int getBoxRightEdgeCount( ProcessOrGroupBox box ) {
		EdgeCounts edgeCounts = processBoxEdgeCounts.get( box );
		if ( edgeCounts == null ) {
			return 0;
		}
		return edgeCounts.rightCount;
	}

	public int getBoxLeftEdgeCount( ProcessOrGroupBox box ) {
		EdgeCounts edgeCounts = processBoxEdgeCounts.get( box );
		if ( edgeCounts == null ) {
			return 0;
		}
		return edgeCounts.leftCount;
	}

	public ABlueNodeRenderer getMachineNodeRenderer() {
		return machineNodeRenderer;
	}

	public void setFitMapToWindow( boolean set ) {
		this.fitMapToWindow = set;
	}

	public void centerMap() {
		// center the map (with a 'buffer zone')
		fitContentWithBuffer();
		// The zoom chosen by the fit is then replaced by 1, so only the position from fitContent
		// is kept.
		setZoom( 1 );
	}

	@Override
	public Insets getInsets() {
		return new Insets( 0, 0, 0, 0 );
	}

	public boolean isFitMapToWindow() {
		return fitMapToWindow;
	}

	public ABlueNodeRenderer getClientCloudNodeRenderer() {
		return clientCloudNodeRenderer;
	}

	public ABlueNodeRenderer getSharedIpNodeRenderer() {
		return sharedIpRenderer;
	}

	public ABlueNodeRenderer getClientStubNodeRenderer() {
		return clientStubNodeRenderer;
	}

	/**
	 * Dragging is allowed exactly when the map is not fitted to the window.
	 */
	public boolean allowMapDragging() {
		return !isFitMapToWindow();
	}
}
