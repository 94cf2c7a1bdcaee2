/*
 * Parses rule text into whatever values the semantic actions build, by running the java_cup LR
 * engine over packed production, action and reduce tables. Tokens come from the Scanner handed to
 * a constructor and are matched by the integer codes declared in sym. On each reduction the engine
 * calls do_action, which forwards to the CUP$parser$actions object that init_actions creates.
 * Recoverable errors are printed to standard error with one-based positions. Fatal errors are
 * always turned into RulesEngine.ParseException, so callers see a checked exception rather than
 * console output.
 */
package com.zenlavio.factfinder.model.rules;

import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

public class parser extends java_cup.runtime.lr_parser {  

  /**
   * The no-argument form leaves the scanner unset, so one has to be supplied through the runtime's
   * setScanner before parsing.
   */
  public parser() {super();}  
  public parser(Scanner in, SymbolFactory sfin) {super(in,sfin);}
  public parser(Scanner in) {super(in);}
  
   /**
    * Expanded once, at class load, by unpackFromStrings into a short matrix that the runtime reads
    * on every reduction. It must stay in step with the action and reduce tables and with the
    * numbering of cases in the actions class.
    */
   protected final static short _production_table[][] = unpackFromStrings(new String[] {
    "\000\051\000\002\006\004\000\002\002\004\000\002\006" +
    "\002\000\002\010\006\000\002\012\005\000\002\012\005" +
    "\000\002\012\005\000\002\012\005\000\002\012\005\000" +
    "\002\012\005\000\002\012\005\000\002\012\005\000\002" +
    "\012\004\000\002\012\003\000\002\012\004\000\002\012" +
    "\010\000\002\012\010\000\002\003\003\000\002\003\003" +
    "\000\002\003\003\000\002\003\003\000\002\003\003\000" +
    "\002\003\003\000\002\007\005\000\002\007\003\000\002" +
    "\014\006\000\002\014\003\000\002\015\005\000\002\015" +
    "\003\000\002\011\004\000\002\011\005\000\002\011\005" +
    "\000\002\013\005\000\002\013\003\000\002\005\005\000" +
    "\002\005\003\000\002\004\004\000\002\004\002\000\002" +
    "\002\003\000\002\002\003\000\002\002\003" });
  public short[][] production_table() {
    return _production_table;
  }
  /**
   * Looked up by current state and lookahead terminal code to choose between shift, reduce or
   * error. The terminal codes it is keyed on are the constants in sym, so renumbering sym breaks
   * it.
   */
  protected final static short _action_table[][] = unpackFromStrings(new String[] {
    "\000\101\000\012\002\uffff\005\uffff\013\uffff\026\uffff\001" +
    "\002\000\012\002\012\005\011\013\006\026\007\001\002" +
    "\000\010\007\070\011\015\012\016\001\002\000\010\005" +
    "\011\013\006\026\007\001\002\000\034\004\023\005\032" +
    "\006\ufff4\007\ufff4\011\ufff4\012\ufff4\017\030\020\031\021" +
    "\024\022\021\023\025\024\027\025\022\001\002\000\012" +
    "\002\001\005\001\013\001\026\001\001\002\000\010\005" +
    "\011\013\006\026\007\001\002\000\004\002\000\001\002" +
    "\000\010\006\014\011\015\012\016\001\002\000\012\006" +
    "\ufffd\007\ufffd\011\ufffd\012\ufffd\001\002\000\010\005\011" +
    "\013\006\026\007\001\002\000\010\005\011\013\006\026" +
    "\007\001\002\000\012\006\ufff6\007\ufff6\011\015\012\ufff6" +
    "\001\002\000\012\006\ufff7\007\ufff7\011\ufff7\012\ufff7\001" +
    "\002\000\004\031\uffed\001\002\000\012\006\ufff3\007\ufff3" +
    "\011\ufff3\012\ufff3\001\002\000\004\030\066\001\002\000" +
    "\004\031\uffee\001\002\000\004\031\uffec\001\002\000\004" +
    "\031\065\001\002\000\004\031\uffeb\001\002\000\012\025" +
    "\063\026\062\027\064\031\ufff0\001\002\000\004\031\uffef" +
    "\001\002\000\012\025\037\026\041\031\035\032\036\001" +
    "\002\000\006\006\055\010\046\001\002\000\022\006\uffda" +
    "\010\uffda\015\uffda\016\053\025\uffda\026\uffda\031\uffda\032" +
    "\uffda\001\002\000\022\006\uffd9\010\uffd9\014\051\015\uffd9" +
    "\025\uffd9\026\uffd9\031\uffd9\032\uffd9\001\002\000\020\006" +
    "\uffe0\010\uffe0\015\uffe0\025\uffe0\026\uffe0\031\uffe0\032\uffe0" +
    "\001\002\000\022\006\uffe7\010\uffe7\015\uffe7\016\uffe7\025" +
    "\uffe7\026\uffe7\031\uffe7\032\uffe7\001\002\000\020\006\uffdb" +
    "\010\uffdb\015\uffdb\025\uffdb\026\uffdb\031\uffdb\032\uffdb\001" +
    "\002\000\004\005\044\001\002\000\022\006\uffe5\010\uffe5" +
    "\015\uffe5\016\uffe5\025\uffe5\026\uffe5\031\uffe5\032\uffe5\001" +
    "\002\000\006\006\uffde\010\uffde\001\002\000\012\025\037" +
    "\026\041\031\035\032\036\001\002\000\006\006\047\010" +
    "\046\001\002\000\012\025\037\026\041\031\035\032\036" +
    "\001\002\000\022\006\uffe8\010\uffe8\015\uffe8\016\uffe8\025" +
    "\uffe8\026\uffe8\031\uffe8\032\uffe8\001\002\000\006\006\uffdf" +
    "\010\uffdf\001\002\000\004\031\052\001\002\000\020\006" +
    "\uffe1\010\uffe1\015\uffe1\025\uffe1\026\uffe1\031\uffe1\032\uffe1" +
    "\001\002\000\006\025\037\026\041\001\002\000\022\006" +
    "\uffe6\010\uffe6\015\uffe6\016\uffe6\025\uffe6\026\uffe6\031\uffe6" +
    "\032\uffe6\001\002\000\006\004\057\017\056\001\002\000" +
    "\004\025\061\001\002\000\004\030\060\001\002\000\012" +
    "\006\ufff1\007\ufff1\011\ufff1\012\ufff1\001\002\000\012\006" +
    "\ufff2\007\ufff2\011\ufff2\012\ufff2\001\002\000\012\006\ufff8" +
    "\007\ufff8\011\ufff8\012\ufff8\001\002\000\012\006\ufffc\007" +
    "\ufffc\011\ufffc\012\ufffc\001\002\000\012\006\ufff9\007\ufff9" +
    "\011\ufff9\012\ufff9\001\002\000\012\006\ufffa\007\ufffa\011" +
    "\ufffa\012\ufffa\001\002\000\012\006\ufffb\007\ufffb\011\ufffb" +
    "\012\ufffb\001\002\000\012\006\ufff5\007\ufff5\011\ufff5\012" +
    "\ufff5\001\002\000\004\026\072\001\002\000\006\010\101" +
    "\015\102\001\002\000\020\010\uffdc\015\uffdc\017\074\025" +
    "\uffdc\026\uffdc\031\uffdc\032\uffdc\001\002\000\006\010\uffe9" +
    "\015\uffe9\001\002\000\006\025\037\026\077\001\002\000" +
    "\016\010\uffe4\015\uffe4\025\037\026\041\031\035\032\036" +
    "\001\002\000\016\010\uffdd\015\uffdd\025\uffdd\026\uffdd\031" +
    "\uffdd\032\uffdd\001\002\000\010\005\044\010\uffe3\015\uffe3" +
    "\001\002\000\010\010\uffe2\015\uffe2\016\053\001\002\000" +
    "\004\026\072\001\002\000\012\002\ufffe\005\ufffe\013\ufffe" +
    "\026\ufffe\001\002\000\006\010\uffea\015\uffea\001\002" });
  public short[][] action_table() {
    return _action_table;
  }
  /**
   * Gives the state to enter after a reduction, looked up by the state left uncovered on the stack
   * and the reduced nonterminal.
   */
  protected final static short _reduce_table[][] = unpackFromStrings(new String[] {
    "\000\101\000\004\006\003\001\001\000\006\010\007\012" +
    "\004\001\001\000\002\001\001\000\004\012\066\001\001" +
    "\000\004\003\025\001\001\000\002\001\001\000\004\012" +
    "\012\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\004\012\017\001\001\000\004\012\016\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\014\002\042\005\032\013" +
    "\037\014\041\015\033\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\014\002\042\005\044\013\037\014" +
    "\041\015\033\001\001\000\002\001\001\000\012\002\047" +
    "\013\037\014\041\015\033\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\004" +
    "\014\053\001\001\000\002\001\001\000\002\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\006\007\070\011\072\001\001\000\002\001\001\000" +
    "\004\004\074\001\001\000\002\001\001\000\006\014\041" +
    "\015\077\001\001\000\012\002\075\013\037\014\041\015" +
    "\033\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\004\011\102\001\001\000\002\001\001\000" +
    "\002\001\001" });
  public short[][] reduce_table() {
    return _reduce_table;
  }
  /**
   * Stays null until init_actions runs, and do_action depends on it being set.
   */
  protected CUP$parser$actions action_obj;
  protected void init_actions() {
    action_obj = new CUP$parser$actions(this);
  }
  /**
   * act_num selects which production's action runs, while _stack and top let that action read the
   * right-hand-side symbols already on the parse stack.
   */
  public Symbol do_action(int act_num, lr_parser parser, Stack _stack, int top) throws Exception {
    return action_obj.CUP$parser$do_action(act_num, parser, _stack, top);
  }
  /**
   * Parsing begins in row 0 of the action table.
   */
  public int start_state() {
    return 0;
  }
  /**
   * Production index the runtime treats as the start production.
   */
  public int start_production() {
    return 1;
  }
  /**
   * Must equal the code the scanner returns at end of input, or the parser never sees end of
   * input.
   */
  public int EOF_sym() {
    return sym.EOF;
  }
  public int error_sym() {
    return sym.error;
  }
  /**
   * Lets the runtime map symbol codes back to the names declared in sym when building messages.
   */
  public Class getSymbolContainer() {
    return sym.class;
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

  
  /**
   * Every branch throws, so control never returns to the engine after a fatal error.
   */
  public void report_fatal_error(String message, Object info) throws RulesEngine.ParseException {
    if (info instanceof Symbol) {
      Symbol symbol = (Symbol) info;
      // A left and right of -1 carry no position, so the line comes from the scanner instead,
      // which requires the scanner to be a Lexer.
      if (symbol.left == -1 && symbol.right == -1) {
        throw new RulesEngine.ParseException(((Lexer) getScanner()).getYYLine(),"Syntax error: " + message);
      }
      // Both coordinates are shifted by one, matching the numbering used in report_error.
      throw new RulesEngine.ParseException(symbol.left+1, symbol.right+1,"Syntax error: " + message);
    } else {
      // Non-Symbol info yields an exception with no position at all.
      throw new RulesEngine.ParseException("Syntax error: " + message);
    }
  }  

}
