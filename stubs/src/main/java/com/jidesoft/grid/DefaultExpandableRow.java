// Stub replacing JIDE's commercial com.jidesoft.grid.DefaultExpandableRow: a tree table row holding its child rows;
// expanding or collapsing it makes its TreeTableModel show or hide the children.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

public class DefaultExpandableRow implements ExpandableRow {
    private final List<Object> _children = new ArrayList<>();
    private Expandable _parent;
    private boolean _expanded;

    public Object getValueAt(int column) {
        return null;
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpanded(boolean expanded) {
        if (_expanded != expanded) {
            _expanded = expanded;
            TreeTableModel<?> model = getTreeTableModel();
            if (model != null) {
                model.refresh();
            }
        }
    }

    /** Sets the flag without refreshing the model (for changes of many rows at once). */
    void setExpandedQuietly(boolean expanded) {
        _expanded = expanded;
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    public List<?> getChildren() {
        return _children;
    }

    public void addChild(Object child) {
        _children.add(child);
        if (child instanceof DefaultExpandableRow) {
            ((DefaultExpandableRow) child).setParent(this);
        }
    }

    public void removeAllChildren() {
        _children.clear();
    }

    public Expandable getParent() {
        return _parent;
    }

    public void setParent(Expandable parent) {
        _parent = parent;
    }

    /** Depth below the root, 0 for a top-level row. */
    public int getLevel() {
        int level = 0;
        for (Expandable p = _parent; p != null && !(p instanceof RootExpandableRow); p = p.getParent()) {
            level++;
        }
        return level;
    }

    /** The model whose root holds this row, if any. */
    protected TreeTableModel<?> getTreeTableModel() {
        Expandable e = this;
        while (e != null && !(e instanceof RootExpandableRow)) {
            e = e.getParent();
        }
        return e == null ? null : ((RootExpandableRow) e).getTreeTableModel();
    }
}
