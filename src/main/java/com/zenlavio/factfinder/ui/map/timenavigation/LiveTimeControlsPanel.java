/*
 * Shows the live-mode header of the map's time controls: a "Live View" title with the rolling
 * window length, the date and time at the right edge of the tab's time selection, and a button
 * that opens the time range dialog. The constructor lays out the labels, initActions adds the
 * history button, and refreshUI or refreshTime fill in the text afterwards. Connection state comes
 * from whether the console holds a server connection; without one the title turns gray and the
 * date and time are blanked.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.FactFinderTab;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.util.DateUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class LiveTimeControlsPanel extends ColoredPanel {
	private static final String TIME_RANGE_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/time_range_76x21.png";
	/**
	 * The leading slash makes the resource path absolute on the classpath, so the class used for
	 * the lookup does not affect which file is found.
	 */
	private static ImageIcon TIME_RANGE_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(TIME_RANGE_ICON_PATH));
	private static final String TIME_RANGE_DISABLED_ICON_PATH = "/com/zenlavio/factfinder/ui/resource/time_range_disabled_76x21.png";
	private static ImageIcon TIME_RANGE_DISABLED_ICON = new ImageIcon(ABlueNodeRenderer.class.getResource(TIME_RANGE_DISABLED_ICON_PATH));
	public final static Color DISCONNECTED_COLOR = ZenlaVioColors.LIGHT_GRAY_A8;

	private boolean doubleHeight;
	private boolean opaque;
	private BlueLabel liveLabel = new BlueLabel();
	private JButton historyButton = new JButton();
	private JLabel dateLabel = new JLabel();
	private JLabel timeLabel = new JLabel();
	private FactFinderTab tab;

	public LiveTimeControlsPanel() {
		this(true, true);
	}

	public LiveTimeControlsPanel(boolean doubleHeight, boolean opaque) {
		this(doubleHeight, opaque, null);
	}

	public LiveTimeControlsPanel(boolean doubleHeight, boolean opaque, String lastDuration) {
		super(opaque ? ZenlaVioColors.LIVE_BG_COLOR : null);
		this.opaque = opaque;
		this.doubleHeight = doubleHeight;

		// Three columns: the title cell, a 15 to 20 pixel gap, the date and time cell, then a
		// pushing gap so the history button added later by initActions sits at the far right.
		setLayout(new MigLayout("ins 0, fill, aligny center, gapy 0", "[]15:20:20[]push[]", ""));

		liveLabel.setFont(BlueFonts.BOLD_HEADING_FONT);
		// split 2 makes this label share its cell with the "(last ...)" label; with doubleHeight,
		// flowy stacks the two vertically instead of side by side.
		add(liveLabel, "split 2" + (doubleHeight ? ", flowy" : "") + ", align left center, h 18!, pad -3 0 0 0");
		// A null lastDuration falls back to the "10 minutes" wording.
		add(new BlueLabel("(last " + (lastDuration == null ? "10 minutes" : lastDuration) + ")").color(ZenlaVioColors.GRAY).fontSize(11), "gapy 0");

		dateLabel = new BlueLabel().color(ZenlaVioColors.GRAY);
		timeLabel = new JLabel();
		// Double height stacks the date above the time; single height puts the time first and the
		// date after it on one row.
		if (doubleHeight) {
			add(dateLabel, "split 2, flowy, align right center, h 18!");
			add(timeLabel, "right, gapy 0");
		} else {
			add(timeLabel, "split 2, align right center");
			add(dateLabel);
		}

		historyButton.setContentAreaFilled(false);
		historyButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));
	}

	public void refreshUI(FactFinderTab tab) {
		this.tab = tab;
		// Visibility follows the tab on every refresh, but the button only belongs to the panel if
		// initActions added it.
		historyButton.setVisible(tab.allowShowHistoryButton());
		refreshTime(tab);
		BlueSwingUtilities.reallyReallyRevalidate(this);
	}

	public void refreshUI(ViewModel vm, FactFinderTab tab) {
		refreshTime(vm);
		BlueSwingUtilities.reallyReallyRevalidate(this);
	}

	public void initActions(FactFinderTab tab) {
		// When the tab disallows the history button this returns before the button is added, so
		// the panel never shows one. A null tab, as in main, skips binding an action but still
		// adds the styled button.
		if(tab!=null) {
			if(!tab.allowShowHistoryButton()) {
				return;
			}

			historyButton.setAction(ShowTimeSelectionDialogAction.buildButtonAction(tab));
		}

		// Clearing the text after setAction keeps the action's name from appearing beside the
		// icon.
		historyButton.setText(null);
		historyButton.setIcon(TIME_RANGE_ICON);
		historyButton.setDisabledIcon(TIME_RANGE_DISABLED_ICON);
		historyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		historyButton.setToolTipText("Change time range to view historical data");
		add(historyButton, "gapleft 25");
	}

	public void refreshTime(FactFinderTab tab) {
		ViewModel vm = new ViewModel();
		// Connected only means the console currently reports a non-null server connection.
		vm.isConnected = ConsoleMain.getServerConnection() != null;

		// The right edge of the selection is the latest moment of the live window, so it is the
		// time displayed.
		Date currTime = new Date(tab.getTimeSelection().getRightTime());
		vm.date = DateUtils.DATE_MEDIUM.format(currTime);
		vm.time = DateUtils.TIME_SHORT_TZ.format(currTime);

		refreshTime(vm);
	}

	public void refreshTime(ViewModel vm) {
		if(vm.isConnected) {
			liveLabel.setText("Live View");
			liveLabel.color(ZenlaVioColors.LIVE_COLOR);
			dateLabel.setText(vm.date);
			timeLabel.setText(vm.time);
		} else {
			liveLabel.setText("Live View (disconnected)");
			liveLabel.color(DISCONNECTED_COLOR);
			dateLabel.setText("");
			timeLabel.setText("");
		}
	}

	/**
	 * Plain data holder for refreshTime; createTestModel supplies fixed sample values used by
	 * main.
	 */
	public static class ViewModel {
		public boolean isConnected;
		public String date;
		public String time;

		public static ViewModel createTestModel() {
			ViewModel vm = new ViewModel();
			vm.isConnected = true;
			vm.date = "2/1/2013";
			vm.time = "2:00 PM EST";
			return vm;
		}
	}

	/**
	 * Standalone demo: shows a default double-height, opaque panel in a 350 by 80 frame filled
	 * from test values, with no tab.
	 */
	public static void main(String[] args) {
		LiveTimeControlsPanel ctrls = new LiveTimeControlsPanel();
		BlueFrame.showInFrame(ctrls, new Dimension(350, 80));
		ctrls.refreshUI(ViewModel.createTestModel(), null);
	}
}
