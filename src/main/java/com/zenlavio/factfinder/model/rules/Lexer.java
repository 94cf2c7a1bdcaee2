package com.zenlavio.factfinder.model.rules;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Scanner for display rules files, feeding {@link parser}. Each token's Symbol carries its
 * 0-based line in left and 0-based column in right; the parser and RulesEngine add 1 for the
 * user. Tokens:
 * <pre>
 *   ( ) : , ; + ..  &amp;&amp; || !  = =~ &lt; &lt;= &gt;= &gt; !=  all
 *   "string"  (\" and \\ are escapes, any other backslash is kept)
 *   /regex/ix (\/ is a slash, any other backslash is kept; trailing letters are modifiers)
 *   123  10.0.0.1  10.0.*  identifiers  # comment to end of line
 * </pre>
 */
public class Lexer implements Scanner {

    private final PushbackReader in;
    private int line, col; // position of the next character
    private int tokenLine; // line of the last token returned

    public Lexer(Reader in) {
        this.in = new PushbackReader(in, 2);
    }

    /** Line (as shown to the user) of the last token read; used for errors at end of input. */
    public int getYYLine() {
        return tokenLine + 1;
    }

    /** The character offset places ahead (0 or 1), without consuming it. */
    private int peek(int offset) throws IOException {
        int c = in.read();
        int d = offset == 0 || c == -1 ? c : in.read();
        if (d != -1 && offset == 1) in.unread(d);
        if (c != -1) in.unread(c);
        return d;
    }

    private int peek() throws IOException {
        return peek(0);
    }

    private int read() throws IOException {
        int c = in.read();
        if (c == '\n') {
            line++;
            col = 0;
        } else if (c != -1) {
            col++;
        }
        return c;
    }

    private boolean accept(char c) throws IOException {
        if (peek() == c) {
            read();
            return true;
        }
        return false;
    }

    @Override
    public Symbol next_token() throws Exception {
        int c = peek();
        while (Character.isWhitespace(c) || c == '#' || c == '\uFEFF') { // BOM of editors' UTF-8
            if (c == '#') {
                while (c != '\n' && c != -1) {
                    read();
                    c = peek();
                }
            } else {
                read();
                c = peek();
            }
        }
        int l = line;
        int k = col;
        if (c == -1) {
            return new Symbol(sym.EOF);
        }
        tokenLine = l;
        read();
        switch (c) {
        case '(': return new Symbol(sym.LPAREN, l, k);
        case ')': return new Symbol(sym.RPAREN, l, k);
        case ':': return new Symbol(sym.COLON, l, k);
        case ',': return new Symbol(sym.COMMA, l, k);
        case ';': return new Symbol(sym.SEMICOLON, l, k);
        case '+': return new Symbol(sym.PLUS, l, k);
        case '=': return new Symbol(accept('~') ? sym.BIND : sym.EQUALS, l, k);
        case '<': return new Symbol(accept('=') ? sym.LE : sym.LT, l, k);
        case '>': return new Symbol(accept('=') ? sym.GE : sym.GT, l, k);
        case '!': return new Symbol(accept('=') ? sym.NE : sym.NOT, l, k);
        case '&':
            if (accept('&')) return new Symbol(sym.AND, l, k);
            break;
        case '|':
            if (accept('|')) return new Symbol(sym.OR, l, k);
            break;
        case '.':
            if (accept('.')) return new Symbol(sym.DOTDOT, l, k);
            break;
        case '"':
            return new Symbol(sym.STRING_LITERAL, l, k, quoted('"', l, k, "string"));
        case '/':
            String pattern = quoted('/', l, k, "regular expression");
            StringBuilder mods = new StringBuilder();
            while (Character.isLetter(peek())) {
                mods.append((char) read());
            }
            return new Symbol(sym.REGEX_LITERAL, l, k, new String[] {pattern, mods.toString()});
        default:
            if (Character.isDigit(c) || c == '*' || c == '?') {
                return numberOrIp((char) c, l, k);
            }
            if (Character.isLetter(c) || c == '_') {
                StringBuilder sb = new StringBuilder().append((char) c);
                while (Character.isLetterOrDigit(peek()) || peek() == '_') {
                    sb.append((char) read());
                }
                String word = sb.toString();
                if (word.equalsIgnoreCase("all")) {
                    return new Symbol(sym.ALL, l, k);
                }
                return new Symbol(sym.IDENTIFIER, l, k, word);
            }
        }
        throw new RulesEngine.ParseException(l + 1, k + 1, "Unexpected character '" + (char) c + "'");
    }

    /** Reads up to the closing delimiter; only \delimiter and \\ are escapes. */
    private String quoted(char delim, int l, int k, String what) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1 || c == '\n') {
                throw new RulesEngine.ParseException(l + 1, k + 1, "Unterminated " + what);
            }
            if (c == delim) {
                return sb.toString();
            }
            if (c == '\\' && (peek() == delim || (delim == '"' && peek() == '\\'))) {
                c = read();
            }
            sb.append((char) c);
        }
    }

    /** Digits are a NUMBER; digits and globs joined by single dots are an IPV4. */
    private Symbol numberOrIp(char first, int l, int k) throws IOException {
        StringBuilder sb = new StringBuilder().append(first);
        boolean dotted = false;
        while (true) {
            int c = peek();
            if (Character.isDigit(c) || c == '*' || c == '?') {
                sb.append((char) read());
            } else if (c == '.' && sb.charAt(sb.length() - 1) != '.') {
                // a second dot right after this one is a "..", so the number ends here
                if (peek(1) == '.') {
                    break;
                }
                dotted = true;
                sb.append((char) read());
            } else {
                break;
            }
        }
        String s = sb.toString();
        if (dotted && !s.endsWith(".")) {
            return new Symbol(sym.IPV4, l, k, s);
        }
        if (s.matches("[0-9]+")) {
            try {
                return new Symbol(sym.NUMBER, l, k, Integer.valueOf(s));
            } catch (NumberFormatException e) {
                throw new RulesEngine.ParseException(l + 1, k + 1, "Number too large: " + s);
            }
        }
        throw new RulesEngine.ParseException(l + 1, k + 1, "Invalid number or IP address: " + s);
    }
}
