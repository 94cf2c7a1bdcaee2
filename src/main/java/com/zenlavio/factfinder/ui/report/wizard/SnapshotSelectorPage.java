/*
 * Lists saved snapshots on a wizard page so one can be chosen for comparison, either all snapshots
 * or only those matching the report source's application policy. reloadUI rebuilds the whole page:
 * buildSnapshotsList fetches and sorts the snapshot metadata from ClientSnapshotMetadata, then
 * buildSnapshotsPanel recreates the column header and the two-line rows from that list. The sort
 * state in sortColumn and columnSenseIsForward is shared by getOrdering, the heading click
 * handlers and the heading arrow icons. Each header click re-sorts the list and rebuilds only the
 * list panel. A row's Select button hands that snapshot to MachinePairFinderPage.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import com.zenlavio.factfinder.model.policy.ApplicationPolicy;
import com.zenlavio.factfinder.ui.console.ClientSnapshotMetadata;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.snapshots.SnapshotOrdering;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.snapshot.SnapshotMetadata;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class SnapshotSelectorPage extends WizardPage {

	/**
	 * Fixed column widths ("!") shared by the header strip and the row panel so their cells line
	 * up; they add up to 716 pixels, within the 770-pixel width the constructor gives the wizard.
	 */
	private static final String MIG_COLUMNS = "[80!][120!][270!][180!][65!][1!]";
	
	private final ApplicationPolicy appPolicy;	
	private ArrayList<SnapshotMetadata> snapshots; 
	private final JPanel snapshotListPanel = new JPanel();
	private JPanel snapshotListHeader;
	private JPanel snapshotListRows;
	private Font boldFont;
	
	/**
	 * Indexed by sortColumn; only the first three headings have a comparator here, so the File
	 * Size heading is ignored by the click handler in setSortAction.
	 */
	private final Comparator[] orderings = new Comparator[] {
		SnapshotOrdering.DateTime,
		SnapshotOrdering.Label,
		SnapshotOrdering.ViewContext,
	};
	
	/**
	 * Per-column sort sense, indexed like orderings; false makes getOrdering negate that column's
	 * comparator, and repeated clicks on the same heading flip the flag in place.
	 */
	private final boolean[] columnSenseIsForward = new boolean[] {
		false,  // Date/Time
		true,	// Label
		true,	// View Context
		true,	// File Size
	};
	
	/**
	 * Starts on Date/Time, whose sense is false, so the first listing uses the reversed
	 * SnapshotOrdering.DateTime comparator.
	 */
	private int sortColumn = 0;
	
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd - hh:mm a");

	private final JPanel snapshotManagementPanel = new JPanel();

	/**
	 * The checkbox that changes this is only shown when appPolicy is non-null; while true,
	 * buildSnapshotsList asks ClientSnapshotMetadata for snapshots matching appPolicy.
	 */
	private boolean onlyShowForApplication = true;
	
	public SnapshotSelectorPage(WizardFrame wizard)
	{
		super(wizard);
		appPolicy = wizard.getReportSource1().getAppPolicy();
		
		addCancelButton();
		addBackButton();
		
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(snapshotManagementPanel, BorderLayout.CENTER);
		snapshotManagementPanel.setLayout(new BoxLayout(snapshotManagementPanel,BoxLayout.Y_AXIS));

		reloadUI();
		
		// Widens both the minimum and the current width to 770 while keeping the height, so the
		// fixed columns fit.
		wizard.setMinimumSize(new Dimension(
				770,
				wizard.getMinimumSize().height));
		wizard.setSize(new Dimension(770, wizard.getHeight()));
	}
	
	private void reloadUI()
	{
		// Clears every child first because this runs again on each checkbox toggle, and would
		// otherwise stack duplicate titles and checkboxes; the snapshot list is refetched before
		// the title is built.
		snapshotManagementPanel.removeAll();
		buildSnapshotsList();

		JLabel title = new JLabel(getDialogTitle());
		title.setBorder(new EmptyBorder(1, 5, 1, 1));
		title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));		
		title.setAlignmentX(LEFT_ALIGNMENT);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		snapshotManagementPanel.add(title);				

		if (appPolicy != null) {
			// The checkbox is recreated on every reload, so its initial state comes from
			// onlyShowForApplication; its listener stores the new state and rebuilds the entire
			// page, refetching the snapshots.
			final JCheckBox limitToApp = new JCheckBox("Only show Snapshots for " + appPolicy.getPrimaryLabel(), onlyShowForApplication);
			limitToApp.setBorder(new EmptyBorder(1, 5, 1, 1));
			limitToApp.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					onlyShowForApplication = limitToApp.isSelected();
					reloadUI();
				}
				
			});
			snapshotManagementPanel.add(limitToApp);
		}
			
		
		// snapshotListPanel is a single panel held in a field and reused across reloads;
		// buildSnapshotsPanel fills it once it is attached.
		snapshotManagementPanel.add(snapshotListPanel);					
		
		buildSnapshotsPanel();
	}
	
	private String getDialogTitle()
	{
		// With no policy the title reads "Snapshot List: All Snapshots" whatever
		// onlyShowForApplication holds.
		String appname = appPolicy != null && onlyShowForApplication ?
			appPolicy.getPrimaryLabel() : "All Snapshots";
		return "Snapshot List: " + appname;		
	}
	
	private void buildSnapshotsPanel()
	{
		// The header and row panels are new on every call, so a re-sort discards the old rows; the
		// row panel leaves a 1-pixel gap between grid rows.
		snapshotListPanel.setLayout(new MigLayout());
		snapshotListHeader = new JPanel(new MigLayout("ins 1"));
		snapshotListRows = new JPanel(new MigLayout("ins 1", MIG_COLUMNS, "[]1[]"));
				
		snapshotListRows.setBackground(Color.WHITE);
		snapshotListRows.setOpaque(true);
		
		snapshotListPanel.removeAll();		
		snapshotListPanel.add(snapshotListHeader, "wrap");		
		JScrollPane scroller = new JScrollPane(snapshotListRows);
		scroller.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		snapshotListPanel.add(scroller);		
		
		// Headings are recreated on every rebuild so each SortableColumnHeading constructor picks
		// the arrow for the current sort; the index given to setSortAction must match the
		// heading's own index.
		final JLabel dateTimeLabel = new SortableColumnHeading("Date/Time",0);
		setSortAction(dateTimeLabel, 0);

		final JLabel labelNotesLabel = new SortableColumnHeading("Label / Notes",1);
		setSortAction(labelNotesLabel, 1);

		final JLabel viewContextLabel = new SortableColumnHeading("View Context",2);
		setSortAction(viewContextLabel, 2);

		final JLabel fileSizeLabel = new SortableColumnHeading("File Size",3);
		setSortAction(fileSizeLabel, 3);
		
		// boldFont is also read by addRow for the snapshot titles, so it has to be set before the
		// rows are added below.
		boldFont = dateTimeLabel.getFont().deriveFont(Font.BOLD);
		dateTimeLabel.setFont(boldFont);
		labelNotesLabel.setFont(boldFont);
		viewContextLabel.setFont(boldFont);
		fileSizeLabel.setFont(boldFont);
				
		addTitleRowComponents(snapshotListHeader, 			
			new JLabel(""),
			dateTimeLabel,
			labelNotesLabel,
			viewContextLabel,
			fileSizeLabel,
			new JLabel(""),
			0);
				
		int rowCount = 2;
		for (SnapshotMetadata smd : snapshots)			
			addRow(snapshotListRows,smd,rowCount++);
				
		BlueSwingUtilities.reallyReallyRevalidate(snapshotManagementPanel);
	}
		
	private Comparator<SnapshotMetadata> getOrdering()
	{
		// Worked case: the default sortColumn 0 with sense false returns a wrapper that negates
		// SnapshotOrdering.DateTime; after one click on Label, sortColumn 1 with sense true
		// returns SnapshotOrdering.Label as is.
		final Comparator<SnapshotMetadata> forward = orderings[sortColumn];
		if (columnSenseIsForward[sortColumn])
			return forward;
		return new Comparator<SnapshotMetadata>() {
			public int compare(SnapshotMetadata o1, SnapshotMetadata o2)
			{
				return -forward.compare(o1,o2);
			}			
		};
	}

	/**
	 * Lays out one snapshot as two grid rows plus a divider: row one holds the Select button, the
	 * date/time spanning both rows, the bold title, the view context and a blank cell spanning
	 * both rows; row two holds a blank cell in the button's size group "sg" and the notes spanning
	 * two columns; the bottom-bordered notch then spans the full width as a separator.
	 */
	private void addRow(JComponent row, final SnapshotMetadata sm, int rowcount)
	{	
		JButton selbut = new JButton("Select >");
		selbut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				MachinePairFinderPage.select(wizard, new ModelGraphSource.SnapshotDataSource(sm));
			}
			
		});	
				
		JLabel dateTimeLabel = new JLabel();
		// Without a time selection the date/time cell stays empty; otherwise HTML puts the
		// selection's left time, formatted in 12-hour time by dateFormat, above its duration on a
		// second line.
		if (sm.timeSelection != null)
			dateTimeLabel.setText(
				"<html>" + 
				dateFormat.format(Long.valueOf(sm.timeSelection.getLeftTime())) + 
				"<br/>" + 
				Duration.calculateDuration(sm.timeSelection));
		JLabel smLabel = new JLabel(sm.title);
		smLabel.setFont(boldFont);
		
		JLabel notesLabel = new JLabel();
		// Null notes leave the cell blank; otherwise the tooltip repeats the notes text.
		if (sm.notes != null) {
			notesLabel.setText(sm.notes);
			notesLabel.setToolTipText(sm.notes);
		}
		
		JLabel viewContextLabel = new JLabel();
		// The "<html>" prefix makes Swing render the view context string as HTML.
		viewContextLabel.setText("<html>"+sm.getViewContextString());

		String sizeGroup = "sg";		
		row.add(selbut, sizeGroup);
		String colFormat = "top";
		row.add(dateTimeLabel, "spany 2, " + colFormat);
		row.add(smLabel, colFormat);
		row.add(viewContextLabel, colFormat);
		row.add(new JLabel(""), colFormat + ", spany 2, wrap");
		row.add(new JLabel(""), "sg, " + colFormat);
		row.add(notesLabel, "span 2, " + colFormat+ ", wrap");
		
		JPanel notch = new JPanel();
		notch.setBorder(BorderFactory.createMatteBorder(0,0,1,0,
			ZenlaVioColors.LIGHT_GRAY_C0));
		notch.setOpaque(false);
		row.add(notch, "h 5!, gapbottom 2, span, grow");
	}
	
	private void addTitleRowComponents(JComponent row, 
		JComponent sel, JComponent dateTime, JComponent label, 
		JComponent viewContext, JComponent fileSize, JComponent scrollPadding,
		int rowCount)
	{
		// The header strip uses the same MIG_COLUMNS as the rows so each heading sits over its
		// column; overriding getBackground and isOpaque keeps it painted light gray whatever
		// setBackground or setOpaque calls are made.
		JPanel reallyNarrowLayout = new JPanel(new MigLayout(
			"gapy 1, insets 1, fill",
			MIG_COLUMNS))
		{
			public Color getBackground() {
				return ZenlaVioColors.LIGHT_GRAY_E0;
			}
			public boolean isOpaque() {
				return true;
			}
		}; 
		
		reallyNarrowLayout.setBorder(BorderFactory.createMatteBorder(0,0,1,0, Color.BLACK));
		row.add(reallyNarrowLayout, "span 7, wrap");
						
		reallyNarrowLayout.add(sel);
		reallyNarrowLayout.add(dateTime);
		reallyNarrowLayout.add(label);
		reallyNarrowLayout.add(viewContext);
		reallyNarrowLayout.add(fileSize);
		reallyNarrowLayout.add(scrollPadding, "wrap");							
	}
	
	private void setSortAction(final JLabel label, final int column)
	{
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me)
			{
				// Columns without a comparator in orderings are not sortable.
				if (column >= orderings.length)
					return;
				// A single click on the current sort column flips its sense; a single click on
				// another column switches to it and keeps that column's stored sense; other click
				// counts re-sort without changing the state.
				if (me.getClickCount()==1)
				{
					if (sortColumn == column) {
						columnSenseIsForward[sortColumn] = !columnSenseIsForward[sortColumn];
					} else {
						sortColumn = column;
					}
				}
			
				// Sorts the list in place and rebuilds only the list panel; the title and checkbox
				// are left as they are.
				Collections.sort(snapshots, getOrdering());				
				buildSnapshotsPanel();
			}
		});		
	}
	
	private void buildSnapshotsList()
	{
		// A new list on each load, so sorting it never reorders the collection returned by
		// ClientSnapshotMetadata.
		snapshots = new ArrayList<SnapshotMetadata>();
		if (onlyShowForApplication) {
			snapshots.addAll(ClientSnapshotMetadata.getMatchingSnapshots(appPolicy));
		} else {
			snapshots.addAll(ClientSnapshotMetadata.getCurrentCopy());
		}
		Collections.sort(snapshots, getOrdering());
	}
	
	/**
	 * Column heading that sets its sort arrow only at construction from the outer sortColumn and
	 * columnSenseIsForward; it never updates itself, so a sort change shows only once the headings
	 * are rebuilt.
	 */
	private class SortableColumnHeading extends JLabel
	{
		private final int colIndex;		
		public SortableColumnHeading(String text, int colIndex)
		{
			super(text);
			this.colIndex = colIndex;			
			setHorizontalTextPosition(JLabel.LEFT);
			setArrowIcon();
		}

		public void setArrowIcon()
		{
			// Up arrow for forward sense, down arrow for reversed, no icon on unsorted columns;
			// the constructor places the text left of the icon.
			if (sortColumn == colIndex)
			{
				if (columnSenseIsForward[colIndex]) 
					setIcon(ABlueNodeRenderer.sortArrowUpIcon);
				else
					setIcon(ABlueNodeRenderer.sortArrowDownIcon);
			}
			else {
				setIcon(null);
			}
		}
	}
	
	@Override
	protected String getPageTitle() {
		return "Choose a Snapshot";
	}
	
	@Override
	protected String getPageDescription() {
		return "Compare your starting view to a Snapshot ";
	}

	@Override
	public void smokeReport(File file) { }

}
