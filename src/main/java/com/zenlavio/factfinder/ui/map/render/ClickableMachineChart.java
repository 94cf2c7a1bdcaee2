/*
 * Chart component that reacts to a click on a Machine. It looks up that machine's node realizer
 * through the map's mapper and shows its MachineDetails in a popup titled by the details, and the
 * tooltip is a fixed hint.
 */
package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.ui.charts.BlueChartPanel;
import com.zenlavio.factfinder.ui.details.MachineDetails;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.map.BluePopup;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class ClickableMachineChart extends AClickableChart implements IBlueToolTip{

    public ClickableMachineChart(BlueChartPanel chartPanel) {
        super(chartPanel);
    }

    @Override
    public void singleClickAction(ModelElement element, ABlueAppMap map) {
        // A click on any element that is not a Machine does nothing. A machine whose realizer is
        // not a MachineNodeRealizer makes the cast below throw ClassCastException.
        if (element instanceof Machine) {
            Machine machine = (Machine) element;
            MachineNodeRealizer mnr = (MachineNodeRealizer) map.getYFilesModelMapper().getModelNodeRealizer(machine);
            MachineDetails details = new MachineDetails(mnr);
            BluePopup.show(map, details, details.getTitle());
        }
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
