/*
 * Combo box for choosing which link overlay is drawn on the map's edges. The list is fixed at
 * construction: a trace explorer map gets three overlays fed from its per-link scalar maps, and
 * any other map gets ten standard overlays plus one instance of each class registered through
 * addOverlayClass. The first entry starts selected. Each later selection asks the map to relayout
 * and switches the text color to black for LinkStatus, or to the strong overlay color otherwise.
 * Callers read the choice through getLinkOverlay and hasLinkOverlay.
 */
package com.zenlavio.factfinder.ui.map.overlay;

import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.AverageResponseTime;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.LinkStatus;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.Load;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.MaxResponseTime;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.PendingReads;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.Stalls;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TotalBytesReceived;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TotalBytesSent;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TotalBytesSentAndReceived;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TotalReadWaitTime;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TraceExplorerLinkLatency;
import com.zenlavio.factfinder.ui.map.overlay.ALinkOverlay.TraceExplorerTotalResponseTime;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.TraceExplorerAppMap;
import com.zenlavio.ms.server.Globals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class LinkOverlayPicker extends JComboBox {
	/**
	 * Static and shared by every picker; a class must be registered before a picker is built to
	 * appear in it, is never added for trace explorer maps, and, being in a HashSet, is listed
	 * once in no set order.
	 */
	private static final Set<Class<? extends ALinkOverlay>> extraOverlays = new HashSet<>();
	public static void addOverlayClass(final Class<? extends ALinkOverlay> cls) {
		extraOverlays.add(cls);
	}
	
	private final ABlueAppMap aBlueAppMap;
	
	private ListCellRenderer defaultRender;
	
	public LinkOverlayPicker(final ABlueAppMap aBlueAppMap) {
		// The items must reach super before any field is set, so a static builder works from the
		// constructor argument.
		super(buildOverlayValues(aBlueAppMap));
		this.aBlueAppMap = aBlueAppMap;
		
		setSelectedIndex(0);
		setForeground(ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG);
		setFont(getFont().deriveFont(Font.BOLD, 10f));
		
		addActionListener(new AbstractAction(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Relayout comes first so the map is redrawn with the newly selected overlay.
				aBlueAppMap.relayoutGraphLater();
				
				// No weighting special rendering
				if (getSelectedItem() instanceof LinkStatus) {
					setForeground(Color.BLACK);
				} else {
					setForeground(ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG);
				}
			}
			
		});
		
		// The default renderer is kept and wrapped so rows keep the look-and-feel rendering; only
		// the foreground of non-LinkStatus rows changes.
		defaultRender = getRenderer();
		setRenderer(new ListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component renderer = defaultRender.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				// No weighting special rendering
				if (!(value instanceof LinkStatus)) {
					renderer.setForeground(ZenlaVioColors.EDGE_OVERLAY_COLOR_STRONG);
				}
				return renderer;
			}
			
		});
		
		initUI();
	}
	
	
	/**
	 * Picks the item set by map type; a trace explorer map never gets the standard overlays or the
	 * registered extras.
	 */
	private static ALinkOverlay[] buildOverlayValues(final ABlueAppMap aBlueAppMap) {
		if (aBlueAppMap instanceof TraceExplorerAppMap) {
			final TraceExplorerAppMap teMap = (TraceExplorerAppMap)aBlueAppMap;
			return buildTraceExplorerOverlayValues(teMap); 
		} else {
			return buildOverlayValues();
		}
	}
	
	private static ALinkOverlay[] buildTraceExplorerOverlayValues(final TraceExplorerAppMap teMap) {
		final List<ALinkOverlay> overlays = new ArrayList<>();
		
		// Trace explorer overlays
		overlays.addAll(Arrays.<ALinkOverlay> asList(
				new TraceExplorerLinkLatency(teMap.getLinkNetworkLatencyScalars()),
				new LinkStatus(),
				new TraceExplorerTotalResponseTime(teMap.getLinkTrtScalars())
			));

		return overlays.toArray(new ALinkOverlay[0]);
	}

	private static ALinkOverlay[] buildOverlayValues() {
		final List <ALinkOverlay> overlays = new ArrayList<>();
		
		// Normal overlays
		overlays.addAll(Arrays.<ALinkOverlay> asList(
				new TotalReadWaitTime(), 
				new AverageResponseTime(), 
				new MaxResponseTime(),
				
				new Load(),
				new LinkStatus(),
				
				new Stalls(), 
				new PendingReads(), 

				new TotalBytesSentAndReceived(), 
				new TotalBytesSent(), 
				new TotalBytesReceived()
				));

		for (Class<? extends ALinkOverlay> c : extraOverlays) {
			try {
				// newInstance needs an accessible no-argument constructor; any failure is logged,
				// that class is skipped, and the remaining classes are still added.
				overlays.add(c.newInstance());
			} catch (Exception ex) {
				Globals.Log.error("Error adding link overlay: "+ex, ex);
			}
		}
		
		return overlays.toArray(new ALinkOverlay[0]);
	}
	
	public static final int COMBO_WIDTH = 175;
	private void initUI() {
		// Width is capped at COMBO_WIDTH, while height is left unbounded.
		this.setMaximumSize(new Dimension(COMBO_WIDTH, Integer.MAX_VALUE));
		
		setToolTipText("<html>Overlays numerical data on the map edges, representing higher values as wider lines.</html>");
		
		// show all rows
		setMaximumRowCount(getItemCount());
	}

	public ALinkOverlay getLinkOverlay() {
		// Every item is an ALinkOverlay, as the builders supply only those.
		return (ALinkOverlay)getSelectedItem();
	}
	public boolean hasLinkOverlay() {
		// False only when LinkStatus is selected, so callers can skip overlay coloring for it.
		return getLinkOverlay().isOverlayColored();
	}
}
