/*
 * Property entry for the details table: a key, category and index passed to the base class, plus a
 * display value and an optional tooltip.
 */
package com.zenlavio.factfinder.ui.components.model;

import com.zenlavio.factfinder.ui.components.AbstractPropertyTableElement;

public class DetailsProperty extends AbstractPropertyTableElement {

    static final int MACHINE_GROUP = 1;
    static final int COLLECTOR_GROUP = 2;
    static final int OTHER_GROUP = 9999;
    static final int OTHER_INDEX = 9999;

    /**
     * Declared as Object but only set through the String setter here; getValue returns null until
     * setValue is called.
     */
    private Object value;
    private String tooltipText = null;

    public DetailsProperty(String key, int category, int index) {
        super(key, category, index);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }

    public String getTooltipText() {
        return tooltipText;
    }
}
