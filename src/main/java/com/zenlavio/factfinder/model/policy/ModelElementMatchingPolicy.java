package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.util.io.XstreamSerializable;

/**
 * Defines a policy for matching on model elements -- {@link Machine}s,
 * {@link Process}es, {@link ProcessGroup}s, etc.
 * 
 * Matching policies provide a way to point at an element no matter what the context.
 */
public interface ModelElementMatchingPolicy<T extends ModelElement> extends
		XstreamSerializable {
	/**
	 * Returns if the specified element matches this policy.
	 */
	boolean matches(T element);

	/**
	 * Same unique text for the same ModelElementMatchingPolicy values. Different
	 * text for different values.
	 * 
	 * This text may be longer than what is reasonable for user presentation.
	 */
	String getUniqueText();
}
