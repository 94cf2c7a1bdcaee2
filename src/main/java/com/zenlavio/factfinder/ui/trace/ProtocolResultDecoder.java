package com.zenlavio.factfinder.ui.trace;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.io.BlueSerializable;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Used to convert from numeric result codes to human-readable
 * strings for various probe types.
 **/
public class ProtocolResultDecoder implements BlueSerializable, XstreamSerializable {

    /**
     * Fixed serial version, so configuration files written with this value keep deserializing
     * after the class changes.
     */
    public static final long serialVersionUID = 3418861599464240317L;

    private static final String defaultFile = "config/ProtocolResultCodes.xml";

    // Singleton
    private static ProtocolResultDecoder instance = new ProtocolResultDecoder();

    // Maps protocol names (both actual names and labels) to maps of
    // numeric result codes to descriptive strings.
    private Map<String, Map<Integer, String>> protocol2ResultCodeMap = new HashMap<String, Map<Integer, String>>();
    // Converts labels to actual protocol names.
    private Map<String, String> label2ProtocolMap = new HashMap<String, String>();

    /**
     * Not serialized, so it is set after each load. getInstance compares it with the config file's
     * modification time to decide whether to reload.
     */
    private transient long lastModifiedTime;

    static {
        // Runs when the class is first used, after the field initializer above has created an
        // empty instance. If no config file exists, that empty decoder stays in place and every
        // lookup returns null.
        loadProtocolNameMap();
    }

    /**
     * Loads the default map from the installed config directory.
     **/
    static final void loadProtocolNameMap(){
        File configFile = new File(DirUtils.translateToInstalledPath(defaultFile));
        if (!configFile.isFile()) // Skip if config file doesn't exist
            return;
        try {
            // The loaded object replaces the whole singleton. If loading fails, the previous
            // instance stays.
            instance = (ProtocolResultDecoder)IOUtils.deserializeFromFile(configFile);
            // Set only after a successful load. After a failed load the time still differs from
            // the file's, so every getInstance call tries the file again.
            instance.lastModifiedTime = configFile.lastModified();
            Globals.Log.debug("Loaded protocol result decoder instance");
        } catch(FileNotFoundException e){
        } catch (Exception e) {
            Globals.Log.error("Error loading protocol result decoder", e);
        }
    }

    public static ProtocolResultDecoder getInstance(){
        File configFile = new File(DirUtils.translateToInstalledPath(defaultFile));
        // Reloads only when the file exists and its modification time differs from the one
        // recorded. If the file is deleted, the current decoder stays in use.
        if (configFile.isFile() && (instance.lastModifiedTime != configFile.lastModified())) {
            Globals.Log.debug("Reloading protocol result decoder");
            loadProtocolNameMap();
        } else
            Globals.Log.debug("Using existing protocol result decoder");

        return instance;
    }

    /**
     * Replaces the singleton instance of this class.
     **/
    public static void setInstance(ProtocolResultDecoder decoder){
        // The new decoder keeps its own recorded time. A later getInstance call replaces it with
        // the config file whenever that file exists and its modification time differs.
        instance = decoder;
    }

    /**
     * Converts a protocol label to the actual protocol name.
     * @return The actual protocol name, or null if no such mapping exists.
     **/
    public static final String convertLabelToActualProtocol(String protocolLabel){
        // Reads the current singleton directly. Only getInstance checks the config file for
        // changes.
        return instance.label2ProtocolMap.get(protocolLabel);
    }

    /**
     * Converts a numeric result code to a descriptive code name, using either
     * the label or the actual name of a protocol.
     * @param protocol A label OR actual protocol name of a probe we have a result code map for.
     * @param resultCode A numeric result code.
     * @return A string describing the result code, or null if none is known.
     **/
    public static final String decodeResultCode(int resultCode, String protocol){

        // Try and look up the map of result codes for the given protocol
        Map<Integer, String> resultCodeMap = instance.protocol2ResultCodeMap.get(protocol);

        // If that fails, try to convert it from a label to an actual protocol name
        if(resultCodeMap == null)
            resultCodeMap = instance.protocol2ResultCodeMap.get(convertLabelToActualProtocol(protocol));

        // A null result here means neither the given name nor its label mapping has a result code
        // map, including when the protocol is null.
        if(resultCodeMap != null)
            return resultCodeMap.get(resultCode);
        else
            return null;
    }

    /**
     * Command-line checker for a result code file. It exits with status 1 when help is requested,
     * the file option is missing, or loading or parsing fails.
     */
    public static void main(String[] args) throws ParseException {

        Options options = new Options();
        options.addOption("f", "file", true, "(Required) file containing an XML-serialized ProtocolResultCode configuration");
        options.addOption("p", "protocol", true, "(Optional) a protocol to decode (requires -resultcode)");
        options.addOption("rc", "resultcode", true, "(Optional) a result code to decode (requires -protocol)");
        options.addOption("h", "help", false, "Prints this help message.");

        CommandLineParser parser = new GnuParser();
        CommandLine cmd = parser.parse(options, args);
        if(cmd.hasOption("help") || !cmd.hasOption("file")){
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("Usage: ProtocolResultDecoder ", options);
            System.exit(1);
        }

        File configFile = new File(cmd.getOptionValue("file"));
        System.out.println("Loading protocol result decoder config from " + configFile);

        try{
            // Load the protocol result decoder and keep it as the singleton, since we might test it later
            instance = (ProtocolResultDecoder)IOUtils.deserializeFromFile(configFile);
            System.out.println("Loaded valid protocol result decoder config from " + configFile);

            // Both options are needed to decode. Either one alone only validates the file.
            if(cmd.hasOption("protocol") && cmd.hasOption("resultcode")){
                String protocol = cmd.getOptionValue("protocol");
                // A non-numeric result code throws NumberFormatException, which the catch below
                // reports before exiting with status 1.
                int resultCode = Integer.parseInt(cmd.getOptionValue("resultcode"));

                // Output the input, and the result it decodes to.
                System.out.println("Protocol:    " + protocol);
                System.out.println("Result code: " + resultCode);
                System.out.println("Value:       " + ProtocolResultDecoder.decodeResultCode(resultCode, protocol));
            }
        } catch(Exception e){
            System.err.println("Error loading protocol result decoder:");
            System.err.println(e);
            System.exit(1);
        }
    }

}
