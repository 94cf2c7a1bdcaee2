// Stub replacing JIDE's commercial com.jidesoft.grid.EditorContext: names the kind of cell editor a cell wants.
package com.jidesoft.grid;

import com.jidesoft.converter.AbstractContext;

public class EditorContext extends AbstractContext {
    public EditorContext(String name) {
        super(name);
    }
}
