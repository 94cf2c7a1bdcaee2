/*
 * A java.util.EventListener with one no-argument callback, licenseInfoChanged.
 */
package com.zenlavio.factfinder.ui.admin;

import java.util.EventListener;

public interface LicenseInfoListener extends EventListener {
    void licenseInfoChanged();
}
