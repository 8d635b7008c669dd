package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Screens started behind the start, showing what the test stored. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static long storeNote(String text) {
		return storeNote(text, null);
	}

	private static long storeNote(String text, String chat) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo info = new DataAdapter.LoveNoteInfo();
		info.setText(text);
		info.setMsgGroup(chat);
		long id = dataAdapter.createLoveNote(info);
		dataAdapter.close();
		return id;
	}

	@Test
	public void textEditorOpensAStoredNotesText() {
		long id = storeNote("see you at eight");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextNoteActivity.class).putExtra("EXTRA_ID", id);
		TextNoteActivity activity = Robolectric.buildActivity(TextNoteActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("see you at eight", ((EditText) activity.findViewById(R.id.editTextField)).getText().toString());
	}

	@Test
	public void settingsShowTheNumberToRegister() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(activity.getString(R.string.enterPhonenumberSummary),
				activity.findPreference("enter_phonenumber").getSummary().toString());
	}

	@Test
	public void chatViewShowsOnlyThatChatsNotes() {
		String chat = XMPPPhonenumber.md5("friend".getBytes());
		storeNote("for the chat", chat);
		storeNote("elsewhere");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatViewActivity.class).putExtra("EXTRA_CHAT_WITH", chat);
		ChatViewActivity activity = Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
		assertEquals(1, activity.getListAdapter().getCount());
		assertTrue(activity.getListAdapter().getItem(0).toString().endsWith("for the chat"));
	}
}
