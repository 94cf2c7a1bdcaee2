/*
 * Marks a separator row in the property table, built with the text "---" and its row and column.
 */
package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.factfinder.ui.components.AbstractPropertyTableElement;

public class TracePropertySeparator extends AbstractPropertyTableElement {

    public TracePropertySeparator(int row, int col) {
        super("---", row, col);
    }
}
