/*
 * Logs in to a management server over RMI and runs one command built from the words left on the
 * command line after the options. The constructor looks up the login service, logs in using the -A
 * authentication properties, and copies server settings into static holders. start joins the
 * words, matches them against fixed patterns and calls the server for the matching branch. main
 * parses options, builds the console (which performs the login) and runs start on the Swing
 * thread. Bad input, refused limits and failed lookups end the JVM through System.exit with code 1
 * or 2; success exits with 0.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.rules.RulesEngine;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.PortNames;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.alerts.export.AlertRuleExporter;
import com.zenlavio.ms.rmi.ClientType;
import com.zenlavio.ms.rmi.RLogin;
import com.zenlavio.ms.rmi.RModelSubscription;
import com.zenlavio.ms.rmi.RServer;
import com.zenlavio.ms.server.RmiGlobals;
import com.zenlavio.ms.server.Server;
import com.zenlavio.ms.server.discovery.DiscoveryConfiguration;
import com.zenlavio.ms.server.discovery.DiscoveryValidator;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.CommandLineUtils;
import com.zenlavio.util.DateUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.SneakyThrow;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.login.LoginException;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
   * Connects to a management server and runs a single command given on the command line,
   * such as taking a snapshot, managing discovery rules or traces.
**/
public class CommandLineConsole
{
        /**
         * Set once by the constructor's login and used by every command branch in start.
         */
        private RServer server;
	private boolean isAdmin;

	/** Connect to server and load the server settings needed by this client */
	public CommandLineConsole(final String hostname, final int port, final CommandLine line) throws Exception	{
		// Called before any lookup or login, so it applies to every RMI call made by this process.
		RmiGlobals.setSocketFactoryToProxy();
		RLogin login = ConsoleMain.lookupRLogin(hostname, port);
		ConsoleMain.validateChecksums(login);
		// The client is registered with ConsoleMain and passed to login before the server exists;
		// setServer links it once login has returned one.
		final ConsoleClient client = new ConsoleClient();
		ConsoleMain.setConsoleClient(client);
		// The auth UI answers the server's login callbacks from the -A property=value pairs; a
		// failed login surfaces as the LoginException caught in main.
		server = login.login(CommandLineAuthUI.buildAuthUiFrom(line), client, ClientType.CommandLineConsole);
		// isAdmin stays false unless the logged-in user reports admin, and checkAdmin reads it for
		// the admin-only commands.
		if(server.getUser().isAdmin()) isAdmin = true;
		ConsoleMain.setServerConnection(server);
		client.setServer(server);
		// These four calls copy the rules engine, property map keys, port names and server
		// properties into process-wide holders for the model classes to read.
		RulesEngine.setRulesEngine(server.getRulesEngine());
		PropertyMapKeyManager.getInstance().setKeysForConsole(server.getPropertyMapKeys());
		PortNames.setPortNames(server.getPortNames());
		ConsoleMain.setMsProperties(server.getServerProperties());
	}

	/**
	 * Matching uses the lowercased joined string, but values are read from args by position, so
	 * original case is kept. The token indices hold only when each arg is a single word, e.g. args
	 * ["take","snapshot","of","last","2","hours"].
	 */
	public void start(final String[] args) throws Exception	{
		String cmd = StringUtils.join(args, " ").trim();
		String cmdl = cmd.toLowerCase();
		if( cmdl.equals("discover collectors now") || 
				cmdl.equals("discover collectors") ) {
			// A non-admin user gets a message and start returns; main then still exits with code
			// 0.
			if(!checkAdmin())	return;				
			server.discoverCollectorsNow();
			System.out.println("Discovered collectors.");
		}
		
		else if ( cmdl.matches("add discovery rule [^ ]+( with port [0-9]+)?") )	{
			if(!checkAdmin())	return;				
			// add discovery rule ...glob... [with port ...]
			String hostdescription = args[3];
			// In "add discovery rule H with port N", H is args[3] and N is args[6]. Without the
			// port clause the rule uses the default discovery port.
			int port = cmdl.matches(".*with port [0-9]+$") ? Integer.parseInt(args[6]) : DiscoveryConfiguration.DefaultPort;

			DiscoveryConfiguration.PlaceDescriptor pd = new DiscoveryConfiguration.PlaceDescriptor(hostdescription, "", port, true);
			try	{
				// A validation failure prints the reason and then the usage text, ending with exit
				// code 1.
				DiscoveryValidator.validateAndNormalize(pd);
			} catch(Exception ex) {
				System.out.println("Discovery Rule validation failed: "+ ex.getLocalizedMessage());
				printUsageAndExit(cmd);
			}

			// The server's descriptor is copied before editing, so dc is unchanged and is passed
			// to the server together with the edited copy.
			final DiscoveryConfiguration dc = server.getDiscoveryConfiguration();
			DiscoveryConfiguration configuration = new DiscoveryConfiguration(dc);
			configuration.getDiscoveryPlaces().add(pd);
			server.changeDiscoveryConfiguration(dc, configuration);
			System.out.println("Added discovery rule for "+ pd);
		}
		
		else if(cmdl.matches("remove discovery rule [^ ]+( with port [0-9]+)?"))	{
			if(!checkAdmin())	return;				
			String hostdescription = args[3];
			int port = cmdl.matches(".*with port [0-9]+$") ? Integer.parseInt(args[6]) : DiscoveryConfiguration.DefaultPort;

			DiscoveryConfiguration.PlaceDescriptor pd = new DiscoveryConfiguration.PlaceDescriptor(hostdescription, "", port, true);
			try	{
				DiscoveryValidator.validateAndNormalize(pd);
			} catch(Exception ex) {
				System.out.println("Discovery Rule validation failed: "+ ex.getLocalizedMessage());
				printUsageAndExit(cmd);
			}
			
			final DiscoveryConfiguration dc = server.getDiscoveryConfiguration();
			// Matching relies on PlaceDescriptor equality, so the port must match too; with no
			// match the process exits with code 2 and nothing changes.
			if(!dc.getDiscoveryPlaces().contains(pd)) {
				System.out.println("Unable to locate matching discovery rule for command: "+ cmd);
				System.exit(2);
			}
			DiscoveryConfiguration configuration = new DiscoveryConfiguration(dc);
			configuration.getDiscoveryPlaces().remove(pd);
			server.changeDiscoveryConfiguration(dc, configuration);
			System.out.println("Removed discovery rule for "+ pd);
			
			// The rule is already removed at this point; the disconnection step below runs only
			// when the host text is one strict IPv4 address.
			IPv4 singleAddress = null;
			try	{	// need a single address -- check if it parses.  It won't for glob ranges etc.
				singleAddress = IPv4.getStrict( hostdescription );
			}	catch(Exception e) {
				return;	}

			System.out.println("Attempting Collector disconnection and/or license removal for a single IP address...");
			if(dc.isAutomaticDiscoveryEnabled())
				System.out.println("NOTE: Collector disconnection and/or license removal may fail because Automatic Discovery is enabled");
			final Set<?> removed = server.deleteCollectorThatMayBeConnected(singleAddress);
			System.out.println("Removed "+ removed.size() +" item(s), MachineIDs="+ removed);
		}

		else if(cmdl.matches("export alert rules to .+") ) {
			// The file name is the token after "to", e.g. "export alert rules to rules.xml" gives
			// args[4] = "rules.xml".
			String exportfilename = args[4];
			File exportfile = new File( exportfilename );
			AlertRuleExporter.export(server.getAlertConfiguration(), exportfile);
			System.out.println("Exported alert rules to file: "+ exportfile.getAbsolutePath());
		}

		else if(cmdl.equals("stop all traces")) {
			server.stopAllTraces();
			System.out.println("Stopped all traces.");
		}

		else if(cmdl.matches("stop trace(s)? on .+")) {
			// Both "stop trace on X" and "stop traces on X" put X at args[3]; findCollectors exits
			// with code 1 if nothing matches.
			for(Machine m: findCollectors(getInitialModelGraph(), args[3])) {
				if(m.getAgentSessionId()==null) continue;
				server.stopTrace(m.getAgentSessionId());
				System.out.println("Stopped trace on "+ m);
			}
		}

			else if(cmdl.matches("start trace on .+ for [0-9]+ minute[s]?")) {
				// For "start trace on 10\.0\..* for 30 minutes", args[3] is the regex and args[5]
				// is 30, giving 30 * OneMinuteInMillis. The limit runs before the first
				// startTrace, so 61 minutes exits before any trace starts.
				for(Machine m: findCollectors(getInitialModelGraph(), args[3], MaxTracedCollectors)) {
					if(m.getAgentSessionId()==null) continue;
					limit( Long.parseLong(args[5]), 60, "Trace duration must be <= 60 minutes" );
					server.startTrace(m.getAgentSessionId(), Integer.parseInt(args[5]) * DateUtils.OneMinuteInMillis );
					System.out.println("Started trace on "+ m);
				}
			}

				else if(cmdl.equals("take snapshot") || cmdl.equals("take snapshot now")) {
					// Uses the live model's current time selection, turned into a fixed historical
					// range.
					snapshot( getInitialModelGraph().getTimeSelection().makeHistorical() );
				}

				else if(cmdl.matches("take snapshot of last [0-9]+ (minute|hour|day)[s]?")) {
					// For "take snapshot of last 2 hours", args[4] = "2" and args[5] = "hours", so
					// delay is 2 * OneHourInMillis and the range ends at the selection's right
					// time. "25 hours" fails the 24-hour limit, while "1 day" passes because the
					// check is strictly greater.
					long now = getInitialModelGraph().getTimeSelection().getRightTime();
					String unit = args[5].toLowerCase();
					long delay = Long.parseLong(args[4]) * (
							unit.startsWith("minute") ? DateUtils.OneMinuteInMillis :
								unit.startsWith("hour")   ? DateUtils.OneHourInMillis :
									/* day */                           DateUtils.OneDayInMillis );
					limit( delay, DateUtils.OneDayInMillis, "Snapshot duration must be <= 24 hours" );
					snapshot( new HistoricalTime(now-delay, now) );
				} else if(cmdl.matches("take snapshot of [0-9:/]+ to [0-9:/]+")) {
					// A null from either parse means the date text was not understood and prints
					// usage with exit code 1; the span must be at most one day.
					Date start = CommandLineUtils.parseStartDate(args[3]);
					if(start==null) printUsageAndExit(cmd);
					Date end   = CommandLineUtils.parseEndDate(args[5]);
					if(end==null)   printUsageAndExit(cmd);
					limit( end.getTime() - start.getTime(), DateUtils.OneDayInMillis, "Snapshot duration must be <= 24 hours" );
					snapshot( new HistoricalTime(start.getTime(), end.getTime()) );
				} else if(cmdl.matches("take snapshot of [0-9:/]+")) {
					// within the day
					Date start = CommandLineUtils.parseStartDate(args[3]);
					if(start==null) printUsageAndExit(cmd);
					// The same token is parsed as both start and end, so the two parsers supply
					// the two bounds; no duration limit is applied here.
					Date end   = CommandLineUtils.parseEndDate(args[3]);
					if(end==null)   printUsageAndExit(cmd);
					snapshot( new HistoricalTime(start.getTime(), end.getTime()) );
				} else if (cmdl.trim().equals("reload display rules")) {
					if (!checkAdmin()) return; 
					String result = server.reloadDisplayRules();
					System.out.println(result);
				} else  printUsageAndExit(cmd);
	}

	/**
	 * Each call opens a new live-model subscription, applies pending updates to the graph and
	 * stores the subscription in ConsoleMain.
	 */
	private ModelGraph getInitialModelGraph() throws Exception {
		RModelSubscription initial = server.subscribeToLiveModel();
		ModelGraph mg = initial.getInitialModel().getModelGraphOnly();
		ClientModelSubscription mod = new ClientModelSubscription(initial, mg);
		mod.fetchAndApplyUpdates();
		ConsoleMain.setClientModelSubscription(mod);
		return mg;
	}

	/** Checks whether the user may run an administrative command. Notifies on failure */
	private boolean checkAdmin()	{
		// Only prints; each caller must return itself when this yields false.
		if(!isAdmin)	System.out.println("That command requires admin privilege.");
		return isAdmin;
	}

	/** enforce simple limits */
	private void limit(long value, long limit, String message) {
		// Only values strictly above the limit fail, and failure ends the process with code 1.
		if(value>limit) {
			System.out.println(message);
			System.exit(1);
		}
	}


	/** Prints the unrecognized command and the supported commands, then ends the app */
	private static void printUsageAndExit(String cmd)	{
		// Also reached after validation failures and unparsable dates, so those print
		// "Unrecognized command" too.
		System.out.println("Unrecognized command: "+ cmd);
		System.out.println("Supported commands include: ");
		System.out.println("  discover collectors now (admin only)");
		System.out.println("  add discovery rule <host/ip/glob/range/CIDR> [with port <port>]  (admin only, port optional)");
		System.out.println("  remove discovery rule <host/ip/glob/range/CIDR> [with port <port>]  (admin only, specify port if not 7561)");
		System.out.println("  export alert rules to <filename>");
		System.out.println("  stop all traces");
		System.out.println("  stop trace on <ip/dns/regex>");
		System.out.println("  start trace on <ip/dns/regex> for <T> minutes (limited to 50 collectors)");
		System.out.println("  take snapshot");
		System.out.println("  take snapshot of last <T> [minutes|hours]");
		System.out.println("  take snapshot of yyyy/MM/dd");
		System.out.println("  take snapshot of yyyy/MM/dd:HH:mm to yyyy/MM/dd:HH:mm");
		System.out.println("  reload display rules (admin only)");

		System.exit(1);
	}

	/**
	 * Saved under a fixed name with a default UI configuration that is not written to file, the
	 * client's current profile copy and an empty set.
	 */
	private void snapshot(HistoricalTime hist) throws Exception	{
		server.saveSnapshot("automated snapshot", hist, false, new FactFinderViewState(hist),
				new UIConfiguration(new UIConfiguration.ConfigurationData(), UIConfiguration.SAVE_OR_NOT.DO_NOT_SAVE_FILE).getConfigurationData(),
				ClientProfileConfiguration.getCurrentCopy(),
				"", "Generated by Command Line", new HashSet<>());
		System.out.println("Took snapshot of "+ hist.getFriendlyString());
	}

	/**
	 * Only the start-trace command passes this cap; stopping traces has no limit.
	 */
	private static final int MaxTracedCollectors = 50;

	private static Set<Machine> findCollectors(ModelGraph mg, String regex) {
		return findCollectors(mg, regex, Integer.MAX_VALUE);	}

	/**
	 * Finds collectors whose name, DNS names or IP addresses match the regex, up to the given limit.
	 * Ends the application when the regex can't be parsed or nothing matches.
	 */
	private static Set<Machine> findCollectors(ModelGraph mg, String regex, int limit){
		// Compiling the regex once against an empty string catches syntax errors before the loop,
		// so a bad pattern exits with code 1 instead of throwing partway through.
		try	{ "".matches(regex); } catch(PatternSyntaxException e)	{
			System.out.println("Error parsing regex: "+ regex +": "+ e);
			System.exit(1);
		}
		Set<Machine> ret = new HashSet<Machine>();
		for(Machine mm: mg.getAllMachines()) {
			boolean matches=false;
			if (mm.toString().matches(regex)) matches = true;
			for(String name: mm.getDNSNames() ) if( name.matches(regex)) matches=true;
			for(IPv4   name: mm.getIPv4s()  ) if( name.toString().matches(regex) ) matches=true;
			// Only machines with an agent session are kept, so every returned machine has a
			// non-null session id.
			if (matches && mm.getAgentSessionId()!=null) {
				// The size check comes before add, so at most limit machines are returned; with a
				// limit of 50, the 51st match prints the notice and returns the first 50 found.
				if (ret.size() == limit) {
					System.out.println("Limiting matched collectors on " + regex + " to " + limit);
					return ret;
				}
				ret.add(mm);
			}
		}
		if (ret.isEmpty()) {
			System.out.println("No collectors found matching " + regex);
			System.exit(1);
		}
		return ret;
	}



	
	/** main method
	 *      requires the host, and accepts the port number as command line arguments
	 */
	public static void main(final String[] args)	{
		// Logging is off by default unless enable.logging is already set.
		if(System.getProperty("enable.logging") == null) {	//-- enable.logging not set on the command line so disable
			System.setProperty("enable.logging", "false");
		}

		// kill.timeout is a delay in milliseconds; when it passes, a timer ends the JVM with code
		// 2 whatever the command is doing.
		if(System.getProperty("kill.timeout") != null) {
			BlueTimer.runOnceInFuture(new TimerTask() {
				@Override
				public void run() {
					System.exit(2);
				}
			}, Long.parseLong(System.getProperty("kill.timeout")));		}
		try		{
			// parse the command line
			Options options = buildOptions();
			CommandLine line = parseCommandLine(args, options);
			// A null line means option parsing failed; that case, -help and a missing -host all
			// print help and exit with code 1.
			if( line == null || line.hasOption( "help" ) || !line.hasOption( "host" ) ) {
				printHelp( options );
				System.exit(1);
			}

			String  host = line.getOptionValue( "host" );
			int     port = Integer.parseInt( line.getOptionValue( "port", Server.DefaultRmiPortText ) );

			// The constructor performs the login, so a rejected login is caught by the
			// LoginException handler below.
			final CommandLineConsole   console2 = new CommandLineConsole(host, port, line);
			// line.getArgs() holds only the non-option words. An exception thrown inside run comes
			// back from invokeAndWait wrapped in an InvocationTargetException, so it reaches the
			// Throwable handler, not the LoginException one.
			SwingUtilities.invokeAndWait( new Runnable() { @Override public void run() { try { console2.start(line.getArgs()); } catch(Exception ex) { SneakyThrow.sneakyThrow(ex); } } });
		}
		catch(LoginException e)	{
			// explain the Login failure and quit
			System.out.println(e);
			System.exit(1);
		}
		catch(ThreadDeath re)	{
			// ThreadDeath is rethrown so that stopping the thread still works and is not reported
			// as a failure.
			throw re; //we don't want to catch this or else a stop() won't work
		}
		catch (Throwable e) {
			System.out.println("An exception occured running CommandLineConsole: "+ e);
			e.printStackTrace(System.out);
			System.exit(1);
		}
		// Exits explicitly with code 0 after the command returns instead of just returning from
		// main.
		System.exit(0);
	}

	/** Prints the help for this main, to the command line */
	protected static void printHelp(Options options) {
		new HelpFormatter().printHelp( "CommandLineConsole ", options );
	}

	/** Builds all the options for the Console. */
	@SuppressWarnings("static-access")
	protected static Options buildOptions() {
		Options options = new Options();
		options.addOption( "host", "host", true, "(Required) Management server hostname/IP" );
		options.addOption( "port", "port", true, "(Optional) Management server port (default " + Server.DefaultRmiPortText + ")" );
		options.addOption( "help", "help", false, "Prints this help message." );
		// Adds the repeatable -A property=value option that feeds CommandLineAuthUI.
		options.addOption( CommandLineAuthUI.buildCommandLineAuthOption() );
		return options;
	}

	/**
	 * Returns null when parsing fails, after printing a short error to stderr; main treats null as
	 * a request for help.
	 */
	protected static CommandLine parseCommandLine(String[] args, Options options) {
		CommandLineParser parser = new GnuParser();
		CommandLine line = null;
		try {
			line = parser.parse( options, args );
		} catch( ParseException exp ) {
			System.err.println( "Error parsing options" );
		}
		return line;
	}	
}
