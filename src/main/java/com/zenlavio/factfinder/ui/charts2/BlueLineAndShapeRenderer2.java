/*
 * Draws XY lines styled from a list of BlueDataSetConfig and draws a point shape either for every
 * item or only for items whose neighbours on both sides are missing. The constructor assigns a
 * stroke and a paint to each series by a compacted index. Whether a shape shows is decided at draw
 * time from the plot's first dataset, so the renderer must already be attached to a plot.
 */
package com.zenlavio.factfinder.ui.charts2;

import com.zenlavio.factfinder.ui.charts.ChartColorHelper;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Same as {@link BlueLineAndShapeRenderer} except shapes are only enabled for 'isolated'
 * points, i.e., points whose neighbours on both sides are null.
 *
 */
public class BlueLineAndShapeRenderer2 extends XYLineAndShapeRenderer
{
    public static final Shape LEGEND_ITEM_CIRCLE = new Ellipse2D.Double( -2, -2, 4, 4 );
    private final boolean showShapes;

    public BlueLineAndShapeRenderer2(List<BlueDataSetConfig> pc, float strokeWidth, boolean showShapes)
    {
        super( true, true ); // always show lines, and shapes only when there's no data on either side
        this.showShapes = showShapes;

        float shapeAndStrokeWidth = strokeWidth / 2;

        setUseFillPaint(false);

        // Only non-null entries with hasData count, so the configs [A, null, B] style series 0
        // with A and series 1 with B.
        int i = 0;
        for (int j = 0; j < pc.size(); j++)
        {
            BlueDataSetConfig pd = pc.get(j);
            if (pd != null && pd.hasData)
            {
                if (pd.stroke != null)
                {
                    setSeriesStroke(i, pd.stroke);
                }
                else
                {
                    // With no stroke given, a round-capped, round-joined line of strokeWidth is
                    // used.
                    setSeriesStroke(i, new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                }
                if (pd.color != null)
                {
                    setSeriesPaint(i, pd.color);
                }
                else
                {
                    // With no color given, the color comes from the sparkline palette by the
                    // compacted index.
                    setSeriesPaint(i, ChartColorHelper.getSparklineChartColor(i));
                }
                i++;
            }
        }
    }

    @Override
    public Shape getLegendShape(int i)
    {
        // Every series uses the same 4-by-4 circle centred on the origin as its legend shape.
        return LEGEND_ITEM_CIRCLE;
    }

    @Override
    public Shape getLegendLine()
    {
        return super.getLegendLine();
    }

    @Override
    public LegendItem getLegendItem(int i, int j)
    {
        return super.getLegendItem(i, j);
    }

    @Override
    public LegendItemCollection getLegendItems()
    {
        return super.getLegendItems();
    }

    @Override
    public boolean getItemShapeFilled( int s, int i )
    {
        // Fill and visibility use the same test, so every visible shape is also filled.
        return showShapes || isItemIsolated( s, i );
    }

    @Override
    public boolean getItemShapeVisible( int s, int i )
    {
        return showShapes || isItemIsolated( s, i );
    }

    @SuppressWarnings( "RedundantIfStatement" )
    private boolean isItemIsolated( int s, int i )
    {
        // Reads the plot's first dataset rather than a dataset passed in by the draw.
        XYDataset ds = getPlot().getDataset();
        if ( isNull( ds, s, i -1 ) && isNull( ds, s, i + 1))
        {
            return true;
        }
        return false;
    }

    /**
     * Indices outside the series count as missing, so a one-item series always shows its shape;
     * with y values [NaN, 5, NaN], item 1 is isolated.
     */
    private boolean isNull(XYDataset ds, int s, int i) {
        if (i >=0 && i < ds.getItemCount(s)) {
            double yValue = ds.getYValue( s, i );
            return Double.isNaN( yValue );
        }
        return true;
    }
}
