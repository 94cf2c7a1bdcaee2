/*
 * Makes a JButton that looks like a hyperlink. init removes the filled background and the
 * mnemonic, and sets an underlined 11-point label font with the link-blue foreground. Every
 * constructor ends by calling init.
 */
package com.zenlavio.factfinder.ui.components;

import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class LinkButton extends JButton {

	public LinkButton() {
		this(null, null);
		init();
	}

	public LinkButton(Icon icon) {
		this(null, icon);
		init();
	}

	public LinkButton(String str) {
		this(str, null);
		init();
	}

	public LinkButton(Action a) {
		this();
		// init runs again after setAction because the action can set a mnemonic, and init clears
		// it back to 0.
		setAction(a);
		init();
	}

	public LinkButton(String text, Icon icon) {
		super(text, icon);
		init();
	}

	protected void init() {
		setContentAreaFilled(false);
		setMnemonic(0);
		setFont(BlueFonts.LABEL_FONT_UNDERLINED11);
		setForeground(ZenlaVioColors.LINK_BLUE);
	}
}
