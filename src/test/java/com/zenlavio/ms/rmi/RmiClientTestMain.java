/*
 * Connects to the server's RMI registry through the tunnelling socket factory and logs in with the
 * user and password given on the command line. Each result is printed as one line that a parent
 * process reads. After the login lines, the program either checks each vCenter credential and
 * exits, or raises the storage quota by one and replays the same change from the old configuration
 * to see whether a stale change is refused. Each normal path ends in System.exit(0), so a caller
 * tells the outcomes apart by the printed lines.
 */
package com.zenlavio.ms.rmi;

import com.zenlavio.factfinder.config.VMwareConfiguration;
import com.zenlavio.factfinder.ui.console.CommandLineAuthUI;
import com.zenlavio.ms.auth.FactFinderLoginModule;
import com.zenlavio.ms.server.BlueUnicastRemoteObject;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.ServerConfiguration;
import com.zenlavio.ms.server.TunnelingSocketFactoryProxy;
import com.zenlavio.ms.vmmap.VMMapEncryption;
import com.zenlavio.util.StaleConfigException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import javax.security.auth.login.LoginException;

/**
 * Test support: logs in to the MS at host:port as a command-line client (the JAAS prompts are
 * answered by CommandLineAuthUI), makes a few RServer calls and prints one "key=value" line each.
 * Args: host port user password, then optionally a vCenter URL and "user:password" pairs, each of
 * which is checked with verifyVMwareConfiguration instead of the calls after the login lines.
 */
public class RmiClientTestMain {
	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// The socket factory is set up for host:port before the registry lookup, so the lookup's
		// connection already goes through it.
		RmiGlobals.setSocketFactoryToProxy();
		TunnelingSocketFactoryProxy.initClientFactory(host, port);
		RLogin login = (RLogin) LocateRegistry.getRegistry(host, port).lookup(RLogin.ExportedRmiLoginObjectName);

		Properties answers = new Properties();
		answers.setProperty(FactFinderLoginModule.NameCallbackPrompt, args[2]);
		answers.setProperty(FactFinderLoginModule.PasswordCallbackPrompt, args[3]);
		RServer server;
		try {
			server = login.login(new CommandLineAuthUI(answers), new SilentClient(), ClientType.CommandLineConsole);
		} catch (LoginException e) {
			// A refused login still exits with 0, and callers look for login=refused.
			out("login=refused");
			System.exit(0);
			return;
		}
		out("login=ok");
		out("user=" + server.getUser().getName() + " admin=" + server.getUser().isAdmin());
		out("licensee=" + server.getLicense().licensee);
		out("rmiport=" + server.getServerProperties().getProperty("zenlavio.factfinder.ms.port"));
		out("livemodel=" + (server.subscribeToLiveModel().getInitialModel() != null));
		// Arguments from index 5 are user:password pairs checked against the vCenter URL in
		// args[4]. The limit of 2 keeps colons in the password, so bob:a:b gives user bob and
		// password a:b. A null result prints ok.
		for (int i = 5; i < args.length; i++) {
			String[] vc = args[i].split(":", 2);
			String result = server.verifyVMwareConfiguration(new VMwareConfiguration(args[4], vc[0], VMMapEncryption.getCipherText(vc[1])));
			out("vmware " + args[i] + "=" + (result == null ? "ok" : result));
		}
		// Any vCenter URL argument, even one with no pairs after it, skips the configuration
		// change.
		if (args.length > 4) System.exit(0);

		ServerConfiguration before = server.getServerConfiguration();
		// The new configuration copies the current one except for a storage quota one larger, for
		// example 10240 becoming 10241.
		ServerConfiguration changed = new ServerConfiguration(before.getStorageQuota() + 1, before.getClientInactivityTimeoutInMinutes(),
				before.getCacheQuota(), before.allowsRewind(), before.getExpressTrialIpOrHostname());
		server.changeServerConfiguration(before, changed);
		out("storagequota=" + server.getServerConfiguration().getStorageQuota() + " was " + before.getStorageQuota());
		try {
			// The same old configuration no longer matches the server's after the first change, so
			// a StaleConfigException here prints stale=refused.
			server.changeServerConfiguration(before, changed);
			out("stale=accepted");
		} catch (StaleConfigException e) {
			out("stale=refused");
		}
		System.exit(0);
	}

	/**
	 * Writes to Globals.RealSystemOut rather than System.out and flushes, so each line reaches the
	 * reading process before System.exit.
	 */
	private static void out(String line) {
		Globals.RealSystemOut.println(line);
		Globals.RealSystemOut.flush();
	}

	/** A client that ignores the server's change notices. */
	private static class SilentClient extends BlueUnicastRemoteObject implements RClient {
		SilentClient() throws RemoteException {
		}
		public void pushAlertConfiguration() {}
		public void pushAppListConfiguration() {}
		public void pushTxGroupsConfiguration() {}
		public void pushCollectorLicenseConfiguration() {}
		public void pushDataAvailability() {}
		public void pushDiscoveryConfiguration() {}
		public void pushSnapshotMetadata() {}
		public void pushTraceMetadata() {}
		public void pushVMwareConfiguration() {}
		public void pushRulesEngine() {}
		public void pushProfileConfiguration() {}
		public void pushUsersConfiguration() {}
		public void pushServerConfiguration() {}
		public void pushDashboardsConfiguration() {}
		public void pushSlaDashboardsConfiguration() {}
	}
}
