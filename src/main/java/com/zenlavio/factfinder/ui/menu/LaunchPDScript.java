/*
 * Collects a support data package and either saves it locally or also uploads it over FTPS. go()
 * asks the user what to do through an option dialog, then gatherPD() builds the command for the
 * local collection script and starts a background worker thread. The worker fills a fresh temp
 * directory in stages: summary data streamed from the management server over RMI, then the local
 * script's output. It zips that directory into the installed "support" folder and, when not saving
 * only to disk, uploads the zip. A PDProgressDialog is shared between the Swing thread and the
 * worker: its Cancel button interrupts the worker and cancels the RMI progress, and the worker
 * disposes it on every exit path.
 */
package com.zenlavio.factfinder.ui.menu;

import com.zenlavio.factfinder.ui.console.ClientProgress;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.rmi.RFile;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueProcessBuilder;
import com.zenlavio.util.Closer;
import com.zenlavio.util.DeleteableFile;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.IOUtils;
import com.zenlavio.util.OSUtils;
import com.zenlavio.util.SneakyThrow;
import com.zenlavio.util.WebStartUtils;
import com.zenlavio.util.Zipper;
import com.zenlavio.util.io.UserCancelledException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class LaunchPDScript {
    private final Window owningWindow;
    /**
     * Replaced on each gatherPD() call and shared with the worker thread, which disposes it when
     * it finishes, fails or is cancelled.
     */
    private PDProgressDialog progressDialog;

    /**
     * A new directory is made for each gatherPD() call by setUpTempDir(). Every file in it ends up
     * in the zip.
     */
    private DeleteableFile tempDir;
    private String pdScriptName;

    public LaunchPDScript(Window owningWindow) {
        this.owningWindow = owningWindow;
        // A path relative to the installation, with the OS separator. It is resolved through
        // DirUtils.translateToInstalledPath when running under Web Start, and also in the failure
        // message.
        pdScriptName = OSUtils.isWindows() ? "scripts\\CollectZenlavioData.vbs"
                : "scripts/collect-zenlavio-data.sh";
        // Runs on every construction, so under Web Start the scripts on disk are rewritten from
        // the jar before any gather.
        extractPDScript();
    }

    /**
     * Does nothing unless running under Web Start. It copies the collection script from the
     * classpath root into the installed "scripts" directory and marks it executable. On Windows it
     * also copies 7za.exe and StartupEnvLogger.vbs beside it.
     */
    public static void extractPDScript() {
        String scriptName = OSUtils.isWindows() ? "CollectZenlavioData.vbs" : "collect-zenlavio-data.sh";

        if (WebStartUtils.isWebstart()) {
            File scriptDir = new File(DirUtils.translateToInstalledPath("scripts"));
            DirUtils.ensureDirectory(scriptDir);
            InputStream resourceAsStream = LaunchPDScript.class.getResourceAsStream("/" + scriptName);
            // If the main script is not on the classpath, no file is extracted at all, including
            // the Windows helpers.
            if (resourceAsStream != null) {
                Globals.Log.info("Extracting PD script from jar");

                try {
                    File pdScriptFile = new File(DirUtils.translateToInstalledPath("scripts/" + scriptName));
                    IOUtils.copyToFileFromStream(resourceAsStream, pdScriptFile);
                    pdScriptFile.setExecutable(true);

                    if (OSUtils.isWindows()) {
                        resourceAsStream = LaunchPDScript.class.getResourceAsStream("/7za.exe");
                        File exeFile = new File(DirUtils.translateToInstalledPath("scripts\\7za.exe"));
                        IOUtils.copyToFileFromStream(resourceAsStream, exeFile);
                        exeFile.setExecutable(true);

                        resourceAsStream = LaunchPDScript.class.getResourceAsStream("/StartupEnvLogger.vbs");
                        File startupEnvLogger = new File(DirUtils.translateToInstalledPath("scripts\\StartupEnvLogger.vbs"));
                        IOUtils.copyToFileFromStream(resourceAsStream, startupEnvLogger);
                        startupEnvLogger.setExecutable(true);

                    }
                } catch (IOException e) {
                    // Extraction failures are only logged. The later script run then fails and
                    // shows the manual-run message instead.
                    Globals.Log.error("Unable to extract PD script from jar: " + e, e);
                }
            }
        }
    }

    /**
     * Shows the first dialog with two linked check boxes and starts gathering only for "Save Data
     * to Disk" (index 1) or "Save + Send" (index 2). Cancel (0) or closing the dialog (-1) does
     * nothing.
     */
    public void go() {
        final JCheckBox alsoSendMachineSummariesBox = new JCheckBox();
        final JCheckBox alsoSendConsoleSummariesBox = new JCheckBox(
                "Also gather summary data from Collectors", true);
        alsoSendMachineSummariesBox.setSelected(true);

        // The action's name becomes the box's label. Unticking this box greys out the second box,
        // whose value is then still passed through unchanged.
        alsoSendMachineSummariesBox.setAction(new SwingRmiAction(
                "Also gather data from the Management Server") {
            @Override
            public void actionPerformed(ActionEvent e) {
                alsoSendConsoleSummariesBox.setEnabled(alsoSendMachineSummariesBox.isSelected());
            }

            // Keeps the second box in step when the action itself is enabled or disabled: it is
            // enabled only if the action is enabled and the first box is ticked.
            @Override
            public void setEnabled(boolean newValue) {
                super.setEnabled(newValue);
                alsoSendConsoleSummariesBox.setEnabled(newValue && alsoSendMachineSummariesBox.isSelected());
            }
        });

        int status = showFirstDialog(alsoSendMachineSummariesBox, alsoSendConsoleSummariesBox);
        if (status == 1 || status == 2) {
            // The second box, labelled for Collectors, feeds the collector-summaries argument. The
            // three-argument gatherPD always adds the console summaries.
            gatherPD(status == 1, alsoSendMachineSummariesBox.isSelected(),
                    alsoSendConsoleSummariesBox.isSelected());
        }
    }

    /**
     * Variant without check boxes: only the message and the three buttons are shown.
     */
    public int showFirstDialog() {
        return showFirstDialog(null, null);
    }

    /**
     * Either box may be null. The check box panel is added only if at least one is given. "Save +
     * Send to ZenlaVio" is the default button.
     */
    public int showFirstDialog(JCheckBox alsoSendMachineSummariesBox, JCheckBox alsoSendConsoleSummariesBox) {
        // The array order defines the returned index: 0 Cancel, 1 save to disk, 2 save and send.
        Object[] options = { "Cancel", "Save Data to Disk", "Save + Send to ZenlaVio" };

        JPanel panel = new JPanel(new BorderLayout());

        panel.add(new JLabel("<html><h2>Export Support Data Package</h2>" +
                "<p>This process will gather data from FactFinder, then compile the results into a .zip file " +
                "and send them to ZenlaVio via secured FTP.<br/><br/>" +
                "Please contact us at <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a> " +
                "with information on any problems you have encountered with FactFinder.<br/><br/>"),
                BorderLayout.CENTER);

        if (alsoSendMachineSummariesBox != null || alsoSendConsoleSummariesBox != null) {
            JPanel checkBoxPanel = new JPanel(new BorderLayout());
            if (alsoSendMachineSummariesBox != null) {
                checkBoxPanel.add(alsoSendMachineSummariesBox, BorderLayout.NORTH);
            }
            if (alsoSendConsoleSummariesBox != null) {
                checkBoxPanel.add(alsoSendConsoleSummariesBox, BorderLayout.SOUTH);
            }
            panel.add(checkBoxPanel, BorderLayout.SOUTH);
        }

        // Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION (-1) if the dialog
        // is closed without a choice.
        return JOptionPane.showOptionDialog(
                owningWindow,
                panel,
                "Export Support Data Package",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[2]);
    }

    /**
     * Always includes the local console data and passes no agent ID filter (null).
     */
    public void gatherPD(final boolean forDisk, final boolean alsoGatherMachineSummaries,
            final boolean alsoGatherCollectorSummaries) {
        gatherPD(forDisk, true, alsoGatherMachineSummaries, alsoGatherCollectorSummaries, null);
    }

    /**
     * Returns as soon as the worker thread is started; every result or error is shown later from
     * that thread. A null agent ID set is passed to the server unchanged.
     */
    public void gatherPD(final boolean forDisk, final boolean alsoGatherConsoleSummaries,
            final boolean alsoGatherMachineSummaries, final boolean alsoGatherCollectorSummaries,
            final Set<UUID> alsoGatherAgentSummariesForTheSelectedIdsOnly) {
        // Must come before the command list is built, because the script's output path is inside
        // tempDir.
        setUpTempDir();

        progressDialog = new PDProgressDialog((forDisk ? "Saving" : "Exporting") + " Support Data Package");
        progressDialog.packAndShow(owningWindow);

        // The zip name is the licensee plus the current time in the default SimpleDateFormat
        // pattern. Both parts go through safeFileNamePart so the result can be used as a file
        // name. The same name is requested on the FTPS server.
        String destFilename = DirUtils.safeFileNamePart(ConsoleMain.getServerLicense().licensee) + "_"
                + DirUtils.safeFileNamePart(new SimpleDateFormat().format(new Date())) + ".zip";
        File supportDir = new File(DirUtils.translateToInstalledPath("support"));
        DirUtils.ensureDirectory(supportDir);
        final File destFile = new File(supportDir, destFilename);

        final List<String> consoleCommandList = new ArrayList<String>();

        // On Windows the VBScript runs under cscript with output to Console_PD.zip. On Unix the
        // shell script runs with output to Console_PD.tar.bz2. Outside Web Start, the Windows
        // script path is relative to the working directory, while the Unix path is fixed.
        if (alsoGatherConsoleSummaries) {
            if (OSUtils.isWindows()) {
                consoleCommandList.add("cscript");
                if (WebStartUtils.isWebstart()) {
                    consoleCommandList.add(DirUtils.translateToInstalledPath(pdScriptName));
                } else {
                    consoleCommandList.add("scripts\\CollectZenlavioData.vbs");
                }
                consoleCommandList.add("--console");
                consoleCommandList.add("--pd");
                consoleCommandList.add("--silent");
                consoleCommandList.add("--nodumps");
                consoleCommandList.add("--file");
                consoleCommandList.add(tempDir.toString() + File.separatorChar + "Console_PD.zip");
            } else if (OSUtils.isAnyUnix()) {
                if (WebStartUtils.isWebstart()) {
                    consoleCommandList.add(DirUtils.translateToInstalledPath(pdScriptName));
                } else {
                    consoleCommandList.add("/usr/lib/zenlavio-console/scripts/collect-zenlavio-data.sh");
                }
                consoleCommandList.add("--pd");
                consoleCommandList.add("--no-collector");
                consoleCommandList.add("--file=" + tempDir.toString() + File.separatorChar
                        + "Console_PD.tar.bz2");
            } else {
                // On an unrecognised OS the list stays empty, but the console stage is still
                // attempted later with it.
                Globals.Log.error("Cannot run PD on unknown OS: " + OSUtils.getOS());
            }
        }

        // gathers the data in the background, zips it, then either saves it to disk
        // or also sends it to ZenlaVio via FTPS
        Thread t = new Thread("PD Script") {
            {
                // An instance initializer of the anonymous Thread subclass, run when the thread is
                // constructed.
                setPriority(Thread.NORM_PRIORITY);
            }

            // Set by captureLocalPD so that interrupt() can kill the running script. It is null
            // before that stage.
            private Process execProcess;

            @Override
            public void run() {

                try {
                    // gather ms data
                    if (alsoGatherCollectorSummaries || alsoGatherMachineSummaries) {

                        // The ClientProgress drives the shared progress bar during the RMI call.
                        // It is registered with the dialog on the Swing thread and waited for, so
                        // Cancel can stop the server-side capture before it starts.
                        final ClientProgress clientProgress = new ClientProgress(progressDialog.progressBar);

                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setClientProgress(clientProgress);
                            }
                        });

                        // The server returns a remote file that is read chunk by chunk until
                        // getNextChunk() gives null, then written to MS_PD.zip in tempDir.
                        RFile rPDFile = ConsoleMain.getServerConnection().captureProblemDeterminationData(
                                alsoGatherMachineSummaries, alsoGatherCollectorSummaries,
                                alsoGatherAgentSummariesForTheSelectedIdsOnly, clientProgress);
                        File msDataFile = new File(tempDir, "MS_PD.zip");
                        FileOutputStream fileOutputStream = new FileOutputStream(msDataFile);
                        try {
                            for (byte[] chunk = rPDFile.getNextChunk(); chunk != null; chunk = rPDFile
                                    .getNextChunk()) {
                                fileOutputStream.write(chunk);
                            }
                        } finally {
                            Closer.close(fileOutputStream);
                        }
                    }

                    // Thread.interrupted() also clears the flag. A Cancel during the RMI stage
                    // returns here before the local script starts. The same check follows the
                    // script, before anything is zipped.
                    if (Thread.interrupted()) {
                        Globals.Log.info("SD: Cancelled (1).");
                        return;
                    }

                    // gather console data
                    if (alsoGatherConsoleSummaries) {
                        // Blocks until the script process exits. A Cancel destroys the process and
                        // makes waitFor throw InterruptedException.
                        captureLocalPD(consoleCommandList);
                        if (Thread.interrupted()) {
                            Globals.Log.info("SD: Cancelled (2).");
                            return;
                        }
                    }

                    // Zips the whole temp directory, including any server and console outputs.
                    // close() in finally ensures the zip is finished before it is opened or
                    // uploaded.
                    Zipper zipper = new Zipper(destFile);
                    try {
                        zipper.addAll(tempDir);
                    } finally {
                        zipper.close();
                    }

                    if (forDisk) {
                        String filename;
                        try {
                            filename = destFile.getCanonicalPath();
                        } catch (IOException e) {
                            // The path is only used for display, so a canonicalisation failure
                            // falls back to a placeholder rather than failing the save.
                            filename = "(unavailable)";
                        }

                        progressDialog.dispose();

                        String message = "<html><h2>Support Data Package Saved</h2>"
                                + "The data package requested has been saved to:<br/><br/>";
                        message += filename;
                        message += "<br/><br/>";

                        BlueSwingUtilities.threadSafeShowModelessMessageDialog(owningWindow,
                                message);

                        // Opens the containing "support" folder in the desktop file manager when
                        // the platform supports it and the zip exists.
                        if (Desktop.isDesktopSupported()) {
                            if (destFile.exists() && destFile.getParentFile() != null) {
                                Desktop.getDesktop().open(destFile.getParentFile());
                            }
                        }
                    } else {
                        // connect & send to ZenlaVio via FTPS
                        BlueSwingUtilities.setProgress(progressDialog.getProgressBar(), "Sending file to ZenlaVio ...");
                        
                        // Address, user and password come from configuration with a null default.
                        // A missing value surfaces as a connect or login failure handled below.
                        String ftpsAddress = Globals.getConfigString("zenlavio.support.ftp.address", null);
                        String ftpsPassword = Globals.getConfigString("zenlavio.support.ftp.pass", null);
                        String ftpsUser = Globals.getConfigString("zenlavio.support.ftp.user", null);

                        Globals.Log.info("PD file " + destFile + " created.  Now sending to "
                                + ftpsAddress + " with login " + ftpsUser);

                        // create FTPS client
                        FTPSClient ftpsClient = new FTPSClient();
                        // Uses the platform's default trust store and checks the server host name.
                        ftpsClient.setTrustManager(null);
                        ftpsClient.setEndpointCheckingEnabled(true);
                        // Opened before connecting and closed in the finally block, whichever way
                        // the upload ends.
                        FileInputStream zipStream = new FileInputStream(destFile);

                        try {
                            ftpsClient.connect(ftpsAddress);
                            // A rejected login skips the transfer and shows the failed-upload
                            // dialog with the local path, so the saved zip can still be sent by
                            // other means.
                            if (ftpsClient.login(ftpsUser, ftpsPassword)) {
                                // Protects the data channel as well as the control channel.
                                ftpsClient.execPBSZ(0);
                                // PBSZ 0 followed by PROT P is the FTPS sequence that encrypts the
                                // data channel. Passive mode and binary type then keep the zip
                                // bytes unchanged in transfer.
                                ftpsClient.execPROT("P");
                                ftpsClient.enterLocalPassiveMode();
                                ftpsClient.setFileType(FTP.BINARY_FILE_TYPE);

                                // STOU asks the server to choose a unique name based on
                                // destFilename, so an existing file on the server is not
                                // overwritten.
                                boolean storeSuccess = ftpsClient.storeUniqueFile(destFilename, zipStream);

                                if (storeSuccess) {
                                    progressDialog.dispose();

                                    // report success!
                                    Globals.Log.info("PD file successfully transmitted to ZenlaVio");

                                    String message = "<html><h2>Support Data Package Sent</h2>"
                                            + "The package was successfully uploaded to " + ftpsUser
                                            + " at " + new SimpleDateFormat().format(new Date()) + "<br/><br/>";

                                    message += "The copy of the data package has been saved to: <br/><br/>";
                                    message += destFile.getCanonicalPath();
                                    message += "<br/><br/>";

                                    BlueSwingUtilities.threadSafeShowModelessMessageDialog(owningWindow,
                                            message);
                                } else {
                                    Globals.Log.error(String.format(
                                            "The file transfer to %s failed. (Reply code: %d)",
                                            ftpsAddress, ftpsClient.getReplyCode()));
                                    // A transfer refused by the server logs the reply code and
                                    // still keeps the local copy.
                                    showFTPFailedDialog(ftpsAddress, destFile.getCanonicalPath());
                                }
                                ftpsClient.logout();
                            } else {
                                Globals.Log.error(
                                        String.format("Login failed: %s@%s", ftpsUser, ftpsAddress));
                                showFTPFailedDialog(ftpsAddress, destFile.getCanonicalPath());
                            }
                            
                        } catch (IOException e) {
                            Globals.Log.error(String.format("An error occured while uploading to %s: %s",
                                    ftpsAddress, e), e);
                            showFTPFailedDialog(ftpsAddress, destFile.getCanonicalPath());
                        } finally {
                            zipStream.close();
                            // Disconnects only if a connection was made. A disconnect error is
                            // logged as a warning and not allowed to replace the upload result.
                            if (ftpsClient.isConnected()) {
                                try {
                                    Globals.Log.info("Disconnecting FTPS session: " + ftpsAddress);
                                    ftpsClient.disconnect();
                                } catch (IOException ioe) {
                                    Globals.Log.warn("An error occured while disconnecting the FTPS session: "
                                            + ioe, ioe);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in any stage, including IOException from the RMI read or the
                    // zip, ends here. The dialog is disposed before anything is reported.
                    progressDialog.dispose();

                    // Cancelling through ClientProgress or an interrupt ends quietly, without the
                    // failure dialog.
                    if (e instanceof UserCancelledException || e instanceof InterruptedException) {
                        Globals.Log.info("SD: User cancelled.");
                        return;
                    }

                    Globals.Log.error("Unable to send SD package over FTPS: " + e, e);

                    String message = "<html><h2>Support Data Package Failed</h2>"
                            + "Failed to run the support script.<br/><br/>";
                    // The fallback tells the user how to run the collection script by hand: the
                    // extracted path under Web Start, otherwise the usual location for the OS.
                    if (WebStartUtils.isWebstart()) {
                        message += "Please run " + DirUtils.translateToInstalledPath(pdScriptName) + "<br/><br/>";
                    } else if (OSUtils.isWindows()) {
                        message += "Please go to the scripts directory in your FactFinder installation directory and run CollectZenlavioData.vbs<br/><br/>";
                    } else if (OSUtils.isAnyUnix()) {
                        message += "Please run /usr/lib/zenlavio-console/scripts/collect-zenlavio-data.sh<br/><br/>";
                    }

                    BlueSwingUtilities.threadSafeShowModelessMessageDialog(owningWindow,
                            message);
                } finally {
                    // this will dispose whether cancelled or not:
                    progressDialog.dispose();
                }
            }

            // Sets the status text, starts the script and waits for it. Its output goes to the
            // file named in the command, inside tempDir.
            private void captureLocalPD(final List<String> command) throws IOException, InterruptedException {
                BlueSwingUtilities.setProgress(progressDialog.getProgressBar(),
                        "Collecting data about your FactFinder installation...");
                execProcess = BlueProcessBuilder.exec(command).getProcess();
                execProcess.waitFor();
            }

            @Override
            public void interrupt() {
                try {
                    // Kills the child script before setting the interrupt flag. If no script has
                    // started, execProcess is null and the resulting exception is swallowed, so
                    // the flag is still set.
                    execProcess.destroy();
                } catch (Exception e) {
                    // ignore
                }
                super.interrupt();
            };
        };
        // The bar stays indeterminate until a ClientProgress or status update changes it. The
        // thread is registered before start() so Cancel can reach it at once.
        progressDialog.getProgressBar().setIndeterminate(true);
        progressDialog.setCancellableThread(t);
        t.start();
    }

    private void setUpTempDir() {
        try {
            // createTempFile only reserves a unique name as a plain file. That file is then
            // deleted and recreated as a directory at the same path. An IOException is rethrown
            // unchecked.
            tempDir = new DeleteableFile(File.createTempFile("ffPD", "dir", ConsoleMain.getTempDir()));
        } catch (IOException e) {
            SneakyThrow.sneakyThrow(e);
        }
        DirUtils.thoroughlyDelete(tempDir);
        DirUtils.ensureDirectory(tempDir);
        Globals.Log.info("Temp dir for PD is " + tempDir);
    }

    private void showFTPFailedDialog(String ftpAddress, String destFilePath) {
        // Disposes the progress window first so the failure message is not shown behind it.
        progressDialog.dispose();

        String message = "<html><h2>Support Data Package FTPS Upload Failed</h2>"
                + "The FTPS upload to " + ftpAddress + " failed.<br/>";
        message += "Please contact <b>support@helpdesk.example</b> "
                + "to arrange another method to transfer the file.<br/><br/>";

        message += "The data package requested has been saved to:<br/><br/>";
        message += destFilePath;
        message += "<br/><br/>";

        BlueSwingUtilities.threadSafeShowModelessMessageDialog(owningWindow,
                message);
    }

    /**
     * A small frame with a title area, a status label that mirrors the bar's string, the progress
     * bar and a Cancel button. Cancel reaches whichever of the worker thread and the
     * ClientProgress has been registered.
     */
    private static class PDProgressDialog extends BlueFrame {
        private final JProgressBar progressBar = new JProgressBar();
        private Thread cancellableThread;
        private ClientProgress clientProgress;

        public PDProgressDialog(String caption) {
            super(caption);
            initUI();
        }

        /**
         * Called from the worker through invokeAndWait, so the field is written on the Swing
         * thread that reads it in the Cancel handler.
         */
        public void setClientProgress(ClientProgress clientProgress) {
            this.clientProgress = clientProgress;
        }

        public void setCancellableThread(Thread cancellableThread) {
            this.cancellableThread = cancellableThread;
        }

        private void initUI() {
            final JLabel labelMessage = new JLabel(getTitle());
            labelMessage.setFont(labelMessage.getFont().deriveFont(Font.BOLD));

            this.setPreferredSize(new Dimension(400, 175));

            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Either target may still be null, depending on how far the gather has got.
                    // Interrupting stops the thread's stages and cancelling stops the RMI capture.
                    if (cancellableThread != null) {
                        cancellableThread.interrupt();
                    }
                    if (clientProgress != null) {
                        clientProgress.cancel();
                    }
                }
            });

            JPanel progressAndLabelPanel = new JPanel();
            progressAndLabelPanel.setLayout(new BoxLayout(progressAndLabelPanel, BoxLayout.Y_AXIS));
            progressAndLabelPanel.add(labelMessage);
            progressAndLabelPanel.add(progressBar);

            JPanel buttonPanel = new JPanel();
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(buttonCancel);
            buttonPanel.add(Box.createHorizontalGlue());
            progressAndLabelPanel.add(buttonPanel);

            progressAndLabelPanel.setMaximumSize(new Dimension(150, 75));

            // Each status string set on the bar, such as "Sending file to ...", is copied into the
            // bold label above it.
            progressBar.addPropertyChangeListener("string", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    labelMessage.setText(progressBar.getString());
                }
            });

            JPanel graphicPanel = new JPanel();
            graphicPanel.setLayout(new BoxLayout(graphicPanel, BoxLayout.Y_AXIS));
            graphicPanel.setBackground(Color.white);

            JLabel labelTitle = new JLabel(getTitle());
            labelTitle.setFont(labelTitle.getFont().deriveFont(14f));
            labelTitle.setFont(labelTitle.getFont().deriveFont(Font.BOLD));
            graphicPanel.add(labelTitle);
            JLabel labelBody = new JLabel(
                    "This may take several minutes -- please leave this window open.");
            graphicPanel.add(labelBody);

            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(graphicPanel, BorderLayout.CENTER);

            this.getContentPane().add(progressAndLabelPanel, BorderLayout.SOUTH);
        }

        public JProgressBar getProgressBar() {
            return progressBar;
        }

        @Override
        public void dispose() {
            // Clears the calling thread's interrupt flag, closes the window, then interrupts the
            // registered worker. Dispose is reached from several paths, including the worker's own
            // finally block.
            Thread.interrupted(); // clears interrupted status if appropriate
            super.dispose();
            if (cancellableThread != null) {
                cancellableThread.interrupt();
            }
        }
    }

    /**
     * Runs a save-to-disk gather with machine and collector summaries and no first dialog.
     */
    public void smokePD() {
        gatherPD(true, true, true);
    }
}
