/*
 * Builds the license admin page and rebuilds it from scratch each time the panel becomes visible.
 * init registers a hierarchy listener that calls refreshUI, and without init nothing ever fills
 * the page. refreshUI clears the content pane and reads the connected-agent count from the console
 * live model and the license from ConsoleMain. It then adds a two-column grid of headings and
 * values, and for express trials a purchase link. Non-express editions also get a contact note,
 * turned red when the collector limit is exceeded. A separator and a scrollable license tab from
 * AboutDialog follow.
 */
package com.zenlavio.factfinder.ui.admin;

import com.zenlavio.factfinder.ui.components.ColoredPanel;
import com.zenlavio.factfinder.ui.console.ConsoleMain;
import com.zenlavio.factfinder.ui.help.AboutDialog;
import com.zenlavio.factfinder.ui.plaf.ZenlaVioColors;
import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.factfinder.ui.util.BrowserUtils;
import com.zenlavio.license.License;
import com.zenlavio.license.LicenseUtils;
import com.zenlavio.ms.server.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class LicenseInfoPanel extends AbstractAdminPanel {
	public static final AdminAction ACTION = new AdminAction("licenseInfo", "License", "License Info", null, KeyEvent.VK_L);
	
	private static final String FeatureTitle = "License Info";
	private static final String FeatureSubheading = "FactFinder License Information";
	
	/**
	 * Reassigned on each refresh that reaches the non-express branch; for express editions they
	 * keep whatever an earlier refresh left, or null.
	 */
	protected JPanel licenseTextPanel;
	protected JLabel licenseLabel;

	public LicenseInfoPanel(AdminContext adminContext) {
		super(adminContext, ACTION, AdminCategoryAction.SERVER);
	}
	
	@Override
	public AdminPanel init() {
		super.init();
		// The flag mask ignores parent and displayability changes; only a change in showing state
		// gets through, and only becoming visible triggers a rebuild, so hiding leaves the old
		// content in place.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// listen for show and hide events only.
				if (HierarchyEvent.SHOWING_CHANGED != (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED))
					return; // do nothing if it was some other property that changed.
				// execute this code when we're put within a visible parent.
				if (LicenseInfoPanel.this.isShowing()) {
					refreshUI();
				}
			}
		});
		return this;
	}
	
	@Override
	public String getName() {
		return FeatureTitle;
	}

	@Override
	public String getSubheading() {
		return FeatureSubheading;
	}
	
	public void refreshUI() {
		// A hidden panel is not rebuilt; the next SHOWING_CHANGED event refreshes it once it is
		// visible.
		if (!isShowing())
			return;
		// Every component is recreated below, so clearing first keeps rows from piling up across
		// repeated shows.
		getContentPane().removeAll();
		
		BlueSwingUtilities.checkSwingThread();
		JPanel licensePanel = new ColoredPanel(Color.white);
		// No insets; each row pairs a right-aligned bold heading with a left-aligned value, and
		// "wrap" ends the row, giving two columns.
		licensePanel.setLayout(new MigLayout("ins 0"));

		// We need some live model data to fill in labels below.
		int nc = ConsoleMain.getConsoleLiveModel().getNumConnectedAgents();
		// Computed once and reused for both the red "Collectors Detected" row and the red contact
		// note further down.
		boolean exceeded = ConsoleMain.getServerLicense().isNumCollectorsExceeded(nc);

		// Collectors allowed (show only for non express editions)
		if (!ConsoleMain.isExpressEdition()) {
			licensePanel.add(new JLabel("<html><b>Collector Licenses:"), "align right");
			licensePanel.add(new JLabel(ConsoleMain.getServerLicense().getNumCollectorsText()), "align left, wrap");
			
			// Collectors Detected
			String label = "<html>";
			String text;
			if(exceeded) {
				label = label +  "<font color=red>";
				text = "<html><font color=red>" + nc + " (Your FactFinder license has been exceeded)";
			} else {
				text = Integer.toString(nc);
			}
			licensePanel.add(new JLabel(label + "<b>Collectors Detected:"), "align right");
			licensePanel.add(new JLabel( text ), "align left, wrap");
		}

		License license = ConsoleMain.getServerLicense();
		
		// Licensee
		licensePanel.add(new JLabel("<html><b>Licensee:"), "align right");
		licensePanel.add(new JLabel(license.licensee), "align left, wrap");
		
		// License Type
		licensePanel.add(new JLabel("<html><b>License Type:"), "align right");
		licensePanel.add(new JLabel(license.type.getEditionName()), "align left, wrap");
		
		// Express licenses show the collector's IP or host name as LicenseUtils derives it from
		// the license.
		if (license.type.isExpressEdition()) {
			licensePanel.add(new JLabel("<html><b>Collector:"), "align right");
			licensePanel.add(new JLabel(LicenseUtils.getCollectorIpOrHostName(license)), "align left, wrap");
		}
		// License Expiration
		licensePanel.add(new JLabel("<html><b>License Expiration:"), "align right");
		licensePanel.add(new JLabel(license.getExpirationDateText()), "align left, wrap");

		
		getContentPane().add(licensePanel);

		if (ConsoleMain.isExpressEditionTrial()) {
			// The link opens the express purchase URL with parameters, parented to the admin
			// context's window.
			JEditorPane purchaseLinkPane = BrowserUtils.createEditorPaneHyperlink( "Purchase License", Globals.getExpressPurchasePageUrlWithParameters(), getAdminContext().getParentWindow());
			getContentPane().add(purchaseLinkPane, "gaptop 10");
		}

		if (!ConsoleMain.isExpressEdition()) {
			String s = "To modify your license, please contact Acme Corp at sales@acme.example or at 1-555-010-0199.";
			if (exceeded) {
				// license was exceeded - so show it in red
				s = "<font color=red>" + s + "</font>";
			}
			// Added after the optional red wrap so "<html>" is always the first token, which
			// JLabel needs before it renders the markup.
			s = "<html>" + s;
			licenseLabel = new JLabel(s);
			licenseTextPanel = new ColoredPanel(ZenlaVioColors.LIGHT_CREAM);
			licenseTextPanel.setLayout(new BorderLayout());
			licenseTextPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
			licenseTextPanel.add(licenseLabel);
			licenseTextPanel.setAlignmentX(LEFT_ALIGNMENT);

			getContentPane().add(licenseTextPanel, "growx, gaptop 5");
		}
		getContentPane().add(new JSeparator(), "growx, gaptop 5, gapbottom 5");
		JComponent tab = AboutDialog.buildLicenseTab();
		tab.setAlignmentX(LEFT_ALIGNMENT);
		JScrollPane sp = new JScrollPane(tab);
		sp.setAlignmentX(LEFT_ALIGNMENT);
		// "push, grow" lets the scrolled license tab take all remaining space below the separator.
		getContentPane().add(sp, "push, grow");
	}
}
