// Stub replacing JIDE's commercial com.jidesoft.grid.HierarchicalTableComponentFactory: makes the component shown under an expanded row of a HierarchicalTable.
package com.jidesoft.grid;

import java.awt.Component;

public interface HierarchicalTableComponentFactory {
    Component createChildComponent(HierarchicalTable table, Object value, int row);

    void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
