/*
 * Lays out the App Center summary pane as a bordered vertical stack: a 42-pixel title panel sits
 * over a body panel that subclasses fill. The title panel's colour comes from getHeaderColor each
 * time it is painted. Subclasses also decide how to react when the map is redrawn.
 */
package com.zenlavio.factfinder.ui.appcenter;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * App Center Summary Pane.
 * 
 */
public abstract class AppCenterSummaryPane extends JPanel {

	protected final AppCenter appCenter;

	/**
	 * Maximum width of the time label for historical time.
	 */
	private static final int TIME_LABEL_HISTORY_MAX_WIDTH = 120;

	/**
	 * Maximum width of the time label for live time.
	 */
	private static final int TIME_LABEL_LIVE_MAX_WIDTH = 30;

	protected JPanel titlePanel;
	protected JPanel bodyPanel;

	public AppCenterSummaryPane(AppCenter appCenter) {
		this.appCenter = appCenter;
		this.setLayout(new MigLayout("fillx, flowy, ins 0, gap 0 0"));
		this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, ZenlaVioColors.APPCENTER_GREY_BORDER_COLOR));

		// Title panel
		this.titlePanel = new JPanel(new MigLayout("ins 0 5 0 0, fillx, wrap 2", "[::398]")) {
			@Override
			public Color getBackground() {
				// The colour is fetched on every call, so a subclass can change it without
				// rebuilding the panel.
				return getHeaderColor();
			}

			@Override
			public boolean isOpaque() {
				// The panel is forced opaque so that Swing fills it with the header colour.
				return true;
			}
		};

		// Body panel
		this.bodyPanel = new JPanel(new MigLayout("ins 0"));

		this.add(this.titlePanel, "h 42, growx");
		this.add(this.bodyPanel, "growx");
	}

	protected abstract Color getHeaderColor();

	protected int getNameLabelMaxWidth() {
		// Evaluates to 392 pixels: SUMMARY_WIDTH of 400 less 12.
		return AppCenterContentPane.SUMMARY_WIDTH - 12;
	}

	public abstract void appMapWasRedrawn();
	
	protected static final int APP_SUMMARY_CHART_HEIGHT = 125;
	protected static final int APP_SUMMARY_CHART_WIDTH = 158;
	protected static final int APP_SUMMARY_BIG_CHART_HEIGHT = 150;
	protected static final int APP_SUMMARY_BIG_CHART_WIDTH = 340;
}
