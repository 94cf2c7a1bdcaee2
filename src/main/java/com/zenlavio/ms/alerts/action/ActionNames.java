/*
 * Names the three alert action kinds. Each enum constant supplies its own user-facing long name
 * and short type name through the two abstract methods declared by the enclosing interface.
 */
package com.zenlavio.ms.alerts.action;

import com.zenlavio.util.io.XstreamSerializable;

public interface ActionNames {
	public static enum ActionType implements ActionNames, XstreamSerializable {
		Popup {
			@Override
			public String getLongName() {
				return "Show pop-up alert";
			}

			@Override
			public String getTypeName() {
				return "Popup";
			}
		},
		Script {
			@Override
			public String getLongName() {
				return "Run a script";
			}

			@Override
			public String getTypeName() {
				return "Script";
			}
		},
		Email {
			@Override
			public String getLongName() {
				return "Send email";
			}

			@Override
			public String getTypeName() {
				return "Email";
			}
		}
	}

	/**
	 * Each constant returns a fixed phrase; for example, Email returns "Send email".
	 */
	public abstract String getLongName();

	public abstract String getTypeName();
}
