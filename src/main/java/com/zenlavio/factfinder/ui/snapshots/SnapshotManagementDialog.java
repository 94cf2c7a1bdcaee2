/*
 * Shows snapshot metadata from ClientSnapshotMetadata in a filterable six-column table inside a
 * frame, with View, Export and delete actions on each row. reloadUI rebuilds everything: it
 * refills the snapshots list, re-adds the title, the optional application checkbox, the filter
 * field and the table to the panel, and then repopulates tableModel from that list. It runs from
 * the constructor, from the ClientSnapshotMetadata listener and from the checkbox, and it reads
 * the shared onlyShowForApplication flag and appPolicy. Exports go through the public static
 * exportFile and download methods, which stream the file through SnapshotUtils and can be called
 * without opening the dialog.
 */
package com.zenlavio.factfinder.ui.snapshots;

import com.zenlavio.factfinder.GlobalUIConfiguration;
import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.FactFinderFrame;
import com.zenlavio.factfinder.ui.components.BlueJideTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.BlueQuickTableFilterField;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.console.SwingRmiAction;
import com.zenlavio.factfinder.ui.console.SwingRmiCall;
import com.zenlavio.factfinder.ui.fff.LoadSnapshot;
import com.zenlavio.factfinder.ui.fulldetails.EditRemoveTableCell;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueJideNameCell;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.SaveUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.ms.snapshot.SnapshotMetadata;
import com.zenlavio.util.BlueEventListener;
import com.zenlavio.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class SnapshotManagementDialog extends BlueFrame {

	private final ApplicationPolicy appPolicy;
	private ArrayList<SnapshotMetadata> snapshots;
	/**
	 * Used both for the date line in DateTimePanel and for the search strings of SnapshotInfoCell,
	 * so both show the same 12-hour time with an AM/PM marker.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd - hh:mm a");
	private final FactFinderFrame owningFrame;

	private final JPanel snapshotManagementPanel;
	/**
	 * Starts true, and only the checkbox, which is shown only when appPolicy is non-null, can
	 * clear it. Without a policy, buildSnapshotsList therefore always takes the matching branch.
	 */
	private boolean onlyShowForApplication = true;
	private BlueEventListener myChangeListener;
	private final BlueJideTable table;
	private final ManageSnapshotsTableModel tableModel = new ManageSnapshotsTableModel();
	/**
	 * Wraps tableModel. The table displays the filter's model, so rows are added to tableModel and
	 * the filter decides which of them are shown.
	 */
	private BlueQuickTableFilterField qtff;

	/**
	 * These column indices must match the addColumn order in ManageSnapshotsTableModel and the
	 * order in which buildSnapshotsPanel adds cells to each row.
	 */
	private static final int ACTIONS_COLUMN = 0;
	private static final int DATE_TIME_SIZE_COLUMN = 1;
	private static final int LABEL_NOTES_COLUMN = 2;
	private static final int NAME_COLUMN = 3;
	private static final int VIEW_CONTEXT_COLUMN = 4;
	private static final int REMOVE_COLUMN = 5;

	/**
	 * ACTIONS and REMOVE share an empty header, so the constructor addresses those two columns by
	 * index rather than by name through getColumn.
	 */
	private static final String ACTIONS = "";
	private static final String DATE_TIME_SIZE = "Date/Time/Size";
	private static final String LABEL_NOTES = "Label/Notes";
	private static final String NAME = "Name";
	private static final String VIEW_CONTEXT = "View Context";
	private static final String REMOVE = "";
	

	public SnapshotManagementDialog(ApplicationPolicy appPolicy, FactFinderFrame owningFrame) {
		super("Snapshot List");
		this.appPolicy = appPolicy;
		this.owningFrame = owningFrame;
		setPreferredSize(new Dimension(900, 600));
		setLayout(new BorderLayout());

		snapshotManagementPanel = new JPanel();
		// flowy puts each added component in its own row. The rows are the title, the checkbox
		// (only when a policy exists), the filter line and then the growing table. That gives four
		// row specs with a policy and three without, matching what reloadUI adds.
		snapshotManagementPanel.setLayout(new MigLayout("flowy, ins 2, gap 0, fill",
				"", 
				"[][]" + ((appPolicy != null) ? "[]" : "") + "[grow]"));
		add(snapshotManagementPanel, BorderLayout.CENTER);
		
		// Any ClientSnapshotMetadata event triggers a full rebuild, so changes reported there
		// reach this table without the dialog being reopened.
		myChangeListener = new BlueEventListener() {

			@Override
			public void eventHappened(Object arg) {
				reloadUI();

			}
		};
		ClientSnapshotMetadata.addListener(myChangeListener);

		// Fixed 60-pixel rows leave room for the multi-line HTML labels and the button cells.
		table = new BlueJideTable() {

			@Override
			public int getRowHeight() {
				return 60;
			};
		};
		// The filter field is bound only to the Label/Notes column, whose SnapshotInfoCell cells
		// implement BlueJideNameCell and supply getSearchStrings.
		qtff = table.createFilterField(tableModel, new int[] {LABEL_NOTES_COLUMN});
		
		table.setModel(qtff.getDisplayTableModel());
		// Equal minimum and maximum widths pin the button columns: 98 pixels for View/Export and
		// 50 pixels for the delete button.
		table.getColumnModel().getColumn(ACTIONS_COLUMN).setMinWidth(98);
		table.getColumnModel().getColumn(ACTIONS_COLUMN).setMaxWidth(98);
		table.getColumn(DATE_TIME_SIZE).setPreferredWidth(100);
		table.getColumn(LABEL_NOTES).setPreferredWidth(220);
		table.getColumn(NAME).setPreferredWidth(180);
		table.getColumn(VIEW_CONTEXT).setPreferredWidth(130);
		table.getColumnModel().getColumn(REMOVE_COLUMN).setMinWidth(50);
		table.getColumnModel().getColumn(REMOVE_COLUMN).setMaxWidth(50);
		table.setInteractiveColumns(new int[] {ACTIONS_COLUMN, DATE_TIME_SIZE_COLUMN, NAME_COLUMN, LABEL_NOTES_COLUMN, VIEW_CONTEXT_COLUMN, REMOVE_COLUMN});

		table.setColumnSortable(ACTIONS_COLUMN, false);
		table.setColumnSortable(REMOVE_COLUMN, false);
		table.sortColumn(DATE_TIME_SIZE_COLUMN, false, false);

		// Fills the panel for the first time. The table and the filter field must already exist
		// when this runs.
		reloadUI();
	}

	/**
	 * With no policy the dialog has no checkbox, and its title reads All Snapshots.
	 */
	public static void showDialog(FactFinderFrame owningFrame) {
		showDialog(null, owningFrame);
	}
	
	public static void showDialog(ApplicationPolicy appPolicy, FactFinderFrame owningFrame) {
		new SnapshotManagementDialog(appPolicy, owningFrame).packAndShow(owningFrame);
	}

	/**
	 * Clears and re-adds every component because the title text and the checkbox depend on
	 * onlyShowForApplication. The table and filter field objects are reused, not recreated.
	 */
	private void reloadUI() {
		snapshotManagementPanel.removeAll();
		buildSnapshotsList();
		
		JLabel title = new JLabel(getDialogTitle());
		title.setFont(title.getFont().deriveFont(Font.BOLD, 20.0F));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		snapshotManagementPanel.add(title);
		
		if (appPolicy != null) {
			// The checkbox is recreated on each rebuild from the current flag, so its state
			// carries over between reloads.
			final JCheckBox limitToApp = new JCheckBox("Only show Snapshots for " + appPolicy.getPrimaryLabel(), onlyShowForApplication);
			limitToApp.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Toggling the box rebuilds the whole panel, which queries
					// ClientSnapshotMetadata again with the new flag.
					onlyShowForApplication = limitToApp.isSelected();
					reloadUI();
				}
				
			});
			snapshotManagementPanel.add(limitToApp);
		}
		
		// split 2 with flowx places the filter field and the row-count label side by side in one
		// row, despite the panel's flowy layout.
		snapshotManagementPanel.add(qtff, "split 2, flowx, w 300");
		snapshotManagementPanel.add(table.getRowCountLabel());
		snapshotManagementPanel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), "grow");
		buildSnapshotsPanel();
	}
	
	private String getDialogTitle() {
		// For example, with a policy and the checkbox cleared the title is "Snapshot List: All
		// Snapshots"; with the box checked it ends with the policy's primary label instead.
		return "Snapshot List: " + (((appPolicy == null) || !onlyShowForApplication) ? ("All Snapshots") : (appPolicy.getPrimaryLabel()));
	}

	private void buildSnapshotsPanel() {
		// Row changes go through BlueSwingUtilities.invokeNowOrLater. The runnable reads the
		// snapshots field at the moment it runs, and buildSnapshotsList has just replaced that
		// field.
		BlueSwingUtilities.invokeNowOrLater(new Runnable() {

			@Override
			public void run() {
				// Removing rows from the last one down keeps the lower indices valid while rows
				// are deleted.
				for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
					tableModel.removeRow(i);
				}
				// Each row's six cells are added in column-index order, so a cell's position in
				// the Vector is its column.
				for (final SnapshotMetadata sm : snapshots) {
					Vector rowData = new Vector();
					
					EditRemoveTableCell viewExportCell = new EditRemoveTableCell(table, 
							new SwingRmiAction("View") {
								
								@Override
								public void actionPerformed(ActionEvent arg0) {
									// Loads the snapshot into the owning frame and then closes
									// this dialog.
									new LoadSnapshot(owningFrame).loadFile(sm);
									closeBlueFrame();
								}
							}, new SwingRmiAction("Export") {
								
								@Override
								public void actionPerformed(ActionEvent e) {
									exportFile(sm);
								}
							});
					viewExportCell.noTooltips();
					viewExportCell.refreshUI();
					rowData.add(viewExportCell);
					
					DateTimePanel dateTimeLabel = new DateTimePanel(sm);
					rowData.add(dateTimeLabel);
					
					SnapshotInfoCell info = new SnapshotInfoCell(sm);
					rowData.add(info);

					// Name and view context reuse LabelPanel, so a null or empty text gives no
					// tooltip.
					JPanel nameLabel = new LabelPanel(sm.snapshotName);
					rowData.add(nameLabel);
					
					JPanel viewContextLabel = new LabelPanel(sm.getViewContextString());
					rowData.add(viewContextLabel);

					EditRemoveTableCell removeCell = new EditRemoveTableCell(table, null, 
							new SwingRmiAction("X") {

								@Override
								public void actionPerformed(ActionEvent arg0) {
									String[] message = new String[] { "This will permanently delete this snapshot.", "Are you sure?" };
									if (JOptionPane.showConfirmDialog(SnapshotManagementDialog.this, message, "Confirm Delete Snapshot", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
										// The delete runs as a SwingRmiCall and the row is not
										// removed here. The table changes only when reloadUI next
										// runs, for example from the ClientSnapshotMetadata
										// listener.
										new SwingRmiCall("Deleting Snapshot")
										{

											@Override
											public void call() throws Exception {
												ConsoleMain.getServerConnection().deleteSnapshot(sm.snapshotName);
											}

										}.start();
									}
								}
							});
					removeCell.noTooltips();
					removeCell.refreshUI();
					rowData.add(removeCell);

					tableModel.addRow(rowData);
				}
				BlueSwingUtilities.reallyReallyInvalidate(snapshotManagementPanel);
			}
		});
	}

	private void buildSnapshotsList() {
		// Copies the query result into a new list held in the snapshots field.
		snapshots = new ArrayList<SnapshotMetadata>();
		if (onlyShowForApplication) {
			snapshots.addAll(ClientSnapshotMetadata.getMatchingSnapshots(appPolicy));
		} else {
			snapshots.addAll(ClientSnapshotMetadata.getCurrentCopy());
		}
	}

	private void exportFile(SnapshotMetadata snapshot) {
		exportFile(this, snapshot);
	}
	
	/**
	 * Static, so any BlueFrame can export a snapshot without this dialog. Nothing is downloaded if
	 * the chooser is cancelled or if checkWithDialogs returns null.
	 */
	public static void exportFile(BlueFrame parent, final SnapshotMetadata snapshot) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public String getDescription() {
				return "FactFinder Files";
			}

			@Override
			public boolean accept(File f) {
				// Directories are accepted so the user can navigate. Files match on a
				// case-insensitive .fff suffix, so DATA.FFF passes.
				return f.isDirectory() || f.toString().toLowerCase().endsWith(".fff");
			}
		});
		SaveUtils.seedFileChooser(fileChooser, GlobalUIConfiguration.getConfiguration().getLastExportDirectory());
		SaveUtils.seedFileName(fileChooser, snapshot.snapshotName);
		if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File exportFile = fileChooser.getSelectedFile();
			// checkWithDialogs may replace the chosen file or return null; a null result ends the
			// export without any download.
			exportFile = SaveUtils.checkWithDialogs(exportFile, ".fff", fileChooser);
			if (exportFile != null)	{
				download(parent, snapshot.snapshotName, exportFile);
			}
		}
	}
	
	public static void download(final BlueFrame parent, final String snapshotName, final File localFile) {
		// The directory is stored before the transfer starts, so it is remembered even when the
		// export later fails.
		GlobalUIConfiguration.getConfiguration().setLastExportDirectory(localFile.getParent());

		new SwingRmiCall("Exporting Snapshot", parent) {

			@Override
			public void call() throws Exception {
				// Any exception thrown by exportSnapshot lands in handleException below.
				SnapshotUtils.exportSnapshot(snapshotName, localFile);
			}
			
			@Override
			public void handleException(Exception e) {
				// The error is both logged with its stack trace and shown to the user with the
				// exception text.
				String message = "Failed to export file:" + "\n" + e.toString();
				Globals.Log.error("Failed to export file: " + e, e);
				JOptionPane.showMessageDialog(parent, message, "Failed to export file", JOptionPane.ERROR_MESSAGE);
			}
		}.start();
	}

	/**
	 * Headers are added in the order that the *_COLUMN constants expect.
	 */
	public static class ManageSnapshotsTableModel extends DefaultTableModel {

		public ManageSnapshotsTableModel() {
			addColumn(ACTIONS);
			addColumn(DATE_TIME_SIZE);
			addColumn(LABEL_NOTES);
			addColumn(NAME);
			addColumn(VIEW_CONTEXT);
			addColumn(REMOVE);
		}

		@SuppressWarnings("rawtypes")
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case ACTIONS_COLUMN:
					return EditRemoveTableCell.class;
				case DATE_TIME_SIZE_COLUMN:
					return DateTimePanel.class;
				case LABEL_NOTES_COLUMN:
					return SnapshotInfoCell.class;
				case NAME_COLUMN:
				case VIEW_CONTEXT_COLUMN:
					return LabelPanel.class;
				case REMOVE_COLUMN:
					return EditRemoveTableCell.class;
				default:
					return JLabel.class;
			}
		}

		/**
		 * Every cell reports itself as editable, the label columns included.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
	}
	
	private class SnapshotInfoCell extends LabelPanel implements BlueJideNameCell {

		private final SnapshotMetadata metadata;
		
		public SnapshotInfoCell(SnapshotMetadata metadata) {
			// Builds HTML from a bold title and a line break, followed by the notes. A title X
			// with null notes gives "<b>X</b><br/>"; when both are null the text is empty and no
			// tooltip is set.
			super(((metadata.title == null) ? "" : ("<b>" + metadata.title + "</b><br/>")) +
					((metadata.notes == null) ? "" : metadata.notes));
			this.metadata = metadata;
		}
		
		@Override
		public JComponent renderCell() {
			return this;
		}

		@Override
		public JToolTip createToolTip(JComponent c) {
			// super.createToolTip() resolves to LabelPanel's override, so the tooltip comes from
			// the inner BlueLabel.
			return super.createToolTip();
		}

		@Override
		public boolean isZenlaVio() {
			return false;
		}

		@Override
		public int getIdentifier() {
			// Based on object identity, not on the snapshot, so a cell rebuilt for the same
			// snapshot gets an unrelated identifier.
			return System.identityHashCode(this);
		}

		@Override
		public Collection<String> getSearchStrings() {
			// Date and duration are added only when a time selection exists. Title, notes, name
			// and view context are added even when they are null.
			ArrayList<String> strings = new ArrayList<String>();
			
			if (metadata.timeSelection != null) {
				strings.add(dateFormat.format(metadata.timeSelection.getLeftTime()));
				strings.add(Duration.calculateDuration(metadata.timeSelection).toString());
			}
			strings.add(metadata.title);
			strings.add(metadata.notes);
			strings.add(metadata.snapshotName);
			strings.add(metadata.getViewContextString());
			return strings;
		}
	}
	
	private class LabelPanel extends JPanel {
		
		private BlueLabel label;
		
		public LabelPanel(String text) {
			setLayout(new MigLayout("ins 1 4 1 4"));
			// The label renders its text as HTML, which the <b> and <br/> markup from the other
			// cells relies on.
			label = new BlueLabel(text).html();
			add(label);
			if ((text != null) && !text.isEmpty()){
				setToolTipText(text);
			}
		}
		
		@Override
		public Color getBackground() {
			// Always reports white, whatever setBackground was given.
			return Color.WHITE;
		}
		
		public String toString() {
			// Returns the label text in lower case, HTML markup included.
			return label.getText().toLowerCase();
		};
		
		@Override
		public JToolTip createToolTip() {
			return label.createToolTip();
		}
	}
	
	private class DateTimePanel extends LabelPanel implements Comparable<DateTimePanel> {

		private final SnapshotMetadata sm;
		
		public DateTimePanel(SnapshotMetadata sm) {
			// The text shows date, duration and then size; without a time selection it starts with
			// a line break before the size. The size uses integer division, so a dirSize of 5000
			// shows as 4 KB.
			super(((sm.timeSelection == null)? "" : (dateFormat.format(sm.timeSelection.getLeftTime()) + "<br/>" +
					Duration.calculateDuration(sm.timeSelection))) +
					"<br/>" + NumberUtils.getFullDetailsFormat(new Long(sm.dirSize / 1024)) + " KB");
			this.sm = sm;
		}

		/**
		 * Panels without a time selection sort before those with one. When both have one, the left
		 * time decides. When neither has one, the size decides.
		 */
		@Override
		public int compareTo(DateTimePanel o) {
			if ((sm.timeSelection == null) && (o.sm.timeSelection != null)) {
				return -1;
			} else if ((sm.timeSelection != null) && (o.sm.timeSelection == null)) {
				return 1;
			} else if ((sm.timeSelection != null) && (o.sm.timeSelection != null)) {
				long mine  = sm.timeSelection.getLeftTime();
				long theirs = o.sm.timeSelection.getLeftTime();
				
				if (mine < theirs) {
					return -1;
				} else if (mine > theirs) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return (sm.dirSize < o.sm.dirSize) ? -1 : ((sm.dirSize > o.sm.dirSize) ? 1 : 0);
			}
		}
	}
}
