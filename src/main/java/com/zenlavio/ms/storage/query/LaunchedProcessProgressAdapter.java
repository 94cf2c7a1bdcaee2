/*
 * Implements both sides of a line-based progress protocol. The static methods print marker lines
 * on the real standard output of a launched process. An instance in the launching process reads
 * that process's output lines and applies the markers to an RProgress. Setting Disabled turns off
 * the printing side.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.ms.rmi.RProgress;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.io.UserCancelledException;

import java.rmi.RemoteException;

public class LaunchedProcessProgressAdapter implements BlueProcessBuilder.ProcessData {
	/**
	 * Global switch read by every static print method; volatile so a change from any thread is
	 * seen.
	 */
	public static volatile boolean Disabled = false;
	private static final String STRING = "ZENLAVIO.RPROGRESS STRING";
	private static final String VALUE = "ZENLAVIO.RPROGRESS VALUE";
	private static final String INDETERMINATE = "ZENLAVIO.RPROGRESS INDETERMINATE";
	private static final String DETERMINATE = "ZENLAVIO.RPROGRESS DETERMINATE";
	
	private final RProgress progress;
	/**
	 * Set when the progress object reports a user cancel; volatile because it is written in the
	 * output callback and read elsewhere.
	 */
	public volatile boolean cancelled;

	public static void determinate() {
		if (!Disabled) {
			Globals.RealSystemOut.println(DETERMINATE);
		}
	}
	public static void value(int value) {
		if (!Disabled) {
			Globals.RealSystemOut.println(VALUE + " " + value);
		}
	}
	public static void message(String message) {
		if (!Disabled) {
			Globals.RealSystemOut.println(STRING + " " + message);
		}
	}
	public static void indeterminate() {
		if (!Disabled) {
			Globals.RealSystemOut.println(INDETERMINATE);
		}
	}
	
	public LaunchedProcessProgressAdapter(RProgress progress) {
		this.progress = progress;
	}

	/**
	 * Lines without a marker are ignored, and so is every line when progress is null.
	 */
	public void outputReceived(Process p, String line) {
		try {
			if (progress != null) {
				if (line.contains(DETERMINATE)) {
					progress.setIndeterminate(false);
					progress.setMaximum(100);
					progress.setMinimum(0);
				} else if (line.contains(INDETERMINATE)) {
					progress.setIndeterminate(true);
				} else if (line.contains(VALUE)) {
					// A value that is not a number throws NumberFormatException, which the generic
					// catch below logs.
					progress.setValue(Integer.parseInt(rest(line, VALUE)));
				} else if (line.contains(STRING)) {
					progress.setString(rest(line, STRING));
				}
			}
		}
		catch (RemoteException e) {
			// A remote failure destroys the launched process without marking it cancelled.
			p.destroy();
		}
		catch (UserCancelledException e) {
			// A user cancel both marks this adapter cancelled and destroys the process.
			cancelled = true;
			p.destroy();
		}
		catch (Exception e) {
			Globals.Log.error("Error updating progress: " + e, e);
		}
	}

	/**
	 * Returns the trimmed text after the last occurrence of the marker; for example
	 * "ZENLAVIO.RPROGRESS VALUE 40" with the VALUE marker gives "40".
	 */
	private String rest(String line, String cutPoint) {
		return line.substring(line.lastIndexOf(cutPoint) + cutPoint.length()).trim();
	}

}
