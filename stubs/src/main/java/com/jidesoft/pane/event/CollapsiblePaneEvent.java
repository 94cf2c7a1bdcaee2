// Stub replacing JIDE's commercial com.jidesoft.pane.event.CollapsiblePaneEvent: tells that a CollapsiblePane expands or collapses.
package com.jidesoft.pane.event;

import java.awt.AWTEvent;

public class CollapsiblePaneEvent extends AWTEvent {
    public static final int COLLAPSIBLE_PANE_FIRST = 6099;
    public static final int COLLAPSIBLE_PANE_EXPANDING = 6099;
    public static final int COLLAPSIBLE_PANE_EXPANDED = 6100;
    public static final int COLLAPSIBLE_PANE_COLLAPSING = 6101;
    public static final int COLLAPSIBLE_PANE_COLLAPSED = 6102;
    public static final int COLLAPSIBLE_PANE_LAST = 6102;

    public CollapsiblePaneEvent(Object source, int id) {
        super(source, id);
    }
}
