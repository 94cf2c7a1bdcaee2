/*
 * Serialized form of the property-key configuration: a version number and a set of keys. equals
 * and hashCode use only the key set, so two configs that differ only in version are equal, and
 * because keys compare by name alone, set membership is decided by key name.
 */
package com.zenlavio.data;

import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashSet;

public class PropertyMapKeyConfig implements XstreamSerializable
{
	public static final long serialVersionUID = 8773894900302071696L;

	/**
	 * PropertyMapKeyManager discards an on-disk config whose version differs from the bundled
	 * default's.
	 */
	public int version;
	public HashSet<PropertyMapKey> propertyMapKeys;
	
	public PropertyMapKeyConfig()
	{
		propertyMapKeys = new HashSet<PropertyMapKey>();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof PropertyMapKeyConfig))
			return false;

		PropertyMapKeyConfig other = (PropertyMapKeyConfig) o;

		return propertyMapKeys.equals(other.propertyMapKeys);
	}

	@Override
	public int hashCode()
	{
		return propertyMapKeys.hashCode();
	}
}
