/*
 * Plays several devices in one process. register changes the ANDROID_ID and stored number and
 * waits for the backend to assign a 32-character user id; becomeDevice then logs in, so prosody
 * holds messages for whichever device is offline. All devices share one notes table, so
 * keepNotesApart empties it before each switch and can put back a device's own note. Notes are
 * found with SQL conditions on msgFrom or msgTo and polled with Servers.waitFor until a send state
 * or a file appears. tearDown closes the XMPP connection between tests.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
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
		// commit writes synchronously, so the flag is stored before any test starts a contact
		// sync.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("userAllowedSendingContacts", true).commit();
	}

	@After
	public void tearDown() {
		XMPPTransfer.CloseConnection();
	}

	/** This app becomes the given device with its registered number, online. */
	void becomeDevice(String deviceId, String number) throws Exception {
		register(deviceId, number);
		login();
	}

	void register(String deviceId, String number) throws Exception {
		// a contact sync the previous device started must not answer for this one
		Servers.waitFor(() -> !App.XMPPGlobals.mSyncContactsIsRunning);
		// Drops the previous device's connection before the device identity changes.
		XMPPTransfer.CloseConnection();
		// Sets the secure ANDROID_ID to the id given, such as receiver-device, before the number
		// is sent.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		// An empty user id, so the wait below ends only on the id answered for this number.
		App.XMPPGlobals.setMyXmppUserid("");
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(number);
		// Waits for the app's 32-character id and for the backend state to map this number to that
		// same id, as user.<number>=<id>.
		Servers.waitFor(() -> App.XMPPGlobals.getMyXmppUserid().length() == 32
				&& Servers.backendFile("state.properties").contains("user." + number + "=" + App.XMPPGlobals.getMyXmppUserid()));
	}

	static void login() throws Exception {
		Servers.login();
	}

	/** The device's address book holds the number; a sync fills in its account. */
	static void addContact(String number) throws Exception {
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact(number, "", "", "Contact " + number, null, null, null, false, null, null, null, false, 0));
		// The sync runs in the background and clears its running flag when done, which the next
		// line waits for.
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

	/**
	 * Reads the whole drawing file of a note, the bytes openDrawingFileOutput wrote.
	 */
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
		// Every note of the previous device goes, so a where condition afterwards matches only
		// this device's notes.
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
		// where is a SQL condition such as msgTo = '<user id>'.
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
		// Set so the receiver can check that the sheet type arrives unchanged.
		info.setSheetType(5);
		info.setHasDrawing(true);
		long sentId = dataAdapter.createLoveNote(info);
		dataAdapter.close();
		// 36 bytes: two longs of 8 bytes and five floats of 4; the receiver must get exactly these
		// bytes back.
		ByteBuffer line = ByteBuffer.allocate(36).putLong(0xffff0000L).putFloat(4f).putLong(1).putFloat(10).putFloat(10).putFloat(90).putFloat(60);
		try (FileOutputStream out = new DataAdapter().openDrawingFileOutput(sentId)) {
			out.write(line.array());
		}
		// The note to send is set in this static field before the call.
		SharingManager.mNoteIdToSend = sentId;
		assertTrue(NoteManagerActivity.SendNoteViaXmpp(receiverUserid));
		String sent = "msgTo = '" + receiverUserid + "'";
		// The sent copy is found by its recipient, and the test waits for send state 1.
		Servers.waitFor(() -> note(sent).getSendState() == 1);
		// Kept so it can be put back when the sender's turn comes again.
		DataAdapter.LoveNoteInfo sentNote = note(sent);
		// The sender's note leaves the table, so the receiver sees only what arrives.
		keepNotesApart(null);

		becomeDevice("receiver-device", receiverNumber);
		String arrived = "msgFrom = '" + senderUserid + "'";
		// the note, then its drawing from the note media
		Servers.waitFor(() -> note(arrived) != null && new DataAdapter().getFileStreamPath(DataAdapter.getDrawingFileName(note(arrived).getId())).exists());
		DataAdapter.LoveNoteInfo received = note(arrived);
		assertEquals("see you at eight", received.getText());
		assertEquals(5, received.getSheetType());
		assertArrayEquals(line.array(), drawing(received.getId()));
		// The incoming-note alert holds the seen button that acknowledges the note.
		Intent alert = new Intent(context, NoteAlert.class).putExtra("EXTRA_ID", received.getId()).putExtra("EXTRA_INCOMING_NOTE", true);
		Robolectric.buildActivity(NoteAlert.class, alert).setup().get().findViewById(R.id.seenButton).performClick();
		// The receiver's copy goes to send state 0 after the seen click.
		Servers.waitFor(() -> note(received.getId()).getSendState() == 0);
		Thread.sleep(1500);
		// The sender's note goes back so the acknowledgement has a row to update once the sender
		// logs in.
		keepNotesApart(sentNote);

		becomeDevice("sender-device", senderNumber);
		// The acknowledgement reaches the sender as state 3 on its note, found again by recipient.
		Servers.waitFor(() -> note(sent).getSendState() == 3);
	}

	@Test
	public void aNoteWrittenInAGroupChatReachesTheMembersPicked() throws Exception {
		String senderNumber = BackendTest.realNumber(), firstNumber = BackendTest.realNumber(), secondNumber = BackendTest.realNumber();
		becomeDevice("first-member", firstNumber);
		String firstUserid = App.XMPPGlobals.getMyXmppUserid();
		becomeDevice("second-member", secondNumber);
		String secondUserid = App.XMPPGlobals.getMyXmppUserid();
		becomeDevice("sender-device", senderNumber);
		String senderUserid = App.XMPPGlobals.getMyXmppUserid();
		addContact(firstNumber);
		addContact(secondNumber);
		// The group is stored as a contact row with the group id as user id and Family as name;
		// its final boolean is true where the member rows have false.
		String group = XMPPPhonenumber.md5("family".getBytes());
		XMPPTransfer.addXMPPContactToDBCore(App.getContactsDatabaseHelper().getWritableDatabase(),
				new XMPPTransfer.XMPPContact("", "", group, "Family", null, null, null, false, null, null, null, true, 0));

		ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class,
				new Intent(context, ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", group)).setup().get();
		ShadowActivity shadowChat = Shadows.shadowOf(chat);
		// New message starts the text editor for a newly created note, whose id arrives in
		// EXTRA_ID.
		shadowChat.clickMenuItem(R.string.newMessage);
		Intent editor = shadowChat.getNextStartedActivity();
		assertEquals(TextNoteActivity.class.getName(), editor.getComponent().getClassName());
		long noteId = editor.getLongExtra("EXTRA_ID", 0);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// Writes the text straight into that note instead of typing it into the editor.
		DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
		info.setText("dinner on sunday");
		dataAdapter.updateLoveNote(info);
		dataAdapter.close();
		// Answering the editor makes the chat ask for recipients next, through the member screen
		// in selecting mode.
		shadowChat.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("EXTRA_ID", noteId));
		Intent members = shadowChat.getNextStartedActivity();
		assertTrue(members.getBooleanExtra("selectMembers", false));
		// Both members are picked, so each must receive the note.
		shadowChat.receiveResult(members, Activity.RESULT_OK, new Intent().putStringArrayListExtra("userids",
				new ArrayList<>(Arrays.asList(firstUserid, secondUserid))));
		Servers.waitFor(() -> note(noteId).getSendState() == 1);
		// The group chat lists the one note written.
		assertEquals(1, chat.getListAdapter().getCount());

		// Each member in turn: empty the table, go online as that member, and wait for the
		// sender's note.
		for (String[] member : new String[][] {{"first-member", firstNumber}, {"second-member", secondNumber}}) {
			keepNotesApart(null);
			becomeDevice(member[0], member[1]);
			Servers.waitFor(() -> note("msgFrom = '" + senderUserid + "'") != null);
			DataAdapter.LoveNoteInfo received = note("msgFrom = '" + senderUserid + "'");
			assertEquals("dinner on sunday", received.getText());
			// msgGroup starts with the group id; more may follow it.
			assertTrue(received.getMsgGroup().startsWith(group));
		}
	}

	@Test
	public void aNoteFromABlockedUserIsDropped() throws Exception {
		String senderNumber = BackendTest.realNumber(), receiverNumber = BackendTest.realNumber();
		becomeDevice("receiver-device", receiverNumber);
		String receiverUserid = App.XMPPGlobals.getMyXmppUserid();
		becomeDevice("sender-device", senderNumber);
		String senderUserid = App.XMPPGlobals.getMyXmppUserid();
		addContact(receiverNumber);
		SharingManager.mNoteIdToSend = AlarmTest.storeNote("are you there?", 0, 0, 0);
		assertTrue(NoteManagerActivity.SendNoteViaXmpp(receiverUserid));
		Servers.waitFor(() -> note("msgTo = '" + receiverUserid + "'").getSendState() == 1);

		keepNotesApart(null);
		// Registers without logging in, so the waiting note stays on the server until the block is
		// recorded.
		register("receiver-device", receiverNumber);
		addContact(senderNumber);
		// Marks the sender's row blocked; the backend records this as block.<receiver>.<sender>.
		XMPPTransfer.updateXMPPContactInDBbyUserid(senderUserid, true, 10);
		Servers.waitFor(() -> Servers.backendFile("state.properties").contains("block." + receiverUserid + "." + senderUserid));
		// Logging in only now means the waiting note is delivered after the block exists.
		login();
		// About three seconds, 30 rounds of 100 ms, with the main looper idled, for a note that
		// would arrive.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// Nothing from the sender may be stored.
		assertNull(note("msgFrom = '" + senderUserid + "'"));
	}

	@Test
	public void aProfilePicturePickedInSettingsIsStoredOnTheCardAndReachesTheBackend() throws Exception {
		// Registering gives the user id that the backend's image entry is looked up by.
		register("profile-device", BackendTest.realNumber());
		File photo = new File(context.getCacheDir(), "me.png");
		// A 200 by 150 yellow PNG saved in the cache directory is the picked image.
		Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri picked = Uri.parse("content://com.example.gallery/images/7");
		// The gallery answers the picked URI with one row whose DATA column holds the file's path.
		RoboCursor gallery = new RoboCursor();
		gallery.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		gallery.setResults(new Object[][] {{photo.getPath()}});
		Shadows.shadowOf(context.getContentResolver()).setCursor(picked, gallery);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clicking the preference starts the image pick.
		settings.findPreference("profile_pic").performClick(settings.getPreferenceScreen());
		SharingTest.pick(1);
		Intent pick = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the URI as the pick's result hands the image to Settings.
		Shadows.shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The path is the failure message, so a wrong storage root shows where files went.
		assertTrue(DataAdapter.getBestSdcard(), DataAdapter.getBestSdcard().endsWith("target/storage/emulated/0"));
		// Waits for two things: the backend state has an image entry for this user, and the file
		// named by ProfileImage exists under lovenotes on the card.
		Servers.waitFor(() -> Servers.backendFile("state.properties").contains("image." + App.XMPPGlobals.getMyXmppUserid() + "=")
				&& new File(DataAdapter.getBestSdcard() + "/lovenotes", XMPPTransfer.getSharedPreferencesString("ProfileImage")).isFile());
	}

	@Test
	public void aSelfieCheckIsSentAndShown() throws Exception {
		String senderNumber = BackendTest.realNumber(), receiverNumber = BackendTest.realNumber();
		becomeDevice("receiver-device", receiverNumber);
		String receiverUserid = App.XMPPGlobals.getMyXmppUserid();
		becomeDevice("sender-device", senderNumber);
		String senderUserid = App.XMPPGlobals.getMyXmppUserid();
		addContact(receiverNumber);

		ActivityController<SelfieCheckActivity> camera = Robolectric.buildActivity(SelfieCheckActivity.class,
				new Intent(context, SelfieCheckActivity.class).putExtra("EXTRA_CHAT_WITH", receiverUserid)).setup();
		// Opening the screen starts the camera at once, and its capture intent is read back.
		Intent capture = Shadows.shadowOf(camera.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap selfie = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		selfie.eraseColor(Color.MAGENTA);
		// The capture answers a 60 by 80 bitmap in the data extra, the thumbnail form
		// ACTION_IMAGE_CAPTURE returns.
		Shadows.shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", selfie));
		Servers.waitFor(() -> note("msgTo = '" + receiverUserid + "'").getSendState() == 1);

		keepNotesApart(null);
		becomeDevice("receiver-device", receiverNumber);
		// Waits for both the note and its photo file.
		Servers.waitFor(() -> note("msgFrom = '" + senderUserid + "'") != null
				&& new DataAdapter().getFileStreamPath(DataAdapter.getPhotoFileName(note("msgFrom = '" + senderUserid + "'").getId())).exists());
		DataAdapter.LoveNoteInfo received = note("msgFrom = '" + senderUserid + "'");
		assertTrue(received.hasSelfieCheckSet());
		assertTrue(received.hasPhoto());

		// the received check starts the notification service, which opens the camera to answer it
		Intent[] alert = new Intent[1];
		// The array lets the lambda keep the intent; intents of other services are taken and
		// skipped until this one comes.
		Servers.waitFor(() -> (alert[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& alert[0].getComponent().getClassName().equals(NotificationServiceNew.class.getName()));
		// Camera permission is granted before the service runs, so it can open the camera.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		// startCommand with flags 0 and start id 1 runs the service once.
		Robolectric.buildService(NotificationServiceNew.class, alert[0]).create().startCommand(0, 1);
		ActivityController<SelfieCheckActivity> answer = Robolectric.buildActivity(SelfieCheckActivity.class,
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		Intent answerCapture = Shadows.shadowOf(answer.get()).getNextStartedActivity();
		// The same bitmap answers the reply's capture.
		Shadows.shadowOf(answer.get()).receiveResult(answerCapture, Activity.RESULT_OK, new Intent().putExtra("data", selfie));
		// The reply goes back to the sender with a photo but no selfie check of its own.
		Servers.waitFor(() -> note("msgTo = '" + senderUserid + "'").getSendState() == 1);
		DataAdapter.LoveNoteInfo reply = note("msgTo = '" + senderUserid + "'");
		assertTrue(reply.hasPhoto());
		assertFalse(reply.hasSelfieCheckSet());
		// The screen's first content view shows the picture taken.
		ImageView picture = (ImageView) ((ViewGroup) answer.get().findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(picture.getDrawable());
	}
}
