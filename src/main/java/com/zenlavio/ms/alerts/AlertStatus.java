/*
 * Records when an alert fired and its event id; the id is required at construction and becomes
 * null once the alert is marked cleared.
 */
package com.zenlavio.ms.alerts;

import java.util.UUID;

public class AlertStatus {
	public final long firedTime;
	private UUID alertId;

	public AlertStatus(long firedTime, UUID alertId) {
		super();
		this.firedTime = firedTime;
		this.alertId = alertId;
		if (alertId == null) {
			throw new IllegalStateException("alertId");
		}
	}
	
	public UUID getAlertId() {
		return alertId;
	}
	
	public boolean isAlertCleared() {
		return alertId == null;
	}

	public void markAlertCleared() {
		alertId = null;
	}
}
