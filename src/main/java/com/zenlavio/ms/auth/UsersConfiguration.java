package com.zenlavio.ms.auth;

import com.zenlavio.util.io.XstreamSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.mindrot.jbcrypt.BCrypt;

/**
 * The local user accounts (config/Users.xml): user name to bcrypt password hash and role. Passwords
 * are hashed as soon as they are set, so only hashes are stored or sent to consoles.
 */
public class UsersConfiguration implements XstreamSerializable {
	public static final long serialVersionUID = 5254677888188071882L;

	private final HashMap<String, User> users;

	/** No accounts; add one with a hash from com.zenlavio.ms.auth.Crypt. */
	public UsersConfiguration() {
		users = new HashMap<String, User>();
	}

	/** Copy constructor. Users are immutable, so they are shared with config. */
	public UsersConfiguration(UsersConfiguration config) {
		users = new HashMap<String, User>(config.users);
	}

	/**
	 * An unknown user and a wrong password fail alike.
	 */
	public void authUser(String name, String password) throws LoginException {
		User user = users.get(name);
		if (user == null || !user.checkPassword(password)) {
			throw new FailedLoginException("Invalid user name or password.");
		}
	}

	/** False for unknown users. */
	public boolean isAdmin(String name) {
		User user = users.get(name);
		return user != null && user.admin;
	}

	public List<FactFinderPrincipal> getAllUsersAsPrincipals() {
		List<FactFinderPrincipal> result = new ArrayList<FactFinderPrincipal>();
		for (Map.Entry<String, User> e : users.entrySet()) {
			result.add(new FactFinderPrincipal(e.getKey(), e.getValue().admin));
		}
		return result;
	}

	/** Replaces any existing account of that name. */
	public void addUser(String name, String rawPassword, boolean admin) {
		users.put(name, new User(User.bcrypt(rawPassword), admin));
	}

	public void removeUser(String name) {
		users.remove(name);
	}

	/** Unknown users are ignored. */
	public void modifyUserRole(String name, boolean admin) {
		User user = users.get(name);
		if (user != null) {
			users.put(name, new User(user.passwordHash, admin));
		}
	}

	/** Unknown users are ignored. */
	public void modifyUserPassword(String name, String rawPassword) {
		User user = users.get(name);
		if (user != null) {
			users.put(name, new User(User.bcrypt(rawPassword), user.admin));
		}
	}

	public boolean containsUsername(String name) {
		return users.containsKey(name);
	}

	public int numUsers() {
		return users.size();
	}

	public int numAdminUsers() {
		int n = 0;
		for (User user : users.values()) {
			if (user.admin) n++;
		}
		return n;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof UsersConfiguration) && users.equals(((UsersConfiguration) o).users);
	}

	@Override
	public int hashCode() {
		return users.hashCode();
	}

	public static class User implements XstreamSerializable {
		public static final long serialVersionUID = -5275987597059852159L;

		private final String passwordHash;
		private final boolean admin;

		User(String passwordHash, boolean admin) {
			this.passwordHash = passwordHash;
			this.admin = admin;
		}

		/** The bcrypt hash (with a fresh salt) that Users.xml stores for a password. */
		public static String bcrypt(String password) {
			return BCrypt.hashpw(password, BCrypt.gensalt());
		}

		/** A missing or malformed stored hash matches no password. */
		boolean checkPassword(String password) {
			try {
				return passwordHash != null && BCrypt.checkpw(password, passwordHash);
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof User)) return false;
			User u = (User) o;
			return admin == u.admin && (passwordHash == null ? u.passwordHash == null : passwordHash.equals(u.passwordHash));
		}

		@Override
		public int hashCode() {
			return (passwordHash == null ? 0 : passwordHash.hashCode()) ^ (admin ? 1 : 0);
		}
	}
}
