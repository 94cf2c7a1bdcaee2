package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.EventDispatcher;

import javax.swing.SwingUtilities;

/** Client side providing access to VMware configurations on the server, plus a way to register a callback for when new configs arrive. 
 * Lots of listeners are allowed but they must all be in the same JVM as they share a single static configuration copy.
 */
public class ClientVMwareConfiguration	{

	/** static variable holding the current configuration on this client, and a list of listeners */
	private static final EventDispatcher listeners = new EventDispatcher();
	/**
	 * Guarded by the class lock: read and written only inside the synchronized getCurrentCopy and
	 * set.
	 */
	private static VMwareConfiguration current;

	/** Register for when the configuration arrives or changes; the registration runs on the Swing thread 
	 * @param listener the object responding to the service
	 */
	public static void addListener(final BlueEventListener listener)	{
		// Both registering and firing run on the Swing thread, so the dispatcher is only used from
		// that thread.
		BlueSwingUtilities.invokeNowOrWait(new Runnable()	{
			@Override
			public void run() { listeners.add(listener); }	});
	}

	/** Return a _copy_ of the current configuration. */
	synchronized public static VMwareConfiguration getCurrentCopy()	{
		// Returns a new instance built from current, so the shared reference is never handed out.
		return new VMwareConfiguration(current);
	}

	/** Sets the current configuration and notifies the listeners on the Swing thread */
	synchronized public static void set(VMwareConfiguration current)	{
		Globals.Log.info("New VMware Config");
		// The caller's object is stored as is and becomes the value every later getCurrentCopy
		// builds from.
		ClientVMwareConfiguration.current = current;
		// Queued after the assignment, so listeners, which get no argument, read the new
		// configuration through getCurrentCopy.
		SwingUtilities.invokeLater(new Runnable () { @Override public void run() { listeners.eventHappened(); } });
	}
}
