/*
 * Swaps between the live controls and the historical header plus controls, depending on whether
 * the tab's time selection is live. All three child panels are built once in the constructor; each
 * refreshUI removes everything, re-adds the set for the current mode and refreshes it from the
 * tab. initActions binds the children's actions, and refreshUI stores the tab that updateLiveDate
 * later reuses, so updateLiveDate needs a prior refreshUI.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TimeControlsPanel extends ColoredPanel {
	private FactFinderTab tab;
	private boolean doubleHeight;
	private boolean historyHeaderOnRight;
	protected LiveTimeControlsPanel liveTimeControls;
	protected HistoricalTimeControlsPanel historicalTimeControls;
	protected HistoricalTimeControlsPanel.HeaderPanel historicalTimeControlsHeader;

	public TimeControlsPanel(boolean opaque, boolean doubleHeight, boolean historyHeaderOnRight) {
		super(opaque ? Color.WHITE : null);
		this.doubleHeight = doubleHeight;
		this.historyHeaderOnRight = historyHeaderOnRight;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder());

		this.liveTimeControls = new LiveTimeControlsPanel(doubleHeight, opaque);
		this.historicalTimeControlsHeader = new HistoricalTimeControlsPanel.HeaderPanel(doubleHeight ? 0 : 2, opaque);
		this.historicalTimeControls = new HistoricalTimeControlsPanel(doubleHeight, opaque);
		setHorizontalMargins(8);
	}

	public void setHorizontalMargins(int margin) {
		liveTimeControls.setBorder(new EmptyBorder(2, margin, 2, margin));

		// With the header on the right it gets a 1 pixel left line and 8 pixel padding on both
		// sides; on the left, with margin 12, it gets 12 pixels left and 8 right, plus a 1 pixel
		// right line only in double height.
		int leftMargin = historyHeaderOnRight ? 8 : margin;
		int rightMargin = 8;
		int extraMatteBorderLeft = historyHeaderOnRight ? 1 : 0;
		int extraMatteBorderRight = historyHeaderOnRight ? 0 : (doubleHeight ? 1 : 0);
		historicalTimeControlsHeader.setBorder(new CompoundBorder(
				new MatteBorder(0, extraMatteBorderLeft, 0, extraMatteBorderRight, ZenlaVioColors.LIGHT_GRAY_D8),
				new EmptyBorder(2, leftMargin, 2, rightMargin)));

		historicalTimeControls.setBorder(new EmptyBorder(2, margin, 2, margin));
	}

	public void initActions(FactFinderTab tab) {
		liveTimeControls.initActions(tab);
		historicalTimeControlsHeader.initActions(tab);
	}

	public void refreshUI(FactFinderTab tab) {
		// Precondition: a non-null tab, checked only when assertions are enabled.
		assert(tab!=null);
		this.tab = tab;

		ViewModel vm = new ViewModel();
		// Only isLive is filled; the nested view models keep their defaults because the refresh
		// below reads nothing else.
		vm.isLive = tab.getTimeSelection().isLive();

		refreshUI(vm, tab);
	}

	protected void refreshUI(ViewModel vm, FactFinderTab tab) {
		// Clearing first keeps the live and historical panels from showing together after a mode
		// change.
		removeAll();
		if(vm.isLive) {
			add(liveTimeControls);
			liveTimeControls.refreshUI(tab);
		} else {
			// The header docks on the side chosen at construction; the controls take the remaining
			// center.
			add(historicalTimeControlsHeader, historyHeaderOnRight ? BorderLayout.EAST : BorderLayout.WEST);
			add(historicalTimeControls, BorderLayout.CENTER);
			historicalTimeControlsHeader.refreshUI(tab);
			historicalTimeControls.refreshUI(tab);
		}
	}

	public void updateLiveDate() {
		// Uses the tab stored by the last public refreshUI; until then the field is null.
		liveTimeControls.refreshTime(tab);
	}

	public LiveTimeControlsPanel getLiveTimeControlsPanel() {
		return liveTimeControls;
	}

	public HistoricalTimeControlsPanel getHistoricalTimeControlsPanel() {
		return historicalTimeControls;
	}

	public HistoricalTimeControlsPanel.HeaderPanel getHistoricalTimeControlsHeaderPanel() {
		return historicalTimeControlsHeader;
	}

	public static class ViewModel {
		boolean isLive;
		LiveTimeControlsPanel.ViewModel liveViewModel = new LiveTimeControlsPanel.ViewModel();
		HistoricalTimeControlsPanel.ViewModel historicalViewModel = new HistoricalTimeControlsPanel.ViewModel();

		/**
		 * Builds a historical-mode sample that carries both nested test models.
		 */
		public static ViewModel createTestModel() {
			ViewModel vm = new ViewModel();
			vm.isLive = false;
			vm.liveViewModel = LiveTimeControlsPanel.ViewModel.createTestModel();
			vm.historicalViewModel = HistoricalTimeControlsPanel.ViewModel.createTestModel();

			return vm;
		}
	}
}
