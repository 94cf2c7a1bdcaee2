package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelNode;

/**
 * A visual box showing a model element, with optional left and right edge anchors.
 */
public interface IVisualBox
{
   /**
    * Implementations may return the same object from getModelElement and getModelNode.
    */
   ModelElement getModelElement();

   ModelNode getModelNode();

   String getText();

   boolean hasLeftAnchor();

   boolean hasRightAnchor();

   void addAnchorLeft();

   void addAnchorRight();
}
