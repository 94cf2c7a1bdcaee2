/*
 * Holds a historical time range as a start instant plus a duration in milliseconds, with pin mode,
 * snapshot and rewind flags and the times of available stored data. A TimeSelection given to it is
 * converted so the range runs forward from the selected time; the setTimeRange overloads set start
 * and duration directly, and the bump methods slide the range by half its length. The data times
 * feed availability lookups by day and hour, and isDurationValid tests a candidate duration
 * against the span of stored data.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.storage.DefaultDataAvailabilityHelper;
import com.zenlavio.ms.storage.StorageDirTools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeRangeModel {
	/**
	 * Calendar copies of each stored file's time, filled by setAvailableData; the availability
	 * lookups need it set first.
	 */
	protected GregorianCalendar[] availableTimes;
	protected GregorianCalendar selectedTime = new GregorianCalendar();
	protected int duration;
	private StorageDirTools.StorageFileInfo[] ndatAvailableData;
	private DurationRelation durationRelation = DurationRelation.AFTER;
	public static enum PinMode {
		PIN_END(0),
		PIN_START(1);
		private int value;

		PinMode(int value) {
			this.value = value;
		}

		public int getIntValue() { return value; }
		public static PinMode getPinMode(int value) {
			// Any value other than 1 maps to PIN_END.
			return (value==1) ? PinMode.PIN_START : PinMode.PIN_END;
		}
	}
	private PinMode pinMode;
	private boolean snapshot;
	private boolean rewindData;

	public TimeRangeModel() {
		this(null, false, false, PinMode.PIN_END);
	}

	public TimeRangeModel(TimeSelection timeSelection, boolean snapshot, boolean rewindData, PinMode pinMode) {
		this.pinMode = pinMode;
		this.snapshot = snapshot;
		this.rewindData = rewindData;
		setTimeSelection(timeSelection);
	}

	public void setTimeSelection(TimeSelection timeSelection) {
		if(timeSelection != null) {
			selectedTime.setTime(new Date(timeSelection.getTargetTime()));

			// Make sure seconds are zero and bump minutes up if not.
			if(selectedTime.get(Calendar.SECOND)!=0) {
				// Rounds up to the next whole minute: 14:03:20 becomes 14:04:00.
				selectedTime.add(Calendar.MINUTE, 1);
				selectedTime.set(Calendar.SECOND, 0);
			}

			duration = (int)timeSelection.getTimeWidth();
			durationRelation = timeSelection.getDurationRelation();

			// Shift a BEFORE or AROUND selection so that the selected time is the start of the range.
			if(durationRelation == DurationRelation.BEFORE) {
				// With a 10 minute (600000 ms) duration and target 14:00, BEFORE moves the start
				// to 13:50 and AROUND to 13:55.
				getSelectedTime().add(Calendar.MILLISECOND, -getDuration());
			} else if(durationRelation == DurationRelation.AROUND) {
				getSelectedTime().add(Calendar.MILLISECOND, -getDuration()/2);
			}

			// Once the duration and duration relation are translated (converted) to AFTER, there is
			//  no need for these attributes since they are already integral in the time calendars
			// The only remaining concern is the pin mode.
			durationRelation = DurationRelation.AFTER;
		}
	}

	public void setTimeRange(Date startDate, Date endDate) {
		selectedTime.setTime(startDate);
		// The absolute difference gives the same duration for swapped arguments, but the start is
		// still taken from startDate.
		duration = Math.abs((int)(endDate.getTime()-startDate.getTime()));
	}

	public void setTimeRange(Date startDate, int duration) {
		selectedTime.setTime(startDate);
		this.duration = duration;
	}

	public void setTimeRange(int duration, Date endDate) {
		this.duration = duration;
		// The start is derived backward from the end: end 15:00 with 3600000 ms gives 14:00.
		selectedTime.setTimeInMillis(endDate.getTime()-duration);
	}

	public void setTimeRange(Calendar startDate, Calendar endDate) {
		setTimeRange(startDate.getTime(), endDate.getTime());
	}

	public void setTimeRange(Calendar startDate, int duration) {
		setTimeRange(startDate.getTime(), duration);
	}

	public void setTimeRange(int duration, Calendar endDate) {
		setTimeRange(duration, endDate.getTime());
	}

	/**
	 * Returns the live calendar, not a copy; setTimeSelection and the bump methods shift the range
	 * through it.
	 */
	public GregorianCalendar getSelectedTime() {
		return selectedTime;
	}

	public Calendar getStartTime() {
		assert(isDurationAfter());
		// Cloned so callers can move the returned calendar without shifting the range.
		return (Calendar) getSelectedTime().clone();
	}

	public int getHour() {
		return selectedTime.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return selectedTime.get(Calendar.MINUTE);
	}

	public GregorianCalendar getEndTime() {
		assert(isDurationAfter());
		GregorianCalendar calendar = (GregorianCalendar) getSelectedTime().clone();
		// End is start plus duration: start 14:00 with 1800000 ms gives 14:30.
		calendar.add(Calendar.MILLISECOND, getDuration());
		return calendar;
	}

	public int getDuration() {
		return duration;
	}

	public void setAvailableData(StorageDirTools.StorageFileInfo [] data) {
		if(data != null) {
			ndatAvailableData = data;
			availableTimes = new GregorianCalendar[ndatAvailableData.length];
			for(int i=0; i<ndatAvailableData.length; i++) {
				availableTimes[i] = new GregorianCalendar();
				availableTimes[i].setTimeInMillis(ndatAvailableData[i].when);
			}
		}
	}

	public StorageDirTools.StorageFileInfo[] getNdatAvailableData() {
		return ndatAvailableData;
	}

	public void setRewindData(boolean rewindData) {
		this.rewindData = rewindData;
	}

	public boolean isRewindData() {
		return rewindData;
	}

	public void setSnapshot(boolean snapshot) {
		this.snapshot = snapshot;
	}

	public boolean isSnapshot() {
		return snapshot;
	}

	/**
	 * Tests whether a candidate duration overlaps the stored data: a pinned start reaches forward
	 * from the current start, otherwise the range ends at the current end and reaches back. End
	 * 12:00 with one hour gives 11:00 to 12:00, valid for data spanning 11:30 to 13:00 since 11:00
	 * < 13:00 and 12:00 > 11:30.
	 */
	public boolean isDurationValid(Duration duration) {
		GregorianCalendar minAvailTime = DefaultDataAvailabilityHelper.getMinAvailableTime(getNdatAvailableData());
		GregorianCalendar maxAvailTime = DefaultDataAvailabilityHelper.getMaxAvailableTime(getNdatAvailableData());

		long start; // in ms
		long end; // in ms

		if(isStartPinned()) {
			start = getStartTime().getTimeInMillis();
			end = getStartTime().getTimeInMillis()+duration.getMS();
		} else {
			end = getEndTime().getTimeInMillis();
			start = getEndTime().getTimeInMillis()-duration.getMS();
		}

		return (start < maxAvailTime.getTimeInMillis()) && (end > minAvailTime.getTimeInMillis());
	}

	public Date getCurrentServerTime() {
		return new Date(0);
	}

	public HistoricalTime getHistoricalTime() {
		// The relation passed is the stored one, which setTimeSelection resets to AFTER.
		return new HistoricalTime(getTimeInMillis(), getDuration(), getDurationRelation());
	}

	private Date getTime() {
		Date historicalTime = getSelectedTime().getTime();
		// Integer division truncates to whole minutes: 125500 ms becomes 120000.
		historicalTime = new Date((historicalTime.getTime()/Duration.ONE_MINUTE.getMS())*Duration.ONE_MINUTE.getMS());
		return historicalTime;
	}

	private long getTimeInMillis() {
		return getTime().getTime();
	}

	public void bumpRangeEarlier() {
		// Moves by half the duration, so successive ranges overlap: a 60 minute range moves 30
		// minutes.
		getSelectedTime().add(Calendar.MILLISECOND, -duration/2);
	}

	public void bumpRangeLater() {
		getSelectedTime().add(Calendar.MILLISECOND, duration/2);
	}

	public void setPinMode(PinMode pinMode) {
		this.pinMode = pinMode;
	}

	public PinMode getPinMode() {
		return pinMode;
	}

	public boolean isStartPinned() {
		return pinMode == PinMode.PIN_START;
	}

	public boolean isEndPinned() {
		return pinMode == PinMode.PIN_END;
	}

	protected DurationRelation getDurationRelation() {
		return durationRelation;
	}

	protected boolean isDurationAfter() {
		return (getDurationRelation() == DurationRelation.AFTER);
	}

	protected boolean[] getAvailableDays(int year, int month) {
		// Indexed by day of month minus one; month uses Calendar's zero-based numbering.
		boolean [] availableDays = new boolean[31];

		for(int i=0; i<availableTimes.length; i++) {
			if(availableTimes[i].get(Calendar.YEAR) == year && availableTimes[i].get(Calendar.MONTH) == month) {
				availableDays[availableTimes[i].get(Calendar.DAY_OF_MONTH)-1] = true;
			}
		}
		return availableDays;
	}

	protected boolean[] getAvailableHours() {
		int year = selectedTime.get(Calendar.YEAR);
		int month = selectedTime.get(Calendar.MONTH);
		int day = selectedTime.get(Calendar.DAY_OF_MONTH);

		// Only data on the selected time's own calendar day counts, indexed by HOUR_OF_DAY.
		boolean [] availableHours = new boolean[24];			//hours 0-23

		for(int i=0; i<availableTimes.length; i++) {
			if(availableTimes[i].get(Calendar.YEAR) == year && availableTimes[i].get(Calendar.MONTH) == month && availableTimes[i].get(Calendar.DAY_OF_MONTH)==day) {
				availableHours[availableTimes[i].get(Calendar.HOUR_OF_DAY)] = true;
			}
		}
		return availableHours;
	}
}
