package com.zenlavio.ms.server.discovery;

import com.zenlavio.ms.server.Collector;
import com.zenlavio.ms.server.Globals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The AddressQueueManager class manages a FIFO queue of socket addresses (host:port) that were
 * discovered but not yet connected to. Its addresses are added to the queue through ping responses, which are received via the
 * {@link PingResponseHandler} interface. And it connects to them through a pool of ten
 * connection-attempting threads.
 */
public class AddressQueueManager implements PingResponseHandler {

	/**
	 * addressQueue and knownAddresses change together under queueLock. An address is in
	 * knownAddresses exactly while it waits in the queue, so the same address cannot be queued
	 * twice at once.
	 */
	private final LinkedList<SocketAddress> addressQueue = new LinkedList<SocketAddress>();
	private final HashSet<SocketAddress> knownAddresses = new HashSet<SocketAddress>();
	private final QueueDrainer[] queueDrainers = new QueueDrainer[10];
	private final Object queueLock = new Object();

	/**
	 * Starts the 10 QueueDrainer threads.
	 */
	public void startup() {
		for (int i = 0; i < queueDrainers.length; i++) {
			queueDrainers[i] = new QueueDrainer();
			queueDrainers[i].start();
		}
	}

	/**
	 * Shuts down the QueueDrainer threads.
	 */
	public void shutdown() {
		for (QueueDrainer queueDrainer : this.queueDrainers) {
			queueDrainer.shutDown();
		}
	}

	@Override
	public void handlePingResponse(SocketAddress socketAddress, UUID instanceId) {
		// The connected check and the add run under one lock, so two concurrent ping responses for
		// the same address queue it only once.
		synchronized (queueLock) {
			if (!Collector.alreadyConnectedToCollector(instanceId)) {
				addIfNotAlreadyPresent(socketAddress);
			}
		}
	}

	/**
	 * Queues a socket address regardless of whether a ping response was received for it.
	 * 
	 * @param socketAddress the address to connect to
	 */
	public void handleKnownAddress(SocketAddress socketAddress) {
		synchronized (queueLock) {
			addIfNotAlreadyPresent(socketAddress);
		}
	}

	private void addIfNotAlreadyPresent(SocketAddress socketAddress) {
		if (!knownAddresses.contains(socketAddress)) {
			knownAddresses.add(socketAddress);
			addressQueue.addLast(socketAddress);
			// Each new address wakes one drainer, matching the one address that drainer will
			// remove.
			queueLock.notify();
		}
	}

	/**
	 * The QueueDrainer class is contained by this AddressQueueManager class. It's responsible for starting the connection
	 * attempts.
	 */
	private class QueueDrainer extends Thread {

		private volatile boolean running = true;

		public QueueDrainer() {
			super("Outbound collector connections");
			this.setPriority(Thread.NORM_PRIORITY);
		}

		@Override
		public void run() {
			while (this.running) {
				SocketAddress socketAddress;
				synchronized (queueLock) {
					// The loop re-checks the condition after every wake-up, so a wake-up with
					// nothing queued does not reach removeFirst.
					while (knownAddresses.isEmpty()) {
						if (!this.running) {
							return;
						}
						try {
							queueLock.wait();
						} catch (InterruptedException e) {
						}
					}
					socketAddress = addressQueue.removeFirst();
					// Removing the address here lets a later ping or known-address call queue it
					// again, even if this connection attempt fails.
					knownAddresses.remove(socketAddress);
				}
				// Every address queued here must be an InetSocketAddress, or this cast throws
				// ClassCastException and ends the drainer thread.
				InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;

				// A failed attempt is only logged and the address is not re-queued. Refused
				// connections and unreachable hosts log at info level, other I/O errors at error
				// level.
				try {
					Collector.directConnectTo(inetSocketAddress);
				} catch (ConnectException ex) {
					Globals.Log.info("Could not connect to " + socketAddress + ": " + ex);
				} catch (NoRouteToHostException ex) {
					Globals.Log.info("Could not connect to " + socketAddress + ": " + ex);
				} catch (IOException e) {
					Globals.Log.error("Error connecting to " + socketAddress + ": " + e, e);
				}
			}
		}

		public void shutDown() {
			// running is read at the top of the run loop and while waiting for an address. A
			// drainer finishes its current connection attempt before it stops.
			synchronized (queueLock) {
				this.running = false;
				queueLock.notifyAll();
			}
		}
	}
}
