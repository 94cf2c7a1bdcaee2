/*
 * Adds username and password fields and a Windows Integrated Security checkbox to an auth panel.
 * On finish it passes either a single-sign-on mark or the typed name and password to the callback.
 * addUITo must run before finish, because finish reads the fields that addUITo creates.
 */
package com.zenlavio.factfinder.ui.console;

import com.zenlavio.factfinder.ui.util.BlueSwingUtilities;
import com.zenlavio.ms.auth.WindowsAuthCallback;
import com.zenlavio.ms.auth.WindowsAuthUtils;
import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.SneakyThrow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class WindowsAuthWidget implements ConsoleAuthUI.AuthUIWidget {

	private final WindowsAuthCallback callback;
	private final String currentUsername;

	private JCheckBox checkBox;
	private JTextField nameField;
	private JPasswordField passField;
	/**
	 * Holds the typed username while the checkbox shows the OS user, so unticking the box restores
	 * it.
	 */
	private String tempUsername = "";


	public WindowsAuthWidget(WindowsAuthCallback callback) {
		this.callback = callback;
		currentUsername = WindowsAuthUtils.getCurrentUsername();
	}


	public void addUITo(JPanel panel) {
		panel.add(new JLabel("Username"), "align right");
		nameField = new JTextField(40);
		panel.add(nameField, "wrap, w 100:200:300, align left");

		panel.add(new JLabel("Password"), "align right");
		passField = new JPasswordField(40);
		panel.add(passField, "wrap, w 100:200:300, align left");

		checkBox = new JCheckBox("Use Windows Integrated Security");
		checkBox.setOpaque(false);
		panel.add(checkBox, "skip, wrap, w 100:200:300, align left");
		BlueSwingUtilities.requestDialogComponentFocusInWindow(checkBox);

		checkBox.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				boolean isIwaMode = checkBox.isSelected();
				nameField.setEnabled(!isIwaMode);
				passField.setEnabled(!isIwaMode);
				// Ticking swaps in the current Windows user and clears the password; unticking
				// restores the saved name but leaves the password empty.
				if (isIwaMode) {
					tempUsername = nameField.getText();
					nameField.setText(currentUsername);
					passField.setText("");
				} else {
					nameField.setText(tempUsername);
				}
			}
		});
	}


	public void finish() {
		if (checkBox.isSelected()) {
			Globals.Log.info("Attempting Windows SSO login as " + currentUsername);
			try {
				callback.markSingleSignOn();
			} catch (IOException e) {
				// The IOException from markSingleSignOn is rethrown unchecked, so finish declares
				// no throws clause.
				SneakyThrow.sneakyThrow(e);
			}
		} else {
			String name = nameField.getText();
			char[] password = passField.getPassword();
			Globals.Log.info("Attempting Windows login as " + name);
			// The char array from getPassword becomes a String, and a null array is passed on as
			// null.
			callback.setNameAndPassword(name, password == null ? null : new String(password));
		}
	}
}
