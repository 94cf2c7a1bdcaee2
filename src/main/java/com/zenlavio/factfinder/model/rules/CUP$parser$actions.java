/*
 * Builds the rules-engine object tree during a CUP LR parse. On each reduction the parser calls
 * CUP$parser$do_action with the production number. The matching case reads the right-hand-side
 * symbols from the parse stack, builds the semantic value and wraps it in a new Symbol from the
 * parser's symbol factory. Values flow bottom-up, from literals and comparisons through
 * predicates, verbs and rules to the rule list. List-valued nonterminals are created once by a
 * base case and then extended in place by each later reduction. Reduction 1 ends the parse by
 * calling done_parsing.
 */
package com.zenlavio.factfinder.model.rules;

import com.zenlavio.util.PortRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/** Defines a set of methods mapping grammar productions to actions. */
class CUP$parser$actions {

	/**
	 * Parser whose symbol factory creates every Symbol returned by the action method; the field is
	 * used only for getSymbolFactory, while the done_parsing call in reduction 1 goes to the
	 * parser_local argument.
	 */
	private final parser parser;

	/**
	 * Binds the action table to one parser instance; every case except the default calls
	 * parser.getSymbolFactory(), so the argument must be non-null before the first reduction.
	 */
	CUP$parser$actions(parser theParser) {
		parser = theParser;
	}

	/** Invoke a user supplied parse action. */
	public final Symbol CUP$parser$do_action(int act_num,
			lr_parser parser_local,
			Stack stack, int top) throws Exception {
		/* select the action based on the action number */
		switch (act_num) {

			// Stack layout for the cases below: stack.peek() is the last right-hand-side symbol
			// and elementAt(top - k) is k symbols beneath it, so a production of n symbols spans
			// top - (n-1) to top. Here rule_list has two symbols: the accumulated list at top - 1
			// and the newly reduced rule on top.
			case 0: {
				List Result = null;
				int rules_app = (((Symbol)stack.elementAt(top - 1)).left);
				int rules_appr = (((Symbol)stack.elementAt(top - 1)).right);
				List rules =
						(List) ((Symbol) stack.elementAt(top - 1)).value;
				int rule_list1app = ((Symbol) stack.peek()).left;
				int rule_list1appr = ((Symbol) stack.peek()).right;
				RulesEngine.Rule rule_list1 = (RulesEngine.Rule)
						((Symbol) stack.peek()).value;

				// Appends to the list carried up from the earlier reduction rather than copying
				// it, so the ArrayList seeded in case 2 grows by one rule per reduction, in source
				// order, and is the object case 1 finally returns.
				rules.add(rule_list1);

				Result = rules;
				// The left and right symbols given to newSymbol are the first and last
				// right-hand-side symbols, so the new nonterminal carries the source span of its
				// whole text; the second argument is the nonterminal's symbol id.
				return parser.getSymbolFactory().newSymbol("rule_list",
						4, ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()), Result);
			}
			// Start production: the finished rule list sits at top - 1 and the end-of-input symbol
			// is on top.
			case 1: {
				List Result = null;
				int rules_app = (((Symbol)stack.elementAt(top - 1)).left);
				int rules_appr = (((Symbol)stack.elementAt(top - 1)).right);
				List rules =
						(List) ((Symbol) stack.elementAt(top - 1)).value;

				Result = rules;
				// The start symbol is built before done_parsing so it can still be returned once
				// the parser has been told to stop; done_parsing sets the flag the LR driver
				// checks to leave its loop instead of reading further input.
				Symbol startSymbol = parser.getSymbolFactory().newSymbol("$START",
						0, ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()),
						Result);
				parser_local.done_parsing();
				return startSymbol;
			}
			// Empty rule_list: nothing is popped, so both position arguments are the symbol
			// already on top of the stack, and a fresh empty list becomes the seed that case 0
			// appends to. An input with no rules therefore yields an empty list, not null.
			case 2: {
				List Result = null;
				Result = new ArrayList<RulesEngine.Rule>();

				return parser.getSymbolFactory().newSymbol("rule_list",
						4, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// A rule spans four symbols: the predicate at top - 3 and the List at top - 1, while
			// the values at top - 2 and top are not read. The Rule receives that List object
			// itself, not a copy.
			case 3: {
				RulesEngine.Rule Result = null;
				int pred_app = (((Symbol)stack.elementAt(top - 3)).left);
				int pred_appr = (((Symbol)stack.elementAt(top - 3)).right);
				RulesEngine.Predicate pred =
						(RulesEngine.Predicate) ((Symbol) stack.elementAt(top - 3)).value;
				int actions_app = (((Symbol)stack.elementAt(top - 1)).left);
				int actions_appr = (((Symbol)stack.elementAt(top - 1)).right);
				List actions = (List) ((Symbol) stack.elementAt(
						top - 1)).value;

				Result = new RulesEngine.Rule(pred, actions);
				return parser.getSymbolFactory().newSymbol("rule",
						6, ((Symbol) stack.elementAt(top - 3)), ((Symbol) stack.peek()), Result);
			}
			// Three-symbol production that passes the predicate at top - 1 through unchanged; only
			// the source span widens, starting at top - 2 so it covers the outer symbols as well.
			case 4: {
				RulesEngine.Predicate Result = null;
				int pred_app = (((Symbol)stack.elementAt(top - 1)).left);
				int pred_appr = (((Symbol)stack.elementAt(top - 1)).right);
				RulesEngine.Predicate pred =
						(RulesEngine.Predicate) ((Symbol) stack.elementAt(top - 1)).value;

				Result = pred;
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Field compared with a single string: the field name is at top - 2 and the string on
			// top. The field symbol's own left and right positions, not the whole production's
			// span, go into the comparison. Cases 5, 6 and 8 share this shape and differ only in
			// the second operand and the integer code passed to StringComparison.
			case 5: {
				RulesEngine.Predicate Result = null;
				int field_app = (((Symbol)stack.elementAt(top - 2)).left);
				int field_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String field = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				String value = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringComparison(field, value, 19,
						field_app, field_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Same layout as case 5, but the top symbol's value is a String array rather than a
			// single string, and the code passed is 22.
			case 6: {
				RulesEngine.Predicate Result = null;
				int field_app = (((Symbol)stack.elementAt(top - 2)).left);
				int field_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String field = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int values_app = (((Symbol)stack.peek()).left);
				int values_appr = (((Symbol)stack.peek()).right);
				String []values = (String []) ((Symbol) stack.peek()).value;
				Result = new RulesEngine.StringComparison(field, values, 22,
						field_app, field_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Integer comparison: field at top - 2, operator at top - 1 and number on top. The
			// operator is an Integer code such as cases 17 to 22 produce, and IntComparison
			// receives it after the number, whereas the string cases pass their code as a literal.
			case 7: {
				RulesEngine.Predicate Result = null;
				int field_app = (((Symbol)stack.elementAt(top - 2)).left);
				int field_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String field = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int relop_app = (((Symbol)stack.elementAt(top - 1)).left);
				int relop_appr = (((Symbol)stack.elementAt(top - 1)).right);
				Integer relop = (Integer) ((Symbol) stack.elementAt(
						top - 1)).value;
				int n_app = (((Symbol)stack.peek()).left);
				int n_appr = (((Symbol)stack.peek()).right);
				Integer n = (Integer) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.IntComparison(field, n, relop, field_app,
						field_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Field-to-field comparison: both operands are field-name Strings read from top - 2
			// and top, and only the first field's positions are kept.
			case 8: {
				RulesEngine.Predicate Result = null;
				int field1_app = (((Symbol)stack.elementAt(top - 2)).left);
				int field1_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String field1 = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int field2_app = (((Symbol)stack.peek()).left);
				int field2_appr = (((Symbol)stack.peek()).right);
				String field2 = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringComparison(field1, field2,
						21, field1_app, field1_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Same three-symbol layout as case 5, but the String at top - 2 and that symbol's own
			// positions go to KeywordComparison.
			case 9: {
				RulesEngine.Predicate Result = null;
				int keyword_app = (((Symbol)stack.elementAt(top - 2)).left);
				int keyword_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String keyword = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				String value = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.KeywordComparison(keyword, value, keyword_app,
						keyword_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Binary predicate: the two sub-predicates sit at top - 2 and top with the symbol
			// between them unread, and the result is a Conjunction of the two. Because the result
			// is again a predicate, it can be an operand of a later reduction, so longer chains
			// become nested trees.
			case 10: {
				RulesEngine.Predicate Result = null;
				int pred1_app = (((Symbol)stack.elementAt(top - 2)).left);
				int pred1_appr = (((Symbol)stack.elementAt(top - 2)).right);
				RulesEngine.Predicate pred1 =
						(RulesEngine.Predicate) ((Symbol) stack.elementAt(top - 2)).value;
				int pred2_app = (((Symbol)stack.peek()).left);
				int pred2_appr = (((Symbol)stack.peek()).right);
				RulesEngine.Predicate pred2 =
						(RulesEngine.Predicate) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.Conjunction(pred1, pred2);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Identical to case 10 except that the two predicates are combined into a Disjunction.
			case 11: {
				RulesEngine.Predicate Result = null;
				int pred1_app = (((Symbol)stack.elementAt(top - 2)).left);
				int pred1_appr = (((Symbol)stack.elementAt(top - 2)).right);
				RulesEngine.Predicate pred1 =
						(RulesEngine.Predicate) ((Symbol) stack.elementAt(top - 2)).value;
				int pred2_app = (((Symbol)stack.peek()).left);
				int pred2_appr = (((Symbol)stack.peek()).right);
				RulesEngine.Predicate pred2 = (RulesEngine.Predicate) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.Disjunction(pred1, pred2);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Two-symbol prefix form: the predicate on top is wrapped in a Negation, and the span
			// starts at the symbol at top - 1.
			case 12: {
				RulesEngine.Predicate Result = null;
				int pred_app = (((Symbol)stack.peek()).left);
				int pred_appr = (((Symbol)stack.peek()).right);
				RulesEngine.Predicate pred =
						(RulesEngine.Predicate) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.Negation(pred);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()), Result);
			}
			// Bare identifier as a predicate: a one-symbol production, so both ends of the span
			// are the top symbol, and the identifier's positions go into SimplePredicate.
			case 13: {
				RulesEngine.Predicate Result = null;
				int id_app = (((Symbol)stack.peek()).left);
				int id_appr = (((Symbol)stack.peek()).right);
				String id =
						(String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.SimplePredicate(id, id_app, id_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Two-symbol form: identifier at top - 1 and string on top, combined into a
			// FunctionPredicate that keeps the identifier's positions.
			case 14: {
				RulesEngine.Predicate Result = null;
				int id_app = (((Symbol)stack.elementAt(top - 1)).left);
				int id_appr = (((Symbol)stack.elementAt(top - 1)).right);
				String id =
						(String) ((Symbol) stack.elementAt(
								top - 1)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				String value = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.FunctionPredicate(id, value, id_app, id_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()), Result);
			}
			// Six-symbol form: function name at top - 5, argument list at top - 3 and compared
			// string on top, while top - 4, top - 2 and top - 1 supply no values. The
			// StringFunction and the comparison both take the name's positions. Case 16 differs
			// only in comparing against a String array with code 22.
			case 15: {
				RulesEngine.Predicate Result = null;
				int id_app = (((Symbol)stack.elementAt(top - 5)).left);
				int id_appr = (((Symbol)stack.elementAt(top - 5)).right);
				String id =
						(String) ((Symbol) stack.elementAt(top - 5)).value;
				int args_app = (((Symbol)stack.elementAt(top - 3)).left);
				int args_appr = (((Symbol)stack.elementAt(top - 3)).right);
				List args = (List) ((Symbol) stack.elementAt(
						top - 3)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				String value = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringFunctionComparison(
						new RulesEngine.StringFunction(id, args.toArray(),
								id_app, id_appr), value, 19, id_app,
						id_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 5)), ((Symbol) stack.peek()), Result);
			}
			case 16: {
				RulesEngine.Predicate Result = null;
				int id_app = (((Symbol)stack.elementAt(top - 5)).left);
				int id_appr = (((Symbol)stack.elementAt(top - 5)).right);
				String id = (String) ((Symbol) stack.elementAt(top - 5)).value;
				int args_app = (((Symbol)stack.elementAt(top - 3)).left);
				int args_appr = (((Symbol)stack.elementAt(top - 3)).right);
				List args = (List) ((Symbol) stack.elementAt(top - 3)).value;
				int values_app = (((Symbol)stack.peek()).left);
				int values_appr = (((Symbol)stack.peek()).right);
				String []values = (String []) ((Symbol) stack.peek()).value;

				// args.toArray() yields an Object array, so each argument keeps the runtime type
				// cases 38 to 40 gave it: PortRange, StringExpression or Integer.
				Result = new RulesEngine.StringFunctionComparison(
						new RulesEngine.StringFunction(id, args.toArray(),
								id_app, id_appr), values, 22,
						id_app, id_appr);
				return parser.getSymbolFactory().newSymbol("predicate",
						8, ((Symbol) stack.elementAt(top - 5)), ((Symbol) stack.peek()), Result);
			}
			// Each relop case, 17 to 22, reduces one operator symbol to a fixed Integer code from
			// 13 to 18. Nothing is read from the symbol's value, so the code alone tells
			// IntComparison in case 7 which operator was written.
			case 17: {
				Integer Result = null;

				Result = new Integer(13);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 18: {
				Integer Result = null;

				Result = new Integer(14);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 19: {
				Integer Result = null;

				Result = new Integer(15);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 20: {
				Integer Result = null;

				Result = new Integer(16);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 21: {
				Integer Result = null;

				Result = new Integer(17);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 22: {
				Integer Result = null;

				Result = new Integer(18);
				return parser.getSymbolFactory().newSymbol("relop",
						1, ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// verb_list spans three symbols: the list so far at top - 2, a symbol at top - 1 whose
			// value is not read, and the new verb on top. The verb is appended in place, so verbs
			// keep their source order.
			case 23: {
				List Result = null;
				int verbs_app = (((Symbol)stack.elementAt(top - 2)).left);
				int verbs_appr = (((Symbol)stack.elementAt(top - 2)).right);
				List verbs = (List) ((Symbol) stack.elementAt(
						top - 2)).value;
				int verb_list1app = ((Symbol) stack.peek()).left;
				int verb_list1appr = ((Symbol) stack.peek()).right;
				RulesEngine.Verb verb_list1 =
						(RulesEngine.Verb) ((Symbol) stack.peek()).value;

				verbs.add(verb_list1);

				Result = verbs;
				return parser.getSymbolFactory().newSymbol("verb_list",
						5,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// First verb of a list: the single verb is wrapped in a new ArrayList, which case 23
			// then extends. Within these cases a verb_list therefore always holds at least one
			// verb, unlike rule_list and args_list.
			case 24: {
				List Result = null;
				int verbs_app = (((Symbol)stack.peek()).left);
				int verbs_appr = (((Symbol)stack.peek()).right);
				RulesEngine.Verb verbs = (RulesEngine.Verb) ((Symbol) stack.peek()).value;

				List l = new ArrayList<RulesEngine.Verb>();
				l.add(verbs);
				Result = l;
				return parser.getSymbolFactory().newSymbol("verb_list",
						5,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Function call as a string expression: name at top - 3 and argument list at top - 1,
			// converted to an Object array for StringFunction together with the name's positions.
			case 25: {
				RulesEngine.StringExpression Result = null;
				int id_app = (((Symbol)stack.elementAt(top - 3)).left);
				int id_appr = (((Symbol)stack.elementAt(top - 3)).right);
				String id = (String) ((Symbol) stack.elementAt(
						top - 3)).value;
				int args_app = (((Symbol)stack.elementAt(top - 1)).left);
				int args_appr = (((Symbol)stack.elementAt(top - 1)).right);
				List args = (List) ((Symbol) stack.elementAt(
						top - 1)).value;

				Result = new RulesEngine.StringFunction(id, args.toArray(), id_app, id_appr);
				return parser.getSymbolFactory().newSymbol("string_expr",
						10,  ((Symbol) stack.elementAt(top - 3)), ((Symbol) stack.peek()), Result);
			}
			// String constant: the token's String value becomes a StringLiteral, and its positions
			// are not passed on.
			case 26: {
				RulesEngine.StringExpression Result = null;
				int string_const_app = (((Symbol)stack.peek()).left);
				int string_const_appr = (((Symbol)stack.peek()).right);
				String string_const = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringLiteral(string_const);
				return parser.getSymbolFactory().newSymbol("string_expr",
						10,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Two string expressions at top - 2 and top joined into a StringOperation with code 12
			// and the left operand's positions. The result is itself a StringExpression, so it can
			// become an operand of a later reduction and operations nest.
			case 27: {
				RulesEngine.StringExpression Result = null;
				int e1_app = (((Symbol)stack.elementAt(top - 2)).left);
				int e1_appr = (((Symbol)stack.elementAt(top - 2)).right);
				RulesEngine.StringExpression e1 = (RulesEngine.StringExpression) ((Symbol) stack.elementAt(
						top - 2)).value;
				int e2_app = (((Symbol)stack.peek()).left);
				int e2_appr = (((Symbol)stack.peek()).right);
				RulesEngine.StringExpression e2 = (RulesEngine.StringExpression) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringOperation(12,
						e1, e2, e1_app, e1_appr);
				return parser.getSymbolFactory().newSymbol("string_concat",
						11,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// A single string_expr is promoted to string_concat unchanged, so a lone operand gets
			// no StringOperation wrapper.
			case 28: {
				RulesEngine.StringExpression Result = null;
				int e_app = (((Symbol)stack.peek()).left);
				int e_appr = (((Symbol)stack.peek()).right);
				RulesEngine.StringExpression e = (RulesEngine.StringExpression) ((Symbol) stack.peek()).value;

				Result = e;
				return parser.getSymbolFactory().newSymbol("string_concat",
						11,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Two-symbol command: name at top - 1 and argument list on top, converted to an array
			// for the Action, which keeps the name's positions.
			case 29: {
				RulesEngine.Verb Result = null;
				int cmd_app = (((Symbol)stack.elementAt(top - 1)).left);
				int cmd_appr = (((Symbol)stack.elementAt(top - 1)).right);
				String cmd = (String) ((Symbol) stack.elementAt(
						top - 1)).value;
				int args_app = (((Symbol)stack.peek()).left);
				int args_appr = (((Symbol)stack.peek()).right);
				List args = (List) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.Action(cmd, args.toArray(), cmd_app, cmd_appr);
				return parser.getSymbolFactory().newSymbol("verb",
						7,  ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()), Result);
			}
			// Three-symbol assignment: the String at top - 2 and the String value on top, with the
			// symbol at top - 1 unread. KeywordAssignment keeps the keyword's positions.
			case 30: {
				RulesEngine.Verb Result = null;
				int keyword_app = (((Symbol)stack.elementAt(top - 2)).left);
				int keyword_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String keyword = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				String value = (String) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.KeywordAssignment(keyword, value, keyword_app,
						keyword_appr);
				return parser.getSymbolFactory().newSymbol("verb",
						7,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Same layout as case 30, but the value is a StringExpression, so it may be a literal,
			// a function call or a concatenation built by cases 25 to 28.
			case 31: {
				RulesEngine.Verb Result = null;
				int var_app = (((Symbol)stack.elementAt(top - 2)).left);
				int var_appr = (((Symbol)stack.elementAt(top - 2)).right);
				String var = (String) ((Symbol) stack.elementAt(
						top - 2)).value;
				int value_app = (((Symbol)stack.peek()).left);
				int value_appr = (((Symbol)stack.peek()).right);
				RulesEngine.StringExpression value =
						(RulesEngine.StringExpression) ((Symbol) stack.peek()).value;

				Result = new RulesEngine.StringAssignment(var, value, var_app,
						var_appr);
				return parser.getSymbolFactory().newSymbol("verb",
						7,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Explicit range: lower bound at top - 2 and upper bound on top, with the symbol
			// between them unread. Both Integers go to PortRange as they are, so bounds 1024 and
			// 2048 give PortRange(1024, 2048).
			case 32: {
				PortRange Result = null;
				int min_app = (((Symbol)stack.elementAt(top - 2)).left);
				int min_appr = (((Symbol)stack.elementAt(top - 2)).right);
				Integer min = (Integer) ((Symbol) stack.elementAt(
						top - 2)).value;
				int max_app = (((Symbol)stack.peek()).left);
				int max_appr = (((Symbol)stack.peek()).right);
				Integer max = (Integer) ((Symbol) stack.peek()).value;

				Result = new PortRange(min, max);
				return parser.getSymbolFactory().newSymbol("range",
						9,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// Range written without bounds: no values are read, and the result is the full 16-bit
			// port span from 0 to 65535.
			case 33: {
				PortRange Result = null;
				Result = new PortRange(0, 65535);
				return parser.getSymbolFactory().newSymbol("range",
						9,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Three-symbol argument list: the list so far at top - 2, a symbol at top - 1 whose
			// value is not read, and the new argument on top, appended in place.
			case 34: {
				List Result = null;
				int args_app = (((Symbol)stack.elementAt(top - 2)).left);
				int args_appr = (((Symbol)stack.elementAt(top - 2)).right);
				List args = (List) ((Symbol) stack.elementAt(
						top - 2)).value;
				int arg_app = (((Symbol)stack.peek()).left);
				int arg_appr = (((Symbol)stack.peek()).right);
				Object arg = ((Symbol) stack.peek()).value;

				args.add(arg);
				Result = args;
				return parser.getSymbolFactory().newSymbol("args_commas",
						3,  ((Symbol) stack.elementAt(top - 2)), ((Symbol) stack.peek()), Result);
			}
			// First element of args_commas: a new untyped ArrayList holding the single argument,
			// so this list form always has at least one entry.
			case 35: {
				List Result = null;
				int arg_app = (((Symbol)stack.peek()).left);
				int arg_appr = (((Symbol)stack.peek()).right);
				Object arg = ((Symbol) stack.peek()).value;

				List l = new ArrayList();
				l.add(arg);
				Result = l;
				return parser.getSymbolFactory().newSymbol("args_commas",
						3,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// args_list grows by two-symbol reductions, the list at top - 1 and the argument on
			// top with nothing between them, and the argument is appended in place.
			case 36: {
				List Result = null;
				int args_app = (((Symbol)stack.elementAt(top - 1)).left);
				int args_appr = (((Symbol)stack.elementAt(top - 1)).right);
				List args = (List) ((Symbol) stack.elementAt(
						top - 1)).value;
				int arg_app = (((Symbol)stack.peek()).left);
				int arg_appr = (((Symbol)stack.peek()).right);
				Object arg = ((Symbol) stack.peek()).value;

				args.add(arg);
				Result = args;
				return parser.getSymbolFactory().newSymbol("args_list",
						2,  ((Symbol) stack.elementAt(top - 1)), ((Symbol) stack.peek()), Result);
			}
			// Empty args_list: the seed list that case 36 extends, so an empty argument sequence
			// yields an empty list rather than null.
			case 37: {
				List Result = null;
				Object RESULT = null;
				RESULT = new ArrayList<Object>();

				Result = (List) RESULT;
				return parser.getSymbolFactory().newSymbol("args_list",
						2,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Cases 38 to 40 each promote one value to arg as a plain Object: a PortRange here, a
			// StringExpression in 39 and an Integer in 40. Nothing is converted, so the lists
			// built by cases 34 to 36 can mix these three types.
			case 38: {
				Object Result = null;
				int id_app = (((Symbol)stack.peek()).left);
				int id_appr = (((Symbol)stack.peek()).right);
				PortRange id = (PortRange) ((Symbol) stack.peek()).value;

				Result = id;
				return parser.getSymbolFactory().newSymbol("arg",
						0,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 39: {
				Object Result = null;
				int e_app = (((Symbol)stack.peek()).left);
				int e_appr = (((Symbol)stack.peek()).right);
				RulesEngine.StringExpression  e = (RulesEngine.StringExpression) ((Symbol) stack.peek()).value;

				Result = e;
				return parser.getSymbolFactory().newSymbol("arg",
						0,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			case 40: {
				Object Result = null;
				int id_app = (((Symbol)stack.peek()).left);
				int id_appr = (((Symbol)stack.peek()).right);
				Integer id = (Integer) ((Symbol) stack.peek()).value;

				Result = id;
				return parser.getSymbolFactory().newSymbol("arg",
						0,  ((Symbol) stack.peek()), ((Symbol) stack.peek()), Result);
			}
			// Reached only for a production number with no case above; the exception leaves
			// do_action and propagates out of the parse.
			default:
				throw new Exception(
						"Invalid action number found in internal parse table");
		}
	}
}
