/*
 * Selects machines that have a given IPv4 address and publishes them as a search item. The folder
 * label comes from an overridable method, so a subclass can file the same policy elsewhere. The
 * policy matches by membership in the machine's address collection.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;
import com.zenlavio.util.IPv4;

public class IPv4Navigator
    extends MachineNavigator
{
   public static final String FolderLabel = "IPv4 Addresses";

   private final IPv4 ipv4;


   public IPv4Navigator(IPv4 ipv4)
   {
      this.ipv4 = ipv4;
   }

   @Override
   public ApplicationPolicy createAppPolicy()
   {
      return ApplicationPolicyBuilder.makeSearchItemPolicy(new IPv4Policy(ipv4), getFolderLabel());
   }

   /**
    * Hook used by createAppPolicy; by default it returns the IPv4 addresses folder label.
    */
   protected String getFolderLabel()
   {
      return FolderLabel;
   }

   public static class IPv4Policy
       implements MachineMatchingPolicy
   {
      public static final long serialVersionUID = -143230489543723107L;

      private IPv4 ipv4;


      public IPv4Policy(IPv4 ipv4)
      {
         this.ipv4 = ipv4;
      }

      @Override
      public boolean matches(Machine m)
      {
         return m.getIPv4s().contains(ipv4);
      }

      @Override
      public boolean equals(Object obj)
      {
         // Equality, hashing and matching all depend on the address type's own equals and
         // hashCode.
         return obj instanceof IPv4Policy && ((IPv4Policy) obj).ipv4.equals(ipv4);
      }

      @Override
      public int hashCode()
      {
         return ipv4.hashCode();
      }

      @Override
      public String toString()
      {
         return ipv4.toString();
      }

      @Override
      public String getUniqueText()
      {
         return "IPv4Policy=" + ipv4;
      }

   }
}
