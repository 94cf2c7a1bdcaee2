/*
 * Combines two filters so that a map of context names to values matches only when both filters
 * match, and gathers the configuration problems of both sides into one message.
 */
package com.zenlavio.export;

import com.zenlavio.factfinder.model.ContextName;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AndFilter implements IFilter {

    public static final long serialVersionUID = 2532333678443908275L;

    private final IFilter left, right;
	public AndFilter(IFilter left, IFilter right) {
        this.left = left;
        this.right = right;
    }
	
	@Override
    public boolean filterMatches(Map<ContextName, String> nameValues) {
        // The right filter is consulted only when the left one matches, because && stops at the
        // first false.
        return left.filterMatches(nameValues) && right.filterMatches(nameValues);
    }

    @Override
    public String validateFilter() {
        // Both sides are checked, so a single call reports every problem at once. An empty string
        // means both filters exist and report no errors of their own.
        StringBuilder sb = new StringBuilder();
        
        if ( left == null ) {
            sb.append("AndFilter is missing left filter. ");
		}
        else {
            String error = left.validateFilter();
            if ( StringUtils.isNotEmpty(error) ) {
                sb.append("AndFilter issue with left filter: ");
                sb.append(error);
			}
		}

		if ( right == null ) {
            sb.append("AndFilter is missing right filter. ");
		} 
		else {
            String error = right.validateFilter();
            if ( StringUtils.isNotEmpty(error) ) {
                sb.append("AndFilter issue with right filter: ");
                sb.append(error);
			}
		}

		return sb.toString();
	}
}
