/*
 * Adds a cancellable progress lightbox to a background server call. start checks for a server
 * connection, shows an indeterminate progress bar with a cancel action over the frame, and starts
 * the call thread. preCall, running on that thread, wraps the bar in a ClientProgress, and after
 * the run the progress is marked done on the Swing thread.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.ms.server.Globals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public abstract class CancellableRmiCall extends ASwingRmiCall
{
	private final JProgressBar progressBar=new JProgressBar();
	private volatile ClientProgress clientProgress;	
	public CancellableRmiCall(String gerundPhrase,BlueFrame frame) 
	{
		super(gerundPhrase,frame);
		progressBar.setIndeterminate(true);
	}	
	public ClientProgress getProgress()
	{
		return clientProgress;
	}
	public boolean isCanceled()
	{
		// True when the user cancelled or the ClientProgress reports a cancel; && binds before ||,
		// so a null progress just makes that part false.
		return cancelled || clientProgress!=null && clientProgress.isCanceled();		
	}
	public void start() 
	{
		if (ConsoleMain.getServerConnection()==null)
		{
			ASwingRmiCall.NotConnectedToMsException e=new ASwingRmiCall.NotConnectedToMsException();
			Globals.Log.error("Not attempting call while disconnected from MS: "+e,e);
			handleManagementServerDisconnected();
			return;
		}
		// The thread is created before the lightbox so the cancel action can interrupt it.
		// createRunnable requires the Swing thread, so start must run there.
		final Thread thread = new Thread(createRunnable(),"CancellableRmiCall");
		frame.showLightBox(gerundPhrase+"...", progressBar,new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Globals.Log.info("User canceled "+gerundPhrase);
				// Setting cancelled before hiding the lightbox stops the base class from later
				// calling success or handleException, or hiding the lightbox again.
				cancelled=true;
				thread.interrupt();
				// progress is only created once the background thread has reached preCall()
				if (clientProgress!=null)
					clientProgress.cancel();
				frame.hideLightBox();					
				doCancel();					
			}
		});
		thread.start();
	}		
	protected void doCancel() { }
	@Override
	protected Runnable createRunnable() 
	{
		final Runnable realRmiRunnable=super.createRunnable();
		return new Runnable()
		{
			public void run()
			{
				try {
					realRmiRunnable.run();
				}
				finally
				{
					// Queued even when the run threw, so the progress is finished in every
					// outcome.
					SwingUtilities.invokeLater(new Runnable() 
					{
						public void run()
						{
							clientProgress.done();
						}
					});
				}
			}
		};
	}
	@Override
	protected void preCall() throws Exception
	{
		clientProgress=new ClientProgress(progressBar);
		
	}
}
