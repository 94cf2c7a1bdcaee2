/*
 * Hosts a map view inside a white Swing panel, sets up its background and border in the
 * constructor, and forwards redraw, zoom, highlight and centring requests to the view and the
 * model mapper. The constructor calls the abstract buildYFilesModelMapper, getMapBackground and
 * createView. It then takes the background from trial status or configuration, installs a resize
 * listener and, for live graphs, subscribes to dirty-model events. The mapper is attached in
 * addNotify and detached in removeNotify, so it follows the panel in and out of a displayable
 * hierarchy.
 */
package com.zenlavio.factfinder.ui.map;

import A.I.mB;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.TabWithAppMap;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.ConsoleUiClientModelSubscription;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class ABlueAppMap extends JPanel {

	/*****************************************************************************
	 * init
	 ****************************************************************************/

	private final ABlue2DView view;
	private final ModelGraph modelGraph;
	private final TabWithAppMap holder;
	private final YFilesModelMapper yFilesModelMapper;
	/**
	 * Holds the listener registered on the live subscription, or null when there is no live
	 * subscription or the graph is not live.
	 */
	private final BlueEventListener dirtyModelGraphListener;
	/**
	 * Last size seen by the resize listener; it is null until the first resize event, which
	 * therefore always counts as a change.
	 */
	protected Dimension sizePrev;

	public ABlueAppMap(final TabWithAppMap holder, final ModelGraph modelGraph, final String configKey, final String configKeyModeSuffix, final Object obj) {
		this.holder = holder;
		this.modelGraph = modelGraph;
		// Built before the view because createView runs next; both hooks run inside this
		// constructor before any subclass field initialisers, so implementations must not rely on
		// subclass fields.
		yFilesModelMapper = buildYFilesModelMapper(obj);

		setBackground(Color.WHITE);

		view = createView();
		// bgr is given the map background colour first; the branches below may add an image and a
		// mode code before it is passed to setBackgroundRenderer.
		final mB bgr = new mB(view);
		final Color mapBackground = getMapBackground();
		bgr.A(mapBackground);

		final boolean isTrial = ConsoleMain.isExpressEditionTrial();

		// Get the background from config key, only if its not an express edition trial.
		if (isTrial) {
			// The trial image comes from the classpath with code 5, and no configuration key is
			// read in this branch.
			bgr.A(new ImageIcon(ABlueAppMap.class.getResource("/com/zenlavio/factfinder/ui/resource/trial_license_watermark.png")).getImage());
			bgr.A((byte) 5);
		}
		else {
			// If there is a config value under configKey, use it, else use the value of
			// zenlavio.factfinder.ui.map.background

			String imgLoc = null;
			if (configKey != null) {
				imgLoc = Globals.getConfigString(configKey, null);
			}
			if (imgLoc == null) {
				imgLoc = Globals.getConfigString("zenlavio.factfinder.ui.map.background", null);
			}

			if (imgLoc != null) {
				// There is a background specified.
				String mode = null;
				// configKeyModeSuffix is used as a complete config key, not appended to configKey;
				// when it is null or has no value, the global backgroundmode key applies and
				// defaults to "default".
				if (configKeyModeSuffix != null) {
					mode = Globals.getConfigString(configKeyModeSuffix, null);
				}
				if (mode == null) {
					mode = Globals.getConfigString("zenlavio.factfinder.ui.map.backgroundmode", "default");
				}

				try {

					bgr.A(new ImageIcon(new URL(imgLoc)).getImage());
					// Code 4 is set first and stays for any mode other than the four matched
					// below, so "default" or an unknown value such as "fill" keeps 4; matching is
					// case-sensitive, so "Tile" also keeps 4.
					bgr.A((byte) 4);
					if (mode.equals("center")) {
						bgr.A((byte) 3);
					}
					else if (mode.equals("tile")) {
						bgr.A((byte) 1);
					}
					else if (mode.equals("dynamic")) {
						bgr.A((byte) 5);
					}
					else if (mode.equals("stretch")) {
						bgr.A((byte) 0);
					}
				}
				catch (final MalformedURLException e) {
					// Only a malformed URL string reaches this catch; the image call is then never
					// made and bgr keeps just the colour.
					Globals.Log.warn("Unable to load map background image from: " + imgLoc);
				}
			}
		}
		view.setBackgroundRenderer(bgr);

		// The 5-pixel matte border has the same colour as the map background, so the margin around
		// the graph matches it.
		view.setBorder(BorderFactory.createMatteBorder(5, 5, 5, 5, mapBackground));

		// We create our own component listener so we can keep track of when the panel size is changed.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent event) {
				final Dimension size = event.getComponent().getSize();
				// The view is repainted only when the size really differs from the last one and
				// fit-to-window is on, while sizePrev is updated on every event.
				if (!size.equals(sizePrev)) {
					if (isFitMapToWindow()) {
						// Update view
						view.repaintGraphLater();
					}
				}
				sizePrev = size;
			}
		});

		final ConsoleUiClientModelSubscription clientModelSubscription = ConsoleMain.getLiveSubscription();
		if ((clientModelSubscription != null) && this.modelGraph.isLive()) {
			dirtyModelGraphListener = new BlueEventListener() {
				@Override
				public void eventHappened(final Object o) {
					// Each dirty-model event asks the view to redraw later, and only if necessary.
					view.redrawGraphIfNecessaryLater();
				}
			};
			clientModelSubscription.addDirtyModelGraphListener(dirtyModelGraphListener);
		}
		else {
			dirtyModelGraphListener = null;
		}

	}

	public abstract String getTitle();

	public abstract String getAppPolicyOrAppCenterTitle();

	public abstract String getFormattedNames();

	protected abstract Color getMapBackground();

	/**
	 * Called from the constructor with obj, before the view exists.
	 */
	protected abstract YFilesModelMapper buildYFilesModelMapper(final Object obj);

	/**
	 * Called from the constructor after the mapper is built; every forwarding method here uses the
	 * returned view.
	 */
	protected abstract ABlue2DView createView();

	/*****************************************************************************
	 * tabs
	 ****************************************************************************/

	public TabWithAppMap getHolder() {
		return holder;
	}

	/*****************************************************************************
	 * setup
	 ****************************************************************************/

	public ABlue2DView getView() {
		return view;
	}

	/**
	 * addNotify is final and calls this before super.addNotify(), so an override should call super
	 * to keep the mapper attached.
	 */
	public void doAddNotify() {
		yFilesModelMapper.attachToModelGraph();
	}

	public void doRemoveNotify() {
		yFilesModelMapper.detachFromModelGraph();
	}

	@Override
	public final void addNotify() {
		doAddNotify();
		super.addNotify();
	}

	@Override
	public final void removeNotify() {
		// Reverse order of addNotify: the component stops being displayable first, and only then
		// is the mapper detached.
		super.removeNotify();
		doRemoveNotify();
	}

	/*****************************************************************************
	 * model
	 ****************************************************************************/

	public ModelGraph getModelGraph() {
		return modelGraph;
	}

	public YFilesModelMapper getYFilesModelMapper() {
		return yFilesModelMapper;
	}

	/*****************************************************************************
	 * redraw
	 ****************************************************************************/

	public class RedrawButton extends JButton {
		public RedrawButton() {
			setIcon(redrawIcon);
			setContentAreaFilled(false);
			setToolTipText("Redraw the map");
			setMargin(new Insets(0, 0, 1, 0));
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// The mapper is marked filthy before the immediate redraw, so that redraw runs
					// on the marked state rather than being deferred.
					getYFilesModelMapper().markFilthy();
					view.redrawGraphNow();
				}
			});
		}
	}

	public class RedrawButtonSmall extends RedrawButton {
		/**
		 * The RedrawButton constructor runs first, so this subclass keeps its tooltip, margin and
		 * redraw action.
		 */
		public RedrawButtonSmall() {
			setIcon(redrawIcon);
			setContentAreaFilled(false);
		}
	}

	private static final String redrawIconPath = "/com/zenlavio/factfinder/ui/resource/refresh_14x14.png";
	/**
	 * Loaded once at class initialisation and shared by every redraw button; the leading slash
	 * makes the lookup independent of ABlueNodeRenderer's package.
	 */
	private static final ImageIcon redrawIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(redrawIconPath));

	private static final Font WATERMARK_FONT = new Font("Tahoma", Font.PLAIN, 100);
	private static final String WATERMARK_TEXT = "Trial License";

	/*****************************************************************************
	 * redraw and other convenience methods
	 ****************************************************************************/

	public void recreateDerivedStateAndRedrawGraphLater() {
		// Despite the method name, the graph is laid out again later, not only redrawn; derived
		// state is recreated first so the layout uses it.
		getYFilesModelMapper().recreateDerivedState();
		relayoutGraphLater();
	}

	public void relayoutGraphLater() {
		view.relayoutGraphLater();
	}

	public void centerSelectedItem() {
		view.centerSelectedItem();
	}

	public void repaintGraphLater() {
		view.repaintGraphLater();
	}

	/****************************************************************************
	 * zoom
	 ***************************************************************************/

	public int getZoomLevel() {
		return getView().getZoomLevel();
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		// Returning false tells Swing that children may overlap, so it does not paint a child on
		// its own.
		return false;
	}

	public void highlightMachine(final Machine m) {
		highlightElement(m);
	}

	public void highlightElement(final ModelElement me) {
		// Clear it everywhere.
		yFilesModelMapper.clearAllFormsOfSelectionForEverythingEveryWhere();

		// A null element only clears selection; otherwise the third argument is true only when the
		// map is not fit to the window.
		if (me != null) {
			try {
				yFilesModelMapper.setNavSelected(me, true, !view.isFitMapToWindow());
			}
			catch (final Exception e) {
				// Only the element's class name is logged, and the repaint below still happens.
				Globals.Log.error("Exception highlighting element: " + me.getClass().getSimpleName());
			}
		}

		repaintGraphLater();
	}

	public void centerAndRepaintLater(final Set<MetricSource> sources) {

		// Do not center the metric if this is being shown as expanded as the map will be updating.
		if (!view.isFitMapToWindow()) {
			ModelElement centerMe = null;
			// Every associated element of every non-null source overwrites centerMe, so the last
			// one visited wins: sources A with [m1, m2] and B with [l1], visited in that order,
			// centre on l1. Each element is cast to ModelElement.
			for (final MetricSource ms : sources) {
				if (ms != null) {
					for (final Object element : ms.getAssociatedMachinesOrLink(yFilesModelMapper)) {
						centerMe = (ModelElement) element;
					}
				}
			}

			if (centerMe != null) {
				yFilesModelMapper.center(centerMe, false);
			}
		}

		repaintGraphLater();
	}

	public TimeSelection getTimeSelection() {
		return getModelGraph().getTimeSelection();
	}

	public abstract void updateMapStatus();

	public String getTimeLabelText() {
		String toolTip = "<html><span style='text-align:right; font-weight:bold; font-size:12pt;'>";
		// The disconnected text is used only for live graphs; a graph that is not live shows the
		// holder's time label and details even with no server connection.
		if ((ConsoleMain.getServerConnection() == null) && modelGraph.isLive()) {
			toolTip += "<span style='color:#aaaaaa'>Disconnected" + "</span>";
		}
		else {
			toolTip += holder.getTimeLabelText();
			toolTip += "</span>";
			toolTip += "<br/>";
			toolTip += "<span style='text-align:right; font-weight:normal'>";
			toolTip += holder.getTimeDetailsText();
		}

		return toolTip;
	}

	public void setFitMapToWindow(final boolean enable) {
		getView().setFitMapToWindow(enable);
	}

	public boolean isFitMapToWindow() {
		return getView().isFitMapToWindow();
	}

	public void hideBackEndLinks(final Machine m) {
		// Only do this if it has the agent.
		if (m.hasAgentConnectedInRecentMemory()) {
			yFilesModelMapper.hideBackEndLinks(m);
			getHolder().getUIConfiguration().hideBackEndLinks(m);
		}
	}

	public void showBackEndLinks(final Machine m) {
		yFilesModelMapper.showBackEndLinks(m);
		getHolder().getUIConfiguration().showBackEndLinks(m);
	}

	public FactFinderFrame getFactFinderFrame() {
		return getHolder().getOwningFrame();
	}

}
