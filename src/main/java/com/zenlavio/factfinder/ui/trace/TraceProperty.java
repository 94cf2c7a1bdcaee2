/*
 * A row element for the trace property table that holds one key's client-side and server-side
 * values. It also holds flags for bottleneck highlighting and map scalars, a tooltip, and which
 * side the property is shown on. The transfer handler reads the key, client value and server value
 * by column.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.components.AbstractPropertyTableElement;

public class TraceProperty extends AbstractPropertyTableElement implements
		TracePropertyConstants
{
	private Object serverValue;
	private Object clientValue;

	// Whether this property is also shown as a scalar on the map.
	private boolean scalar = false;

	// if true, this value is > CmtvAnalyses.TxBottleneckThresholdPercent % of total execution time.
	private boolean bottleneck = false;

	/**
	 * One of BOTH, CLIENT_ONLY, SERVER_ONLY or NONE from TracePropertyConstants.
	 */
	private int displaySide;
	
	private String tooltipText = null;
	
	public boolean isHtmlTest()
	{
		return false;
	}
	
	public TraceProperty(String key)
	{
		// A key-only property falls into the catch-all group and index and is shown on both sides.
		this(key, TracePropertyConstants.OTHER_GROUP, TracePropertyConstants.OTHER_INDEX, null, null,
				TracePropertyConstants.BOTH);
	}

	public TraceProperty(String key, int group, int index,
			String clientValue, String serverValue, int displaySide)
	{
		super(key, group, index);
		// Both values start null and are filled in through setClientValue, setServerValue or
		// setValue.
		this.serverValue = null;
		this.clientValue = null;
		
		this.displaySide = displaySide;
	}

	public void setClientValue(String value)
	{
		if (this.clientValue != null)
		{
			// An existing value is overwritten.
		}
		this.clientValue = value;
	}

	public void setServerValue(String value)
	{
		if (this.serverValue != null)
		{
			// An existing value is overwritten.
		}
		this.serverValue = value;
	}

	/**
	 * Routes to the client or the server setter, so one loop can fill either side by a flag.
	 */
	public void setValue(boolean isClient, String value)
	{
		if (isClient)
		{
			setClientValue(value);
		}
		else
		{
			setServerValue(value);
		}
	}
	
	public Object getServerValue()
	{
		return serverValue;
	}
	
	public Object getClientValue()
	{
		return clientValue;
	}

	public void setBottleneck(boolean val)
	{
		this.bottleneck = val;
		// Setting the flag also replaces the tooltip. True installs the threshold message; false
		// clears any tooltip, including one set separately with setTooltipText.
		setTooltipText( bottleneck == true ? "Value is > " +
			CmtvAnalyses.TxBottleneckThresholdPercent +
				"% of total execution time" : null );
	}

	public boolean isBottleneck()
	{
		return bottleneck;
	}
	
	public int getDisplaySide()
	{
		return displaySide;
	}
	
	public void setTooltipText( String tooltipText )
	{
		this.tooltipText = tooltipText;
	}
	
	public String getTooltipText()
	{
		return tooltipText;
	}
}
