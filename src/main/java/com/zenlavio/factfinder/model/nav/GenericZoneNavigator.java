/*
 * Base navigator for processes running in a named zone, with two concrete kinds: Solaris zones and
 * AIX WPARs. Each concrete navigator wraps its own policy in a search item under its own folder
 * label. The shared policy matches only when the process's zone name equals the given name and the
 * subclass confirms the machine's zone type. A name alone therefore never matches across kinds.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

public abstract class GenericZoneNavigator
    extends ProcessNavigator
{
   protected final String genericZoneName;

   public GenericZoneNavigator(String genericZoneName)
   {
      this.genericZoneName = genericZoneName;
   }

   public static abstract class GenericZonePolicy
       implements ProcessMatchingPolicy
   {
      public static final long serialVersionUID = 5023109090743758870L;

      /**
       * Compared with the process's zone name, which may be the global one. It must be non-null,
       * because matches, equals and hashCode dereference it.
       */
      protected final String genericZoneName;

      public GenericZonePolicy(String genericZoneName)
      {
         this.genericZoneName = genericZoneName;
      }

      @Override
      public boolean matches (Process p)
      {
         // The name test runs first, so the zone-type check and its machine lookup run only for
         // processes in a zone of that name.
         return genericZoneName.equals(p.getProcessZoneNamePossiblyGlobal()) &&
             appropriateZoneType(p);
      }

      /**
       * Subclasses decide whether the process's machine is of their zone kind.
       */
      protected abstract boolean appropriateZoneType(Process p);

      @Override
      public boolean equals (Object obj)
      {
         // The exact-class check makes a Solaris policy and an AIX policy with the same name
         // unequal. They still share a hash code, which equality permits.
         return obj instanceof GenericZonePolicy &&
             obj.getClass().equals(getClass()) &&
             ((GenericZonePolicy) obj).genericZoneName.equals(genericZoneName);
      }

      @Override
      public int hashCode ()
      {
         return genericZoneName.hashCode();
      }

      @Override
      public String toString ()
      {
         return genericZoneName;
      }
   }

   public static class SolarisZoneNavigator
       extends GenericZoneNavigator
   {

      public static final String SolarisZonesFolderLabel = "Solaris Zones";

      public SolarisZoneNavigator(String genericZoneName)
      {
         super(genericZoneName);
      }

      @Override
      public ApplicationPolicy createAppPolicy()
      {
         return ApplicationPolicyBuilder.
             makeSearchItemPolicy(new SolarisZonePolicy(genericZoneName),
                 SolarisZonesFolderLabel);
      }

      public static class SolarisZonePolicy
          extends GenericZonePolicy
      {
         public static final long serialVersionUID = -8524119531402752445L;

         public SolarisZonePolicy(String genericZoneName)
         {
            super(genericZoneName);
         }

         @Override
         public boolean appropriateZoneType(Process p)
         {
            return p.getMachine().getZoneType() == Zone.ZoneType.SOLARIS_ZONE;
         }

         @Override
         public String getUniqueText ()
         {
            // The prefix keeps this text apart from the AIX policy's text for the same zone name.
            return "SolarisZonePolicy=" + genericZoneName;
         }
      }
   }

   public static class AixWparNavigator
       extends GenericZoneNavigator
   {
      public static final String AixWparsFolderLabel = "AIX WPARs";

      public AixWparNavigator(String genericZoneName)
      {
         super(genericZoneName);
      }

      @Override
      public ApplicationPolicy createAppPolicy()
      {
         return ApplicationPolicyBuilder.
             makeSearchItemPolicy(new AixWparPolicy(genericZoneName), AixWparsFolderLabel);
      }

      public static class AixWparPolicy
          extends GenericZonePolicy
      {

         public static final long serialVersionUID = -7395858604946950782L;

         public AixWparPolicy(String genericZoneName)
         {
            super(genericZoneName);
         }

         @Override
         public boolean appropriateZoneType(Process p)
         {
            return p.getMachine().getZoneType() == Zone.ZoneType.AIX_WPAR;
         }

         @Override
         public String getUniqueText ()
         {
            return "AixWparPolicy=" + genericZoneName;
         }
      }
   }
}
