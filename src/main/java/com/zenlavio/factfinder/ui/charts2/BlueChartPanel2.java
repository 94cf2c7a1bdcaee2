/*
 * Shows a BlueChart in a JFreeChart ChartPanel with ChartPanel's press, click, release and drag
 * handling turned off by empty overrides. The constructor takes the chart's config, copies its
 * background onto the panel and pads the border according to whether a legend is shown. Tooltip
 * text and tooltip components are handed to an optional IBlueToolTip provider when one is set. A
 * static helper gives a group of chart panels one shared y-axis range.
 */
package com.zenlavio.factfinder.ui.charts2;

import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.charts.LineChartBuilder;
import com.zenlavio.factfinder.ui.map.render.IBlueToolTip;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;
import javax.swing.border.Border;

import org.jfree.chart.ChartPanel;
import org.jfree.data.Range;

public class BlueChartPanel2 extends ChartPanel
{    
    private static final String MagnifierCursorResource = "/com/zenlavio/factfinder/ui/resource/magnifier_32x32.gif";
    private static final Cursor magnifierCursor;
    static
    {
        // Get the default Toolkit.
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // The resource path is absolute, so it is resolved from the classpath root through
        // LineChartBuilder's class.
        Image image = toolkit.getImage(LineChartBuilder.class.getResource(MagnifierCursorResource));

        // Create a custom cursor with its hotspot at (8,8).
        Cursor c = toolkit.createCustomCursor(image, new Point(8,8), "magnifierCursor");
        magnifierCursor = c;
    }

    private IBlueToolTip toolTipProvider; 
    private BlueChartConfig config;
    
    public BlueChartPanel2(BlueChart chart)
    {
        // The flags turn on off-screen buffering and turn off the popup menu entries, zooming and
        // tooltips; setToolTipProvider turns tooltips on later.
        super(chart, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_MINIMUM_DRAW_WIDTH, DEFAULT_MINIMUM_DRAW_HEIGHT, DEFAULT_MAXIMUM_DRAW_WIDTH, DEFAULT_MAXIMUM_DRAW_HEIGHT, true, false, false, false, false, false, false);
        // This must run before the border is built, because the padding reads
        // config.includeLegend.
        setConfig(chart.getChartConfig());
        // Pads 10 pixels on the top, left and bottom, and 5 pixels on the right when a legend is
        // included or 15 otherwise.
        final Border pad = BorderFactory.createEmptyBorder(10, 10, 10, config.includeLegend ? 5 : 15);
        this.setBorder(pad);
    }

    public void setConfig(BlueChartConfig config)
    {
        this.config = config;
        updateChartConfig();
    }
    public BlueChartConfig getConfig()
    {
        return config;
    }
    public void updateChartConfig()
    {
        setBackground(config.bgColor);
        setOpaque(false);

        if (!config.isSparkline)
        {
        }
    }
    
    public void setToolTipProvider(IBlueToolTip tt)
    {
        toolTipProvider = tt;
        // Tooltips are shown only while a provider is set.
        this.setDisplayToolTips(tt != null);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Returns the component's plain tooltip text rather than anything based on the mouse
        // position.
        String tip = this.getToolTipText();
        return tip;
    }

    public String getToolTipText(Point2D p)
    {
        // With no provider this returns null, which Swing treats as no tooltip.
        String tip = toolTipProvider == null ? null : toolTipProvider.getToolTipString(p);
        return tip;
    }

    @Override
    public JToolTip createToolTip() {
        if (toolTipProvider == null) {
            return super.createToolTip();       // use standard
        }
        else {
            return toolTipProvider.getToolTipComponent(this);       // use custom
        }
    }

    /**
     * These four empty overrides keep ChartPanel's own mouse handling from running on this panel.
     */
    @Override
    public void mousePressed(MouseEvent event) {
	}

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseDragged(MouseEvent event) {
    }

    /**
     * Widens every chart's range axis to the union of all their ranges; for example, [0,50] and
     * [10,80] both become [0,80]. Range.combine treats a null range as empty, so an empty
     * collection leaves every axis unchanged. Each chart must have an XYPlot.
     */
    public static void normalizeYAxes(Collection<BlueChartPanel> charts)
    {
        Range range = null;
        for(BlueChartPanel chart : charts)
        {
            range = Range.combine(range, chart.getChart().getXYPlot().getRangeAxis().getRange());
        }
        for(BlueChartPanel chart : charts)
        {
            chart.getChart().getXYPlot().getRangeAxis().setRange(range);
        }
    }
}
