/*
 * Checks log-in, log-out and account verification of the shared AccountManager against a
 * StandInServer started once for the class. That server's constructor points the account URL
 * system properties at it. Tests that repoint those properties restore them in finally, so later
 * tests reach the class's server again.
 */
package com.ralvevio.action;

import static com.ralvevio.StandInServer.PASSWORD;
import static com.ralvevio.StandInServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvevio.StandInServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AccountManagerTest {

	private static StandInServer standIn;

	@BeforeClass
	public static void startStandIn() throws IOException {
		standIn = new StandInServer();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.close();
	}

	private AccountManager account = AccountManager.getInstance();

	@Test
	public void theAccountLogsInAndOutAndAWrongPasswordOrNoServerIsRefused() throws IOException {
		// The refused log-in comes first, so isAccountValid is seen false before any successful
		// log-in in this test.
		assertFalse(account.login(USER.toCharArray(), "wrong".toCharArray()));
		assertFalse(account.isAccountValid());

		assertTrue(account.login(USER.toCharArray(), PASSWORD.toCharArray()));
		assertTrue(account.isAccountValid());
		assertNotNull(account.getCurrentSession());

		assertTrue(account.logout());
		assertFalse(account.isAccountValid());
		// After log-out the session is expected to be the empty string, not null.
		assertEquals("", account.getCurrentSession());

		String url = System.getProperty("account.StartSession.url");
		// Nothing is expected to answer on port 1, so login must throw an IOException with the
		// message below rather than return false.
		System.setProperty("account.StartSession.url", "https://localhost:1/StartSession.php");
		try {
			account.login(USER.toCharArray(), PASSWORD.toCharArray());
			fail("no server, no log-in");
		} catch (IOException e) {
			assertEquals("Unable to connect to the server.", e.getMessage());
		} finally {
			System.setProperty("account.StartSession.url", url);
		}
	}

	@Test
	public void aPasswordWithFormCharactersReachesTheServerAsTyped() throws IOException {
		// The second StandInServer's constructor overwrites all three account URL properties, so
		// they are saved here and restored in finally.
		String[] calls = { "StartSession", "TerminateSession", "ResetToken" };
		String[] urls = new String[calls.length];
		for (int i = 0; i < calls.length; i++) {
			urls[i] = System.getProperty("account." + calls[i] + ".url");
		}
		// The password holds &, = and + and the text %25, each with a meaning in a form-encoded
		// body, and this server accepts only that exact password.
		StandInServer other = new StandInServer("a&b=c+d%25");
		try {
			assertTrue(account.login(USER.toCharArray(), "a&b=c+d%25".toCharArray()));
			assertTrue(account.verifyAccount(USER.toCharArray(), "a&b=c+d%25".toCharArray()));
		} finally {
			other.close();
			for (int i = 0; i < calls.length; i++) {
				System.setProperty("account." + calls[i] + ".url", urls[i]);
			}
		}
	}

	@Test
	public void verifyAccountGivesTheSignInContextOnlyToTheAccount() throws IOException {
		assertTrue(account.verifyAccount(USER.toCharArray(), PASSWORD.toCharArray()));
		assertNotNull(account.getValidContext());

		// A failed verification is expected to clear the context an earlier success left.
		assertFalse(account.verifyAccount(USER.toCharArray(), "wrong".toCharArray()));
		assertNull(account.getValidContext());
	}
}
