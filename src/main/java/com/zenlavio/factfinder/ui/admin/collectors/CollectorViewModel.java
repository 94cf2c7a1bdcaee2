/*
 * List model for the collector rows that also carries license summary figures: detected, active
 * and licensed counts, an exceeded flag and a license text. Each setter stores its value and fires
 * licenseInfoChanged to the LicenseInfoListeners kept in the inherited listener list. While the
 * base model's notifications are suspended, these events are remembered instead of sent.
 * resumeNotifications then sends a single event, however many setters ran in between.
 */
package com.zenlavio.factfinder.ui.admin.collectors;

import com.zenlavio.factfinder.ui.admin.LicenseInfoListener;
import com.zenlavio.factfinder.ui.mvc.ValueObjectListModel;

public class CollectorViewModel<T> extends ValueObjectListModel<T>
{
    private int numDetectedCollectors = 100;
    private int numActiveCollectors = 50;
    private String numLicensedCollectorsText = "500";
    private boolean licenseExceeded = false;
    private String licenseText = "";
    /**
     * Set when a license change arrives while notifications are suspended, and cleared by
     * resumeNotifications.
     */
    private boolean collectorLicenseInfoChanged = false;

    public void setDetectedCollectors(int numDetectedCollectors)
    {
        this.numDetectedCollectors = numDetectedCollectors;
        fireLicenseInfoChanged();
    }

    public int getDetectedCollectors()
    {
        return numDetectedCollectors;
    }

    public void setActiveCollectors(int numActiveCollectors)
    {
        this.numActiveCollectors = numActiveCollectors;
        fireLicenseInfoChanged();
    }

    public int getActiveCollectors()
    {
        return numActiveCollectors;
    }

    public void setLicensedCollectorsText(String numLicensedCollectorsText)
    {
        this.numLicensedCollectorsText = numLicensedCollectorsText;
        fireLicenseInfoChanged();
    }

    public String getLicensedCollectorsText()
    {
        return numLicensedCollectorsText;
    }

    public void setLicenseExceeded(boolean licenseExceeded)
    {
        this.licenseExceeded = licenseExceeded;
        fireLicenseInfoChanged();
    }

    public boolean isLicenseExceeded()
    {
        return licenseExceeded;
    }

    public void setLicenseText(String licenseText)
    {
        this.licenseText = licenseText;
        fireLicenseInfoChanged();
    }

    public String getLicenseText()
    {
        return licenseText;
    }

    public void addLicenseInfoListener(LicenseInfoListener licenseInfoListener)
    {
        listenerList.add(LicenseInfoListener.class, licenseInfoListener);
    }

    public void removeLicenseInfoListener(LicenseInfoListener licenseInfoListener)
    {
        listenerList.remove(LicenseInfoListener.class, licenseInfoListener);
    }

    public void fireLicenseInfoChanged()
    {
        if (isSuspendNotifications())
        {
            collectorLicenseInfoChanged = true;
        }
        else
        {
            Object[] listeners = listenerList.getListenerList();
            // Walks the list from the end in class/listener pairs, so listeners are called in
            // reverse order of registration. Only entries registered under
            // LicenseInfoListener.class are called.
            for (int i = listeners.length - 2; i >= 0; i -= 2)
            {
                if (listeners[i] == LicenseInfoListener.class)
                {
                    ((LicenseInfoListener) listeners[i + 1]).licenseInfoChanged();
                }
            }
        }
    }

    public void resumeNotifications()
    {
        if (isSuspendNotifications())
        {
            // The base model must resume first: fireLicenseInfoChanged delivers events only once
            // isSuspendNotifications reports false, and otherwise it would just set the pending
            // flag again.
            super.resumeNotifications();
            if (collectorLicenseInfoChanged)
                fireLicenseInfoChanged();
        }
        // The pending flag is cleared in every case, including when notifications were not
        // suspended.
        collectorLicenseInfoChanged = false;
    }
}
