package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.auth.UsersConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/** Client side providing access to user configurations on the server, plus registering listeners for when new configs arrive. 
 */
public class ClientUsersConfiguration	{

	/** static variable holding the current configuration on this client, and a list of listeners */
	private static final EventDispatcher listeners = new EventDispatcher();
	/**
	 * Guarded by the class lock: read and written only inside the synchronized getCurrentCopy and
	 * set.
	 */
	private static UsersConfiguration 	current;

	/** Register for when the configuration arrives or changes; the registration runs on the Swing thread 
	 * @param listener the object responding to the service
	 */
	public static void addListener(final BlueEventListener listener)	{
		BlueSwingUtilities.invokeNowOrWait(new Runnable()	{
			@Override
			public void run() { listeners.add(listener); }	});
	}

	/** Return a _copy_ of the current configuration.  Returns null if no configuration has arrived.  */
	synchronized public static UsersConfiguration getCurrentCopy()	{
		// Callers get a new instance built from current, so the shared reference is never handed
		// out.
		return (current != null) ? new UsersConfiguration(current) : null;	
	}

	/** Sets the current configuration and notifies the listeners on the Swing thread */
	synchronized public static void set(UsersConfiguration current)	{
		// current must not be null, since numUsers is called on it before the assignment.
		Globals.Log.info("New UsersConfiguration: ("+ current.numUsers() +")");
		ClientUsersConfiguration.current = current;
		// Listeners get no argument; they read the stored value through getCurrentCopy, which sees
		// this or a later set.
		SwingUtilities.invokeLater(new Runnable () { @Override public void run() { listeners.eventHappened(); } });
	}
}
