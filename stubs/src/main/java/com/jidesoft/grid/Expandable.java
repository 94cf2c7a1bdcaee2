// Stub replacing JIDE's commercial com.jidesoft.grid.Expandable: a node that has children and can be expanded.
package com.jidesoft.grid;

import java.util.List;

public interface Expandable {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    boolean hasChildren();

    List<?> getChildren();

    Expandable getParent();
}
