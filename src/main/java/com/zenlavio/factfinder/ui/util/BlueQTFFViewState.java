package com.zenlavio.factfinder.ui.util;

import com.zenlavio.util.io.XstreamSerializable;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This object is used to reflect the various states of the quick text find and filter, mainly the
 * search text and the options governing how it interprets input.
 */
public class BlueQTFFViewState implements XstreamSerializable {
    /**
     * Two states are equal only when all five flags match and the texts are equal; two null texts
     * count as equal.
     */
    public static final long serialVersionUID = 1614789910803628614L;
    public boolean fromStart;
    public boolean fromEnd;
    public boolean caseSensitive;
    public boolean regexEnabled;
    public boolean wildcardEnabled;
    public String text;
    
    public BlueQTFFViewState() {
    }
    
    public BlueQTFFViewState(BlueQTFFViewState toClone) {
    	this.fromStart = toClone.fromStart;
    	this.fromEnd = toClone.fromEnd;
    	this.caseSensitive = toClone.caseSensitive;
    	this.regexEnabled = toClone.regexEnabled;
    	this.wildcardEnabled = toClone.wildcardEnabled;
    	this.text = toClone.text;
    }
    
	@Override
	public int hashCode() {
		// Hashes only the text. This stays consistent with equals, because equal states always
		// have equal text. A null text hashes to 0.
		return ObjectUtils.hashCode(this.text);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BlueQTFFViewState))
			return false;
		
		BlueQTFFViewState rhs = (BlueQTFFViewState) obj;
		
		if (this.fromStart != rhs.fromStart ||
			this.fromEnd != rhs.fromEnd ||
			this.caseSensitive != rhs.caseSensitive ||
			this.regexEnabled != rhs.regexEnabled ||
			this.wildcardEnabled != rhs.wildcardEnabled)
			return false;
		
		return ObjectUtils.equals(this.text, rhs.text);
	}
}
