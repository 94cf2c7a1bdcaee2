/*
 * Draws a chart whose border and background come from a BlueChartConfig, and replaces JFreeChart's
 * title layout so that a right-edge title can be given a fixed width. Both constructors hand off
 * to JFreeChart and then to init, which applies the config. drawTitle draws one title against the
 * edge it names and shrinks the caller's area rectangle in place, so that later titles and the
 * plot fit into what is left. Changes made directly to the public config fields take effect only
 * after updateChartConfig is called again.
 */
package com.zenlavio.factfinder.ui.charts2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.BlockParams;
import org.jfree.chart.block.EntityBlockResult;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.Size2D;
import org.jfree.ui.VerticalAlignment;

public class BlueChart extends JFreeChart {

    /**
     * Read by updateChartConfig without a null check; init makes sure it is never null after
     * construction.
     */
    private BlueChartConfig config;

    public BlueChart(BlueChartConfig config, Plot plot) {
        super(plot);
        init(config);
    }

    public BlueChart(BlueChartConfig config, String title, Font titleFont, Plot plot, boolean createLegend) {
        super(title, titleFont, plot, createLegend);
        init(config);
    }

    protected void init(BlueChartConfig config)
    {
        // A null config is replaced by a default BlueChartConfig, so later calls to
        // updateChartConfig can read its fields.
        setChartConfig(config != null ? config : new BlueChartConfig());
    }

    /**
     * Used only for RIGHT titles; any value of zero or less, including the initial -1, keeps the
     * width the title arranged for itself.
     */
    private int legendWidth = -1;

    public void setLegendWidth(int legendWidth)
    {
        this.legendWidth = legendWidth;
    }

    /**
     * Draws a title on the chart and updates the chart drawing area.
     * <p>
     * This method is used to ensure that the title space is not taken-up at the
     * time the plot is drawn. This is important for pie charts, where the plot
     * should be drawn into a square area, but the position of the title is
     * determined by the shape of the overall chart.
     *
     * @param t
     *            the title.
     * @param g2
     *            the graphics device.
     * @param area
     *            the chart drawing area.
     * @param entities
     *            a flag; if true, generate chart entities for the chart
     *            elements.
     *
     * @return If entity collection is generated the chart entities with info of
     *         changed area.
     */
    @Override
    protected EntityCollection drawTitle(final Title t, final Graphics2D g2, final Rectangle2D area,
            final boolean entities) {
        if (t == null) {
            throw new IllegalArgumentException("Null 't' argument.");
        }
        if (area == null) {
            throw new IllegalArgumentException("Null 'area' argument.");
        }

        final RectangleEdge position = t.getPosition();

        // If the area has no positive width or height, nothing is drawn, the area is not changed
        // and null is returned.
        final double width = area.getWidth();
        if (width <= 0.0) {
            return null;
        }

        final double height = area.getHeight();
        if (height <= 0.0) {
            return null;
        }
        // The title may take any size from zero up to the full remaining width and height.
        final RectangleConstraint constraint = new RectangleConstraint(width, new Range(0.0, width),
                LengthConstraintType.NONE, height, new Range(0.0, height), LengthConstraintType.NONE);
        EntityCollection result = null;
        final Object info = null;
        final Size2D size2D;

        // The entities flag travels in BlockParams, so the title's draw returns an
        // EntityBlockResult only when entities were asked for.
        final BlockParams p = new BlockParams();
        p.setGenerateEntities(entities);

        Object result2 = null;
        if (position == RectangleEdge.TOP) {
            size2D = t.arrange(g2, constraint);
            result2 = t.draw(g2,
                    createAlignedRectangle2D(size2D, area, t.getHorizontalAlignment(), VerticalAlignment.TOP),
                    p);
            // The top edge moves down by the title height, clamped so it never passes the bottom
            // and the height never goes negative; for example, y 0 and height 300 with a 40-high
            // title gives y 40 and height 260.
            area.setRect(area.getX(), Math.min(area.getY() + size2D.height, area.getMaxY()), area.getWidth(),
                    Math.max(area.getHeight() - size2D.height, 0.0));
        } else if (position == RectangleEdge.BOTTOM) {
            size2D = t.arrange(g2, constraint);
            result2 = t.draw(g2,
                    createAlignedRectangle2D(size2D, area, t.getHorizontalAlignment(), VerticalAlignment.BOTTOM),
                    p);
            // The top stays fixed and only the height shrinks, leaving the title in the strip
            // below.
            area.setRect(area.getX(), area.getY(), area.getWidth(), area.getHeight() - size2D.height);
        } else if (position == RectangleEdge.RIGHT) {
            size2D = t.arrange(g2, constraint);
            // The fixed width replaces the arranged width before drawing, so the title rectangle
            // and the amount taken from the area agree. For example, area width 600, arranged
            // width 120 and legendWidth 150 give a title at x 450, 150 wide, and an area 450 wide.
            if(legendWidth > 0) size2D.width = legendWidth;
            // RIGHT and LEFT titles are always pinned to their own edge, whatever horizontal
            // alignment the title holds.
            result2 = t.draw(g2,
                    createAlignedRectangle2D(size2D, area, HorizontalAlignment.RIGHT, t.getVerticalAlignment()),
                    p);
            area.setRect(area.getX(), area.getY(), area.getWidth() - size2D.width, area.getHeight());
        } else if (position == RectangleEdge.LEFT) {
            size2D = t.arrange(g2, constraint);
            result2 = t.draw(g2,
                    createAlignedRectangle2D(size2D, area, HorizontalAlignment.LEFT, t.getVerticalAlignment()), p);
            area.setRect(area.getX() + size2D.width, area.getY(), area.getWidth() - size2D.width, area.getHeight());
        } else {
            // Any other position, such as a missing one, is rejected.
            throw new RuntimeException("Unrecognised title position.");
        }

        // Entities are only returned when the title produced an EntityBlockResult; otherwise the
        // result stays null.
        if (result2 instanceof EntityBlockResult) {
            final EntityBlockResult ebr = (EntityBlockResult) result2;
            result = ebr.getEntityCollection();
        }
        return result;
    }

    /**
     * Places a rectangle of the given size inside the frame by alignment; for CENTER, a frame at x
     * 0 that is 400 wide and a title 100 wide give x = 200 - 50 = 150. If an alignment matches
     * none of the three cases, that coordinate stays NaN.
     */
    private Rectangle2D createAlignedRectangle2D(final Size2D dimensions, final Rectangle2D frame,
            final HorizontalAlignment hAlign, final VerticalAlignment vAlign) {

        double x = Double.NaN;
        double y = Double.NaN;
        if (hAlign == HorizontalAlignment.LEFT) {
            x = frame.getX();
        } else if (hAlign == HorizontalAlignment.CENTER) {
            x = frame.getCenterX() - (dimensions.width / 2.0);
        } else if (hAlign == HorizontalAlignment.RIGHT) {
            x = frame.getMaxX() - dimensions.width;
        }
        if (vAlign == VerticalAlignment.TOP) {
            y = frame.getY();
        } else if (vAlign == VerticalAlignment.CENTER) {
            y = frame.getCenterY() - (dimensions.height / 2.0);
        } else if (vAlign == VerticalAlignment.BOTTOM) {
            y = frame.getMaxY() - dimensions.height;
        }

        return new Rectangle2D.Double(x, y, dimensions.width, dimensions.height);
    }

    public void setChartConfig(BlueChartConfig config) {
        this.config = config;
        updateChartConfig();
    }

    public BlueChartConfig getChartConfig() {
        return config;
    }

    /**
     * Pushes the border visibility, border paint and background from the config onto the chart.
     */
    public void updateChartConfig() {

        setBorderVisible(config.isBorderVisible);
        setBorderPaint(config.borderColor);
        setBackgroundPaint(config.bgColor);

        if (config.isSparkline) {
            // The cast selects the TextTitle overload of setTitle, because a bare null would match
            // both it and the String overload. The title is only removed here and is not restored
            // if isSparkline later becomes false.
            this.setTitle((TextTitle)null);
        }
    }
}
