/*
 * Configuration for one property key: its raw name, display and search names, three priorities the
 * key manager sorts on, a grouping mode, a display template, machine-split settings and a
 * two-dimensional exception table. Every field is final except groupingMode, which readResolve may
 * fill in, and the transient displayedOnTop flag, which deserialization leaves false. equals and
 * hashCode use only the key string, so two keys with the same name but different settings count as
 * one in a set or map and the later one replaces the earlier.
 */
package com.zenlavio.data;

import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.io.XstreamSerializable;

public class PropertyMapKey implements XstreamSerializable
{
	public static enum GroupingMode
	{
		Any,

		All
	};

	public static final long serialVersionUID = 1913727076443565338L;

	private final String key;
	private final String displayName;

	// searchName is null when the key is not available for search
	private final String searchName;

	/**
	 * For each of these three priorities, PropertyMapKeyManager leaves the key out of the matching
	 * list when the value is zero and sorts the rest ascending, so lower nonzero values come
	 * first.
	 */
	private final int groupingPriority;
	private final int identityGroupingPriority;
	private final int displayPriority;
	private GroupingMode groupingMode;

	private final String displayTemplate;
	private final String splitByMachineIfValue;
	private final boolean splitByMachineIfTransactional;
	/**
	 * Stored and returned by reference, so changes a caller makes to the array are visible through
	 * this key.
	 */
	private final String[][] exceptions;

	transient private boolean displayedOnTop;

	public PropertyMapKey(String key, String displayName, String searchName,
			int groupingPriority, int identityGroupingPriority,
			int displayPriority, GroupingMode groupingMode,
			String displayTemplate, String splitByMachineIfValue,
			boolean splitByMachineIfTransactional, String[][] exceptions)
	{
		this.key = key;
		this.displayName = displayName;
		this.searchName = searchName;

		this.groupingPriority = groupingPriority;
		this.identityGroupingPriority = identityGroupingPriority;
		this.displayPriority = displayPriority;
		this.groupingMode = groupingMode;

		this.displayTemplate = displayTemplate;
		this.splitByMachineIfValue = splitByMachineIfValue;
		this.splitByMachineIfTransactional = splitByMachineIfTransactional;

		this.exceptions = exceptions;
	}

	@Override
	public String toString()
	{
		return key;
	}

	public String getKey()
	{
		return key;
	}

	public String getDisplayName()
	{
		// Without a configured display name, one is derived from the camel-case key.
		if (displayName == null)
			return BlueStringUtils.convertCamelCaseToSpaces(key);

		return displayName;
	}

	public String getDisplayTemplate()
	{
		return displayTemplate;
	}

	public String getSplitByMachineIfValue()
	{
		return splitByMachineIfValue;
	}

	public boolean isSplitByMachineIfTransactional()
	{
		return splitByMachineIfTransactional;
	}

	public String getSearchName()
	{
		return searchName;
	}

	public boolean isSearchable()
	{
		// A null search name means the key cannot be searched on.
		return (searchName != null);
	}

	// Used for server grouping
	public int getAppGroupingPriority()
	{
		return groupingPriority;
	}

	public int getIdentityGroupingPriority()
	{
		return identityGroupingPriority;
	}

	public GroupingMode getGroupingMode()
	{
		return groupingMode;
	}

	// Determines display order relative to other PropertyMap keys.
	public int getDisplayPriority()
	{
		return displayPriority;
	}

	public boolean hasExceptions()
	{
		// Both a null table and an empty outer array count as having no exceptions.
		return (exceptions != null && exceptions.length > 0);
	}

	public String[][] getExceptions()
	{
		return exceptions;
	}

	@SuppressWarnings("unused")
	private Object readResolve()
	{
		if (groupingMode == null)
			groupingMode = GroupingMode.Any;
		return this;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PropertyMapKey))
			return false;

		// key must be non-null, or equals and hashCode throw NullPointerException.
		return key.equals(((PropertyMapKey) other).key);
	}

	@Override
	public int hashCode()
	{
		return key.hashCode();
	}
}
