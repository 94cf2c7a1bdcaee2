/*
 * Adapts a client stub node to the realizer base so the map can handle it as a node. The stub
 * serves as both model element and model node, and its text is the pluralized count of its client
 * machines. Selection is refused and never reported, and collectRealizerData gathers nothing from
 * the graph node.
 */
package com.zenlavio.factfinder.ui.map.render;

import A.A.Y;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;
import com.zenlavio.factfinder.ui.model.ClientStubNode;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.util.NumberUtils;

public class ClientStubNodeRealizer extends ABlueNodeRealizer
{
   private final ClientStubNode stubNode;

   public ClientStubNodeRealizer(YFilesModelMapper yFilesModelMapper, ClientStubNode stubNode)
   {
      super(yFilesModelMapper);
      this.stubNode = stubNode;
   }

   @Override
   public void collectRealizerData(Y graphNode)
   {
   }

   @Override
   public ModelElement getModelElement()
   {
      return stubNode;
   }

   @Override
   public ModelNode getModelNode()
   {
      return stubNode;
   }

   @Override
   public String getText()
   {
      return NumberUtils.pluralize(stubNode.getClientMachines().size(), "client", "s");
   }

   @Override
   public boolean allowSelection()
   {
      return false;
   }

   @Override
   public boolean isSelected()
   {
      return false;
   }
}
