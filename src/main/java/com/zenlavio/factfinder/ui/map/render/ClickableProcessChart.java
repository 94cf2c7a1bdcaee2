/*
 * Chart component for a process. A click opens an untitled popup of ProcessDetails, built from the
 * process given at construction and the map's mapper, and the tooltip is a fixed hint.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.details.ProcessDetails;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BluePopup;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class ClickableProcessChart extends AClickableChart implements IBlueToolTip {

    private final Process process;

    public ClickableProcessChart(Process process, BlueChartPanel chartPanel) {
        super(chartPanel);
        this.process = process;
    }

    @Override
    public void singleClickAction(ModelElement element, ABlueAppMap map) {
        // The details come from the stored process, whichever element the click passes in.
        ProcessDetails details = new ProcessDetails(process, map.getYFilesModelMapper());
        BluePopup.show(map, details, null);
    }

    @Override
    public JToolTip getToolTipComponent(JComponent component) {
        return super.createToolTip();
    }

    @Override
    public String getToolTipString(Point2D arg0) {
        return "Click for more information";
    }
}
