// Stub replacing JIDE's commercial com.jidesoft.list.ListModelWrapper: a list model layered over another one with its own order.
package com.jidesoft.list;

import javax.swing.ListModel;

public interface ListModelWrapper<E> extends ListModel<E> {
    ListModel getActualModel();

    /** Index in the inner model of the element shown at index, -1 when none. */
    int getActualIndexAt(int index);

    /** Index showing the inner model's element, -1 when hidden. */
    int getIndexAt(int actualIndex);
}
