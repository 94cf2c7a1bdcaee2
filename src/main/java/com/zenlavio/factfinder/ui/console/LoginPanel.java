/*
 * Draws the gradient-backed header of the login window: a heading image, a version image, an
 * optional blue "beta" label, a subheading, a slot for the caller's fields panel, and a logo
 * underneath. The images load from classpath resources through ConsoleMain's class when the class
 * is initialized.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.GradientPanel;
import com.zenlavio.factfinder.ui.plaf.BlueFonts;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.util.VersionUtils;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * This panel is a wrapper around an externally-supplied JPanel that holds the text fields.
 */
public class LoginPanel extends GradientPanel {

	private static final String LoginDialogHeadingPath = "/com/zenlavio/factfinder/ui/resource/login_heading.png";
	/**
	 * A leading slash makes getResource search from the classpath root; a missing resource gives
	 * null, and ImageIcon then throws during static initialization.
	 */
	public static final ImageIcon LoginDialogHeadingImage = new ImageIcon(ConsoleMain.class.getResource(LoginDialogHeadingPath));

	private static final String VersionNumberPath = "/com/zenlavio/factfinder/ui/resource/version_number.png";
	public static final ImageIcon VersionNumberImage = new ImageIcon(ConsoleMain.class.getResource(VersionNumberPath));

	private static final String LoginDialogSubheadingPath = "/com/zenlavio/factfinder/ui/resource/login_subheading.png";
	public static final ImageIcon LoginDialogSubheadingImage = new ImageIcon(ConsoleMain.class.getResource(LoginDialogSubheadingPath));

	private static final String LogoPath = "/com/zenlavio/factfinder/ui/resource/logo_130x32.png";
	public static final ImageIcon LogoImage = new ImageIcon(ConsoleMain.class.getResource(LogoPath));

	private JPanel fieldsPanel;

	public LoginPanel() {
		super(ZenlaVioColors.LIGHT_GRAY_E8, ZenlaVioColors.GRAY_BG);
		setLayout(new MigLayout("ins 15 60 15 60, gapy 10, alignx center"));
		setOpaque(false);

		boolean beta = VersionUtils.isBeta();
		// The split count puts the heading, the version and, in beta builds, the beta label into
		// one row: 3 cells when beta, otherwise 2.
		add(new JLabel(LoginDialogHeadingImage), "alignx center, gaptop 10, gapbottom 3, split "+(beta ? "3" : "2"));
		add(new JLabel(VersionNumberImage), "alignx center, bottom, gapleft 5, gapbottom 3, gapright 0");
		if (beta) {
			JLabel betaLabel = new JLabel("beta");
			betaLabel.setForeground(ZenlaVioColors.BLUE);
			betaLabel.setFont(BlueFonts.LARGE_SEMIBOLD_BODYTEXT_FONT);
			add(betaLabel, "bottom, gapleft 0");
		}
		// newline ends the split row, so the subheading starts its own row.
		add(new JLabel(LoginDialogSubheadingImage), "newline, alignx center, wrap");
		// A placeholder container; setFieldsPanel swaps its content, so the caller's fields sit
		// between the subheading and the logo.
		fieldsPanel = new JPanel(new BorderLayout());
		fieldsPanel.setOpaque(false);
		add(fieldsPanel, "gaptop 20, wrap");
		add(new JLabel(LogoImage), "alignx center, gaptop 10, wrap");
	}


	public void setFieldsPanel(JPanel panel) {
		// removeAll comes first, so repeated calls replace the fields panel instead of stacking
		// panels.
		fieldsPanel.removeAll();
		fieldsPanel.add(panel, BorderLayout.CENTER);
	}
}
