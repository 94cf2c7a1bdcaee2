package com.zenlavio.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** GlobUtils, DurationUtils and CommandParser: the small text rules used by filters, labels and launched commands. */
public class TextRulesTest {

    private static boolean glob(String glob, String text) {
        return text.matches(GlobUtils.globToRegex(glob));
    }

    @Test
    public void globWildcardsAndEscapes() {
        assertTrue(glob("*.txt", "notes.txt"));
        assertFalse(glob("*.txt", "notes_txt"));
        assertTrue(glob("a?c", "abc"));
        assertFalse(glob("a?c", "ac"));
        // regex meta characters are literal in a glob
        assertTrue(glob("f(1)+[x]{2}|^$", "f(1)+[x]{2}|^$"));
        assertFalse(glob("a.b", "axb"));
        // an escaped star or question mark is literal
        assertTrue(glob("a\\*", "a*"));
        assertFalse(glob("a\\*", "ab"));
        assertTrue(glob("a\\?", "a?"));
        // a backslash before anything else, or at the end, is a literal backslash
        assertTrue(glob("a\\b", "a\\b"));
        assertTrue(glob("a\\", "a\\"));
    }

    @Test
    public void durationShowsTwoLargestUnits() {
        assertEquals("1 day 1 hour", DurationUtils.getDurationString(90061000L));
        assertEquals("2 days 0 hours", DurationUtils.getDurationString(2 * 86400000L + 59 * 60000L));
        assertEquals("1 hour 2 min", DurationUtils.getDurationString(3723000L));
        assertEquals("1 min 1 sec", DurationUtils.getDurationString(61999L));
        assertEquals("59 sec", DurationUtils.getDurationString(59999L));
        assertEquals("0 sec", DurationUtils.getDurationString(999L));
    }

    private static List<String> split(String command) {
        return new CommandParser().split(command);
    }

    @Test
    public void commandSplittingQuotesAndEscapes() {
        assertEquals(Arrays.asList("run", "a b", "c"), split("  run  \"a b\"   c "));
        assertEquals(Arrays.asList("a\"b"), split("a\\\"b"));
        assertEquals(Arrays.asList("a\\b"), split("a\\b"));
        assertEquals(Arrays.asList("a\\b"), split("a\\\\b"));
        assertEquals(Arrays.asList("x", ""), split("x \"\""));
        assertEquals(Arrays.asList("abc", "def"), split("abc\"def\""));
        assertEquals(Arrays.asList("say", "he said \"hi\""), split("say \"he said \\\"hi\\\"\""));
        // an unclosed quote keeps what was read
        assertEquals(Arrays.asList("a", "b c"), split("a \"b c"));
        assertEquals(Collections.emptyList(), split("   "));
    }
}
