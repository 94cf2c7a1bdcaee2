package com.zenlavio.ms.vmmap;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventNode;
import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.MsVMwareConfiguration;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.util.CollectionUtils;
import com.zenlavio.util.FailureWatchdog;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.ObjectHolder;
import com.zenlavio.util.ProcessUUID;
import com.vmware.vim25.ArrayOfAuthorizationRole;
import com.vmware.vim25.ArrayOfInt;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.InvalidCollectorVersionFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MissingObject;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

/**
 * Define the objects that this class holds, and the properties to
 * retrieve when there is an inventory change. The update of the map
 * is pulled from the Helper Thread.
 */
public final class VMMap {
	public static final long VM_STARTUP_DELAY = 60000; // 60 seconds
	private static final String GENERIC_CONNECTION_FAILURE =
			"The connection could not be established.";
	private static final long RETRY_INTERVAL = 60000; // 60 seconds

	final Server server;
	private final VMwareConnectionShutdownThread shutdownThread;
	final FailureWatchdog failureWatchdog;
	private final HelperThread helper;

	// NOTE:  The following three members are related and must remain in sync.  Whenever the VMware
	// NOTE:  connection is re-established, new ones are assigned.  All of these members must be
	// NOTE:  accessed from the helper thread only, or ConcurrentModificationExceptions could occur.
	ManagedObjectReference perfMgr = null;
	Map<Integer, PerfCounterInfo> perfCounterInfoMap = null;
	BlueServiceConnection serviceConnection = null;
	/**
	 * Keyed by ManagedObjectReference value. It is cleared after every successful connect and
	 * rebuilt from the property collector.
	 */
	final HashMap<String, AManagedEntity> entityMap = new HashMap<String, AManagedEntity>();
	private String propertyUpdateVersion;
	final DatacenterEntity fakeDatacenter;


	/**
	 * Constructor.
	 */
	public VMMap(final Server server){
		this.server = server;
		this.shutdownThread = new VMwareConnectionShutdownThread();
		// recover() only stops current collection. The helper loop then reconnects with the
		// parameters it already has.
		this.failureWatchdog = new FailureWatchdog("VMware integration connection", 3) {
			public void recover() {
				Globals.Log.info("Resetting VMware integration connection");
				resetConnection();
			}
		};

		helper = new HelperThread();
		helper.start();

		// Create a fake Datacenter for the case where we can't find the real one
		final ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("Datacenter");
		mor.setValue("Unknown Datacenter");
		fakeDatacenter = new DatacenterEntity(mor);
		fakeDatacenter.name = "Unknown Datacenter";
	}

	/**
	 * Called by the helper when it starts and undone when it exits, so the hook is registered only
	 * while the helper runs.
	 */
	void registerShutdownThread() {
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	void deregisterShutdownThread() {
		Runtime.getRuntime().removeShutdownHook(shutdownThread);
	}

	/**
	 * Disconnects from VMware when shutting down.
	 */
	private class VMwareConnectionShutdownThread extends Thread {
		public VMwareConnectionShutdownThread() {
			super("VMware Integration Connection Shutdown Handler");
			setPriority(Thread.NORM_PRIORITY);
		}
		@Override
		public void run() {
			try {
				disconnectAndInvalidate(true);
			} catch (final Exception e) {
				Globals.Log.error("VMwareConnectionShutdownThread failed to disconnect" + e, e);
			}
		}
	}

	private class VMMetricThread extends Thread {
		private volatile boolean stop = false;
		private final VMPerformanceData perfData;

		/**
		 * The perf data captures perfMgr, the service and perfCounterInfoMap at construction. The
		 * thread must therefore be built only after a successful connect. Each reconnect needs a
		 * new instance.
		 */
		public VMMetricThread() {
			super("VMMetric Thread");
			perfData = new VMPerformanceData(
					perfMgr,
					serviceConnection.getService(),
					failureWatchdog,
					perfCounterInfoMap);
			setPriority(Thread.NORM_PRIORITY);
		}

		public VMPerformanceData getPerformanceData() {
			return perfData;
		}

		/**
		 * The flag is only checked at the top of the loop, so the thread ends after its current
		 * capture and sleep, up to about 15 s later.
		 */
		public void stopDataCollection() {
			stop = true;
		}

		/**
		 * For example, a start of 1,000,019,500 ms plus 1000 gives 1,000,020,500, which rounds
		 * down to 1,000,020,000.
		 */
		private long roundToFifteenSecondBoundary(final long millis) {
			return (millis / 15000) * 15000;
		}

		@Override
		public void run() {
			while (!stop) {
				final long startTime = System.currentTimeMillis();

				// Add 1 second and round down to a 15 second boundary, so that we can retrieve
				// that timestamp if it is about to occur.
				getVmMetrics(roundToFifteenSecondBoundary(startTime + 1000));

				// Time spent capturing the metrics
				final long waitTime = System.currentTimeMillis() - startTime;
				// When capture takes longer than one 15 s period, the next capture starts at once
				// without sleeping.
				if (waitTime > 15000) {
					Globals.Log.warn("Some VM data might be missing - capturing metrics took longer than expected. Time=" + waitTime);
					continue;
				}

				// Wait until 15 seconds has elapsed
				try {
					// For example, a capture taking 4,000 ms sleeps 11,000 ms, so captures start
					// about every 15 s.
					sleep(15000 - waitTime);
				} catch (final InterruptedException e) {
					Globals.Log.warn("Thread sleep was interrupted in VMMetricThread loop" + e, e);
				}

			}
		}

		/**
		 * Publishes the VM metrics for the given timestamp to the server.
		 */
		private void getVmMetrics(
				final long vmMetricTimestampMs) {
			final EventBundle metrics = perfData.getMetricData(vmMetricTimestampMs, System.currentTimeMillis());
			if (metrics != null){
				server.publishEvents(metrics);
			}
		}
	}

	private class HelperThread extends Thread {
		private volatile boolean stillRunning;
		private volatile boolean collectingData = false;
		@GuardedBy("parametersLock") private VMMetricThread vmMetricThread;
		private String urlStr;
		private String user;
		private String password;
		@GuardedBy("parametersLock") private boolean connectionParametersSet;
		@GuardedBy("parametersLock") private boolean disconnecting;
		private final Object parametersLock = new Object();

		public HelperThread() {
			super("VMware Integration Helper");
			setPriority(Thread.MIN_PRIORITY + 1);
		}

		/**
		 * Stopping collection ends the helper's retry or query loop, so the helper starts a new
		 * pass with these values. notifyAll wakes a helper waiting for parameters.
		 */
		public void setConnectionParameters(final String urlStr, final String user, final String password) {
			synchronized (parametersLock) {
				this.urlStr = urlStr;
				this.user = user;
				this.password = password;
				connectionParametersSet = true;

				//Cancel any outstanding data collection if the connection parameters change
				stopDataCollection();

				//Notify that connection has changed so we can start dc again
				parametersLock.notifyAll();
			}
		}

		/**
		 * connectionParametersSet stays true and disconnecting stays false. The helper reconnects
		 * at once with the same parameters, and connect() disconnects the old serviceConnection
		 * before replacing it.
		 */
		public void resetConnection() {
			synchronized (parametersLock) {
				stopDataCollection();

				//The connection will be made again, no need to set
				//connectionParametersSet to false.
			}
		}

		/**
		 * disconnecting makes disconnectIfNeeded close the session at the end of the pass.
		 * Clearing connectionParametersSet makes the helper wait until new parameters arrive.
		 */
		public void disconnect() {
			synchronized (parametersLock) {
				stopDataCollection();

				//The connection will be disconnected and we should not wait for a connection to
				//be set again until another event changes the connection parameters.
				connectionParametersSet = false;
				disconnecting = true;
			}
		}

		/**
		 * The caller must hold parametersLock, because vmMetricThread is guarded by it.
		 */
		private void stopDataCollection(){
			//Set dc flag to false to cancel the retry while connecting
			collectingData = false;

			//No need to sync on metricThread as this should be called in synchronized block
			if (vmMetricThread != null) {
				vmMetricThread.stopDataCollection();
			}
		}

		@Override
		public void run() {
			registerShutdownThread();

			// Give the server time to start up before connecting.
			try {
				// A sleep interrupted here just shortens the delay.
				Thread.sleep(VM_STARTUP_DELAY);
			} catch (final InterruptedException e) {}

			stillRunning = true;
			while (stillRunning) {
				disconnecting = false; //Reset disconnecting flag

				//Sync on the parameter lock so that we can start this run from the correct parameters
				synchronized (parametersLock) {
					//Check for correct parameters for connection and wait if there are none.
					while (!connectionParametersSet) {
						try {
							parametersLock.wait();
							// This will wait until a VMware configuration is detected, then it will fall
							// through and the connection will be established.
						} catch (final InterruptedException e) {}
					}
				}

				//Set data collection to running
				collectingData = true;

				String errorMessage;
				// This retries every RETRY_INTERVAL until connect() succeeds or collectingData is
				// cleared by setConnectionParameters, resetConnection or disconnect.
				while (collectingData && ((errorMessage = connect(urlStr, user, password)) != null)) {
					// VMware connection failed!
					Globals.Log.warn("Failed to connect to VMware server at " + urlStr + " for user '" + user + "': " + errorMessage);
					Globals.Log.info("Retrying VMware integration connection in 60 seconds");
					try {
						Thread.sleep(RETRY_INTERVAL);
					} catch (final InterruptedException e) {
						Globals.Log.warn("Thread sleep was interrupted while retrying connection" + e, e);
					}
				}

				// Collection was cancelled while retrying, so this starts over and waits for
				// parameters if they were cleared.
				if (!collectingData) {
					Globals.Log.info("Broke out of retry loop");
					disconnectIfNeeded();
					continue;//Restart the whole process from beginning
				}
				//else we've connected successfully

				// Start the thread that will collect metric data
				synchronized (parametersLock) {
					vmMetricThread = new VMMetricThread();
					vmMetricThread.start();
					if (!collectingData) {
						vmMetricThread.stopDataCollection();
					}
				}

				// Connected! Get the initial set of hierarchy data now
				final ServiceContent serviceContent = serviceConnection.getServiceContent();
				ManagedObjectReference pfRef = null;

				// Now start querying for updates and process the results. We create a filter for the
				// root folder, to enable traversing down to the virtual machines.
				try {
					// If the filter cannot be created, pfRef stays null and the query loop still
					// runs.
					pfRef = serviceConnection.getService().createFilter(serviceContent.getPropertyCollector(), getPropertyFilterSpec(serviceContent.getRootFolder()), false);
				} catch (final Exception e) {
					// If we have a failure now, we will cause a re-connect and then fail again.
					Globals.Log.error("Failed to create a filter " + e, e);
					failureWatchdog.failure();
				}
				// Now that we're successfully connected and have a filter, start with
				// a fresh entity map and then let the property collector figure out what hierarchy
				// classes and MORs are valid and in use.
				entityMap.clear();
				// Query for all changes starting from nothing.
				propertyUpdateVersion = "";
				while (collectingData) {
					// Each pass takes at least 60 s. For example, a query taking 2,500 ms is
					// followed by a 57,500 ms sleep.
					final long t0 = System.currentTimeMillis();
					long et = -1;
					try {
						et = getSystemHierarchy(pfRef, vmMetricThread.getPerformanceData());
					} catch (final Exception e) {
						Globals.Log.error("Failed to acquire system hierarchy " + e, e);
						failureWatchdog.failure();
					}
					final long t = System.currentTimeMillis() - t0;
					Globals.Log.info("Querying VMware integration system hierarchy took " + t + "ms (" + et + "ms network time)");

					try {
						// Consume a bit of time so we don't thrash along
						if (t < VMMapUtils.TIME_BETWEEN_VM_MAP_REFRESH) {
							Thread.sleep(VMMapUtils.TIME_BETWEEN_VM_MAP_REFRESH - t);
						}
					} catch (final InterruptedException e) {
						Globals.Log.warn("Thread sleep was interrupted in VMware integration map loop" + e, e);
					}
				}

				try {
					// The metric thread was told to stop by stopDataCollection, and it exits after
					// finishing its current cycle.
					vmMetricThread.join();
				} catch (final InterruptedException e) {
					Globals.Log.error("VMMap HelperThread interrupted when trying to join");
				}

				disconnectIfNeeded();
			}

			// Cleanup resources associated with this thread
			deregisterShutdownThread();

			Globals.Log.info("VMware integration system hierarchy thread exiting");
		}

		/**
		 * The session is closed here only on an explicit disconnect. Reset and parameter changes
		 * leave it for the next connect() to close and replace.
		 */
		private void disconnectIfNeeded() {
			if (disconnecting) {
				// Finally go through a disconnect, in case there is an active connection.
				try {
					disconnectAndInvalidate(true);
				} catch (final Exception e) {
					VMMapUtils.printException("Could not disconnect from old connection\n", e);
				}
			}
		}
	}

	/**
	 * Passes the current VMware configuration to the helper thread, or disconnects if there is none.
	 */
	public void updateConnectionParametersFromConfig() {
		final VMwareConfiguration vmwareConfig = MsVMwareConfiguration.getCurrentCopy();
		// If decrypting the password fails, the helper keeps its previous parameters and state.
		if (vmwareConfig.isRealConfiguration()) {
			final String password;
			try {
				password = VMMapEncryption.getClearText(vmwareConfig.encryptedPassword);
			} catch (final Exception e) {
				Globals.Log.error("Failed to connect to VMware integration.  Error decrypting password.: " + e, e);
				return;
			}
			helper.setConnectionParameters(vmwareConfig.serverUrl, vmwareConfig.userName, password);
		} else {
			helper.disconnect();
		}
	}

	void resetConnection() {
		helper.resetConnection();
	}

	/**
	 * Performs a one-time connection to a vCenter server, returning an error message if the connection cannot be
	 * established, or null if it can.
	 */
	public String connectionIsValid(final VMwareConfiguration vmwareConfig) {
		String password;
		try {
			password = VMMapEncryption.getClearText(vmwareConfig.encryptedPassword);
		} catch (final Exception e) {
			final String msg = "Failed to connect to VMware integration.  Error decrypting password.: " + e;
			Globals.Log.error(msg, e);
			return msg;
		}
		if (StringUtils.isEmpty(vmwareConfig.serverUrl) || StringUtils.isEmpty(vmwareConfig.userName)) {
			return "A login field is missing.  The connection was not attempted.";
		}
		final BlueServiceConnection testConnection = new BlueServiceConnection();
		String errorMessage = null;
		boolean loggedIn = false;
		try {
			testConnection.connect(vmwareConfig.serverUrl, vmwareConfig.userName, password);
			loggedIn = true;
			final ServiceContent serviceContent = testConnection.getServiceContent();
			if (testConnection.getService() == null || serviceContent == null || serviceContent.getPerfManager() == null) {
				errorMessage = GENERIC_CONNECTION_FAILURE;
			} else {
				final ArrayOfPerfCounterInfo perfCounter = (ArrayOfPerfCounterInfo) VMMapUtils.getProperty(
						testConnection,
						serviceContent.getPerfManager(),
						"perfCounter");
				if (perfCounter == null || perfCounter.getPerfCounterInfo() == null) {
					errorMessage = GENERIC_CONNECTION_FAILURE;
				}
			}
		} catch (final Exception e) {
			errorMessage = generateConnectionFailedMessage(vmwareConfig.serverUrl, vmwareConfig.userName, e);
		}
		try {
			if (loggedIn) {
				testConnection.disconnect();
			}
		} catch (final Exception e) {
			Globals.Log.error("Could not disconnect from " + vmwareConfig.serverUrl);
		}
		return errorMessage;
	}

	/**
	 * Clears out the current connection, optionally disconnecting it first.
	 */
	private void disconnectAndInvalidate(final boolean disconnect) throws Exception {
		if (serviceConnection != null && disconnect) {
			serviceConnection.disconnect();
		}
		// NOTE:  perfMgr and perfCounterInfoMap are deliberately left as they are.
		serviceConnection = null;
	}

	/**
	 * Establishes the WSDL connection. Returns null on success, or an error message on failure.
	 */
	private String connect(final String urlStr, final String user, final String password) {
		// An empty password is still attempted. Only the URL and user name are required.
		if (StringUtils.isEmpty(urlStr) || StringUtils.isEmpty(user)) {
			return "A login field is missing.  The connection was not attempted.";
		} else {
			boolean shouldDisconnect = false;
			try {
				disconnectAndInvalidate(true);
			} catch (final Exception e) {
				VMMapUtils.printException("Could not disconnect from old connection\n", e);
			}
			try {
				serviceConnection = new BlueServiceConnection();
				serviceConnection.connect(urlStr, user, password);
				// This is set only after login returns. Failures during login just drop the
				// reference, without calling disconnect.
				shouldDisconnect = true;

				// Make sure service is valid
				if (serviceConnection.getService() == null) { // needed only if the exception fails to be thrown
					Globals.Log.error("VMMap.connectHelper: service is null, returning");
					disconnectAndInvalidate(shouldDisconnect);
					return GENERIC_CONNECTION_FAILURE;
				}
				// Make sure service content is valid
				final ServiceContent serviceContent = serviceConnection.getServiceContent();
				if (serviceContent == null) {
					Globals.Log.error("VMMap.connectHelper: serviceContent is null, returning");
					disconnectAndInvalidate(shouldDisconnect);
					return GENERIC_CONNECTION_FAILURE;
				}
				// This never aborts the connection, because all failures are caught and logged
				// inside.
				queryAndLogPermissions(user);

				// And grab the performance manager object (for querying performance data later)
				perfMgr = serviceContent.getPerfManager();
				if (perfMgr == null) {
					Globals.Log.error("VMMap.connectHelper: perfMgr is null, returning");
					disconnectAndInvalidate(shouldDisconnect);
					return GENERIC_CONNECTION_FAILURE;
				}
				// Pull down performance counter property to determine counters supported
				final ArrayOfPerfCounterInfo perfCounter = (ArrayOfPerfCounterInfo) VMMapUtils.getProperty(
						serviceConnection,
						perfMgr,
						"perfCounter");
				if (perfCounter == null || perfCounter.getPerfCounterInfo() == null) {
					Globals.Log.error("VMMap.connectHelper: perfCounter is null, returning");
					disconnectAndInvalidate(shouldDisconnect);
					return GENERIC_CONNECTION_FAILURE;
				}
				final List<PerfCounterInfo> counters = perfCounter.getPerfCounterInfo();
				// Counter keys must be unique. A duplicate throws IllegalStateException, which the
				// catch below turns into a failure message, leaving the connection invalidated.
				perfCounterInfoMap = new HashMap<Integer, PerfCounterInfo>(counters.size());
				for (final PerfCounterInfo counterInfo : counters) {
					if (perfCounterInfoMap.containsKey(counterInfo.getKey())) {
						throw new IllegalStateException("Can't add duplicate key " + counterInfo.getKey() + " to perfCounter map");
					} else {
						perfCounterInfoMap.put(counterInfo.getKey(), counterInfo);
					}
				}
			} catch (final Exception e) {
				try {
					disconnectAndInvalidate(shouldDisconnect);
				} catch (final Exception e1) {
					Globals.Log.error("VMMap.connectHelper: failed to disconnect in exception case");
				}
				return generateConnectionFailedMessage(urlStr, user, e);
			}
			return null;
		}
	}

	/**
	 * This logs one line per role that is both in the role list and effective on the root folder.
	 * Any failure, including missing properties, is only a warning.
	 */
	private void queryAndLogPermissions(final String user)
	{
		try
		{
			// Log the roles and privileges of the logged in user.
			final ServiceContent sc = serviceConnection.getServiceContent();
			final ArrayOfInt effectiveRoles = (ArrayOfInt) VMMapUtils.getProperty(
					serviceConnection,
					sc.getRootFolder(),
					"effectiveRole");
			final ArrayOfAuthorizationRole authBox = (ArrayOfAuthorizationRole) VMMapUtils.getProperty(
					serviceConnection,
					sc.getAuthorizationManager(),
					"roleList");
			for (final AuthorizationRole authRole : authBox.getAuthorizationRole())
			{
				for (final Integer effectiveRole : effectiveRoles.getInt())
				{
					if (effectiveRole == authRole.getRoleId())
					{
						final String privsStr = CollectionUtils.toSimpleCommaSeparatedList(authRole.getPrivilege());
						Globals.Log.info(String.format("User=%s  Role=%s  RoleId=%d  Privileges=%s",
								user,
								authRole.getName(),
								effectiveRole,
								privsStr));
					}
				}
			}
		}
		catch (final Exception ex)
		{
			Globals.Log.warn("Unable to determine privileges: " + ex, ex);
		}
	}

	/**
	 * We have not found a method for programmatic retrieval of specific VMware connection failures as
	 * a connection is being established. Instead, we must look for failures by text. All of these
	 * strings should be in English.
	 */
	private static String generateConnectionFailedMessage(final String urlStr, final String user, final Throwable e) {
		if (e.toString().contains("java.net.UnknownHostException")) {
			return "The host at " + urlStr + " cannot be reached.";
		}
		if (e.toString().contains("incorrect user name or password")) {
			return "The username or password is invalid.";
		}
		if (e.toString().contains("Permission to perform this operation was denied")) {
			return "The user " + user + " does not have permission to log in.";
		}
		if (e.toString().contains("Bad Request")) {
			String message = "The host is reachable but the full URL is wrong.";
			if (!urlStr.endsWith("sdk")) {
				message += "\nTry adding \"sdk\" to the end of the URL.";
			}
			return message;
		}
		if (e.toString().contains("Moved Permanently")) {
			return "Server responded \"Moved Permanently.\"\nTry changing http to https in the URL.";
		}
		if (e.toString().contains("CertificateExpiredException")) {
			return "SSL certificate is expired.";
		}
		if (e.toString().contains("sun.security.validator.ValidatorException")) {
			return "Couldn't validate SSL certificate.";
		}

		// Other failures are logged here for later reference, and then we return a generic
		// message for all such situations.
		Globals.Log.warn("Returning generic connection failure for VMware connection exception: " + e);
		return GENERIC_CONNECTION_FAILURE;
	}

	/***
	 * This also updates the vmPerfData object which is used to collect metrics from the vCenter. The metrics are collected in a separate
	 * thread and published to this vCenter's collector via the vmPerfData object.
	 * @return network time in milliseconds
	 */
	private long getSystemHierarchy(
			final ManagedObjectReference pfRef,
			final VMPerformanceData vmPerfData)
	throws RemoteException, InvalidCollectorVersionFaultMsg, RuntimeFaultFaultMsg
	{
		// What IPs are being managed by this appliance?
		final ObjectHolder<Set<IPv4>> oh = new ObjectHolder<Set<IPv4>>();
		// The model is read through BlueSwingUtilities.invokeNowOrWait, so this thread blocks
		// until the set is built. In the express edition exactly one machine must exist. Otherwise
		// the set stays empty, and every VM with known guest addresses is filtered out below.
		BlueSwingUtilities.invokeNowOrWait(new Runnable() {
			public void run() {
				final HashSet<IPv4> ips = new HashSet<IPv4>();
				if (server.getLicense().type.isExpressEdition()) {
					final Collection<Machine> all = server.getLiveModel().getModelGraph().getAgentSessionIdToMachineMap().values();
					if (all.size() == 1) {
						// *IFF* we are looking for an isolated 1:1 Server:Collector pair, then
						// be more specific about what IPs we're allowing.
						ips.addAll(all.iterator().next().getIPv4s());
					} else {
						Globals.Log.warn("Looked for 1 Collector, but instead found " + all.size());
					}
				} else {
					ips.addAll(server.getLiveModel().getModelGraph().getIP4Map().keySet());
				}
				oh.set(ips);
			}
		});
		final Set<IPv4> ips = oh.get();

		// Now this will allow the discovery of changes in the inventory. The filter is ready, so
		// grab the property collector.
		final ServiceContent serviceContent = serviceConnection.getServiceContent();
		final ManagedObjectReference propCollector = serviceContent.getPropertyCollector();
		final long t0 = System.currentTimeMillis();
		// If the result is null, propertyUpdateVersion is unchanged, so the same version is asked
		// for again on the next pass.
		final UpdateSet changesResult = serviceConnection.getService().checkForUpdates(propCollector, propertyUpdateVersion);
		final long et = System.currentTimeMillis() - t0;
		if (changesResult == null) {
			Globals.Log.info("Received null UpdateSet at version " + propertyUpdateVersion);
		} else {
			// Save the version token that is returned with the query.
			propertyUpdateVersion = changesResult.getVersion();
			final List<PropertyFilterUpdate> filterset = changesResult.getFilterSet();
			if (filterset.size() == 0) {
				// Check this result to see if there was a change.
				Globals.Log.info("No updates at version " + propertyUpdateVersion);
			} else {
				// locate the PropertyFilterUpdate for our built PropertyFilterSpec
				PropertyFilterUpdate pfUpdate = null;
				try {
					for (final PropertyFilterUpdate iter : filterset) {
						// Filter updates are matched by MOR value. An update for any other filter
						// on the same collector is ignored.
						if (iter.getFilter().getValue().equals(pfRef.getValue())) {
							pfUpdate = iter;
							break;
						}
					}
				} catch (final Exception e) {
					Globals.Log.error("Unable to locate PropertyFilterUpdate " + e, e);
					return et;
				}
				if (pfUpdate == null) {
					Globals.Log.warn("Unexpected null PropertyFilterUpdate at version " + propertyUpdateVersion);
					return et;
				}

				// We now update our entity map based on the information we have.
				updateEntityMap(pfUpdate);

				// Determine if any of the VMs belongs to the agent managed by this appliance,
				// and identify which datacenter (etc.) those VMs are related to,
				// finally generating the event bundle.
				boolean foundVirtualMachines = false;
				final MapToSet<HostSystemEntity, VirtualMachineEntity> hostToVmMap = new MapToSet<HostSystemEntity, VirtualMachineEntity>();
				for (final AManagedEntity entity : entityMap.values()) {
					if (entity instanceof VirtualMachineEntity) {
						final VirtualMachineEntity vm = ((VirtualMachineEntity)entity);
						// This counts every VM, including those filtered out below. The warning
						// therefore fires only when no VM exists at all.
						foundVirtualMachines = true;
						if (!vm.isInteresting(ips)) {
							continue;
						}
						// A VM whose host cannot be found is left out of the event.
						final HostSystemEntity host = vm.getHostSystem();
						if (host != null) {
							hostToVmMap.add(host, vm);
						}
					}
				}
				if (entityMap.size() > 0 && !foundVirtualMachines) {
					Globals.Log.warn("Retrieved " + entityMap.size() + " objects, but none are VMs. The environment appears to be empty, or there may be a permissions problem.");
				}

				// Create reverse mapping (i.e. to find the datacenter)
				final MapToSet<DatacenterEntity, HostSystemEntity> datacenterToVmMap = new MapToSet<DatacenterEntity, HostSystemEntity>();
				for (final HostSystemEntity host : hostToVmMap.keySet()) {
					// Hosts whose datacenter cannot be resolved are grouped under fakeDatacenter
					// ("Unknown Datacenter").
					final DatacenterEntity dc = host.getDatacenter();
					if (dc != null) {
						datacenterToVmMap.add(dc, host);
					}
				}

				final EventNode bundle = new EventNode();
				bundle.addStringData("Type", "ExtantVMWareInstallation");

				// Create a lookup map to be used by the perf data code
				final HashMap<BlueManagedObjectReference, String> bmorNameMap = new HashMap<BlueManagedObjectReference, String>();

				// Create events for each datacenter, with its host systems below it and their VMs below those.
				for (final Map.Entry<DatacenterEntity, HashSet<HostSystemEntity>> e : datacenterToVmMap.entrySet()) {
					final DatacenterEntity dc = e.getKey();
					final EventNode dcEvent = dc.createEvent();
					for (final HostSystemEntity host : e.getValue()) {
						final EventNode hostEvent = host.createEvent();
						// Never null here, because every host key came from hostToVmMap.
						for (final VirtualMachineEntity vm : hostToVmMap.getOrNull(host)) {
							hostEvent.addKid(vm.createEvent());
							bmorNameMap.put(new BlueManagedObjectReference(vm.getManagedObjectReference()), vm.getName());
						}
						dcEvent.addKid(hostEvent);
						bmorNameMap.put(new BlueManagedObjectReference(host.getManagedObjectReference()), host.getName());
					}
					bundle.addKid(dcEvent);
				}

				// And publish this as our event.
				server.publishEvent(
						ProcessUUID.get(), // publisher
						bundle, // bundle
						System.currentTimeMillis() // now
						);

				// Update perf
				vmPerfData.updateList(bmorNameMap);
			}
		} // changesResult is not null

		return et;
	}

	/**
	 * Creates a set of property specifications that can be configured as part of a particular filter specification.
	 */
	private static PropertyFilterSpec getPropertyFilterSpec(final ManagedObjectReference rootFolderRef) throws RemoteException {
		// ObjectSpec.obj is the object managed reference that should be used in conjunction with
		// the selection set to determine what is included in the query specification
		final ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(rootFolderRef);
		// The traversal spec determines which objects are reached from the root folder.
		oSpec.getSelectSet().add(createRootFolderTraversalSpec());
		// PropertyFilterSpec holds the property collector query: the objects to start from and
		// the properties to retrieve.
		final PropertyFilterSpec filterSpec = new PropertyFilterSpec();
		filterSpec.getPropSet().addAll(createPropertySet());
		filterSpec.getObjectSet().add(oSpec);
		return filterSpec;
	}

	/**
	 * Builds the mapping between managed entity types and properties to retrieve. Note that getting the parent
	 * is to support traversing up towards the datacenter.
	 */
	private static List<PropertySpec> createPropertySet() {
		final List<PropertySpec> specset = new ArrayList<PropertySpec>();
		PropertySpec propertySpec = new PropertySpec();
		propertySpec.setType("Folder");
		propertySpec.getPathSet().add("parent");
		specset.add(propertySpec);
		propertySpec = new PropertySpec();
		propertySpec.setType("Datacenter");
		propertySpec.getPathSet().add("name");
		specset.add(propertySpec);
		propertySpec = new PropertySpec();
		propertySpec.setType("ComputeResource");
		propertySpec.getPathSet().add("parent"); // this is the only thing we get from the ComputeResource objects
		specset.add(propertySpec);

		propertySpec = new PropertySpec();
		propertySpec.setType("HostSystem");
		propertySpec.getPathSet().add("name");
		propertySpec.getPathSet().add("hardware");
		propertySpec.getPathSet().add("parent");
		specset.add(propertySpec);

		propertySpec = new PropertySpec();
		propertySpec.setType("VirtualMachine");
		propertySpec.getPathSet().add("name");
		propertySpec.getPathSet().add("config");
		propertySpec.getPathSet().add("datastore");
		propertySpec.getPathSet().add("guest");
		propertySpec.getPathSet().add("network");
		propertySpec.getPathSet().add("resourcePool");
		propertySpec.getPathSet().add("runtime.host");
		propertySpec.getPathSet().add("runtime.powerState");
		specset.add(propertySpec);

		propertySpec = new PropertySpec();
		propertySpec.setType("ResourcePool");
		propertySpec.getPathSet().add("name");
		specset.add(propertySpec);

		propertySpec = new PropertySpec();
		propertySpec.setType("Datastore");
		propertySpec.getPathSet().add("info.name");
		specset.add(propertySpec);

		propertySpec = new PropertySpec();
		propertySpec.setType("Network");
		propertySpec.getPathSet().add("name");
		specset.add(propertySpec);

		return specset;
	}

	/**
	 * Defines how to traverse a hierarchy. The "name" of a specification is what makes it reusable in a group, as the
	 * SelectionSpec then contains just a name, rather than a reference to a TraversalSpec object. Note that the folder
	 * specifications include a "recurse" selection spec so we get down through nested folders as well.
	 */
	private static TraversalSpec createRootFolderTraversalSpec() {
		// Traverse to the host from a compute resource.
		final TraversalSpec computeResource = new TraversalSpec();
		computeResource.setType("ComputeResource");
		computeResource.setPath("host");

		// Traverse recursively through the host folders.
		final TraversalSpec folder = new TraversalSpec();
		folder.setType("Folder");
		folder.setPath("childEntity");
		folder.setName("hostFolderRecurse");
		folder.getSelectSet().add(createSelectionSpec("hostFolderRecurse"));
		folder.getSelectSet().add(computeResource);

		// Traverse to the host folder from a Datacenter.
		final TraversalSpec datacenterHost = new TraversalSpec();
		datacenterHost.setType("Datacenter");
		datacenterHost.setPath("hostFolder");
		datacenterHost.getSelectSet().add(folder);

		// Traverse from virtual machine to its resource pool.
		final TraversalSpec vmResourcePool = new TraversalSpec();
		vmResourcePool.setType("VirtualMachine");
		vmResourcePool.setPath("resourcePool");

		// Traverse recursively through the VM folders.
		final TraversalSpec datacenterVmFolder = new TraversalSpec();
		datacenterVmFolder.setType("Folder");
		datacenterVmFolder.setPath("childEntity");
		datacenterVmFolder.setName("vmFolderRecurse");
		datacenterVmFolder.getSelectSet().add(createSelectionSpec("vmFolderRecurse"));
		datacenterVmFolder.getSelectSet().add(vmResourcePool);

		// Traverse through the datacenter to the virtual machines.
		final TraversalSpec datacenterVmox = new TraversalSpec();
		datacenterVmox.setType("Datacenter");
		datacenterVmox.setPath("vmFolder");
		datacenterVmox.getSelectSet().add(datacenterVmFolder);

		// Traverse to the datastores and networks so their names are available
		final TraversalSpec datacenterDatastores = new TraversalSpec();
		datacenterDatastores.setType("Datacenter");
		datacenterDatastores.setPath("datastore");

		final TraversalSpec datacenterNetworks = new TraversalSpec();
		datacenterNetworks.setType("Datacenter");
		datacenterNetworks.setPath("network");

		final TraversalSpec rootFolderRecurse = new TraversalSpec();
		rootFolderRecurse.setType("Folder");
		rootFolderRecurse.setPath("childEntity");
		rootFolderRecurse.setName("rootFolderRecurse");
		// Within these items, which expansions should we process?
		rootFolderRecurse.getSelectSet().add(createSelectionSpec("rootFolderRecurse"));
		rootFolderRecurse.getSelectSet().add(datacenterVmox);
		rootFolderRecurse.getSelectSet().add(datacenterHost);
		rootFolderRecurse.getSelectSet().add(datacenterDatastores);
		rootFolderRecurse.getSelectSet().add(datacenterNetworks);

		return rootFolderRecurse;
	}

	/**
	 * Used by items of a traversal specification to allow us to determine the exact selection to expand.
	 */
	private static SelectionSpec createSelectionSpec(final String name) {
		final SelectionSpec selectionSpec = new SelectionSpec();
		selectionSpec.setName(name);
		return selectionSpec;
	}

	/**
	 * Our "map" is really a diff. The updates are used to modify the map to reflect the latest state of the selected inventory items.
	 */
	private void updateEntityMap(final PropertyFilterUpdate pfUpdate) {
		// Determine which objects are no longer in the entity map.
		for (final MissingObject missing : pfUpdate.getMissingSet()) {
			final String value = missing.getObj().getValue();
			Globals.Log.info("Removing " + value + " from the entityMap...");
			entityMap.remove(value);
		}
		// Create missing objects, and update existing ones.
		for (final ObjectUpdate objectUpdate : pfUpdate.getObjectSet()) {
			if (objectUpdate == null) {
				Globals.Log.warn("Unexpected null ObjectUpdate at version " + propertyUpdateVersion);
				continue;
			}
			// First create this object so we can update its properties.
			final AManagedEntity entity = getOrCreateEntity(objectUpdate.getObj());
			if (entity == null) {
				continue;
			}
			// Only ASSIGN is handled. Any other operation throws UnsupportedOperationException out
			// of getSystemHierarchy, and the helper loop reports it to failureWatchdog.
			for (final PropertyChange change : objectUpdate.getChangeSet()) {
				if (change == null || change.getOp() == null) {
					Globals.Log.warn("Unexpected null PropertyChange for entity " + entity.getDiagnosticName());
					continue;
				} else if (change.getOp() == PropertyChangeOp.ASSIGN) {
					entity.handlePropertyChange(change.getName(), change.getVal());
				} else {
					throw new UnsupportedOperationException("Unknown PropertyChange operation " + change.getOp());
				}
			}
		}
	}

	/**
	 * Returns a reference to the object that is either being created or located. Types without a dedicated
	 * entity class are created as GenericEntity.
	 *
	 * @return null if an entity could not be created
	 */
	private AManagedEntity getOrCreateEntity(final ManagedObjectReference mor) {
		if (mor == null) {
			// This is an unexpected result
			Globals.Log.warn("Unable to create Entity for null MOR at version " + propertyUpdateVersion);
			return null;
		}
		final String id = mor.getValue();
		if (StringUtils.isEmpty(id)) {
			Globals.Log.warn("Unable to create Entity for MOR with missing ID at version " + propertyUpdateVersion);
			return null;
		}
		AManagedEntity entity = entityMap.get(id);
		if (entity != null) {
			return entity;
		}
		final String type = mor.getType();
		if ("VirtualMachine".equals(type)) {
			entity = new VirtualMachineEntity(mor);
		} else if ("HostSystem".equals(type)) {
			entity = new HostSystemEntity(mor);
		} else if ("Datacenter".equals(type)) {
			entity = new DatacenterEntity(mor);
		} else if ("Datastore".equals(type)) {
			entity = new DatastoreEntity(mor);
		} else {
			entity = new GenericEntity(mor);
		}
		entityMap.put(id, entity);
		return entity;
	}

	/**
	 * Looks up an entity by the ID of its managed object reference.
	 */
	private AManagedEntity findEntity(final ManagedObjectReference mor) {
		if (mor == null) {
			return null;
		}
		final String id = mor.getValue();
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		return entityMap.get(id);
	}

	/**
	 * Base class for the managed objects of the VMware inventory hierarchy.
	 */
	private abstract class AManagedEntity {
		/**
		 * The managed object reference of this entity.
		 */
		private final ManagedObjectReference mor;

		public AManagedEntity(final ManagedObjectReference mor) {
			if (mor == null) {
				throw new NullPointerException("mor");
			}
			this.mor = mor;
		}

		abstract public String getName();

		abstract public void handlePropertyChange(String name, Object val);

		public ManagedObjectReference getManagedObjectReference() {
			return mor;
		}

		public String getDiagnosticName() {
			// The diagnostic name is the type, ID, and name of this object.
			return String.format("Type=%s Id=%s Name=%s",
					mor.getType(),
					mor.getValue(),
					getName());
		}

		public void unknownProperty(final String name) {
			// If this pulls in an unknown property, then create a warning log message but take no action.
			Globals.Log.warn("Unexpected property \"" + name + "\" for " + getClass().getSimpleName() + " " + getDiagnosticName());
		}
	}

	/**
	 * Entity for all types without a dedicated class, such as folders, compute resources and resource pools.
	 */
	private class GenericEntity extends AManagedEntity {

		/**
		 * This is a common property among all managed entities.
		 */
		private String name;

		/**
		 * This is the pointer to the next higher thing in the tree.
		 */
		private ManagedObjectReference parent;

		/**
		 * Constructor.
		 */
		public GenericEntity(final ManagedObjectReference mor) {
			super(mor);
		}

		public String getName() {
			return name;
		}

		public ManagedObjectReference getParent() {
			return parent;
		}

		public void handlePropertyChange(final String key, final Object val) {
			if ("name".equals(key)) {
				name = (String)val;
			} else if ("parent".equals(key)) {
				parent = (ManagedObjectReference)val;
			} else {
				unknownProperty(key);
			}
		}
	}

	private class DatastoreEntity extends AManagedEntity {

		@Override
		public String getName() {
			return name;
		}

		private String name;

		public DatastoreEntity(final ManagedObjectReference mor) {
			super(mor);
		}

		@Override
		public void handlePropertyChange(final String key, final Object val) {
			if ("info.name".equals(key)) {
				name = (String)val;
			} else {
				unknownProperty(key);
			}
		}
	}

	private class DatacenterEntity extends AManagedEntity {

		@Override
		public String getName() {
			return name;
		}

		private String name;

		public DatacenterEntity(final ManagedObjectReference mor) {
			super(mor);
		}

		@Override
		public void handlePropertyChange(final String key, final Object val) {
			if ("name".equals(key)) {
				name = (String)val;
			} else {
				unknownProperty(key);
			}
		}

		public EventNode createEvent() {
			final EventNode e = new EventNode();
			e.addStringData("Type", "ExtantDataCenter");
			// A datacenter named exactly "ha-datacenter" is reported with the name "Unknown".
			e.addStringData("Name", "ha-datacenter".equals(name) ? "Unknown" : name);
			return e;
		}
	}

	private class HostSystemEntity extends AManagedEntity {
		private String name;
		private HostHardwareInfo hardwareInfo;
		private ManagedObjectReference parent;

		public HostSystemEntity(final ManagedObjectReference mor) {
			super(mor);
		}

		/**
		 * Note that this must look up the tree to find the datacenter.
		 * Sometimes there is a compute resource in the way, and in other cases there is not.
		 */
		public DatacenterEntity getDatacenter() {
			// The depth limit avoids running into trouble with a cyclic graph.
			int depth = 0;
			try {
				// The parent reference is to the closest hierarchy above us. If it is not the
				// datacenter, then retrieve that object's parent and continue upwards.
				for (ManagedObjectReference curr = parent; depth < 100; ++depth) {
					final AManagedEntity pe = findEntity(curr);
					if (pe == null) {
						Globals.Log.warn("Unable to get Datacenter due to null entity at iteration " + depth);
						return fakeDatacenter;
					}
					if (pe instanceof DatacenterEntity) {
						return (DatacenterEntity)pe;
					}
					if (pe instanceof GenericEntity) {
						final ManagedObjectReference mor = ((GenericEntity)pe).getParent();
						if (mor == null) {
							Globals.Log.warn("Null parent reference for " + pe.getDiagnosticName() + " at iteration " + depth);
							return fakeDatacenter;
						}
						curr = mor;
					}
				}
			} catch(final Exception e) {
				Globals.Log.warn("Unable to get Datacenter at iteration " + depth + ": " + e, e);
				return fakeDatacenter;
			}
			Globals.Log.warn("Fell out of loop without finding the Datacenter " + depth);
			return fakeDatacenter;
		}

		public String getName() {
			return name;
		}

		public void handlePropertyChange(final String key, final Object val) {
			if ("name".equals(key)) {
				name = (String)val;
			} else if ("hardware".equals(key)) {
				hardwareInfo = (HostHardwareInfo)val;
			} else if ("parent".equals(key)) {
				parent = (ManagedObjectReference)val;
			} else {
				unknownProperty(key);
			}
		}

		/**
		 * Creates the event describing this host system: name, memory in MB, CPU cores and CPU speed in MHz.
		 */
		public EventNode createEvent() {
			final EventNode e = new EventNode();
			e.addStringData("Type", "ExtantHostSystem");
			e.addStringData("Name", name);
			// Bytes are converted to MB and Hz to MHz. For example, 17,179,869,184 bytes gives
			// 16384, and 2,400,000,000 Hz gives 2400.
			e.addIntData("MemSize", (int)(hardwareInfo.getMemorySize() / (1024 * 1024)));
			e.addIntData("NumCPUCores", hardwareInfo.getCpuInfo().getNumCpuCores());
			e.addIntData("MHz", (int)(hardwareInfo.getCpuInfo().getHz() / 1000000));

			return e;
		}
	}

	private class VirtualMachineEntity extends AManagedEntity {
		private String name;
		private VirtualMachineConfigInfo configInfo;
		private HashSet<IPv4> guestIPs;
		private String hostName;
		private ManagedObjectReference hostSystem;
		private VirtualMachinePowerState powerState;
		private ArrayOfManagedObjectReference datastores;
		private ArrayOfManagedObjectReference networks;
		private ManagedObjectReference resourcePool;

		public VirtualMachineEntity(final ManagedObjectReference mor) {
			super(mor);
		}

		public String getName() {
			return name;
		}

		public HostSystemEntity getHostSystem() {
			final HostSystemEntity e = (HostSystemEntity)findEntity(hostSystem);
			if (e == null) {
				Globals.Log.warn("Unable to locate HostSystem for VM " + getDiagnosticName());
			}
			return e;
		}

		public boolean isInteresting(final Set<IPv4> ips) {
			// If null, well then we can't exclude
			if (powerState != null && powerState != VirtualMachinePowerState.POWERED_ON) {
				return false;
			}
			// If null, well then we can't exclude
			if (configInfo != null && configInfo.isTemplate()) {
				return false;
			}
			// If null, well then we can't exclude
			if (guestIPs != null && Collections.disjoint(ips, guestIPs)) {
				return false;
			}
			return true;
		}

		public void handlePropertyChange(final String key, final Object val) {
			if ("name".equals(key)) {
				name = (String)val;
			} else if ("config".equals(key)) {
				configInfo = (VirtualMachineConfigInfo)val;
			} else if ("datastore".equals(key)) {
				datastores = (ArrayOfManagedObjectReference)val;
			} else if ("guest".equals(key)) {
				// The set is rebuilt on every change, so dropped addresses disappear. The primary
				// address and the addresses of connected NICs are included, and duplicates
				// collapse in the set.
				final GuestInfo guestInfo = (GuestInfo)val;
				hostName = guestInfo.getHostName();
				guestIPs = new HashSet<IPv4>();
				addAddress(guestIPs, guestInfo.getIpAddress());
				for (final GuestNicInfo nic : guestInfo.getNet()) {
					if (nic.isConnected()) {
						for (final String ip : nic.getIpAddress()) {
							addAddress(guestIPs, ip);
						}
					}
				}
			} else if ("network".equals(key)) {
				networks = (ArrayOfManagedObjectReference)val;
			} else if ("resourcePool".equals(key)) {
				resourcePool = (ManagedObjectReference)val;
			} else if ("runtime.host".equals(key)) {
				hostSystem = (ManagedObjectReference)val;
			} else if ("runtime.powerState".equals(key)) {
				powerState = (VirtualMachinePowerState)val;
			} else {
				unknownProperty(key);
			}
		}

		public EventNode createEvent() {
			final EventNode e = new EventNode();
			e.addStringData("Type", "ExtantVirtualMachine");
			e.addStringData("Name", name);

			e.addIntData("TotalCPUs", configInfo.getHardware().getNumCPU());
			e.addLongData("CpuLimit", configInfo.getCpuAllocation().getLimit());
			e.addLongData("CpuReservation", configInfo.getCpuAllocation().getReservation());
			e.addLongData("MemLimit", configInfo.getMemoryAllocation().getLimit());
			e.addLongData("MemReservation", configInfo.getMemoryAllocation().getReservation());
			e.addIntData("MemSize", configInfo.getHardware().getMemoryMB());
			e.addStringData("Affinity", getCpuAffinity(configInfo.getCpuAffinity()));
			e.addStringData("DatastoreName", getListOfNames(datastores, "Unknown Datastores"));
			e.addStringData("GuestHostName", hostName);

			// Keys run LocalIPv4.0, LocalIPv4.1 and so on, in HashSet iteration order, which is
			// unspecified.
			int counter = 0;
			for (final IPv4 ip : guestIPs) {
				e.addIntData(("LocalIPv4." + counter).intern(), ip.getInt());
				++counter;
			}

			e.addStringData("NetworkName", getListOfNames(networks, "Unknown Networks"));

			final AManagedEntity rpe = findEntity(resourcePool);
			if (rpe == null) {
				Globals.Log.warn("Unable to locate ResourcePool for VM " + getDiagnosticName());
			} else {
				String rpName = rpe.getName();
				if ("Resources".equals(rpName)) {
					// "Resources" is the default resource pool, so report it as no resource pool.
					rpName = "None";
				}
				e.addStringData("ResourcePoolName", rpName);
			}

			return e;
		}

		/**
		 * Empty strings, anything with a colon, IPv4.ANY and IPv4.IP127dot0dot0dot1 are dropped. A
		 * parse failure is only logged.
		 */
		private void addAddress(final HashSet<IPv4> ips, final String str) {
			try {
				if (StringUtils.isEmpty(str)) {
					// nothing to do
				} else if (str.contains(":")) {
					// IPv6 support skip for now
				} else {
					final IPv4 ip = IPv4.get(str);
					if (!ip.equals(IPv4.ANY) && !ip.equals(IPv4.IP127dot0dot0dot1)) {
						ips.add(ip);
					}
				}
			} catch (final Exception e) {
				Globals.Log.warn("Failed to parse ip address " + str, e);
			}
		}

		/**
		 * For example, an affinity set [0, 1] becomes "0 1".
		 */
		private String getCpuAffinity(final VirtualMachineAffinityInfo affinity) {
			if (affinity == null || affinity.getAffinitySet() == null || affinity.getAffinitySet().isEmpty()) {
				return "No affinity";
			}
			return CollectionUtils.toSimpleDelimitedList(affinity.getAffinitySet(), " ");
		}

		/**
		 * References that do not resolve are skipped. If none resolve, defaultStr is returned. For
		 * example, two datastores "ds1" and "ds2" give "ds1, ds2".
		 */
		private String getListOfNames(final ArrayOfManagedObjectReference morArray, final String defaultStr) {
			if (morArray == null) {
				Globals.Log.warn("Unexpected null morArray in getListOfNames() " + getDiagnosticName() + ", using " + defaultStr);
				return defaultStr;
			}
			if (morArray.getManagedObjectReference() == null) {
				Globals.Log.warn("Unexpected null morArray[] in getListOfNames() " + getDiagnosticName() + ", using " + defaultStr);
				return defaultStr;
			}

			final ArrayList<String> names = new ArrayList<String>(2);
			for (final ManagedObjectReference mor : morArray.getManagedObjectReference()) {
				final AManagedEntity nme = findEntity(mor);
				if (nme == null) {
					Globals.Log.warn("Unexpected null entity in getListOfNames() for VM " + getDiagnosticName());
				} else {
					names.add(nme.getName());
				}
			}
			if (names.isEmpty()) {
				Globals.Log.warn("Unexpected empty list in getListOfNames() " + getDiagnosticName() + ", using " + defaultStr);
				return defaultStr;
			}

			return CollectionUtils.toSimpleDelimitedList(names, ", ");
		}
	}
}
