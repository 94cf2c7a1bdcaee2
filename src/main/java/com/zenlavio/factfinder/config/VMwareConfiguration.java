/*
 * Holds the address, user name and encrypted password of one VMware server as immutable strings,
 * serialized through the XstreamSerializable interface. The no-argument constructor builds an
 * unconfigured instance with empty strings, which isRealConfiguration reports as not real, and
 * equality and hashing use all three fields.
 */
package com.zenlavio.factfinder.config;

import com.zenlavio.util.io.XstreamSerializable;

import org.apache.commons.lang3.StringUtils;

public class VMwareConfiguration implements XstreamSerializable {
    public static final long serialVersionUID = -8140485165620013268L;

    public final String serverUrl;

    public final String userName;

    // encrypted password
    public final String encryptedPassword;

    public VMwareConfiguration(String serverUrl, String userName, String encryptedPassword) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.encryptedPassword = encryptedPassword;
    }

    public VMwareConfiguration(VMwareConfiguration other) {
        this.serverUrl = other.serverUrl;
        this.userName = other.userName;
        this.encryptedPassword = other.encryptedPassword;
    }

    // Used for creating an unconfigured VMware config
    public VMwareConfiguration() {
        this.serverUrl = "";
        this.userName = "";
        this.encryptedPassword = "";
    }

    /**
     * Both the server URL and the user name must be non-null and non-empty; the password is not
     * checked, so an entry with an empty password still counts as real.
     */
    public boolean isRealConfiguration() {
        return !StringUtils.isEmpty(serverUrl) && !StringUtils.isEmpty(userName);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof VMwareConfiguration)) {
            return false;
        }
        VMwareConfiguration o = (VMwareConfiguration) other;
        return serverUrl.equals(o.serverUrl) &&
               userName.equals(o.userName) &&
               encryptedPassword.equals(o.encryptedPassword);
    }

    @Override
    public int hashCode() {
        // XOR of the three field hashes, so objects equal under equals always share a hash code.
        return serverUrl.hashCode() ^ userName.hashCode() ^ encryptedPassword.hashCode();
    }
}
