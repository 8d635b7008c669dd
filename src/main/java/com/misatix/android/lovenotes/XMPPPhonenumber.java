/*
 * Keeps the user's own phone number in shared preferences and takes it through registration.
 * StartPhonenumberverification normalizes the number. A self-made number gets a stored password
 * and goes straight to registered; a real number is marked pending and a verify message goes out
 * through XMPPTransfer. SetAuthCode stores the issued code, and ShowPasswordDialog asks for it
 * until it matches or the user cancels. The static fields and App.XMPPGlobals carry this pending
 * state between the calls.
 */
package com.misatix.android.lovenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

/**
 * The user's own phone number: where it is stored, the country calling codes, and its
 * registration. A real number is verified with a code the server issues for a temporary account:
 * the number's other devices show it, otherwise it is sent to the number by SMS; the user types it
 * in the password dialog. A self-made "555" number needs no verification and gets a password.
 */
public class XMPPPhonenumber {
	/** The number being verified, the code the server issued for it, and the code the user typed
	 * (non-null while the code dialog is pending) and typed before; kept across recreation. */
	static String mMyPhonenumber;
	static String mServerResponse;
	static String authorizationPWFromUser1;
	static String authorizationPWFromUser2;
	static AlertDialog mAlert;

	/** Parallel tables: locale or language, calling code, flag. */
	public static final String[] countryLanguages = {"en_US", "en_CA", "en_AI", "en_AG", "en_BS", "en_BB", "en_JM",
		"en_PR", "en_TT", "ru", "el", "nl", "fr", "es", "hu", "it", "ro", "de_CH", "de_AT", "en_GB", "da",
		"sv", "nb", "pl", "de", "pt_BR", "en_AU", "en_NZ", "ja", "ko", "zh", "tr", "hi", "pt", "en_IE",
		"fi", "cs", "ar", "he", "uk", "xx"};
	/**
	 * Indexed in step with countryLanguages, so entry i of each table belongs together; the last
	 * entry pairs "xx" with the self-made "555".
	 */
	public static final String[] countryPredials = {"+1", "+1", "+1-264", "+1-268", "+1-242", "+1-246", "+1-876",
		"+1-787", "+1-868", "+7", "+30", "+31", "+33", "+34", "+36", "+39", "+40", "+41", "+43", "+44", "+45",
		"+46", "+47", "+48", "+49", "+55", "+61", "+64", "+81", "+82", "+86", "+90", "+91", "+351", "+353",
		"+358", "+420", "+966", "+972", "+380", "555"};
	public static final int[] countryFlags = new int[countryPredials.length];
	static {
		java.util.Arrays.fill(countryFlags, R.drawable.flags);
	}

	private final Context mContext;

	public XMPPPhonenumber(Context context) {
		mContext = context;
	}

	public static String ReadPhonenumber() {
		String phonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
		return phonenumber == null ? "" : phonenumber;
	}

	/** The number, or "" after opening the settings to enter one (unless silent). */
	public static String ReadPhonenumberOrAskUser(boolean silent, boolean newChat) {
		String phonenumber = ReadPhonenumber();
		if (phonenumber.equals("") && !silent) {
			// The application context is not an Activity, so starting the settings screen needs
			// FLAG_ACTIVITY_NEW_TASK. The caller still gets "" back and must read again once a
			// number has been entered.
			Intent intent = new Intent(App.getContext(), SettingsActivity.class);
			intent.putExtra("enterPhoneNumber", true);
			intent.putExtra("newChat", newChat);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		}
		return phonenumber;
	}

	public static void EnterPhonenumber(boolean newChat) {
		ReadPhonenumberOrAskUser(false, newChat);
	}

	/** The longest calling code the number starts with, "555" for a self-made number, or "". */
	public static String ReadPhonenumberPrefix(String phonenumber) {
		String normalized = XMPPTransfer.NormalizePhonenumber(phonenumber);
		if (normalized.startsWith("555"))
			return "555";
		String prefix = "";
		if (normalized.startsWith("00")) {
			for (String predial : countryPredials) {
				String normalizedPredial = XMPPTransfer.NormalizePhonenumber(predial);
				// Only entries whose normalized form starts with "00" count. Of several matching
				// entries, the one with the longest normalized form wins whatever the table order.
				// The table's own spelling is returned, not the normalized one.
				if (normalizedPredial.startsWith("00") && normalized.startsWith(normalizedPredial)
						&& normalizedPredial.length() > XMPPTransfer.NormalizePhonenumber(prefix).length())
					prefix = predial;
			}
		}
		return prefix;
	}

	public static String ReadPhonenumberFromMeProfile() {
		Cursor cursor = null;
		try {
			// Reads the phone rows of the device owner's own profile contact and returns the first
			// row's number. It returns null when there is no cursor, no row, or the query throws;
			// the error is only logged.
			cursor = App.getContext().getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.Contacts.Data.MIMETYPE + "=?",
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
			Log.d("XMPPPhonenumber", "ReadPhonenumberFromMeProfile: " + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives a
			// 32-character string. The checked exception is rethrown unchecked.
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean IsSimAbsent() {
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
	}

	public static String GetPhoneInfoString() {
		try {
			return URLEncoder.encode(Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** Unregisters locally; the self-made number's password goes too unless kept. */
	public static void DeletePhonenumber(boolean keepPassword) {
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", "");
		XMPPTransfer.putSharedPreferencesString("MyXmppJid1", "");
		XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
		// StartPhonenumberverification creates a password only when none is stored, so keeping it
		// means a later self-made registration reuses it.
		if (!keepPassword)
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", "");
		App.XMPPGlobals.setMyXmppJid("");
		App.XMPPGlobals.setMyXmppPW("");
		App.XMPPGlobals.setMyXmppUserid("");
		App.XMPPGlobals.setPhonenumberForSettingsSummary("deleted");
	}

	/** POSTs the body to the backend; the answer is not used. */
	public static void SendHttpsRequest(String url, String body, boolean authorize) {
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (authorize)
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString("XMPP_USER:XMPP_PASSWORD".getBytes(), Base64.NO_WRAP));
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			try {
				writer.write(body);
			} finally {
				writer.close();
			}
			// Reading the response code makes the request complete; the code itself is dropped.
			// Any failure is only logged, and the connection is closed in every case.
			connection.getResponseCode();
		} catch (Exception e) {
			Log.d("XMPPPhonenumber", "SendHttpsRequest: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public static void SendContactsLog(String phonenumber, String event) {
		XMPPTransfer.writeToLogFile("XMPPPhonenumber " + event + " " + phonenumber + " " + App.owAnalytics + "\n");
	}

	/** Remembers the note to send once the number is registered. */
	public static void SetNodeId(long noteId) {
		// Only the note id is stored here. registered sends the note only if App.XMPPGlobals also
		// holds a send-to user id.
		App.XMPPGlobals.setNoteToSend(noteId);
	}

	public void DeleteNodeId() {
		App.XMPPGlobals.setNoteToSend(0);
		App.XMPPGlobals.setSendToUserid("");
	}

	public void StartPhonenumberverification(String phonenumber, boolean simAbsent, boolean selfGenerated, boolean restarted) {
		phonenumber = XMPPTransfer.NormalizePhonenumber(phonenumber);
		mMyPhonenumber = phonenumber;
		if (selfGenerated) {
			// nextInt(9000) gives 0 to 8999, so a new password runs from 1000 to 9999; an existing
			// password is kept.
			if (XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").equals(""))
				XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", String.valueOf(1000 + new SecureRandom().nextInt(9000)));
			registered(phonenumber);
			return;
		}
		// The pending number is persisted as well as flagged. registered and the dialog's Cancel
		// clear both.
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = true;
		XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", phonenumber);
		App.owAnalytics.getAuthCode = true;
		new XMPPTransfer(phonenumber, false).SendVerifyXMPPMsg(phonenumber, this);
	}

	/** The code the server issued for the number; the user is asked to type it. */
	public void SetAuthCode(String authCode) {
		mServerResponse = authCode;
		authorizationPWFromUser1 = "";
		App.owAnalytics.askUserForAuthcode = true;
		// The code may arrive on any thread, but a dialog must be built on the main thread, so the
		// dialog is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ShowPasswordDialog();
			}
		});
	}

	public void ShowPasswordDialog() {
		// A dialog needs a live Activity window. From any other context, or from a finishing
		// activity, nothing is shown and the issued code stays stored.
		if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing())
			return;
		final EditText input = new EditText(mContext);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText(authorizationPWFromUser1);
		// The field is refilled with what was typed, which is empty after SetAuthCode or a wrong
		// code. The dialog is built non-cancelable, so only OK or Cancel ends it.
		mAlert = new AlertDialog.Builder(mContext)
		.setTitle(R.string.enterPhonenumber)
		.setMessage(mContext.getString(R.string.verificationCode) + mMyPhonenumber)
		.setView(input)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String code = input.getText().toString().trim();
				App.owAnalytics.authcodeEntered = true;
				// A trimmed exact match against the issued code registers the number. While no
				// code has been issued, nothing matches.
				if (mServerResponse != null && code.equals(mServerResponse)) {
					authorizationPWFromUser1 = authorizationPWFromUser2 = null;
					mAlert = null;
					registered(mMyPhonenumber);
				} else {
					authorizationPWFromUser1 = "";
					// A wrong code is kept in authorizationPWFromUser2, the field is emptied and a
					// fresh dialog is shown. The user retries until the code matches or they
					// cancel.
					authorizationPWFromUser2 = code;
					XMPPAlertActivity.ShowToast(mContext.getString(R.string.wrongPasswordRetry));
					ShowPasswordDialog();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				App.owAnalytics.askUserForAuthcodeCanceled = true;
				authorizationPWFromUser1 = authorizationPWFromUser2 = null;
				mAlert = null;
				// Cancel abandons verification: the pending flag and the persisted number are
				// cleared, and DeleteNodeId drops the waiting note.
				App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
				XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
				DeleteNodeId();
			}
		}).create();
		App.XMPPGlobals.setAskUserForAuthcodeDlg(mAlert);
		mAlert.show();
	}

	/** Stores the verified number, registers it with the backend and sends a waiting note. */
	private void registered(final String phonenumber) {
		// The number is stored first, so ReadPhonenumber returns it from here on. The pending
		// number and the running flag are cleared because verification is over.
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", phonenumber);
		XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
		App.owAnalytics.smsVerSuccess = true;
		App.XMPPGlobals.setPhonenumberForSettingsSummary(phonenumber);
		XMPPTransfer.SendMyPhonenumberToNosAndGetJid(phonenumber);
		final long noteId = App.XMPPGlobals.getNoteToSend();
		final String userid = App.XMPPGlobals.getSendToUserid();
		// A note goes out only when a note id above zero and a recipient were both set.
		if (noteId <= 0 || userid.equals(""))
			return;
		// The note is cleared from the globals before the thread starts, so only this thread still
		// holds it.
		DeleteNodeId();
		// The wait runs off the main thread: up to 60 checks 500 ms apart, about 30 seconds, for
		// the user id to appear. After that the note is sent anyway. An interrupt ends the thread
		// without sending.
		new Thread(new Runnable() {
			public void run() {
				// the note goes out once the backend has given this device its account
				for (int i = 0; i < 60 && android.text.TextUtils.isEmpty(App.XMPPGlobals.getMyXmppUserid()); i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				// The stored note is readdressed to the recipient and stamped with the send time
				// before it is sent. A note no longer in the database is skipped.
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(false);
				DataAdapter.LoveNoteInfo info = dataAdapter.fetchLoveNote(noteId);
				if (info != null) {
					info.setMsgGroup(userid);
					info.setMsgTo(userid);
					info.setSentTime(System.currentTimeMillis());
					dataAdapter.updateLoveNote(info);
				}
				dataAdapter.close();
				if (info != null)
					new XMPPTransfer(phonenumber, false).SendNote(info, userid);
			}
		}, "SendWaitingNote").start();
	}
}
