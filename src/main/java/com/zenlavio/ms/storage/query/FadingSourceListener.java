/*
 * A SourceListener that, before passing each event bundle on, advances a Fader one period at a
 * time from the last processed fade tick up to the bundle's time. Both fading and event playback
 * run inside a single model-filter batch. When enabled, it reports percent progress through
 * LaunchedProcessProgressAdapter in steps of at least five points.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.factfinder.model.Fader;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.SourceListener;

/**
 * Plays events and runs the fader at every fade tick up to each event's time.
 */
public class FadingSourceListener extends SourceListener {
	/**
	 * Zero means no fade tick has run yet; eventsHappened then seeds it from the start time.
	 */
	private long lastFade = 0;
	private Fader fader;
	final long startTime;
	private final boolean logProgress;
	/**
	 * The last percent sent to the progress stream, used to throttle output.
	 */
	private int lastWrittenValue = 0;

	public FadingSourceListener(ModelGraph modelGraph, long startTime, boolean logProgress) {
		super(modelGraph);
		this.startTime = startTime;
		this.logProgress = logProgress;
		fader = new Fader(modelGraph);
	}

	@Override
	public void eventsHappened(IEventBundle events) {
		// endBatch runs in the finally block, so an exception while playing events cannot leave
		// the filter in batch mode.
		modelGraph.getModelFilter().startBatch();
		try {
			// The first time around, start fading from the start time.
			if (lastFade == 0) {
				lastFade = Fader.toFadeTick(startTime);
			}
			fadeUpTo(events.getLocalEventTime());
			justPlayEvents(events);
		} finally {
			modelGraph.getModelFilter().endBatch();
		}
	}

	public void fadeUpTo(long localTime) {
		// One fade tick runs per PeriodInMillis step until lastFade reaches or passes the fade
		// tick of localTime; if lastFade is already there, nothing runs.
		while (lastFade < Fader.toFadeTick(localTime)) {
			lastFade += Fader.PeriodInMillis;
			if (logProgress) {
				logProgress();
			}
			try {
				fader.doFadeTickWork(lastFade);
			} catch (Exception e) {
				// A failing tick is logged and the loop goes on, so later ticks still run.
				Globals.Log.error("Error during fading: " + e, e);
			}
		}
	}

	/**
	 * Plays events without any fading; fadeUpTo must be called separately if fading is wanted.
	 */
	public void justPlayEvents(IEventBundle events) {
		super.eventsHappened(events);
	}

	private void logProgress() {
		TimeSelection timeRange = modelGraph.getTimeSelection();
		// Percent of the span from the start time to the right edge of the time selection.
		// Example: start 0, right time 1000, lastFade 250 gives 25.
		int percent = (int)(100.0 * (lastFade - startTime)/(timeRange.getRightTime() - startTime));
		// A value is sent only once it is at least five above the last value sent, so the first
		// output is 5 or more.
		if (percent >= lastWrittenValue + 5) {
			LaunchedProcessProgressAdapter.value(percent);
			lastWrittenValue = percent;
		}
	}
}
