package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JProgressBar;

/**
 * MS calls are performed in a separate thread so that the UI does not hang if the call takes some time to complete
 */
public abstract class SwingRmiCall extends ASwingRmiCall {

	/**
	 * Each call takes an idle or new thread, so concurrent calls do not queue behind a slow one.
	 */
	private static final Executor Pool = Executors.newCachedThreadPool(new NamedThreadFactory("SwingRmiCall"));

	public SwingRmiCall(String gerundPhrase) {
		this(gerundPhrase, null);
	}

	public SwingRmiCall(String gerundPhrase, BlueFrame frame) {
		super(gerundPhrase, frame);
	}


	@Override protected void preCall() throws Exception {
		// default to do nothing
	}


	/**
	 * With no connection nothing runs: the error is logged, the disconnect handler is called, and
	 * no lightbox appears.
	 */
	public void start() {
		if (ConsoleMain.getServerConnection() == null) {
			NotConnectedToMsException e = new NotConnectedToMsException();
			Globals.Log.error("Not attempting call while disconnected from MS: " + e, e);
			handleManagementServerDisconnected();
			return;
		}

		// A lightbox shows only when a frame was given, and it has no cancel action.
		if (frame != null) {
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			frame.showLightBox(gerundPhrase + "...", progressBar, null);
		}

		Runnable runnable = createRunnable();

		Pool.execute(runnable);
	}
}
