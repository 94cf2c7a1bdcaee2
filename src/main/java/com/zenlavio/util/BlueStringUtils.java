package com.zenlavio.util;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for working with Strings
 */
public class BlueStringUtils {

    public static final String HTML_BR = "<br/>";
    public static final String NEWLINE = System.getProperty("line.separator", "\n");

    /**
     * Convenience method for shortening strings to at most maxLength characters, useful when printing
     * to the command line, etc. Ellipses will be added to indicate that a string is not whole.
     * If the String is too long, the result is exactly its first <code>maxLength</code> characters followed by "...".
     *
     * @param s          The input String to elide
     * @param maxLength the maximum number of characters to keep
     *
     * @return an elided version of s with at maximum the first maxLength characters of s
     */
    public static String elide(final String s, final int maxLength) {
        // Null stays null and a negative limit gives "". A shortened result is maxLength + 3
        // characters; e.g. elide("abcdef", 3) gives "abc...".
        if (s == null) return null;
        if (maxLength < 0) return "";
        if (s.length() <= maxLength) return s;

        String out = s.substring(0, maxLength);
        if (maxLength < s.length()) {
            out += "...";
        }
        return out;
    }

    public static String padRight(String s, int n) {
        if (n < 0) n = 0;
        // Pads with spaces on the right to at least n characters, leaving longer strings
        // unchanged. E.g. padRight("ab", 4) gives "ab  ", and a null s prints as "null".
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        if (n < 0) n = 0;
        // Pads on the left instead, e.g. padLeft("ab", 4) gives "  ab".
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Inserts <code>&lt;br/&gt;</code> tags to break up lines longer than maxCharsPerLine characters,
     * for use in tooltips, dialogs, etc.. Breaks after the last non-word character
     * of the line if there is one, and otherwise just inserts a <code>&lt;br/&gt;</code>.
     * <p/>
     * Note: This method is meant to be used on Strings which do not already contain HTML tags or entities,
     * that can then be html-escaped for use in tooltips, labels, etc. Call this method before
     * escaping HTML characters (e.g. <code>&lt;</code>, etc).
     * <p/>
     * Note: the purpose of this method is to help with a specific common case, not for generalized parsing/linebreaking
     *
     * @param s             a string which does not contain html
     * @param maxCharsPerLine the number of characters per line, after which a break is inserted
     *
     * @return a string with internal <br/> tags inserted around
     */
    public static String addLineBreaksToHtmlString(final String s, final int maxCharsPerLine) {
        // Unlike the other helpers here, null gives "" rather than null.
        if (s == null) return "";
        if (s.length() <= maxCharsPerLine) return s;
        final StringBuilder sb = new StringBuilder(s);
        int whitespaceIndex = -1;
        int indexAtStartOfLine = 0;
        for (int i = 0; i < sb.length(); ++i) {
            // Any non-word character becomes the latest break candidate.
            if (Pattern.matches("\\W", sb.subSequence(i, i+1))) {
                whitespaceIndex = i;
            }
            if (Pattern.matches("\\s", sb.subSequence(i, i+1))) {
                // Existing whitespace already lets the text wrap, so the line restarts after it
                // and the candidate is dropped.
                indexAtStartOfLine = i + 1;
                whitespaceIndex = -1;
            }
            // The current line has passed maxCharsPerLine characters.
            if (i > (indexAtStartOfLine + maxCharsPerLine - 1)) {
                if (whitespaceIndex != -1) {
                    // Breaks just after the last non-word character of the line; without one, the
                    // break goes at i and splits the word.
                    sb.insert(whitespaceIndex + 1, HTML_BR);
                    indexAtStartOfLine = whitespaceIndex + 1 + HTML_BR.length();
                    whitespaceIndex = -1;
                    // The new line's first character may not have been scanned yet.
                    i = indexAtStartOfLine - 1;
                    continue;
                }
                else {
                    sb.insert(i, HTML_BR);
                    indexAtStartOfLine = i + HTML_BR.length();
                }
                // Resumes scanning from the new line start, past the inserted tag.
                i = indexAtStartOfLine;
            }
        }
        return sb.toString();
    }

    /**
     * Inserts optional &lt;wbr&gt; tags after every non-alphanumeric, non-whitespace character
     * outside of HTML tags and entities, so that longer tokens (URLs, emails) can wrap onto the next line.
     *
     * Returns null if text is null.
     *
     * @param text              the text to insert optional breaks in
     *
     * @return a string with <wbr> tags inserted
     */
    public static String addOptionalHtmlBreaks(final String text) {
        if (text == null) return null;

        boolean insideTag = false;
        boolean insideEntity = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            sb.append(c);
            if (c == '<') {
                insideTag = true;
            }
            else if (insideTag && c == '>') {
                insideTag = false;
            }
            else if (c == '&') {
                insideEntity = true;
            }
            else if (insideEntity && c == ';') {
                insideEntity = false;
            }
            // No <wbr> follows the last character, or any character inside a tag or entity. A
            // closing '>' or ';' has already cleared its flag, so one follows it. E.g. "a.b" gives
            // "a.<wbr>b".
            if (i < text.length() - 1 && !insideTag && !insideEntity && !Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                sb.append("<wbr>");
            }
        }
        return sb.toString();
    }

    /**
     * Adds break tags to long strings encoded as HTML. A <code>&lt;br/&gt;</code> is inserted after a
     * non-alphanumeric character (except '_') outside of tags and entities, once at least
     * <code>lengthBeforeBreak</code> visible characters have passed since the last break.
     *
     * Returns null if html is null.
     *
     * @param html the html you want to insert breaks in
     *
     * @return a string with breaks inserted 
     */
    public static String addHtmlBreaksToHtml(final String html, final int lengthBeforeBreak) {
        // lengthBeforeBreak must be positive. With 0, the modulo below throws ArithmeticException
        // on the first character.
        if (html == null) return null;

        boolean insideTag = false;
        boolean insideEntity = false;
        boolean breakBeforeNonAlpha = false;
        boolean breakAfterNonAlpha = false;
        int lengthSinceBreak = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < html.length(); ++i) {
            final char c = html.charAt(i);
            sb.append(c);
            // Visible characters are those outside tags and entities, other than '>'.
            boolean isWordChar = c != '>';
            if (c == '<') {
                insideTag = true;
            }
            else if (insideTag && !isWordChar) {
                insideTag = false;
            }
            else if (c == '&') {
                insideEntity = true;
            }
            else if (insideEntity && c == ';') {
                insideEntity = false;
            }
            isWordChar = !insideTag && !insideEntity && isWordChar;
            if (!breakAfterNonAlpha && isWordChar) {
                // Counting pauses while a break is pending.
                ++lengthSinceBreak;
            }

            // Once the count reaches a multiple of lengthBeforeBreak, a break stays pending until
            // a suitable character arrives.
            breakAfterNonAlpha = breakAfterNonAlpha || lengthSinceBreak % lengthBeforeBreak == 0 && lengthSinceBreak > 0;

            // The break goes after a visible character that is not a letter, a digit or '_', and
            // never after the first or last character. E.g. with 5, "abcde-fgh" gives
            // "abcde-<br/>fgh".
            if ( i > 0 && i < html.length() - 1 &&
                 isWordChar &&
                 !Character.isLetterOrDigit(c) &&
                 c != '_' && 
                 breakAfterNonAlpha ) {
                
                sb.append(HTML_BR);
                lengthSinceBreak += 1;
                breakAfterNonAlpha = false;
            }
        }
        return sb.toString();
    }

    public static String nonNull(String s) {
        if (s == null) {
            s = "";
        }
        return s;
    }

    public static String nullIfEmpty(String s) {
        if (isEmpty(s)) {
            s = null;
        }
        return s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static final String EMPTY = "";
    
    /**
     * Inserts a space before every upper-case letter except the first character. E.g. "fooBar"
     * gives "foo Bar" and "ABc" gives "A Bc". Null throws NullPointerException.
     */
    public static String convertCamelCaseToSpaces(String intext) {
        String tempText = EMPTY;
        for (int i = 0; i < intext.length(); i++) {
            char currentChar = intext.charAt(i);
            if (i != 0 && Character.isUpperCase(currentChar)) {
                tempText += " ";
            }
            tempText += intext.charAt(i);
        }
        return tempText;
    }

    /**
     * Replaces each \r and \n character with a space
     */
    public static String cleanUpForScripts(String s) {
        // Each character becomes one space, so "\r\n" turns into two spaces and the length is
        // kept. Null gives "".
        return nonNull(StringUtils.replaceChars(s, "\r\n", "  "));
    }

    /**
     * Escapes the given string for use in HTML, PLUS escapes the "/" character for insertion in script blocks (etc).
     */
    public static String escapeHtml(String s) {
        // Null stays null. E.g. "a/b" gives "a&#0047;b".
        return (s == null)
                ? null
                : StringEscapeUtils.escapeHtml4(s).replace("/", "&#0047;");
    }

    public static String pluralize(int count, String prefix, String pluralSuffix, String singularSuffix) {
        // Only exactly 1 takes the singular form; 0 and negatives are plural. E.g. pluralize(2,
        // "file", "s") gives "files".
        if (count == 1) return prefix + singularSuffix;
        return prefix + pluralSuffix;
    }

    public static String pluralize(int count, String prefix, String pluralSuffix) {
        return pluralize(count, prefix, pluralSuffix, EMPTY);
    }

    public static String pluralWord(int count, String pluralWord, String singularWord) {
        return pluralize(count, EMPTY, pluralWord, singularWord);
    }

}
