// Stub replacing JIDE's commercial com.jidesoft.combobox.DateComboBox: an editable combo box for picking a day; its
// list offers the valid days of the DefaultDateModel (the 92 days up to the maximum date, latest first), and a typed
// date is accepted when valid.
package com.jidesoft.combobox;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DateComboBox extends ExComboBox {
    private static final int DAYS = 92;
    private DefaultDateModel _dateModel;
    private boolean _showNoneButton = true;
    private boolean _showWeekNumbers = true;
    private boolean _filling;

    public DateComboBox() {
        setEditable(true);
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                return super.getListCellRendererComponent(list, value instanceof Date ? format().format((Date) value) : value, index, sel, focus);
            }
        });
        setEditor(new javax.swing.plaf.basic.BasicComboBoxEditor() {
            @Override
            public void setItem(Object item) {
                super.setItem(item instanceof Date ? format().format((Date) item) : item);
            }

            @Override
            public Object getItem() {
                Object text = super.getItem();
                try {
                    return format().parse(String.valueOf(text));
                } catch (ParseException e) {
                    return getSelectedItem();
                }
            }
        });
        setDateModel(new DefaultDateModel());
        // the days are listed when the list opens, so a model whose data comes later is not asked early
        addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                fill();
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
            }

            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
            }
        });
    }

    private static DateFormat format() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public DefaultDateModel getDateModel() {
        return _dateModel;
    }

    public void setDateModel(DefaultDateModel model) {
        _dateModel = model;
    }

    /** Rebuilds the list of days from the model, keeping the chosen day. */
    private void fill() {
        Object selected = getSelectedItem();
        Calendar day = DefaultDateModel.dayOf(_dateModel.getMaxDate() != null ? _dateModel.getMaxDate() : Calendar.getInstance());
        DefaultComboBoxModel<Object> items = new DefaultComboBoxModel<>();
        for (int i = 0; i < DAYS; i++) {
            if (_dateModel.isValidDate(day)) {
                items.addElement(day.getTime());
            }
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        _filling = true;
        setModel(items);
        if (selected != null) {
            setSelectedItem(selected);
        }
        _filling = false;
    }

    @Override
    public void setSelectedItem(Object item) {
        if (item instanceof Date && !_filling) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) item);
            if (!_dateModel.isValidDate(c)) {
                return;
            }
        }
        super.setSelectedItem(item);
    }

    @Override
    protected void fireActionEvent() {
        if (!_filling) {
            super.fireActionEvent();
        }
    }

    /** The chosen day, or null. */
    public Calendar getCalendar() {
        Object item = getSelectedItem();
        if (!(item instanceof Date)) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime((Date) item);
        return c;
    }

    public void setCalendar(Calendar calendar) {
        if (_dateModel.getMaxDate() != null || getItemCount() == 0) {
            fill();
        }
        Date day = calendar == null ? null : DefaultDateModel.dayOf(calendar).getTime();
        _filling = true;
        super.setSelectedItem(day);
        _filling = false;
    }

    /**
     * The flag is only stored and changes nothing in this stub, unlike JIDE, where it shows or
     * hides the None button of the calendar popup.
     */
    public void setShowNoneButton(boolean b) {
        _showNoneButton = b;
    }

    /**
     * The flag is only stored and the list of days shows no week numbers, unlike JIDE, whose
     * calendar popup shows or hides them by this flag.
     */
    public void setShowWeekNumbers(boolean b) {
        _showWeekNumbers = b;
    }
}
