/*
 * Machine application policy for a SharedIpMachine that differs from its parent only in two ways:
 * the view label is "Shared IP", and equals rejects any object that is not a
 * SharedIPApplicationPolicy before applying the parent comparison.
 */
package com.zenlavio.factfinder.model.policy;

import com.zenlavio.factfinder.model.SharedIpMachine;

@SuppressWarnings({"ClassNameSameAsAncestorName", "CanBeFinal"})
public class SharedIPApplicationPolicy extends MachineApplicationPolicy {
	public static final long serialVersionUID = -3170820968394177640L;

	public SharedIPApplicationPolicy(SharedIpMachine rootProcess) {
		super(rootProcess);
	}

	@Override
	public String getLabelForView() {
		return "Shared IP";
	} // end getLabelForView()

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SharedIPApplicationPolicy)) {
			return false;
		} // end if

		return super.equals(o);
	} // end equals()

} // end class SharedIPApplicationPolicy
