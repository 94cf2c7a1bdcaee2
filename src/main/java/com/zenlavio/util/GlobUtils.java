package com.zenlavio.util;

public class GlobUtils
{
    /**
     * Converts standard glob meta characters to their java.util.regex equivalents.
     * Character classes [] are not supported.
     * @param glob a pattern that uses standard wildcard characters
     * @return java.util.regex-compatible matching pattern
     */
    public static String globToRegex(String glob) {
        // For example, "*.txt" becomes ".*\.txt", and a "\*" in the glob stays "\*", a literal
        // star.
        char[] chars = glob.toCharArray();
        StringBuilder result = new StringBuilder(2 * chars.length);

        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '*':
                    result.append(".*");
                    break;
                case '?':
                    result.append('.');
                    break;
                case '\\':
                    result.append('\\');
                    if (i == chars.length - 1) {
                        // backslash at end - make two so it is an escaped literal backslash
                        result.append('\\');
                    } else {
                        // is next char something we should escape?
                        if (isGlobMetaCharacter(chars[i+1])) {
                            result.append(chars[++i]);
                        } else {
                            // backslash followed some other char - add separately
                            result.append('\\');
                        }
                    }
                    break;
                default:
                    // is this something we should escape, using the java backslash syntax?
                    if (isRegexMetaCharacter(chars[i])) {
                        result.append('\\');
                    }
                    result.append(chars[i]);
            }
        }
        return result.toString();
    }

    private static boolean isRegexMetaCharacter(char c) {
        // from docs:  ([{\^-$|]})?*+.
        return "([{\\^-$|]})?*+.".indexOf(c) >= 0;
    }
    private static boolean isGlobMetaCharacter(char c) {
        return (c == '*' || c == '?');
    }
}
