/*
 * Command-line tool that prints stored event data. It parses the options into instance fields. It
 * then either prints per-collector event counts by type and time through DataDumpHelper.analyze,
 * or streams every bundle through an inner listener that prints each event through
 * DataDumpHelper.dump. All output goes through one shared UTF-8 PrintWriter, which main closes at
 * the end to flush what is buffered.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.server.GlobalsConfig;
import com.zenlavio.util.DataUtils;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Command line tool for 'dumping' the contents of fff, ndat, and qdat files
 * to the screen.
 *
 */
public class DataDump
{
	/**
	 * out has no auto-flush, so the close below is what writes any buffered output.
	 */
	public static void main(String[] args) throws Exception
	{
		GlobalsConfig.markHeadless();
		
		new DataDump().execute(args);

		out.close();
	}

	private void usage(Options options)
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("DataDump [OPTION]... [.ndat, .qdat, .fff, or directory to dump]",
		    options);
	}

	/**
	 * Exactly one path is required. A parse error, a bad UUID or a wrong argument count prints
	 * usage and returns without throwing.
	 */
	public void execute(String[] args) throws Exception
	{
		Options options = new Options();
		options.addOption("oneline", false, "print event children on their parent's line");
		options.addOption("uuid", true, "only dump events from the specified UUID");
		options.addOption("startinggraph", false, "display the starting model graph");
		options.addOption("metadata", false, "only display metadata (and not full dump). " +
		    "ignores -oneline option if this flag is set.");

		GnuParser parser = new GnuParser();
		CommandLine cmd;
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			usage(options);
			return;
		}

		singleLine = cmd.hasOption("oneline");
		startingGraph = cmd.hasOption("startinggraph");
		metaDataOnly = cmd.hasOption("metadata");

		String uuidStr = cmd.getOptionValue("uuid", null);
		if (uuidStr != null) {
			try {
				uuidArg = UUID.fromString(uuidStr);
			} catch (IllegalArgumentException e) {
				System.out.println("Unable to parse UUID: " + uuidStr);
				usage(options);
				return;
			}
		}

		List<?> files = cmd.getArgList();
		
		if (files.size() != 1) {
			usage(options);
			return;
		}

		// Display meta data only:
		String filePath = (String) files.get(0);		
		// Metadata mode passes the starting-graph flag and UUID filter to analyze, and the oneline
		// flag has no effect.
		if (metaDataOnly) {
			Globals.Log.info("generating metadata only for file: " + filePath);
			Map<String, Map<Pair<String, String>, Integer>> metaData = 
			    DataDumpHelper.analyze(filePath, startingGraph, uuidArg);
			for (Map.Entry<String, Map<Pair<String, String>, Integer>> e : metaData.entrySet()) {
			    out.println("---------------------------------------------");
			    out.println("collector: " + e.getKey());
			    out.println("---------------------------------------------");
			    out.println("events:");
			    for (Map.Entry<Pair<String, String>, Integer> x : metaData.get(e.getKey()).entrySet()) {
			        // Each line reads "type: <type> => time: <local time> => count: <n>", grouped
			        // under a header per collector.
			        out.println(" type: " + x.getKey().getLeft() + " => time: " + x.getKey().getRight() + " => count: " + x.getValue());
			    }
			}
		}
		// Dump Events:
		else {
  		    // In dump mode the UUID filter is applied by the listener, not by dump.
  		    ZenlaVioEventListener eventListener = new DataDumpEventListener();
		    DataDumpHelper.dump(filePath, eventListener, startingGraph);
		}
	}

	/**
	 * Each event is printed with the prefix "<source uuid>: <local time>: ", and a blank line
	 * follows each bundle that passes the filter.
	 */
	private class DataDumpEventListener
		implements ZenlaVioEventListener
	{
		@Override
		public void eventsHappened(IEventBundle brainEvents)
			{
				UUID uuid = brainEvents.getSource();
				// A bundle from another source is skipped whole, so it prints no blank line
				// either.
				if (uuidArg != null && !uuidArg.equals(uuid)) {
					return;
				}
				String uuidStr = uuid.toString();
				long time = brainEvents.getLocalEventTime();

	            for (IEventNode event : brainEvents.getEvents()) {
	            	StringBuilder builder = new StringBuilder(uuidStr);
	            	builder.append(": ");
	            	builder.append(time);
	            	builder.append(": ");
	                if (singleLine) {
						builder.append(event.toSingleLineStringWithKids());
						out.println(builder.toString());
					} else {
						builder.append(event.toMultiLineString());
						out.print(builder.toString());
					}
				}
	        	out.println("");
			}
	}

	private boolean singleLine;
	private boolean startingGraph;
	private boolean metaDataOnly;
	private UUID uuidArg;
	private static final PrintWriter out;

	static {
		// UTF-8 is set explicitly, so output does not depend on the platform default charset.
		out = new PrintWriter(new OutputStreamWriter(System.out, DataUtils.Utf8Charset));
	}
}
