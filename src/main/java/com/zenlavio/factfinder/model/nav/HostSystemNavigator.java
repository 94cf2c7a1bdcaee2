/*
 * Groups machines by the host system name they report and offers them as a search item under the
 * host systems folder. The nested policy matches machines whose host system name equals the stored
 * one, and it uses that name alone for equality, hashing and display.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;

public class HostSystemNavigator
    extends MachineNavigator
{
   public static final String FolderLabel = "Host Systems";

   private final String hostSystemName;

   public HostSystemNavigator(String hostSystemName)
   {
      this.hostSystemName = hostSystemName;
   }

   @Override
   public ApplicationPolicy createAppPolicy()
   {
      return ApplicationPolicyBuilder.
          makeSearchItemPolicy(new HostMatchingPolicy(hostSystemName), FolderLabel);
   }

   public static class HostMatchingPolicy
       implements MachineMatchingPolicy
   {
      public static final long serialVersionUID = -762880920106628267L;

      private String hostSystemName;


      public HostMatchingPolicy (String hostSystemName)
      {
         this.hostSystemName = hostSystemName;
      }

      @Override
      public boolean matches (Machine m)
      {
         // Called on the stored name, so machines with no host system name do not match, while a
         // null stored name would fail here.
         return hostSystemName.equals(m.getHostSystemName());
      }

      @Override
      public boolean equals (Object obj)
      {
         return obj instanceof HostMatchingPolicy &&
             ((HostMatchingPolicy) obj).hostSystemName.equals(hostSystemName);
      }

      @Override
      public int hashCode ()
      {
         return hostSystemName.hashCode();
      }

      @Override
      public String toString ()
      {
         return hostSystemName;
      }

      @Override
      public String getUniqueText ()
      {
         // The text carries the policy kind as a prefix ahead of the name.
         return "HostMatchingPolicy=" + hostSystemName;
      }

   }
}
