/*
 * Robolectric tests of the app's sharing paths: handing a note's picture to another app, posting a
 * note or an app recommendation to Twitter after a sign-in, posting to picked friends with a
 * comment, sending a note by Bluetooth, and inviting a contact by mail. Shared helpers do the
 * common steps. noteManager opens the note list and drains its start-up requests, pick clicks an
 * item of the latest dialog, signIn feeds the sign-in page's redirect back to the note list, and
 * link pumps bytes between two shadow Bluetooth sockets. Tests that post call Servers.start first
 * and then poll the backend's posts.log or the log.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Test
	public void aNoteSharedToAnotherAppHandsItThePictureAndCancelSharesNothing() throws Exception {
		// The note and its rendered picture are stored before the screen opens, so the content URI
		// handed out at the end has a file behind it.
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText("share me");
		long id = dataAdapter.createLoveNote(info);
		DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataAdapter, dataAdapter.fetchLoveNote(id));
		dataAdapter.close();

		NoteManagerActivity activity = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity removes each intent it returns, so this drains the queue and
		// later assertions see only what sharing starts.
		while (shadowOf(activity).getNextStartedActivity() != null)
			; // the start's own requests (permissions)
		SharingManager sharingManager = new SharingManager(activity);
		sharingManager.showShareNoteMenu(id);

		// A result without data starts nothing.
		sharingManager.onActivityResult(1911, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Even with RESULT_CANCELED, data naming a package leads to an ACTION_SEND aimed at that
		// package, and its stream extra must open through the content resolver.
		Intent chosen = new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.mail");
		sharingManager.onActivityResult(1911, Activity.RESULT_CANCELED, chosen);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mail", sent.getPackage());
		Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(activity.getContentResolver().openInputStream(picture));
	}

	/** The note list as the app opens it: the screen before it has paused. */
	static NoteManagerActivity noteManager(ActivityController<NoteManagerActivity> controller) {
		// The static flag is set before setup, which runs the screen through onCreate to onResume.
		NoteManagerActivity.isPaused = true;
		NoteManagerActivity activity = controller.setup().get();
		ShadowLooper.idleMainLooper();
		// Drained here so the caller's first getNextStartedActivity returns only intents caused by
		// its own steps.
		while (shadowOf(activity).getNextStartedActivity() != null)
			; // the start's own requests (permissions)
		return activity;
	}

	/**
	 * Clicks the item of the most recent dialog's list, using the item as both position and id.
	 */
	static void pick(int item) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, item, item);
		// Idling runs the click's posted work, so the caller can take the intent it started right
		// away.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTwitterShareAfterSignInIsPosted() throws Exception {
		// Resets the app's static state left by earlier tests and makes sure the backend and XMPP
		// server listen.
		Servers.start();
		long id = AlarmTest.storeNote("tweet me", 0, 0, 0);
		ActivityController<NoteManagerActivity> controller = Robolectric.buildActivity(NoteManagerActivity.class);
		NoteManagerActivity activity = noteManager(controller);
		new SharingManager(activity).showShareNoteMenu(id);
		// The third item leads to a started intent whose data string is the sign-in page; signIn
		// reads it.
		pick(2);

		signIn(controller, shadowOf(activity).getNextStartedActivity());
		// The comment screen is not started at once; waitFor idles the main looper and polls for
		// up to 20 s.
		Servers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent comment = shadowOf(activity).getNextStartedActivity();
		assertTrue(comment.getBooleanExtra("EXTRA_FOR_TWITTER", false));

		// Delivering the comment as the screen's result triggers the post. post.php appends
		// "service, tab, text, tab, byte count" to posts.log, so the trailing tab anchors the
		// text, for example "twitter\tmy note\t1234".
		shadowOf(activity).receiveResult(comment, Activity.RESULT_OK, new Intent().putExtra("EXTRA_COMMENT", "my note"));
		Servers.waitFor(() -> Servers.backendFile("posts.log").contains("twitter\tmy note\t"));
	}

	/** The browser opens the sign-in page, which sends it back to the note list. */
	static void signIn(ActivityController<NoteManagerActivity> controller, Intent browser) throws Exception {
		// Redirects are off because the Location uses the app's custom scheme, which HTTP cannot
		// follow. getHeaderField sends the request and reads the backend's 302.
		HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		// The note list receives the callback URL, which carries oauth_token and oauth_verifier,
		// as an ACTION_VIEW intent, the way a browser hands it over.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location"))));
	}

	@Test
	public void anAppRecommendationWrittenSignedOutIsPostedOnceSignedIn() throws Exception {
		Servers.start();
		ActivityController<NoteManagerActivity> controller = Robolectric.buildActivity(NoteManagerActivity.class);
		NoteManagerActivity activity = noteManager(controller);
		new SharingManager(activity).showShareAppMenu();
		pick(1);
		// The share screen is built from the intent the menu item started, so it gets the same
		// extras.
		ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		String text = ((EditText) share.findViewById(R.id.editTextField)).getText().toString();
		// The text field starts filled with the Twitter invite text.
		assertEquals(ContactPickerActivity.GetInviteText(ContactPickerActivity.InviteMode.TWITTER), text);
		// Sending while signed out starts the browser from the share screen, not from the note
		// list. The callback still goes to the note list's controller, and the stored text is
		// posted only after that.
		share.onSendButtonClick(null);
		signIn(controller, shadowOf(share).getNextStartedActivity());
		Servers.waitFor(() -> Servers.backendFile("posts.log").contains("twitter\t" + text + "\t"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFacebookPostReturnsTheCommentAndIsPosted() throws Exception {
		Servers.start();
		long id = AlarmTest.storeNote("for my friends", 0, 0, 0);
		NoteManagerActivity activity = noteManager(Robolectric.buildActivity(NoteManagerActivity.class));
		new SharingManager(activity).showShareNoteMenu(id);
		// The second menu item opens the friend picker.
		pick(1);
		Intent friends = shadowOf(activity).getNextStartedActivity();
		assertEquals(PickFriendsActivity.class.getName(), friends.getComponent().getClassName());
		// signed in on the picker, the list fills the next time it opens
		ActivityController<PickFriendsActivity> picker = Robolectric.buildActivity(PickFriendsActivity.class, friends).setup();
		picker.get().findViewById(R.id.authButton).performClick();
		// Recreating runs the picker's start again after the sign-in click.
		picker.recreate();
		ShadowLooper.idleMainLooper();
		ListView list = picker.get().findViewById(R.id.friend_picker);
		// Each listed name is matched against the visible rows. A name not shown gets no click,
		// and the tag check below then times out.
		for (String name : new String[] {"Alex Example", "Kim Example"})
			for (int i = 0; i < list.getChildCount(); i++)
				if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name))
					list.getChildAt(i).findViewById(R.id.use_contact).performClick();
		// onOK must set RESULT_OK. Passing the result on with null data makes the note list start
		// the comment screen.
		picker.get().onOK(null);
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		shadowOf(activity).receiveResult(friends, Activity.RESULT_OK, null);
		Intent comment = shadowOf(activity).getNextStartedActivity();

		PostCommentActivity post = Robolectric.buildActivity(PostCommentActivity.class, comment).setup().get();
		((EditText) post.findViewById(R.id.editTextField)).setText("look at this");
		// Up to three clicks, stopping as soon as the screen finishes; its result intent must then
		// carry the typed comment.
		for (int i = 0; i < 3 && !post.isFinishing(); i++)
			post.onSendButtonClick(null);
		assertEquals("look at this", shadowOf(post).getResultIntent().getStringExtra("EXTRA_COMMENT"));

		shadowOf(activity).receiveResult(comment, Activity.RESULT_OK, shadowOf(post).getResultIntent());
		// The Graph request log must show a photo POST with the caption, a nonzero byte count (the
		// regex rules out 0), and tags for 100001 and 100003, and must not mention 100002
		// anywhere.
		Servers.waitFor(() -> ShadowLog.getLogsForTag("GraphRequest").stream()
				.anyMatch(log -> log.msg.matches("POST /me/photos.* caption=look at this.*") && log.msg.matches(".* source=[1-9][0-9]* bytes.*")
						&& log.msg.matches(".* tags=\\[.*\"tag_uid\":\"100001\".*") && log.msg.matches(".* tags=\\[.*\"tag_uid\":\"100003\".*")
						&& !log.msg.contains("100002")));
	}

	/** Carries one side's bytes to the other, as the radio link would. */
	static void link(PipedInputStream from, PipedOutputStream to) {
		// Each read block is written and flushed at once, so the other side's reader gets it
		// without waiting for more.
		new Thread(() -> {
			try {
				byte[] buffer = new byte[8192];
				// Stops when the source reports end of stream; an exception from a closed side
				// also ends the thread quietly.
				for (int n; (n = from.read(buffer)) != -1; ) {
					to.write(buffer, 0, n);
					to.flush();
				}
			} catch (Exception e) {
				// a side closed its end
			}
		}).start();
	}

	@Test
	public void aNoteSentByBluetoothIsStoredOnTheReceivingSideWithItsDrawing() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
		// A bonded device is set up before the share menu opens.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone)));
		long id = AlarmTest.storeNote("by radio", 0, 0, 0);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(id);
		// The note is marked as having a drawing, and the drawing file is written next, so the
		// transfer carries both.
		info.setHasDrawing(true);
		dataAdapter.updateLoveNote(info);
		dataAdapter.close();
		// The buffer holds exactly 8+4+8+4×4 = 36 bytes, so array() returns the filled bytes with
		// no spare zeros.
		byte[] drawing = ByteBuffer.allocate(36).putLong(0xff00ff00L).putFloat(6f).putLong(1).putFloat(1).putFloat(2).putFloat(3).putFloat(4).array();
		try (FileOutputStream out = new DataAdapter().openDrawingFileOutput(id)) {
			out.write(drawing);
		}
		NoteManagerActivity activity = noteManager(Robolectric.buildActivity(NoteManagerActivity.class));
		// The accept thread starts before the share, so its server socket exists when
		// deviceConnected is called below.
		BluetoothAcceptThread receiver = new BluetoothAcceptThread();
		receiver.start();

		new SharingManager(activity).showShareNoteMenu(id);
		// Chooses the Bluetooth item, then the first item of the dialog that follows.
		pick(3);
		pick(0);
		// The sending thread is created by the activity after the picks; the test waits until one
		// is running.
		Servers.waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread instanceof NoteManagerActivity.ConnectThread)
					return true;
			return false;
		});
		BluetoothSocket sending = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof NoteManagerActivity.ConnectThread) {
				// The connect thread's socket is private and is read by reflection. If several
				// such threads exist, the last one found wins.
				Field socket = NoteManagerActivity.ConnectThread.class.getDeclaredField("mmSocket");
				socket.setAccessible(true);
				sending = (BluetoothSocket) socket.get(thread);
			}
		// Simulates the phone connecting, which returns the socket the receiving side accepted.
		BluetoothSocket receiving = shadowOf(receiver.mmServerSocket).deviceConnected(phone);
		// Two links cross the streams: the sender's output feeds the receiver's input, and the
		// receiver's output feeds the sender's input.
		link(shadowOf(sending).getOutputStreamSink(), shadowOf(receiving).getInputStreamFeeder());
		link(shadowOf(receiving).getOutputStreamSink(), shadowOf(sending).getInputStreamFeeder());

		// Done when a note with a different id exists and the received-note broadcast has gone
		// out.
		Servers.waitFor(() -> SendReceiveTest.note("_id != " + id) != null && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.misatix.android.lovenotes.BLUETOOTH_NOTE_RECEIVED".equals(intent.getAction())));
		DataAdapter.LoveNoteInfo received = SendReceiveTest.note("_id != " + id);
		assertEquals("by radio", received.getText());
		// The drawing must arrive byte for byte.
		assertArrayEquals(drawing, SendReceiveTest.drawing(received.getId()));
	}

	@Test
	public void inviteAContactByMailOffersTheMailAppTheInvitation() {
		// A stored contact precedes the invite.
		XMPPTransfer.addXMPPContactToDBCore(App.getContactsDatabaseHelper().getWritableDatabase(), new XMPPTransfer.XMPPContact("0049170111", "0049170111",
				XMPPPhonenumber.md5("anna".getBytes()), "Anna", new String[] {"annajid", "", "", "", ""}, "android", null, false, null, null, null, false, 0));
		// A fake mail app that resolves plain-text ACTION_SEND, so the invitation can be aimed at
		// a concrete package.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.android.email";
		mail.activityInfo.name = "com.android.email.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.android.email";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		NoteManagerActivity activity = noteManager(Robolectric.buildActivity(NoteManagerActivity.class));
		ContactPickerActivity.InviteContact(activity, "Carl", "0049170333", "carl@example.com");
		// The started intent is a chooser; the actual invitation sits in its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent invitation = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.android.email", invitation.getComponent().getPackageName());
		assertArrayEquals(new String[] {"carl@example.com"}, invitation.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
