package com.zenlavio.factfinder.ui.map.render;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Interface for cell renderers that have their own tooltips.
 * 
 * @see ClientCloudZoom3Renderer
 * @see ClientStubNodeRenderer
 * @see CustomMachineLabel
 */
public interface IBlueToolTip
{
   /**
    * A null string means no tooltip; implementations return null when they have nothing to show.
    */
   String getToolTipString(Point2D mousePoint);

   JToolTip getToolTipComponent(JComponent c);
}
