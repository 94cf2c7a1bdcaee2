// Stub replacing JIDE's commercial com.jidesoft.tree.SortableTreeModel: shows the nodes of another tree model (the
// same node objects) with each node's children sorted by their text, once sort() was called.
package com.jidesoft.tree;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SortableTreeModel implements TreeModel {
    protected final TreeModel _model;
    private final EventListenerList _listeners = new EventListenerList();
    private final Map<Object, List<Object>> _children = new IdentityHashMap<>();
    private boolean _sorted;

    public SortableTreeModel(TreeModel model) {
        _model = model;
        _model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                changed();
            }

            public void treeNodesInserted(TreeModelEvent e) {
                changed();
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                changed();
            }

            public void treeStructureChanged(TreeModelEvent e) {
                changed();
            }
        });
    }

    public TreeModel getActualModel() {
        return _model;
    }

    /** Sorts the children of every node by their text, ignoring case. */
    public void sort() {
        _sorted = true;
        changed();
    }

    protected void changed() {
        _children.clear();
        fireStructureChanged();
    }

    protected void fireStructureChanged() {
        Object root = getRoot();
        if (root == null) {
            return;
        }
        TreeModelEvent e = new TreeModelEvent(this, new TreePath(root));
        for (TreeModelListener l : _listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(e);
        }
    }

    /** The children shown under a node. */
    protected List<Object> children(Object parent) {
        return _children.computeIfAbsent(parent, p -> {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < _model.getChildCount(p); i++) {
                list.add(_model.getChild(p, i));
            }
            if (_sorted) {
                list.sort((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
            }
            return list;
        });
    }

    public Object getRoot() {
        return _model.getRoot();
    }

    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    public boolean isLeaf(Object node) {
        return _model.isLeaf(node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        _model.valueForPathChanged(path, newValue);
    }

    public int getIndexOfChild(Object parent, Object child) {
        return children(parent).indexOf(child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        _listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        _listeners.remove(TreeModelListener.class, l);
    }
}
