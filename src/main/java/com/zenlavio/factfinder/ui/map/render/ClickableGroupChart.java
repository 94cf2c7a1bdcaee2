/*
 * Chart component for a process group. A click opens an untitled popup of ProcessGroupDetails,
 * built from the group given at construction and the map's mapper, and the tooltip is a fixed
 * hint.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ProcessGroup;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.details.ProcessGroupDetails;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BluePopup;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class ClickableGroupChart extends AClickableChart implements IBlueToolTip{

    private final ProcessGroup pg;

    public ClickableGroupChart(ProcessGroup pg, BlueChartPanel chartPanel) {
        super(chartPanel);
        this.pg = pg;
    }

    @Override
    public void singleClickAction(ModelElement element, ABlueAppMap map) {
        // The details come from the stored group, whichever element the click passes in.
        ProcessGroupDetails details = new ProcessGroupDetails(pg, map.getYFilesModelMapper());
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
