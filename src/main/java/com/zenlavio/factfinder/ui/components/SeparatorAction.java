package com.zenlavio.factfinder.ui.components;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * Placeholder action that stands for a separator in a menu; its name is "---" and it is always disabled
 */
public class SeparatorAction implements Action {
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing to do here
    }

    @Override
    public Object getValue(String key) {
        // Only the "Name" key (Action.NAME) yields "---". Every other key returns null.
        return "Name".equals(key) ? "---" : null;
    }

    /**
     * Values are discarded, so the name and enabled state can never change.
     */
    @Override
    public void putValue(String key, Object value) {
        // Nothing to do here
    }

    @Override
    public void setEnabled(boolean b) {
        // Nothing to do here
    }

    @Override
    public boolean isEnabled() {
        // Always false, whatever setEnabled was called with.
        return false;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Nothing to do here
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Nothing to do here
    }

}
