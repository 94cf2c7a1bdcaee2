/*
 * Receives the enabled flag that AdminFrame forwards from its callback action.
 */
package com.zenlavio.factfinder.ui.admin;

public interface DisconnectedListener {
    public void setEnabled(boolean enabled);
}
