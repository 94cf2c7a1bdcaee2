package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.details.SharedIpDetails;
import com.zenlavio.factfinder.ui.details.SharedIpRollover;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BluePopup;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A renderer to make our shared IP lozenge look the way we want.
 */
public abstract class ASharedIpLozengeRenderer
		extends ABlueNodeRenderer
		implements IBlueToolTip, IBlueSingleClick {

	/**
	 * The name of the SharedIP.
	 */
	protected String name;

	/**
	 * The shared IP's sparkline.
	 */
	protected ClickableSharedIpChart sparkline;

	/**
	 * The panel showing the spark line for the rectangle.
	 */
	protected RoundedPanel lozenge = new RoundedPanel();

	/**
	 * A transparent background leaves only the white lozenge, with its 2 px machine border,
	 * visible.
	 */
	public ASharedIpLozengeRenderer() {
		setBackground(ZenlaVioColors.TRANSPARENT);

		lozenge.setBackground(Color.WHITE);
		lozenge.setCustomBorder(2, ZenlaVioColors.COLOR_MACHINE_BORDER);
	}

	/**
	 * Main implementation of the cell renderer.
	 *
	 * @param nodeRealizer The realizer for which we are drawing a renderer cell.
	 * @param hasFocus     Whether this renderer has focus.
	 * @return A JComponent to drawComponents to the focused node.
	 */
	protected final JComponent doGetNodeCellRendererComponent(ABlueNodeRealizer nodeRealizer, boolean hasFocus) {
		// The name is cached here because getToolTipString has no realizer to read it from.
		name = nodeRealizer.getText();
		return doGetSharedIpComponent(nodeRealizer, hasFocus);
	}

	protected abstract JComponent doGetSharedIpComponent(ABlueNodeRealizer nodeRealizer, boolean hasFocus);

	/**
	 * Does exactly what you'd expect. Return the tooltip that should go with this node.
	 *
	 * @param touched The component that was touched by the cursor to generate the tip.
	 * @return A tooltip component.
	 */
	public JToolTip getToolTipComponent(JComponent touched) {
		// The last realizer given to this renderer must be a SharedIpNodeRealizer, or the cast
		// fails.
		return new SharedIpToolTip(touched, (SharedIpNodeRealizer) aBlueNodeRealizer);
	}

	/**
	 * This graphical feast describes a shared IP and may be shown via a tooltip.
	 */
	private static class SharedIpToolTip extends AFancyTip {
		private SharedIpToolTip(JComponent touched, SharedIpNodeRealizer nodeRealizer) {
			super(touched);
			tipPanel.add(new SharedIpRollover(nodeRealizer), BorderLayout.CENTER);
		}
	}

	/**
	 * Get the tooltip text.
	 *
	 * @param p Ignored local point.
	 * @return The name of the object.
	 */
	public String getToolTipString(Point2D p) {
		return "Shared IP " + name;
	}

	protected abstract int getSharedIpSparklineHeight();

	protected abstract int getSharedIpSparklineWidth();

	protected void createSharedIPChart(SharedIpNodeRealizer nodeRealizer) {
		// Plots average response time to clients as a spark chart with no sorting number.
		BlueChartPanel sparkLine = LineChartBuilder
				.start()
				.data(nodeRealizer.getAverageResponseTimeToClientsMetric(), MetricDisplayInformation.MetricType.AverageResponseTimeFrontEnd)
				.noSortingNumber()
				.spark();

		sparkline = new ClickableSharedIpChart(sparkLine);
		// The sparkline takes its size from the width and height supplied by the subclass.
		BlueSwingUtilities.setAllSizes(sparkline, new Dimension(getSharedIpSparklineWidth(), getSharedIpSparklineHeight()));
	}

	protected class ClickableSharedIpChart extends AClickableChart {
		public ClickableSharedIpChart(BlueChartPanel chart) {
			super(chart);
		}

		public void singleClickAction(ModelElement modelElement, ABlueAppMap aBlueAppMap) {
			// Chart clicks go to the outer renderer, so clicking the sparkline acts like clicking
			// the lozenge.
			ASharedIpLozengeRenderer.this.singleClickAction(modelElement, aBlueAppMap);
		}
	}

	public void singleClickAction(ModelElement modelElement, ABlueAppMap aBlueAppMap) {
		// Only SharedIpMachine elements open a details popup. Any other element is ignored.
		if (modelElement instanceof SharedIpMachine) {
			SharedIpDetails sharedIpDetails = new SharedIpDetails(aBlueAppMap.getYFilesModelMapper(), (SharedIpMachine) modelElement);
			BluePopup.show(aBlueAppMap, sharedIpDetails, sharedIpDetails.getTitle());
		}
	}
}
