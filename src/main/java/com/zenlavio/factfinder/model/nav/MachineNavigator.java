/*
 * Base navigator that holds a set of machines and marks each one's selection state through the
 * graph mapper.
 */
package com.zenlavio.factfinder.model.nav;

import A.I.S;
import A.I.vA;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;

import java.util.HashSet;
import java.util.Set;

public abstract class MachineNavigator
    implements Navigatable
{
   /**
    * A HashSet, so a machine added twice is kept once. getContents returns this live set, not a
    * copy.
    */
   private final Set<Machine> machines = new HashSet<Machine>();


   @Override
   public void setNavSelected(YFilesModelMapper modelMapper, boolean flag,
                              boolean isMachineNavItemSelectedItemInGraph)
   {
      // At most one machine is passed true as the last argument: the first machine that has a
      // graph node and passes the graph check. HashSet order is unspecified, so which machine that
      // is can vary.
      boolean weFoundTheFocusItem = false;
      for (Machine machine : machines) {
         boolean f = false;
         if (modelMapper.getNode(machine) != null && !weFoundTheFocusItem)
         {
            vA focusElement = modelMapper.getYFilesGraph().Č();
            if (focusElement != null && focusElement instanceof S)
            {
               f = true;
               weFoundTheFocusItem = true;
            }
         }
         modelMapper.setNavSelected(machine, flag, f);
      }
   }

   public void addMachine(Machine machine)
   {
      machines.add(machine);
   }

   public boolean isEmpty()
   {
      return machines.isEmpty();
   }

   @Override
   public Set<? extends Object> getContents()
   {
      return machines;
   }
}
