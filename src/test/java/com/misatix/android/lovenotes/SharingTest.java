package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Test
	public void aNoteSharedToAnotherAppHandsItThePictureAndCancelSharesNothing() throws Exception {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText("share me");
		long id = dataAdapter.createLoveNote(info);
		DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dataAdapter, dataAdapter.fetchLoveNote(id));
		dataAdapter.close();

		NoteManagerActivity activity = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		while (shadowOf(activity).getNextStartedActivity() != null)
			; // the start's own requests (permissions)
		SharingManager sharingManager = new SharingManager(activity);
		sharingManager.showShareNoteMenu(id);

		sharingManager.onActivityResult(1901, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		Intent chosen = new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.mail");
		sharingManager.onActivityResult(1901, Activity.RESULT_CANCELED, chosen);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mail", sent.getPackage());
		Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(activity.getContentResolver().openInputStream(picture));
	}
}
