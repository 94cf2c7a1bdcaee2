/*
 * Single-method contract that maps an event node to a returned node.
 */
package com.zenlavio.data;

public interface EventNodeRewriter {
	IEventNode rewrite(IEventNode node);
}
