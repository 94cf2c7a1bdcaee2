/*
 * Sends both renderer requests for the client cloud node to the view's client-cloud methods,
 * passing the realizer and flag through unchanged.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.I.$A;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import javax.swing.JComponent;

public class ClientCloudNodeRendererProxy extends ABlueNodeCellRendererProxy {

    @Override
    public JComponent getNodeCellRendererComponent(ABlue2DView yWorksGraphView2D, $A nodeRealizer, boolean b) {
         return yWorksGraphView2D.getClientCloudComponent(nodeRealizer, b);
    }

    @Override
    public ABlueNodeRenderer getNodeRenderer( ABlue2DView graph2DView ) {
        return graph2DView.getClientCloudNodeRenderer() ;
    }
}
