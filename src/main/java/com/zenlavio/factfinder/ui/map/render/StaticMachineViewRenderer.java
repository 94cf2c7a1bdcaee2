package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Machine View Renderer
 */
public class StaticMachineViewRenderer extends ProcessViewRenderer {

    /**
     * The entire point of this renderer, enable the group nodes.
     */
    @Override
    protected boolean isShowingNonAppGroups (YFilesModelMapper modelMapper, Machine baseMachine) 
    {
        // Always true, whatever model mapper or base machine is passed.
        return true;
    }

    @Override
    protected void postPaint(Graphics graphics) {
        // Nothing is painted over the nodes in this view.
    }
    
    @Override
    public void drawHighlight(Graphics graphics, Color color) {
       // Should not draw anything
    }

    @Override
    public JComponent doGetNodeCellRendererComponent(
            ABlueNodeRealizer node, boolean realize) 
    {
        // Only MachineNodeRealizer nodes are expected; any other realizer throws
        // ClassCastException here. The buttons are hidden before delegating, so the flag is
        // already set when the superclass builds the component.
        MachineNodeRealizer mnr = ((MachineNodeRealizer)node);

        //
        // Hide the expand/collapse buttons on the machines in this view.
        //
        mnr.setExpansionButtonsVisible(false);

        return super.doGetNodeCellRendererComponent(node, realize);
    }

}
