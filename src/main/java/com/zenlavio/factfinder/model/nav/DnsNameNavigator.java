/*
 * Selects machines that list a given DNS name among their names and files the resulting search
 * item under the DNS hostnames folder. The policy matches by membership in the machine's name
 * collection, and equality and hashing rest on that one name.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.MachineMatchingPolicy;

public class DnsNameNavigator
    extends MachineNavigator
{
   public static final String FolderLabel = "DNS Hostnames";

   private final String dnsName;

   public DnsNameNavigator(String dnsName)
   {
      this.dnsName = dnsName;
   }

   @Override
   public ApplicationPolicy createAppPolicy()
   {
      return ApplicationPolicyBuilder.makeSearchItemPolicy(new DnsNamePolicy(dnsName),
          FolderLabel);
   }

   public static class DnsNamePolicy
       implements MachineMatchingPolicy
   {
      public static final long serialVersionUID = -8063307917322268109L;

      private String dnsName;

      public DnsNamePolicy (String dnsName)
      {
         this.dnsName = dnsName;
      }

      @Override
      public boolean matches (Machine m)
      {
         // Membership uses the collection's contains, so matching is exact and follows
         // String.equals.
         return m.getDNSNames().contains(dnsName);
      }

      @Override
      public boolean equals (Object obj)
      {
         // Equality and hashCode both use only the name, which keeps them consistent for use as
         // hash keys.
         return obj instanceof DnsNamePolicy && ((DnsNamePolicy) obj).dnsName.equals(dnsName);
      }

      @Override
      public int hashCode ()
      {
         return dnsName.hashCode();
      }

      @Override
      public String toString ()
      {
         return dnsName;
      }

      @Override
      public String getUniqueText ()
      {
         return "DnsName=" + dnsName;
      }

   }
}
