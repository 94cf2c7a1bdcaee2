/*
 * Runs a chosen launch script from the configured scripts directory for a model machine or
 * process, passing that element's details to the script as key=value lines on its standard input.
 * The constructor builds the command line once. launchScript then starts it on a worker pool,
 * writes the context, closes stdin and waits, and shows the script's last non-blank output line in
 * a dialog when the exit code is nonzero. Under Web Start, extractLaunchScript also copies a
 * sample script bundled in the jar and fetches every script linked from the codebase's directory
 * listing into the installed scripts directory.
 */
package com.zenlavio.factfinder.launch;

import com.zenlavio.data.PropertyMap;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.ModelElement;
import com.zenlavio.factfinder.model.Zone;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.AsyncWorkPool;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.BlueTimer;
import com.zenlavio.util.Closer;
import com.zenlavio.util.CommandParser;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.IPv4;
import com.zenlavio.util.WebStartUtils;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class LaunchInContext {
    private final static String      SAMPLE_SCRIPT            = "SampleLaunchScript.vbs";

    private final static String      DEFAULT_LAUNCH_SCRIPT_DIR = "scripts/launch/";

    /**
     * Taken from the configuration key when set, otherwise the installed path of the default
     * directory; resolved once when the class loads.
     */
    private final static String      scriptsDir               = Globals.getConfigString("zenlavio.factfinder.scripts.launch",
                                                                        DirUtils.translateToInstalledPath(DEFAULT_LAUNCH_SCRIPT_DIR));

    private String                   displayName;

    private final String             script;

    private boolean                  scriptOnly;

    private String                   extension;

    private List<String>             splitCommandLine;

    public LaunchInContext(String script) {
        this.script = script;
        // A string with no space is a bare script file name; anything else is a file followed by
        // arguments and is split as a whole.
        scriptOnly = !script.contains(" ");
        if (scriptOnly) {
            String fName = new File(scriptsDir + "/" + script).getName();
            // For "Launch.vbs" this gives displayName "Launch" and extension ".vbs"; for "run" it
            // gives "run" and an empty extension.
            displayName = fName.lastIndexOf('.') < 0 ? fName : fName.substring(0, fName.lastIndexOf('.'));
            extension = fName.lastIndexOf('.') < 0 ? "" : fName.substring(fName.lastIndexOf('.'));
            if (extension.equalsIgnoreCase(".vbs")) {
                // VBScript files run through cscript, with the full path quoted so that a space in
                // the directory survives the split.
                splitCommandLine = new CommandParser().split("cscript \"" + LaunchInContext.scriptsDir + "/" + script
                        + "\"");
            } else {
                splitCommandLine = new CommandParser().split(LaunchInContext.scriptsDir + "/" + script);
            }
        } else {
            displayName = script;
            splitCommandLine = new CommandParser().split(LaunchInContext.scriptsDir + "/" + script);
        }
    }

    public String getScriptDisplayName() {
        return displayName;
    }

    /**
     * Remembers only the latest line of output that is not blank, so trailing empty lines do not
     * hide the message shown on failure.
     */
    private static class LaunchInContextProcessData implements BlueProcessBuilder.ProcessData {
        private String lastLine;

        public void outputReceived(Process p, String line) {
            if (!line.trim().isEmpty()) {
                lastLine = line;
            }
        }
    }

    public void launchScript(final ModelElement machineOrProc, final Component parent) {
        AsyncWorkPool.execute(new Runnable() {
            public void run() {
                try {
                    LaunchInContextProcessData pData = new LaunchInContextProcessData();
                    Process p = BlueProcessBuilder.exec(splitCommandLine, true, pData).getProcess();
                    addInfoToProcess(machineOrProc, p);
                    // Closing stdin after the context has been written marks end of input, so a
                    // script that reads until EOF can go on.
                    p.getOutputStream().close();

                    try {
                        // On a nonzero exit the dialog shows lastLine, which is null if the script
                        // printed nothing but blank lines.
                        if (p.waitFor() != 0) {
                            JOptionPane.showMessageDialog(parent, pData.lastLine);
                        }
                    } catch (InterruptedException e) {
                        // Clears the interrupt flag and kills the script instead of waiting
                        // further.
                        Thread.interrupted();
                        p.destroy();
                    }

                } catch (IOException e) {
                    // Covers failures both in starting the process and in writing the context to
                    // it.
                    JOptionPane.showMessageDialog(parent, e.getMessage());
                    Globals.Log.error("Unable to run script " + script, e);
                }

            }
        });
    }

    /**
     * Any element that is not a Machine is cast straight to a model Process without a check.
     */
    private void addInfoToProcess(ModelElement me, Process p) throws UnsupportedEncodingException {
        if (me instanceof Machine) {
            addMachineInfo(p, (Machine) me);
        } else {
            addProcessInfo(p, (com.zenlavio.factfinder.model.Process) me);
        }
    }

    private static void addMachineInfo(Process p, Machine machine) throws UnsupportedEncodingException {

        // The writer is flushed but not closed; launchScript closes the underlying stream
        // afterwards.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8"));

        addCustomParams(writer);

        addMachineParams(machine, writer);

        // A blank line ends the block of context lines.
        writer.println();

        writer.flush();

    }

    private static void addProcessInfo(Process p, com.zenlavio.factfinder.model.Process process)
            throws UnsupportedEncodingException {

        PrintWriter writer = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), "UTF-8"));

        addCustomParams(writer);
        // Do we want machine properties for a process export?
        addMachineParams(process.getMachine(), writer);

        writer.println("ProcessName=" + process.getExecutableName());
        writer.println("ProcessDisplayName=" + process.getName());

        // A process pool has no single pid, so the Pid line is left out.
        if (!process.isProcessPool()) {
            writer.println("Pid=" + process.getOneRealPidString());
        }
        if (process.hasZoneId()) {
            // The key is the machine's zone type short name and the value the process's zone name.
            writer.println(process.getMachine().getZoneType().getShortName() + "="
                    + process.getProcessZoneNamePossiblyGlobal());
        }
        if (process.getProcessDescription() != null) {
            writer.println("ProcessDescription=" + process.getProcessDescription());
        }

        if (process.getProductName() != null) {
            writer.println("ProcessProductName=" + process.getProductName());
        }

        // Written even when the version is null, unlike the optional fields around it.
        writer.println("ProcessProductVersion=" + process.getProductVersion());

        if (process.getProcessInternalName() != null) {
            writer.println("ProcessInternalName=" + process.getProcessInternalName());
        }
        if (process.getProcessCompanyName() != null) {
            writer.println("ProcessCompanyName=" + process.getProcessCompanyName());
        }
        if (process.getProcessCommandLine() != null) {
            writer.println("CommandLine=" + BlueStringUtils.cleanUpForScripts(process.getProcessCommandLine()));
        }

        // A key with several values produces one line per value, with the key repeated.
        PropertyMap pMap = process.getPropertyMapMerged();

        for (String k : pMap.keySet()) {
            for (String v : pMap.getOrEmpty(k)) {
                writer.println(k + "=" + BlueStringUtils.cleanUpForScripts(v));
            }
        }

        writer.println();

        writer.flush();

    }

    /**
     * A property such as "zenlavio.factfinder.launch.Domain" becomes the line "Domain=<value>";
     * the prefix test ignores case, and the key is the text after the last dot.
     */
    private static void addCustomParams(PrintWriter writer) {
        for (Object k : Globals.getProperties().keySet()) {
            if (k instanceof String) {
                if (((String) k).toLowerCase().startsWith("zenlavio.factfinder.launch.")) {
                    String prop = (String) k;
                    writer.println(prop.substring(prop.lastIndexOf('.') + 1) + "="
                            + Globals.getConfigString(prop, null));
                }
            }
        }
    }

    /**
     * With zones, each IP key is "IPv4" for the global zone or "IPv4.<zone type>[<zone name>]"
     * otherwise, with ".Shared" appended when the model graph marks the IP as shared; without
     * zones, the machine's own IPv4 list is used.
     */
    private static void addMachineParams(final Machine m, final PrintWriter writer) {
        writer.println("MachineName=" + m.getName());

        if (m.getAllZones().size() > 0) {
            String zonePrefix = m.getZoneType().getShortName();
            for (Zone zone : m.getAllZones()) {
                for (IPv4 ip : zone.getIPs()) {
                    String prop = "IPv4";
                    if (zone.isGlobal()) {
                        // add prop unchanged
                    } else {
                        prop += "." + zonePrefix + "[" + zone.getZoneName() + "]";
                    }
                    if (m.getModelGraph().isSharedIp(ip)) {
                        prop = prop + ".Shared";
                    }
                    writer.println(prop + "=" + ip.toString());
                }
            }
        } else {
            for (IPv4 ip : m.getIPv4s()) {
                if (m.getModelGraph().isSharedIp(ip)) {
                    writer.println("IPv4.Shared=" + ip.toString());
                } else {
                    writer.println("IPv4=" + ip.toString());
                }
            }
        }
        for (String dnsName : m.getDNSNames()) {
            writer.println("DnsName=" + dnsName);
        }

        writer.println("OperatingSystem=" + m.getOperatingSystem().getFullName());

    }

    public static void extractLaunchScript() {
        // Does nothing outside Web Start; the download runs as a TimerTask handed to
        // BlueTimer.runOnceNow.
        if (WebStartUtils.isWebstart()) {
            BlueTimer.runOnceNow(new TimerTask() {
                @Override
                public void run() {
                    downloadLaunchScripts();
                }
            });
        }
    }

    private static void downloadLaunchScripts() {
        // The directory must exist before the sample or any downloaded script is written into it.
        DirUtils.ensureDirectory(new File(DirUtils.translateToInstalledPath(DEFAULT_LAUNCH_SCRIPT_DIR)));

        // Check for jar-bundled sample launch script and extract.
        InputStream urlIS = LaunchInContext.class.getResourceAsStream("/" + SAMPLE_SCRIPT);

        // When the jar has no bundled sample, extraction is skipped and only the codebase download
        // runs.
        if (urlIS != null) {
            Globals.Log.info("Extracting sample Launch in Context script from jar");
            try {
                final File destScriptFile = new File(DirUtils.translateToInstalledPath(DEFAULT_LAUNCH_SCRIPT_DIR
                        + SAMPLE_SCRIPT));
                IOUtils.copyToFileFromStream(urlIS, destScriptFile);
                destScriptFile.setExecutable(true);
            } catch (IOException ioe) {
                Globals.Log.warn("An error occurred while extracting the sample script: " + ioe, ioe);
            } finally {
                Closer.close(urlIS);
            }
        }

        // Checking codebase for custom launch scripts to download.
        Globals.Log.info("Downloading custom launch scripts...");
        String codeBase = WebStartUtils.getCodebase().toString();
        String scriptsBaseURL = codeBase + DEFAULT_LAUNCH_SCRIPT_DIR;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        Set<String> scriptsListed = null;
        try {
            is = new URL(scriptsBaseURL).openStream();
            baos = new ByteArrayOutputStream();
            // The whole listing is read into memory and then decoded with the platform default
            // charset.
            IOUtils.copy(is, baos); // use copy to get byte[] from IOStream
            String scriptsHTML = baos.toString();
            scriptsListed = parseDirectoryForFilenames(scriptsHTML);
        } catch (MalformedURLException mue) {
            Globals.Log.error("Invalid URL for launch script download: " + mue, mue);
        } catch (IOException ioe) {
            Globals.Log.error("An error occurred while processing the console launch scripts: " + ioe, ioe);
        } finally {
            Closer.close(is);
            Closer.close(baos);
        }

        // A null set means the listing could not be fetched or read; an empty set means it held no
        // script links.
        if (scriptsListed != null) {
            if (scriptsListed.isEmpty()) {
                Globals.Log.info("No scripts to download.");
            } else {
                for (String script : scriptsListed) {
                    downloadScript(scriptsBaseURL, script);
                }
                Globals.Log.info("Finish launch script transfers.");
            }
        } else {
            Globals.Log.warn("Could not retrieve the list of cutsom launch scripts.");
        }

    }

    private static Set<String> parseDirectoryForFilenames(String scriptsHTML) {
        Set<String> scripts = new HashSet<String>();
        // Splitting on opening or closing TD tags, in any case, puts each table cell in its own
        // token.
        String[] tdTokens = scriptsHTML.split("(?i)<[/]?TD>");
        // <tr><td><a href="LaunchW.vbs">LaunchW.vbs</a></td><td>res: full</td></tr>
        Pattern fnamePattern = Pattern.compile(".*<A HREF=\"(.*?)\">.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The greedy leading ".*" makes each token yield the href of its last link; for the cell
        // in the comment above this gives "LaunchW.vbs".
        for (String token : tdTokens) {
            Matcher matcher = fnamePattern.matcher(token);
            if (matcher.matches()) {
                String script = matcher.group(1);
                // Parent-directory links are dropped, and the HashSet removes duplicate names.
                if (!script.endsWith("/../")) {
                    scripts.add(script);
                }
            }
        }
        return scripts;
    }

    private static void downloadScript(String scriptsBaseURL, String scriptURLWithPath) {
        Globals.Log.info("Downloading script: " + scriptURLWithPath);

        // Only the text after the last slash is used for both the URL and the local file, so a
        // link "sub/X.vbs" fetches base + "X.vbs".
        String scriptFName = scriptURLWithPath.substring(scriptURLWithPath.lastIndexOf('/') + 1);
        String scriptURL = scriptsBaseURL + scriptFName;

        final File scriptFile = new File(DirUtils.translateToInstalledPath(DEFAULT_LAUNCH_SCRIPT_DIR + scriptFName));
        InputStream is = null;
        try {
            if (!scriptFile.exists()) {
                scriptFile.createNewFile();
            }

            // open the stream from the URL
            is = new URL(scriptURL).openStream();
            // copy from inputstream to file
            IOUtils.copyToFileFromStream(is, scriptFile);

        } catch (IOException ex) {
            // A failure is logged and not rethrown, so the caller's loop goes on to the next
            // script.
            Globals.Log.error("An error occurred processing lauch script, " + scriptFName + ": " + ex, ex);
        } finally {
            Closer.close(is);
        }

    }

}
