/*
 * Base for map node realizers that tie a drawn node to the model through YFilesModelMapper.
 * Subclasses supply selection, selection permission and realizer data collection, while this class
 * keeps left and right anchor flags that can only be switched on here. While JSON export is on,
 * paint records the node's name, bounds and box kind in MapData after the normal painting, with
 * extra machine details when the node is a MachineNodeRealizer.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;
import A.I.FA;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.awt.Graphics2D;

public abstract class ABlueNodeRealizer extends FA implements IVisualBox {
    protected final YFilesModelMapper yFilesModelMapper;

    /**
     * Only ever set to true in this class and never cleared; isFocused is not assigned here.
     */
    protected boolean leftAnchor;
    protected boolean rightAnchor;
    protected boolean isFocused;

    @Override
    abstract public boolean isSelected();
    abstract public boolean allowSelection();

    abstract public void collectRealizerData(Y data);

    public ABlueNodeRealizer(YFilesModelMapper yFilesModelMapper) {
        this.yFilesModelMapper = yFilesModelMapper;
    }

    @Override
    public void paint(Graphics2D g) {
        super.paint(g);
        // Each paint adds one NodeVo; the shared IP flag holds only when the configuration equals
        // "SharedIp", the virtual box flag comes from isAgentConnected for machines and is false
        // otherwise, and bounds are truncated to int.
        if (MapData.exportJson) {
            boolean virtualBox = false;
            boolean sharedIpBox = "SharedIp".equals(getConfiguration());
            String title = getModelElement().getName();
            String rulesLabel = null;
            String virtualBoxName = null;
            if (this instanceof MachineNodeRealizer) {
                virtualBox = ((MachineNodeRealizer)this).isAgentConnected();
                rulesLabel = ((MachineNodeRealizer)this).getMachine().getRulesCustomLabel();
                virtualBoxName = ((MachineNodeRealizer)this).getVMHostBoxName();
            }
            MapData.mapData.addNode(new NodeVo(title, virtualBox, sharedIpBox, rulesLabel, virtualBoxName, (int)getX(), (int)getY(), (int)getWidth(), (int)getHeight()));
        }
    }

    public YFilesModelMapper getYFilesModelMapper() {
        return yFilesModelMapper;
    }

    /**
     * Overridden to paint nothing, so these nodes show no hot spots.
     */
    @Override
    public void paintHotSpots(Graphics2D graphics2D) {
    }

    public ModelGraph getModelGraph() {
        return yFilesModelMapper.getModelGraph();
    }

    public IVisualBox getVisualBoxForElement(ModelElement modelElement) {
        // For a node, the visual node for an element
        // is always the node itself.
        return this;
    }

    @Override
    public boolean hasLeftAnchor() {
        return leftAnchor;
    }

    @Override
    public boolean hasRightAnchor() {
        return rightAnchor;
    }

    @Override
    public void addAnchorLeft() {
        leftAnchor = true;
    }

    @Override
    public void addAnchorRight() {
        rightAnchor = true;
    }

    public boolean isFocused() {
        return isFocused;
    }
}
