package com.zenlavio.factfinder.ui.map.render;

import A.I.$A;
import A.I.S;
import A.I.nA;

import com.zenlavio.factfinder.ui.map.ABlue2DView;

import javax.swing.JComponent;

/**
 * Node cell renderer that forwards to a variant taking an {@link ABlue2DView}.
 */
abstract public class ABlueNodeCellRendererProxy implements nA {
    /**
     * Casts the view to {@link ABlue2DView} and forwards to the abstract variant, dropping the model item.
     */
    @Override
    public JComponent getNodeCellRendererComponent(S preparedView, $A nodeRealizer, Object modelItem, boolean installCell) {
        // Any other view type throws ClassCastException. installCell is passed on as cacheInCell,
        // and the model item is dropped.
        ABlue2DView aBlue2DView = (ABlue2DView) preparedView;
        return getNodeCellRendererComponent(aBlue2DView, nodeRealizer, installCell);
    }

    /**
     * Variant of the renderer lookup for an {@link ABlue2DView}, without the model item.
     */
    abstract public JComponent getNodeCellRendererComponent(ABlue2DView aBlue2DView, $A nodeRealizer, boolean cacheInCell);

    abstract public ABlueNodeRenderer getNodeRenderer(ABlue2DView aBlue2DView);
}
