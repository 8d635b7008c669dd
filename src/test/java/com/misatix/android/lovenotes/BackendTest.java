/*
 * Runs phone-number registration, XMPP login, contact sync, number verification and template
 * download against the servers that Servers.start brings up before each test, and closes the XMPP
 * connection after each. Each test starts an asynchronous app action and then polls with
 * Servers.waitFor on state the app leaves behind: App.XMPPGlobals, the contacts database, the
 * queue of started activities or TemplateManager. Phone numbers are drawn at random on every call,
 * so each run registers accounts that did not exist before.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.util.Random;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The app against the backend stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	@Before
	public void setUp() throws Exception {
		Servers.start();
	}

	@After
	public void tearDown() {
		// Drops any session StartXmpp opened, so the next test does not begin already logged in.
		XMPPTransfer.CloseConnection();
	}

	static String selfMadeNumber() {
		// nextInt(899999999) returns 0..899999998, so the suffix spans 100000000..999999998 and
		// always has nine digits; a draw of 0 gives "555100000000".
		return "555" + (100000000L + new Random().nextInt(899999999));
	}

	@Test
	public void aRegisteredNumberGetsItsAccountAndLogsIntoTheXmppServer() throws Exception {
		String number = selfMadeNumber();
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(number);
		// Registration answers asynchronously, so the test waits until the userid is set and has
		// exactly 32 characters.
		Servers.waitFor(() -> App.XMPPGlobals.getMyXmppUserid() != null && App.XMPPGlobals.getMyXmppUserid().length() == 32);

		// The login is started only after this device's number is stored under "XmppPhoneNr" and
		// the userid is known.
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		XMPPTransfer.StartXmpp();
		Servers.waitFor(() -> {
			XMPPTCPConnection connection = App.XMPPGlobals.getXMPPConnection();
			return connection != null && connection.isAuthenticated();
		});
		// The authenticated user address must begin with the app's own jid followed by the
		// server's domain.
		assertTrue(App.XMPPGlobals.getXMPPConnection().getUser().toString().startsWith(App.XMPPGlobals.getMyXmppJid() + "@xmpp-server.example"));
	}

	static String realNumber() {
		// nextInt(8999999) returns 0..8999998, so the suffix spans 1000000..9999998, always seven
		// digits; a draw of 2345678 gives "00491703345678".
		return "0049170" + (1000000 + new Random().nextInt(8999999));
	}

	/** Registers a number as another device would, then turns this device back into itself. */
	static String registerOtherDevice(String deviceId, String number) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The real ANDROID_ID is kept so it can be put back once the other device's registration
		// is done.
		String myDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// Clearing the userid lets the wait below detect the new answer; a value left from an
		// earlier registration would end the wait at once.
		App.XMPPGlobals.setMyXmppUserid("");
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(number);
		Servers.waitFor(() -> !App.XMPPGlobals.getMyXmppUserid().equals(""));
		// Restores this device's id before returning, while the userid still holds the value
		// registered for deviceId.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, myDeviceId);
		return App.XMPPGlobals.getMyXmppUserid();
	}

	@Test
	public void contactSyncFillsInRegisteredContactsAndClearsUnregisteredOnes() throws Exception {
		// Three fresh numbers, of which only the friend's gets registered.
		String friend = realNumber(), stranger = realNumber(), me = realNumber();
		String friendUserid = registerOtherDevice("friend-device", friend);
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		// The friend is stored with empty id fields, which the sync must fill in.
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact(friend, "", "", "Friend", null, null, null, false, null, null, null, false, 0));
		// The stranger is stored with a value in its first jid slot, which the sync must clear
		// because the number is not registered.
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact(stranger, stranger, "", "Stranger",
				new String[] {"stalejid", "", "", "", ""}, null, null, false, null, null, null, false, 0));

		// Permission to send contacts and this device's own number are both set before the sync
		// starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("userAllowedSendingContacts", true).commit();
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", me);
		XMPPTransfer.SyncContacts(true, true);
		Servers.waitFor(() -> !App.XMPPGlobals.mSyncContactsIsRunning);

		// Column 1 must hold the userid registered for the friend, and column 6 a 32-character
		// value; for the stranger, column 6 must end up empty.
		assertEquals(friendUserid, XMPPTransfer.getStringFromContactDBbyPhonenumber(friend, 1));
		assertEquals(32, XMPPTransfer.getStringFromContactDBbyPhonenumber(friend, 6).length());
		assertEquals("", XMPPTransfer.getStringFromContactDBbyPhonenumber(stranger, 6));
	}

	@Test
	public void aNumberTheBackendCannotVerifyIsRefusedWithAnAlert() throws Exception {
		// The two-digit number is expected to be refused, and the refusal arrives asynchronously,
		// so the test polls the queue of started activities.
		new XMPPPhonenumber(RuntimeEnvironment.getApplication()).StartPhonenumberverification("12", false, false, false);
		Servers.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// getNextStartedActivity also removes the intent that peekNextStartedActivity only looked
		// at.
		Intent alert = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(XMPPAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cant_create_temp_account), alert.getStringExtra("ALERT_MSG"));
	}

	@Test
	public void templatesAndTheirSheetsComeFromTheTemplateHost() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Servers.refreshTemplatesUntil(1001);
		boolean categoryArrived = false;
		// The loop ORs over every category, so one category with id 70 is enough to pass.
		for (TemplateManager.Category category : TemplateManager.sheetCategories)
			categoryArrived |= category.id == 70;
		assertTrue(categoryArrived);
		Bitmap sheet = TemplateManager.getSheetBitmap(context, 1001, true);
		// A width of 458 shows that the bitmap is the image the template host served.
		assertEquals(458, sheet.getWidth());
		assertTrue(TemplateManager.isSheetAvailable(context, 1001, false));
	}
}
