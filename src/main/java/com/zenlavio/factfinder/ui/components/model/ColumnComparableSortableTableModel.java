/*
 * Sortable table model whose compare orders cell values: nulls come before non-nulls, strings
 * compare without regard to case, and ColumnComparable values use their per-column comparison. Any
 * other pair, and any exception thrown while comparing, counts as equal.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.ms.server.Globals;
import com.jidesoft.grid.SortableTableModel;

import javax.swing.table.TableModel;

public class ColumnComparableSortableTableModel
        extends SortableTableModel {

    public ColumnComparableSortableTableModel(TableModel model) {
        super(model);
    }

    protected int compare(Object o1, Object o2, int col) {
		try {
			if ((o1 == null) && (o2 == null)) {
				return 0;
			}
			else if (o1 == null) {
				return -1;
			}
			else if (o2 == null) {
				return 1;
			}
			else if ((o1 instanceof String) && (o2 instanceof String)) {
				return ((String)o1).compareToIgnoreCase((String)o2);
			}
            else if ((o1 instanceof ColumnComparable) &&
                        (o2 instanceof ColumnComparable) &&
                        o1.getClass().isAssignableFrom(o2.getClass())) {
                return ((ColumnComparable)o1).compareTo(o2, col);
            }
            else if ((o1 instanceof ColumnComparable) &&
                        (o2 instanceof ColumnComparable) &&
                        o2.getClass().isAssignableFrom(o1.getClass())) {
                // Here o1's class is a subtype of o2's, so the comparison runs from o2's side and
                // its sign is negated to keep o1-versus-o2 order.
                return -((ColumnComparable)o2).compareTo(o1, col);
            }
            else {
				// Mismatched types are only logged at debug level and then fall through to be
				// treated as equal.
				Globals.Log.debug("ColumnComparableSortableTableModel cannot compare " + o1 + " and " + o2 + " at column " + col);
			}

		}
		catch (Exception e) {
			// comparison failed
		}
		return 0;
    }

}
