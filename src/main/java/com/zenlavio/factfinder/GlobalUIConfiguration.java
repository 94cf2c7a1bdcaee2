package com.zenlavio.factfinder;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.WebStartUtils;
import com.zenlavio.util.io.XstreamSerializable;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

/*
 * This class represents the UI configuration that will persist across invocations of the UI.
 * 
 */
public final class GlobalUIConfiguration {

	/**
	 * Created eagerly when the class initializes, so the config file is read once, on first use of
	 * the class. Static fields initialize in textual order, so MAX_RECENT_FILES and
	 * MAX_RECENT_CONNECTIONS are still 0 while this constructor runs.
	 */
	private static final GlobalUIConfiguration INSTANCE = new GlobalUIConfiguration();
	private static int MAX_RECENT_FILES = 20;
	private static int MAX_RECENT_CONNECTIONS = 20;

	/**
	 * <code>ConfigurationData</code> class is a wrapper to persist the data
	 */
	public static class ConfigurationData implements XstreamSerializable {

		/**
		 * Two entries are equal only when both host and port match. Both must be non-null, or
		 * equals and hashCode throw NullPointerException.
		 */
		public static class ConnectionInfo implements XstreamSerializable {

			public static final long serialVersionUID = -5133149100877819218L;
			private final String host;
			private final Integer port;

			public ConnectionInfo (String host, Integer port) {
				this.host = host;
				this.port = port;
			}

			public String getHost () {
				return host;
			}

			public Integer getPort () {
				return port;
			}

			@Override
			public String toString () {
				// This is the same host:port form that addRecentConnection(String) splits back
				// apart.
				return host + ":" + port;
			}

			@Override
			public boolean equals (Object obj) {
				if (!(obj instanceof ConnectionInfo))
					return false;

				ConnectionInfo other = (ConnectionInfo) obj;
				return host.equals(other.host) && port.equals(other.port);
			}

			@Override
			public int hashCode () {
				return host.hashCode() ^ port.hashCode();
			}
		}

		public static final long serialVersionUID = -2950892116600254940L;
		private List<String> recentFiles = new ArrayList<String>();
		private LinkedList<ConnectionInfo> recentConnections = new LinkedList<ConnectionInfo>();
		private boolean dontShowBlackBoxWarning;
		private String lastExportDirectory;
		private String lastImportDirectory;
		private String lastReportDirectory;
		private String lastTraceExportDirectory;
		private Integer frameState;
		private Point windowLocation;
		private Dimension windowSize;
		public boolean showMaxRT;

		public LinkedList<ConnectionInfo> getRecentConnections () {
			if (recentConnections == null) { // client code could have saved data from an older version
				recentConnections = new LinkedList<ConnectionInfo>();
			}
			return recentConnections;
		}

		public void addRecentConnection (String host, Integer port) {
			// The list is kept newest first. A repeat of an existing entry is removed before being
			// added again at index 0, so each host and port pair appears once.
			ConnectionInfo newConn = new ConnectionInfo(host, port);
			LinkedList<ConnectionInfo> recentConnections = getRecentConnections();

			// 1) If this guy already exists in the list, remove it since we will add again
			// so it goes to the top!
			for (int i = 0; i < recentConnections.size(); i++) {
				ConnectionInfo curConn = recentConnections.get(i);
				if (curConn.equals(newConn)) {
					recentConnections.remove(i);
					break;
				}
			}

			// 2) If adding new entry could put us over limit, first remove the oldest one
			if (recentConnections.size() >= MAX_RECENT_CONNECTIONS) {
				recentConnections.removeLast();
			}

			// 3) Now add it the list
			recentConnections.addFirst(newConn);
		}

		public List<String> getRecentFiles () {
			return recentFiles;
		}

		/**
		 * The list is kept oldest first and newest last, the reverse of recentConnections. A path
		 * that matches an existing entry moves to the end rather than being duplicated. Its
		 * removal frees a slot, so no trimming follows.
		 */
		public void addRecentFile (String fullPath) {
			// 1) If this guy already exists in the list, remove it since we will add again
			// so it goes to the top!
			for (int i = 0; i < recentFiles.size(); i++) {
				String curPath = recentFiles.get(i);
				if (DirUtils.filesAreEqual(curPath, fullPath)) {
					recentFiles.remove(i);
					break;
				}
			}

			// 2) If adding new entry could put us over limit, first remove the oldest one
			if (recentFiles.size() >= MAX_RECENT_FILES) {
				// With 20 entries, adding a new path drops index 0, the oldest, and the list stays
				// at 20.
				recentFiles.remove(0);
			}

			// 3) Now add it the list
			recentFiles.add(fullPath);
		}

		public boolean getDontShowBlackBoxWarning () {
			return dontShowBlackBoxWarning;
		}

		public void setDontShowBlackBoxWarning (boolean dontShowBlackBoxWarning) {
			this.dontShowBlackBoxWarning = dontShowBlackBoxWarning;
		}

		public String getLastExportDirectory () {
			return lastExportDirectory;
		}

		public void setLastExportDirectory (String lastExportDirectory) {
			this.lastExportDirectory = lastExportDirectory;
		}

		public String getLastImportDirectory () {
			return lastImportDirectory;
		}

		public void setLastImportDirectory (String lastImportDirectory) {
			this.lastImportDirectory = lastImportDirectory;
		}

		public String getLastReportDirectory () {
			return lastReportDirectory;
		}

		public void setLastReportDirectory (String lastReportDirectory) {
			this.lastReportDirectory = lastReportDirectory;
		}

		public String getLastTraceExportDirectory () {
			return lastTraceExportDirectory;
		}

		public void setLastTraceExportDirectory (String lastTraceExportDirectory) {
			this.lastTraceExportDirectory = lastTraceExportDirectory;
		}

		public int getFrameState () {

			if (frameState == null) { // client code could have saved data from an older version
				frameState = JFrame.MAXIMIZED_BOTH; // default
			}

			// The null check above writes the default back, so data saved without this field gets
			// MAXIMIZED_BOTH and this unboxing cannot fail.
			return frameState;
		}

		public void setFrameState (int frameState) {
			this.frameState = frameState;
		}

		/**
		 * This stores the caller's Point itself, so later changes to that object also change the
		 * saved value.
		 */
		public void setWindowLocation (Point windowLocation) {
			this.windowLocation = windowLocation;
		}

		public void setWindowSize (Dimension windowSize) {
			this.windowSize = windowSize;
		}

		public Point getWindowLocation () {
			return windowLocation;
		}

		public Dimension getWindowSize () {
			return windowSize;
		}

		public void setShowMaxRT (boolean showMaxRT) {
			this.showMaxRT = showMaxRT;
		}
	}

	// the persisted data
	private ConfigurationData data;

	// the serialized file that persists the data
	private final File ConfigurationFile = new File(
			DirUtils.translateToInstalledPath("config/GlobalUIConfiguration.xml"));

	/**
	 * Singleton private con.
	 */
	private GlobalUIConfiguration() {

		loadData();
	}

	/**
	 * Gets the singleton
	 * 
	 * @return the singleton <code>Configuration</code>
	 */
	public static GlobalUIConfiguration getConfiguration () {
		return INSTANCE;
	}

	/** Load the persisted data */
	private void loadData () {

		// first, try to load it from serialized files:
		try {
			// Any failure, including a file that holds another type (ClassCastException), leaves
			// data null and falls through to the defaults below.
			data = (ConfigurationData) IOUtils.deserializeFromFile(ConfigurationFile);
		} catch (Exception e) {
			// suppress warnings for webstart users
			if (!WebStartUtils.isWebstart())
				Globals.Log.warn("Unable to load UI Configuration. " + e);
		}

		if (data == null) {
			Globals.Log.info("Creating default UI configuration.");
			data = new ConfigurationData();
		}
	}

	/** Persist the data */
	public void saveData () {
		// Only IOException is caught; any other exception from serializing reaches the caller.
		// Every setter below calls this, so each change rewrites the whole file.
		try {
			IOUtils.serializeToFile(data, ConfigurationFile);
		} catch (IOException e) {
			Globals.Log.error("Unable to save UI Configuration. " + e);
		}
	}

	/**
	 * Get UI Recently opened files
	 * 
	 * @return the recent files
	 */
	public List<String> getRecentFiles () {
		// This returns the live list. Changes made through it are saved only when some later call
		// runs saveData.
		return data.getRecentFiles();
	}

	/**
	 * Get remembered recent connections
	 * 
	 * @return linked list of recent connections (most recent to least)
	 */
	public LinkedList<ConfigurationData.ConnectionInfo> getRecentConnections () {
		return data.getRecentConnections();
	}

	/**
	 * Add to the UI Recently opened files (and persist the data)
	 * 
	 * @param fullPath
	 *            the full file path of the file
	 */
	public void addRecentFile (String fullPath) {
		data.addRecentFile(fullPath);
		saveData();
	}

	/**
	 * Should not show BlackBox warning
	 * 
	 * @return true if the warning should not be shown
	 */
	public boolean getDontShowBlackBoxWarning () {
		return data.getDontShowBlackBoxWarning();
	}

	/**
	 * Set whether we should show BlackBox warning
	 * 
	 * @param dontShowBlackBoxWarning
	 *            true if we don't want to see it again
	 */
	public void setDontShowBlackBoxWarning (boolean dontShowBlackBoxWarning) {
		data.setDontShowBlackBoxWarning(dontShowBlackBoxWarning);
		saveData();
	}

	/**
	 * Get last file export directory
	 * 
	 * @return the last export directory
	 */
	public String getLastExportDirectory () {
		return data.getLastExportDirectory();
	}

	/**
	 * Sets last file export directory
	 * 
	 * @param dir
	 *            the directory
	 */
	public void setLastExportDirectory (String dir) {
		data.setLastExportDirectory(dir);
		saveData();
	}

	/**
	 * Get last file import directory
	 * 
	 * @return the last import directory
	 */
	public String getLastImportDirectory () {
		return data.getLastImportDirectory();
	}

	/**
	 * Sets last file import directory
	 * 
	 * @param dir
	 *            the directory
	 */
	public void setLastImportDirectory (String dir) {
		data.setLastImportDirectory(dir);
		saveData();
	}

	/**
	 * Get last report file history
	 * 
	 * @return the last report directory
	 */
	public String getLastReportDirectory () {
		return data.getLastReportDirectory();
	}

	/**
	 * Sets last report file history
	 * 
	 * @param dir
	 *            the directory
	 */
	public void setLastReportDirectory (String dir) {
		data.setLastReportDirectory(dir);
		saveData();
	}

	/**
	 * Get last trace export file history
	 * 
	 * @return the last trace export directory
	 */
	public String getLastTraceExportDirectory () {
		return data.getLastTraceExportDirectory();
	}

	/**
	 * Sets last trace export file history
	 * 
	 * @param dir
	 *            the directory
	 */
	public void setLastTraceExportDirectory (String dir) {
		data.setLastTraceExportDirectory(dir);
		saveData();
	}

	/**
	 * Gets main frame state
	 * 
	 * @return the frame's state, eg. JFrame.MAXIMIZED_BOTH, JFrame.ICONIFIED (minimized), etc
	 */
	public int getFrameState () {
		return data.getFrameState();
	}

	/**
	 * Sets main frames state
	 * 
	 * @param frameState
	 *            JFrame constant, eg. JFrame.MAXIMIZED_BOTH
	 */
	public void setFrameState (int frameState) {
		data.setFrameState(frameState);
		saveData();
	}

	/**
	 * Set location of main window
	 * 
	 * @param location
	 *            the main screen's location
	 */
	public void setWindowLocation (Point location) {
		data.setWindowLocation(location);
		saveData();
	}

	/**
	 * Set size of main window
	 * 
	 * @param size
	 *            the main screen's size
	 */
	public void setWindowSize (Dimension size) {
		data.setWindowSize(size);
		saveData();
	}

	/**
	 * Get location of main window
	 * 
	 * @return the main screen's location
	 */
	public Point getWindowLocation () {
		return data.getWindowLocation();
	}

	/**
	 * Get size of main frame
	 * 
	 * @return the main screen's size
	 */
	public Dimension getWindowSize () {
		return data.getWindowSize();
	}

	/**
	 * Add a most recent connection
	 * 
	 * @param conn
	 *            host:port pair
	 */
	public void addRecentConnection (String conn) {
		// The string is split at the first colon: "db01:8080" gives host "db01" and port 8080.
		// Without a colon, substring throws StringIndexOutOfBoundsException, and a non-numeric
		// port throws NumberFormatException. Unlike the other setters, this does not call
		// saveData.
		int j = conn.indexOf(':');
		data.addRecentConnection(conn.substring(0, j), Integer.parseInt(conn.substring(j + 1, conn.length())));
	}

	public boolean getShowMaxRT () {
		// This reads the public field directly, since ConfigurationData has no getter for it.
		return data.showMaxRT;
	}

	public void setShowMaxRT (boolean showMaxRT) {
		data.setShowMaxRT(showMaxRT);
		saveData();
	}
}
