/*
 * Base dialog built on the JIDE StandardDialog. Subclasses build their buttons with createOKButton
 * and createCancelButton, or with buildDefaultButtonPanel; initComponents then finds the button
 * named "OK", makes it the focused and default button, and installs a cancel action. Both button
 * paths end in fireOkAction or fireCancelAction. These record the dialog result and, if
 * shouldCloseDialog allows, hide or dispose the dialog according to its default close operation.
 * The class also offers a hidden URL-error label and a static OK/Cancel confirmation helper.
 */
package com.zenlavio.factfinder.ui.util;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Abstract class used as base class for ZenlaVio dialogs.
 */
public abstract class BlueDialog extends StandardDialog {
    /**
     * Assigned only by createUrlErrorField; printURLError dereferences it, so that method must run
     * first or printURLError throws a NullPointerException.
     */
    protected JComponent urlError;
    
    /**
     * @see javax.swing.JDialog#JDialog(java.awt.Frame)
     */
    public BlueDialog(Frame owner) throws HeadlessException {
        // The constructors chain: no title means null, and the two-argument form always makes the
        // dialog modal.
        this(owner, null);
    }

    /**
     * @see javax.swing.JDialog#JDialog(java.awt.Frame, java.lang.String, boolean)
     */
    public BlueDialog(Frame owner, String title) throws HeadlessException {
        this(owner, title, true);
    }

    /**
     * @see javax.swing.JDialog#JDialog(java.awt.Frame, java.lang.String, boolean)
     */
    public BlueDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
    }
    
    /**
     * A dialog owned by another dialog is always modal.
     */
    public BlueDialog(Dialog dialog, String title) throws HeadlessException {
    	super(dialog, title, true);
    }

    /**
     * @see com.jidesoft.dialog.StandardDialog#initComponents()
     */
    @Override
    protected void initComponents() {
    	super.initComponents();
    	if (this.getButtonPanel() != null) {
    		// The lookup matches the name that createOKButton sets. Panels built with
    		// buildDefaultButtonPanel therefore get their OK button as the initial focus, the
    		// default action and the Enter-key default button. A button from elsewhere gets this
    		// only if it is named "OK".
    		final Component buttonByName = this.getButtonPanel().getButtonByName("OK");
    		if (buttonByName != null) {
    			this.setInitFocusedComponent(buttonByName);
    			if (buttonByName instanceof AbstractButton)
    				this.setDefaultAction(((AbstractButton) buttonByName).getAction());
    			if (buttonByName instanceof JButton)
    	    		this.getRootPane().setDefaultButton((JButton) buttonByName);
    		}
    	}
		// The default cancel action goes through fireCancelAction, so the result becomes
		// RESULT_CANCELLED and shouldCloseDialog is honoured, the same as with the Cancel button.
		this.setDefaultCancelAction(new AbstractAction(JideSwingUtilities.getCancelString(this.getLocale())) {
			public void actionPerformed(ActionEvent e) {
				BlueDialog.this.fireCancelAction();
			}
		});
    }
    
    public void packAndShow() {
    	this.pack();
    	if (this.getParent() != null)
    		this.setLocationRelativeTo(this.getParent());
    	// setVisible comes last because, for a modal dialog, it blocks until the dialog closes.
    	this.setVisible(true);
    }
    
    protected final JButton createOKButton() {
    	JButton okButton = new JButton(new AbstractAction(this.getOkButtonText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				BlueDialog.this.fireOkAction();
			}
    	});
    	// This name must stay "OK"; initComponents searches the button panel for it.
    	okButton.setName("OK");
    	return okButton;
    }
    
    protected final JButton createCancelButton() {
    	JButton cancelButton =  new JButton(new AbstractAction(this.getCancelButtonText()) {
			public void actionPerformed(ActionEvent e) {
				BlueDialog.this.fireCancelAction();
			}
    	});
    	cancelButton.setName("CANCEL");
    	return cancelButton;
    }
    
    /**
     * Puts OK in the affirmative slot and cancel in the cancel slot, with 10 pixels of empty
     * border above and below, 5 pixels at the sides, and a 10-pixel gap between button groups.
     */
    protected final ButtonPanel buildSimpleButtonPanel(AbstractButton okButton, AbstractButton cancelButton, int alignment) {
        ButtonPanel buttonPanel = new ButtonPanel(alignment);
    	buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
    	buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
        buttonPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
        buttonPanel.setGroupGap(10);
        return buttonPanel;
    }

    protected final ButtonPanel buildDefaultButtonPanel() {
        return this.buildSimpleButtonPanel(this.createOKButton(), this.createCancelButton(), SwingConstants.CENTER);
    }
    
    protected JComponent createUrlErrorField() {
        this.urlError = new JLabel("<html><font color='red'>Unable to launch browser.</font> Please visit http://support.example");
        this.urlError.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        this.urlError.setVisible(false);
        return this.urlError;
    }

    protected void printURLError(){
        this.urlError.setVisible(true);
    }

    /**
     * Hides or disposes of the dialog according to its default close operation.
     */
    protected final void performDefaultCloseOperation() {
        // HIDE_ON_CLOSE only hides the dialog, so it can be shown again; DISPOSE_ON_CLOSE releases
        // it. DO_NOTHING_ON_CLOSE and any other value leave the dialog open.
        switch (this.getDefaultCloseOperation()) {
            case JDialog.HIDE_ON_CLOSE:
                this.setVisible(false);
                break;
            case JDialog.DISPOSE_ON_CLOSE:
                this.dispose();
            case JDialog.DO_NOTHING_ON_CLOSE:
            default:
                break;
        }
    }
    
    /**
     * Whether to run the default dialog close operation after an OK or cancel action.
     */
    protected boolean shouldCloseDialog() {
    	// Returning false keeps the dialog open while fireOkAction and fireCancelAction still
    	// record the result.
    	return true;
    }
    
    protected String getOkButtonText() {
    	return JideSwingUtilities.getOKString(this.getLocale());
    }
    
    protected String getCancelButtonText() {
    	return JideSwingUtilities.getCancelString(this.getLocale());
    }
    
    protected final void fireOkAction() {
    	// The result is set before closing, so code that runs after a modal setVisible returns
    	// already sees it.
    	this.setDialogResult(StandardDialog.RESULT_AFFIRMED);
    	if (this.shouldCloseDialog())
    		this.performDefaultCloseOperation();
    }
    
    protected void fireCancelAction() {
    	this.setDialogResult(StandardDialog.RESULT_CANCELLED);
    	if (this.shouldCloseDialog())
    		this.performDefaultCloseOperation();
    }

    /**
     * Returns true only when the first option, okText, is chosen. Choosing Cancel gives 1 and
     * closing the window gives CLOSED_OPTION (-1), so both return false.
     */
    public static boolean showConfirmationDialog(Component parentComponent, String title, Object message, String okText) {
    	Object[] options = { okText, "Cancel"};
        return JOptionPane.showOptionDialog(parentComponent,
                message, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                options, options[0]) == 0;
    }
}
