package com.zenlavio.ms.auth;

import com.zenlavio.util.io.BlueSerializable;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * The logged-in FactFinder user, added to the JAAS subject by the login modules. It is sent to
 * consoles over RMI. Two principals are the same user when their names are equal; the role is not
 * part of the identity.
 */
public class FactFinderPrincipal implements Principal, BlueSerializable {
	public static final long serialVersionUID = 5192279976306714782L;

	private final String name;
	private final boolean admin;

	public FactFinderPrincipal(String name, boolean admin) {
		this.name = name;
		this.admin = admin;
	}

	/**
	 * The FactFinder principal of an authenticated subject, or null if no login module added one.
	 */
	public static FactFinderPrincipal get(Subject subject) {
		Set<FactFinderPrincipal> principals = subject.getPrincipals(FactFinderPrincipal.class);
		return principals.isEmpty() ? null : principals.iterator().next();
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isAdmin() {
		return admin;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof FactFinderPrincipal) && name.equals(((FactFinderPrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + (admin ? " (admin)" : "");
	}
}
