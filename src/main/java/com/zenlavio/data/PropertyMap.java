/*
 * Multimap from property key to a set of string values that can be turned into an EventNode tree:
 * a root tagged with type and source, one child per key, and one grandchild per value under its
 * key. The static node builders are public so other code can build trees of the same shape.
 */
package com.zenlavio.data;

import com.zenlavio.util.MapToSet;

import java.util.HashSet;
import java.util.Map;

public class PropertyMap extends MapToSet<String, String> 
{
	public static final long serialVersionUID = -5181062680079103762L;

	public EventNode synthesizeEvent(String source)
	{
		EventNode root = createRootNode(source);

		for (Map.Entry<String, HashSet<String>> entry : entrySet())
		{
			EventNode keyNode = createKeyNode(entry.getKey());
			// Values come from a HashSet, so their order under each key node is unspecified.
			for (String value : entry.getValue())
				keyNode.addKid(createValueNode(value));
			
			root.addKid(keyNode);
		}
		
		return root;
	}

	@Override
	public boolean equals(Object other)
	{
		// A plain MapToSet holding the same entries is not equal from this side, because the type
		// check runs before the content comparison.
		if (!(other instanceof PropertyMap))
			return false;
		return super.equals(other);
	}

	public static EventNode createRootNode(String source)
	{
		EventNode root = new EventNode();
		root.addStringData("Type", "PropertyMap");
		root.addStringData("Source", source);
		return root;
	}

	/**
	 * Uses toString(), which returns the raw key, so the node matches one built from the key
	 * string.
	 */
	public static EventNode createKeyNode(PropertyMapKey key)
	{
		return createKeyNode(key.toString());
	}

	public static EventNode createKeyNode(String key)
	{
		EventNode keyNode = new EventNode();
		keyNode.addStringData("PropertyKey", key);
		return keyNode;
	}

	public static EventNode createValueNode(String value)
	{
		EventNode valueNode = new EventNode();
		valueNode.addStringData("PropertyValue", value);
		return valueNode;
	}
}
