package com.misatix.android.lovenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Shares a note's picture (other apps, Facebook, Twitter, Bluetooth) and recommends the app.
 */
public class SharingManager {
	enum Destination { Twitter, Facebook, OtherApp, Bluetooth }

	static long mNoteIdToSend;
	static Destination shareDestination;
	static List<JSONObject> selectedFacebookFriends = new ArrayList<JSONObject>();
	/** The app recommendation written while signed out, posted once the Twitter sign-in returns. */
	static String mRecommendationToPost;

	private static final String TWITTER_HOST = "https://notes-vendor.example/";
	private final Activity mActivity;
	private static long mNoteIdToShare;

	public SharingManager(Activity activity) {
		mActivity = activity;
	}

	public void showShareNoteMenu(final long noteId) {
		mNoteIdToShare = noteId;
		final IconContextMenu menu = new IconContextMenu(mActivity);
		menu.addItem("Other apps", R.drawable.share, 1);
		menu.addItem("Facebook", R.drawable.twi_fac_blue_em, 2);
		menu.addItem("Twitter", R.drawable.twi_fac_blue_em, 3);
		menu.addItem("Bluetooth", R.drawable.send_direct_l, 4);
		menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuId) {
				if (menuId == 1) {
					shareDestination = Destination.OtherApp;
					mActivity.startActivityForResult(new Intent(mActivity, AppChooser.class), 1911);
				} else if (menuId == 2) {
					shareDestination = Destination.Facebook;
					mActivity.startActivityForResult(new Intent(mActivity, PickFriendsActivity.class), 1912);
				} else if (menuId == 3) {
					shareDestination = Destination.Twitter;
					startTwitter();
				} else {
					shareDestination = Destination.Bluetooth;
					mNoteIdToSend = noteId;
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter != null && !adapter.isEnabled())
						mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1767);
					else
						SendBluetoothNote();
				}
			}
		});
		menu.createMenu(mActivity.getString(R.string.shareNote), 0).show();
	}

	public void showShareAppMenu() {
		final IconContextMenu menu = new IconContextMenu(mActivity);
		menu.addItem(R.string.inviteContacts, R.drawable.invite_contacts, 1);
		menu.addItem("Twitter", R.drawable.twi_fac_blue_em, 2);
		menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuId) {
				if (menuId == 1) {
					ContactPickerActivity.InviteContacts(mActivity);
				} else {
					shareDestination = Destination.Twitter;
					Intent intent = new Intent(mActivity, ShareAppActivity.class);
					intent.putExtra("EXTRA_FOR_TWITTER", true);
					intent.putExtra("EXTRA_FOR_TWITTER_INVITE", true);
					mActivity.startActivityForResult(intent, 1907);
				}
			}
		});
		menu.createMenu(mActivity.getString(R.string.app_name), 0).show();
	}

	/** Lets the user pick a paired device, then sends the note to it. */
	public void SendBluetoothNote() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !(mActivity instanceof NoteManagerActivity))
			return;
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress();
		new AlertDialog.Builder(mActivity).setTitle("Bluetooth").setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((NoteManagerActivity) mActivity).new ConnectThread(devices.get(which)).start();
			}
		}).show();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1911: // AppChooser answers with the chosen package
			if (data != null && data.getStringExtra("EXTRA_PACKAGENAME") != null) {
				Uri uri = writeSharePicture(mNoteIdToShare);
				if (uri != null) {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("image/png");
					send.putExtra(Intent.EXTRA_STREAM, uri);
					send.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.mail_text));
					send.setPackage(data.getStringExtra("EXTRA_PACKAGENAME"));
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mActivity.startActivity(send);
				}
			}
			return true;
		case 1912: // friends picked
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(mActivity, PostCommentActivity.class);
				intent.putExtra("EXTRA_ID", mNoteIdToShare);
				intent.putExtra("EXTRA_TOSELF", selectedFacebookFriends.isEmpty());
				mActivity.startActivityForResult(intent, 1913);
			}
			return true;
		case 1913: // Facebook comment
			if (resultCode == Activity.RESULT_OK && data != null)
				App.startAsyncTask(new PostTask(mNoteIdToShare, "facebook", data.getStringExtra("EXTRA_COMMENT")));
			return true;
		case 1914: // Twitter comment
			if (resultCode == Activity.RESULT_OK && data != null)
				App.startAsyncTask(new PostTask(mNoteIdToShare, "twitter", data.getStringExtra("EXTRA_COMMENT")));
			return true;
		case 1907: // app recommended on Twitter by ShareAppActivity
			return true;
		}
		return false;
	}

	/** Signs in to Twitter first when no token is stored. */
	private void startTwitter() {
		String token = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("twitter_oauth_token", null);
		if (token == null) {
			signInToTwitter(mActivity);
			return;
		}
		Intent intent = new Intent(mActivity, PostCommentActivity.class);
		intent.putExtra("EXTRA_FOR_TWITTER", true);
		intent.putExtra("EXTRA_ID", mNoteIdToShare);
		mActivity.startActivityForResult(intent, 1914);
	}

	/** Opens the Twitter sign-in page; its callback comes back through FinishTwitterTask. */
	static void signInToTwitter(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_HOST + "sign-in-with-twitter.php")));
	}

	/** The note's result picture with its powered-by line, as a shareable file. */
	private Uri writeSharePicture(long noteId) {
		Bitmap bitmap = DrawingHelpers.getPoweredByFromResultBitmap(noteId);
		if (bitmap == null)
			return null;
		try {
			File file = new File(mActivity.getCacheDir(), "share_" + noteId + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return FileProvider.getUriForFile(mActivity, "com.misatix.android.lovenotes.fileprovider", file);
		} catch (Exception e) {
			Log.d("SharingManager", "writeSharePicture: " + e);
			return null;
		}
	}

	/** Posts a text and, for a note, its picture to Twitter (through the vendor host) or Facebook. */
	static boolean post(String service, String text, long noteId) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			Bitmap bitmap = noteId > 0 ? DrawingHelpers.getPoweredByFromResultBitmap(noteId) : null;
			if ("facebook".equals(service)) {
				Bundle parameters = new Bundle();
				parameters.putString("caption", text);
				if (bitmap != null) {
					ByteArrayOutputStream picture = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, picture);
					parameters.putByteArray("source", picture.toByteArray());
				}
				// The friends picked in PickFriendsActivity are tagged on the photo by their ids.
				if (!selectedFacebookFriends.isEmpty()) {
					JSONArray tags = new JSONArray();
					for (JSONObject friend : selectedFacebookFriends)
						tags.put(new JSONObject().put("tag_uid", friend.getString("id")));
					parameters.putString("tags", tags.toString());
				}
				GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/photos", parameters, HttpMethod.POST, null).executeAndWait();
				return response.getJSONObject() != null && response.getJSONObject().has("id");
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(TWITTER_HOST + "post.php?service=" + service
					+ "&token=" + URLEncoder.encode(prefs.getString("twitter_oauth_token", ""), "UTF-8")
					+ "&text=" + URLEncoder.encode(text == null ? "" : text, "UTF-8")).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (bitmap != null)
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, connection.getOutputStream());
			else
				connection.getOutputStream().close();
			return connection.getResponseCode() == 200;
		} catch (Exception e) {
			Log.d("SharingManager", "post: " + e);
			return false;
		}
	}

	private class PostTask extends AsyncTask<Void, Long, Boolean> {
		private final long noteId;
		private final String service, text;

		PostTask(long noteId, String service, String text) {
			this.noteId = noteId;
			this.service = service;
			this.text = text;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return post(service, text, noteId);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			XMPPAlertActivity.ShowToast(mActivity.getString(ok ? R.string.noteWasSent : R.string.network_problem_retry));
		}
	}

	/** Completes the Twitter sign-in from the callback and goes on with the pending share. */
	class FinishTwitterTask extends AsyncTask<Void, Long, Boolean> {
		private final Uri uri;

		FinishTwitterTask(Uri uri) {
			this.uri = uri;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				InputStream in = new URL(TWITTER_HOST + "access-token.php?oauth_token="
						+ URLEncoder.encode(String.valueOf(uri.getQueryParameter("oauth_token")), "UTF-8")
						+ "&oauth_verifier=" + URLEncoder.encode(String.valueOf(uri.getQueryParameter("oauth_verifier")), "UTF-8")).openStream();
				String[] answer = new Scanner(in).useDelimiter("\\A").next().trim().split(":");
				in.close();
				if (answer.length != 2)
					return false;
				PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putString("twitter_oauth_token", answer[0]).putString("twitter_oauth_secret", answer[1]).apply();
				return true;
			} catch (Exception e) {
				Log.d("SharingManager", "FinishTwitterTask: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok && mRecommendationToPost != null) {
				App.startAsyncTask(new PostTask(0, "twitter", mRecommendationToPost));
				mRecommendationToPost = null;
			} else if (ok && shareDestination == Destination.Twitter && mNoteIdToShare > 0)
				startTwitter();
		}
	}
}
