package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app against the backend stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	@Before
	public void setUp() throws Exception {
		Servers.start();
	}

	@After
	public void tearDown() {
		XMPPTransfer.CloseConnection();
	}

	static String selfMadeNumber() {
		return "555" + (100000000L + new Random().nextInt(899999999));
	}

	@Test
	public void aRegisteredNumberGetsItsAccountAndLogsIntoTheXmppServer() throws Exception {
		String number = selfMadeNumber();
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(number);
		Servers.waitFor(() -> !App.XMPPGlobals.getMyXmppJid().equals(""));
		assertEquals(32, App.XMPPGlobals.getMyXmppUserid().length());

		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		XMPPTransfer.StartXmpp();
		Servers.waitFor(() -> {
			XMPPTCPConnection connection = App.XMPPGlobals.getXMPPConnection();
			return connection != null && connection.isAuthenticated();
		});
		assertTrue(App.XMPPGlobals.getXMPPConnection().getUser().toString().startsWith(App.XMPPGlobals.getMyXmppJid() + "@xmpp-server.example"));
	}
}
