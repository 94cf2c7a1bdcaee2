package com.zenlavio.ms.server;

import com.zenlavio.util.NumberUtils;
import com.zenlavio.util.io.XstreamSerializable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Server configuration: storage and cache quotas, client timeout, rewind permission and the
 * Express trial collector address.
 */
public class ServerConfiguration implements XstreamSerializable
{
   public static final long serialVersionUID = -7553751151536654458L;

   /** Disable the timeout */
   public static final int NoClientInactivityTimeout = 0;

   /** Default storage quota, in megabytes */
   public static final long DefaultMaxStorageDirSize = 10240;

   /** Default cache quota, in megabytes */
   public static final long DefaultMaxCacheDirSize = 5120;

   /** Maximum size of storage system <i>data</i> directory, in megabytes */
   private final long storageQuota;

   /** Minutes of client inactivity that will cause a disconnect. */
   private final int clientInactivityTimeoutInMinutes;

   /** Maximum size of code cache, in megabytes */
   private final long cacheQuota;

   /** Indicates whether the rewind operation is allowed in the Server */
   private final boolean allowRewind;

   /** The collector IP or hostname for the Express trial */
   private final String expressTrialCollectorIpOrHostname;


   /**
    * Defaults: 10240 MB storage, no client timeout, 5120 MB cache, rewind disabled and no trial
    * collector.
    */
   public ServerConfiguration()
   {
      this(
         DefaultMaxStorageDirSize,
         NoClientInactivityTimeout,
         DefaultMaxCacheDirSize,
         false,
         null
      );
   }


   /**
    * c must be non-null. All fields are immutable, so the copy can share the string.
    */
   public ServerConfiguration(ServerConfiguration c)
   {
      this(c.storageQuota, c.clientInactivityTimeoutInMinutes, c.cacheQuota, c.allowRewind, c.expressTrialCollectorIpOrHostname);
   }


   /**
    * Values are stored as given without range checks; zero or negative quotas are accepted.
    */
   public ServerConfiguration(long storageQuota, int timeoutInMinutes, long cacheQuota, boolean allowRewind, String expressTrialCollectorIpOrHostname)
   {
      this.storageQuota = storageQuota;
      this.clientInactivityTimeoutInMinutes = timeoutInMinutes;
      this.cacheQuota = cacheQuota;
      this.allowRewind = allowRewind;
      this.expressTrialCollectorIpOrHostname = expressTrialCollectorIpOrHostname;
   }


   /** Retrieves the Storage Quota setting, in megabytes. */
   public long getStorageQuota()
   {
      return storageQuota;
   }


   /** Retrieves the Cache Quota setting, in megabytes; zero means the default. */
   public long getCacheQuota()
   {
      // A stored zero reads as the 5120 MB default; the storage quota has no such mapping.
      return cacheQuota == 0 ? DefaultMaxCacheDirSize : cacheQuota;
   }


   /** Retrieves the configured client inactivity timeout for the Server, in minutes. */
   public int getClientInactivityTimeoutInMinutes()
   {
      return clientInactivityTimeoutInMinutes;
   }


   public boolean allowsRewind()
   {
      return allowRewind;
   }


   public String getExpressTrialIpOrHostname()
   {
      return expressTrialCollectorIpOrHostname;
   }


   public boolean equals(Object o)
   {
      // Also returns false for null, since instanceof is false for null.
      if (!(o instanceof ServerConfiguration))
      {
         return false;
      }
      else
      {
         ServerConfiguration other = (ServerConfiguration) o;
         // Compares the raw cache quota, so a stored zero and an explicit 5120 are unequal even
         // though getCacheQuota returns the same value. StringUtils.equals treats two nulls as
         // equal.
         return this.storageQuota == other.storageQuota &&
            this.clientInactivityTimeoutInMinutes == other.clientInactivityTimeoutInMinutes &&
            this.cacheQuota == other.cacheQuota &&
            this.allowRewind == other.allowRewind &&
            StringUtils.equals(this.expressTrialCollectorIpOrHostname, other.expressTrialCollectorIpOrHostname);
      }
   }


   public int hashCode()
   {
      // allowRewind is left out of the hash. Equal objects still hash equally, but configurations
      // that differ only in rewind collide. A null hostname hashes to 0.
      return NumberUtils.longHashCode(storageQuota)
         ^
         clientInactivityTimeoutInMinutes
         ^
         NumberUtils.longHashCode(cacheQuota)
         ^
         ObjectUtils.hashCode(expressTrialCollectorIpOrHostname);
   }


   public String toString()
   {
      // Prints the raw cache quota, so a stored zero appears as 0 MB rather than the effective
      // default.
      return new StringBuilder()
         .append("storage quota = ").append(storageQuota).append(" MB, ")
         .append("cache quota = ").append(cacheQuota).append(" MB, ")
         .append(" ")
         .append(allowRewind ? "" : "don't").append(" allow rewind, ")
         .append(clientInactivityTimeoutInMinutes == NoClientInactivityTimeout ?
               "no client timeout" :
               "client timeout = " + clientInactivityTimeoutInMinutes + " minutes")
         .toString();
   }
}
