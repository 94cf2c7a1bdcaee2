// Stub replacing JIDE's commercial com.jidesoft.grid.SortableTreeTableModel: sorts the rows of a tree table model among
// their siblings, so that children stay under their parent row.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.table.TableModel;

public class SortableTreeTableModel<T extends Row> extends SortableTableModel {
    public SortableTreeTableModel(TableModel model) {
        super(model);
    }

    /** The tree row shown at a row of this model. */
    public Row getRowAt(int row) {
        TableModel tree = TableModelWrapperUtils.getActualTableModel(this, TreeTableModel.class);
        if (!(tree instanceof TreeTableModel)) {
            return null;
        }
        return ((TreeTableModel<?>) tree).getRowAt(TableModelWrapperUtils.getActualRowAt(this, row, tree));
    }

    private Row innerRowAt(TreeTableModel<?> tree, int innerRow) {
        return tree.getRowAt(TableModelWrapperUtils.getActualRowAt(_model, innerRow, tree));
    }

    @Override
    protected int[] buildIndexes() {
        int[] flat = super.buildIndexes();
        TableModel tree = TableModelWrapperUtils.getActualTableModel(_model, TreeTableModel.class);
        if (flat == null || !(tree instanceof TreeTableModel)) {
            return flat;
        }
        // group the sorted rows under their parent rows, keeping the sorted order among siblings
        Map<Object, Integer> rowOf = new IdentityHashMap<>();
        for (int r = 0; r < flat.length; r++) {
            rowOf.put(innerRowAt((TreeTableModel<?>) tree, r), r);
        }
        Map<Object, List<Integer>> children = new IdentityHashMap<>();
        List<Integer> roots = new ArrayList<>();
        for (int r : flat) {
            Row row = innerRowAt((TreeTableModel<?>) tree, r);
            Object parent = row instanceof Expandable ? ((Expandable) row).getParent() : null;
            if (parent != null && rowOf.containsKey(parent)) {
                children.computeIfAbsent(parent, p -> new ArrayList<>()).add(r);
            } else {
                roots.add(r);
            }
        }
        int[] result = new int[flat.length];
        int[] pos = {0};
        for (int r : roots) {
            emit(r, (TreeTableModel<?>) tree, children, result, pos);
        }
        return result;
    }

    private void emit(int r, TreeTableModel<?> tree, Map<Object, List<Integer>> children, int[] result, int[] pos) {
        result[pos[0]++] = r;
        List<Integer> kids = children.get(innerRowAt(tree, r));
        if (kids != null) {
            for (int k : kids) {
                emit(k, tree, children, result, pos);
            }
        }
    }
}
