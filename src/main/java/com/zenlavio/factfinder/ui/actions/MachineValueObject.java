package com.zenlavio.factfinder.ui.actions;

/**
 * value object for interacting with {@link ActionPanel}s.
 */
public interface MachineValueObject
{

 /**
  * This method retrieves a machine matching policy.
  * 
  * @return machine matching policy
  */
 public Object getMachineMatchingPolicy();

 /**
  * @return whether the agent for this machine should be able to open an
  * {@link AppExplorer}
  */
 public boolean isExplorable();

}
