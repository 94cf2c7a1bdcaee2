/*
 * Runs a server call on a background thread and reports its outcome back on the Swing thread.
 * createRunnable must be invoked on the Swing thread; the runnable it builds calls preCall, then
 * call, and on return queues success. A broken connection calls ConsoleMain.msConnectionBroken, a
 * user cancel is only logged, and other exceptions queue handleException. Whatever the outcome, it
 * then queues the lightbox hiding, doFinally and the global post listeners; because invokeLater
 * runs tasks in order, these follow success or handleException.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;
import com.zenlavio.util.FakeException;
import com.zenlavio.util.io.UserCancelledException;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 
 * Abstract base class that requires an RMI call to the server, which if completed,
 * will complete in a Swing thread. The success() or handleException() invocations
 * will wait until the call() invocation is complete (in a background thread).
 */
public abstract class ASwingRmiCall
{
	/**
	 * Shared by every call; each listener is notified with the finished call after doFinally.
	 */
	protected static final EventDispatcher<ASwingRmiCall> extraListeners=new EventDispatcher<ASwingRmiCall>();
	public static void addGlobalPostListener(BlueEventListener<ASwingRmiCall> l) { extraListeners.add(l); }
	public static class NotConnectedToMsException extends RuntimeException
	{
		public NotConnectedToMsException() { super("Not connected to a Management Server"); }		
	}
	protected final String gerundPhrase;
	protected final BlueFrame frame;
	/**
	 * Volatile so a value written on one thread is seen by other threads that read it; when true
	 * it suppresses success, handleException and the lightbox hiding.
	 */
	protected volatile boolean cancelled;
	protected ASwingRmiCall(String gerundPhrase,BlueFrame frame) 
	{
		this.gerundPhrase=gerundPhrase;
		this.frame=frame;
	}
	
	/** Call this method to create a Runnable you can place on a thread and
	 * start.
	 */
	protected Runnable createRunnable()
	{
		BlueSwingUtilities.checkSwingThread();
		// Records the creating thread's stack, so a failure on the background thread can also be
		// logged with where the call was set up.
		final Exception causedStackTrace=new FakeException();
		causedStackTrace.fillInStackTrace();
		final Runnable runnable=new Runnable() 
		{				
			public void run()
			{
				try {					
					Globals.Log.info("Swing RMI call \""+gerundPhrase+"\" starting...");
					preCall();
					long millis=System.currentTimeMillis();
					ASwingRmiCall.this.call();
					millis=System.currentTimeMillis()-millis;
					Globals.Log.info("Swing RMI call \""+gerundPhrase+"\" completed successfully in "+millis+" ms");
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() {
							if (!cancelled)
								success();
						}
					});
					
				} catch (ConnectException e) {
					Globals.Log.error("Connection to MS broken: "+e);
					ConsoleMain.msConnectionBroken();
				} catch (ConnectIOException e) {
					Globals.Log.error("Connection to MS broken: "+e);
					ConsoleMain.msConnectionBroken();
				} catch (NoSuchObjectException e) {
					Globals.Log.error("Connection to MS broken: "+e);
					ConsoleMain.msConnectionBroken();
				} catch (UserCancelledException e) {
					Globals.Log.info("User cancelled task: "+gerundPhrase);
				} catch (final Exception e) {
					// Logged with both the exception's own stack and the creation stack, then
					// shown to the user unless the call was cancelled.
					Globals.Log.error("RMI Error "+gerundPhrase.toLowerCase()+": "+e,e);
					Globals.Log.error("Caused by:",causedStackTrace);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() {
							if (!cancelled)
								handleException(e);
						}
					});
				} finally {
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() {
							if (frame!=null && !cancelled)
								frame.hideLightBox();
							doFinally();
							postExtraListeners();							
						}
					});					
				}
			}};
		
		return runnable;
	}
	
	/**
	 * Notify any listeners that this call has now finished.
	 */
	protected void postExtraListeners()
	{
		// Exceptions from listeners are logged and kept from reaching the Swing event loop.
		try {
			extraListeners.eventHappened(this);
		} catch (Exception e) {
			Globals.Log.error("Error post-swing-rmi-call: "+e,e);
		}
	}
	protected abstract void preCall() throws Exception;
	public abstract void call() throws Exception;
	/**
	 * Shows an error dialog over the frame; CancellableRmiCall.start calls it when no server
	 * connection exists.
	 */
	public void handleManagementServerDisconnected()
	{
		JOptionPane.showMessageDialog(frame,
				"<html><p>FactFinder Console is not currently connected to a Management Server",
				"Not Connected",
				JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Default error reporting lower-cases the phrase into the sentence, so "Saving Policy" gives
	 * "...an error while saving policy: " followed by the exception message.
	 */
	public void handleException(Exception e) 
	{
		String msg;
		msg="<html><p>FactFinder Console had an error while "+gerundPhrase.toLowerCase()+": <br>"+e.getMessage();
		JOptionPane.showMessageDialog(frame,msg,"Error "+gerundPhrase,JOptionPane.ERROR_MESSAGE);			
	}
	public void success() {}
	public void doFinally() { }
	public String getGerundPhrase() { return gerundPhrase; }
}
