/*
 * Integer codes for the terminal symbols that the scanner stamps on each Symbol and the parser
 * tables are keyed on. EOF and error are the values parser returns from EOF_sym and error_sym.
 */
package com.zenlavio.factfinder.model.rules;

public class sym {
/**
 * Codes run 0 to 24 without gaps or duplicates, which keeps every token distinct in the tables.
 */
public static final int EOF = 0;
public static final int error = 1;
public static final int BIND = 2;
public static final int LPAREN = 3;
public static final int RPAREN = 4;
public static final int COLON = 5;
public static final int COMMA = 6;
public static final int AND = 7;
public static final int OR = 8;
public static final int NOT = 9;
public static final int DOTDOT = 10;
public static final int SEMICOLON = 11;
public static final int PLUS = 12;
public static final int EQUALS = 13;
public static final int LT = 14;
public static final int LE = 15;
public static final int GE = 16;
public static final int GT = 17;
public static final int NE = 18;
public static final int STRING_LITERAL = 19;
public static final int IDENTIFIER = 20;
public static final int IPV4 = 21;
public static final int REGEX_LITERAL = 22;
public static final int NUMBER = 23;
public static final int ALL = 24;
}
