package com.zenlavio.factfinder.ui.map.render;

import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.trace.CmtvAnalyses;

import java.awt.Font;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;

/**
 * Shows a scalar value in bold 18-point type, using the bottleneck foreground colour when flagged.
 * Each setText rebuilds the tooltip: a fixed bottleneck message quoting the threshold percentage,
 * or the value followed by " think time". getToolTipString passes that text to the node tooltip
 * mechanism.
 */
public class ScalarLabel extends JLabel implements IBlueToolTip {
	private boolean bottleneck = false;

	public ScalarLabel(boolean bottleneck) {
		this.bottleneck = bottleneck;
		if (bottleneck) {
			setForeground(ZenlaVioColors.COLOR_PROCESS_BOTTLENECK_FOREGROUND);
		}
		setBorder(ProcessViewRenderer.LABEL_BORDER);
		// Deriving from the current font keeps its family and changes only style and size.
		setFont(getFont().deriveFont(Font.BOLD, 18.0f));
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		if (bottleneck) {
			setToolTipText("Transaction bottleneck" + " - value is > " + CmtvAnalyses.TxBottleneckThresholdPercent
				+ "% of total execution time");
		}
		else {
			setToolTipText(text + " think time");
		}
	}

	@Override
	public String getToolTipString(Point2D pointOnNodeRenderer) {
		return getToolTipText();
	}

	@Override
	public JToolTip getToolTipComponent(JComponent rendererComponent) {
		return super.createToolTip();
	}
}
