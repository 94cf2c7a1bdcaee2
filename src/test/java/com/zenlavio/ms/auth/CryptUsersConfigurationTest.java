/*
 * Crypt.main prints a hash of the password to standard output; the test captures it, puts it into
 * a Users.xml template and reads that back, so authUser is checked against a hash made exactly as
 * an administrator would make it. The second test changes passwords, roles and users in memory and
 * round-trips them through serializeToFile and deserializeFromFile. authUser signals refusal only
 * by throwing LoginException, which assertRefused relies on.
 */
package com.zenlavio.ms.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlavio.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.security.auth.login.LoginException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The way an administrator adds an account: hash the password with Crypt and put the hash into
 * config/Users.xml.
 */
public class CryptUsersConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * HASH is the placeholder replaced with Crypt's output; carol is stored as a non-admin.
	 */
	private static final String UsersXml = "<object-stream>\n"
			+ "  <com.zenlavio.ms.auth.UsersConfiguration>\n"
			+ "    <users>\n"
			+ "      <entry>\n"
			+ "        <string>carol</string>\n"
			+ "        <com.zenlavio.ms.auth.UsersConfiguration_-User>\n"
			+ "          <passwordHash>HASH</passwordHash>\n"
			+ "          <admin>false</admin>\n"
			+ "        </com.zenlavio.ms.auth.UsersConfiguration_-User>\n"
			+ "      </entry>\n"
			+ "    </users>\n"
			+ "  </com.zenlavio.ms.auth.UsersConfiguration>\n"
			+ "</object-stream>\n";

	@Test
	public void cryptHashIsAcceptedFromUsersXml() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush keeps the printed hash from sitting in the buffer; the old stream comes back
		// in finally so a failing Crypt leaves later tests printing normally.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// The dollar signs and the space must survive hashing unchanged: the same password
			// without the space is refused below.
			Crypt.main(new String[] { "pa$$ word" });
		} finally {
			System.setOut(old);
		}
		// trim drops the line end println adds.
		String hash = bytes.toString("UTF-8").trim();

		File usersXml = tmp.newFile("Users.xml");
		IOUtils.copyToFileFromString(UsersXml.replace("HASH", hash), usersXml);
		UsersConfiguration users = (UsersConfiguration) IOUtils.deserializeFromFile(usersXml);

		// Returning without a LoginException is the pass.
		users.authUser("carol", "pa$$ word");
		assertFalse(users.isAdmin("carol"));
		assertRefused(users, "carol", "pa$$word");
		assertRefused(users, "dave", "pa$$ word");
	}

	@Test
	public void passwordAndRoleChangesSurviveUsersXml() throws Exception {
		UsersConfiguration users = new UsersConfiguration();
		users.addUser("admin", "first", true);
		users.addUser("bob", "b0b", false);
		users.modifyUserPassword("admin", "second");
		users.modifyUserRole("bob", true);
		// Removing a name that is not there does not throw, or the test would stop here.
		users.removeUser("nobody");

		File usersXml = tmp.newFile("Users.xml");
		IOUtils.serializeToFile(users, usersXml);
		UsersConfiguration read = (UsersConfiguration) IOUtils.deserializeFromFile(usersXml);

		assertTrue(read.equals(users));
		read.authUser("admin", "second");
		assertRefused(read, "admin", "first");
		assertTrue(read.isAdmin("bob"));
		// admin plus bob, promoted above, makes two.
		assertTrue(read.numAdminUsers() == 2);
		read.removeUser("bob");
		// After removing bob one user remains, and the copy no longer equals the original.
		assertTrue(read.numUsers() == 1 && !read.equals(users));
	}

	private static void assertRefused(UsersConfiguration users, String name, String password) {
		try {
			users.authUser(name, password);
			fail(name + "/" + password + " was accepted");
		} catch (LoginException expected) {
		}
	}
}
