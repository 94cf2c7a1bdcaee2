// Stub replacing JIDE's commercial com.jidesoft.list.FilterableListModel: a list model over another one showing only
// the elements no added filter rejects, while the filters are applied.
package com.jidesoft.list;

import com.jidesoft.filter.Filter;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilterableListModel extends AbstractListModel<Object> implements ListModelWrapper<Object> {
    private final ListModel _model;
    private final List<Filter> _filters = new ArrayList<>();
    private final List<Integer> _indexes = new ArrayList<>();
    private boolean _applied;

    public FilterableListModel(ListModel model) {
        _model = model;
        _model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                refresh();
            }

            public void intervalRemoved(ListDataEvent e) {
                refresh();
            }

            public void contentsChanged(ListDataEvent e) {
                refresh();
            }
        });
        rebuild();
    }

    private void rebuild() {
        _indexes.clear();
        outer:
        for (int i = 0; i < _model.getSize(); i++) {
            if (_applied) {
                for (Filter f : _filters) {
                    if (f.isValueFiltered(_model.getElementAt(i))) {
                        continue outer;
                    }
                }
            }
            _indexes.add(i);
        }
    }

    public void refresh() {
        rebuild();
        fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }

    public void addFilter(Filter filter) {
        _filters.add(filter);
    }

    public void removeFilter(Filter filter) {
        _filters.remove(filter);
    }

    public void setFiltersApplied(boolean applied) {
        _applied = applied;
        refresh();
    }

    public boolean isFiltersApplied() {
        return _applied;
    }

    public ListModel getActualModel() {
        return _model;
    }

    public int getActualIndexAt(int index) {
        return index >= 0 && index < _indexes.size() ? _indexes.get(index) : -1;
    }

    public int getIndexAt(int actualIndex) {
        return _indexes.indexOf(actualIndex);
    }

    public int getSize() {
        return _indexes.size();
    }

    public Object getElementAt(int index) {
        return _model.getElementAt(_indexes.get(index));
    }
}
