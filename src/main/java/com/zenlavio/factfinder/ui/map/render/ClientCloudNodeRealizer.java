/*
 * Node realizer for the client cloud. Its model element and model node are both the mapper's
 * client cloud, its label is Clients, it adds no realizer data, and it is never selectable and
 * never reports itself selected.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

public class ClientCloudNodeRealizer extends ABlueNodeRealizer {

    public ClientCloudNodeRealizer(YFilesModelMapper yFilesModelMapper) {
        super(yFilesModelMapper);
    }

    @Override
    public void collectRealizerData(Y data) {
        //Do nothing
    }

    @Override
    public ModelElement getModelElement() {
        return yFilesModelMapper.getClientCloud();
    }

    @Override
    public ModelNode getModelNode() {
        return yFilesModelMapper.getClientCloud();
    }

    @Override
    public String getText() {
        return "Clients";
    }

    @Override
    public boolean allowSelection() {
        return false;
    }

    @Override
    public boolean isSelected() {
        return false;
    }
}
