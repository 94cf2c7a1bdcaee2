/*
 * Command-line export of application structure: for a storage directory and a time range it
 * rebuilds the model and writes one gzip-compressed CSV row for each machine, process, bound port
 * and link of each active application. main sets up progress dots and loads globals, doMain checks
 * the arguments, the constructor confirms the range has data and opens the output,
 * setShowEntryPoints picks the optional last column, convert writes the header and then the rows,
 * and close ends the stream. The entry-point setting must be made before convert so header and
 * rows agree. Usage errors surface as UsageException and end the run with exit status 1.
 */
package com.zenlavio.ms.export;

import com.zenlavio.factfinder.model.BoundPort;
import com.zenlavio.factfinder.model.CompositeLink;
import com.zenlavio.factfinder.model.ContextName;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.ModelGraph;
import com.zenlavio.factfinder.model.ServerCreatedLink;
import com.zenlavio.factfinder.model.application.AppDiscoveryUtils;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.metric.raw.RawDataPointField;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.ms.alerts.metric.MetricSource;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.storage.query.QdatModelRecreator;
import com.zenlavio.ms.storage.query.TwoPassQueryParams;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CommandLineUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

public class AppCsvConverter extends ACsvConverter implements Closeable {
    /**
     * Wraps a GZIPOutputStream, so the file is complete only after close.
     */
    private final PrintWriter out;


    /**
     * Adds an isEntryPoint column to the header and to every row.
     */
    private boolean showEntryPointColumn;

    public AppCsvConverter(File storageDirectory, Date startTime, Date endTime, File outputFile) throws Exception {
        super(storageDirectory, new HistoricalTime(startTime.getTime(), endTime.getTime()));
        // The data check runs before the output stream is opened, so a range with no data leaves
        // no output file behind.
        if (!storageDirHasDataForRequest()) {
            System.out.println("There is no data in " + storageDirectory.getCanonicalPath() + " for the requested time range");
            throw new UsageException();
        }
        out = new PrintWriter(new GZIPOutputStream(new FileOutputStream(outputFile)));
        showEntryPointColumn = false;
    }

    public void setShowEntryPoints(boolean doEntryPoints) {
        this.showEntryPointColumn = doEntryPoints;
    }

    public void convert() throws Exception {
        // The query covers the whole model over the selection and also gets the NDAT file from
        // getCurrentHourFileOrNull, which may be null.
        QdatModelRecreator qmr = new QdatModelRecreator(new TwoPassQueryParams(storageDir, timeSelection,
                new SubmodelQuery.WholeModel(), null, null, null, getCurrentHourFileOrNull(), null));
        qmr.debug_runInProcess(true);
        try {
            ModelGraph mg = qmr.find(null);
            // The header is written only after the model has been rebuilt, so a failed find writes
            // no CSV lines.
            emitHeader();
            emitApps(mg);
        } finally {
            Closer.close(qmr);
        }
    }

    private void emitApps(ModelGraph mg) {
        // Discovered application policies are updated on the app model before its active
        // applications are read.
        mg.getAppModel().updateDiscoveredAppPolicies(AppDiscoveryUtils.discoverPoliciesIfAllowed(mg));
        for (Application app : mg.getAppModel().getActiveApplications()) {
            emitApp(app);
        }
    }

    private void emitApp(Application application) {
        // The application name is stripped and wrapped once and reused for every row of this
        // application.
        String appName = CsvConverter.stripAndWrap(application.getName());
        for (Machine m : application.getAppContents().getAllMachinesInApp()) {
            // The entry-point check runs only when the column is shown; otherwise false is passed
            // and never written.
            emit(appName, m, showEntryPointColumn && application.getAppContents().isEntryPoint(m));
        }

        for (com.zenlavio.factfinder.model.Process p : application.getAppContents().getAllProcessesInApp()) {
            emit(appName, p, showEntryPointColumn && application.getAppContents().isEntryPoint(p));
        }

        for (BoundPort bp : application.getAppContents().getAllBoundPortsInApp()) {
            // Bound ports and links take the two-argument emit, so their isEntryPoint field is
            // left empty.
            emit(appName, bp);
        }
        for (CompositeLink cl : application.getAppContents().getAllLinksInApp()) {
            // ServerCreatedLinks are left out of the export.
            if (cl instanceof ServerCreatedLink) {
                continue;
            }
            emit(appName, cl);
        }
    }

    private <T extends RawDataPointField> void emit(String appName, ModelElement element) {
        // A null flag leaves the entry-point field empty while keeping its comma.
        emit(appName, element, null);
    }

    private <T extends RawDataPointField> void emit(String appName, ModelElement element, Boolean isEntry) {
        StringBuilder output = new StringBuilder();

        String[] nameTuple = getNameTuple(element);
        // With 15 slots and three columns skipped, each row has 12 name fields, each followed by a
        // comma, matching the 12 header names before AppName when the three skipped indexes are
        // distinct.
        for (int i = 0; i < nameTuple.length; i++) {
            if (i == ContextName.Protocol.getCsvColumnIndex()
                    || i == ContextName.RequestPattern.getCsvColumnIndex()
                    || i == ContextName.Disk.getCsvColumnIndex()) {
                continue; // Protocol, request pattern and disk columns are not written.
            }
            output.append(nameTuple[i]).append(",");
        }

        output.append(appName);

        // With the column on, a process row ends in the app name followed by ",true" or ",false",
        // while a link row ends in the app name and a bare comma.
        if (showEntryPointColumn) {
            output.append(",");
            if (isEntry != null) {
                output.append(isEntry);
            }
        }
        out.println(output.toString());
    }

    private void emitHeader() {
        final Date now = new Date(System.currentTimeMillis());
        // The first line is a comment carrying the current local time and date in the default
        // locale's short formats.
        out.println("# CSV Generated by ZenlaVio FactFinder at "
                + SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(now) + " on "
                + SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(now));
        out.print("Type,Machine,Container,Process,ProcessGroup,IP,Port,Transport,ServerMachine,ServerContainer,ServerProcess,ServerProcessGroup,AppName");
        // Header and rows both test showEntryPointColumn, so it must not change once convert has
        // started.
        if (showEntryPointColumn) {
            out.print(",isEntryPoint");
        }
        out.println();
    }

    public static String[] getNameTuple(MetricSource metricSource) {
        // Every slot starts as an empty string, so columns with no name give empty fields rather
        // than null.
        String[] nameArray = new String[15];
        Arrays.fill(nameArray, "");

        for (Map.Entry<ContextName, String> entry : metricSource.getNameTuples().entrySet()) {
            final int index = entry.getKey().getCsvColumnIndex();
            // Context names with index -1 have no CSV column and are dropped.
            if (index != -1) {
                nameArray[index] = entry.getValue();
            }
        }

        for (int i = 0; i < nameArray.length; i++) {
            if (i == ContextName.Type.getCsvColumnIndex()
                    || i == ContextName.Ip.getCsvColumnIndex()
                    || i == ContextName.Port.getCsvColumnIndex()) {
                continue; // Type, IP and port are left unquoted.
            }
            // Empty slots are passed through stripAndWrap too.
            nameArray[i] = CsvConverter.stripAndWrap(nameArray[i]);
        }
        return nameArray;
    }

    @Override
    public void close() {
        Closer.close(out);
    }

    public static void usage() {
        System.out.println();
        System.out.println("Usage: ");
        System.out.println("AppStructureCSV <storage_dir> <start_time> <end_time> <out_file> [-entrypoints]");
        System.out.println("    The storage_dir should be the path to FactFinder's storage directory.");
        System.out.println("    The times should be in the form YYYY/MM/DD or YYYY/MM/DD-hh:mm");
        System.out.println("       (The :hh should be in the form 0-23)");
        System.out.println("    The directory for the output file must already be created.");
        System.out.println("    The optional -entrypoints flag will add a column designating App entry points.");
        System.out.println();
        // usage never returns normally, so each check in doMain that calls it stops there; this is
        // why later code can use startDate and endDate without further null checks.
        throw new UsageException();
    }

    public static void main(String[] original_args) {
        final long startTime = System.currentTimeMillis();
        try {
            // If the user hasn't set logging, turn it off and print "." every 3 seconds as progress.
            if (System.getProperty("enable.logging") == null) {
                System.setProperty("enable.logging", "false");
                // Dots print every 3 seconds after a 3-second delay, with a line break after each
                // 80 dots, which is every 240 seconds.
                new BlueTimer("CSV output").scheduleAtFixedRate(new TimerTask() {

                    int count = 0;

                    public void run() {
                        System.out.print(".");
                        ++count;
                        if (count == 80) {
                            count = 0;
                            System.out.println();
                        }
                    }
                }, 3000, 3000);
            }
            // Rules, property-map keys and the app list are loaded before any argument is checked.
            Globals.loadRulesAndPropertyMapKeysAndAppList(false);
            doMain(original_args);
        } catch (Exception e) {
            // Usage problems have already printed their message, so only other failures get a
            // stack trace; both kinds exit with status 1.
            if (!(e instanceof UsageException)) {
                System.err.println();
                System.err.println("Error converting csv: " + e);
                e.printStackTrace();
            }
            System.exit(1);
        }
        System.out.println();
        // Elapsed time is in whole seconds by integer division: 59,999 ms reports 59.
        System.out.println("CSV generation complete in " + ((System.currentTimeMillis() - startTime) / 1000L)
                + " seconds");
        // Exiting explicitly stops the JVM even while the progress timer is still scheduled.
        System.exit(0);
    }

    public static void doMain(String[] original_args) throws Exception {
        String[] args = original_args;
        // Four or five arguments: storage directory, start, end, output file and an optional
        // -entrypoints flag.
        if (args.length < 4 || args.length > 5) {
            usage();
        }

        File storageDirectory = new File(args[0]);
        if (!storageDirectory.isDirectory()) {
            System.out.println(storageDirectory.getCanonicalPath() + " is not a directory.");
            usage();
        }
        if (!storageDirectory.canRead()) {
            System.out.println("Do not have permission to read " + storageDirectory.getCanonicalPath() + ".");
            usage();
        }
        Date startDate = CommandLineUtils.parseStartDate(args[1]);
        if (startDate == null) {
            usage();
        }
        Date endDate = CommandLineUtils.parseEndDate(args[2]);
        if (endDate == null) {
            usage();
        }
        // Equal start and end times are rejected as well.
        if (endDate.getTime() <= startDate.getTime()) {
            System.out.println("Cannot specify an end date before the start date.");
            usage();
        }
        String outputFileString = args[3];
        // The check ignores case, so "out.CSV.GZ" is kept while "out.csv" becomes
        // "out.csv.csv.gz".
        if (!outputFileString.toLowerCase().endsWith(".csv.gz")) {
            System.out.println("Appending \".csv.gz\" to requested output file name \"" + outputFileString + "\"");
            outputFileString = outputFileString + ".csv.gz";
        }
        File outputFile = new File(outputFileString);
        // The parent is taken from the canonical file, so a bare name such as "out.csv.gz"
        // resolves to the working directory.
        File outputFilesDir = outputFile.getCanonicalFile().getParentFile();
        if (!outputFilesDir.isDirectory()) {
            System.out.println(outputFilesDir.getCanonicalPath() + " is not a directory or does not exist.");
            usage();
        }
        if (!outputFilesDir.canWrite()) {
            System.out.println("Do not have permission to write " + outputFile.getCanonicalPath() + ".");
            usage();
        }
        // An existing file is never overwritten.
        if (outputFile.exists()) {
            System.out.println("File " + outputFile.getCanonicalPath() + " already exists, not overwriting.");
            usage();
        }
        boolean showEntryPoint = false;
        if (args.length == 5) {
            // The flag matches in any case; any other fifth argument is a usage error.
            if(args[4].equalsIgnoreCase("-entrypoints")) {
                showEntryPoint = true;
            } else {
                System.out.println("Invalid parameter: " + args[4]);
                usage();
            }
        }

        System.out.println("Recording App contents in " + storageDirectory + " from " + args[1] + " to " + args[2]
                + ", writing to " + outputFile);
        AppCsvConverter converter = new AppCsvConverter(storageDirectory, startDate, endDate, outputFile);
        converter.setShowEntryPoints(showEntryPoint);
        try {
            converter.convert();
        } finally {
            // The converter is closed even when convert fails, so its output stream is closed.
            Closer.close(converter);
        }
    }
}
