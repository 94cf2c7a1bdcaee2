// Stub replacing JIDE's commercial com.jidesoft.grid.ExpandableRow: a Row of a tree table that can have child rows.
package com.jidesoft.grid;

public interface ExpandableRow extends Row, Expandable {
}
