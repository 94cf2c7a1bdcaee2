// Stub replacing JIDE's commercial com.jidesoft.combobox.DefaultDateModel: the date range a DateComboBox offers.
package com.jidesoft.combobox;

import java.util.Calendar;

public class DefaultDateModel {
    private Calendar _minDate;
    private Calendar _maxDate;

    public DefaultDateModel() {
    }

    public Calendar getMaxDate() {
        return _maxDate;
    }

    public void setMaxDate(Calendar maxDate) {
        _maxDate = maxDate == null ? null : (Calendar) maxDate.clone();
    }

    public Calendar getMinDate() {
        return _minDate;
    }

    public void setMinDate(Calendar minDate) {
        _minDate = minDate == null ? null : (Calendar) minDate.clone();
    }

    /** Whether the date may be picked: not before the minimum day nor after the maximum day. */
    public boolean isValidDate(Calendar date) {
        if (date == null) {
            return false;
        }
        return (_minDate == null || !dayOf(date).before(dayOf(_minDate))) && (_maxDate == null || !dayOf(date).after(dayOf(_maxDate)));
    }

    static Calendar dayOf(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d;
    }
}
