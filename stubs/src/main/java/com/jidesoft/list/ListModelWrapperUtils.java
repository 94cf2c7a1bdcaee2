// Stub replacing JIDE's commercial com.jidesoft.list.ListModelWrapperUtils: maps list indices through ListModelWrapper layers.
package com.jidesoft.list;

import javax.swing.ListModel;

public class ListModelWrapperUtils {
    public static int getActualIndexAt(ListModel model, int index) {
        while (model instanceof ListModelWrapper && index >= 0) {
            index = ((ListModelWrapper) model).getActualIndexAt(index);
            model = ((ListModelWrapper) model).getActualModel();
        }
        return index;
    }

    public static int getIndexAt(ListModel model, int actualIndex) {
        if (model instanceof ListModelWrapper) {
            int inner = getIndexAt(((ListModelWrapper) model).getActualModel(), actualIndex);
            return inner < 0 ? -1 : ((ListModelWrapper) model).getIndexAt(inner);
        }
        return actualIndex;
    }
}
