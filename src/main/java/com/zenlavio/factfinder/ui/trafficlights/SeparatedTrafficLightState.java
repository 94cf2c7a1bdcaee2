/*
 * Pairs an application's own traffic-light state with its dependency state so the two can be kept
 * and shown separately.
 */
package com.zenlavio.factfinder.ui.trafficlights;

import com.zenlavio.factfinder.ui.appcenter.TrafficLightState;

public class SeparatedTrafficLightState {


    public final TrafficLightState appState;
    public final TrafficLightState dependencyState;

    public SeparatedTrafficLightState(TrafficLightState appState, TrafficLightState dependencyState) {

        this.appState = appState;
        this.dependencyState = dependencyState;
    }


    /**
     * Each call returns two new, distinct states, so callers can change them without affecting
     * each other.
     */
    public static SeparatedTrafficLightState emptyState() {

        return new SeparatedTrafficLightState(new TrafficLightState(), new TrafficLightState());
    }
}
