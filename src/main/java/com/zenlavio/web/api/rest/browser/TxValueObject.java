/*
 * Public-field value object for a transaction, holding an ID, a pattern and a protocol, and
 * ordered by pattern without regard to case.
 */
package com.zenlavio.web.api.rest.browser;

import com.zenlavio.util.io.XstreamSerializable;

public class TxValueObject implements Comparable, XstreamSerializable  {

	public static final long serialVersionUID = -2230647999627546153L;
	
	public String id;
	public String pattern; 
	public String protocol;
	
	public TxValueObject() {
		this.id = "123";
		this.pattern = "";
		this.protocol = "";
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	@Override
	public int compareTo(Object other) {
		if (other instanceof TxValueObject) {
			TxValueObject otherTransactionValueObject = (TxValueObject) other;
			return this.pattern.toLowerCase().compareTo(otherTransactionValueObject.pattern.toLowerCase());
		} else {
			return 0;
		}
	}
}
