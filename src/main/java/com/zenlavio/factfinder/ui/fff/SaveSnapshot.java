/*
 * Shows a modal dialog where the user labels, annotates and optionally exports a snapshot of the
 * map's current view and time range, then saves it as a background call. actionPerformed runs
 * exportData and turns any exception it throws into a logged error and a message box. exportData
 * first rejects names the platform file-name charset cannot encode. It then builds the dialog,
 * tallying the frame's trace metadata that overlaps the time range (using isInTimeRange and
 * isInCurrentView) to offer trace choices. After the dialog is confirmed, a SwingRmiCall saves the
 * time range, exports it when alsoExport is set, and records the recent file and export directory.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.UIConfiguration;
import com.zenlavio.factfinder.model.Machine;
import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appex.ABlueExplorer;
import com.zenlavio.factfinder.ui.components.HintedTextArea;
import com.zenlavio.factfinder.ui.components.HintedTextField;
import com.zenlavio.factfinder.ui.console.ClientProfileConfiguration;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.map.ABlueAppMap;
import com.zenlavio.factfinder.ui.snapshots.SnapshotUtils;
import com.zenlavio.factfinder.ui.trace.TraceExplorer;
import com.zenlavio.factfinder.ui.util.SaveUtils;
import com.zenlavio.factfinder.ui.viewstate.FactFinderViewState;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.trace.TraceMetadataScraper;
import com.zenlavio.util.BlueStringUtils;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.ObjectHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

import net.miginfocom.swing.MigLayout;

/**
 * Allows the user to see snapshot details, name the snapshot, save it, and
 * (optionally) export it.
 */
public class SaveSnapshot implements ActionListener {
  private final ABlueAppMap appMap;
  private final FactFinderFrame frame;
  /**
   * When true the dialog embeds a file chooser and the saved snapshot is also written to the
   * chosen ".fff" file; when false only the save happens.
   */
  private final boolean alsoExport;

  /** Saves the snapshot without offering to export. */
  public SaveSnapshot(FactFinderFrame frame, ABlueAppMap appMap) {
    this(frame, appMap, false);
  }

  /**
   * Saves the snapshot and (potentially) also offers to export it.
   *
   * @param alsoExport true if this is an extended Export action instead of the
   * basic save snapshot action
   */
  public SaveSnapshot(FactFinderFrame frame, ABlueAppMap appMap, boolean alsoExport) {
    this.frame = frame;
    this.appMap = appMap;
    this.alsoExport = alsoExport;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // Any exception from building the dialog or preparing the save lands here, including the
      // encoding and unexpected-tab UnsupportedOperationExceptions. Failures inside the background
      // call are reported by its own handleException instead.
      exportData();
    } catch(Exception ex) {
      String message = "Failed to save file:" + "\n";
      message += ex.toString();
      
      Globals.Log.error("Failed to export data: " + ex, ex);
      JOptionPane.showMessageDialog(appMap, message, "Failed to save file", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  private void exportData() throws IOException {
    // The same name is shown in the dialog, used to suggest the export file name and passed to
    // saveTimeRange.
    String name = appMap.getAppPolicyOrAppCenterTitle();
    HistoricalTime historicalTime = appMap.getTimeSelection().makeHistorical();
    boolean canEncodeName = true;
    try {
      // This property holds the JVM's platform encoding for file names; if it is absent, or
      // looking up the charset throws, canEncodeName stays true and the save goes ahead.
      String fileEncoding = System.getProperty("sun.jnu.encoding");
      if(fileEncoding != null) {
        Charset c = Charset.forName(fileEncoding);
        if(c != null) canEncodeName = c.newEncoder().canEncode(name);
      }
    } catch(Exception ex) {
      // In the event we fail to check, just assume we can encode it.
      Globals.Log.warn("Error checking if app name can be encoded.", ex);
    }
    
    // Throwing here happens before any dialog is shown, so the user sees only the error message
    // from actionPerformed.
    if(!canEncodeName) {
        throw new UnsupportedOperationException("The App Name can not be encoded by your Operating System's default character set.");
      }
    HintedTextField nameField = new HintedTextField(
        "Optional label (e.g., \"Successful test run!\")", 50);

    HintedTextArea infoArea = new HintedTextArea(
        "Optional notes (e.g., \"Trouble ticket #13478\")");
    String formattedNames = appMap.getFormattedNames();
    // Prefills the notes with the map's formatted names, but only when there are some, so the hint
    // text stays visible otherwise.
    if(!formattedNames.isEmpty()) infoArea.setText(formattedNames);

    JPanel panel = new JPanel(new MigLayout());
    panel.add(new JLabel("<html><b>Snapshot Label: "), "gap para");
    panel.add(nameField, "span, growx, wrap");
    panel.add(new JLabel("<html><b>Snapshot Notes: "), "gap para, top");
    panel.add(new JScrollPane(infoArea), "span, growx, h 75!, wrap");
    panel.add(new JLabel("<html><b>View Context: "), "gap para");
    panel.add(new JLabel(BlueStringUtils.elide(name, 100)), "span, growx, wrap");
    panel.add(new JLabel("<html><b>Date/Time: "), "gap para");
    panel.add(new JLabel(historicalTime.getFriendlyString()), "span, growx, wrap");

    // Count traces and check if we have more than what we are looking at
    Set allAppTraces = new HashSet();
    // Both sets hold trace ids, so a trace id that appears in several metadata entries is counted
    // once. The byte totals, however, add every entry's size.
    Set currentViewTraces = new HashSet();
    long sizeOfAllAppTraces = 0;
    long sizeOfCurrentViewTraces = 0;
    // Traces outside the selected time range are skipped entirely, so they count toward neither
    // total nor either set.
    for(TraceMetadataScraper.TraceMetadata t : frame.getTraceMetadata()) {
      if(!isInTimeRange(historicalTime, t)) continue;

      allAppTraces.add(t.traceId);
      sizeOfAllAppTraces += t.fileSizeInBytes;
      if(isInCurrentView(t)) {
        currentViewTraces.add(t.traceId);
        sizeOfCurrentViewTraces += t.fileSizeInBytes;
      }
    }

    ArrayList<JRadioButton> traceButtons = new ArrayList<JRadioButton>();
    // The buttons are added in a fixed order (index 0 "None", 1 "Current View", 2 "All Traces"),
    // and the lookups after the dialog rely on those indexes. "All Traces" is selected by default.
    if(!allAppTraces.isEmpty() && !(appMap.getHolder() instanceof TraceExplorer)) {
      // only show the trace options if we have some traces to worry about and
      // we're not already looking at one
      JPanel tracesPanel = new JPanel();
      tracesPanel.setLayout(new MigLayout("fillx, wrap 1, fill"));
      tracesPanel.setBorder(BorderFactory.createTitledBorder("Add traces to snapshot"));
      traceButtons.add(new JRadioButton("None"));
      addTraceButton(traceButtons, "Current View", currentViewTraces.size(), sizeOfCurrentViewTraces);
      addTraceButton(traceButtons, "All Traces  ", allAppTraces.size(), sizeOfAllAppTraces);

      ButtonGroup buttonGroup = new ButtonGroup();
      for(JRadioButton b : traceButtons) {
        buttonGroup.add(b);
        tracesPanel.add(b, "growx");

      }

      // Select the last one, which will be "All Traces"
      traceButtons.get(2).setSelected(true);

      // The separator and trace panel are only added when traces were found, so the dialog has no
      // trace section when the list is empty.
      panel.add(new JSeparator(), "span, growx, wrap");
      panel.add(tracesPanel, "span, growx, wrap");
    }

    final JFileChooser exportChooser;
    if(alsoExport) {
      exportChooser = new JFileChooser();
      exportChooser.setDialogType(JFileChooser.SAVE_DIALOG);
      // The chooser's own buttons are hidden because the option dialog's buttons confirm the
      // export; the approve action is triggered by hand after the dialog closes.
      exportChooser.setControlButtonsAreShown(false);
      exportChooser.addChoosableFileFilter(new FileFilter() {
        public String getDescription() {
          return "FactFinder Files";
        }

        public boolean accept(File candidate) {
          return candidate.isDirectory() || candidate.toString().toLowerCase().endsWith(".fff");
        }
      });
      // Starts in the last directory used for an export and proposes a name such as
      // "<app>-<formatted date>.fff" built by suggestExportedName.
      SaveUtils.seedFileChooser(exportChooser, GlobalUIConfiguration.getConfiguration().getLastExportDirectory());
      SaveUtils.seedFileName(exportChooser, suggestExportedName(name, historicalTime));
      
      panel.add(new JSeparator(), "span, growx, wrap");
      panel.add(exportChooser, "span, growx, wrap");
    } else {
      exportChooser = null;
    }

    String title = alsoExport ? "Export Snapshot" : "Save Snapshot";
    String[] options = { "Cancel", title };
    // The options array is {"Cancel", title}, so choice 0 is Cancel and 1 is the save or export
    // button; the third argument's standard buttons are replaced by this array.
    int choice = JOptionPane.showOptionDialog(appMap, panel, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, title);

    // Option 0 is "Cancel"; CLOSED_OPTION means the dialog was closed.
    if(choice == 0 || choice == JOptionPane.CLOSED_OPTION) return;

    // Check out where we'd like to export to immediately.
    final File exportTo;
    if(alsoExport) {
      // Running the approve action with a null event commits whatever name is typed in the
      // chooser's field into its selected file. Without this, a typed but unconfirmed name would
      // not be seen by getSelectedFile.
      BasicFileChooserUI ui = (BasicFileChooserUI) exportChooser.getUI();
      ui.getApproveSelectionAction().actionPerformed(null);

      // The chosen file and the ".fff" extension go through SaveUtils' dialog checks; a null
      // result ends the whole save without saving anything.
      exportTo = SaveUtils.checkWithDialogs(exportChooser.getSelectedFile(), ".fff", appMap);
      // Clears the chooser's child components now that the file has been read.
      exportChooser.removeAll();

      // Returning here means the snapshot is never saved when the export target is rejected, even
      // though the user pressed Export.
      if(exportTo == null) return;
    } else {
      exportTo = null;
    }

    // What traces should we put into this snapshot
    final Set traceIdsToSave = new HashSet();
    // When the map is already showing a trace, every in-range trace is saved with no choice
    // offered. Otherwise nothing is saved for "None", and the matching set is saved for the other
    // two buttons.
    if(appMap.getHolder() instanceof TraceExplorer) {
      traceIdsToSave.addAll(allAppTraces);
    } else if(!allAppTraces.isEmpty()) {
      // only respect the traceButtons if we have some traces to worry about and
      // we were not already looking at a trace when we got this snapshot
      if(traceButtons.get(1).getModel().isSelected()) {
        traceIdsToSave.addAll(currentViewTraces);
      } else if(traceButtons.get(2).getModel().isSelected()) {
        traceIdsToSave.addAll(allAppTraces);
      }
    }

    final String
        title2 = nameField.getText(),
        notes = infoArea.getText();

    // The view state and configuration are taken before the call starts, so the background save
    // uses the state as it was when the dialog closed.
    final FactFinderViewState viewState = frame.createViewState();
    final UIConfiguration.ConfigurationData uiCopy = new UIConfiguration.ConfigurationData(
        frame.getUIConfiguration().getConfigurationData());

    new SwingRmiCall(alsoExport ? "Exporting Snapshot" : "Saving Snapshot", frame) {
      // Carries the snapshot name returned by saveTimeRange from call() to success().
      private final ObjectHolder<String> snapshotName = new ObjectHolder<String>();

      @Override
      public void call() throws Exception {
        // The rewind flag is true only when the model was created in blackbox mode and the current
        // client profile allows rewind. The label and notes come from the dialog fields and may be
        // empty.
        snapshotName.set(SaveSnapshot.this.frame.saveTimeRange(name, historicalTime,
            appMap.getModelGraph().getModelCreationParameters().blackbox &&
            ClientProfileConfiguration.getCurrentCopy().allowsRewind(),
            viewState, uiCopy, SaveSnapshot.this.frame.getProfileConfigurationCopy(),
            title2, notes, traceIdsToSave));
        // Export runs only after the save has returned a snapshot name, since exportSnapshot is
        // given that name.
        if(alsoExport) SnapshotUtils.exportSnapshot(snapshotName.get(), exportTo);
      }

      @Override
      public void success() {
        // Only reached on success, so the recent-file list and export directory are not changed by
        // a failed save or export.
        GlobalUIConfiguration.getConfiguration().addRecentFile(snapshotName.get());
        if(alsoExport) {
          GlobalUIConfiguration.getConfiguration().setLastExportDirectory(exportTo.getParent());
        }
      }

      @Override
      public void handleException(Exception ex) {
        String message = "Failed to export file:" + "\n";
        message += ex.toString();
        Globals.Log.error("Failed to export file: " + ex, ex);
        JOptionPane.showMessageDialog(frame, message, "Failed to export file", JOptionPane.ERROR_MESSAGE);
      }
    }.start();
  }

  private void addTraceButton(ArrayList<JRadioButton> traceButtons, String buttonDescription,
      int numTraces, long traceSizeInBytes) {
    StringBuilder descriptionOfTraces = new StringBuilder();
    descriptionOfTraces.append(buttonDescription);
    descriptionOfTraces.append("   (");
    descriptionOfTraces.append(numTraces);
    descriptionOfTraces.append(" trace file");
    // Pluralises the count: 1 gives "Current View   (1 trace file, …)", while 0 or 3 give "trace
    // files".
    if(numTraces != 1) descriptionOfTraces.append("s");
    descriptionOfTraces.append(", ");
    descriptionOfTraces.append(TraceMetadataScraper.TraceMetadata.getFileSizeInKB(traceSizeInBytes));
    descriptionOfTraces.append(")");
    traceButtons.add(new JRadioButton(descriptionOfTraces.toString()));
  }

  private boolean isInCurrentView(TraceMetadataScraper.TraceMetadata t) {
    Application app;
    FactFinderTab tab = frame.getCurrentTab();
    // In the app center, the selected application is used; with no application selected it falls
    // back to the selected machine's application, and with neither selected every trace counts as
    // in view.
    if(tab instanceof AppCenter) {
      AppCenter appCenter = (AppCenter) tab;
      app = appCenter.getSelectedApplication();
      if(app == null) {
        Machine m = appCenter.getSelectedMachine();
        if(m == null) return true;
        app = m.faultInMachineListApplication();
      }
    } else if(tab instanceof ABlueExplorer) {
      ABlueExplorer abe = (ABlueExplorer) tab;
      app = abe.getApplication();
    } else {
      // Any other tab type aborts the save through actionPerformed's error dialog.
      throw new UnsupportedOperationException("Unexpected FactFinderTab " + tab.getClass().getName());
    }

    // A trace is in view when its machine policy matches at least one machine of the application;
    // an application with no machines matches nothing.
    for(Machine m : app.getAppContents().getAllMachinesInApp()) {
      if(t.machinePolicy.matches(m)) return true;
    }
    return false;
  }

  /**
   * Does the trace actually overlap the range under test to make sure we don't
   * pick up the big traces that might not be in the time range of what we care about.
   */
  private boolean isInTimeRange(TimeSelection timeSelection, TraceMetadataScraper.TraceMetadata t) {
    long tStart = t.localStartTime;
    // The trace's end is its local start plus its best duration, so both ends are on the same
    // clock as the trace's start time.
    long tEnd = t.localStartTime+t.getBestDuration();

    long tsStart = timeSelection.getLeftTime();
    long tsEnd = timeSelection.getRightTime();

    // Checking both directions covers every overlap. For trace 0..100 and selection 40..50, the
    // first call finds 40 inside 0..100. For trace 40..50 and selection 0..100, only the second
    // call does. Touching ends count, so trace 10..20 and selection 20..30 overlap.
    return overlaps(tStart, tEnd, tsStart, tsEnd) ||
           overlaps(tsStart, tsEnd, tStart, tEnd);
  }

  private boolean overlaps(long start1, long stop1, long start2, long stop2) {
    // True when either end of the second interval lies within the first interval, inclusive. For
    // intervals 10..20 and 15..30, start2=15 lies in 10..20, so this returns true.
    return  (stop2 >= start1 && stop2 <= stop1) ||
            (start2 <= stop1 && start2 >= start1);
  }

  private String suggestExportedName(String appName, TimeSelection timeSelection) throws IOException {
    StringBuilder name = new StringBuilder();
    name.append(DirUtils.safeFileNamePart(appName));
    name.append("-");
    // The target time is formatted with SimpleDateFormat's default pattern for the default locale,
    // then made file-name safe like the app name.
    name.append(DirUtils.safeFileNamePart(new SimpleDateFormat().format(new Date(timeSelection.getTargetTime()))));
    name.append(".fff");
    return name.toString();
  }
}
