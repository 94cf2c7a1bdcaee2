/*
 * Combines a set of matching policies with logical OR: an element matches when at least one part
 * matches, and an empty set matches nothing. The parts are held in a private copy, and that set's
 * equality and hash define this policy's equality and hash.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.util.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Get an <code>Or</code> combination of {@link ModelElementMatchingPolicy}s, where the matching is a combination of each item in the list. Used for sets
 * of {@link ModelElement}s.
 */
public class OrOverSetPolicy<T extends ModelElement> implements
		ModelElementMatchingPolicy<T> {
	public static final long serialVersionUID = 5687670550416242539L;
	private final Set<ModelElementMatchingPolicy<T>> parts;

	public OrOverSetPolicy(Set<ModelElementMatchingPolicy<T>> parts) {
		// Copied so that later changes to the caller's set leave this policy unchanged; duplicate
		// parts collapse by their equals.
		this.parts = new HashSet<>(parts);
	}

	public int getNumItems() {
		return parts.size();
	}

	@Override
	public boolean matches(T element) {
		if (parts.isEmpty()) {
			return false;
		} else {
			// Stops at the first matching part; parts are tried in hash-set order.
			for (ModelElementMatchingPolicy<T> p : parts) {
				if (p.matches(element)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public String toString() {
		if (parts.isEmpty()){
			// An empty set prints as "None".
			return "None";
		}else{
			return CollectionUtils.toSimpleCommaSeparatedList(parts);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OrOverSetPolicy && parts.equals(((OrOverSetPolicy<?>) obj).parts);
	}

	@Override
	public int hashCode() {
		return parts.hashCode();
	}

	@Override
	public String getUniqueText() {
		// Each part's text is followed by a comma, so two parts give "OrOverSetPolicy=A,B,", in
		// the set's iteration order.
		StringBuilder b = new StringBuilder("OrOverSetPolicy=");
		for (ModelElementMatchingPolicy<T> p : parts) {
			b.append(p.getUniqueText());
			b.append(",");
		}
		return b.toString();
	}
}
