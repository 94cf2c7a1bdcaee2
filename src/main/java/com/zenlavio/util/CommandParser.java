/*
 * Splits a command string into argument tokens using a three-state machine. Whitespace separates
 * words, double quotes group text (whitespace included) into one token, and a backslash before a
 * quote or another backslash makes that character literal. split() walks the characters, builder
 * collects the current token, and flush() moves it into resultList. The state, builder and list
 * are instance fields that split() never resets, so a second call continues from the first call's
 * state and appends to and returns the same list.
 */
package com.zenlavio.util;

import java.util.ArrayList;
import java.util.List;

/** Parses a command into a list of arguments. Quotes are handled, and escaped characters can be use to put a quote in a single command. */
public class CommandParser {

    private enum State {
        Initial,
        InWord,
        InQuotes
    };

    private State state = State.Initial;
    private boolean cIsEscaped;
    private StringBuilder builder = new StringBuilder();
    private ArrayList<String> resultList = new ArrayList<String>();

    public List<String> split(String command) {
        for(int ci=0; ci<command.length(); ci++) {
            char cc = command.charAt(ci);
            // deal with escaping
            cIsEscaped = false;
            // A backslash followed by anything other than a quote or backslash, or at the end of
            // the input, is kept as an ordinary character.
            if ((cc == '\\') && (ci < (command.length() - 1))) {
                char nc = command.charAt(ci + 1);
                if ((nc == '"') || (nc == '\\')) {
                    ci++;
                    cc = nc;
                    cIsEscaped = true;
                }
            }
            // process char depending on state
            switch (state) {
                case Initial:
                    if (Character.isWhitespace(cc)) {
                        // skip
                    } else if (isUnescapedQuote(cc)) {
                        flush();
                        state = State.InQuotes;
                    } else {
                        appendChar(cc);
                        state = State.InWord;
                    }
                    break;
                case InWord:
                    if (Character.isWhitespace(cc)) {
                        flush();
                        state = State.Initial;
                    } else if (isUnescapedQuote(cc)) {
                        // A quote directly after a word ends that word, so abc"def" yields two
                        // tokens, abc and def.
                        flush();
                        state = State.InQuotes;
                    } else {
                        appendChar(cc);
                    }
                    break;
                case InQuotes:
                    if (isUnescapedQuote(cc)) {
                        // flush() runs while state is still InQuotes, so an empty pair of quotes
                        // still adds an empty-string token.
                        flush();
                        state = State.Initial;
                    } else {
                        appendChar(cc);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown state: " + state);
            }
        }
        // Emits the last word, and an unclosed quote still yields the text collected after it.
        flush();
        return resultList;
    }

    private boolean isUnescapedQuote(char c) {
        return !cIsEscaped && (c == '"');
    }

    private void appendChar(char c) {
        builder.append(c);
    }

    private void flush() {
        if ((builder.length() > 0) || (state == State.InQuotes)) {
            resultList.add(builder.toString());
            builder = new StringBuilder();
        }
    }
}
