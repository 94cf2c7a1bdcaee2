package com.zenlavio.ms.alerts;

/**
 * Handles a {@link FiredAlert}
 */
public interface AlertHandler
{
	/**
	 * No checked exception is declared, so implementations must handle their own failures.
	 */
	void handleAlert(FiredAlert alert, Object extra);
}
