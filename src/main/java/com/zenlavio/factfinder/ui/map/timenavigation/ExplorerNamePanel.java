/*
 * Shows an explorer's name on two lines in a grey side panel, moving the word Explorer onto the
 * second line and colouring the first line by explorer type.
 */
package com.zenlavio.factfinder.ui.map.timenavigation;

import com.zenlavio.factfinder.ui.appex.ExplorerType;
import com.zenlavio.factfinder.ui.components.BlueLabel;
import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueFrame;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class ExplorerNamePanel extends ColoredPanel
{
	protected static final Color HEADING_COLOR = ZenlaVioColors.GRAY;

	private BlueLabel				firstLineLabel;
	private BlueLabel				secondLineLabel;

	public ExplorerNamePanel()
	{
		this(null, ExplorerType.UNKNOWN);
	}
	
	public ExplorerNamePanel(String name, ExplorerType type)
	{
		super(ZenlaVioColors.LIGHT_GRAY_F4);
		// flowy stacks the two labels, the negative vertical gap pulls them closer, and the push
		// row keeps them at the top.
		setLayout(new MigLayout("fill, flowy, gapy -3, ins 2 7 0 5", "", "[][]push"));
		
		setBorder(new MatteBorder(0, 0, 0, 1, ZenlaVioColors.LIGHT_GRAY_C8));

		firstLineLabel = new BlueLabel();
		firstLineLabel.setFont(BlueFonts.BOLD_HEADING_FONT);
		
		secondLineLabel = new BlueLabel();
		secondLineLabel.color(HEADING_COLOR);
		secondLineLabel.setFont(BlueFonts.HEADING_FONT);
		
		add(firstLineLabel);
		add(secondLineLabel);
		
		refreshUI(name, type);
	}
	
	public void refreshUI(String name, ExplorerType type) {
		
		// A null name leaves both labels and the colour as they were, which is how the no-argument
		// constructor starts out.
		if (name == null) {
			return;
		}
		
		firstLineLabel.color(ZenlaVioColors.getExplorerTypeColor(type));
		// Splits at the first match: Application Explorer gives Application over Explorer, and any
		// text after the match is dropped, so Test Explorer Plus shows Test over Explorer.
		int pos = name.indexOf(" Explorer");
		if (pos >= 0) {
			firstLineLabel.setText(name.substring(0, pos));
			secondLineLabel.setText("Explorer");
		} else {
			// The second line is cleared here, so no text from an earlier call remains.
			firstLineLabel.setText(name);				
			secondLineLabel.setText("");
		}
		
	}
	
	public static void main(String[] args)
	{
		ExplorerNamePanel panel = new ExplorerNamePanel();
		BlueFrame.showInFrame(panel, new Dimension(350, 80));
		panel.refreshUI("Test Explorer", ExplorerType.UNKNOWN);
	}
}
