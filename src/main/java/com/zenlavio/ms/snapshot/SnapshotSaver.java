/*
 * Writes a snapshot folder. It starts with the data files supplied by the model recreator, then
 * adds version, info, title and notes text files, the serialized view state, UI configuration and
 * profile configuration, and one .strc file per relevant trace. When a server is running, it also
 * adds copies of the alert, application list and transaction group configurations and two optional
 * property files. The file-name constants are the names that the manager's metadata reader matches
 * on. Any IOException deletes the whole destination folder before it is rethrown.
 */
package com.zenlavio.ms.snapshot;

import com.zenlavio.data.PropertyMapKeyManager;
import com.zenlavio.factfinder.ProfileConfiguration;
import com.zenlavio.factfinder.model.application.AppListConfiguration;
import com.zenlavio.ms.alerts.AlertManager;
import com.zenlavio.ms.rmi.MsAppListConfiguration;
import com.zenlavio.ms.server.MsMain;
import com.zenlavio.ms.storage.DataAvailabilityHelper;
import com.zenlavio.ms.storage.IModelRecreator;
import com.zenlavio.ms.txgroups.MsTxGroupsConfiguration;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.VersionUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SnapshotSaver {
	public static final String ExportedDataFileDescription = "FactFinder Files";
	public static final String ExportedDataFileSuffix = ".fff";
	public static final String ViewStateFile = "view.state";
	public static final String UIConfigurationFile = "UIConfiguration.xml";
	public static final String VersionFile = "version.txt";
	public static final String TitleFile = "title.txt";
	public static final String NotesFile = "notes.txt";
	public static final String FactFinderInfoFile = "FactFinderInfo.txt";
	/**
	 * Written verbatim into version.txt.
	 */
	public static final String CurrentVersion = "4";

	public static void saveTimeRange(File destDir, XstreamSerializable viewState, XstreamSerializable uiConfiguration,
			ProfileConfiguration profileConfiguration, IModelRecreator dataAccessor, String title, String notes, Set<UUID> relevantTraces,
			DataAvailabilityHelper manager, String consoleUser, String consoleHostName) throws IOException {
		try {
			dataAccessor.addFilesToDir(destDir);
			addSimpleTextFile(destDir, VersionFile, CurrentVersion);
			addSimpleTextFile(destDir, FactFinderInfoFile, getFactFinderInfoFileText(consoleUser, consoleHostName));
			addSimpleTextFile(destDir, TitleFile, title);
			addSimpleTextFile(destDir, NotesFile, notes);
			addXstreamSerializableFile(destDir, ViewStateFile, viewState);
			addXstreamSerializableFile(destDir, UIConfigurationFile, uiConfiguration);
			// This literal must match the name that buildMetadata in the manager looks for.
			addXstreamSerializableFile(destDir, "ProfileConfiguration.xml", profileConfiguration);
			for (UUID trace : relevantTraces) {
				// Each trace file is named after its UUID, for example "<uuid>.strc"; a trace with
				// no stream is skipped by addInputStream.
				addInputStream(destDir, "" + trace + ".strc", manager.getTraceInputStream(trace));
			}
			// Without a running server, the configuration copies and property files are left out.
			if (MsMain.getServer() != null) {
				addXstreamSerializableFile(destDir, AlertManager.ConfigurationFile.getName(),
						MsMain.getServer().getAlertManager().getAlertConfigurationCopy());
				addXstreamSerializableFile(destDir, AppListConfiguration.ConfigFile.getName(),
						MsAppListConfiguration.getCurrentCopy());
				addXstreamSerializableFile(destDir, MsTxGroupsConfiguration.TxGroupsConfigFile.getName(),
						MsTxGroupsConfiguration.getCurrentCopy());
				// This path is relative to the process's working directory.
				File customizedDisplayRulesFile = new File("config/CustomizedDisplayRules.properties");
				if (customizedDisplayRulesFile.exists()) {
					IOUtils.copyFile(customizedDisplayRulesFile,
							new File(destDir, customizedDisplayRulesFile.getName()));
				}
				if (PropertyMapKeyManager.PropertyMapKeysFile.exists()) {
					IOUtils.copyFile(PropertyMapKeyManager.PropertyMapKeysFile,
							new File(destDir, PropertyMapKeyManager.PropertyMapKeysFile.getName()));
				}
			}
		} catch (IOException e) {
			DirUtils.thoroughlyDelete(destDir);
			throw e;
		}
	}
	
	public static void addInputStream(File destDir, String filename, InputStream in) throws IOException {
		// A null stream writes nothing, so the file is simply absent.
		if (in == null) {
			return;
		}
		File f = new File(destDir, filename);
		DirUtils.ensureDirectory(f.getParentFile());
		IOUtils.copyToFileFromStream(in, f);
	}
	/**
	 * @param destDir
	 * @param filename
	 * @param contents string to be written into <code>filename</code>
	 * @throws IOException if file can not be created or opened for writing
	 */
	public static void addSimpleTextFile(File destDir, String filename, String contents) throws IOException {
		// Null or empty contents create no file, so an empty title or empty notes leave no file
		// behind, and buildMetadata later reads that field as null.
		if (contents == null || contents.length() == 0) {
			return;
		}
		File f = new File(destDir, filename);
		DirUtils.ensureDirectory(f.getParentFile());
		FileWriter fw = new FileWriter(f);
		try {
			fw.write(contents);
		} finally {
			Closer.close(fw);
		}
	}
	public static void addXstreamSerializableFile(File destDir, String filename, XstreamSerializable serializableObject) throws IOException {
		if (serializableObject == null) {
			return;
		}
		// Serializing before the file is opened means a serialization failure does not leave an
		// empty file.
		byte[] bytes = IOUtils.serializeToBytes(serializableObject);
		File f = new File(destDir, filename);
		DirUtils.ensureDirectory(f.getParentFile());
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(bytes);
		} finally {
			Closer.close(fos);
		}
	}
	
	/**
	 * Produces six newline-separated lines; the "Created" and "Timestamp" lines both come from one
	 * clock reading, once ISO-formatted with time zone and once as raw milliseconds.
	 */
	private static String getFactFinderInfoFileText(String consoleUser, String consoleHostName) {
		long creationTime = System.currentTimeMillis();
		StringBuilder txt = new StringBuilder();
		txt.append("MS HostName: " + getMsHostName());
		txt.append(BlueStringUtils.NEWLINE);
		txt.append("MS Version: " + VersionUtils.getSummaryString());
		txt.append(BlueStringUtils.NEWLINE);
		txt.append("Console HostName: " + consoleHostName);
		txt.append(BlueStringUtils.NEWLINE);
		txt.append("Console User: " + consoleUser);
		txt.append(BlueStringUtils.NEWLINE);
		txt.append("Created: " + DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(creationTime));
		txt.append(BlueStringUtils.NEWLINE);
		txt.append("Timestamp: " + creationTime);
		return txt.toString();
	}
	
	/**
	 * Returns "unknown" when the local host name cannot be resolved.
	 */
	private static String getMsHostName() {
		String name = "unknown";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			name = addr.getHostName();
		} catch (UnknownHostException e) {
			//Falls back to "unknown".
		}
		return name;
	}
}
