/*
 * Robolectric tests of the app's start: the first screen's update prompt (also saved as a PNG), a
 * new push token reaching the backend with the next contact sync, the crash report written by the
 * default uncaught-exception handler, and a stored note showing in the note list.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The README's start: the backend and XMPP server run, the app starts its launcher, the first screen is saved. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startShowsTheUpdatePromptAndDecliningFinishes() throws Exception {
		Servers.start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		ActivityController<NewFeatureActivity> controller = Robolectric.buildActivity(NewFeatureActivity.class).setup();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The dialog has its own window, outside the activity's decor view, so the two views are
		// drawn separately.
		saveScreenshot(controller.get().getWindow().getDecorView(), prompt.getWindow().getDecorView(), new File("target/start-screen.png"));
		// Declining the prompt must finish the launcher screen.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
	}

	/**
	 * Draws the screen, then the dialog centred on it. For example, a 1080×1920 screen and a
	 * 900×600 dialog move the canvas by (90, 660). A screen not yet laid out has width 0, and
	 * createBitmap throws.
	 */
	static void saveScreenshot(View screen, View dialog, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void aNewPushTokenIsStoredAndSentWithTheNextBackendCall() throws Exception {
		Servers.start();
		// nanoTime gives a token no earlier test used. The backend keeps running across tests, so
		// an older token in its state could otherwise pass the check.
		new MyFirebaseMessagingService().onNewToken("token-" + System.nanoTime());
		String token = XMPPTransfer.getSharedPreferencesString("firebaseToken");
		// With contact sending allowed, the sync calls get_xmpp_ids.php. The backend stores a
		// non-empty devicetoken there as token.<deviceid> and saves state.properties.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("userAllowedSendingContacts", true).commit();
		XMPPTransfer.SyncContacts(true, true);
		Servers.waitFor(() -> Servers.backendFile("state.properties").contains("=" + token));
	}

	@Test
	public void anUncaughtExceptionLeavesItsReportOnTheCard() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof App.TopExceptionHandler);
		// the report goes where the crash-log upload reads it: the best sdcard's lovenotes folder
		File reportFile = new File(DataAdapter.getBestSdcard() + File.separator + "lovenotes", "last_uncaught_exception_stacktrace.txt");
		// The default handler runs on the crashing thread before it ends, so join returns only
		// after the report is written.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom", new RuntimeException("root"));
		});
		crashing.start();
		crashing.join();
		String report = new String(Files.readAllBytes(reportFile.toPath()));
		// Deleted before asserting, so a later run never reads this report.
		reportFile.delete();
		assertTrue(report, report.contains("IllegalStateException: boom") && report.contains("RuntimeException: root"));
	}

	@Test
	public void noteManagerListsAStoredNote() {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText("buy flowers");
		dataAdapter.createLoveNote(info);
		dataAdapter.close();

		NoteManagerActivity activity = SharingTest.noteManager(Robolectric.buildActivity(NoteManagerActivity.class));
		ListView list = activity.getListView();
		// Expects exactly the one note created above.
		assertEquals(1, list.getAdapter().getCount());
	}
}
