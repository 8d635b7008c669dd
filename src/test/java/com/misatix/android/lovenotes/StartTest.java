package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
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
