/*
 * Centered, text-free label for boolean table cells: it shows a check image for true and nothing
 * for false, and toString reports "true" or "false" depending on whether an icon is set.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.map.render.ABlueNodeRenderer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class CheckMarkPanel extends JLabel
{
	private static final String CheckMarkIconPath = "/com/zenlavio/factfinder/ui/resource/check.png";
	/**
	 * Loaded once per class, through ABlueNodeRenderer's resource lookup, and shared by all
	 * instances.
	 */
	private static final ImageIcon CheckMarkImageIcon = new ImageIcon(ABlueNodeRenderer.class.getResource(CheckMarkIconPath));

	public CheckMarkPanel(boolean checked){
		super(null, (checked ? CheckMarkImageIcon : null), JLabel.CENTER); // no text
	}
	
	@Override
	public String toString(){
		return Boolean.toString(this.getIcon() != null);
	}
}
