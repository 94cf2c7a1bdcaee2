// Stub replacing JIDE's commercial com.jidesoft.pane.event.CollapsiblePaneListener: hears a CollapsiblePane expand and collapse.
package com.jidesoft.pane.event;

import java.util.EventListener;

public interface CollapsiblePaneListener extends EventListener {
    void paneExpanding(CollapsiblePaneEvent event);

    void paneExpanded(CollapsiblePaneEvent event);

    void paneCollapsing(CollapsiblePaneEvent event);

    void paneCollapsed(CollapsiblePaneEvent event);
}
