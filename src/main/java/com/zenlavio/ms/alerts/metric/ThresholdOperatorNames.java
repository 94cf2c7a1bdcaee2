/*
 * Defines the four threshold comparison operators for alert rules, each with a symbol, a phrase
 * and its logical negation. The interface declares the accessors and the nested enum supplies
 * them. getOpposite maps each operator to the one that holds exactly when it does not: for
 * example, Greater pairs with LessThanOrEqual and Less with GreaterThanOrEqual.
 */
package com.zenlavio.ms.alerts.metric;

import com.zenlavio.util.io.XstreamSerializable;

public interface ThresholdOperatorNames {
	public String getLabel();
	public String getShortName();
	public String getLongName();
	public ThresholdOperator getOpposite();
	
	public enum ThresholdOperator implements ThresholdOperatorNames, XstreamSerializable {
		Greater(">", "greater than") {
			@Override
			public ThresholdOperator getOpposite() {
				return LessThanOrEqual;
			}
		},
		GreaterThanOrEqual(">=", "greater than or equal to") {
			@Override
			public ThresholdOperator getOpposite() {
				return Less;
			}
		},
		Less("<", "less than") {
			@Override
			public ThresholdOperator getOpposite() {
				return GreaterThanOrEqual;
			}
		},
		LessThanOrEqual("<=", "less than or equal to") {
			@Override
			public ThresholdOperator getOpposite() {
				return Greater;
			}
		}
		
		;
		
		private final String shortName;
		private final String longName;
		
		ThresholdOperator(String shortName, String longName) {
			this.shortName = shortName;
			this.longName = longName;
		}
		
		@Override
		public String getShortName() {
			return shortName;
		}
		
		@Override
		public String getLongName() {
			return longName;
		}

		/**
		 * toString is not overridden here, so the label is the constant's name, e.g.
		 * "GreaterThanOrEqual", while its short name is ">=".
		 */
		@Override
		public String getLabel() {
			return toString();
		}
	}
}
