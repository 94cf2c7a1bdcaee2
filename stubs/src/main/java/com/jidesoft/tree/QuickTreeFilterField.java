// Stub replacing JIDE's commercial com.jidesoft.tree.QuickTreeFilterField: a search field whose display tree model
// shows (the same node objects) only the nodes whose text matches the typed text, with their ancestors; parents
// left without children are hidden when asked to.
package com.jidesoft.tree;

import com.jidesoft.grid.QuickFilterField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class QuickTreeFilterField extends QuickFilterField {
    private final DisplayModel _displayModel;
    private boolean _hideEmptyParentNode;
    private String _filterText;
    private JTree _tree;
    private String _hintText;

    public QuickTreeFilterField(TreeModel model) {
        _displayModel = new DisplayModel(model);
    }

    private class DisplayModel extends SortableTreeModel {
        DisplayModel(TreeModel model) {
            super(model);
        }

        @Override
        protected java.util.List<Object> children(Object parent) {
            java.util.List<Object> all = new java.util.ArrayList<>();
            for (int i = 0; i < _model.getChildCount(parent); i++) {
                all.add(_model.getChild(parent, i));
            }
            if (_filterText == null || _filterText.isEmpty()) {
                return all;
            }
            all.removeIf(child -> !isShown(child));
            return all;
        }

        /** A leaf is shown when it matches; a parent when a child is shown, or when it matches and may be empty. */
        private boolean isShown(Object node) {
            if (_model.isLeaf(node)) {
                return compare(node, _filterText);
            }
            for (int i = 0; i < _model.getChildCount(node); i++) {
                if (isShown(_model.getChild(node, i))) {
                    return true;
                }
            }
            return !_hideEmptyParentNode && compare(node, _filterText);
        }

        void refilter() {
            changed();
        }
    }

    public TreeModel getDisplayTreeModel() {
        return _displayModel;
    }

    public void setTree(JTree tree) {
        _tree = tree;
    }

    public JTree getTree() {
        return _tree;
    }

    public void setHideEmptyParentNode(boolean hide) {
        _hideEmptyParentNode = hide;
        applyFilter(getSearchingText());
    }

    public boolean isHideEmptyParentNode() {
        return _hideEmptyParentNode;
    }

    /** Text shown as the field's tooltip while it is empty. */
    public void setHintText(String hintText) {
        _hintText = hintText;
        getTextField().setToolTipText(hintText);
    }

    public String getHintText() {
        return _hintText;
    }

    @Override
    public void applyFilter(String text) {
        _filterText = text;
        if (_displayModel != null) {
            _displayModel.refilter();
            if (_tree != null) {
                TreeUtils.expandAll(_tree, true);
            }
        }
    }
}
