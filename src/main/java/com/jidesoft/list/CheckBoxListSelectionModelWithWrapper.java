/*
 * Keeps check-box selection for a list whose model wraps another, storing the real selection in a
 * second CheckBoxListSelectionModel that uses the underlying model's positions. Calls that arrive
 * with visible indices of getModel() are translated through ListModelWrapperUtils.getActualIndexAt
 * before being forwarded, and queries and selection events coming back are translated with
 * getIndexAt. The wrapper listens to the inner model's selection events and re-fires them in
 * visible indices, so its own listeners also see changes made directly on the inner model. A flag
 * recomputed whenever a model is set chooses between translating just the two ends of a range and
 * translating every index in it.
 */
package com.jidesoft.list;

import com.jidesoft.swing.CheckBoxListSelectionModel;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class wraps the original data model and applies selection to the underlying model.
 */
public class CheckBoxListSelectionModelWithWrapper extends CheckBoxListSelectionModel implements ListDataListener, ListSelectionListener {
    private static final long serialVersionUID = 882976179331582167L;

    /**
     * True when peeling FilterableListModel layers off the model through getActualModel ends at a
     * model that is not a ListModelWrapper, or when the model is not a ListModelWrapper at all. In
     * that mode only the ends of a range are translated; otherwise each index is translated
     * separately.
     */
    private boolean _filterableListModelOnly = false;

    /**
     * Holds the selection in actual indices; each overridden selection query and change below is
     * forwarded to it.
     */
    private CheckBoxListSelectionModel _originalModel;

    /**
     * Creates a CheckBoxListSelectionModelWithWrapper with a null model. To setup the model later, you need to call setModel
     * method.
     */
    public CheckBoxListSelectionModelWithWrapper() {
        // No model exists yet, so no data listener is registered here; setModel does that later.
        _originalModel = createOriginalSelectionModel();
        // Selection changes on the inner model come back through valueChanged, where they are
        // re-fired in visible indices.
        _originalModel.addListSelectionListener(this);
    }

    public CheckBoxListSelectionModelWithWrapper(ListModel model) {
        super(model);
        _originalModel = createOriginalSelectionModel(model);
        _originalModel.addListSelectionListener(this);
        if (getModel() != null) {
            getModel().addListDataListener(this);
            // The same flag computation appears in setModel and must be kept in step with it. For
            // example, a FilterableListModel wrapping a plain ListModel gives true after one pass
            // of the loop.
            _filterableListModelOnly = (model instanceof FilterableListModel || !(model instanceof ListModelWrapper));
            while (_filterableListModelOnly && model instanceof FilterableListModel) {
                model = ((FilterableListModel) model).getActualModel();
                _filterableListModelOnly = (model instanceof FilterableListModel || !(model instanceof ListModelWrapper));
            }
        }
    }

    protected CheckBoxListSelectionModel createOriginalSelectionModel() {
        return new CheckBoxListSelectionModel();
    }

    protected CheckBoxListSelectionModel createOriginalSelectionModel(ListModel model) {
        return new CheckBoxListSelectionModel(model);
    }

    public CheckBoxListSelectionModel getOriginalSelectionModel() {
        return _originalModel;
    }

    @Override
    public void setModel(ListModel model) {
        // Detaches from the old model first, so an old model never keeps calling this listener.
        if (getModel() != null) {
            getModel().removeListDataListener(this);
        }
        super.setModel(model);
        // The inner model gets the same ListModel, so both sides see the same model.
        _originalModel.setModel(model);
        if (getModel() != null) {
            getModel().addListDataListener(this);
            _filterableListModelOnly = (model instanceof FilterableListModel || !(model instanceof ListModelWrapper));
            while (_filterableListModelOnly && model instanceof FilterableListModel) {
                model = ((FilterableListModel) model).getActualModel();
                _filterableListModelOnly = (model instanceof FilterableListModel || !(model instanceof ListModelWrapper));
            }
        }
    }

    /**
     * Converts an event fired by the inner model from actual to visible indices and re-fires it
     * from this model.
     */
    public void valueChanged(ListSelectionEvent e) {
        int firstIndex = e.getFirstIndex();
        int lastIndex = e.getLastIndex();
        boolean valueIsAdjusting = e.getValueIsAdjusting();
        // An adjusting flag of true is set before firing, and false is set only after firing, so
        // listeners see the adjusting state for the whole notification.
        if (valueIsAdjusting) {
            setValueIsAdjusting(valueIsAdjusting);
        }
        if (_filterableListModelOnly) {
            firstIndex = ListModelWrapperUtils.getIndexAt(getModel(), firstIndex);
            lastIndex = ListModelWrapperUtils.getIndexAt(getModel(), lastIndex);
            // An end with no visible counterpart falls back to the list's bounds. For example, a
            // hidden last index becomes getSize() - 1, which widens the repaint range rather than
            // losing it.
            if (firstIndex < 0) {
                firstIndex = 0;
            }
            if (lastIndex < 0) {
                lastIndex = getModel().getSize() - 1;
            }
            fireValueChanged(firstIndex, lastIndex, valueIsAdjusting);
            if (!valueIsAdjusting) {
                setValueIsAdjusting(valueIsAdjusting);
            }
        }
        else {
            int firstVisualIndex = Integer.MAX_VALUE;
            int lastVisualIndex = -1;
            // Each actual index in the event is mapped, keeping the smallest and largest visible
            // results. For example, actual 2..4 mapping to visible 5, -1, 1 gives the range 1..5.
            for (int i = firstIndex; i <= lastIndex; i++) {
                int index = ListModelWrapperUtils.getIndexAt(getModel(), i);
                if (index >= 0 && index < firstVisualIndex) {
                    firstVisualIndex = index;
                }
                if (index > lastVisualIndex) {
                    lastVisualIndex = index;
                }
            }
            if (firstVisualIndex == Integer.MAX_VALUE) {
                firstVisualIndex = 0;
            }
            if (lastVisualIndex < 0) {
                lastVisualIndex = getModel().getSize() - 1;
            }
            fireValueChanged(firstVisualIndex, lastVisualIndex, valueIsAdjusting);
            if (!valueIsAdjusting) {
                setValueIsAdjusting(valueIsAdjusting);
            }
        }
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    @Override
    public void contentsChanged(ListDataEvent e) {

    }

    @Override
    public void insertIndexInterval(int index, int length, boolean before) {
        // Each visible position is mapped on its own and inserted into the inner model one at a
        // time, starting from the highest.
        for (int i = index + length - 1; i >= index; i--) {
            _originalModel.insertIndexInterval(ListModelWrapperUtils.getActualIndexAt(getModel(), i), 1, before);
        }
    }

    @Override
    public boolean isSelectedIndex(int index) {
        // A visible index is translated to its actual position, and the answer comes from the
        // inner model.
        int actualIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), index);
        return _originalModel.isSelectedIndex(actualIndex);
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        if (_filterableListModelOnly) {
            index0 = ListModelWrapperUtils.getActualIndexAt(getModel(), index0);
            index1 = ListModelWrapperUtils.getActualIndexAt(getModel(), index1);
            // When either end has no actual index, the call does nothing.
            if (index0 >= 0 && index1 >= 0) {
                _originalModel.setSelectionInterval(index0, index1);
            }
        } else {
            // The visible range may map to scattered actual positions, so the selection is cleared
            // and rebuilt one index at a time. For example, visible 0..2 mapping to actual 7, 3, 5
            // selects exactly those three.
            _originalModel.clearSelection();
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                int actualIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), i);
                _originalModel.addSelectionInterval(actualIndex, actualIndex);
            }
        }
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        if (_filterableListModelOnly) {
            index0 = ListModelWrapperUtils.getActualIndexAt(getModel(), index0);
            index1 = ListModelWrapperUtils.getActualIndexAt(getModel(), index1);
            if (index0 >= 0 && index1 >= 0) {
                _originalModel.addSelectionInterval(index0, index1);
            }
        } else {
            // Each visible index is added as a single-element interval, because the mapped
            // positions need not be contiguous.
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                int actualIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), i);
                _originalModel.addSelectionInterval(actualIndex, actualIndex);
            }
        }
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        if (_filterableListModelOnly) {
            index0 = ListModelWrapperUtils.getActualIndexAt(getModel(), index0);
            index1 = ListModelWrapperUtils.getActualIndexAt(getModel(), index1);
            if (index0 >= 0 && index1 >= 0) {
                _originalModel.removeSelectionInterval(index0, index1);
            }
        } else {
            // Removes each mapped position on its own, for the same reason as in
            // addSelectionInterval.
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                int actualIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), i);
                _originalModel.removeSelectionInterval(actualIndex, actualIndex);
            }
        }
    }

    @Override
    public void removeIndexInterval(int index0, int index1) {
        if (_filterableListModelOnly) {
            index0 = ListModelWrapperUtils.getActualIndexAt(getModel(), index0);
            index1 = ListModelWrapperUtils.getActualIndexAt(getModel(), index1);
            if (index0 >= 0 && index1 >= 0) {
                _originalModel.removeIndexInterval(index0, index1);
            }
        } else {
            // Each visible index is removed from the inner model separately as a one-element
            // interval.
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                int actualIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), i);
                _originalModel.removeIndexInterval(actualIndex, actualIndex);
            }
        }
    }

    @Override
    public void setAnchorSelectionIndex(int anchorIndex) {
        // The anchor is stored in actual indices; getAnchorSelectionIndex maps it back.
        anchorIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), anchorIndex);
        _originalModel.setAnchorSelectionIndex(anchorIndex);
    }

    @Override
    public void moveLeadSelectionIndex(int leadIndex) {
        leadIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), leadIndex);
        _originalModel.moveLeadSelectionIndex(leadIndex);
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex) {
        leadIndex = ListModelWrapperUtils.getActualIndexAt(getModel(), leadIndex);
        _originalModel.setLeadSelectionIndex(leadIndex);
    }

    @Override
    public int getMinSelectionIndex() {
        if (_filterableListModelOnly) {
            // If the smallest selected actual index is hidden, the scan moves upward to the
            // largest selected one and returns the first selected index that is visible. When
            // nothing qualifies, the negative result of the last lookup is returned.
            int minSelectionIndex = _originalModel.getMinSelectionIndex();
            int index = ListModelWrapperUtils.getIndexAt(getModel(), minSelectionIndex);
            if (index < 0) {
                int maxSelectionIndex = _originalModel.getMaxSelectionIndex();
                for (int i = minSelectionIndex + 1; i <= maxSelectionIndex; i++) {
                    index = ListModelWrapperUtils.getIndexAt(getModel(), i);
                    if (index >= 0 && _originalModel.isSelectedIndex(i)) {
                        return index;
                    }
                }
            }
            return index;
        }
        else {
            int minSelectionIndex = _originalModel.getMinSelectionIndex();
            int maxSelectionIndex = _originalModel.getMaxSelectionIndex();
            int minIndex = Integer.MAX_VALUE;
            // Every selected actual index is mapped, and the smallest visible result wins. For
            // example, selected actual 1 and 4 mapping to visible 3 and 0 give 0. If none is
            // visible, the result is -1.
            for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
                if (_originalModel.isSelectedIndex(i)) {
                    int index = ListModelWrapperUtils.getIndexAt(getModel(), i);
                    if (index >= 0 && index < minIndex) {
                        minIndex = index;
                    }
                }
            }
            return minIndex == Integer.MAX_VALUE ? -1 : minIndex;
        }
    }

    @Override
    public int getMaxSelectionIndex() {
        if (_filterableListModelOnly) {
            int maxSelectionIndex = _originalModel.getMaxSelectionIndex();
            int index = ListModelWrapperUtils.getIndexAt(getModel(), maxSelectionIndex);
            if (index < 0) {
                int minSelectionIndex = _originalModel.getMinSelectionIndex();
                // This mirrors getMinSelectionIndex, scanning downward from the largest selected
                // actual index.
                for (int i = maxSelectionIndex - 1; i >= minSelectionIndex; i--) {
                    index = ListModelWrapperUtils.getIndexAt(getModel(), i);
                    if (index >= 0 && _originalModel.isSelectedIndex(i)) {
                        return index;
                    }
                }
            }
            return index;
        }
        else {
            int maxSelectionIndex = _originalModel.getMaxSelectionIndex();
            // Starting at -1 means selected indices with a negative mapping never raise the
            // result, and -1 is returned when none is visible.
            int maxIndex = -1;
            int minSelectionIndex = _originalModel.getMinSelectionIndex();
            for (int i = maxSelectionIndex; i >= minSelectionIndex; i--) {
                if (_originalModel.isSelectedIndex(i)) {
                    int index = ListModelWrapperUtils.getIndexAt(getModel(), i);
                    if (index > maxIndex) {
                        maxIndex = index;
                    }
                }
            }
            return maxIndex;
        }
    }

    @Override
    public int getAnchorSelectionIndex() {
        int selectionIndex = _originalModel.getAnchorSelectionIndex();
        // The result is negative when the anchor's row has no visible counterpart.
        return ListModelWrapperUtils.getIndexAt(getModel(), selectionIndex);
    }

    @Override
    public int getLeadSelectionIndex() {
        int selectionIndex = _originalModel.getLeadSelectionIndex();
        // The lead is mapped from actual back to visible the same way as the anchor, so it can
        // also be negative.
        return ListModelWrapperUtils.getIndexAt(getModel(), selectionIndex);
    }

}
