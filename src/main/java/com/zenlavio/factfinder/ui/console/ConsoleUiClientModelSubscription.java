/*
 * Keeps a client-side model graph current for the console UI by polling the server subscription
 * from a timer, starting at once and repeating every 15 seconds. Each tick fetches and applies an
 * update on the timer thread. It then queues two tasks on the Swing event thread: first refreshing
 * discovered application policies and traffic-light analysis, then notifying dirty-model
 * listeners, which include the alert popup listener registered in the constructor. disconnect
 * cancels the polling timer.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.ui.alerts.AlertPopupListener;
import com.zenlavio.factfinder.ui.trafficlights.TrafficLightAnalyzerFacade;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.rmi.ModelSubscriptionUpdate;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.EventDispatcher;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class ConsoleUiClientModelSubscription extends ClientModelSubscription {

	public static ConsoleUiClientModelSubscription createOngoingSubscription(RModelSubscription rModelSubscription, ModelGraph modelGraph) {
		return new ConsoleUiClientModelSubscription(rModelSubscription, modelGraph);
	}

	/**
	 * Listeners told after each poll that the model graph may have changed; they are notified on
	 * the Swing thread.
	 */
	private final EventDispatcher dirtyModelListeners = new EventDispatcher();
	private final AlertPopupListener alertPopupListener = new AlertPopupListener();
	private final BlueTimer updateTimer;
	private Runnable updateHook;

	public void setUpdateHook(Runnable updateHook) {
		this.updateHook = updateHook;
	}

	public ConsoleUiClientModelSubscription(RModelSubscription rModelSubscription, ModelGraph modelGraph) {
		super(rModelSubscription, modelGraph);

		addDirtyModelGraphListener(alertPopupListener);

		updateTimer = new BlueTimer("Live Model Updates");
		// First run after a 0 ms delay, then every 15 * 1000 = 15000 ms; fixed-rate timing
		// measures the period from planned start times.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override public void run() {
				try {
					final ModelSubscriptionUpdate update = fetchAndApplyUpdates();

					// update traffic lights
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							getModelGraph().getAppModel().updateDiscoveredAppPolicies(update.getApplicationPolicies());

							AlertConfiguration alertConfiguration = ClientAlertConfiguration.getCurrentCopy();
							Collection txApps = getModelGraph().getAppModel().getActiveApplications();
							Collection rxGroups = getModelGraph().getAppModel().getTxGroupApplications();
							TrafficLightAnalyzerFacade.analyzeApps(getModelGraph(), alertConfiguration, txApps, rxGroups);
						}
					});

					// notify listeners of potentially dirty data
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							// Queued after the traffic-light task, and the event thread runs
							// queued tasks in order, so listeners see the refreshed policies and
							// analysis.
							dirtyModelListeners.eventHappened();
						}
					});

					// The optional hook runs on the timer thread right after the two Swing tasks
					// are queued, so it may run before they do.
					if (updateHook != null) {
						updateHook.run();
					}
				} catch (RemoteException e) {
					// A RemoteException is treated as a broken server link; any other exception is
					// only logged here, and the task returns normally.
					Globals.Log.error("Connection to MS broken: " + e);
					ConsoleMain.msConnectionBroken();
				} catch (Exception e) {
					Globals.Log.error("Error applying updates: " + e, e);
				}
			}
		}, 0L, 15 * 1000L);
	}


	public void disconnect() {
		updateTimer.cancel();
	}


	public void addDirtyModelGraphListener(BlueEventListener listener) {
		dirtyModelListeners.add(listener);
	}


	public void showRecentAlertsPopup() {
		alertPopupListener.showRecentAlertsPopup();
	}
}
