/*
 * Acts as the console's remote callback endpoint: the server calls a push method to signal that
 * some configuration or metadata changed, and the console then pulls the new value from the server
 * and stores it in the matching client-side holder. Each push first checks, through
 * checkConnection, that this object is still the current client. It then runs its fetch on a
 * single-thread executor reserved for that kind of data and blocks until the fetch finishes.
 * setServer records the RServer that the fetches read from, then runs every push except
 * pushRulesEngine once, in a fixed order.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.RClient;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueExecutors;
import com.zenlavio.util.LoggingRunnable;

import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;

public class ConsoleClient
	extends BlueUnicastRemoteObject
	implements RClient
{
	private static ExecutorService createThread(String name)
	{
		// One single-thread executor per kind of configuration update.
		return BlueExecutors.newSingleThreadExecutor(name);
	}
	
	/**
	 * The executors are created per instance and kept for its lifetime. A burst of pushes of the
	 * same kind is serialised on its executor, so a later fetch cannot overtake an earlier one of
	 * the same kind, while different kinds may run at the same time.
	 */
	private final ExecutorService appListThread    = createThread("AppListConfig");
	private final ExecutorService txGroupsThread   = createThread("TxGroupsConfig");
	private final ExecutorService discoveryThread  = createThread("DiscoveryConfig");
	private final ExecutorService vmwareThread     = createThread("VMConfig");
	private final ExecutorService alertThread      = createThread("AlertConfig");
	private final ExecutorService snapshotThread   = createThread("SnapshotMetadata");
	private final ExecutorService collLicenseThread = createThread("CollectorLicenseConfig");
	private final ExecutorService availDataThread  = createThread("AvailableData");
	private final ExecutorService traceThread      = createThread("TraceMetadata");
	private final ExecutorService rulesEngineThread= createThread("RulesEngine");
	private final ExecutorService profileConfigThread = createThread("ProfileConfig");
	private final ExecutorService usersConfigThread = createThread("UsersConfig");
	private final ExecutorService serverConfigThread = createThread("ServerConfig");
	private final ExecutorService dashboardConfigThread = createThread("DashboardConfig");
	private final ExecutorService slaDashboardsConfigThread = createThread("SlaDashboardsConfig");
	
	/**
	 * Set by setServer and null until then, so a push that arrives earlier has no server to read
	 * from.
	 */
	protected RServer server;
	
	public ConsoleClient() throws RemoteException 
	{
		super();
	}

	@Override
	public void pushDataAvailability() throws RemoteException 
	{
		// Rejects a push aimed at a logged-out client before any work is queued.
		checkConnection("pushDataAvailability");
		// waitFor blocks the calling RMI thread until the fetch is done, so the server's push call
		// returns only after the holder is updated or the fetch has failed.
		waitFor(availDataThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientDataAvailability.setAvailableData(server.getAvailableData());
			}
		});
	}
	
	@Override
	public void pushTraceMetadata() throws RemoteException 
	{
		checkConnection("pushTraceMetadata");
		waitFor(traceThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception
			{
				// Guards against a push that arrives before setServer has stored the server; the
				// update is skipped with a warning rather than failing.
				if (server == null)
				{
					// This can occur if the server sends the metadata before we record
					// the RServer object.
					Globals.Log.warn("pushTraceMetadata called before server initialized.");
					return;
				}
				ClientTraceMetadata.set(server.getTraceMetadata());
			}
		});
	}

	@Override
	public void pushAppListConfiguration() throws RemoteException 
	{
		checkConnection("pushAppListConfiguration");
		waitFor(appListThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientAppListConfiguration.set(server.getAppListConfiguration());
			}
		});
	}
	@Override
	public void pushTxGroupsConfiguration() throws RemoteException 
	{
		checkConnection("pushTxGroupsConfiguration");
		waitFor(txGroupsThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientTxGroupsConfiguration.set(server.getTxGroupsConfiguration());
			}
		});
	}

	@Override
	public void pushDiscoveryConfiguration() throws RemoteException 
	{
		checkConnection("pushDiscoveryConfiguration");
		waitFor(discoveryThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception 
			{
				ClientDiscoveryConfiguration.set(server.getDiscoveryConfiguration());
			}
		});
	}

	@Override
	public void pushRulesEngine() throws RemoteException 
	{
		checkConnection("pushRulesEngine");
		waitFor(rulesEngineThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception 
			{
				// receive new rule objects from server 
				final RulesEngine rulesEngine = server.getRulesEngine();
				
				// make them active 
				// invoked later, but on swing thread
				BlueSwingUtilities.invokeNowOrLater(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Runs on the Swing thread after the executor task has handed it off, so
						// pushRulesEngine may return before the new engine is live. Installing the
						// engine and reapplying the rules here keeps the live model's update on
						// the GUI thread.
						RulesEngine.setRulesEngine(rulesEngine);
						
						// propagate events to GUI
						ConsoleMain.getConsoleLiveModel().markEverythingDirtyAndReapplyRules();
					}
				});
			}
		});
	}
	
	@Override
	public void pushCollectorLicenseConfiguration() throws RemoteException
	{
		checkConnection("pushCollectorLicenseConfiguration");
		waitFor(collLicenseThread, new DisconnectOnRmiErrorRunnable()
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientCollectorLicenseConfiguration.set(server.getCollectorLicenseConfiguration());
			}
		});
	}

	@Override
	public void pushVMwareConfiguration() throws RemoteException 
	{
		checkConnection("pushVMwareConfiguration");
		waitFor(vmwareThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception 
			{
				ClientVMwareConfiguration.set(server.getVMwareConfiguration());
			}
		});
	}

	@Override
	public void pushSnapshotMetadata() throws RemoteException 
	{
		checkConnection("pushSnapshotMetadata");
		waitFor(snapshotThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception 
			{
				ClientSnapshotMetadata.set(server.getSnapshotMetadata());
			}
		});
	}
	@Override
	public void pushAlertConfiguration() throws RemoteException 
	{
		checkConnection("pushAlertConfiguration");
		waitFor(alertThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			public void doDoRun() throws Exception 
			{
				ClientAlertConfiguration.set(server.getAlertConfiguration());
			}
		});
	}
	
	@Override
	public void pushProfileConfiguration() throws RemoteException
	{
		checkConnection("pushProfileConfiguration");
		waitFor(profileConfigThread, new DisconnectOnRmiErrorRunnable()
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientProfileConfiguration.set(server.getProfileConfiguration());
			}
		});
	}
	
	@Override
	public void pushUsersConfiguration() throws RemoteException
	{
		checkConnection("pushUsersConfiguration");
		waitFor(usersConfigThread, new DisconnectOnRmiErrorRunnable()
		{
			@Override
			public void doDoRun() throws Exception
			{
				ClientUsersConfiguration.set(server.getUsersConfiguration());
			}
		});
	}
	
	@Override
	public void pushServerConfiguration() throws RemoteException
	{
		checkConnection("pushServerConfiguration");
		waitFor(serverConfigThread, new DisconnectOnRmiErrorRunnable()
		{
			@Override
			protected void doDoRun() throws Exception
			{
				ClientMsConfiguration.set(server.getServerConfiguration());  
			}
		});
	}

	@Override
	public void pushDashboardsConfiguration() throws RemoteException 
	{
		checkConnection("pushDashboardsConfiguration");
		waitFor(dashboardConfigThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			protected void doDoRun() throws Exception 
			{
				ClientDashboardsConfiguration.set(server.getDashboardsConfiguration());
			}
		});
	}
	
	@Override
	public void pushSlaDashboardsConfiguration() throws RemoteException 
	{
		checkConnection("pushSlaDashboardsConfiguration");
		waitFor(slaDashboardsConfigThread, new DisconnectOnRmiErrorRunnable() 
		{
			@Override
			protected void doDoRun() throws Exception 
			{
				ClientSlaDashboardsConfiguration.set(server.getSlaDashboardsConfiguration());
			}
		});
	}
	
	private void checkConnection(String action) throws RemoteException 
	{
		// Identity check against the console's current client: when ConsoleMain reports any other
		// object, or null, this instance is stale and the push is refused with a RemoteException
		// sent back to the server.
		if (ConsoleMain.getCurrentRClient() != this)
		{
			Globals.Log.warn("Discarding " + action + ", wrong object");
			throw new RemoteException("Client logged out");
		}
	}
	
	/**
	 * Wraps each fetch so that an RMI failure while pulling from the server is handled as a broken
	 * connection instead of being reported as an error to the pushing server.
	 */
	private abstract static class DisconnectOnRmiErrorRunnable extends LoggingRunnable
	{
		protected abstract void doDoRun() throws Exception;
		
		@Override
		/** Intercept any RemoteExceptions that occur during the client method call */
		public void doRun() throws Exception
		{
			try
			{
				doDoRun();
			}
			catch (RemoteException e) 
			{
				// The RemoteException is logged and consumed after msConnectionBroken, so the task
				// completes normally and waitFor reports success. Any other exception escapes to
				// waitFor.
				Globals.Log.error("RMI Error on configuration update: " + e, e);
				ConsoleMain.msConnectionBroken();
			}
		}
	}

	/**
	 * Synchronously run the runnable on the executor service and wait for it to complete
	 * @throws RemoteException 
	 */
	private void waitFor(ExecutorService executorService, DisconnectOnRmiErrorRunnable runnable) throws RemoteException 
	{
		try
		{
			// get() waits for the task to finish; a non-RMI failure inside the task arrives here
			// as an ExecutionException.
			executorService.submit(runnable).get();
		}
		catch (Exception e)
		{
			// Any failure, including interruption or a rejected submit, reaches the caller as a
			// RemoteException that carries only the original exception's text.
			throw new RemoteException(e.toString());
		}
	}

	public void setServer(RServer server) throws RemoteException 
	{
		// The server must be stored before the pushes below, because each fetch reads this field.
		this.server = server;

		// Each call runs synchronously, so the holders are filled in this order before setServer
		// returns. A push that throws stops the sequence, and the later pushes are not run.
		pushDataAvailability();
		pushTraceMetadata();
		pushTxGroupsConfiguration();
		pushAppListConfiguration();
		pushProfileConfiguration();
		pushDiscoveryConfiguration();
		pushVMwareConfiguration();
		pushAlertConfiguration(); 
		pushSnapshotMetadata();
		pushCollectorLicenseConfiguration();
		pushUsersConfiguration();
		pushServerConfiguration();
		pushDashboardsConfiguration();
		pushSlaDashboardsConfiguration();
	}
	
}
