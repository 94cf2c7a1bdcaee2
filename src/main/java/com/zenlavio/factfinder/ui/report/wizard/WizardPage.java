/*
 * Base panel for wizard steps: a white header with the step title and an optional description, a
 * content panel that subclasses fill, and a button bar with Cancel and Back helpers. Subclasses
 * supply the title, description and smokeReport, and may override onBeforeShow and dispose, which
 * WizardFrame calls when it shows or removes a page.
 */
package com.zenlavio.factfinder.ui.report.wizard;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public abstract class WizardPage extends JPanel {

	protected final JPanel headerPanel = new JPanel();
	protected final JPanel contentPanel = new JPanel();
	protected final JPanel buttonPanel = new JPanel(new MigLayout());
	protected final WizardFrame wizard;
	
	public WizardPage(WizardFrame wizard) {
		super();
		this.wizard = wizard;
		setLayout(new MigLayout("fill"));
		add(headerPanel, "north");
		add(contentPanel, "grow");
		add(buttonPanel, "south");
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		headerPanel.setOpaque(true);
		headerPanel.setBackground(Color.white);
		// getPageTitle and getPageDescription are called here, inside the superclass constructor,
		// so implementations can't rely on their own instance fields being set; a null title or
		// description is simply left out, otherwise the header reads for example "<type title>
		// Report - Step 1: Choose a Snapshot".
		String headerText = wizard.getReportType().getTitle() + " Report - Step " + wizard.getStepNumber();
		String pageTitle = getPageTitle();
		if (pageTitle != null) {
			headerText += ": " + pageTitle;
		}
		JLabel wizardTitle = new JLabel(headerText);
		wizardTitle.setFont(wizardTitle.getFont().deriveFont(Font.BOLD, 18f));
		wizardTitle.setBorder(new EmptyBorder(10, 10, 10, 10));
		headerPanel.add(wizardTitle);
		String pageDescription = getPageDescription();
		if (pageDescription != null) {
			JLabel description = new JLabel(pageDescription);
			description.setBorder(new EmptyBorder(5, 20, 10, 10));
			headerPanel.add(description);
		}
	}
	
	public abstract void smokeReport(File targetFile) throws Exception;

	protected abstract String getPageTitle();

	protected abstract String getPageDescription();
	
	protected void onBeforeShow() {
		
	}
	
	protected void dispose() { // Subclasses can override
		
	}

	protected JButton createNextButton() {
		return new JButton("Next >");
	}
	
	protected void addButton(JButton b) {
		buttonPanel.add(b);
	}
	
	protected void addCancelButton() {
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				wizard.dispose();				
			}
		});
		// "push" lets the Cancel cell take the spare width, so buttons added after it sit toward
		// the right.
		buttonPanel.add(cancel, "push");
	}

	protected void addBackButton() {
		JButton back = new JButton("< Back");
		back.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Goes back by popping this page off the wizard's stack, which disposes it and
				// removes it from the frame.
				wizard.selectPreviousPage();
			}
		});
		buttonPanel.add(back);
	}
	
}
