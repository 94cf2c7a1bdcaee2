/*
 * Padded table-cell label whose string form is its own text.
 */
package com.zenlavio.factfinder.ui.alerts;

import com.zenlavio.factfinder.ui.components.BlueLabel;

import java.awt.Insets;

public class BlueLabelPanel extends BlueLabel
{
	public BlueLabelPanel(String text){
		super(text);
	}

	@Override
	public Insets getInsets(Insets insets){
		return new Insets(2, 5, 2, 5);
	}

	@Override
	public String toString(){
		return getText();
	}
}
