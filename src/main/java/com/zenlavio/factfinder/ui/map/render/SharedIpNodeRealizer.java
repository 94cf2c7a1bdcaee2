/*
 * Adapts one shared-IP machine from the model to a graph node realizer: collectRealizerData looks
 * up the model object behind the node through the mapper and caches it, and the getters then
 * report that same object as element, node and machine, its name as label text, and its
 * response-time metric.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.model.SharedIpMachine;
import com.zenlavio.factfinder.model.metric.IMetric;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

public class SharedIpNodeRealizer extends ABlueNodeRealizer {

    private SharedIpMachine sharedIpMachine;
    
    public SharedIpNodeRealizer(YFilesModelMapper yFilesModelMapper) {
        super(yFilesModelMapper);
    }

    @Override
    public void collectRealizerData(Y node) {
        // Must run before the other getters, which read this cached field; the cast requires the
        // mapper to hold a SharedIpMachine for the node.
        sharedIpMachine = (SharedIpMachine)this.getYFilesModelMapper().getModelNode(node);    
    }

    @Override
    public ModelElement getModelElement() {
        return sharedIpMachine;
    }

    @Override
    public ModelNode getModelNode() {
        return sharedIpMachine;
    }

    @Override
    public String getText() {
        return sharedIpMachine.getName();
    }

    public IMetric getAverageResponseTimeToClientsMetric () {
        return sharedIpMachine.getAverageResponseTimeToClientsMetric();
    }

    public Machine getMachine()	{
    	return sharedIpMachine;
    }
    
    @Override
    public boolean allowSelection() {
        return true;
    }

    @Override
    public boolean isSelected() {
        return this.getYFilesModelMapper().isSelected(sharedIpMachine);
    }
    
}
