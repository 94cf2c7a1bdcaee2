/*
 * Shows a modal information dialog warning that a view or snapshot was built from Rewind data,
 * unless the global configuration says to skip it. A checkbox in the dialog lets the user turn the
 * warning off for later calls.
 */
package com.zenlavio.factfinder.ui;

import com.zenlavio.factfinder.GlobalUIConfiguration;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class BlackBoxDataWarningDialog {
	public static void show(final FactFinderTab tab, boolean isSnapshot) {
        if (GlobalUIConfiguration.getConfiguration().getDontShowBlackBoxWarning()) 
            return;
        
	    JPanel p = new JPanel(new BorderLayout());
	    String msg = "<html>FactFinder used Rewind data to build this " + (isSnapshot?"snapshot":"view") + ".<br/>" +
	    		"It is missing virtualization, protocol-level, and alert information." +
	    		(isSnapshot?"":"<br/>Save a snapshot to prevent this data from aging out.");
		JLabel label = new JLabel(msg);
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 15, 5));
		p.add(label, BorderLayout.CENTER);
		JCheckBox disableDialogCheckBox = new JCheckBox("Don't show me this dialog again.");
		p.add(disableDialogCheckBox, BorderLayout.SOUTH);
		// showMessageDialog blocks until the dialog is dismissed, so the checkbox below is read
		// after the user's choice.
		JOptionPane.showMessageDialog(tab, p, "Rewind Data", JOptionPane.INFORMATION_MESSAGE, null);
        // The flag is written only when the box is ticked and the flag is still unset.
        if (disableDialogCheckBox.isSelected() && !GlobalUIConfiguration.getConfiguration().getDontShowBlackBoxWarning()) 
            GlobalUIConfiguration.getConfiguration().setDontShowBlackBoxWarning(true);
	}

}
