/*
 * Callback receiving each fired, cleared or all-clear alert from AlertStatusMap.
 */
package com.zenlavio.ms.alerts;

public interface FiredAlertHandler {
	public void handleFiredAlert(FiredAlert alert);
}
