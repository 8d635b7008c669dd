/*
 * Runs the app's settings screen and carries out the side effects of its preference changes. It
 * sets checkbox icons from stored flags and enables or disables the direct-communication
 * preferences based on the stored phone number and on whether another compatible app is installed.
 * It restarts itself when linked values change. Moving notes to external storage, or exporting
 * chat notes when direct communication is turned off, runs in MoveNotesTask, which copies notes
 * from mOldDataAdapter into a new DataAdapter and then replaces it. The results of pickers, the
 * camera and other apps' replies come back through onActivityResult, keyed by request code, and a
 * polling thread started in onResume restarts or finishes the activity when phone-number state
 * changes.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Registers itself as the change listener of selected preferences and as the credentials client's
 * connection listener; the three connection callbacks at the end only log.
 */
public class SettingsActivity extends PreferenceActivity
implements
Preference.OnPreferenceChangeListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Built once in onStart, connected on every onStart and disconnected in onStop, so onStop
	 * relies on onStart having run first.
	 */
	private GoogleApiClient apiClient;

	/**
	 * Static, assigned in onCreate; the polling thread, the hint-picker result and the click
	 * handler all call show() or setDialogMessage() on it.
	 */
	static XMPPEnterPhonenumberPref mPhonenumberPref;
	/**
	 * The adapter of the current note store; it is opened before a MoveNotesTask starts, which
	 * reads and deletes from it, closes it and then replaces it with the new store's adapter.
	 */
	DataAdapter mOldDataAdapter;

	/**
	 * Handle of the polling thread created in updateSettingsThread; the thread clears it itself
	 * when its loop ends.
	 */
	private Thread mUpdateSettingsThread = null;
	/**
	 * Loop flag of the polling thread; clearing it ends polling after the current pass.
	 */
	private boolean mRunUpdateSettingsThread = true;
	/**
	 * Set in onPause and reset in updateSettingsThread; the polling thread stops once it sees it
	 * set.
	 */
	private boolean mOnPauseCalled = false;
	/**
	 * Snapshot taken when polling starts; a global phone number that doesn't match it makes the
	 * thread update the dialog message and leave or restart.
	 */
	private String mPhonenumberPrefSummary = "";
	/**
	 * Snapshot of the name preference's summary; if the live summary differs, the polling thread
	 * restarts the activity.
	 */
	private String mEnterNamePrefSummary = "";
	/**
	 * True when started with the enterPhoneNumber extra; in that case the polling thread doesn't
	 * relaunch the activity after a number change.
	 */
	private boolean wasOnlyStartedToEnterPhoneNumber = false;
	/**
	 * Also set from the newChat extra; then the polling thread keeps the activity open and
	 * launches the contact picker with request code 1904 instead of finishing.
	 */
	private boolean wasOnlyStartedToEnterPhoneNumberAndStartNewChat = false;
	/**
	 * Set when another app answers request code 3127 for NOSAPPSXMPPEnabled with a non-empty file;
	 * EnableDirectCommunication then refuses to switch on.
	 */
	private boolean mEnabledByOther = false;
	private boolean mStartedByOther = false;
	/**
	 * Number of replies from other apps still awaited; decremented in onActivityResult for code
	 * 3127 until it reaches 0.
	 */
	private int mOpenRequests = 0;
	/**
	 * Set true in onCreate; the next click on the phone-number preference clears it and calls
	 * show(), later clicks do nothing until it is set again. The enterPhoneNumber start path and
	 * the hint-picker result clear it and show the dialog directly.
	 */
	public static boolean inhibitNumberPref;
	/**
	 * True while the phone-number hint picker is pending, so repeated clicks don't launch it
	 * twice; cleared by its result, by a failed launch, or in onStop.
	 */
	public boolean resolveHintRunning = false;

	/**
	 * Sets every note's bug-me mode to enable, writing back only notes whose mode differs, through
	 * its own adapter that is opened and closed here. onPreferenceTreeClick passes 1 when
	 * enableBugMe is on and 2 when it is off.
	 */
	void changeAllBugMeModes(int enable) {
		DataAdapter da = new DataAdapter();
		da.open(false);
		Cursor allLoveNotes = da.fetchAllLoveNotesSorted();
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		allLoveNotes.moveToFirst();
		while (!allLoveNotes.isAfterLast()) {
			DataAdapter.LoveNoteInfo loveNoteInfo =
					DataAdapter.createLoveNoteInfoFromCursor(allLoveNotes);
			// Rows that yield no LoveNoteInfo are skipped, not updated.
			if (loveNoteInfo != null) {
				if (loveNoteInfo.getBugMeMode() != enable) {
					loveNoteInfo.setBugMeMode(enable);
					da.updateLoveNote(loveNoteInfo);
				}
			}
			allLoveNotes.moveToNext();
		}
		allLoveNotes.close();
		da.close();
	}

	/**
	 * Only on API 11 and later, where preferences can show icons, mirrors three flags as icons and
	 * shows the saved profile picture; onCreate, clicks, new images and granted permissions all
	 * call it to refresh.
	 */
	@SuppressLint("NewApi")
	void updateIcons() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			boolean enableBugMe = prefs.getBoolean("enableBugMe", false);
			boolean someSingleBugMe = prefs.getBoolean("someSingleBugMe", false);
			boolean showLoveNoteOnScreenOn =
					prefs.getBoolean("showLoveNoteOnScreenOn", false);
			boolean showLoveNoteOnUnlock =
					prefs.getBoolean("showLoveNoteOnUnlock", true);
			CheckBoxPreference enableBugMeCheckbox =
					(CheckBoxPreference) findPreference("enableBugMe");
			CheckBoxPreference showLoveNoteOnScreenOnCheckbox =
					(CheckBoxPreference) findPreference("showLoveNoteOnScreenOn");
			CheckBoxPreference showLoveNoteOnUnlockCheckbox =
					(CheckBoxPreference) findPreference("showLoveNoteOnUnlock");
			// Three states: enableBugMe true gives bugme; false with someSingleBugMe true gives
			// bugme_grey; both false give bugme_off.
			enableBugMeCheckbox.setIcon(enableBugMe ? R.drawable.bugme
					: someSingleBugMe ? R.drawable.bugme_grey : R.drawable.bugme_off);
			showLoveNoteOnScreenOnCheckbox
			.setIcon(showLoveNoteOnScreenOn ? R.drawable.bugme1 : R.drawable.bugme1_grey);
			showLoveNoteOnUnlockCheckbox
			.setIcon(showLoveNoteOnUnlock ? R.drawable.bugme2 : R.drawable.bugme2_grey);
			CheckBoxPreference profilePicCheckbox =
					(CheckBoxPreference) findPreference("profile_pic");
			Bitmap profileBM = null;
			String path =
					DataAdapter.getBestSdcard() + File.separator + "lovenotes";
			String profileImage = XMPPTransfer.getSharedPreferencesString("ProfileImage");
			// An empty stored name means no profile image was ever saved, so the default icon is
			// used.
			if (profileImage.length() > 0) {
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						// Requests read permission on API 23 and later but decodes at once anyway;
						// when the grant arrives, onRequestPermissionsResult calls updateIcons
						// again for request code 78946126.
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								78946126);
					}
				}
				// decodeFile returns null for a missing or undecodable file, which falls through
				// to the default icon below.
				profileBM = BitmapFactory.decodeFile(path + File.separator + profileImage);
				Drawable profileDr = new BitmapDrawable(getResources(), profileBM);
				if (profileBM != null)
					profilePicCheckbox.setIcon(profileDr);
			}
			if (profileBM == null)
				profilePicCheckbox.setIcon(R.drawable.user_profile);
			// The checkbox state doesn't come from stored preferences: it is checked exactly when
			// a profile bitmap could be loaded.
			profilePicCheckbox.setChecked(profileBM != null);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SettingsActivity", "onCreate");
		addPreferencesFromResource(R.xml.settings);
		// Preference rows don't get long clicks by default, so a long press is forwarded to any
		// row item that implements View.OnLongClickListener.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object item = ((ListView) parent).getAdapter().getItem(position);
				if (item != null && item instanceof View.OnLongClickListener) {
					return ((View.OnLongClickListener) item).onLongClick(view);
				}
				return false;
			}
		});
		mOldDataAdapter = new DataAdapter();
		updateIcons();
		final CheckBoxPreference storeDataOnSDPref =
				(CheckBoxPreference) findPreference("storeDataOnSD");
		storeDataOnSDPref.setOnPreferenceChangeListener(this);
		// The SD option stays enabled only if free space is at least the data size plus 10
		// percent: 50,000,000 bytes of data need 55,000,000 bytes free. With no card
		// getFreeSpaceOnSD returns 0, which disables it unless the data size is also 0.
		File filesDir = new File(App.getContext().getFilesDir().getPath());
		long dataSize = getDirectorySize(filesDir);
		long freeSpace = getFreeSpaceOnSD();
		if (dataSize + dataSize / 10 > freeSpace)
			storeDataOnSDPref.setEnabled(false);
		final CheckBoxPreference enableDirectCommunication =
				(CheckBoxPreference) findPreference("enableDirectCommunication");
		mPhonenumberPref =
				(XMPPEnterPhonenumberPref) findPreference("enter_phonenumber");
		// Reset on each creation so the next click on the phone-number preference opens its
		// dialog.
		inhibitNumberPref = true;
		resolveHintRunning = false;
		final XMPPUnregisterPhonenumberPref unregisterPref =
				(XMPPUnregisterPhonenumberPref) findPreference("unregister_phonenumber");
		final XMPPPhonenumberPWPref phonenumberPwPref =
				(XMPPPhonenumberPWPref) findPreference("phonenumber_pw");
		final XMPPEnterNamePref enterNamePref =
				(XMPPEnterNamePref) findPreference("enter_name");
		final CheckBoxPreference mobileDataPref =
				(CheckBoxPreference) findPreference("turnOnMobileDataConnection");
		final CheckBoxPreference encryptPref =
				(CheckBoxPreference) findPreference("encryptNotes");
		// With another compatible app present, the toggle stays and the dependent preferences
		// follow App.mUseDirectCommunication; the shared markers are written only when it is on.
		if (XMPPTransfer.otherNOSNotesAppIsInstalled()) { // other XMPP-enabled
			// NOSApp installed
			enableDirectCommunication.setOnPreferenceChangeListener(this);
			if (App.mUseDirectCommunication) {
				XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
				XMPPTransfer
				.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
				enableDirectCommunication.setChecked(true);
				mPhonenumberPref.setEnabled(true);
				phonenumberPwPref.setEnabled(true);
				unregisterPref.setEnabled(true);
				enterNamePref.setEnabled(true);
				mobileDataPref.setEnabled(true);
				encryptPref.setEnabled(true);
			} else {
				enableDirectCommunication.setChecked(false);
				mPhonenumberPref.setEnabled(false);
				phonenumberPwPref.setEnabled(false);
				unregisterPref.setEnabled(false);
				enterNamePref.setEnabled(false);
				mobileDataPref.setEnabled(false);
				encryptPref.setEnabled(false);
			}
		} else {
			XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
			XMPPTransfer
			.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
			PreferenceGroup directCommunicationCategory =
					(PreferenceGroup) findPreference("directCommunication");
			directCommunicationCategory
			.removePreference(enableDirectCommunication);
			mPhonenumberPref.setEnabled(true);
			phonenumberPwPref.setEnabled(true);
			unregisterPref.setEnabled(true);
			enterNamePref.setEnabled(true);
			mobileDataPref.setEnabled(true);
			encryptPref.setEnabled(true);
		}
		// The checks below only disable, so they override the enables above: an empty number
		// disables everything except the number entry itself.
		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		if (phonenumber.equals("")) {
			phonenumberPwPref.setEnabled(false);
			unregisterPref.setEnabled(false);
			enterNamePref.setEnabled(false);
			mobileDataPref.setEnabled(false);
			encryptPref.setEnabled(false);
		} else
			mPhonenumberPref.setEnabled(true);
		// The password preference stays enabled only if the number starts with "555" and a stored
		// XmppPhoneNrPW exists.
		if (!phonenumber.startsWith("555"))
			phonenumberPwPref.setEnabled(false);
		if (XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").equals(""))
			phonenumberPwPref.setEnabled(false);
		// During SMS verification the number, password and unregister preferences are locked.
		if (App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning) {
			mPhonenumberPref.setEnabled(false);
			phonenumberPwPref.setEnabled(false);
			unregisterPref.setEnabled(false);
		}
		// Only with direct communication on are these two changes routed through
		// onPreferenceChange, which writes them explicitly.
		if (App.mUseDirectCommunication) {
			mobileDataPref.setOnPreferenceChangeListener(this);
			encryptPref.setOnPreferenceChangeListener(this);
		}
		if (android.os.Build.VERSION.SDK_INT >= 11)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		wasOnlyStartedToEnterPhoneNumber = false;
		// The extras are removed from the intent so that a later relaunch with getIntent() doesn't
		// reopen the number dialog by itself; the polling thread adds them back when it wants
		// that.
		if (extras != null && extras.getBoolean("enterPhoneNumber", false)) {
			wasOnlyStartedToEnterPhoneNumber = true;
			getIntent().removeExtra("enterPhoneNumber");
			if (extras.getBoolean("newChat", false)) {
				wasOnlyStartedToEnterPhoneNumberAndStartNewChat = true;
				getIntent().removeExtra("newChat");
			}
			inhibitNumberPref = false;
			mPhonenumberPref.show();
		} else {
			// A recreated activity restores the phone-verification state that onSaveInstanceState
			// saved into the static fields of XMPPPhonenumber.
			if (savedInstanceState != null) {
				new XMPPPhonenumber(this);
				XMPPPhonenumber.mMyPhonenumber =
						savedInstanceState.getString("mMyPhonenumber");
				XMPPPhonenumber.mServerResponse =
						savedInstanceState.getString("mServerResponse");
				XMPPPhonenumber.authorizationPWFromUser1 =
						savedInstanceState.getString("authorizationPWFromUser1");
				XMPPPhonenumber.authorizationPWFromUser2 =
						savedInstanceState.getString("authorizationPWFromUser2");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records this activity's name in App as the current one each time it becomes visible.
		App.setCurrentActivity(this.getLocalClassName());
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(Auth.CREDENTIALS_API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		apiClient.connect();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("SettingsActivity", "onSaveInstanceState()");
		// Class.forName makes sure XMPPPhonenumber is loaded before its statics are read; any
		// exception is only printed, so saving state never fails.
		try {
			Class.forName("com.misatix.android.lovenotes.XMPPPhonenumber");
			// The four values are saved only while a first authorization password is pending,
			// which is also the condition onResume uses to reshow the password dialog.
			if (XMPPPhonenumber.authorizationPWFromUser1 != null) {
				outState.putString("mMyPhonenumber", XMPPPhonenumber.mMyPhonenumber);
				outState.putString("mServerResponse",
						XMPPPhonenumber.mServerResponse);
				outState.putString("authorizationPWFromUser1",
						XMPPPhonenumber.authorizationPWFromUser1);
				outState.putString("authorizationPWFromUser2",
						XMPPPhonenumber.authorizationPWFromUser2);
			}
			// The open alert is dismissed and cleared so it isn't left attached to the old window;
			// onResume rebuilds the dialog.
			if (XMPPPhonenumber.mAlert != null) {
				XMPPPhonenumber.mAlert.dismiss();
				XMPPPhonenumber.mAlert = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar Up button enabled in onCreate just closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("SettingsActivity", "onPause");
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		Intent notificationServiceIntent =
				new Intent(this,
						NotificationService.class);
		// someSingleBugMe defaults to true here, so a missing key starts the service; it is
		// stopped only when neither flag holds and disableNotifications is true, otherwise it is
		// left as is.
		if (prefs.getBoolean("enableBugMe", false)
				|| prefs
				.getBoolean("someSingleBugMe", true)) {
			startService(notificationServiceIntent);
		} else if (prefs
				.getBoolean("disableNotifications", false))
			stopService(notificationServiceIntent);
		// Signals the polling thread to stop after its current pass.
		mOnPauseCalled = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SettingsActivity", "onResume");
		// Reshows the password dialog if a verification was in progress, including one restored in
		// onCreate.
		XMPPPhonenumber mXMPPPhonenumber = new XMPPPhonenumber(this);
		if (XMPPPhonenumber.authorizationPWFromUser1 != null)
			mXMPPPhonenumber.ShowPasswordDialog();
		if (App.mUseDirectCommunication) {
			updateSettingsThread();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("SettingsActivity", "onStop");
		// Clearing resolveHintRunning lets the phone-number preference react to clicks again after
		// returning.
		apiClient.disconnect();
		resolveHintRunning = false;
	}

	/**
	 * Used by MoveNotesTask to move each note's attached files between stores; I/O errors are
	 * logged, not thrown, so the caller goes on to the next file.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) {
		FileChannel fromChannel = fromFile.getChannel();
		FileChannel toChannel = toFile.getChannel();
		try {
			// The whole source is copied in one transferTo from position 0. The channels are
			// closed in any case; an IOException is logged.
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} catch (IOException e) {
			Log.d("SettingsActivity", "copyFile(): IOException: " + e);
		} finally {
			try {
				fromChannel.close();
			} catch (IOException e) {
				Log.d("SettingsActivity", "copyFile(): IOException: " + e);
			}
			try {
				toChannel.close();
			} catch (IOException e) {
				Log.d("SettingsActivity", "copyFile(): IOException: " + e);
			}
		}
	}

	/**
	 * Opens the gallery picker for an image; the choice comes back in onActivityResult under 1901.
	 * It is called directly or after request 78946125 is granted.
	 */
	void actuallyPickImage() {
		Intent intent =
				new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, 1901);
		} catch (Exception exception) {
			Log.d("SettingsActivity", "onChooseImageButtonClick(): " + exception);
		}
	}

	/**
	 * Launches the camera to write into a new, empty MediaStore image entry; the URI is kept in
	 * App.mCameraTempUri, which onActivityResult reads under 1905 or deletes on cancel.
	 */
	void actuallyShootPicture() {
		Intent intent =
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String path =
				DataAdapter.getBestSdcard() + File.separator + "lovenotes";
		File folder = new File(path);
		// Makes sure the lovenotes folder exists, since handleNewProfileImage writes the cropped
		// image there.
		if (!folder.exists())
			folder.mkdir();
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
		App.mCameraTempUri =
				getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The grant flags let the camera app write into the entry that this app created.
		intent
		.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// If the insert failed, no camera is started and nothing comes back.
		if (App.mCameraTempUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			try {
				startActivityForResult(intent, 1905);
			} catch (Exception exception) {
				Log.d("SettingsActivity", "TAKE_PROFILE_PIC: " + exception);
			}
		}
	}

	/**
	 * Reacts to clicks after the clicked preference has already stored its new value, so the reads
	 * below see the post-click state. It returns true only where the click is fully handled here.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		final long now = System.currentTimeMillis();
		boolean doRestart = false;
		if (preference.getKey().equals("disableNotifications")) {
			// Checking cancels all shown notifications; unchecking asks UpdateService to rebuild
			// them.
			if (((CheckBoxPreference) preference).isChecked()) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancelAll();
			} else
				startService(new Intent("ACTION_UPDATE", null, this,
						UpdateService.class));
		} else if (preference.getKey().equals("showLoveNoteOnScreenOn")) {
			// Keeps exactly one of the two display modes on: if both now match, the other is set
			// to the opposite. Turning screen-on display on while unlock display is on sets unlock
			// display off, and the activity restarts so the other checkbox redraws.
			if (prefs.getBoolean("showLoveNoteOnUnlock", true) == prefs
					.getBoolean("showLoveNoteOnScreenOn", false)) {
				prefs
				.edit()
				.putBoolean("showLoveNoteOnUnlock",
						!prefs.getBoolean("showLoveNoteOnScreenOn", false))
						.apply();
				doRestart = true;
			}
			// lastBugMeDisableTime is removed here.
			prefs.edit().remove("lastBugMeDisableTime").apply();
			// NotificationService is asked to re-register its receivers so the changed trigger
			// takes effect.
			Intent intent =
					new Intent("com.misatix.android.lovenotes.ACTION_ALERT",
							null,
							this,
							NotificationService.class);
			intent.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
			startService(intent);
		} else if (preference.getKey().equals("showLoveNoteOnUnlock")) {
			// Mirror of the branch above for the unlock checkbox.
			if (prefs.getBoolean("showLoveNoteOnScreenOn", false) == prefs
					.getBoolean("showLoveNoteOnUnlock", true)) {
				prefs
				.edit()
				.putBoolean("showLoveNoteOnScreenOn",
						!prefs.getBoolean("showLoveNoteOnUnlock", true))
						.apply();
				doRestart = true;
			}
			prefs.edit().remove("lastBugMeDisableTime").apply();
			Intent intent =
					new Intent("com.misatix.android.lovenotes.ACTION_ALERT",
							null,
							this,
							NotificationService.class);
			intent.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
			startService(intent);
		} else if (preference.getKey().equals("enableBugMe")) {
			// All notes are switched first, whichever way the flag went.
			changeAllBugMeModes(prefs.getBoolean("enableBugMe", false) ? 1 : 2);
			if (prefs.getBoolean("changeAllBugMeModes", true)) {
				// raise the bug me disable level after a long time of non-interaction
				int bugMeDisableLevel = prefs.getInt("bugMeDisableLevel", 0);
				long lastBugMeDisableTime =
						prefs.getLong("lastBugMeDisableTime", 0L);
				if (lastBugMeDisableTime > 0L
						&& now > lastBugMeDisableTime
						+ NoteManagerActivity.disabledBugMeInterval[bugMeDisableLevel]
								&& bugMeDisableLevel < 4)
					prefs.edit().putInt("bugMeDisableLevel", bugMeDisableLevel + 1)
					.apply();
				// Every click on this checkbox records the time and clears someSingleBugMe, since
				// all notes now share one mode.
				prefs.edit().putLong("lastBugMeDisableTime", now)
				.putBoolean("someSingleBugMe", false).apply();
			}
			if (prefs.getBoolean("enableBugMe", false))
				App.getContext().startService(new Intent(App.getContext(), NotificationService.class));
		} else if (preference.getKey().equals("profile_pic")) {
			// Two menu ids choose the source: 2391001 for the camera and 2391002 for the gallery.
			// Each asks for the permissions it needs on API 23 and later, and the granted request
			// code later resumes the same action.
			IconContextMenu iconContextMenu = new IconContextMenu(this);
			iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera,
					2391001);
			iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit,
					2391002);
			iconContextMenu
			.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					if (menuId == 2391002) {
						if (android.os.Build.VERSION.SDK_INT >= 23) {
							if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
									== PackageManager.PERMISSION_GRANTED) {
								actuallyPickImage();
							} else
								requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										78946125);
						} else
							actuallyPickImage();
					} else if (menuId == 2391001) {
						// The camera path needs both camera and external-storage write permission;
						// the request code 78946123 resumes it once both are granted.
						if ((android.os.Build.VERSION.SDK_INT < 23)
								|| ((checkSelfPermission(android.Manifest.permission.CAMERA)
								== PackageManager.PERMISSION_GRANTED)
								&& (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED)))
							actuallyShootPicture();
						else
							requestPermissions(new String[] {Manifest.permission.CAMERA,
									Manifest.permission.WRITE_EXTERNAL_STORAGE},
									78946123);
					}
				}
			});
			iconContextMenu.createMenu(getString(R.string.yourProfilePic), 0).show();
			// Runs before any menu choice, which resets the checkbox the click toggled: its state
			// always reflects whether a profile image exists.
			updateIcons();
			return false;
		}
		// Reached only for keys not handled by the branches above, since profile_pic has already
		// returned.
		if (preference.getKey().equals("enter_phonenumber")) {
			String type1Phonenumber = App.XMPPGlobals.getLine1Number();
			String xmppPhonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
			String xmppPhonenumberAdd =
					XMPPTransfer
					.getSharedPreferencesString("XmppPhoneNrAdd");
			if (resolveHintRunning)
				return true;
			// The hint picker is offered only when the device reports no line number and each
			// stored number is empty or starts with "555"; otherwise the number dialog opens
			// directly.
			if (type1Phonenumber.length() == 0
					&& (xmppPhonenumber.length() == 0 || xmppPhonenumber.startsWith("555"))
					&& (xmppPhonenumberAdd.length() == 0 || xmppPhonenumberAdd.startsWith("555"))) {
				resolveHintRunning = true;
				HintRequest hintRequest =
						new HintRequest.Builder()
				.setPhoneNumberIdentifierSupported(true)
				.build();
				PendingIntent intent =
						Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
				try {
					startIntentSenderForResult(intent.getIntentSender(), 24603, null, 0, 0, 0);
				} catch(Exception e) {
					Log.e("SettingsActivity", "startIntentSenderForResult");
					resolveHintRunning = false;
					return false;
				}
			} else {
				if (inhibitNumberPref) {
					inhibitNumberPref = false;
					mPhonenumberPref.show();
				}
			}
			return true;
		}
		// Other keys end here; after a mode flip the activity recreates itself from its own
		// intent.
		updateIcons();
		if (doRestart) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
		return false;
	}

	/**
	 * Switches direct communication on unless another installed app reported it is enabled or
	 * started, in which case an alert is shown instead. On success the markers are written, the
	 * app's launch intent is started and the process ends with System.exit(0).
	 */
	void EnableDirectCommunication() {
		if (XMPPTransfer.otherNOSNotesAppIsInstalled()
				&& (mEnabledByOther || mStartedByOther)
				)
			XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps));
		else {
			XMPPTransfer
			.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
			XMPPTransfer
			.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
			Intent i =
					getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			System.exit(0);
		}
	}

	/**
	 * Returning false rejects the new value, so the checkbox doesn't change; true lets it be
	 * stored.
	 */
	@SuppressLint("WorldReadableFiles")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("enableDirectCommunication")) {
			if ((Boolean) newValue) { // switch on
				mEnabledByOther = false;
				mStartedByOther = false;
				// The count from the first request is doubled to cover the second request for
				// NOSAPPSXMPPStarted; each reply under 3127 decrements it.
				mOpenRequests = XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPEnabled", false) * 2;
				XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPStarted", false);
				// no other app has to be asked, so enable right away:
				if (mOpenRequests == 0) {
					EnableDirectCommunication();
					return true;
				}
				// Rejected for now; once all replies have arrived, onActivityResult calls
				// EnableDirectCommunication.
				return false;
			} else { // stop direct communication
				// make sure we're not running any XMPP threads in the background:
				Thread mCloseConnectionThread = new Thread() {
					@Override
					public void run() {
						XMPPTransfer.CloseConnection();
					}
				};
				mCloseConnectionThread.start();
				App.mUseDirectCommunication = false;
				XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
				XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
				XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPStarted"); // no other XMPP-enabled app is running now
				final XMPPUnregisterPhonenumberPref unregisterPref =
						(XMPPUnregisterPhonenumberPref) findPreference("unregister_phonenumber");
				final XMPPPhonenumberPWPref phonenumberPwPref =
						(XMPPPhonenumberPWPref) findPreference("phonenumber_pw");
				final XMPPEnterNamePref enterNamePref =
						(XMPPEnterNamePref) findPreference("enter_name");
				final CheckBoxPreference mobileDataPref =
						(CheckBoxPreference) findPreference("turnOnMobileDataConnection");
				final CheckBoxPreference encryptPref =
						(CheckBoxPreference) findPreference("encryptNotes");
				// All preferences that need direct communication are locked as soon as it is off.
				mPhonenumberPref.setEnabled(false);
				phonenumberPwPref.setEnabled(false);
				unregisterPref.setEnabled(false);
				enterNamePref.setEnabled(false);
				mobileDataPref.setEnabled(false);
				encryptPref.setEnabled(false);
				// With another compatible app running, chat notes are exported: the old adapter is
				// opened for the task, and a null preference selects export mode.
				if (XMPPTransfer.otherNOSNotesAppIsRunning()) {
					mOldDataAdapter.open(false);
					App.startAsyncTask(new MoveNotesTask(null));
				}
				return true;
			}
		} else if (preference.getKey().equals("turnOnMobileDataConnection")) {
			// Stored explicitly because this listener replaces the default change handling for
			// these two keys.
			boolean turnOnMobileDataConnection = (Boolean) newValue;
			PreferenceManager
			.getDefaultSharedPreferences(this)
			.edit()
			.putBoolean("turnOnMobileDataConnection",
					turnOnMobileDataConnection).apply();
			return true;
		} else if (preference.getKey().equals("encryptNotes")) {
			boolean encryptNotes = (Boolean) newValue;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putBoolean("encryptNotes", encryptNotes).apply();
			return true;
		}
		// Only storeDataOnSD falls through to here, since the other keys with this listener return
		// above. The new value is written before a new DataAdapter is constructed, which then
		// reads it.
		mOldDataAdapter.open(false);
		preference
		.getEditor()
		.putBoolean("storeDataOnSD", ((Boolean) newValue).booleanValue())
		.apply();
		new DataAdapter();
		// Without an external card the choice is reverted and the option locked, and the adapter
		// opened above is closed again because no task will close it.
		if (DataAdapter.externalSdcard == null) {
			preference.getEditor().putBoolean("storeDataOnSD", false).apply();
			preference.setEnabled(false);
			mOldDataAdapter.close();
			return false;
		}
		App.startAsyncTask(new MoveNotesTask(preference));
		return true;
	}

	@SuppressLint("NewApi")
	public final long getFreeSpaceOnSD() {
		// Returns 0 when there is no card path, the path doesn't exist, or StatFs rejects it;
		// otherwise the free blocks times the block size, e.g. 1000 × 4096 = 4,096,000 bytes.
		String extSdcard = DataAdapter.getExternalSdcard();
		if (extSdcard == null)
			return 0;
		File file = new File(extSdcard);
		if (!file.exists())
			return 0;
		long availableBlocks = 0;
		long blockSize = 0;
		long freeSpace = 0;
		try {
			StatFs statFs = new StatFs(extSdcard);
			// The long variants exist from API 18; the int variants are used before that.
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				availableBlocks = statFs.getAvailableBlocksLong();
				blockSize = statFs.getBlockSizeLong();
			} else {
				availableBlocks = statFs.getAvailableBlocks();
				blockSize = statFs.getBlockSize();
			}
			freeSpace = availableBlocks * blockSize;
		} catch (IllegalArgumentException e) { // file doesn't exist
			Log.d("SettingsActivity", "getFreeSpaceOnSD(): " + e);
		}
		return freeSpace;
	}

	@SuppressLint("NewApi")
	public long getDirectorySize(File dir) {
		// Uses the block size of the file system holding dir, so sizes match the space files
		// actually take there.
		StatFs statFs = new StatFs(dir.getAbsolutePath());
		long sectorSize = 0;
		if (android.os.Build.VERSION.SDK_INT >= 18)
			sectorSize = statFs.getBlockSizeLong();
		else
			sectorSize = statFs.getBlockSize();
		return getDirectorySize(dir, sectorSize);
	}

	public long getDirectorySize(File dir, long sectorSize) {
		long result = 0;
		// listFiles returns null for a non-directory or an unreadable one, which counts as 0.
		File[] fileList = dir.listFiles();
		if (fileList != null) {
			result += dir.length();
			for (File aFile : fileList) {
				if (aFile.isDirectory())
					result += getDirectorySize(aFile, sectorSize);
				else {
					long fileSize = aFile.length();
					// Each file is rounded up to whole blocks plus one: with 4096-byte blocks, a
					// 5000-byte file counts 8192, an exactly 4096-byte file counts 8192, and an
					// empty file counts 4096.
					result += (fileSize / sectorSize + 1) * sectorSize;
				}
			}
			return result;
		}
		return 0;
	}

	/**
	 * Moves notes with their files from mOldDataAdapter into a new store. A non-null preference
	 * selects moving every note to the storage just chosen; null selects exporting only chat
	 * notes, and the export marker is written at construction, before the task runs.
	 */
	private class MoveNotesTask extends
			AsyncTask<Void, Long, Boolean> {
		private ProgressDialog mProgressDialog;
		private boolean mMoveToSD = false;
		private boolean mExportAndDeleteChatNotes = false;
		private Preference mPreference = null;

		public MoveNotesTask(Preference pref) {
			mProgressDialog = new ProgressDialog(SettingsActivity.this);
			mPreference = pref;
			if (mPreference != null)
				mMoveToSD = true;
			else {
				mExportAndDeleteChatNotes = true;
				XMPPTransfer.writeMisaTixSharedPreferences("MISATIXNotesExported");
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog can't be cancelled, so the user can't act on the notes while they are
			// moved.
			mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			if (mPreference != null)
				mPreference.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mProgressDialog != null) {
				// Dismiss errors are swallowed; the result flag isn't used.
				try {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} catch (Exception e) {
				}
			}
			if (mPreference != null)
				mPreference.setEnabled(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("MoveNotesTask", "doInBackground()");
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			// The constructor flag chooses the target store for export mode.
			DataAdapter newDataAdapter = new DataAdapter(mExportAndDeleteChatNotes);
			try {
				newDataAdapter.open(false);
			} catch (Exception exception) {
				// If the new store can't be opened, nothing is moved and mOldDataAdapter stays
				// open and unchanged.
				return false; // couldn't open database
			}
			Cursor allLoveNotes = mOldDataAdapter.fetchAllLoveNotes();
			allLoveNotes.moveToFirst();
			boolean allNotesExported = true;
			while (!allLoveNotes.isAfterLast()) {
				DataAdapter.LoveNoteInfo loveNoteInfo =
						DataAdapter.createLoveNoteInfoFromCursor(allLoveNotes);
				if (loveNoteInfo != null) {
					long newId;
					// A chat note is one with a message group; in export mode any other note keeps
					// the old database from being deleted.
					boolean isChatNote = loveNoteInfo.getMsgGroup() != null;
					if (mExportAndDeleteChatNotes) {
						if (!isChatNote)
							allNotesExported = false;
					}
					if (mMoveToSD
							|| (mExportAndDeleteChatNotes && isChatNote)) {
						long id = loveNoteInfo.getId();
						// Notes with the same ident already in the target are removed first, so
						// exporting twice doesn't duplicate them.
						if (mExportAndDeleteChatNotes)
							newDataAdapter.deleteLoveNotesWithThisIdent(loveNoteInfo
									.getIdent());
						newId =
								newDataAdapter.createLoveNote(loveNoteInfo);
						mOldDataAdapter.deleteLoveNote(id);
						try {
							// Drawing and photo are copied only when the note has them; preview,
							// sheet and result are always tried, and a missing file is simply
							// skipped. Each source file is deleted after its copy.
							if (loveNoteInfo.hasDrawing()) {
								copyFile(mOldDataAdapter.openDrawingFileInput(id),
										newDataAdapter.openDrawingFileOutput(newId));
								File file =
										mOldDataAdapter.getFileStreamPath(DataAdapter
												.getDrawingFileName(id));
								file.delete();
							}
						} catch (FileNotFoundException e) {
							Log.d("MoveNotesTask", "FileNotFoundException: " + e);
						}
						try {
							if (loveNoteInfo.hasPhoto()) {
								copyFile(mOldDataAdapter.openPhotoFileInput(id),
										newDataAdapter.openPhotoFileOutput(newId));
								File file =
										mOldDataAdapter.getFileStreamPath(DataAdapter
												.getPhotoFileName(id));
								file.delete();
							}
						} catch (FileNotFoundException e) {
							Log.d("MoveNotesTask", "FileNotFoundException: " + e);
						}
						try {
							copyFile(mOldDataAdapter.openPreviewFileInput(id),
									newDataAdapter.openPreviewFileOutput(newId));
							File file =
									mOldDataAdapter.getFileStreamPath(DataAdapter
											.getPreviewFileName(id));
							file.delete();
						} catch (FileNotFoundException e) {
							/* optional */
						}
						try {
							copyFile(mOldDataAdapter.openSheetFileInput(id),
									newDataAdapter.openSheetFileOutput(newId));
							File file =
									mOldDataAdapter.getFileStreamPath(DataAdapter
											.getSheetFileName(id));
							file.delete();
						} catch (FileNotFoundException e) {
							/* optional */
						}
						try {
							copyFile(mOldDataAdapter.openResultFileInput(id),
									newDataAdapter.openResultFileOutput(newId));
							File file =
									mOldDataAdapter.getFileStreamPath(DataAdapter
											.getResultFileName(id));
							file.delete();
						} catch (FileNotFoundException e) {
							/* optional */
						}

						// Notes shown as an overlay keep showing after the move: the old id is
						// swapped for the new one and NotificationService removes the current
						// overlay.
						NoteIdList noteIds =
								new NoteIdList(SettingsActivity.this);
						noteIds.retrieveFromPreferences(SettingsActivity.this);
						if (noteIds.containsId(id)) {
							// remove old note from overlay:
							noteIds.removeId(id);
							// add updated note to overlay:
							noteIds.addId(newId);
							Intent intent =
									new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null,
											SettingsActivity.this,
											NotificationService.class);
							intent.putExtra("EXTRA_REMOVE_OVERLAY", true);
							startService(intent);
						}
						// The wallpaper keeps pointing at the same note under its new id.
						if (prefs.getLong("wallpaperId", -1L) == id) {
							prefs
							.edit()
							.putLong("wallpaperId", newId)
							.apply();
						}
						AppWidgetManager widgetManager = AppWidgetManager
								.getInstance(SettingsActivity.this);
						int[] appWidgetIds;
						appWidgetIds =
								widgetManager
								.getAppWidgetIds(new ComponentName(
										getPackageName(), AppWidget.class
										.getName()));
						// The new id is stored negated so that it can't match a later old id. With
						// note 3 moved to 7 and note 7 to 12, a widget on 3 becomes -7 and isn't
						// remapped again when old note 7 is processed.
						for (int i = 0; i < appWidgetIds.length; i++) {
							int widgetId = appWidgetIds[i];
							if (prefs.getLong("widget" + widgetId, 0L) == id) {
								prefs.edit()
								.putLong("widget" + widgetId, -newId).apply();
								break;
							}
						}
						appWidgetIds =
								widgetManager
								.getAppWidgetIds(new ComponentName(
										getPackageName(), AppWidget2.class
										.getName()));
						for (int i = 0; i < appWidgetIds.length; i++) {
							int widgetId = appWidgetIds[i];
							if (prefs.getLong("widget" + widgetId, 0L) == id) {
								prefs.edit()
								.putLong("widget" + widgetId, -newId).apply();
								break;
							}
						}
					} else {
						// no new note created
						Log.d("MoveNotesTask", "dramatic error while moving: no new note created");
					}
				}
				allLoveNotes.moveToNext();
			}
			allLoveNotes.close();
			newDataAdapter.close();
			AppWidgetManager widgetManager =
					AppWidgetManager
					.getInstance(SettingsActivity.this);
			int[] appWidgetIds;
			appWidgetIds =
					widgetManager
					.getAppWidgetIds(new ComponentName(
							getPackageName(), AppWidget.class
							.getName()));
			// Every negative widget entry per widget class is turned back positive.
			for (int i = 0; i < appWidgetIds.length; i++) {
				int widgetId = appWidgetIds[i];
				long oldNoteId =
						prefs.getLong("widget" + widgetId, 0L);
				if (oldNoteId < 0L) {
					// ghost note ID => make real ID
					prefs.edit()
					.putLong("widget" + widgetId, -oldNoteId)
					.apply();
				}
			}
			appWidgetIds =
					widgetManager
					.getAppWidgetIds(new ComponentName(
							getPackageName(), AppWidget2.class
							.getName()));
			for (int i = 0; i < appWidgetIds.length; i++) {
				int widgetId = appWidgetIds[i];
				long oldNoteId =
						prefs.getLong("widget" + widgetId, 0L);
				if (oldNoteId < 0L) {
					// ghost note ID => make real ID
					prefs.edit()
					.putLong("widget" + widgetId, -oldNoteId)
					.apply();
				}
			}
			// When moving, UpdateService refreshes the notes and the old LoveNote.png preview is
			// removed.
			if (!mExportAndDeleteChatNotes) {
				startService(new Intent("ACTION_UPDATE", null,
						SettingsActivity.this, UpdateService.class));
				File previewFile =
						mOldDataAdapter.getFileStreamPath("LoveNote.png");
				previewFile.delete();
			}
			// Any row left in the old store, such as a non-chat note in export mode, keeps the old
			// database file.
			Cursor query = mOldDataAdapter.fetchAllLoveNotes();
			if (query.getCount() > 0)
				allNotesExported = false;
			query.close();
			// The context is built while the old adapter is still open, before the close that
			// follows.
			DatabaseContext context =
					new DatabaseContext(SettingsActivity.this, mOldDataAdapter);
			mOldDataAdapter.close();
			if (allNotesExported) {
				File database = context.getDatabasePath("data.db");
				database.delete(); // remove old database
			}
			// The new adapter, already closed above, becomes the current one; the callers in
			// onPreferenceChange reopen it before they start another task.
			mOldDataAdapter = newDataAdapter;
			return true;
		}
	}

	/**
	 * Starts a thread that polls every 500 ms until onPause or until a change makes it finish or
	 * restart the activity. Both summaries are captured first as the values to compare against.
	 */
	private void updateSettingsThread() {
		mOnPauseCalled = false;
		mRunUpdateSettingsThread = true;
		mPhonenumberPrefSummary = (String) mPhonenumberPref.getSummary();
		mEnterNamePrefSummary =	(String) ((XMPPEnterNamePref) findPreference("enter_name")).getSummary();
		mUpdateSettingsThread = new Thread() {
			@Override
			public void run() {
				XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");
				while (mRunUpdateSettingsThread) {
					// A pause only clears the loop flag, so the rest of this pass still runs.
					if (mOnPauseCalled)
						mRunUpdateSettingsThread = false;
					String enterNamePrefSummery = (String) enterNamePref.getSummary();
					// Any change to the name summary restarts the activity so the screen shows it.
					if (!mEnterNamePrefSummary.equals(enterNamePrefSummery)) {
						mRunUpdateSettingsThread = false;
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
					String settingsSummary = App.XMPPGlobals.getPhonenumberForSettingsSummary();
					if (!settingsSummary.equals("")) {
						// A new global number that doesn't match the captured summary becomes the
						// dialog message, or the default hint when it is "deleted". The global
						// value is then cleared so that it is handled once.
						if (!XMPPTransfer.PhonenumbersMatch(settingsSummary, mPhonenumberPrefSummary)) {
							if (!settingsSummary.equals("deleted"))
								mPhonenumberPref.setDialogMessage(settingsSummary);
							else
								mPhonenumberPref.setDialogMessage(App.getContext().getResources().getString(
										R.string.enterPhonenumberSummary));
							App.XMPPGlobals.setPhonenumberForSettingsSummary("");
							mRunUpdateSettingsThread = false;
							Intent intent = getIntent();
							// In new-chat mode the activity stays open and the contact picker
							// opens under 1904; when only started for number entry it just
							// finishes; otherwise it restarts.
							if (!wasOnlyStartedToEnterPhoneNumberAndStartNewChat)
								finish();
							if (!wasOnlyStartedToEnterPhoneNumber)
								startActivity(intent);
							else if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat && !settingsSummary.equals("")) {
								Intent intent2 = new Intent(SettingsActivity.this,
										ContactPickerActivity.class);
								startActivityForResult(intent2, 1904);
							}
						}
					}
					String defaultPhoneNumber = App.XMPPGlobals.getDefaultPhonenumber();
					// A default number is moved to the second slot and the activity restarts with
					// the enterPhoneNumber extra, so onCreate opens the number dialog again.
					if (!defaultPhoneNumber.equals("")) {
						App.XMPPGlobals.setDefaultPhonenumber("");
						App.XMPPGlobals.setDefaultPhonenumber2(defaultPhoneNumber);
						mRunUpdateSettingsThread = false;
						Intent intent = getIntent();
						intent.putExtra("enterPhoneNumber", true);
						if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat)
							intent.putExtra("newChat", true);
						finish();
						startActivity(intent);
					}
					// The wait is skipped on the pass that ends polling, so the thread exits at
					// once.
					if (mRunUpdateSettingsThread) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The thread clears its own handle when it ends.
				if (mUpdateSettingsThread != null) {
					mUpdateSettingsThread.interrupt();
					mUpdateSettingsThread = null;
				}
			}
		};
		mUpdateSettingsThread.start();
	}

	@SuppressLint("InlinedApi")
	void startChatWith(final String userid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Intent intent =
				new Intent(this, ChatViewActivity.class);
		intent.putExtra("EXTRA_CHAT_WITH", userid);

		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		// No PIN means the chat opens at once.
		if (correctPIN == null || correctPIN.length() == 0) {
			prefs.edit().putString("currentChatWith", userid).apply();
			finish();
			startActivity(intent);
		} else {
			final EditText input = new EditText(this);
			AlertDialog.Builder noteMsgAlert =
					new AlertDialog.Builder(this)
			.setTitle(getString(R.string.enterPinTitle))
			.setMessage(getString(R.string.enterPinMessage))
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					String enteredPIN = input.getText().toString();
					// The click handler checks again: a wrong or non-4-digit entry only shows the
					// retry toast, and the dialog is dismissed in every case.
					if (enteredPIN.length() == 4) {
						if (enteredPIN.equals(correctPIN)) {
							prefs.edit().putString("currentChatWith", userid).apply();
							finish();
							startActivity(intent);
						} else
							XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
					} else
						XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			});
			// On API 11 and later the digits are masked like a password.
			if (android.os.Build.VERSION.SDK_INT >= 11)
				input.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			else
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			noteMsgAlert.setView(input);
			final AlertDialog alert = noteMsgAlert.create();
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String enteredPIN = input.getText().toString();
					// OK stays enabled only while the text equals the PIN and has 4 or 0
					// characters: for PIN "1234", "123" disables it and "1234" enables it. Before
					// any typing the button is in its default state.
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							enteredPIN.equals(correctPIN)
							&& (enteredPIN.length() == 4 || enteredPIN.length() == 0));
				}
			});
			alert.show();
		}
	}

	/**
	 * Dispatches returned results by request code; unknown codes go to the superclass.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SettingsActivity", "onActivityResult(" + requestCode + ")");
		if (requestCode == 1904) {
			if (resultCode == RESULT_OK) {
				String[] result = data.getStringArrayExtra("contact_data");
				// The picker returns an array: a 32-character first element is taken as a user id
				// and opens the chat; more than three elements carry name, number and email for an
				// invitation; otherwise the contact is read from the returned URI.
				if (result.length > 0 && result[0].length() == 32) {
					startChatWith(result[0]);
					return;
				} else if (result.length > 3) {
					ContactPickerActivity.InviteContact(this, result[1], result[2], result[3]);
					return;
				} else {
					Uri contactData = data.getData();
					String[] projection = new String[3];
					projection[0] = Phone.NUMBER;
					projection[1] = Phone.DISPLAY_NAME;
					projection[2] = Phone.RAW_CONTACT_ID;
					Cursor c = getContentResolver().query(contactData, projection, null, null, null);
					if (c != null) {
						if (c.getCount() == 0) {
							XMPPAlertActivity.ShowToast
							(App.getContext().getResources().getString(R.string.chooseValidContact));
						} else {
							c.moveToFirst();
							String senderPhoneNumber =
									c.getString(c.getColumnIndex(Phone.NUMBER));
							senderPhoneNumber =
									XMPPTransfer.NormalizePhonenumber(senderPhoneNumber);
							// A normalized number with a known 32-character user id opens the
							// chat; otherwise the contact is invited with its name, number and an
							// email looked up by raw contact id.
							if (!senderPhoneNumber.equals("")) {
								String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(senderPhoneNumber, 1);
								if (userid.length() == 32) {
									c.close();
									startChatWith(userid);
									return;
								}
							}
							ContactPickerActivity.InviteContact(this,
									c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)),
									senderPhoneNumber,
									XMPPTransfer.getEmailFromSystemContacts(null,
											Integer.parseInt(c.getString(c.getColumnIndex(Phone.RAW_CONTACT_ID)))));
						}
						c.close();
					}
				}
			}
			// Every outcome of the picker that doesn't return above, cancel included, closes the
			// screen.
			finish();
		} else if (requestCode == 24603) {
			if (resultCode == RESULT_OK) {
				// Obtain the phone number from the result
				Credential credentials = data.getParcelableExtra(Credential.EXTRA_KEY);
				// The chosen hint's id is the phone number; it is normalized and stored as the
				// line number that the number dialog uses.
				App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(credentials.getId()));
			}
			// Whatever the result, the flags are reset and the number dialog opens.
			inhibitNumberPref = false;
			resolveHintRunning = false;
			mPhonenumberPref.show();
		} else if (requestCode == 3127) {
			mOpenRequests--;
			// A reply counts as "yes" if at least one byte can be read from the returned URI, and
			// REQUESTED_FILE says which marker it concerns; read errors count as "no".
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				byte[] buffer = new byte[32];
				try {
					InputStream readStream =
							App.getContext().getContentResolver().openInputStream(uri);
					int read = 0;
					if (readStream != null) {
						read = readStream.read(buffer);
						if (read > 0) {
							if (data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled"))
								mEnabledByOther = true;
							else if (data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted"))
								mStartedByOther = true;
						}
						readStream.close();
					}
				} catch (Exception e) {
				}
			}
			// Only after the last reply is direct communication switched on, or refused.
			if (mOpenRequests == 0) // all requests answered
				EnableDirectCommunication();
		} else if (requestCode == 1901) {
			if (resultCode == RESULT_OK && data != null
					&& data.getData() != null) {
				Uri imageUri = data.getData();
				String fileManagerString = null;
				String selectedImagePath = null;
				// The MediaStore DATA column gives a file path, which App.decodeFile loads with
				// the argument 96; a missing column leaves the path null.
				String filePathColumn[] = {MediaStore.Images.Media.DATA};
				Cursor c =
						getContentResolver().query(imageUri, filePathColumn, null, null, null);
				if (c == null) {
					Log.d("SettingsActivity", "Error getting image: "
							+ imageUri);
				} else {
					c.moveToFirst();
					int column_index = c.getColumnIndex(filePathColumn[0]);
					if (column_index != -1) {
						try {
							fileManagerString = c.getString(column_index);
						} catch (CursorIndexOutOfBoundsException exception) {
							Log.d("SettingsActivity",
									"Error getting image: " + imageUri);
							return;
						}
					}
					selectedImagePath = fileManagerString;
					c.close();
					Bitmap bitmap =
							App.decodeFile(selectedImagePath, 96);
					handleNewProfileImage(bitmap);
				}
			}
		} else if (requestCode == 1905) {
			// Reads the path of the temporary entry that actuallyShootPicture created, decodes it
			// and fixes the rotation.
			if (resultCode == RESULT_OK && App.mCameraTempUri != null) {
				Bitmap finalBitmap = null;
				String fileManagerString = null;
				String selectedImagePath = null;
				String filePathColumn[] = {MediaStore.Images.Media.DATA};
				Cursor c =
						getContentResolver().query(App.mCameraTempUri,
								filePathColumn, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						int column_index =
								c.getColumnIndexOrThrow(filePathColumn[0]);
						fileManagerString = c.getString(column_index);
					}
					c.close();
					selectedImagePath = fileManagerString;
					Bitmap bitmap =
							App.decodeFile(selectedImagePath, 96);
					if (bitmap != null) {
						try {
							/* some cameras store the image unrotated and only set the
							 * exif orientation, so rotate the picture here according
							 * to the exif info:
							 */
							ExifInterface exif = new ExifInterface(selectedImagePath);
							int exifOrientation =
									exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
											-1);
							// Only 90, 180 and 270 rotate; other non-normal values, including -1
							// for a missing tag, keep an identity matrix and still produce a copy.
							// If EXIF can't be read, finalBitmap stays null and
							// handleNewProfileImage does nothing.
							if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
								Matrix matrix = new Matrix();
								if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
									matrix.postRotate(90);
								else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
									matrix.postRotate(180);
								else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
									matrix.postRotate(270);
								finalBitmap
								= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
										bitmap.getHeight(), matrix, true);
							} else
								finalBitmap = bitmap;
						} catch (IOException e) {
							Log.d("SettingsActivity", "doInBackground(): " + e);
						}
					} else
						finalBitmap = bitmap;
					handleNewProfileImage(finalBitmap);
				}
			} else if (App.mCameraTempUri != null)
				getContentResolver().delete(App.mCameraTempUri, null, null);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	/**
	 * Crops the bitmap to a centred square, saves it as the profile image, sends its bytes out and
	 * refreshes the icon; a null bitmap changes nothing.
	 */
	public void handleNewProfileImage(Bitmap bitmap) {
		Bitmap finalBitmap = bitmap;
		if (bitmap != null) {
			int widthOffset = 0;
			int heightOffset = 0;
			// A 200×100 image gives widthOffset 100 − 50 = 50 and a 100×100 crop starting at x =
			// 50; a tall image is cropped the same way vertically.
			if (finalBitmap.getWidth() > finalBitmap.getHeight()) {
				widthOffset =
						finalBitmap.getWidth() / 2 - finalBitmap.getHeight() / 2;
				finalBitmap =
						Bitmap.createBitmap(finalBitmap, widthOffset, heightOffset,
								finalBitmap.getHeight(), finalBitmap.getHeight());
			} else if (finalBitmap.getWidth() < finalBitmap.getHeight()) {
				heightOffset =
						finalBitmap.getHeight() / 2 - finalBitmap.getWidth() / 2;
				finalBitmap =
						Bitmap.createBitmap(finalBitmap, widthOffset, heightOffset,
								finalBitmap.getWidth(), finalBitmap.getWidth());
			}
		}
		if (finalBitmap != null) {
			String path =
					DataAdapter.getBestSdcard() + File.separator + "lovenotes";
			String oldImage = XMPPTransfer.getSharedPreferencesString("ProfileImage");
			String oldImageWithPath = path + File.separator + oldImage;
			// The previous image file is deleted before the new one is written.
			if (oldImage.length() > 0) {
				File oldFile = new File(oldImageWithPath);
				if (oldFile.exists())
					oldFile.delete();
			}
			// The name carries the current time in seconds, so each save gets a new file name.
			final String newImage =
					"me_" + System.currentTimeMillis() / 1000 + ".jpg";
			final String newImageWithPath = path + File.separator + newImage;

			final File newFile = new File(newImageWithPath);
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(newFile);
				finalBitmap.setDensity(240);
				finalBitmap.compress(
						Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();
				// The name is stored only after the JPEG was written and closed; any failure
				// leaves the old setting in place.
				XMPPTransfer.putSharedPreferencesString("ProfileImage", newImage);
				// delete potentially existing old temporary file:
				String oldTempFilename =
						path + File.separator + "me_" + "temp.jpg";
				File oldTempFile = new File(oldTempFilename);
				if (oldTempFile.exists())
					oldTempFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The saved file is read back and sent on its own thread, off the UI thread; an empty
			// or missing file sends nothing.
			int size = (int) newFile.length();
			if (size > 0) {
				byte[] imageBytes = new byte[size];
				try {
					BufferedInputStream buf =
							new BufferedInputStream(new FileInputStream(newFile));
					buf.read(imageBytes, 0, imageBytes.length);
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (imageBytes.length > 0) {
					final ByteBuffer bb = ByteBuffer.wrap(imageBytes);
					if (bb.capacity() > 0) {
						Thread sendMyProfileImageThread = new Thread(new Runnable() {
							@Override
							public void run() {
								XMPPTransfer.sendMyProfileImageToNOS(bb);
							}
						});
						sendMyProfileImageThread.start();
					}
				}
			}
			updateIcons();
		}
	}
	/**
	 * An empty result or any denied permission does nothing; otherwise the request code resumes
	 * the action that asked for it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			return;
		}
		boolean allGranted = true;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}
		if (!allGranted) {
			return;
		}
		switch (requestCode) {
			case 78946123: {
				actuallyShootPicture();
				break;
			}
			case 78946125: {
				actuallyPickImage();
				break;
			}
			case 78946126:
				updateIcons();
				break;
		}
	}
	/**
	 * Connection problems are only logged; getHintPickerIntent is still called with this client
	 * when the phone-number preference is clicked.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("SettingsActivity", "onConnectionFailed");
	}
	@Override
	public void onConnected(Bundle bundle) {
		Log.e("SettingsActivity", "onConnected");
	}
	@Override
	public void onConnectionSuspended(int cause) {
		Log.e("SettingsActivity", "onConnectionSuspended");
	}
}
