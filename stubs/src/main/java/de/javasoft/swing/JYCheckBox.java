// Stub replacing Synthetica's de.javasoft.swing.JYCheckBox (commercial, not served): a check box with a third,
// half-selected state, built on jide-oss's TristateCheckBox.
package de.javasoft.swing;

import com.jidesoft.swing.TristateCheckBox;

public class JYCheckBox extends TristateCheckBox {
    public enum State {
        SELECTED, DESELECTED, HALF_SELECTED
    }

    public JYCheckBox() {
        super();
    }

    public void setState(State state) {
        setState(state == State.SELECTED ? STATE_SELECTED : state == State.HALF_SELECTED ? STATE_MIXED : STATE_UNSELECTED);
    }
}
