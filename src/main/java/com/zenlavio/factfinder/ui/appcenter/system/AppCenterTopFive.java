/*
 * Base panel that shows a bold two-line header above a two-column grid of name and value rows, on
 * a white background. The row count of 5 is handed to TopNPanel. Subclasses supply the items,
 * names, header title, row tooltip and click listener. The picker supplies each row's number and
 * its units. When the panel is added to a container it sets its layout and refresh handling, then
 * fills itself. Each call to updateTopNGraphs clears all children and rebuilds the header and
 * every row.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.model.application.Application;
import com.zenlavio.factfinder.model.time.TimeSelection;
import com.zenlavio.factfinder.ui.appcenter.AppListTable;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.map.timenavigation.Duration;
import com.zenlavio.factfinder.ui.model.YFilesModelMapper;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.topten.TopNDataPicker;
import com.zenlavio.factfinder.ui.topten.TopNPanel;
import com.zenlavio.util.NumberUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import net.miginfocom.swing.MigLayout;

public abstract class AppCenterTopFive<T> extends TopNPanel<T> {
	/**
	 * Point size used by every label in the header and rows.
	 */
	private static final float FONT_SIZE = 11f;

	public AppCenterTopFive(YFilesModelMapper yfmm, TopNDataPicker<T> metricPicker) {
		super(yfmm, metricPicker, 5);
	}

	@Override
	protected void initUI() {
		// "wrap 2" makes each name/value pair one grid row. The header and spacer rows take both
		// cells through "span 2".
		setLayout(new MigLayout("wrap 2, fillx, gap 0 2, ins 0"));
		setUpRefreshingAsNecessary();
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public void addNotify() {
		// Layout and rows are built before super.addNotify, so the panel has content when it gets
		// its peer. Removing and re-adding the panel repeats initUI and the refresh setup.
		initUI();
		updateTopN();
		super.addNotify();
	}

	@Override
	public Color getBackground() {
		return Color.white;
	}

	@Override
	protected void updateTopNGraphs() {
		updateTopNOnlyIfNecessary();
		// Clearing first keeps repeated updates from stacking duplicate headers and rows.
		removeAll();
		add(createHeader(), "span 2, growx");
		for (int i = 0; i < topN; i++) {
			addLine(i);
		}
	}

	protected JComponent createHeader() {
		// The current time selection decides which duration the second header line reports as
		// "Averaged over".
		TimeSelection selection = yfmm.getModelGraph().getTimeSelection();

		JLabel summaryLabel = new BlueLabel(createHeaderTitle())
				.fontSize(FONT_SIZE).fontStyle(Font.BOLD);
		summaryLabel.setBackground(Color.white);

		// Produces text of the form "(units, Averaged over X)". The units are the picker metric
		// type's long units name, and X is the abbreviation of the duration computed from the
		// selection.
		String secondLine = "(" + picker.getMetricType().getLongUnitsName() +
				", " + "Averaged over " + Duration.calculateDuration(selection).getAbbreviation() + ")";

		JLabel descriptionLabel = new BlueLabel(secondLine).fontSize(FONT_SIZE);

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		headerPanel.setBackground(Color.white);
		headerPanel.add(summaryLabel);
		headerPanel.add(descriptionLabel);
		// A one-pixel bottom line separates the header from the rows.
		headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ZenlaVioColors.DARK_GRAY_40));

		return headerPanel;
	}

	protected abstract String createHeaderTitle();

	protected abstract String getLabelTooltip();

	protected void addLine(int lineNo) {
		// Any row index at or past the list size, or any null entry, becomes a blank spacer. With
		// 3 items, rows 3 and 4 are spacers, so the panel keeps the height of five rows.
		@SuppressWarnings("NullableProblems")
		final T t = topItems.size() <= lineNo
				? null
				: topItems.get(lineNo);

		if (t == null) {
			JLabel spacerLabel = new BlueLabel(" ").fontSize(FONT_SIZE);
			spacerLabel.setBackground(Color.white);
			add(spacerLabel, "span 2, growy 0");
		} else {
			JLabel nameLabel = new BlueLabel(createOneLineName(t)) {
				@Override
				public JToolTip createToolTip() {
					// Only Application items get the richer AppListToolTip. Other item types fall
					// back to the label's default tooltip.
					if (!(t instanceof Application)) {
						return super.createToolTip();
					} else {
						return new AppListTable.AppListToolTip(this, (Application) t, false);
					}
				}
			}.fontSize(FONT_SIZE);
			nameLabel.setBackground(Color.white);
			nameLabel.setToolTipText(getLabelTooltip());

			// The row value is the picker's number, formatted and then suffixed with the metric
			// type's short units name.
			String formattedString = NumberUtils.getFullDetailsFormat(picker.getData(t));

			JLabel detailsLabel = new BlueLabel(
					formattedString + " " +
							picker.getMetricType().getShortUnitsName()).fontSize(FONT_SIZE);
			detailsLabel.setBackground(Color.white);

			// The name column is capped at 80% of the width, and the value stays right-aligned
			// without growing.
			add(nameLabel, "gap left 6, w ::80%");
			add(detailsLabel, "alignx right, growx 0");

			Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			nameLabel.setCursor(handCursor);
			detailsLabel.setCursor(handCursor);

			// One listener instance serves both labels, so a click on either the name or the value
			// acts the same way.
			MouseListener clickAdapter = createTopNMouseAdapter(t);
			detailsLabel.addMouseListener(clickAdapter);
			nameLabel.addMouseListener(clickAdapter);
		}
	}
}
