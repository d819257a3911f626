/*
 * Logs in against a local SOAP backend that is started before each test and stopped after it. The
 * tests check that a successful login fills the shared UserInfo, and that a wrong PIN or an
 * unreachable server gives the matching error code without logging in.
 */
package com.talrerex.homeport.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.SoapBackend;

import com.talrerex.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

	private SoapBackend backend;

	@Before
	public void setUp() {
		// loggedIn is static and outlives a single test, so it is reset both before and after each
		// run.
		UserSession.loggedIn = false;
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		if (backend != null) backend.stop();
		UserSession.loggedIn = false;
	}

	@Test
	public void loginFillsUserInfoFromServer() {
		assertEquals(1001, UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN));
		assertTrue(UserSession.loggedIn);
		UserInfo u = UserInfo.getInstance();
		assertEquals("Anna", u.name);
		assertEquals("anna.kowalska@example.org", u.email);
		assertEquals(29.5f, u.balance, 0.001f);
		assertEquals(60, u.eBikeMotorPower);
		assertEquals("FM1", u.getContract().businessRuleExtId);
		assertEquals(30, u.getFreeRentalMins());
	}

	@Test
	public void wrongPinAndStoppedServerAreReported() {
		assertEquals(UserSession.ERR_INVALID_CREDENTIALS, UserSession.getInstance().login(TestBackend.CARD, "9999"));
		assertFalse(UserSession.loggedIn);
		backend.stop();
		// Cleared so that tearDown does not stop the server a second time.
		backend = null;
		assertEquals(UserSession.ERR_IO_EXCEPTION, UserSession.getInstance().login(TestBackend.CARD, TestBackend.PIN));
		assertFalse(UserSession.loggedIn);
		// With the server down, a customer update is expected to report failure by returning
		// false.
		assertFalse(UpdateCustomer.getInstance().update((byte) 50, null));
	}
}
