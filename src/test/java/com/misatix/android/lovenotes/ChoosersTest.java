/*
 * Opens the sheet chooser and the font chooser under Robolectric with native graphics and checks
 * what each one writes into the note. The sheet test downloads a sheet from the template host and
 * expects the chooser to finish without a toast. The font test goes from the note list to the text
 * editor and then to the font chooser. It hands the chooser's result back to the editor by hand,
 * then saves the note.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A note's sheet and font, chosen in their screens and applied to the note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoosersTest {

	@Test
	public void aSheetFromTheTemplateHostIsDownloadedAndApplied() throws Exception {
		Servers.start();
		// Template refreshes run until sheet 1002 is known, so the chooser lists the host's sheets
		// when it opens.
		Servers.refreshTemplatesUntil(1002);
		long id = AlarmTest.storeNote("in the garden", 0, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ChooseSheetActivity chooser = Robolectric.buildActivity(ChooseSheetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseSheetActivity.class).putExtra("EXTRA_ID", id).putExtra("EXTRA_SHEET", 1002)).setup().get();
		// Runs the chooser's queued main-thread work, then gives its background work 300 ms before
		// template refreshes are stopped.
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		Servers.templateRefreshesEnded();
		// Tags are compared with equals, so the tag must be the Long 1001L; an int 1001 would not
		// match.
		View sheet = chooser.getWindow().getDecorView().findViewWithTag(1001L);
		chooser.onSheetClick(sheet);
		// it finishes, or tells what went wrong
		Servers.waitFor(() -> chooser.isFinishing() || ShadowToast.getLatestToast() != null);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1001, SendReceiveTest.note(id).getSheetType());
		// The chooser reports the chosen sheet id as its result code.
		assertEquals(1001, shadowOf(chooser).getResultCode());
		assertTrue(TemplateManager.isSheetAvailable(chooser, 1001, false));
	}

	@Test
	public void aFontAlignmentChosenForATextNoteIsSavedWithIt() throws Exception {
		NoteManagerActivity list = NoteJobsTest.noteManager();
		list.onTextNoteButtonClick(null);
		Intent editor = shadowOf(list).getNextStartedActivity();
		// An id of -1 means the editor's intent carried no note id.
		long id = editor.getLongExtra("EXTRA_ID", -1);
		TextNoteActivity text = Robolectric.buildActivity(TextNoteActivity.class, editor).setup().get();
		shadowOf(text).clickMenuItem(R.id.text_changeFont);
		Intent fontIntent = shadowOf(text).getNextStartedActivity();
		ChooseFontActivity fonts = Robolectric.buildActivity(ChooseFontActivity.class, fontIntent).setup().get();
		fonts.onAlignRightClick(null);
		fonts.onSaveButtonClick(null);
		// The test hands the font chooser's result code and intent back to the editor itself,
		// before the editor saves.
		shadowOf(text).receiveResult(fontIntent, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());
		text.onSaveButtonClick(null);
		Servers.waitFor(text::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
		// Right alignment chosen in the font screen must arrive in the stored note as
		// Gravity.RIGHT.
		assertEquals(Gravity.RIGHT, SendReceiveTest.note(id).getFontAlign());
	}
}
