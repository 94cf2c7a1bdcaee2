/*
 * Builds a tooltip that stacks, top to bottom, a frozen copy of the given chart at a fixed 175 by
 * 122 pixels, a small 9-point line of formatted metric information, and the bold title.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.metric.MetricDisplayInformation;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.components.VariableHeightHtmlLabel;
import com.zenlavio.factfinder.ui.map.fancytips.AFancyTip;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.Labeler;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;

public class SparklineToolTip  extends AFancyTip {

    private static final int CHART_WIDTH = 175;
    private static final int CHART_HEIGHT = 122;

    public SparklineToolTip (
            BlueChartPanel chartPanel, MetricDisplayInformation info, 
            String title ) 
    {
        super(chartPanel);

        tipPanel.setLayout(new MigLayout("flowy, ins 1"));

        ChartPanel cp = chartPanel.getChartBuilder().createFrozenChartPanel();

        BlueSwingUtilities.setAllSizes(
                        cp, new Dimension(CHART_WIDTH, CHART_HEIGHT));
        tipPanel.add(cp);

        JLabel smallLabel = new JLabel (Labeler.formatSparklineTooltip(info));
        Font f = smallLabel.getFont();
        smallLabel.setFont(f.deriveFont(Font.PLAIN, 9f));
        tipPanel.add(smallLabel, "gapleft 5");

        // The title label is given a width of 167 pixels, the chart width less 8, and its text is
        // rendered as HTML.
        VariableHeightHtmlLabel lbl = 
            new VariableHeightHtmlLabel 
                ("<html><b>" + title, 
                 CHART_WIDTH - 8);
        // Roughly one 11px line per 25 characters of title, plus two
        int height = 11 * ((title.length() / 25) + 2);
        // A 60-character title gives 11 * (60 / 25 + 2) = 11 * 4 = 44 pixels, and the trailing !
        // makes MigLayout hold that height exactly.
        tipPanel.add(lbl, "gapleft 5, h " + height + "!");

    }

}
