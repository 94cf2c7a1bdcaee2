package com.zenlavio.ms.auth;

import com.zenlavio.factfinder.ui.console.CommandLineAuthUI;
import com.zenlavio.factfinder.ui.console.ConsoleAuthUI;
import com.zenlavio.factfinder.ui.console.WindowsAuthWidget;

import java.io.IOException;
import java.util.Properties;

/**
 * Asks the client for a Windows name and password, or for single sign-on as the current Windows
 * user. For single sign-on the callback carries back a remote object through which the server runs
 * the token handshake.
 */
public class WindowsAuthCallback implements BlueCallback {
	public static final long serialVersionUID = -4340201105503348691L;

	private String name;
	private String password;
	private RWindowsAuth singleSignOn;

	public void setNameAndPassword(String name, String password) {
		this.name = name;
		this.password = password;
		this.singleSignOn = null;
	}

	public void markSingleSignOn() throws IOException {
		this.name = WindowsAuthUtils.getCurrentUsername();
		this.password = null;
		this.singleSignOn = WindowsAuthUtils.exportClientAuth();
	}

	@Override
	public void copyFrom(BlueCallback copyFrom) {
		WindowsAuthCallback other = (WindowsAuthCallback) copyFrom;
		this.name = other.name;
		this.password = other.password;
		this.singleSignOn = other.singleSignOn;
	}

	/**
	 * Uses the Username and Password properties when a name is given, else single sign-on.
	 */
	@Override
	public void handleCommandLineAuth(Properties properties) throws IOException {
		String user = CommandLineAuthUI.getAuthProp(properties, FactFinderLoginModule.NameCallbackPrompt);
		if (user != null) {
			setNameAndPassword(user, CommandLineAuthUI.getAuthProp(properties, FactFinderLoginModule.PasswordCallbackPrompt));
		} else {
			markSingleSignOn();
		}
	}

	@Override
	public ConsoleAuthUI.AuthUIWidget buildUI() {
		return new WindowsAuthWidget(this);
	}
}
