/*
 * Keeps the alert settings seen by the admin panels: a snapshot of the client's current alert
 * configuration and a separate editable object built from it. A listener on
 * ClientAlertConfiguration calls refresh whenever that configuration changes, which replaces both
 * objects and notifies the observers. Changes go to the server with the snapshot as the base,
 * either in the background through save or on the caller's thread through
 * changeAlertConfiguration.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.console.ClientAlertConfiguration;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.alerts.AlertAction;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.util.BlueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class AlertConfigSupport extends Observable {

    private final BlueEventListener configChangeListener;

    private AlertConfiguration lastConfiguration = ClientAlertConfiguration.getCurrentCopy();
    /**
     * A separate object built from lastConfiguration; refresh replaces it with a new one.
     */
    private AlertConfiguration configuration = new AlertConfiguration(lastConfiguration);

    public AlertConfigSupport() {
        // observers of this object are notified whenever the client alert configuration changes
        this.configChangeListener = new BlueEventListener() {
            public void eventHappened(final Object payload) {
                refresh();
            }
        };

        ClientAlertConfiguration.addListener(configChangeListener);
    }

    public AlertConfiguration.EmailConfiguration getLastEmailConfiguration() {
        return new AlertConfiguration.EmailConfiguration(lastConfiguration.emailConfiguration);
    }

    public Set<Map.Entry<String, AlertAction>> getActionNameToAction() {
        // Returns the entries of a new map, so removing entries from the set leaves the snapshot's
        // own map as it was.
        return new HashMap<String, AlertAction>(lastConfiguration.getAlertActions()).entrySet();
    }

    /**
     * A caller holding this object keeps the old one after a refresh and has to fetch it again
     * after observers are notified.
     */
    public AlertConfiguration getMutableConfiguration() {
        return configuration;
    }

    /**
     * Reloads the configuration from the client copy and notifies observers.
     */
    public void refresh() {
        BlueSwingUtilities.checkSwingThread();

        lastConfiguration = ClientAlertConfiguration.getCurrentCopy();
        configuration = new AlertConfiguration(lastConfiguration);
        setChanged();
        notifyObservers();
    }

    /**
     * Runs asynchronously. lastConfiguration is read when save is invoked, not when the call
     * executes.
     */
    public void save(final AlertConfiguration newConfig) {
        final AlertConfiguration baseConfig = lastConfiguration;
        new SwingRmiCall("Saving Alert Configuration") {
            @Override
            public void call() throws Exception {
                ConsoleMain.getServerConnection().changeAlertConfiguration(baseConfig, newConfig);
            }
        }.start();
    }

    /**
     * Runs on the calling thread and passes any server error to the caller.
     */
    public void changeAlertConfiguration(AlertConfiguration newConfig) throws Exception {
        ConsoleMain.getServerConnection().changeAlertConfiguration(lastConfiguration, newConfig);
    }
}
