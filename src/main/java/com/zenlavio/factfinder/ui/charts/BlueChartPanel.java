package com.zenlavio.factfinder.ui.charts;

import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collection;

import javax.swing.JToolTip;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.Range;

/**
 * The reason of that class is to provide a feature to set custom ToolTip generator
 * that provides true x-y values instead of domain/range-based.
 */
public class BlueChartPanel extends ChartPanel {

    private final LineChartBuilder chartBuilder;
    private IBlueToolTip toolTipProvider;

    public BlueChartPanel(JFreeChart chart, LineChartBuilder chartBuilder) {
        // Same sizes as the bar chart panel, but every popup menu option is off and tooltips start
        // disabled.
        super(chart, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_MINIMUM_DRAW_WIDTH, DEFAULT_MINIMUM_DRAW_HEIGHT, DEFAULT_MAXIMUM_DRAW_WIDTH, DEFAULT_MAXIMUM_DRAW_HEIGHT, true, false, false, false, false, false, false);
        this.chartBuilder = chartBuilder;
    }

    public LineChartBuilder getChartBuilder() {
        return chartBuilder;
    }

    public void setToolTipProvider(IBlueToolTip toolTipProvider) {
        this.toolTipProvider = toolTipProvider;
        // JFreeChart tooltips are enabled only while a provider is set.
        setDisplayToolTips(toolTipProvider == null ? false : true);
    }

    @Override
    public String getToolTipText(MouseEvent arg0) {
        // Ignores the event and returns the component's plain tooltip text. Point-based text comes
        // only from getToolTipText(Point2D).
        return getToolTipText();
    }

    /**
     * @return the tool tip text from the tool tip provider for the given point, or {@code null} if there is no provider.
     */
    public String getToolTipText(Point2D mousePoint) {
        return toolTipProvider == null ? null : toolTipProvider.getToolTipString(mousePoint);
    }

    @Override
    public JToolTip createToolTip() {
        // The provider supplies its own tooltip component, so it can show custom content.
        return toolTipProvider == null ? super.createToolTip() : toolTipProvider.getToolTipComponent(this);
    }

    /**
     * Overriding without calling super also drops ChartPanel's zoom, pan and popup-menu handling.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        /*
         * To disable interaction with chart when e.g.
         * link is shown in JToolTip.
         */
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        /*
         * To disable interaction with chart when e.g.
         * link is shown in JToolTip.
         */
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        /*
         * To disable interaction with chart when e.g.
         * link is shown in JToolTip.
         */
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        /*
         * To disable interaction with chart when e.g.
         * link is shown in JToolTip.
         */
    }

    /**
     * Gives every panel the union of all their range axes. Setting a range turns auto-range off.
     * An empty collection changes nothing.
     */
    public static void normalizeYAxes(Collection<BlueChartPanel> chartPanels) {
        Range combined = null;
        for (BlueChartPanel panel : chartPanels){
            combined = Range.combine(combined, panel.getChart().getXYPlot().getRangeAxis().getRange());
        }
        for (BlueChartPanel panel : chartPanels){
            panel.getChart().getXYPlot().getRangeAxis().setRange(combined);
        }
    }
}
