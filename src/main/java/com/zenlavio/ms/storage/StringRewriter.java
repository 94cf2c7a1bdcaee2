/*
 * Rewrites string and IPv4 values inside an archive of recorded event data, using a substitution
 * table read from a tab-separated text file, and writes the result to out.fff in the working
 * directory. execute loads the table into map, then walks the input zip entry by entry. Each ndat,
 * qdat and black-box entry is decoded, every event bundle is passed through rewrite, and the
 * re-encoded data is copied into an output entry. Index entries and version.txt are copied
 * unchanged. rewrite deep-copies each event tree through StringRewritingEventDataConsumer, which
 * consults map and increments the two replacement counters reported at the end.
 */
package com.zenlavio.ms.storage;

import com.zenlavio.data.EventBundle;
import com.zenlavio.data.EventDataConsumer;
import com.zenlavio.data.EventNode;
import com.zenlavio.data.IEventBundle;
import com.zenlavio.data.IEventNode;
import com.zenlavio.ms.blackbox.BlackBoxConstants;
import com.zenlavio.ms.blackbox.BlackBoxReader;
import com.zenlavio.ms.blackbox.BlackBoxWriter;
import com.zenlavio.ms.server.ZenlaVioEventListener;
import com.zenlavio.ms.server.ZenlaVioEventSource;
import com.zenlavio.ms.storage.query.QdatConverter;
import com.zenlavio.ms.storage.query.QdatReader;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.Closer;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.SneakyThrow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class StringRewriter {

    /**
     * Receives each typed value of one source event and adds it, possibly replaced, to newEvent.
     * String and string-array values are always candidates for replacement, while int and
     * int-array values are candidates only when their key contains "IPv4"; every other type is
     * copied as received. Lookups go to map under the field key after StringInspector.stripDotN,
     * so the first column of the map file must equal that stripped key.
     */
    private class StringRewritingEventDataConsumer implements EventDataConsumer {
        /**
         * The copy under construction; rewrite(IEventNode) adds the kids to it after iteration
         * finishes.
         */
        private final EventNode newEvent;

        public StringRewritingEventDataConsumer(EventNode newEvent) {
            this.newEvent = newEvent;
        }

        @Override
        public void blobData(String key, byte[] value) throws Exception {
            newEvent.addBlobData(key, value);
        }

        @Override
        public void booleanData(String key, boolean value) throws Exception {
            newEvent.addBooleanData(key, value);
        }

        @Override
        public void bytesData(String key, byte[] value) throws Exception {
            newEvent.addByteData(key, value);
        }

        @Override
        public void bytesArrayData(String key, byte[][] value) throws Exception {
            newEvent.addBytesArrayData(key, value);
        }

        @Override
        public void intArrayData(String key, int[] value) throws Exception {
            // Plain int arrays pass through untouched; the "IPv4" test uses contains directly, so
            // it is case-sensitive.
            if (!key.contains("IPv4")) {
                newEvent.addIntArrayData(key, value);
            } else {
                // Cloned so the source event's array is not modified in place; elements without a
                // replacement keep their original value.
                int[] newValue = value.clone();
                HashMap<String, String> fieldMap = map.get(StringInspector.stripDotN(key));
                if (fieldMap != null) {
                    for (int i = 0; i < value.length; i++) {
                        // The int is rendered as IPv4 text for the lookup without going through
                        // normalize, so it matches only if normalize left the map's address text
                        // unchanged; the replacement text must be something IPv4.get can parse
                        // back into an int.
                        String replacement = fieldMap.get(IPv4.get(value[i]).toString());
                        if (replacement != null) {
                            newValue[i] = IPv4.get(replacement).getInt();
                            // Counts per element, so an array with three replaced addresses adds
                            // three.
                            replacedInts++;
                        }
                    }
                }
                newEvent.addIntArrayData(key, newValue);
            }
        }

        @Override
        public void stringArrayData(String key, String[] value) throws Exception {
            // Cloned so the source array stays unchanged; each element is looked up on its own
            // against the same field map.
            String[] newValue = value.clone();
            HashMap<String, String> fieldMap = map.get(StringInspector.stripDotN(key));
            if (fieldMap != null) {
                for (int i = 0; i < value.length; i++) {
                    // Map keys and this value both pass through normalize, so matching ignores
                    // case: "ALICE" and "Alice" reach the same entry, while the replacement is
                    // stored exactly as written in the map file.
                    String replacement = fieldMap.get(normalize(value[i]));
                    if (replacement != null) {
                        newValue[i] = replacement;
                        replacedStrings++;
                    }
                }
            }
            newEvent.addStringArrayData(key, newValue);
        }

        @Override
        public void dateData(String key, long value) throws Exception {
            newEvent.addDateData(key, value);
        }

        @Override
        public void fixedPointData(String key, int value) throws Exception {
            newEvent.addFixedPointData(key, value);

        }

        @Override
        public void intData(String key, int value) throws Exception {
            int newValue = value;
            // Only IPv4-keyed ints are candidates; the value is rendered as address text for the
            // lookup and the replacement text is parsed back into an int.
            if (key.contains("IPv4")) {
                HashMap<String, String> fieldMap = map.get(StringInspector.stripDotN(key));
                if (fieldMap != null) {
                    String replacement = fieldMap.get(IPv4.get(value).toString());
                    if (replacement != null) {
                        newValue = IPv4.get(replacement).getInt();
                        replacedInts++;
                    }
                }
            }
            newEvent.addIntData(key, newValue);
        }

        @Override
        public void longData(String key, long value) throws Exception {
            newEvent.addLongData(key, value);
        }

        @Override
        public void stringData(String key, String value) throws Exception {
            String newValue = value;
            HashMap<String, String> fieldMap = map.get(StringInspector.stripDotN(key));
            if (fieldMap != null) {
                // Same case-insensitive match as stringArrayData; a field with no entry in map, or
                // a value with no replacement, is written unchanged.
                String replacement = fieldMap.get(normalize(value));
                if (replacement != null) {
                    newValue = replacement;
                    replacedStrings++;
                }
            }
            newEvent.addStringData(key, newValue);
        }
    }

    /**
     * Keyed by the map file's first column, then by its normalized second column, yielding the
     * third column as replacement. Filled by execute before any archive entry is processed and
     * only read afterwards.
     */
    private final HashMap<String, HashMap<String, String>> map = new HashMap<String, HashMap<String, String>>();

    /**
     * Running totals across all archive entries, printed once after the output zip is closed.
     */
    private int replacedStrings = 0;
    private int replacedInts = 0;

    /**
     * Expects exactly two positional arguments, the input archive and the map file; any other
     * count prints usage and returns before either file is opened.
     */
    public void execute(String[] args) throws Exception {
        // Define command line options
        Options options = new Options();

        // No options are defined, so parsing only separates out the positional arguments.
        GnuParser parser = new GnuParser();
        CommandLine cmd;
        try {
            // parse the command line arguments
            cmd = parser.parse( options, args );
        } catch (ParseException e1) {
            usage(options);
            return;
        }

        List<?> remainingArgs = cmd.getArgList();

        if (remainingArgs.size() != 2) {
            usage(options);
            return;
        }

        // read file and create map
        LineNumberReader in = new LineNumberReader(new FileReader((String)remainingArgs.get(1)));
        String s;
        int accepted = 0;
        int rejected = 0;
        // A line must split on tabs into exactly three parts (field key, original value,
        // replacement); any other count is rejected. A later line with the same first two columns
        // overwrites the earlier replacement.
        while ((s = in.readLine()) != null) {
            String[] parts = s.split("\t");
            if (parts.length == 3) {
                String eventType = parts[0];
                String key = normalize(parts[1]);
                String value = parts[2];
                // The first rule for a field key creates its inner map.
                if (!map.containsKey(eventType)) {
                    map.put(eventType, new HashMap<String, String>());
                }
                map.get(eventType).put(key, value);
                accepted++;
            } else {
                rejected++;
            }
        }
        Closer.close(in);

        System.out.println("Processed input map with " + accepted + " rules accepted and " + rejected + " rejected.");


        // open input file
        ZipInputStream inStream = new ZipInputStream(new FileInputStream((String)remainingArgs.get(0)));
        // Closing an entry's reader must not close the zip, which holds the next entries.
        InputStream entryIn = new FilterInputStream(inStream) { @Override public void close() {} };

        // open output file
        ZipOutputStream outStream = new ZipOutputStream(new FileOutputStream("out.fff"));

        ZipEntry entry;
        // Entries are handled in archive order. An entry matching none of the checks below is read
        // past and never written to out.fff.
        while ((entry = inStream.getNextEntry()) != null) {
            String entryName = entry.getName();
            System.out.print("Processing " + entryName + "... ");

            // is it a .ndat?
            if (StorageConstants.isNDAT(entryName)) {
                // add a file in the zip file
                outStream.putNextEntry(new ZipEntry(entryName
                        .replaceAll(".gz", "")));

                // Both start as null so the finally block closes only what was opened; writer is
                // reset to null after its explicit close so it is not closed a second time.
                NewStorageReader reader = null;
                NewStorageWriter writer = null;
                try {
                    // Reads through entryIn, whose close does nothing, so closing this reader
                    // leaves the zip stream able to move to the next entry.
                    reader = new NewStorageReader(entryName,
                            entryIn, false);

                    // The starting graph is rewritten and serialized before the writer is built,
                    // because the writer's constructor takes the serialized graph bytes.
                    final LinkedList<EventBundle> eventBundles = new LinkedList<EventBundle>();

                    reader.replayStartingGraph(new ZenlaVioEventListener() {
                        @Override
                        public void eventsHappened(IEventBundle events) {
                            eventBundles.addLast(rewrite(events));
                        }
                    });
                    // serializeGraph pulls bundles through addListener; this source replays the
                    // already-rewritten bundles, in their original order, to whatever listener it
                    // is given.
                    final byte[] rewrittenStartingGraph = NewStorageWriter
                            .serializeGraph(new ZenlaVioEventSource() {
                                @Override
                                public void addListener(
                                        ZenlaVioEventListener listener) {
                                    for (EventBundle bundle : eventBundles) {
                                        listener.eventsHappened(bundle);
                                    }
                                }
                            });

                    System.out.print(eventBundles.size()
                            + " serialized bundles... ");

                    // now write out the individual events
                    File tempFile = File.createTempFile("tmp", "ndat");
                    tempFile.deleteOnExit();
                    // The new file keeps the reader's continuity flag and file start time, so only
                    // event contents differ from the source.
                    writer = new NewStorageWriter(false, reader
                            .wasContinuousFromLast(), tempFile,
                            rewrittenStartingGraph, reader.getFileStartTime());

                    final NewStorageWriter finalWriter = writer;
                    // eventsHappened cannot declare IOException, so write failures are rethrown
                    // unchecked; they abort the entry, and the finally block still closes both
                    // streams.
                    reader.addListener(new ZenlaVioEventListener() {
                        @Override
                        public void eventsHappened(IEventBundle events) {
                            try {
                                finalWriter.eventsHappened(rewrite(events));
                            } catch (IOException e) {
                                SneakyThrow.sneakyThrow(e);
                            }
                        }
                    });
                    // Replays every stored event through the listener registered above; the
                    // listener must be added first or no events reach the writer.
                    reader.replayAll();

                    System.out.println(reader.getEventCount() + " events");

                    // Closed before the copy so everything it buffered is in the temp file.
                    Closer.close(writer);
                    writer = null;

                    // copy generated in file to outStream
                    Files.copy(tempFile.toPath(), outStream);
                } finally {
                    Closer.close(writer);
                    Closer.close(reader);
                }
            }

            // is it a .qdat?
            if (StorageConstants.isQDAT(entryName)) {
                // add a file in the zip file
                outStream.putNextEntry(new ZipEntry(entryName));

                // create temporary file for working with the qdat data
                File tmpFile = File.createTempFile("tmp", "qdat");
                // QdatReader takes a File, so the entry is first copied out of the zip into a temp
                // file; this copy reads inStream directly up to the end of the current entry.
                tmpFile.deleteOnExit();

                // write qdat file to disk
                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    IOUtils.copy(inStream, fos);
                } finally {
                    Closer.close(fos);
                }

                QdatReader reader = null;
                NewStorageWriter writer = null;

                try {
                    // Same sequence as for ndat entries, except the rewritten events are written
                    // in ndat form to a temp file and converted back to qdat afterwards.
                    reader = new QdatReader(tmpFile);

                    final LinkedList<EventBundle> eventBundles = new LinkedList<EventBundle>();

                    reader.replayStartingGraph(new ZenlaVioEventListener() {
                        @Override
                        public void eventsHappened(IEventBundle events) {
                            eventBundles.addLast(rewrite(events));
                        }
                    });
                    final byte[] rewrittenStartingGraph = NewStorageWriter
                            .serializeGraph(new ZenlaVioEventSource() {
                                @Override
                                public void addListener(
                                        ZenlaVioEventListener listener) {
                                    for (EventBundle bundle : eventBundles) {
                                        listener.eventsHappened(bundle);
                                    }
                                }
                            });

                    System.out.print(eventBundles.size()
                            + " serialized bundles... ");

                    // now write out the individual events
                    File ndatFile = File.createTempFile("tmp", ".ndat");
                    ndatFile.deleteOnExit();
                    writer = new NewStorageWriter(false, reader
                            .wasContinuousFromLast(), ndatFile,
                            rewrittenStartingGraph, reader.getFileStartTime());

                    final NewStorageWriter finalWriter = writer;
                    reader.addListener(new ZenlaVioEventListener() {
                        @Override
                        public void eventsHappened(IEventBundle events) {
                            try {
                                finalWriter.eventsHappened(rewrite(events));
                            } catch (IOException e) {
                                SneakyThrow.sneakyThrow(e);
                            }
                        }
                    });
                    reader.replayAll();

                    System.out.println(reader.getEventCount() + " events");

                    Closer.close(writer);
                    writer = null;

                    // and convert to qdat
                    BlueProcessBuilder.execJavaAndWait(QdatConverter.class, Arrays.asList(
                            ndatFile.getCanonicalPath(), "--delete"));

                    // The converter runs in a separate JVM and is waited for. Its output is taken
                    // from the ndat path with every "ndat" replaced by "qdat", e.g.
                    // /tmp/tmp123.ndat becomes /tmp/tmp123.qdat.
                    File qdatFile = new File(ndatFile.getCanonicalPath()
                            .replace("ndat", "qdat"));

                    // copy generated in file to outStream
                    qdatFile.deleteOnExit();
                    Files.copy(qdatFile.toPath(), outStream);
                } finally {
                    Closer.close(writer);
                    Closer.close(reader);
                }
            }

            // is it BB data?
            else if (BlackBoxConstants.isBB(entryName)) {
                // add a file in the zip file
                outStream.putNextEntry(new ZipEntry(entryName));

                // rewrite BB
                BlackBoxReader reader = null;
                try {
                    // The reader gets a fresh random session UUID and the writer another, so
                    // neither keeps the source entry's session identifier.
                    reader = new BlackBoxReader(entryName, entryIn);
                    reader.setSessionUUID(UUID.randomUUID());

                    // now write out the individual events
                    File tempFile = File.createTempFile("tmp", "bb");
                    tempFile.deleteOnExit();
                    BlackBoxWriter writer = new BlackBoxWriter(tempFile,
                            reader.getAgentReportedStartTime(), reader
                                    .wasContinuousFromLast(), UUID
                                    .randomUUID());

                    IEventBundle bundle;
                    // Black-box data has no separate starting graph here; bundles are read one at
                    // a time until readNextEvent returns null, each rewritten before being
                    // written.
                    while ((bundle = reader.readNextEvent()) != null) {
                        writer.eventsHappened(rewrite(bundle));
                    }

                    // Closed before the copy so the temp file is complete.
                    Closer.close(writer);

                    // copy generated in file to outStream
                    Files.copy(tempFile.toPath(), outStream);
                } finally {
                    Closer.close(reader);
                }
            }

            // is it BB index data?
            else if (BlackBoxConstants.isBBIndex(entryName) || entryName.equalsIgnoreCase("version.txt")) {
                // add a file in the zip file
                outStream.putNextEntry(new ZipEntry(entryName));

                // Copied byte for byte from the current entry, with no rewriting.
                IOUtils.copy(inStream, outStream);
            }
        }

        // Closing outStream finishes the zip, so out.fff is not a complete archive until this
        // runs.
        Closer.close(inStream);
        Closer.close(outStream);

        System.out.println("Replaced " + replacedInts + " integers and " + replacedStrings + " strings");
        System.out.println("Done");
    }

    private void usage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "StringRewriter [file.fff] [map.txt]", options);
    }

    /**
     * Builds a new bundle with the same source, local event time and event count, holding a
     * rewritten copy of each event in the same order.
     */
    private EventBundle rewrite(IEventBundle ebundle) {
        EventBundle newBundle = new EventBundle(ebundle.getSource(),
                ebundle.getLocalEventTime(), ebundle.getNumEvents());
        for (IEventNode event : ebundle.getEvents()) {
            newBundle.addEvent(rewrite(event));
        }
        return newBundle;
    }

    /**
     * Deep copy of one event: its own values pass through the consumer, which applies map, then
     * each kid is rewritten recursively in order, so replacements reach every depth of the tree.
     */
    private EventNode rewrite(IEventNode event) {
        EventNode newEvent = new EventNode();
        event.iterateData(new StringRewritingEventDataConsumer(newEvent));

        for (IEventNode kid : event.getKids()) {
            newEvent.addKid(rewrite(kid));
        }

        return newEvent;
    }

    /**
     * Lowercases, then applies StringInspector.cleanupIllegalChars; used on both map keys and
     * event values so they compare alike.
     */
    private String normalize(String key) {
        return StringInspector.cleanupIllegalChars(key.toLowerCase());
    }

    /**
     * Arguments are as for execute; any exception propagates and ends the run.
     */
    public static void main(String[] args) throws Exception {
        StringRewriter tool = new StringRewriter();
        tool.execute(args);
    }

}
