/*
 * Selects machines whose custom rules label equals a given name and publishes them as a search
 * item under the global machine labels folder. The nested policy does the matching and defines
 * equality by that name.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;

public class CustomMachineLabelNavigator
    extends MachineNavigator
{
   public static final String FolderLabel = "Global Machine Labels";

   private final String name;


   public CustomMachineLabelNavigator(String name)
   {
      this.name = name;
   }

   @Override
   public ApplicationPolicy createAppPolicy()
   {
      return ApplicationPolicyBuilder.
          makeSearchItemPolicy(new CustomMachineLabelPolicy(name), FolderLabel);
   }

   public static class CustomMachineLabelPolicy
       implements MachineMatchingPolicy
   {
      public static final long serialVersionUID = 3345541036198206094L;

      /**
       * Must be non-null, because matches, equals and hashCode all dereference it.
       */
      private String name;


      public CustomMachineLabelPolicy (String name)
      {
         this.name = name;
      }

      @Override
      public boolean matches (Machine m)
      {
         // A machine with a null label does not match.
         return name.equals(m.getRulesCustomLabel());
      }

      @Override
      public boolean equals (Object obj)
      {
         return obj instanceof CustomMachineLabelPolicy &&
             ((CustomMachineLabelPolicy) obj).name.equals(name);
      }

      @Override
      public int hashCode ()
      {
         return name.hashCode();
      }

      @Override
      public String toString ()
      {
         return name;
      }

      @Override
      public String getUniqueText ()
      {
         // Prefixed with the policy kind, so the same name used by another policy kind gives
         // different text.
         return "CustomMachineName=" + name;
      }

   }
}
