/*
 * Names the matching-policy type for processes and adds nothing to the generic contract.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Process;

public interface ProcessMatchingPolicy extends ModelElementMatchingPolicy<Process> {
}
