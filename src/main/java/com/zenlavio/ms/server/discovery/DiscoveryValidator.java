package com.zenlavio.ms.server.discovery;

import com.zenlavio.util.DataUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks one discovery rule and rewrites its address in place. DiscoveryManager.makePlace relies
 * on this having run first, and it classifies strings in the same order.
 */
public class DiscoveryValidator
{
    /** matches a series of digits 0-9 */
    public static final String PURE_NUMBER = "[0-9]+";
    /**
     * Example: "5-20" or "5--20".
     */
    public static final String NUMBER_RANGE = "[0-9]+-+[0-9]+";
    /** matches an ASCII period ('.') */
    public static final String DOT = "\\.";
    /** matches the asterisk wildcard character */
    public static final String STAR = "\\*";

    /*
     * Cidr is an acronym for Classless Inter-Domain Routing
     * 
     * The minimum routable size for the public Internet backbone
     * is /24, so very few public routed networks will be smaller.
     * However, in rare cases networks can be routed as small as
     * a /32.
     */
    /** the minimum and maximum number of bits allowed in a prefix */
    public static final int MIN_CIDR_PREFIX_LENGTH = 22,
            MAX_CIDR_PREFIX_LENGTH = 32;
    
    /** matches a range of the form: dot, digits, one or more hyphens, digits at the end of the string */
    public static final Pattern rangePattern = Pattern.compile(
            DOT + NUMBER_RANGE + "$");

    /** matches a final octet composed solely of a single star */
    public static final Pattern wildcardPattern = Pattern.compile(
            DOT + STAR + "$");
    /** matches a slash followed by a series of digits at the end of the string */
    public static final Pattern cidrPattern = Pattern.compile(
            "/" + PURE_NUMBER + "$");
    /** matches a (final)dot followed by any number of digits at the end of the string */
    public static final Pattern ipPattern = Pattern.compile(
            DOT + PURE_NUMBER + "$");

    /** matches any character other than a dash, a period,
     * a letter or a digit
     */
    public static final Pattern illegalCharactersPattern =
            Pattern.compile("[^-.a-zA-Z0-9]");
    
    /**
     * Throws IOException, NumberFormatException or IllegalArgumentException, and the caller logs
     * and skips the rule.
     */
    public static void validateAndNormalize(DiscoveryConfiguration.PlaceDescriptor descriptor)
            throws IOException, NumberFormatException
    {
        String addresses = descriptor.getAddresses();
        
        // for safety, use the human readable name
        // in case addresses considered to be blank
        if (addresses.trim().isEmpty())
        {
            if (descriptor.getName().trim().isEmpty())
                throw new IOException("Discovery rule cannot be blank");
            
            // The name becomes the address and is then trimmed like any other address.
            descriptor.setAddresses(descriptor.getName());
            addresses = descriptor.getName();
        }
        addresses = addresses.trim();
        descriptor.setAddresses(addresses);

        // Ports 0 through 65535 are accepted.
        if (descriptor.getPort() < 0 || descriptor.getPort() > 65535)
            throw new IllegalArgumentException("port out of range:" +
                    descriptor.getPort());

        // validate
        int prefixLength = 24; // by default

        int lastDotIndex = addresses.lastIndexOf('.');
        String base = addresses.substring(0, lastDotIndex + 1);

        if (rangePattern.matcher(addresses).find())
        {
            String[] parts = addresses.substring(lastDotIndex + 1).split(
                    "-+");
            int fromAddress = Integer.parseInt(parts[0]);
            int toAddress = Integer.parseInt(parts[1]);
            if (fromAddress > toAddress)
                throw new IOException("An IP range's start " +
                        "cannot exceed its end");
            if (toAddress > 255)
                throw new IOException("IP ranges cannot exceed 255 " +
                        "in any octet");

            // this should be done to validate and automatically
            // resolve dns and throw an exception if it fails
            DataUtils.ip4ToIntStrict(base + fromAddress);
            InetAddress.getByName(base + fromAddress);
        }
        else if (wildcardPattern.matcher(addresses).find())
        {
            // this should be done to validate and automatically
            // resolve dns and throw an exception if it fails
            DataUtils.ip4ToIntStrict(base + "255");
            InetAddress.getByName(base + "255");
        }
        else if (cidrPattern.matcher(addresses).find())
        {
            int slashPosition = addresses.lastIndexOf('/');

            String leader = addresses.substring(0, slashPosition);
            // A value beyond the short range fails here with NumberFormatException before the
            // bounds checks.
            prefixLength = Short.parseShort(addresses.substring(slashPosition + 1));
            
            // Accepted prefixes are 22 through 32.
            if (prefixLength < MIN_CIDR_PREFIX_LENGTH)
                throw new IOException(
                        "CIDR IP prefixes shorter than " + MIN_CIDR_PREFIX_LENGTH +
                        " bits are not allowed");
            if (prefixLength > MAX_CIDR_PREFIX_LENGTH)
                throw new IOException(
                        "CIDR IP prefixes longer than " + MAX_CIDR_PREFIX_LENGTH +
                        " bits are invalid");

            // this should be done to validate and automatically
            // resolve dns and throw an exception if it fails
            DataUtils.ip4ToIntStrict(leader);
            // An exception from either the strict parse or the lookup rejects the rule.
            InetAddress.getByName(leader);
        }
        else
        {
            // if we've gotten here, it's a single place (not a range or subnet)
            validateSingleDiscoveryPlace(addresses);
        }
    }

    public static void validateSingleDiscoveryPlace(String addresses)
            throws IOException
    {
        // Anything ending in a dot and digits is treated as a dotted IPv4 address, so "host.123"
        // is parsed as an address, not a name. Other names may use only letters, digits, '-' and
        // '.'.
        if (ipPattern.matcher(addresses).find())
        {
            // ipToInt might throw an IOException or NumberFormatException
            // caller beware
            DataUtils.ip4ToIntStrict(addresses);
        }
        else
        {
            Matcher matcher = illegalCharactersPattern.matcher(addresses);
            if (matcher.find())
                throw new IOException("Illegal character in hostname: '" +
                        matcher.group() + "'");
        }
    }
}
