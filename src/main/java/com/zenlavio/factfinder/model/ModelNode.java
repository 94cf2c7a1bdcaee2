package com.zenlavio.factfinder.model;

/**
 * ModelNode is the subset of the data model that represents nodes
 * that we show in the graph as opposed to edges or any relationship
 * that should appear inside a layer.
 *
 */
public abstract class ModelNode extends ModelElement
{	public static final long serialVersionUID = -1839987827600099825L;

}
