package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.Machine;

/**
 * Defines a policy for matching {@link Machine}s  
 *
 */
public interface MachineMatchingPolicy extends ModelElementMatchingPolicy<Machine> {
}
