/*
 * Drives phone-number registration end to end. Settings opens in its enter-number mode, and the
 * test clicks through the number and confirmation dialogs. It then reads the code from the
 * backend's sms file or from another device's chat. XMPPPhonenumber's static mAlert is the code
 * dialog that each step waits on and types into. The helpers run in order: enterNumber, then
 * typeCode, then waitForLogin. tearDown closes the shared XMPP connection so the next test logs in
 * anew.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Registering the user's number through Settings, against the backend stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Built with the enterPhoneNumber extra, so its latest dialog is the number dialog enterNumber
	 * reads; it is also the context handed to the XMPPPhonenumber instances created in the tests.
	 */
	SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		Servers.start();
		settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("enterPhoneNumber", true)).setup().get();
	}

	@After
	public void tearDown() {
		// Connection state is static and outlives a test, so it is closed here and each test's
		// login starts without the previous one's connection.
		XMPPTransfer.CloseConnection();
	}

	/**
	 * Depth-first search of a view tree for the first EditText in child order, answering null when
	 * there is none; the code dialog's field is found this way from its window's decor view.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types a US number into Settings' number dialog and confirms it; the code dialog follows. */
	String enterNumber() throws Exception {
		// Ten-digit local number: the random part runs from 1000000 to 9999998 and so always has
		// seven digits, e.g. 212 followed by 5550100 gives 2125550100.
		String local = "212" + (1000000 + (int) (Math.random() * 8999999));
		AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Chooses the real-number option before the prefix and number are filled in.
		numberDialog.findViewById(R.id.rb_enterRealPhonenumber).performClick();
		Spinner prefix = (Spinner) numberDialog.findViewById(R.id.et_enterPhonenumberPrefix);
		prefix.setSelection(((ArrayAdapter<String>) prefix.getAdapter()).getPosition("+1"));
		// Spinner selection callbacks are posted to the main looper; idling delivers the +1
		// selection before the number is typed.
		ShadowLooper.idleMainLooper();
		((EditText) numberDialog.findViewById(R.id.et_enterPhonenumber)).setText(local);
		numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// mAlert can appear later than the click, so the test polls until it exists and is
		// showing.
		Servers.waitFor(() -> XMPPPhonenumber.mAlert != null && XMPPPhonenumber.mAlert.isShowing());
		// The +1 prefix comes back as 001, so 2125550100 is answered as 0012125550100, the form
		// ReadPhonenumber is compared against.
		return "001" + local;
	}

	/** The user types the code a while after it came: the verification run has ended by then. */
	static void typeCode(String code) throws Exception {
		Servers.appThreadsEnded();
		// Read only after the wait, so the dialog used is the one current once the run has ended.
		AlertDialog codeDialog = XMPPPhonenumber.mAlert;
		editText(codeDialog.getWindow().getDecorView()).setText(code);
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void waitForLogin() throws Exception {
		// A login needs the 32-character user id the backend assigns; until then the id is null or
		// shorter.
		Servers.waitFor(() -> App.XMPPGlobals.getMyXmppUserid() != null && App.XMPPGlobals.getMyXmppUserid().length() == 32);
		Servers.login();
	}

	@Test
	public void aRealNumberRegistersWithTheCodeSentBySmsAndLogsIn() throws Exception {
		String number = enterNumber();
		// The backend leaves the SMS code in a file named sms/ plus the number, e.g.
		// sms/0012125550100.
		typeCode(Servers.backendFile("sms/" + number));
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		waitForLogin();
	}

	@Test
	public void aWrongCodeIsRefusedAndAskedAgain() throws Exception {
		enterNumber();
		AlertDialog first = XMPPPhonenumber.mAlert;
		// A one-digit code the test expects to be refused.
		typeCode("0");
		assertEquals(settings.getString(R.string.wrongPasswordRetry), ShadowToast.getTextOfLatestToast());
		// Refusal shows a new code dialog instead of reusing the first one.
		assertNotEquals(first, XMPPPhonenumber.mAlert);
		assertTrue(XMPPPhonenumber.mAlert.isShowing());
		// No number is stored while the code has not been accepted.
		assertEquals("", XMPPPhonenumber.ReadPhonenumber());
	}

	@Test
	public void aSelfMadeNumberGetsAPassword() throws Exception {
		String number = BackendTest.selfMadeNumber();
		// With these flags the call has stored the number and a four-digit password by the time it
		// returns, as the asserts check without any wait.
		new XMPPPhonenumber(settings).StartPhonenumberverification(number, true, true, false);
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		assertTrue(XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").matches("[0-9]{4}"));
		waitForLogin();
	}

	@Test
	public void aSecondDeviceGetsTheCodeFromTheNumbersFirstDevice() throws Exception {
		String number = BackendTest.realNumber();
		// The separate Smack connection below logs in with the JID and password App.XMPPGlobals
		// holds right after this call, acting as the number's first device.
		BackendTest.registerOtherDevice("first-device", number);
		XMPPTCPConnection firstDevice = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain("xmpp-server.example").setHost("xmpp-server.example").setPort(5222)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
		// Filled on Smack's listener thread and read by the test thread, hence a concurrent list.
		List<String> received = new CopyOnWriteArrayList<>();
		firstDevice.addSyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()), stanza -> stanza instanceof Message);
		firstDevice.connect().login(App.XMPPGlobals.getMyXmppJid(), App.XMPPGlobals.getMyXmppPW());
		String firstJid = App.XMPPGlobals.getMyXmppJid();
		try {
			// An empty user id, so the verification below ends in a new id; the last assert checks
			// that its JID differs from the first device's.
			App.XMPPGlobals.setMyXmppUserid("");
			new XMPPPhonenumber(settings).StartPhonenumberverification(number, false, false, false);
			Servers.waitFor(() -> !received.isEmpty() && XMPPPhonenumber.mAlert != null);
			// The body must be temp_auth_code, four digits, # and the number; the body itself is
			// the failure message.
			assertTrue(received.get(0), received.get(0).matches("temp_auth_code[0-9]{4}#" + number));
			// temp_auth_code is 14 characters long, so characters 14 to 17 are the four digits.
			typeCode(received.get(0).substring(14, 18));
			assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
			waitForLogin();
			assertNotEquals(firstJid, App.XMPPGlobals.getMyXmppJid());
		} finally {
			// Runs even after a failed assert, so the first device's connection does not stay open
			// into later tests.
			firstDevice.disconnect();
		}
	}

	@Test
	public void unregisteringDeletesTheNumber() throws Exception {
		new XMPPPhonenumber(settings).StartPhonenumberverification(BackendTest.selfMadeNumber(), true, true, false);
		waitForLogin();
		// the settings screen opened again after the registration
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		XMPPUnregisterPhonenumberPref unregister = (XMPPUnregisterPhonenumberPref) again.findPreference("unregister_phonenumber");
		// Calls the dialog callbacks directly, positive click first and dismiss second, without
		// the dialog being shown.
		unregister.onClick(null, DialogInterface.BUTTON_POSITIVE);
		unregister.onDismiss(null);
		Servers.waitFor(() -> XMPPPhonenumber.ReadPhonenumber().equals(""));
		// it takes up the deleted state and offers to enter a number again
		Servers.waitFor(again::isFinishing);
		assertEquals(again.getString(R.string.enterPhonenumberSummary),
				((XMPPEnterPhonenumberPref) again.findPreference("enter_phonenumber")).getDialogMessage().toString());
	}

	/** A restarted app whose first step stores a value still reads the number stored before. */
	@Test
	public void theStoredNumberStaysReadableWhenARestartedAppWritesFirst() throws Exception {
		// Stored with the key and salt of the running process.
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", "0012125550100");
		// a new process has no key and no values in memory
		for (String name : new String[] {"mSharedPreferencesEncKey", "mSharedPreferencesSalt"}) {
			// Both fields are static, so they are looked up on the class and set with a null
			// instance.
			Field field = XMPPTransfer.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The cached number is dropped as well, so the read below has to go to storage.
		App.XMPPGlobals.mPrefXmppPhoneNr = null;
		try {
			// A different key is written first, which is the step the test is about.
			XMPPTransfer.putSharedPreferencesString("MyXmppName", "Kim");
			assertEquals("0012125550100", XMPPTransfer.getSharedPreferencesString("XmppPhoneNr"));
		} finally {
			// Leaves no number and no cached name behind for later tests.
			XMPPPhonenumber.DeletePhonenumber(false);
			App.XMPPGlobals.mPrefMyXmppName = null;
		}
	}
}
