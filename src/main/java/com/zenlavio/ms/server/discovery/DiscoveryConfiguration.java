/*
 * Holds the discovery settings: a set of discovery places plus the local-subnet flag, default
 * port, timer interval and automatic-discovery flag, all serializable through XstreamSerializable.
 * The no-argument constructor fills in the defaults, and the copy constructor makes a deep copy. A
 * place's identity is its addresses and port only, so two places that differ just in name or
 * enabled state count as one entry in the set.
 */
package com.zenlavio.ms.server.discovery;

import com.zenlavio.util.io.XstreamSerializable;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class DiscoveryConfiguration implements XstreamSerializable {

   public static final long serialVersionUID = -3312025715092828919L;

   public static final int DefaultPort = 7561;
   public static final int DefaultInterval = 15000;

   /**
    * PlaceDescriptor holds the addresses, port, name and enabled state of one discovery place.
    */
   public static class PlaceDescriptor implements XstreamSerializable {
      public static final long serialVersionUID = 7794768743004496941L;

      private String addresses;
      private int port;
      private String name;
      private boolean enabled;

      public PlaceDescriptor(PlaceDescriptor placeDescriptor) {
         // Copies each field of the given place, so the new place can be changed without affecting
         // the source; a null argument throws NullPointerException.
         this(placeDescriptor.addresses, placeDescriptor.name, placeDescriptor.port, placeDescriptor.enabled);
      }

      public PlaceDescriptor(String addresses, String name, int port, boolean enabled) {

         setAddresses(addresses);
         this.name = name;
         setPort(port);
         setEnabled(enabled);
      }

      @Override
      public int hashCode() {
         // The addresses must be non-null before a place is hashed or compared, since
         // getAddresses().hashCode() is called directly; the port is mixed in by XOR.
         return getAddresses().hashCode() ^ getPort();
      }

      @Override
      public boolean equals(Object object) {
         if (this == object) {
            return true;
         }
         if (!(object instanceof PlaceDescriptor)) {
            return false;
         }

         PlaceDescriptor otherPlaceDescriptor = (PlaceDescriptor) object;

         // Name and enabled state are left out, matching hashCode, so renaming or disabling a
         // place does not change its identity in a set.
         return getAddresses().equals(otherPlaceDescriptor.getAddresses()) && getPort() == otherPlaceDescriptor.getPort();
      }

      @Override
      public String toString() {
         String address = getAddresses() + ":" + getPort();
         if (StringUtils.isBlank(this.name)) {
            return address;
         } else {
            return this.name + "(" + address + ")";
         }
      }

      public void setAddresses(String addresses) {
         this.addresses = addresses;
      }

      public String getAddresses() {
         return this.addresses;
      }

      public void setPort(int port) {
         this.port = port;
      }

      public int getPort() {
         return this.port;
      }

      public void setEnabled(boolean enabled) {
         this.enabled = enabled;
      }

      public boolean isEnabled() {
         return this.enabled;
      }
      
      public String getName() {
         // Returns "" in place of null, while toString reads the raw field and tests it with
         // isBlank.
         return this.name == null ? "" : this.name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   /**
    * Places are keyed by addresses plus port, so a place's addresses or port must not be changed
    * while it is in this set, or it can no longer be found or removed.
    */
   private final HashSet<PlaceDescriptor> discoveryPlaces = new HashSet<>();
   private boolean discoverLocalSubnet;
   private int defaultDiscoveryPort;
   private long timerInterval;
   private boolean automaticDiscoveryEnabled;

   public DiscoveryConfiguration(DiscoveryConfiguration discoveryConfiguration) {
      for (PlaceDescriptor placeDescriptor : discoveryConfiguration.discoveryPlaces) {
         // Each place is copied, so editing the new configuration's places leaves the source
         // configuration untouched.
         this.discoveryPlaces.add(new PlaceDescriptor(placeDescriptor));
      }

      this.discoverLocalSubnet = discoveryConfiguration.discoverLocalSubnet;
      this.defaultDiscoveryPort = discoveryConfiguration.defaultDiscoveryPort;
      this.timerInterval = discoveryConfiguration.timerInterval;
      this.automaticDiscoveryEnabled = discoveryConfiguration.automaticDiscoveryEnabled;
   }

   public DiscoveryConfiguration() {
      this.discoverLocalSubnet = false;
      this.defaultDiscoveryPort = DefaultPort;
      this.timerInterval = DefaultInterval;
      this.automaticDiscoveryEnabled = true;
   }

   public boolean isAutomaticDiscoveryEnabled() {
      return this.automaticDiscoveryEnabled;
   }

   public void setAutomaticDiscoveryEnabled(boolean automaticDiscoveryEnabled) {
      this.automaticDiscoveryEnabled = automaticDiscoveryEnabled;
   }

   public void setDefaultDiscoveryPort(int defaultDiscoveryPort) {
      this.defaultDiscoveryPort = defaultDiscoveryPort;
   }

   public int getDefaultDiscoveryPort() {
      return this.defaultDiscoveryPort;
   }

   public void setDiscoverLocalSubnet(boolean discoverLocalSubnet) {
      this.discoverLocalSubnet = discoverLocalSubnet;
   }

   public boolean isDiscoverLocalSubnet() {
      return this.discoverLocalSubnet;
   }

   /**
    * Only the constructors set this value: the default is DefaultInterval, or it is copied from
    * another configuration.
    */
   public long getTimerInterval() {
      return this.timerInterval;
   }

   public HashSet<PlaceDescriptor> getDiscoveryPlaces() {
      // Returns the live set, so callers add and remove places directly on this configuration.
      return this.discoveryPlaces;
   }

   @Override
   public int hashCode() {
      // Only the places are hashed; this stays consistent with equals, because configurations that
      // are equal always have equal place sets.
      return this.discoveryPlaces.hashCode();
   }

   @Override
   public boolean equals(Object object) {
      if (!(object instanceof DiscoveryConfiguration)) {
         return false;
      }

      DiscoveryConfiguration other = (DiscoveryConfiguration) object;
      return this.automaticDiscoveryEnabled == other.automaticDiscoveryEnabled && this.discoverLocalSubnet == other.discoverLocalSubnet
            && this.defaultDiscoveryPort == other.defaultDiscoveryPort && this.timerInterval == other.timerInterval && this.discoveryPlaces.equals(other.discoveryPlaces);
   }
}
