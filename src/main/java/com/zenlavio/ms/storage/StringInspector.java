/*
 * Command-line tool that replays every .ndat, .qdat and black-box entry of a zip archive as event
 * bundles. It walks each event tree recursively and writes selected key/value pairs as
 * tab-separated lines to "<input>.txt". By default it keeps only interesting key names, plus IPv4
 * values that are neither wildcard nor loopback, removes duplicates per key, and writes everything
 * at the end. The -a option keeps all strings, and -i writes each value as soon as it is found.
 * execute must set the flags and open outputStream before processFile runs, because the consumers
 * read them during replay.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.blackbox.BlackBoxConstants;
import com.zenlavio.ms.blackbox.BlackBoxReader;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DataUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.MapToSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class StringInspector {

    /**
     * Only string, string-array, int and int-array values can produce output. Every other type is
     * ignored. The class is an inner class so that it can read the flags and call output.
     */
    private class InterestingStringEventDataConsumer implements EventDataConsumer {
        @Override
        public void blobData(String keyName, byte[] val) throws Exception {
            ;
        }

        @Override
        public void booleanData(String keyName, boolean val) throws Exception {
            ;
        }

        @Override
        public void bytesData(String keyName, byte[] val) throws Exception {
            ;
        }

        @Override
        public void bytesArrayData(String keyName, byte[][] val) throws Exception {
            ;
        }

        @Override
        public void intArrayData(String keyName, int[] val) throws Exception {
            // Matches "IPv4" anywhere in the key and filters each element on its own, so one array
            // can produce several lines.
            if (keyName.contains("IPv4")) {
                String interestingName = stripDotN(keyName);
                for (int thisIP : val) {
                    if (!IPv4.get(thisIP).isWildcard() && !IPv4.get(thisIP).isLoopback()) {
                        output(interestingName, IPv4.get(thisIP).toString());
                    }
                }
            }
        }

        @Override
        public void stringArrayData(String keyName, String[] vals) throws Exception {
            // Type and Message are skipped even when -a asks for all strings.
            if ("Type".equals(keyName) || "Message".equals(keyName)) {
                return;
            }

            if (printAllStrings || isInteresting(keyName)) {
                String interestingName = stripDotN(keyName);
                for (String dat : vals) {
                    output(interestingName, dat);
                }
            }
        }

        @Override
        public void dateData(String keyName, long val) throws Exception {
            ;
        }

        @Override
        public void fixedPointData(String keyName, int val) throws Exception {
            ;
        }

        @Override
        public void intData(String keyName, int val) throws Exception {
            // Applies the same IPv4 rule as intArrayData to a single value.
            if (keyName.contains("IPv4")) {
                if (!IPv4.get(val).isWildcard() && !IPv4.get(val).isLoopback()) {
                    output(stripDotN(keyName), IPv4.get(val).toString());
                }
            }
        }

        @Override
        public void longData(String keyName, long val) throws Exception {
            ;
        }

        @Override
        public void stringData(String keyName, String val) throws Exception {
            if ("Type".equals(keyName) || "Message".equals(keyName)) {
                return;
            }
            if (printAllStrings || isInteresting(keyName)) {
                output(stripDotN(keyName), val);
            }
        }
    }

    /**
     * Maps each key to its set of values, so repeated values are written only once per key when -i
     * is not set.
     */
    private final MapToSet<String, String> stringsFound = new MapToSet<String,String>();
    /**
     * Exact key names only. The LocalDNSName prefix is matched separately in isInteresting.
     */
    private final HashSet<String> interestingTypes = new HashSet<String>();
    private PrintWriter outputStream;
    private boolean printAllStrings;
    private boolean printImmediately;

    public void execute(String[] args) throws Exception {
        interestingTypes.add("ComputerName");
        interestingTypes.add("DnsName");
        interestingTypes.add("MachineID");
        interestingTypes.add("Name");
        interestingTypes.add("ZoneName");
        interestingTypes.add("ProcessName");
        interestingTypes.add("ProcessDescription");
        interestingTypes.add("ProcessProductName");
        interestingTypes.add("ProcessInternalName");
        interestingTypes.add("ProcessCompanyName");
        interestingTypes.add("ProcessCommandLine");
        interestingTypes.add("ProcessPath");
        interestingTypes.add("ProcessZoneName");
        interestingTypes.add("ProcessWorkingDirectory");
        interestingTypes.add("ServiceName");
        interestingTypes.add("ServiceDisplayName");
        interestingTypes.add("ProcessPersistentKey");
        interestingTypes.add("ShortProcessName");
        interestingTypes.add("Disk");
        interestingTypes.add("DiskModel");
        interestingTypes.add("MountPoint");
        interestingTypes.add("Host");
        interestingTypes.add("UrlPath");
        interestingTypes.add("RequestPattern");
        interestingTypes.add("DatacenterName");
        interestingTypes.add("DatastoreName");
        interestingTypes.add("GuestHostName");
        interestingTypes.add("NetworkName");
        interestingTypes.add("ResourcePoolName");
        interestingTypes.add("PropertyValue");

        Options options = new Options();
        options.addOption("a", false, "prints all strings, not just interesting");
        options.addOption("i", false, "prints strings immediately, no deduplication");

        GnuParser clp = new GnuParser();

        CommandLine line;

        try {
            // On a parse error it prints usage and returns before any output file is created.
            line = clp.parse(options, args);
        } catch (ParseException e) {
            usage(options);
            return;
        }

        printAllStrings = line.hasOption("a");
        printImmediately = line.hasOption("i");

        List fileArgs = line.getArgList();
        // Exactly one positional argument, the archive, is required. Zero or several print usage
        // instead.
        if (fileArgs.size() != 1) {
            usage(options);
            return;
        }

        String fileArg = (String) fileArgs.get(0);
        // The output goes next to the input, so "data.fff" writes "data.fff.txt", replacing any
        // existing file.
        File output = new File(fileArg + ".txt");
        outputStream = new PrintWriter(
                new OutputStreamWriter(
                        new FileOutputStream(output),
                        DataUtils.Utf8Charset));

        processFile(fileArg, new ZenlaVioEventListener() {
            @Override public void eventsHappened(IEventBundle bundle) {
                inspect(bundle);
            }
        });

        // Without -i, nothing has been written yet, so the collected values are written here, key
        // by key.
        if( !printImmediately ) {
            System.out.println("Creating output file " + output.getName());
            for (Map.Entry<String,HashSet<String>> interestingValuesByType : stringsFound.entrySet()) {
                for (String value : interestingValuesByType.getValue()) {
                    print(interestingValuesByType.getKey(), value);
                }
            }
        }

        // Closing the writer also flushes it. Without this, buffered lines could be lost.
        Closer.close(outputStream);
        System.out.println("Done");
    }

    private void usage(Options options) {
        new HelpFormatter().printHelp("StringInspector [OPTION]... [file.fff]", options);
        return;
    }

    private boolean isInteresting(String keyName) {
        // Prefix match, so "LocalDNSName.2" is interesting even before stripDotN runs.
        if (interestingTypes.contains(keyName))
            return true;
        else if (keyName.startsWith("LocalDNSName"))
            return true;
        else
            return false;
    }

    private void inspect( IEventBundle bundle ) {
        for (IEventNode node : bundle.getEvents()) {
            inspect(node);
        }
    }

    private void inspect( IEventNode node ) {
        // A fresh consumer is made for each node, then the children are visited depth first, so
        // nesting depth sets the recursion depth.
        node.iterateData(new InterestingStringEventDataConsumer());
        for (IEventNode aKid : node.getKids()) {
            inspect(aKid);
        }
    }


    private void output(String key, String value) {
        // Cleanup happens before both paths, so duplicates are compared on the cleaned text.
        value = cleanupIllegalChars(value);
        if( printImmediately )
            print(key, value);
        else
            stringsFound.add(key, value);
    }

    private void print(String key, String value) {
        outputStream.println(key + "\t" + value);
    }

    public static String stripDotN(String keyName) {
        // Removes only a trailing dot and digits: "Name.12" becomes "Name", "A.1.2" becomes "A.1",
        // and "Name.x" is unchanged.
        return keyName.replaceAll("\\.\\d+$", "");
    }

    public static String cleanupIllegalChars(String input) {
        // bad chars: \r\n \n \t
        input = cleanup("\r\n", "CR+LF", input);
        // CR+LF must be handled before LF, or "\r\n" would become "\r" plus spaces and never be
        // reported as CR+LF. A lone "\r" is left as is.
        input = cleanup("\n", "LF   ", input);
        input = cleanup("\t", "Tab  ", input);
        return input;
    }

    private static String cleanup(String token, String name, String input) {
        if (input.contains(token)) {
            // replaceAll treats token as a regex, which works because these control characters
            // have no special meaning there. Each match becomes three spaces and is reported on
            // the console.
            input = input.replaceAll(token, "   ");
            System.out.println(name + " replaced in '" + input + "'");
        }
        return input;
    }

    public static void main(String[] args) throws Exception {
        new StringInspector().execute(args);
    }

    /**
     * Public and static, so any listener can receive the replayed bundles without a
     * StringInspector instance.
     */
    public static void processFile(String fileArg, ZenlaVioEventListener listener) throws Exception{
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(fileArg));
            // Closing an entry's reader must not close the zip, which holds the next entries.
            InputStream entryIn = new FilterInputStream(zip) { @Override public void close() {} };
            ZipEntry ze = null;

            while ((ze = zip.getNextEntry()) != null) {
                System.out.println("Processing " + ze.getName());
                // The .ndat reader reads the current entry straight from the archive through the
                // wrapper that ignores close.
                if (StorageConstants.isNDAT(ze.getName())) {
                    NewStorageReader reader = null;
                    try {
                        reader = new NewStorageReader(ze.getName(), entryIn, false);
                        // The starting graph is sent to the listener directly first. The listener
                        // is then registered so that replayAll delivers the rest of the events.
                        reader.replayStartingGraph(listener);
                        reader.addListener(listener);
                        reader.replayAll();
                    } finally {
                        Closer.close(reader);
                    }
                }
                // QdatReader takes a File, so the entry is first copied to a temporary file. The
                // suffix "qdat" is appended with no dot.
                if (StorageConstants.isQDAT(ze.getName())) {
                    File temp= File.createTempFile("tmp", "qdat");
                    FileOutputStream fos = new FileOutputStream(temp);
                    try {
                        // Reads from the zip stream itself, which stops at the end of the current
                        // entry.
                        IOUtils.copy(zip, fos);
                    }
                    finally {
                        Closer.close(fos);
                    }
                    QdatReader reader = null;
                    try {
                        reader = new QdatReader(temp);
                        reader.replayStartingGraph(listener);
                        reader.addListener(listener);
                        reader.replayAll();
                    }
                    finally {
                        Closer.close(reader);
                        // The temporary copy is deleted only after its reader has been closed.
                        temp.delete();
                    }
                } else if( BlackBoxConstants.isBB(ze.getName())) {
                    BlackBoxReader reader = null;
                    try {
                        reader = new BlackBoxReader(ze.getName(), entryIn);
                        // Each black-box entry gets its own random session UUID.
                        reader.setSessionUUID(UUID.randomUUID());
                        try {
                            IEventBundle bundle = null;
                            while ((bundle = reader.readNextEvent()) != null) {
                                listener.eventsHappened(bundle);
                            }
                        } catch (Exception e) {
                            // An error partway through stops only this entry. Bundles already
                            // delivered stay, and the loop moves on to the next entry.
                            System.out.println("Bailing on " + ze.getName() + " due to exception: " + e.getMessage());
                        }
                    } finally {
                        Closer.close(reader);
                    }
                }
            }
        }
        finally {
            // The archive is closed even when an entry's processing throws.
            Closer.close(zip);
        }
    }

}
