package com.zenlavio.factfinder.model.rules;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

public class parser extends java_cup.runtime.lr_parser {  

  public parser() {super();}  
  public parser(Scanner in, SymbolFactory sfin) {super(in,sfin);}
  public parser(Scanner in) {super(in);}
  
   protected final static short _production_table[][] = unpackFromStrings(new String[] {
    "" });
  public short[][] production_table() {
    return _production_table;
  }
  protected final static short _action_table[][] = unpackFromStrings(new String[] {
    "" });
  public short[][] action_table() {
    return _action_table;
  }
  protected final static short _reduce_table[][] = unpackFromStrings(new String[] {
    "" });
  public short[][] reduce_table() {
    return _reduce_table;
  }
  protected CUP$parser$actions action_obj;
  protected void init_actions() {
    action_obj = new CUP$parser$actions(this);
  }
  public Symbol do_action(int act_num, lr_parser parser, Stack _stack, int top) throws Exception {
    return action_obj.CUP$parser$do_action(act_num, parser, _stack, top);
  }
  public int start_state() {
    return 0;
  }
  public int start_production() {
    return 1;
  }
  public int EOF_sym() {
    return sym.EOF;
  }
  public int error_sym() {
    return sym.error;
  }
  
  
  public void report_error(String message, Object info) {
    if (info instanceof Symbol) {
      Symbol symbol = (Symbol) info;
      System.err.println("On line " + (symbol.left + 1) + " at column " + (symbol.right + 1) + ":");
      System.err.println(message);
    } else {
      System.err.println(message);
    }
  }

  
  public void report_fatal_error(String message, Object info) throws RulesEngine.ParseException {
    if (info instanceof Symbol) {
      Symbol symbol = (Symbol) info;
      if (symbol.left == -1 && symbol.right == -1) {
        throw new RulesEngine.ParseException(((Lexer) getScanner()).getYYLine(),"Syntax error: " + message);
      }
      throw new RulesEngine.ParseException(symbol.left+1, symbol.right+1,"Syntax error: " + message);
    } else {
      throw new RulesEngine.ParseException("Syntax error: " + message);
    }
  }  

}
