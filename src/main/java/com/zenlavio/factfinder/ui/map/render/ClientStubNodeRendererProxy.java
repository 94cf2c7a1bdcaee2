/*
 * Routes client stub node rendering to the map view, which supplies both the component for a given
 * realizer and selection state and the shared client stub renderer.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.$A;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import javax.swing.JComponent;

public class ClientStubNodeRendererProxy extends ABlueNodeCellRendererProxy
{
   @Override
   public JComponent getNodeCellRendererComponent(ABlue2DView zenlavioMapView, $A graphRealizer, boolean isSelected)
   {
      return zenlavioMapView.getClientStubNodeComponent(graphRealizer, isSelected);
   }

   @Override
   public ABlueNodeRenderer getNodeRenderer(ABlue2DView zenlavioMapView)
   {
      return zenlavioMapView.getClientStubNodeRenderer();
   }
}
