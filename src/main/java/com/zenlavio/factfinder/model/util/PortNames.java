package com.zenlavio.factfinder.model.util;

import com.zenlavio.data.TransportConstants;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IpPort;
import com.zenlavio.util.io.BlueSerializable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Handles a set of mappings of ports, per transport, to names, with an optional comment for each port. (This class is basically a
 * wrapper around a HashMap.)
 * 
 * The mappings are loaded from a configuration file. On class load, "config/PortLabels.properties" is read. Warning, this class is
 * not thread-safe.
 */
public class PortNames implements BlueSerializable {

    /**
     * The serialization ID is kept fixed so that data serialized earlier can still be read back.
     */
    public static final long serialVersionUID = 1591755152404910215L;

    /** stores the mapping of port numbers to labels */
    private final HashMap<Integer, HashMap<Integer, String>> transportToPortToName = new HashMap<Integer, HashMap<Integer, String>>();

    /** stores detailed descriptions of ports */
    private final HashMap<Integer, HashMap<Integer, String>> transportToPortToComment = new HashMap<Integer, HashMap<Integer, String>>();

    /**
     * This must stay above the static block. Static initializers run in textual order, and
     * loadFile writes into this instance.
     */
    private static PortNames thePortNames = new PortNames();

    private static final String defaultFile = "config/PortLabels.properties";

    // will be non-null if, on class load, we were unable to initialize from
    // a port names file
    private static Exception deferredException;

    static {
        // Reading the file at class load means any static call first fills the shared instance
        // from defaultFile.
        try {
            loadFile(defaultFile);
        } catch (Exception e) {
            // The error is stored rather than thrown, so a missing or bad file never stops the
            // class from loading. Callers check it with getAndClearException.
            deferredException = e;
        }
    }

    /**
     * This method does nothing itself, but calling it forces initialization of PortNames if it has not already been initialized. Ideal
     * method to call during initialization if a startup exception is to be thrown if PortNames has not been initialized.
     */
    public static void load() {
    }

    /**
     * @return the shared PortNames instance.
     */
    public static PortNames getPortNames() {
        return thePortNames;
    }

    public static void setPortNames(final PortNames portNames) {
        // loadFile, clear and every static getter act on whichever instance is set here.
        thePortNames = portNames;
    }

    /**
     * Entries are merged into the shared instance without clearing it first. A port seen again
     * replaces its earlier name.
     */
    public static void loadFile(final String fileName) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
        try {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                int ix;
                // Text after '#' or ';' is dropped, so names and comments cannot contain those
                // characters.
                if ((ix = line.indexOf('#')) != -1)
                    line = line.substring(0, ix);
                if ((ix = line.indexOf(';')) != -1)
                    line = line.substring(0, ix);
                line = line.trim();
                if (line.length() == 0)
                    continue;

                // With a limit of 3, the comment keeps its inner spaces. For example, "80/tcp www
                // World Wide Web" gives "80/tcp", "www" and "World Wide Web".
                String[] parts = line.split("\\s+", 3);
                if (parts.length < 2) {
                    reader.close();
                    throw new Exception(fileName + ", line " + lineNumber + ":\nparse error");
                }
                if ((!parts[0].endsWith("/tcp")) && (!parts[0].endsWith("/udp"))) {
                    reader.close();
                    throw new Exception(fileName + ", line " + lineNumber + ":\nparse error: only tcp or udp port numbers are allowed");
                }

                // The last three characters, "tcp" or "udp", select the transport key.
                int transport = TransportConstants.parse(parts[0].substring(parts[0].length() - 3, parts[0].length()));
                // Dropping the four-character suffix turns "80/tcp" into "80". A non-numeric port,
                // or a bare "/tcp", throws NumberFormatException with no line number. The port
                // range is not checked.
                int port = Integer.parseInt(parts[0].substring(0, parts[0].length() - 4));

                HashMap<Integer, String> map = thePortNames.transportToPortToName.get(transport);
                if (map == null) {
                    map = new HashMap<Integer, String>();
                    thePortNames.transportToPortToName.put(transport, map);
                }
                map.put(port, parts[1]);

                // A comment is stored only when a third field exists, so a port can have a name
                // without a comment.
                if (parts.length == 3) {
                    HashMap<Integer, String> commentHashMap = thePortNames.transportToPortToComment.get(transport);
                    if (commentHashMap == null) {
                        commentHashMap = new HashMap<Integer, String>();
                        thePortNames.transportToPortToComment.put(transport, commentHashMap);
                    }
                    commentHashMap.put(port, parts[2]);
                }
            }

            Globals.Log.info("Read " + thePortNames.transportToPortToName.size() + " port labels and " + thePortNames.transportToPortToComment.size()
                    + " detailed port labels from " + fileName);

        } finally {
            Closer.close(reader);
        }
    }

    /**
     * Clear the mappings. Any errors on loading config file are reset, so caution should be observed when using this method in production
     * code.
     */
    public static void clear() {
        // This clears only the current shared instance. Names can then be reloaded with loadFile.
        thePortNames.transportToPortToName.clear();
        thePortNames.transportToPortToComment.clear();
        deferredException = null;
    }

    /**
     * Returns the comment that was added with this port, if any.
     * 
     * @return null if no such mapping
     */
    public static String getComment(final IpPort port) {
        HashMap<Integer, String> map = thePortNames.transportToPortToComment.get(port.getTransport());
        // Returns null when either the transport or the port is unknown.
        return map == null ? null : map.get(port.getPort());
    }

    /**
     * Wrap {@link #getName(IpPort)} and {@link #getComment(IpPort)} - return format similar to: "port# (name: comment)"
     */
    public static String getNameAndComment(final IpPort port) {
        String name = getName(port);
        // A comment is never shown without a name.
        if (name == null)
            return Integer.toString(port.getPort());
        String comment = getComment(port);
        if (comment == null)
            return Integer.toString(port.getPort()) + " (" + name + ")";
        // For example, this gives "80 (www: World Wide Web)".
        return Integer.toString(port.getPort()) + " (" + name + ": " + comment + ")";
    }

    /**
     * @return any exception that occurred the last time a port names configuration file was loaded. Return null if no error since class
     *         load, or since {@link #clear()} was called. This method empties the deferred exception store when called.
     */
    public static Exception getAndClearException() {
        Exception e = deferredException;
        deferredException = null;
        return e;
    }

    /**
     * Add a test mapping. This is usually useful for unit tests. Port 80 on transport 6 is mapped to www.
     */
    public static void debug_setTestMap() {
        // This adds to any existing map for this transport and leaves the comments untouched.
        HashMap<Integer, String> map = thePortNames.transportToPortToName.get(TransportConstants.TCP);
        if (map == null) {
            map = new HashMap<Integer, String>();
            thePortNames.transportToPortToName.put(TransportConstants.TCP, map);
        }
        map.put(80, "www");
    }

    /**
     * Return a String label for the port, or null if it has no label. The label is an entry from the port mapping read from a ports file.
     * 
     * @return null if no label is known.
     */
    public static String getName(final IpPort port) {
        HashMap<Integer, String> map = thePortNames.transportToPortToName.get(port.getTransport());
        return map == null ? null : map.get(port.getPort());
    }

    /**
     * Returns the port number followed by the specialized transport string. If the port has a label, adds " (name)" after that.
     */
    public static String getNameParen(final IpPort port) {
        String name = getName(port);
        // The transport string is always included, unlike getNameAndComment, so the result looks
        // like "80" followed by that string and then " (www)".
        return Integer.toString(port.getPort()) + TransportConstants.toSpecializedString(port.getTransport())
                + (name == null ? "" : " (" + name + ")");
    }

}
