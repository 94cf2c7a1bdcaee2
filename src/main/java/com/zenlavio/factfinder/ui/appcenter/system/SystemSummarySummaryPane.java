/*
 * Summary pane of the system summary: a bold "System Summary" title over two stacked top-five
 * panels, applications by average response time and machines by CPU.
 */
package com.zenlavio.factfinder.ui.appcenter.system;

import com.zenlavio.factfinder.ui.appcenter.AppCenter;
import com.zenlavio.factfinder.ui.appcenter.AppCenterSummaryPane;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class SystemSummarySummaryPane extends AppCenterSummaryPane {

	public SystemSummarySummaryPane(AppCenter holder) {
		super(holder);

		final JLabel summaryLabel = new JLabel("System Summary");
		summaryLabel.setFont(summaryLabel.getFont().deriveFont(Font.BOLD, 14f));
		summaryLabel.setToolTipText("System Summary");
		// The title width is capped at the pane's maximum name-label width.
		titlePanel.add(summaryLabel, "growx, wmax " + getNameLabelMaxWidth());

		bodyPanel.setLayout(new MigLayout("gap 3 12, wrap 2"));
		bodyPanel.setOpaque(false);

		// Each panel spans both body columns at a fixed 90% width. A new picker instance is
		// created for each panel.
		bodyPanel.add(new AppCenterTopApps(holder, new AppCenterTopApps.ARTData()), "span 2, w 90%!");
		bodyPanel.add(new AppCenterTopMachines(holder, new AppCenterTopMachines.CpuData()), "span 2, w 90%!");
	}

	@Override
	public Color getBackground() {
		return ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_COLOR;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	protected Color getHeaderColor() {
		return ZenlaVioColors.APPCENTER_SYSTEM_SUMMARY_HEADER_COLOR;
	}

	/**
	 * No work is done here when the app map is redrawn.
	 */
	@Override
	public void appMapWasRedrawn() {
	}
}
