/*
 * Supplies time-control state from an app map: live status and the shown date and time come from
 * the map's time selection, connection status from the console's server connection, and every
 * other value is a fixed false or null.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.util.DateUtils;

import java.util.Date;

public class DefaultTimeControlsViewModel implements TimeControlsViewModel {

	ABlueAppMap appMap = null;
	
	public DefaultTimeControlsViewModel(ABlueAppMap appMap) {
		this.appMap = appMap;
	}
	
	@Override
	public boolean isLive() {
		boolean status = false;
		if (appMap != null) {
			// A null map reports not live instead of failing.
			status = appMap.getTimeSelection().isLive();
		}
		return status;
	}

	@Override
	public boolean isConnected() {
		return (ConsoleMain.getServerConnection() != null);
	}

	@Override
	public boolean isPrevButtonEnabled() {
		return false;
	}

	@Override
	public boolean isNextButtonEnabled() {
		return false;
	}

	@Override
	public String getCurrDate() {
		// Date and time both show the right-hand end of the selection, read through the map's
		// model graph rather than the selection isLive uses.
		long ms = appMap.getModelGraph().getTimeSelection().getRightTime();
		
		Date date = new Date(ms);
		String dateString = DateUtils.DATE_MEDIUM.format(date); 				
		return dateString;
	}

	@Override
	public String getCurrTime() {
		long ms = appMap.getModelGraph().getTimeSelection().getRightTime();
		
		Date date = new Date(ms);
		String timeString = DateUtils.TIME_SHORT_TZ.format(date);
		return timeString;
	}

	@Override
	public String getDuration() {
		return null;
	}

	@Override
	public String getStartDate() {
		return null;
	}

	@Override
	public String getStartTime() {
		return null;
	}

	@Override
	public String getEndDate() {
		return null;
	}

	@Override
	public String getEndTime() {
		return null;
	}

	@Override
	public String getPrevNextValue() {
		return null;
	}
	
}
