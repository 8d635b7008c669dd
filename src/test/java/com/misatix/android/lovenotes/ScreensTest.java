/*
 * Opens single screens directly with Robolectric and checks what each shows or answers as its
 * result. Before that, each test seeds the notes database, the contacts database, shared
 * preferences or the package manager. Notes go in through storeNote, and contacts through
 * XMPPTransfer.addXMPPContactToDBCore, with chat and user ids taken from XMPPPhonenumber.md5 of
 * fixed words. Robolectric records started activities instead of launching them, so tests read
 * those intents and build the screens themselves.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Screens started behind the start, showing what the test stored. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Stores a note that belongs to no chat and answers its row id.
	 */
	private static long storeNote(String text) {
		return storeNote(text, null);
	}

	/**
	 * Opens the notes database, creates one note with the given text and msgGroup (null for none)
	 * and closes it again. It answers the id from createLoveNote, which screens take as EXTRA_ID.
	 */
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
		// Runs the tasks posted during setup before the field and sizes are read.
		ShadowLooper.idleMainLooper();
		EditText field = activity.findViewById(R.id.editTextField);
		assertEquals("see you at eight", field.getText().toString());
		ViewGroup.LayoutParams sheet = activity.findViewById(R.id.noteEditLeft).getLayoutParams();
		// Above 100 pixels rules out a zero or unset width, so the equal sizes below say
		// something.
		assertTrue(sheet.width > 100);
		// The text field must take exactly the sheet's width and height from its layout
		// parameters.
		assertEquals(sheet.width, field.getWidth());
		assertEquals(sheet.height, field.getHeight());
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
		// Both notes exist, but only the one whose msgGroup is the chat may be listed.
		assertEquals(1, activity.getListAdapter().getCount());
		// The item's text form must end with the note's text; whatever precedes it is not checked.
		assertTrue(activity.getListAdapter().getItem(0).toString().endsWith("for the chat"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWidgetConfiguredToShowTheLatestNoteKeepsThatChoice() {
		storeNote("pinned");
		// 42 is the widget id the configuration screen answers to and stores its choice under.
		WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(), WidgetConfigActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)).setup().get();
		activity.onNoteClick(activity.findViewById(R.id.stackLayout));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The choice is stored under widget plus the id, here widget42, and the value kept is -1
		// rather than the stored note's id.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("widget42", 0));
	}

	@Test
	public void theAppChooserListsTheAppsThatTakeAPictureAndAnswersTheOnePicked() {
		// A fake app that accepts a PNG sent with ACTION_SEND; its activity name is the same as
		// its package name.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = mail.activityInfo.name = "com.example.mail";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		// The shadow package manager answers queries for this action and type with the app above.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), mail);
		AppChooser activity = Robolectric.buildActivity(AppChooser.class).setup().get();
		// Only the one registered app is listed.
		assertEquals(1, activity.getListAdapter().getCount());
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Picking the row answers that app's package name in EXTRA_PACKAGENAME.
		assertEquals("com.example.mail", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_PACKAGENAME"));
	}

	@Test
	public void anAlertShowsItsMessage() {
		// ShowAlert starts XMPPAlertActivity; the test takes the recorded intent and builds the
		// activity from it to see the dialog.
		XMPPAlertActivity.ShowAlert("the server is busy");
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(XMPPAlertActivity.class, alert).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("the server is busy", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void theContactPickerAnswersARegisteredContactButNotABlockedOne() throws Exception {
		// Apart from numbers, ids, names and jids, the two contacts differ in one flag, which is
		// true only for Bert, the contact expected to be refused.
		String friend = XMPPPhonenumber.md5("friend".getBytes()), blocked = XMPPPhonenumber.md5("blocked".getBytes());
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact("0049170111", "0049170111", friend, "Anna",
				new String[] {"annajid", "", "", "", ""}, "android", null, false, null, null, null, false, 0));
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact("0049170222", "0049170222", blocked, "Bert",
				new String[] {"bertjid", "", "", "", ""}, "android", null, true, null, null, null, false, 0));
		ContactPickerActivity.cclRunning = false; // no list of an earlier screen is still being built
		// The picker reads the address book, which needs these runtime permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
		ContactPickerActivity activity = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
		ListView list = activity.getListView();
		// The list fills in the background, so the test polls until both rows are in.
		Servers.waitFor(() -> list.getAdapter().getCount() >= 2);
		// Positions are found by user id because the order of the rows is up to the picker.
		int anna = -1, bert = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String userId = ((Contact) list.getAdapter().getItem(i)).userId;
			if (friend.equals(userId))
				anna = i;
			if (blocked.equals(userId))
				bert = i;
		}
		// A blocked contact gets a toast, and the picker stays open.
		activity.onListItemClick(list, null, bert, bert);
		assertEquals(activity.getString(R.string.contactBlocked), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onListItemClick(list, null, anna, anna);
		// The chosen contact's user id comes first in the contact_data array.
		assertEquals(friend, shadowOf(activity).getResultIntent().getStringArrayExtra("contact_data")[0]);
	}

	@Test
	public void addingTheAppAccountGoesThroughItsScreen() throws Exception {
		// A one-element array lets the anonymous callback hand back its result, because captured
		// locals must be effectively final.
		Bundle[] answer = new Bundle[1];
		// Only onResult matters here; the other callbacks ignore what they are given.
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) {
				answer[0] = result;
			}

			public void onRequestContinued() {
			}

			public void onError(int errorCode, String errorMessage) {
			}
		});
		// addAccount answers a bundle carrying the intent of the add-account screen rather than a
		// finished account.
		Bundle added = new XMPPAccountAuthenticatorService.Authenticator(RuntimeEnvironment.getApplication())
				.addAccount(response, RuntimeEnvironment.getApplication().getString(R.string.loveAccountType), null, null, null);
		Intent screen = added.getParcelable(AccountManager.KEY_INTENT);
		// Building that screen creates the account and reports to the response without any click.
		Robolectric.buildActivity(XMPPAddAccountActivity.class, screen).setup();
		// Exactly one account of the app's type exists afterwards.
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication())
				.getAccountsByType(RuntimeEnvironment.getApplication().getString(R.string.loveAccountType)).length);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loveAccountType), answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	@Test
	public void aGroupsRecipientsArePreselectedUnlessBlocked() {
		String group = XMPPPhonenumber.md5("family".getBytes()), anna = XMPPPhonenumber.md5("anna".getBytes()), bert = XMPPPhonenumber.md5("bert".getBytes());
		SQLiteDatabase db = App.getContactsDatabaseHelper().getWritableDatabase();
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact("0049170111", "0049170111", anna, "Anna", null, "android", null, false, null, null, null, false, 0));
		XMPPTransfer.addXMPPContactToDBCore(db, new XMPPTransfer.XMPPContact("0049170222", "0049170222", bert, "Bert", null, "android", null, true, null, null, null, false, 0));
		// The group entry is the group id followed by its members, joined by colons:
		// group:anna:bert.
		new XMPPTransfer("", false).updateChatGroupUsers(group + ":" + anna + ":" + bert, true);
		// Both members were the last message's users, yet the screen answers its preselection
		// during setup with the blocked bert left out.
		GroupMemberActivity activity = Robolectric.buildActivity(GroupMemberActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupMemberActivity.class)
				.putExtra("selectMembers", true).putExtra("groupId", group).putExtra("lastMsgUsers", new String[] {anna, bert})).setup().get();
		assertEquals(Arrays.asList(anna), shadowOf(activity).getResultIntent().getStringArrayListExtra("userids"));
	}

	@Test
	public void theChatListShowsAChatWithItsContactsName() {
		String anna = XMPPPhonenumber.md5("anna".getBytes());
		XMPPTransfer.addXMPPContactToDBCore(App.getContactsDatabaseHelper().getWritableDatabase(),
				new XMPPTransfer.XMPPContact("0049170111", "0049170111", anna, "Anna", null, "android", null, false, null, null, null, false, 0));
		// A note in anna's chat, so the chat list has a row for her.
		storeNote("hello Anna", anna);
		ChatPickerActivity activity = Robolectric.buildActivity(ChatPickerActivity.class).setup().get();
		ListView chats = activity.getListView();
		boolean listed = false;
		for (int i = 0; i < chats.getAdapter().getCount(); i++) {
			ChatGroup chat = (ChatGroup) chats.getAdapter().getItem(i);
			// A row counts only with both the partner id and the contact's name; any one matching
			// row sets listed.
			listed |= anna.equals(chat.partnerId) && "Anna".equals(chat.displayName);
		}
		assertTrue(listed);
	}

	@Test
	public void longPressingTheFirstChatOrNewMessageOnARegisteredPhoneOpensTheirMenus() {
		// Registers this phone for the test by storing a number.
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", "+49170999");
		try {
			String anna = XMPPPhonenumber.md5("anna".getBytes());
			XMPPTransfer.addXMPPContactToDBCore(App.getContactsDatabaseHelper().getWritableDatabase(),
					new XMPPTransfer.XMPPContact("0049170111", "0049170111", anna, "Anna", null, "android", null, false, null, null, null, false, 0));
			storeNote("hello Anna", anna);
			ListView chats = Robolectric.buildActivity(ChatPickerActivity.class).setup().get().getListView();
			String newMessage = RuntimeEnvironment.getApplication().getString(R.string.newMessage);
			// Only two rows are checked: the chat with anna, whose first menu entry is delete, and
			// the new-message row, whose second entry is new group.
			for (int i = 0; i < chats.getAdapter().getCount(); i++) {
				ChatGroup chat = (ChatGroup) chats.getAdapter().getItem(i);
				if (anna.equals(chat.partnerId))
					assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete), longPressMenuEntry(chats, i, 0));
				else if (newMessage.equals(chat.displayName))
					assertEquals(RuntimeEnvironment.getApplication().getString(R.string.newGroup), longPressMenuEntry(chats, i, 1));
			}
			// Two shown dialogs mean both rows were found and long-pressed; a missing row leaves
			// fewer.
			assertEquals(2, ShadowDialog.getShownDialogs().size());
		} finally {
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", ""); // the number is kept in memory too
		}
	}

	/**
	 * Long-presses a row, asserts the listener consumed the press, and answers the text of the
	 * given entry in the menu dialog it opened.
	 */
	private static String longPressMenuEntry(ListView list, int position, int entry) {
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((IconContextMenu.IconContextMenuItem) menu.getListView().getAdapter().getItem(entry)).text.toString();
	}
}
