// Stub replacing JIDE's commercial com.jidesoft.grid.RootExpandableRow: the hidden, always expanded parent of the
// top-level rows of a TreeTableModel.
package com.jidesoft.grid;

public class RootExpandableRow extends DefaultExpandableRow {
    private final TreeTableModel<?> _model;

    public RootExpandableRow(TreeTableModel<?> model) {
        _model = model;
    }

    public TreeTableModel<?> getTreeTableModel() {
        return _model;
    }

    @Override
    public boolean isExpanded() {
        return true;
    }
}
