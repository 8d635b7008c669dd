package com.misatix.android.lovenotes;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * Recommends the app on Twitter: the invite text, editable, is posted once the user is signed in
 * (signed out, Send goes through the sign-in page first).
 */
public class ShareAppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_comment_twit);
		findViewById(R.id.postPhotoView).setVisibility(View.GONE);
		findViewById(R.id.authButton).setEnabled(PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_token", null) != null);
		((EditText) findViewById(R.id.editTextField)).setText(ContactPickerActivity.GetInviteText(ContactPickerActivity.InviteMode.TWITTER));
	}

	public void onLogOutClick(View view) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("twitter_oauth_token").remove("twitter_oauth_secret").apply();
		view.setEnabled(false);
	}

	public void onSendButtonClick(View view) {
		final String text = ((EditText) findViewById(R.id.editTextField)).getText().toString();
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_token", null) == null) {
			// signed out: the sign-in page first, as SharingManager's Twitter share does
			SharingManager.mRecommendationToPost = text;
			SharingManager.signInToTwitter(this);
			finish();
			return;
		}
		new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return SharingManager.post("twitter", text, 0);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				setResult(ok ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		}.execute();
	}
}
