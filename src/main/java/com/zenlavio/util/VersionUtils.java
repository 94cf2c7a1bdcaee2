package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * We embed three strings in the jars:
 * 
 * Serializable String = build number of the last version that introduced a breaking change
 * (e.g. changes to javabean field names) in the serializable properties of classes that make up
 * the REST API.
 * 
 * Release String = should look like 6.7.8 (Service version)
 * 
 * Build String = should be something like "Build 123", "Apr-21-11" or "alpha 3" - usually
 * includes a build number in it.
 */
public final class VersionUtils {

  /**
   * Attribute on the WS jar for the packaged serializable string
   */
  public static final String ManifestChecksumAttribute = "Com-Zenlavio-Serializable-String";

  /**
   * Same text as UnknownVersionOrReleaseString, so a checksum that couldn't be read counts as
   * unknown, and isChecksumMismatch never reports a mismatch for it.
   */
  public static final String DefaultSerializableChecksum = "unknown";

  public static final String UnknownVersionOrReleaseString = "unknown";

  /**
   * @return the serializable string compiled into this version
   */
  public static String getSerializableChecksumString() {
    try {
      // A missing resource or an empty file shows up here as an exception from the reader, so
      // every read failure is logged and falls back to the default.
      return getVersionStringUnchecked("release/serializable.txt");
    } catch (Exception e) {
      Globals.Log.error("Can't get the serializable string: " + e);
      return DefaultSerializableChecksum;
    }
  }

  /**
   * Compare a local serializable checksum and a remote serializable checksum.
   * If they are different, then this could mean we have versions with these
   * two checksums that aren't compatible to communicate over the REST api.
   * 
   * @param localChecksum
   *          the string from the local version
   * @param remoteChecksum
   *          the string from the server version
   * @return true if localChecksum and remoteChecksum are both known, and they are not equal.
   * @throws NullPointerException
   *           if either checksum is null
   */
  public static boolean isChecksumMismatch(String localChecksum, String remoteChecksum) {
    if (localChecksum == null) throw new NullPointerException("localChecksum");
    if (remoteChecksum == null) throw new NullPointerException("remoteChecksum");

    // If either side is unknown, compatibility can't be judged, so that is not a mismatch. Only
    // two known strings that differ count as one.
    return !isUnknown(remoteChecksum) && !isUnknown(localChecksum)
        && !localChecksum.equals(remoteChecksum);
  }

  private static boolean isUnknown(String version) {
    return UnknownVersionOrReleaseString.equals(version);
  }

  public static boolean isBeta() {
    return false;
  }

  /**
   * @return the release string compiled into this version
   */
  public static String getReleaseString() {
    try {
      return getVersionStringUnchecked("release/ReleaseString.txt");
    } catch (Exception e) {
      Globals.Log.error("Can't get the release string: " + e);
      return UnknownVersionOrReleaseString;
    }
  }

  /**
   * @return the build string compiled into this version
   */
  public static String getBuildString() {
    try {
      return getVersionStringUnchecked("release/BuildString.txt");
    } catch (Exception e) {
      Globals.Log.error("Can't get the build string: " + e);
      return UnknownVersionOrReleaseString;
    }
  }

  /**
   * Summary string from the release and build strings.
   * 
   * @return a string like "Jun 21 a sdkfsdf (build 7)"
   */
  public static String getSummaryString() {
    // Each part falls back to "unknown" on its own, e.g. "6.7.8 (unknown)" when only the build
    // string can't be read.
    return getReleaseString() + " (" + getBuildString() + ")";
  }

  /**
   * Read the first line of the resource path from the classpath and
   * return it stripped of whitespace.
   * 
   * @param resourcePath
   *          A resource path, resolved by the class loader of this class.
   * @return the contents of the resource
   */
  private static String getVersionStringUnchecked(String resourcePath) throws IOException {
    InputStream stream = VersionUtils.class.getClassLoader()
        .getResourceAsStream(resourcePath);
    // Uses the platform default charset. Only the first line is read.
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
    try {
      return reader.readLine().trim();
    } finally {
      reader.close();
    }
  }

  public static final Pattern MajorMinorVersionRegex = Pattern.compile(
      "^(\\d+)\\.(\\d+).*");

  /**
   * Compares two versions like "9.5.3.9 alpha2" and "9.6" and returns -1, 0, or 1 if version1 semantically precedes, equals, or succeeds
   * another.
   * 
   * @return -1, 0, or 1 if version1 comes before, equals, or succeeds another version.
   * @throws IllegalArgumentException
   *           if either version string doesn't start with at least a 'd.d' version.
   */
  public static int compareMajorMinorVersions(String version1, String version2) {
    Matcher versionMatcher1 = MajorMinorVersionRegex.matcher(version1);
    if (!versionMatcher1.matches()) throw new IllegalArgumentException("'" + version1 + "' is not a valid version string");
    Matcher versionMatcher2 = MajorMinorVersionRegex.matcher(version2);
    if (!versionMatcher2.matches()) throw new IllegalArgumentException("'" + version2 + "' is not a valid version string");

    // ok to just compare the first two numbers
    int compareVersionParts = compareVersionParts(versionMatcher1.group(1), versionMatcher2.group(1));
    if (compareVersionParts == 0) compareVersionParts = compareVersionParts(versionMatcher1.group(2), versionMatcher2.group(2));

    return compareVersionParts;
  }

  static int compareVersionParts(String string1, String string2) {
    String defaultString1 = StringUtils.defaultIfEmpty(string1, "0");
    String defaultString2 = StringUtils.defaultIfEmpty(string2, "0");

    // A digit run beyond the int range makes Integer.valueOf throw NumberFormatException.
    return Integer.valueOf(defaultString1).compareTo(Integer.valueOf(defaultString2));
  }

  /**
   * Compare two version strings. Also works for build strings - see below. The algorithm for deciding precedence:
   * 
   * <ol>
   * <li>Packed MajorVersion (first two parts) of each, compare them (Integer.valueOf) and return on difference
   * 
   * <li>Packed ServiceDotBuild (the rest, beginning with the dot and any tags), compare them (Integer.valueOf) and return on difference
   * 
   * <li>Compare presence of tags (like 'dev' or 'beta') and return on difference
   * 
   * <li>Equal, return 0
   * </ol>
   * 
   * A null version precedes any non-null version.
   * 
   * @param version1
   *          A version string like "9.5.3.9 alpha2" or a buildString
   * @param version2
   *          A version string like "9.5.3.9 alpha2" or a buildString
   * 
   * @return Negative if version1 semantically precedes version2, 0 if they are semantically equal, Positive if version1 succeeds version2
   * @throws IllegalArgumentException
   *           if either version string doesn't start with at least a 'd.d' version.
   */
  public static int compareVersions(String version1, String version2) {
    // Two nulls are equal.
    if (version1 == null) return (version2 == null) ? 0 : -1;
    if (version2 == null) return 1;

    // compare actual version part, the first 2 numbers e.g. 9.5
    int compareMajorMinorVersions = compareMajorMinorVersions(version1, version2);
    if (compareMajorMinorVersions == 0) {

      // compare the service "digits" e.g. .1
      String serviceDotBuild1 = extractServiceDotBuild(version1);
      String serviceDotBuild2 = extractServiceDotBuild(version2);
      int compareService = compareMajorMinorVersions(serviceDotBuild1, serviceDotBuild2);

      if (compareService == 0) {
        // compare presence of beta tag
        boolean beta1 = StringUtils.containsIgnoreCase(version1, "dev") || StringUtils.containsIgnoreCase(version1, "beta");
        boolean beta2 = StringUtils.containsIgnoreCase(version2, "dev") || StringUtils.containsIgnoreCase(version2, "beta");

        // Tags are searched anywhere in the string, ignoring case. Only when exactly one side is
        // tagged does that side sort first; if both or neither are tagged, the result is 0.
        if (beta1 ^ beta2) {
          if (beta1) // version 1 is actually the beta
            return -1;
          return 1;
        }
      }
      return compareService;
    }
    return compareMajorMinorVersions;
  }

  /**
   * Get the minor version (packed service and build digits of the version string into a string with the format a.b).
   * 
   * @param aVersion
   *          e.g. "9.5.2.12 alpha2"
   * @return the remaining packed (minor) version, e.g. "2.12", or null if aVersion doesn't start with a 'd.d' version
   */
  static String extractServiceDotBuild(String aVersion) {
    Matcher versionMatcher = MajorMinorVersionRegex.matcher(aVersion);
    if (versionMatcher.matches()) {
      // Everything after the minor digits, e.g. ".2 (build 10561)" from "9.5.2 (build 10561)".
      String remainingVersionParts = aVersion.substring(versionMatcher.end(2));
      // remaining parts look like: ''
      // or like '.2'
      // or like '.2 alpha1'
      // or like '.2-beta'
      // or like '.2-beta1'
      // or like '.2.(build 10561)'
      // or like '.2-beta1.(build 10531)'
      // or like '.2.12 alpha2'
      Pattern pattern = Pattern.compile("(?:-\\w+)?(?:\\.(\\d+))?(?:[-\\ ]\\w+)?(?:[.\\ ]?\\(.*?(\\d+)\\)|\\.(\\d+)(?:[-\\ ]\\w+)?)?");
      Matcher matcher = pattern.matcher(remainingVersionParts);
      if (matcher.matches()) {
        // A missing service or build number becomes 0, so "9.5" yields "0.0" and "9.5.2-beta"
        // yields "2.0".
        String build = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        return StringUtils.defaultIfEmpty(matcher.group(1), "0") + "." + StringUtils.defaultIfEmpty(build, "0");
      } else {
        return "0.0";
      }
    }

    // all strings failed to parse
    return null;
  }

  /**
   * Compare two version or build strings and return the oldest & least.
   * 
   * @return str1 if it is non-null and older than str2, or if str2 is null; otherwise str2
   */
  public static String oldest(String str1, String str2) {
    // && binds tighter than ||, so str1 wins when it is older or when str2 is null. Two nulls give
    // null. Non-null strings without a leading 'd.d' throw IllegalArgumentException.
    return (str1 != null && compareVersions(str1, str2) < 0 || str2 == null) ? str1 : str2;
  }

  /**
   * Evaluates the build string for a build number. Accepts any string, preferably one that matches the common build format of {alphanumeric}
   * {separator} {build}.
   * 
   * @return the build number, or null if the build string contains none
   */
  public static String getBuildNumber() {
    // The lazy prefix picks the first digit run: "Build 123" gives "123" and "Apr-21-11" gives
    // "21".
    Matcher matcher = Pattern.compile(".*?(\\d+)\\D*.*").matcher(getBuildString());
    if (!matcher.matches()) return null;

    return matcher.group(1);
  }

  /**
   * Compares our versionOrBuildString to theirNewerVersionOrBuild and returns theirNewerVersionOrBuild if it's newer than
   * versionOrBuildString.
   * 
   * @return theirNewerVersionOrBuild if it's newer than ours or ours is unknown, otherwise null
   */
  @Nullable
  public static String getLatestIfNewerOrNull(String oursVersionOrBuild, String theirsNewerVersionOrBuild) {
    if (oursVersionOrBuild == null) return null;

    // Any string starting with "unknown", including the read-failure fallback, counts as unknown.
    // Theirs is returned as is, even if it is null.
    if (oursVersionOrBuild.startsWith(VersionUtils.UnknownVersionOrReleaseString)) return theirsNewerVersionOrBuild;

    // A null theirs compares as older, so null comes back. Strings without a leading 'd.d' throw
    // IllegalArgumentException.
    if (VersionUtils.compareVersions(oursVersionOrBuild, theirsNewerVersionOrBuild) < 0) return theirsNewerVersionOrBuild;

    return null;
  }

}
