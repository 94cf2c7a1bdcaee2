/*
 * Checks whether newer component versions exist and reports the result, as a timer task that can
 * also be run on demand. run() gets the installed versions from the Management Server and the
 * latest versions from the updates service, then compares them with
 * UpdatesChecker.computeOutOfDateVersions. Out-of-date components are always logged, but the
 * dialog appears only for a forced run. If either lookup fails, its helper logs the error, tells
 * the optional listener, and returns null, which quietly ends the run.
 */
package com.zenlavio.factfinder.support;

import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.components.AvailableUpdatesDialog;
import com.zenlavio.ms.server.Globals;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;

public class ShowUpdatesDialogTask extends TimerTask {

    private final FactFinderFrame owner;
    /**
     * When true, the task runs even if update checks are disabled, and it is the only case in
     * which the updates dialog is shown.
     */
    private final boolean isForced;
    /**
     * May be null; when set, it gets the short user-facing messages for errors and for the
     * all-up-to-date result.
     */
    private final LogMessageListener messenger;

    public ShowUpdatesDialogTask(FactFinderFrame owner,
                                 boolean isForced,
                                 LogMessageListener messenger /*nullable*/) {
        this.owner = owner;
        this.isForced = isForced;
        this.messenger = messenger;
    }


    @SuppressWarnings("unchecked") public void run() {

        // Skips all remote calls unless checks are enabled or the caller asked for them
        // explicitly.
        if (UpdatesChecker.isEnabled() || isForced) {
            Map<String,String> installedVersions = getInstalledVersions();
            if (installedVersions != null) {
                Properties lastVersions = getLatestVersions();
                // A null here means the updates service could not be read or has no usable URL, so
                // nothing is compared or reported.
                Map<String,String> notCurrent = lastVersions == null ? null
                        : UpdatesChecker.computeOutOfDateVersions(lastVersions, installedVersions);
                if (notCurrent != null) {
                    if (!notCurrent.isEmpty()) {
                        StringBuilder b = new StringBuilder("Updates are available: ");
                        for (String component : notCurrent.keySet()) {
                            b.append(component).append("=").append(notCurrent.get(component)).append("  ");
                        }
                        Globals.Log.info(b.toString());
                        // Scheduled, unforced runs only log the list; forced runs also open a
                        // dialog listing each component with its newer version.
                        if (isForced) {
                            new AvailableUpdatesDialog(owner, notCurrent).packAndShow();
                        }
                    } else {
                        Globals.Log.info("All components are up to date.");
                        if (messenger != null) messenger.info("All components are up to date.");
                    }
                }
            }
        }

    }


    /**
     * Logs the installed components as "name=version" pairs on success; on a RemoteException it
     * logs, notifies the listener and returns null so run() stops.
     */
    private Map<String, String> getInstalledVersions() {
        Map<String,String> installedVersions;
        try {
            installedVersions = UpdatesChecker.getInstalledVersionsFromMS();
        } catch (RemoteException e) {
            Globals.Log.error("An error occurred communicating with the Management Server. "+e, e);
            if (messenger != null) messenger.error("An error occurred communicating with the Management Server. ");
            return null;
        }
        StringBuilder b = new StringBuilder("Installed components: ");
        for (String component : installedVersions.keySet()) {
            b.append(component).append("=").append(installedVersions.get(component)).append("  ");
        }
        Globals.Log.info(b.toString());
        return installedVersions;
    }


    /**
     * Catches any exception, not just I/O errors. It also returns null without logging when
     * UpdatesChecker has no valid default URL.
     */
    private Properties getLatestVersions() {
        Properties lastVersions = null;
        try {
            lastVersions = UpdatesChecker.getLatestVerionsFromWebService();
        } catch (Exception e) {
            Globals.Log.error("An error occurred communicating with the updates service. "+e, e);
            if (messenger != null)
                messenger.error("An error occurred communicating with the updates service. ");
        }
        return lastVersions;
    }



    /**
     * Receives the user-facing status messages; run() and its helpers call it only when a listener
     * was supplied.
     */
    public interface LogMessageListener {
        void info(String message);
        void error(String message);
    }

}
