/*
 * Describes one configured alert action as an immutable value: a type string (one of the constants
 * below), flags for default use and for sending clears, and a type-specific config object.
 * Equality and hashing cover all four fields, so actions compare by content and can sit in hashed
 * collections.
 */
package com.zenlavio.ms.alerts;

import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.XstreamSerializable;

import org.apache.commons.lang3.ObjectUtils;

public class AlertAction implements XstreamSerializable
{
	public final String type;
	public final boolean isDefault;
	public final boolean sendClear;
	/**
	 * Its shape depends on the type: converted older configurations store a ScriptConfiguration
	 * for script actions and the contact address string for email actions.
	 */
	public final Object config;

	public final static long serialVersionUID = -1890793993809121679L;

	public static final String EnableByDefaultText = "Enable by default for new Alert Rules";

	public static final String Email = "Email";
	public static final String Script = "Script";
	public static final String ScomIntegration = "SCOM";
	public static final String ConsolePopup = "ConsolePopup";
	public static final String ConsoleEventsPanel = "ConsoleEventsPanel";
	public static final String ConsoleDashboard = "ConsoleDashboard";


	public AlertAction(String type, boolean isDefault, boolean sendClear, Object config)
	{
		this.type = type;
		this.isDefault = isDefault;
		this.sendClear = sendClear;
		this.config = config;
	}

	@Override public String toString()
	{
		return type;
	}

	@Override public boolean equals(Object o)
	{
		if (!(o instanceof AlertAction))
		{
			return false;
		}

		AlertAction action = (AlertAction)o;

		// The null-safe ObjectUtils.equals treats two null configs as equal, while type is
		// compared with its own equals and so is expected non-null.
		return (type.equals(action.type)
			&& isDefault == action.isDefault
			&& sendClear == action.sendClear
			&& ObjectUtils.equals(config, action.config));
	}

	@Override public int hashCode()
	{
		// XORs the same fields that equals compares, so equal actions always hash alike.
		return type.hashCode() ^
			NumberUtils.booleanHashCode(isDefault) ^
			NumberUtils.booleanHashCode(sendClear) ^
			ObjectUtils.hashCode(config);
	}
}
