/*
 * Navigator for processes that serve a given HTTP(S) host name, filed under the HTTP(S) host names
 * folder. The policy matches by membership in the process's host-name collection. It also records
 * the executable name of the navigator's process, which it uses only for display.
 */
package com.zenlavio.factfinder.model.nav;

import com.zenlavio.factfinder.model.Process;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.model.policy.ApplicationPolicyBuilder;
import com.zenlavio.factfinder.model.policy.ProcessMatchingPolicy;

public class HttpHostNavigator
    extends ProcessNavigator
{
   public final static String FolderLabel = "HTTP(S) Host Names";

   private final String httpHost;
   private final Process process;

   public HttpHostNavigator (Process p, String httpHost)
   {
      this.process = p;
      this.httpHost = httpHost;
   }

   @Override
   public ApplicationPolicy createAppPolicy()
   {
      // The executable name is read here, when the policy is created, so the process must be
      // non-null.
      return ApplicationPolicyBuilder.makeSearchItemPolicy(
          new HttpHostPolicy(httpHost, process.getExecutableName()), FolderLabel);
   }

   public static class HttpHostPolicy
       implements ProcessMatchingPolicy
   {
      public static final long serialVersionUID = 4563706226101226968L;

      private final String httpHost;
      private final String parentLabel;

      public HttpHostPolicy (String httpHost, String parentLabel)
      {
         this.httpHost = httpHost;
         this.parentLabel = parentLabel;
      }

      @Override
      public boolean matches(Process p)
      {
         return p.getHttpHostNames().contains(httpHost);
      }

      @Override
      public boolean equals (Object obj)
      {
         // Equality and hashing ignore parentLabel, so two policies for one host from different
         // executables are equal.
         return obj instanceof HttpHostPolicy && ((HttpHostPolicy) obj).httpHost.equals(httpHost);
      }

      @Override
      public int hashCode ()
      {
         return httpHost.hashCode();
      }

      @Override
      public String toString ()
      {
         // Display form: an http scheme prefix, then the host, then the executable label in
         // parentheses.
         return "http://" + httpHost + " (" + parentLabel +")";
      }

      @Override
      public String getUniqueText()
      {
         return "HttpHostPolicy=" + httpHost;
      }
   }
}
