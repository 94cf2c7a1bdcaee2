/*
 * Event listener that holds its target weakly, so being registered does not keep the target
 * reachable. Events are forwarded only while the target is alive, and stillValid lets owners
 * detect and drop dead proxies.
 */
package com.zenlavio.ms.server;

import com.zenlavio.data.IEventBundle;

import java.lang.ref.WeakReference;

public class WeakEventListenerProxy implements ZenlaVioEventListener
{
	private final WeakReference<ZenlaVioEventListener> ref;

	public WeakEventListenerProxy(ZenlaVioEventListener listener) {
		this.ref = new WeakReference<ZenlaVioEventListener>(listener);
	}

	public boolean stillValid() {
		return ref.get() != null;
	}

	public void eventsHappened(IEventBundle eventBundle) {
		ZenlaVioEventListener cb = this.ref.get();
		if (cb != null) {
			cb.eventsHappened(eventBundle);
		}
	}
}
