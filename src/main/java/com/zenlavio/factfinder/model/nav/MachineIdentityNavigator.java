/*
 * Single-machine navigator whose policy is whatever matching policy the wrapped machine itself
 * creates.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;

public class MachineIdentityNavigator
    extends SingleMachineNavigator
{
   public MachineIdentityNavigator(Machine machine)
   {
      super(machine);
   }

   @Override
   protected MachineMatchingPolicy createMachinePolicy()
   {
      return machine.createMachineMatchingPolicy();
   }

}
