package com.zenlavio.factfinder.model;

import com.zenlavio.util.io.BlueSerializable;

/**
 * ModelCreationParameters indicates special instructions about whether questionable
 * elements in the model are acceptable.  For example, in the blackbox case
 * we don't care if we have links where we haven't seen the SP.
 */
public class ModelCreationParameters implements BlueSerializable
{	public static final long serialVersionUID = -5226888356560658823L;
	/**
	 * Public and final: fixed at construction and read directly.
	 */
	public final boolean blackbox;
	
	/**
	 * The no-argument form is the non-blackbox case.
	 */
	public ModelCreationParameters()
	{	this(false);
	}

	public ModelCreationParameters(boolean blackbox)
	{	this.blackbox = blackbox;
	}
}
