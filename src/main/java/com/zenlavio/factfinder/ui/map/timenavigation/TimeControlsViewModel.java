package com.zenlavio.factfinder.ui.map.timenavigation;

/**
 * Read-only source of a time control's mode, connection state, date and time strings, duration,
 * and previous/next button state.
 */
public interface TimeControlsViewModel {
	boolean isLive();
	boolean isConnected();
	String getCurrDate();
	String getCurrTime();
	String getStartDate();
	String getStartTime();
	String getDuration();
	String getEndDate();
	String getEndTime();
	boolean isPrevButtonEnabled();
	boolean isNextButtonEnabled();
	String getPrevNextValue();
}
