/*
 * Runs the configured command for a fired alert and writes the alert to its standard input as
 * name=value lines. handleAlert moves the work to a background pool. It then either routes the
 * alert to the shared resident process or starts a one-off process whose stdin is closed after
 * writing. inputAlertToOutputStream is the serializer both paths use, and it ends each alert with
 * a blank line.
 */
package com.zenlavio.ms.alerts.action;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.ms.alerts.AlertConfiguration;
import com.zenlavio.ms.alerts.AlertHandler;
import com.zenlavio.ms.alerts.FiredAlert;
import com.zenlavio.ms.alerts.metric.MetricAlertRule;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.ByteUtils;
import com.zenlavio.util.CommandParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScriptAlertAction implements AlertHandler {
	@Override
	public void handleAlert(final FiredAlert event, Object action) {
		// The action object must be a ScriptConfiguration; the cast runs on the caller's thread
		// before any background work.
		final AlertConfiguration.ScriptConfiguration configuration = (AlertConfiguration.ScriptConfiguration)action;
		AsyncWorkPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (StringUtils.isEmpty(configuration.commandLine))
						Globals.Log.error("Alert fired with script action, but script for alerts has not been configured");
					else {
						// A resident configuration reuses one long-running process per
						// configuration, while the other path starts a new process for every
						// alert.
						if (configuration.resident)
							ResidentAlertScript.exec(configuration, event);
						else
							handleAlertWithNewProcess(configuration, event);
					}
				} catch (IOException e) {
					Globals.Log.error("Unable to run script " + configuration.commandLine, e);
				}
			}
		});
	}

	public Process handleAlertWithNewProcess(AlertConfiguration.ScriptConfiguration configuration, FiredAlert event) throws IOException {
		Process process = BlueProcessBuilder.exec(new CommandParser().split(configuration.commandLine)).getProcess();

		// write the alert to the script's stdin, then close it
		inputAlertToProcess(event, process);
		// Closing stdin tells a one-off script that its input is complete; the process is returned
		// without waiting for it to exit.
		process.getOutputStream().close();

		return process;
	}

	public static void inputAlertToProcess(FiredAlert event, Process process) throws UnsupportedEncodingException {
		inputAlertToOutputStream(event, process.getOutputStream());
	}

	public static void inputAlertToOutputStream(FiredAlert event, OutputStream out1) throws UnsupportedEncodingException {
		// This writer is not closed here, which leaves the resident process's stream open for
		// later alerts.
		final PrintWriter out = new PrintWriter(new OutputStreamWriter(out1, "UTF-8"));

		EventDataConsumer output = new EventDataConsumer() {
			@Override public void blobData(String name, byte[] value) throws Exception {
				if (name == "TargetIdentifyingInformation")
					return;
				// Arrays are printed with spaces removed, so bytes 1 and -2 give name=[1,-2].
				out.println(name + "=" + Arrays.toString(value).replace(" ", ""));
			}
			@Override public void booleanData(String name, boolean value) throws Exception {
				out.println(name + "=" + value);
			}
			@Override public void bytesData(String name, byte[] value) throws Exception {
				// no one likes to see raw bytes
				if (name == "Guid") {
					// Guid bytes are written as a UUID under the key SourceAlertId instead of as a
					// raw byte list.
					String asString = ByteUtils.bytesToUUID(value).toString();
					out.println("SourceAlertId="+asString);
				} else
					out.println(name + "=" + Arrays.toString(value).replace(" ", ""));
			}
			@Override
			public void intArrayData(String name, int[] values) throws Exception {
				out.println(name + "=" + Arrays.toString(values).replace(" ", ""));
			}
			@Override
			public void stringArrayData(String name, String[] values) throws Exception {
				out.println(name + "=" + Arrays.toString(values).replace(" ", ""));
			}
			@Override
			public void bytesArrayData(String name, byte[][] values) throws Exception {
				out.println(name + "=" + Arrays.deepToString(values).replace(" ", ""));
			}
			@Override
			public void dateData(String name, long value) throws Exception {
				// dual of the time stamp key
				if (name == "FiredTime")
					out.println("Time=" + value);
				out.println(name + "=" + value);
			}
			@Override
			public void fixedPointData(String name, int value) throws Exception {
				out.println(name + "=" + value);
			}
			@Override
			public void intData(String name, int value) throws Exception {
				out.println(name + "=" + value);
			}
			@Override
			public void longData(String name, long value) throws Exception {
				out.println(name + "=" + value);
			}
			@Override
			public void stringData(String name, String value) throws Exception {
				// we don't mention the alert rule by name
				if (name == "MetricAlertRule")
					return;
				out.println(name + "=" + value);
			}
		};

		event.event.iterateData(output);

		MetricAlertRule rule = event.rule;
		if (rule != null) {
			// Custom rule parameters follow the event fields, in the map's iteration order; an
			// event with no rule writes none.
			Map<String,String> customParms = rule.getCustomActionParamsPrependedWithCustomDot();
			for (String key : customParms.keySet())
				out.println(key + "=" + customParms.get(key));
		}

		// The blank line ends one alert record, which lets a resident script separate successive
		// alerts on one stream. The flush is needed because the writer is not closed.
		out.println();
		out.flush();
	}
}
