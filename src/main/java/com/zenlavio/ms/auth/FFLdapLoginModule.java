/*
 * A JAAS login module that wraps the JDK's LdapLoginModule to authenticate against LDAP, then
 * decides whether the user is an admin, a plain user or refused. initialize builds the wrapped
 * module with a callback handler that records the user name. After an LDAP login it can also read
 * the user's memberOf groups by reflecting on the wrapped module's private fields. commit matches
 * the user principals and collected groups against the admin and user regex filters and adds a
 * FactFinderPrincipal to the subject; abort and logout remove that principal before delegating.
 */
package com.zenlavio.ms.auth;

import com.zenlavio.ms.server.Globals;
import com.zenlavio.util.PropertyUtils;
import com.sun.security.auth.UserPrincipal;
import com.sun.security.auth.module.LdapLoginModule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class FFLdapLoginModule implements LoginModule {
	
	/**
	 * The option key that turns the group lookup on or off; the lookup runs when the option is
	 * absent.
	 */
	public static final String GetGroupsConfigKey = "zenlavio.ldapGroups";
	public static final String AdminFilterConfigKey = "zenlavio.adminFilter";
	public static final String UserFilterConfigKey = "zenlavio.userFilter";
	public static final String DebugConfigKey = "debug";

	/**
	 * Group names collected during login and matched against the filters in commit.
	 */
	private final Set<String> groups = new HashSet<String>();
	
	private Subject subject;
	private String adminFilter;
	private String userFilter;
	/**
	 * The wrapped LDAP module, to which every JAAS phase is delegated.
	 */
	private LdapLoginModule proxy;
	/**
	 * Set from the NameCallback when the wrapped module asks for credentials, and used for the
	 * principal and for log messages.
	 */
	private String userName;
	private FactFinderPrincipal principal;

	@Override
	public void initialize(final Subject subject, final CallbackHandler callbackHandler, Map<String, ?> sharedState, final Map<String, ?> options) {
		this.subject = subject;
		
		// Without an admin filter no one is admin; the user filter defaults to ".*", which
		// matches every name, so any authenticated user is then a user.
		adminFilter = PropertyUtils.getString(options, AdminFilterConfigKey, null);
		userFilter = PropertyUtils.getString(options, UserFilterConfigKey, ".*");
		
		proxy = new LdapLoginModule() {
			@Override
			public boolean login() throws LoginException {
				boolean result = super.login();
				
				// A failure in the group lookup is logged but does not change the login result.
				try {
					if (PropertyUtils.getBoolean(options, GetGroupsConfigKey, true)) {
						getGroups();
					}
				} catch (Exception e) {
					Globals.Log.error("Failure getting group membership: " + e, e);
				}
				
				return result;
			}
			
			// looks up the user's memberOf attribute and records the groups
			@SuppressWarnings({ "rawtypes", "unchecked" })
			protected void getGroups() throws Exception, NamingException {
				// These names must match private fields of the JDK class; if one is absent,
				// getDeclaredField throws and the lookup ends as a logged failure.
				LdapContext ctx = (LdapContext) getField("ctx");
				Matcher filterMatcher = (Matcher) getField("filterMatcher");
				String userFilter = (String) getField("userFilter");
				String username = (String) getField("username");
				
				// set up search controls
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				controls.setReturningAttributes(new String[] {"memberOf"});
				controls.setReturningObjFlag(true);

				// Searches from the context root using the configured user filter with the
				// username token replaced by the escaped name; only the first result is read.
				NamingEnumeration answer = ctx.search("", replaceUsernameToken(filterMatcher, userFilter, username), controls);

				try {
				if (answer.hasMore()) {
					SearchResult result = (SearchResult) answer.next();
					Attributes attrs = result.getAttributes();
					Attribute memberOf = attrs.get("memberOf");
					
					if (memberOf != null) {
						NamingEnumeration values = memberOf.getAll();

						while (values.hasMore()) {
							String group = values.next().toString();
							groups.add(group);
							if (PropertyUtils.getBoolean(options, DebugConfigKey, false)) {
								Globals.Log.info("\t\t[FFLdapLoginModule] group " + group);
							}
						}
					}
				}
				} finally {
					// Closing in finally releases the enumeration even if reading the attributes
					// throws.
					answer.close();
				}
			}
			
			private String replaceUsernameToken(Matcher m, String input, String username) {
				// Without a matcher the filter is used as is. quoteReplacement keeps '$' and '\'
				// in the escaped name from being read as group references.
				return m != null ? m.replaceAll(Matcher.quoteReplacement(escapeFilterValue(username))) : input;
			}
			
			// escapes LDAP search filter metacharacters
			private String escapeFilterValue(String value) {
				// Each filter metacharacter becomes a backslash and its two-digit hex code, so
				// "a*b" becomes "a\2ab" and the name is matched literally.
				if (value == null) {
					return null;
				}
				StringBuilder escaped = new StringBuilder();
				for (char c : value.toCharArray()) {
					switch (c) {
						case '\\': escaped.append("\\5c"); break;
						case '*': escaped.append("\\2a"); break;
						case '(': escaped.append("\\28"); break;
						case ')': escaped.append("\\29"); break;
						case '\0': escaped.append("\\00"); break;
						default: escaped.append(c);
					}
				}
				return escaped.toString();
			}
			
			// reads a private field of LdapLoginModule
			private Object getField(String fieldName) throws Exception {
				Field field = LdapLoginModule.class.getDeclaredField(fieldName);
				field.setAccessible(true);
				// Reads from this anonymous subclass instance, whose inherited private state lives
				// in its LdapLoginModule part.
				return field.get(this);
			}
		};
		
		// look for the username
		proxy.initialize(subject, new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				// The caller's handler fills in the callbacks first; only after that is the name
				// read back.
				callbackHandler.handle(callbacks);
				
				for (Callback callback: callbacks) {
					if (callback instanceof NameCallback) {
						userName = ((NameCallback) callback).getName();
					}
				}
			}
		}, sharedState, options);
	}

	@Override
	public boolean login() throws LoginException {
		return proxy.login();
	}

	@Override
	public boolean commit() throws LoginException {
		// A commit the wrapped module declines, or a user who matches neither filter, ends in a
		// LoginException rather than in false.
		boolean committed = proxy.commit();
		
		if (committed) {
			// For example, adminFilter "cn=admins.*" matches the group "cn=admins,ou=groups",
			// which makes the user an admin, and the user filter is then not checked.
			boolean isAdmin = adminFilter != null && checkAllUserStuffAgainstFilter(adminFilter);
			if (isAdmin || checkAllUserStuffAgainstFilter(userFilter)) {
				Globals.Log.info("FFLdapLoginModule committing user " + userName + (isAdmin ? " (admin)" : ""));
				principal = new FactFinderPrincipal(userName, isAdmin);
				subject.getPrincipals().add(principal);
				return true;
			}
		}
		
		throw new LoginException("User " + userName  + " authenticated, but is not a FactFinder user or admin. Check group membership.");
	}

	// checks the subject against the specified filter to see if the user is an admin or a user. "stuff" == principals + groups
	private boolean checkAllUserStuffAgainstFilter(String filter) {
		// Only UserPrincipal entries are tested. Matching is against the whole string, so "admins"
		// does not match "cn=admins,ou=x" while ".*admins.*" does.
		for (Principal principal: subject.getPrincipals()) {
			if (principal instanceof UserPrincipal &&
			    principal.toString().matches(filter)) {
				return true;
			}
		}
		
		for (String group: groups) {
			if (group.matches(filter)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean abort() throws LoginException {
		// This module's principal is removed before delegating, so it is gone even if the wrapped
		// call throws.
		removePrincipal();
		return proxy.abort();
	}

	@Override
	public boolean logout() throws LoginException {
		removePrincipal();
		return proxy.logout();
	}

	/**
	 * A second call finds principal null and does nothing.
	 */
	private void removePrincipal() {
		if (principal != null) {
			subject.getPrincipals().remove(principal);
			principal = null;
		}
	}
}
