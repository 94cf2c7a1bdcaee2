/*
 * Swing action that lets the user pick a FactFinder file and import it, and that also opens a
 * frame for snapshot metadata that is already known. Both paths catch any exception, log it and
 * show an error dialog owned by the parent component, which may be null.
 */
package com.zenlavio.factfinder.ui.fff;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.ui.automation.ComponentAction;
import com.zenlavio.factfinder.ui.snapshots.SnapshotUtils;
import com.zenlavio.factfinder.ui.util.SaveUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.snapshot.SnapshotMetadata;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/** Action for loading/importing a File into FFF. */
public class LoadSnapshot extends AbstractAction implements ComponentAction {
  /**
   * Owner of the file chooser and error dialogs; setComponent can replace it after construction.
   */
  private Component parent;

  public LoadSnapshot() {
    this(null);
  }

  public LoadSnapshot(Component parent) {
    super("Load Snapshot");
    setComponent(parent);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      importData();
    } catch (Exception ex) {
      handleOpenFileException(ex);
    }
  }

  @Override
  public void setComponent(Component parent) {
    this.parent = parent;
  }

  private void importData() throws Exception {
    JFileChooser fileChooser = new JFileChooser();
    FileFilter filter =
        new FileFilter() {
          @Override
          public String getDescription() {
            return "FactFinder Files";
          }

          @Override
          public boolean accept(File f) {
            // Directories pass so the user can navigate. Files pass when their name ends in .fff
            // in any letter case, so DATA.FFF is accepted.
            return f != null
                && (f.isDirectory() || f.toString().toLowerCase().endsWith(".fff"));
          }
        };
    fileChooser.addChoosableFileFilter(filter);
    fileChooser.setFileFilter(filter);
    // Opens the chooser in the last import directory stored in the global configuration.
    SaveUtils.seedFileChooser(
        fileChooser, GlobalUIConfiguration.getConfiguration().getLastImportDirectory());

    int rc = fileChooser.showOpenDialog(parent);
    // Cancelling or closing the dialog ends the action without importing anything.
    if (rc != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File importedFile = fileChooser.getSelectedFile();
    // Import and frame creation are left to SnapshotUtils, and any exception propagates to the
    // handler in actionPerformed.
    SnapshotUtils.importAndShowSnapshot(importedFile);
  }

  private void showWindowFor(final SnapshotMetadata metadata) throws Exception {
    // The metadata is already known here, so the constructor starts loading at once.
    FFFFactFinderFrame frame = new FFFFactFinderFrame(metadata);

    frame.packAndShow(null);
  }

  /**
   * Loads the snapshot described by the given metadata and records it as a recent file.
   *
   * @param metadata The metadata for the file to load.
   */
  public void loadFile(SnapshotMetadata metadata) {
    try {
      // The name is added to the recent files before the frame opens, so it stays listed even if
      // opening fails.
      GlobalUIConfiguration.getConfiguration().addRecentFile(metadata.snapshotName);
      showWindowFor(metadata);
    } catch (Exception ex) {
      handleOpenFileException(ex);
    }
  }

  private void handleOpenFileException(Exception ex) {
    // The dialog shows the exception's toString(), which gives its class name and message, and the
    // exception itself is also passed to the error log.
    String body = "Failed to open file:" + '\n';
    body += ex.toString();
    Globals.Log.error("Failed to open file: " + ex, ex);
    JOptionPane.showMessageDialog(parent, body, "Failed to open file", JOptionPane.ERROR_MESSAGE);
  }
}
