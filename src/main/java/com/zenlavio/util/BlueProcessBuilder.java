package com.zenlavio.util;

import com.zenlavio.ms.server.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility methods for launching external processes
 */
public class BlueProcessBuilder {
    /**
     * Relative to the working directory of this JVM.
     */
    public static final File LogsDir = new File("logs");
    public static final String ProcLogFilePrefix = "proc-";
    public static final String ProcLogFileSuffix = ".log";
    public static final String ExecHeapMaxKey = "zenlavio.factfinder.ms.exec.heapSize";
    public static final String ExecHeapInitKey = "zenlavio.factfinder.ms.exec.heapInitialSize";
    public static final int ProcessInputStreamThreadPriority = 5;

    /**
     * Numbers launched processes from 1 within this JVM. The number appears in thread names, log
     * file names and log lines.
     */
    private static final AtomicInteger processNum = new AtomicInteger();
    /**
     * Holds only processes started by execJavaAndWait, and only while they are being waited on.
     */
    private static final Set<BlueProcess> ActiveJavaProcesses = Collections.synchronizedSet(new HashSet<BlueProcess>());
    private static final long maxHeapMB;
    private static final Long initHeapMB;
    private static final int numProcessLogsToKeep;

    /**
     * Drains the child's merged output. A child whose output pipe is not read can block once the
     * pipe fills.
     */
    private static class ProcessInputStreamThread extends Thread {
        private final BufferedReader bufferedReader;
        private final boolean logAtInfo;
        private final PrintWriter fileOut;
        private final ProcessData processData;
        private final Process process;

        public ProcessInputStreamThread(Process process, InputStream reader, String name, boolean logAtInfo, boolean logToFile, int pnum, String cmdLine, ProcessData processData) {
            super(name);
            this.process = process;
            this.logAtInfo = logAtInfo;
            this.processData = processData;
            setPriority(ProcessInputStreamThreadPriority);
            bufferedReader = new BufferedReader(new InputStreamReader(reader));
            if (logToFile) {
                PrintWriter pw = null;
                try {
                    // Autoflush sends each line to the file as it arrives. If creation fails,
                    // fileOut stays null and the output is still read and forwarded.
                    pw = new PrintWriter(new FileWriter(chooseLogFile(pnum)), true);
                    pw.println("Launch process " + pnum + ": " + cmdLine);
                } catch (IOException e) {
                    Globals.Log.error("Can't create log file for process " + pnum + ": " + e, e);
                }
                fileOut = pw;
            } else {
                fileOut = null;
            }
        }

        /**
         * Prunes the oldest proc-*.log files down to numProcessLogsToKeep. With the new file
         * added, at most numProcessLogsToKeep + 1 remain.
         */
        private static File chooseLogFile(int pnum) {
            long now = System.currentTimeMillis();
            File[] files = DirUtils.fileList(LogsDir.listFiles(new FileFilter() {

                public boolean accept(final File f) {
                    return f.getName().startsWith(ProcLogFilePrefix) && f.getName().endsWith(ProcLogFileSuffix);
                }
            }));
            Arrays.sort(files, new Comparator<File>() {
                public int compare(final File f1, final File f2) {
                    return new Long(f1.lastModified()).compareTo(new Long(f2.lastModified()));
                }
            });
            // E.g. to keep 20 logs when 25 exist, the 5 oldest by modification time are deleted.
            for (int i = 0; i < files.length - numProcessLogsToKeep; ++i) {
                DirUtils.thoroughlyDelete(files[i]);
            }
            // E.g. process 7 gives proc-7-<current millis>.log.
            return new File(LogsDir, ProcLogFilePrefix + pnum + "-" + now + ProcLogFileSuffix);
        }

        @Override
        public void run() {
            String line;
            try {
                // Ends when the child closes its output, normally at exit.
                while ((line = bufferedReader.readLine()) != null) {
                    if (logAtInfo) {
                        Globals.Log.info(line);
                    }
                    if (fileOut != null) {
                        fileOut.println(line);
                    }
                    if (processData != null) {
                        processData.outputReceived(process, line);
                    }
                }
            } catch (IOException e) {
                Globals.Log.error(e, e);
            } finally {
                // The reader and the file are closed however the loop ends.
                Closer.close(bufferedReader);
                Closer.close(fileOut);
            }
        }
    }

    /**
     * Callback interface
     */
    public interface ProcessData {
        public void outputReceived(Process process, String line);
    }

    /**
     * Launches the given command line with its error stream merged into its output,
     * mirroring the output to the application log.
     *
     * @param cmdline containing the program and its arguments
     *
     * @return the new BlueProcess
     * @throws IOException if an I/O error occurs
     */

    public static BlueProcess exec(List<String> cmdline) throws IOException {
        return exec(cmdline, true, false, null);
    }

    /**
     * Same as exec(cmdline) with option to not mirror to log
     *
     * @param cmdline       the command line to run
     * @param mirrorToLog   if true, the log output will be mirrored to the application log
     * @param processData   if not null, each line of output from the process will be delivered to this callback handler
     *
     * @return the new BlueProcess
     * @throws IOException if an I/O error occurs
     */
    public static BlueProcess exec(List<String> cmdline, boolean mirrorToLog, ProcessData processData) throws IOException {
        return exec(cmdline, mirrorToLog, false, processData);
    }

    /**
     * Same as above methods with option to log to a file
     *
     * @param cmdline     the command line to run
     * @param mirrorToLog if true, the log output will be mirrored to the application log
     * @param logToFile   if true, the log output will be mirrored to a log file in the logs directory
     * @param processData if not null, each line of output from the process will be delivered to this callback handler
     *
     * @return the new BlueProcess
     * @throws IOException if an I/O error occurs
     */
    public static BlueProcess exec(List<String> cmdline, boolean mirrorToLog, boolean logToFile, ProcessData processData) throws IOException {
        final ProcessBuilder processBuilder = new ProcessBuilder(cmdline);
        // Merges stderr into stdout so that one reader thread drains both.
        processBuilder.redirectErrorStream(true);

        int pnum = processNum.incrementAndGet();
        final String cmdLine = CollectionUtils.toSimpleDelimitedList(cmdline, " ");
        // E.g. "3 " plus the first 25 characters of the command line, followed by "..." when the
        // command line is longer.
        String name = pnum + " " + BlueStringUtils.elide(cmdLine, 25);
        Globals.Log.info("Starting process " + pnum + ": " + cmdLine);

        // If start() throws, no reader thread exists, but pnum has already been used up.
        Process proc = processBuilder.start();
        ProcessInputStreamThread pist = new ProcessInputStreamThread(proc, proc.getInputStream(), name, mirrorToLog, logToFile, pnum, cmdLine, processData);
        pist.start();
        return new BlueProcess(proc, pnum, cmdLine);
    }

    /**
     * Same as exec, but does waitFor for the process to complete.
     *
     * @param cls main class to start JVM with
     * @param cmdline the command line arguments
     *
     * @throws IOException if execute fails, or if the execution they return in a non-zero return code
     */
    public static void execJavaAndWait(Class cls, List<String> cmdline) throws IOException {
        execJavaAndWait(cls, cmdline, null);
    }

    /**
     * Same as exec, but does waitFor for the process to complete.
     *
     * @param mainClass   main class to start JVM with
     * @param cmdline     the command line arguments
     * @param processData if not null, each line of output from the process will be delivered to this callback handler
     *
     * @throws IOException if execute fails, or if the execution they return in a non-zero return code
     */
    public static void execJavaAndWait(final Class mainClass, final List<String> cmdline, final ProcessData processData) throws IOException {
        final long start = System.currentTimeMillis();
        final BlueProcess blueProcess;
        try {
            blueProcess = execJava(mainClass.getName().replace('/', '.'), cmdline, processData);
            // Registered only after the launch succeeds, so failed launches never appear in
            // getLaunchedJavaProcesses.
            ActiveJavaProcesses.add(blueProcess);
        } catch (Exception e) {
            // Any launch failure, checked or not, is reported as an IOException naming the main
            // class.
            throw new IOException("Can't execute " + mainClass.toString() + ": " + e, e);
        }
        String name = "Process " + blueProcess.getId() + " " + mainClass.getSimpleName();
        try {
            final Process proc = blueProcess.getProcess();
            // Blocks the calling thread until the child exits.
            int retval = proc.waitFor();
            // Removed both on exit and on interruption, so the set tracks only processes still
            // being waited on.
            ActiveJavaProcesses.remove(blueProcess);
            long elapsed = System.currentTimeMillis() - start;
            Globals.Log.info("Running " + name + " took " + elapsed + " ms with exit code " + retval);
            if (retval != 0) {
                throw new IOException(name + " returned non-zero exit code " + retval);
            }
        } catch (InterruptedException e) {
            ActiveJavaProcesses.remove(blueProcess);
            // An interrupted wait leaves the child running; it is only dropped from tracking.
            throw new IOException(name + " waitFor interrupted?", e);
        }
    }

    private static BlueProcess execJava(String cls, List<String> cmdline, ProcessData processData) throws IOException {
        final ArrayList<String> cmdLineList = new ArrayList<String>();
        // Uses the same java binary, and below the same classpath, as the running JVM.
        cmdLineList.add(System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java");
        // -server is passed only when the current VM name contains "server".
        if (System.getProperty("java.vm.name").toLowerCase().contains("server")) {
            cmdLineList.add("-server");
        }
        if (initHeapMB != null) {
            cmdLineList.add("-Xms" + initHeapMB + "m");
        }
        // E.g. the default of 1024 gives -Xmx1024m. -Xms is added only when a valid initial size
        // was configured.
        cmdLineList.add("-Xmx" + maxHeapMB + "m");
        cmdLineList.add("-Djava.awt.headless=true");

        cmdLineList.add("-cp");
        cmdLineList.add(System.getProperty("java.class.path"));
        cmdLineList.add(cls);
        cmdLineList.addAll(cmdline);

        // Child output goes to a proc log file except in test mode, and is not mirrored to the
        // application log.
        BlueProcess proc = exec(cmdLineList, false, !Globals.isTestMode(), processData);
        // E.g. "a.b.Main" gives "Main". A name without a dot is kept whole.
        proc.setMainClassShortName(cls.substring(cls.lastIndexOf('.') + 1));
        return proc;
    }

    public static List<LaunchedProcessDescription> getLaunchedJavaProcesses() {
        final List<LaunchedProcessDescription> result = new ArrayList<LaunchedProcessDescription>();
        // The snapshot is taken under the set's lock, so the loop needs no synchronization.
        final BlueProcess[] blueProcesses = ActiveJavaProcesses.toArray(new BlueProcess[0]);
        for (BlueProcess blueProcess : blueProcesses) {
            result.add(blueProcess.toDescription());
        }
        return result;
    }

    public static void killLaunchedJavaProcess(UUID procToKill) {
        final BlueProcess[] blueProcesses = ActiveJavaProcesses.toArray(new BlueProcess[0]);
        for (BlueProcess bp : blueProcesses) {
            if (bp.getUUID().equals(procToKill)) {
                // Keeps scanning after a match. The entry leaves the set only when its waiting
                // thread returns.
                bp.kill();
                Globals.Log.info("Killed process " + procToKill);
            }
        }
    }

    static {
        // An empty initial size means no -Xms flag is passed.
        final String tempInitSize = Globals.getConfigString(ExecHeapInitKey, "");
        final String tempMaxSize = Globals.getConfigString(ExecHeapMaxKey, "1024m");
        Long tempMax = NumberUtils.heapSizeAsMiB(tempMaxSize);
        // A null result marks an unparsable value, and the max then falls back to 1024 MiB.
        if (tempMax == null) {
            Globals.Log.error("Invalid configuration value for '" + ExecHeapMaxKey + "': " + tempMaxSize + ". The value must be a positive integer. Using default: " + 1024 + "m.");
            tempMax = 1024L;
        }
        maxHeapMB = tempMax;

        Long tempInit = null;
        if (tempInitSize.isEmpty() == false) {
            tempInit = NumberUtils.heapSizeAsMiB(tempInitSize);
            if (tempInit != null) {
                // Dropped rather than passed, since the JVM refuses to start with -Xms above -Xmx.
                if (tempInit > maxHeapMB) {
                    Globals.Log.warn("The value for '" + ExecHeapInitKey + "' (" + tempInitSize + ") is greater that the value for '" + ExecHeapMaxKey + "' (" + tempMaxSize + ") and will be ignored.");
                    tempInit = null;
                }
            } else {
                Globals.Log.error("Invalid configuration value for '" + ExecHeapInitKey + "': " + tempInitSize + ". The value must be a positive integer. ");
            }
        }
        initHeapMB = tempInit;

        // At least 1, so a configured 0 or negative count still keeps one old log.
        numProcessLogsToKeep = Math.max(Globals.getConfigInt("zenlavio.process.log.count", 20), 1);
    }
}
