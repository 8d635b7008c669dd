package com.misatix.android.lovenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two devices take turns in one app (the other one is offline meanwhile, so prosody keeps its
 * messages): one sends a note, the other receives it and acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendReceiveTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Servers.start();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("userAllowedSendingContacts", true).commit();
	}

	@After
	public void tearDown() {
		XMPPTransfer.CloseConnection();
	}

	/** This app becomes the given device with its registered number, online. */
	void becomeDevice(String deviceId, String number) throws Exception {
		XMPPTransfer.CloseConnection();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		App.XMPPGlobals.setMyXmppUserid("");
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(number);
		Servers.waitFor(() -> App.XMPPGlobals.getMyXmppUserid().length() == 32);
		XMPPTransfer.StartXmpp();
		Servers.waitFor(() -> App.XMPPGlobals.getXMPPConnection() != null && App.XMPPGlobals.getXMPPConnection().isAuthenticated());
	}

	/** The device's address book holds the number; a sync fills in its account. */
	static void addContact(String number) throws Exception {
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact(number, "", "", "Contact " + number, null, null, null, false, null, null, null, false, 0));
		XMPPTransfer.SyncContacts(true, true);
		Servers.waitFor(() -> !App.XMPPGlobals.mSyncContactsIsRunning);
	}

	static DataAdapter.LoveNoteInfo note(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(id);
		dataAdapter.close();
		return info;
	}

	static byte[] drawing(long id) throws Exception {
		DataAdapter dataAdapter = new DataAdapter();
		try (FileInputStream in = dataAdapter.openDrawingFileInput(id)) {
			return in.readAllBytes();
		}
	}

	/**
	 * The two devices share this app's notes table: the other device's notes go aside while one
	 * runs. Stores the note given, if any, and answers the one before.
	 */
	static DataAdapter.LoveNoteInfo keepNotesApart(DataAdapter.LoveNoteInfo noteToStore) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		dataAdapter.deleteAll();
		if (noteToStore != null)
			dataAdapter.createLoveNote(noteToStore);
		dataAdapter.close();
		return noteToStore;
	}

	/** The note matching the condition, or null. */
	static DataAdapter.LoveNoteInfo note(String where) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(where);
		dataAdapter.close();
		return info;
	}

	@Test
	public void aNoteWithADrawingArrivesAndTheSenderSeesItDeliveredThenSeen() throws Exception {
		String senderNumber = BackendTest.realNumber(), receiverNumber = BackendTest.realNumber();
		becomeDevice("receiver-device", receiverNumber);
		String receiverUserid = App.XMPPGlobals.getMyXmppUserid();
		becomeDevice("sender-device", senderNumber);
		String senderUserid = App.XMPPGlobals.getMyXmppUserid();
		addContact(receiverNumber);

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText("see you at eight");
		info.setSheetType(5);
		info.setHasDrawing(true);
		long sentId = dataAdapter.createLoveNote(info);
		dataAdapter.close();
		ByteBuffer line = ByteBuffer.allocate(36).putLong(0xffff0000L).putFloat(4f).putLong(1).putFloat(10).putFloat(10).putFloat(90).putFloat(60);
		try (FileOutputStream out = new DataAdapter().openDrawingFileOutput(sentId)) {
			out.write(line.array());
		}
		SharingManager.mNoteIdToSend = sentId;
		assertTrue(NoteManagerActivity.SendNoteViaXmpp(receiverUserid));
		String sent = "msgTo = '" + receiverUserid + "'";
		Servers.waitFor(() -> note(sent).getSendState() == 1);
		DataAdapter.LoveNoteInfo sentNote = note(sent);
		keepNotesApart(null);

		becomeDevice("receiver-device", receiverNumber);
		String arrived = "msgFrom = '" + senderUserid + "'";
		Servers.waitFor(() -> note(arrived) != null);
		DataAdapter.LoveNoteInfo received = note(arrived);
		assertEquals("see you at eight", received.getText());
		assertEquals(5, received.getSheetType());
		assertArrayEquals(line.array(), drawing(received.getId()));
		Intent alert = new Intent(context, NoteAlert.class).putExtra("EXTRA_ID", received.getId()).putExtra("EXTRA_INCOMING_NOTE", true);
		Robolectric.buildActivity(NoteAlert.class, alert).setup().get().findViewById(R.id.seenButton).performClick();
		Servers.waitFor(() -> note(received.getId()).getSendState() == 0);
		Thread.sleep(1500);
		keepNotesApart(sentNote);

		becomeDevice("sender-device", senderNumber);
		Servers.waitFor(() -> note(sent).getSendState() == 3);
	}
}
