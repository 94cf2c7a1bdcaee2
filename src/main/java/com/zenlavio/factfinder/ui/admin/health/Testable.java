/*
 * Lets a component report test values as text or serializable, with separators for building text.
 */
package com.zenlavio.factfinder.ui.admin.health;

import java.io.Serializable;

public interface Testable {
    public static final String NEW_LINE = "\n";
    public static final String FIELD_SEP = ": ";

    public String getTestValues();
    public Serializable getTestValuesAsSerializable();
}
