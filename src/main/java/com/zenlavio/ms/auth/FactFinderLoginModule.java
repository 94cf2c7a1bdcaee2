/*
 * A JAAS login module that checks a name and password against the current stored users
 * configuration. login asks the callback handler for both, authenticates through a copy of the
 * configuration, and adds a FactFinderPrincipal marked as admin or not. commit does nothing
 * further, and abort and logout both remove that principal.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.BlueStringUtils;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang3.ArrayUtils;

public class FactFinderLoginModule implements LoginModule {
	
	public static final String NameCallbackPrompt = "Username";
	public static final String PasswordCallbackPrompt = "Password";
	
	private Subject subject;
	private CallbackHandler callbackHandler;
	private FactFinderPrincipal principal;
	
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,	Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}
	
	@Override
	public boolean login() throws LoginException {
		NameCallback name = new NameCallback(NameCallbackPrompt);
		PasswordCallback pass = new PasswordCallback(PasswordCallbackPrompt, false);
		
		Callback[] callbacks = new Callback[]{name, pass};
		
		try {
			// Handler errors are logged and make login return false instead of throwing.
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			Globals.Log.error("Error logging in: " + e, e);
			return false;
		} catch (UnsupportedCallbackException e) {
			Globals.Log.error("Error logging in: " + e, e);
			return false;
		}
		
		String userName = BlueStringUtils.nonNull(name.getName());

		// Works on the copy from getCurrentCopy, which is taken under that class's lock.
		UsersConfiguration config = MsUsersConfiguration.getCurrentCopy();
		boolean admin;
		
		try {
			// A null password array is treated as empty. A failed authUser throws LoginException,
			// which is logged and then rethrown, so no principal is added.
			char[] password = (pass != null) ? pass.getPassword() : null;
			config.authUser(userName, new String(ArrayUtils.nullToEmpty(password)));
		} catch (LoginException e) {
			Globals.Log.info("User " + userName + " attempted to login unsuccessfully.");
			throw e;
		}
		admin = config.isAdmin(userName);

		// The principal is added here rather than in commit; abort and logout remove it again.
		principal = new FactFinderPrincipal(userName, admin);
		subject.getPrincipals().add(principal);

		return true;
	}

	@Override
	public boolean commit() throws LoginException {
		return true;
	}
	@Override
	public boolean abort() throws LoginException {
		// abort reuses logout, so both leave the subject without this module's principal and
		// return true.
		return logout();
	}
	@Override
	public boolean logout() throws LoginException {
		if (principal != null) {
			subject.getPrincipals().remove(principal);
			principal = null;
		}
		return true;
	}
}
