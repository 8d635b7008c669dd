/*
 * Shows a result picture with a comment field in one of two layouts, chosen by EXTRA_FOR_TWITTER.
 * In the Facebook layout, onSendButtonClick first makes sure there is an access token and then the
 * publish_actions permission. A press without either starts a login or a permission request, and
 * the screen stays open. Once both are present, or straight away in the other layout, it returns
 * the typed text as EXTRA_COMMENT with RESULT_OK and finishes.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.util.Arrays;

public class PostCommentActivity extends Activity {
/**
 * Set to true when the publish permission is requested and reset to false once the result is
 * returned.
 */
boolean wantToSend;
boolean forTwitter;

@Override
@SuppressLint("NewApi")
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.d("PostCommentActivity", "onCreate()");
	forTwitter = getIntent().getBooleanExtra("EXTRA_FOR_TWITTER", false); 
	setContentView(forTwitter ? R.layout.post_comment_twit : R.layout.post_comment_face);
	ImageView picview = (ImageView) findViewById(R.id.postPhotoView);
	try {
		// The picture is the result file for EXTRA_ID, with -1 when the extra is missing; any
		// error in this setup is only logged, leaving the screen as far as it got.
		File file = new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(getIntent().getLongExtra("EXTRA_ID", -1)));
		Uri picUri = Uri.fromFile(file);
		picview.setImageURI(picUri);
		if (forTwitter) {
			String token = PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_token", null);
			// With no stored oauth token, authButton is disabled, the same state onLogOutClick
			// leaves behind.
			if (token == null) {
				Button button = (Button) findViewById(R.id.authButton);
				button.setEnabled(false);
				}
			EditText editText = (EditText) findViewById(R.id.editTextField);
		    // Typed comments are capped at 117 characters.
		    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(117)});
			} else {
			callbackManager = CallbackManager.Factory.create();
			LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
			// Login asks only for user_friends; publish_actions is requested separately in
			// onSendButtonClick.
			authButton.setReadPermissions("user_friends");
			authButton.registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Log.d("PostCommentActivity", "onSuccess");
					}
				@Override
				public void onCancel() {
					Log.d("PostCommentActivity", "onCancel");
					}
				@Override
				public void onError(FacebookException exception) {
					Log.d("PostCommentActivity", "onError");
					}
				});
			// EXTRA_TOSELF only changes the send button's label.
			if (getIntent().getBooleanExtra("EXTRA_TOSELF", false)) { 
	    		Button button = (Button)PostCommentActivity.this.findViewById(R.id.sendButton);
	    		if (button != null) button.setText(R.string.facebookStatus);
	    		}
    		}    		
		} catch (Throwable e) {
		Log.d("PostCommentActivity", String.valueOf(e));
		}
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

@Override
protected void onStart() {
	super.onStart();
	App.setCurrentActivity(getLocalClassName());
	}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
		finish();
		return true;
	default:
		return super.onOptionsItemSelected(item);
		}
	}

CallbackManager callbackManager;

@Override 
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d("PostCommentActivity", "onActivityResult(" + String.valueOf(requestCode) + ")");
	// Forwards the results of the login and permission requests so the Facebook SDK can complete
	// them.
	callbackManager.onActivityResult(requestCode, resultCode, data);
	}

public void onLogOutClick(View view) {
	Log.d("PostCommentActivity", "onLogOutClick()");
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PostCommentActivity.this);
	// Removes both the token and the secret; apply writes them out in the background.
	prefs.edit().remove("twitter_oauth_token").remove("twitter_oauth_secret").apply();
	Button button = (Button) findViewById(R.id.authButton);
	button.setEnabled(false);
	}

public void onSendButtonClick(View view) {
	Log.d("PostCommentActivity", "onSendButtonClick()");
	AccessToken accessToken = AccessToken.getCurrentAccessToken();
	// With no access token in the Facebook layout, the send press becomes a login: performClick
	// runs the login button's own action, and the pressed state is shown until the delayed reset.
	if (!forTwitter && (accessToken == null)) {
		Button button = (Button) findViewById(R.id.authButton);           // Simulate a click so the user logs in
		button.performClick();
    	button.setPressed(true);
    	button.invalidate();
    	/* Run the button change of state after 400 ms, so enough time has passed for the real click-action to work */
	    final Button authButton = button;
    	authButton.postDelayed(new Runnable() {
	    	@Override 
		   	public void run() {
   				authButton.setPressed(false);
		  		authButton.invalidate();
		  		}
	    	}, 400); 
		return;
		}
	// A token without publish_actions triggers a request for it, and the activity stays open.
	if (!forTwitter && !accessToken.getPermissions().contains("publish_actions")) {
		wantToSend = true;
		try {
			LoginManager.getInstance().logInWithPublishPermissions(
				this, 
				Arrays.asList("publish_actions"));
		} catch (Exception e) {
			Log.d("PostCommentActivity", "onSendButtonClick(): " + e);
			}
	} else {
		Intent data = new Intent(this, PostCommentActivity.class);
		EditText editText = (EditText) findViewById(R.id.editTextField);
		// If the layout has no editTextField, the result carries no EXTRA_COMMENT.
		if (editText != null) data.putExtra("EXTRA_COMMENT", editText.getText().toString());
		setResult(RESULT_OK, data);
		wantToSend = false;
		finish();
		}
	}
}
