package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheUpdatePromptAndDecliningFinishes() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		ActivityController<NewFeatureActivity> controller = Robolectric.buildActivity(NewFeatureActivity.class).setup();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void crashHandlerWritesTheReport() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof App.TopExceptionHandler);
		// the report goes where the crash-log upload reads it: the best sdcard's lovenotes folder
		File dir = new File(DataAdapter.getBestSdcard() + File.separator + "lovenotes");
		dir.mkdirs();
		File reportFile = new File(dir, "last_uncaught_exception_stacktrace.txt");
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new RuntimeException("root")));
		String report = new String(Files.readAllBytes(reportFile.toPath()));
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

		NoteManagerActivity activity = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = activity.getListView();
		assertEquals(1, list.getAdapter().getCount());
	}
}
