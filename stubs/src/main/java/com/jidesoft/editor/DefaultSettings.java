// Stub replacing JIDE's commercial com.jidesoft.editor.DefaultSettings: shared settings of the CodeEditor stub.
package com.jidesoft.editor;

public class DefaultSettings {
    private static final DefaultSettings DEFAULTS = new DefaultSettings();
    private boolean _virtualSpaceAllowed;

    public static DefaultSettings getDefaults() {
        return DEFAULTS;
    }

    /** Whether the caret may go past the end of a line; the text area stub never allows it. */
    public boolean isVirtualSpaceAllowed() {
        return _virtualSpaceAllowed;
    }

    public void setVirtualSpaceAllowed(boolean allowed) {
        _virtualSpaceAllowed = allowed;
    }
}
