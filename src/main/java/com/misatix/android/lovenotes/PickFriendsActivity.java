/*
 * Shows the signed-in user's Facebook friends as a checkable list and hands the checked ones to
 * SharingManager. onCreate wires the login button to a callback manager and sends an asynchronous
 * Graph request for /me/friends, whose JSON entries fill FaceFriendAdapter. Each row keeps its
 * position in its view tag; onCheckedChanged reads that tag to keep mSelected in step with the
 * check boxes, and onOK maps those positions back to JSON objects. Profile pictures are downloaded
 * per row on background threads and posted back only to a row that still shows the same position.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickFriendsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
/**
 * Holds adapter positions, not friend ids, so it only has meaning for the adapter set on
 * friend_picker.
 */
Set<Integer> mSelected;

@Override
@SuppressLint("NewApi")
public void onCreate(Bundle savedInstanceState) {
	Log.d("PickFriendsActivity", "onCreate()");
	super.onCreate(savedInstanceState);
	setContentView(R.layout.pick_friends_activity);
	callbackManager = CallbackManager.Factory.create();
	LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
	mSelected = new HashSet<Integer>();
	// The login callbacks do nothing, but the callback manager still has to be registered so
	// onActivityResult can hand login results to the SDK.
	authButton.registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			return;
			}
		@Override
		public void onCancel() {
			return;
			}
		@Override
		public void onError(FacebookException exception) {
			return;
			}
	});
	AccessToken accessToken = AccessToken.getCurrentAccessToken();
	// The list is only filled inside this callback, after the request completes on its own
	// schedule.
	GraphRequest graphRequest = new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
	@Override
	public void onCompleted(GraphResponse response) {
		try {
			ArrayAdapter<JSONObject> listAdapter = new FaceFriendAdapter(PickFriendsActivity.this, android.R.layout.simple_spinner_item);
			// A response with no JSON body, such as a failed request, leaves the list empty.
			if (response.getJSONObject() == null) return;
			JSONArray jsonFriends = response.getJSONObject().getJSONArray("data");
			for (int i = 0; i < jsonFriends.length(); i++) {
				JSONObject json1 = jsonFriends.getJSONObject(i);
				listAdapter.add(json1);
				}
			ListView lv = (ListView) findViewById(R.id.friend_picker);
			lv.setAdapter(listAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	});
	graphRequest.executeAsync();
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

/**
 * Created in onCreate before onActivityResult can use it.
 */
CallbackManager callbackManager;

public void onOK(View v) {
	// Collect along the set of friends selected
	ArrayList<JSONObject> friends = new ArrayList<JSONObject>();
	ListView lv = (ListView) findViewById(R.id.friend_picker);
	// HashSet order is unspecified, so the friends list need not follow the order of the rows.
	for (int i : mSelected) {
		friends.add((JSONObject) lv.getAdapter().getItem(i));
		}
	// The selection is passed through this static field; the result intent itself is null.
	SharingManager.selectedFacebookFriends = friends;
	setResult(RESULT_OK, null);
	finish();
	}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
		// app icon in action bar clicked; go BACK
		finish();
		return true;
	default:
		return super.onOptionsItemSelected(item);
		}
	}

@Override 
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d("PickFriendsActivity", "onActivityResult(" + String.valueOf(requestCode) + ")");
	callbackManager.onActivityResult(requestCode, resultCode, data);
	}

@Override
protected void onStart() {
	Log.d("PickFriendsActivity", "onStart()");
	super.onStart();
	App.setCurrentActivity(getLocalClassName());
	}

class FaceFriendAdapter extends ArrayAdapter<JSONObject> {

public FaceFriendAdapter(Context context, int textViewResourceId) {
	super(context, textViewResourceId);
	}

@Override
public View getView(int position, View convertView, ViewGroup parent) {		
	// The base adapter reports type 0 for every position, so a missing row is always inflated
	// here.
	int type = getItemViewType(position);
	View row = convertView;
	if (row == null) {
		if (type == 0) {
			LayoutInflater inflater = getLayoutInflater();
			row = inflater.inflate(R.layout.group_member_row, parent, false);
			}
		}
	bindView(position, row);
	return(row);
	}
	
private void bindView(int position, View row) {
	// The tag ties a recycled row to its current position; onCheckedChanged and the picture
	// callback both read it.
	row.setTag(Integer.valueOf(position));		
	JSONObject item = getItem(position);
	try {
			// A missing "id" or "name" throws a JSONException, caught below, and the row keeps
			// whatever an earlier binding left in it.
			final long id = item.getLong("id");
			final String name = item.getString("name");
			TextView tv = (TextView) row.findViewById(R.id.name);
			tv.setText(name);
			CheckBox cb = (CheckBox) row.findViewById(R.id.use_contact);
			// The listener is removed before setChecked, so restoring the state of a recycled row
			// does not fire onCheckedChanged and change mSelected.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(mSelected.contains(position));
			cb.setOnCheckedChangeListener(PickFriendsActivity.this);
			// Each bind starts a new thread for the download, because network access cannot run on
			// the UI thread.
			Thread thread = new Thread() {
			@Override
				public void run() {
				final ImageView picture = ((ImageView) row.findViewById(R.id.profile_pic));
				Bundle params2 = new Bundle();
				params2.putString("fields", "picture.width(96).height(96)");
				URL imageURL;
				try {
					imageURL = new URL("https://graph.facebook.com/" + id + "/picture?type=small");
					HttpsURLConnection.setFollowRedirects(true);
					HttpsURLConnection conn = (HttpsURLConnection) imageURL.openConnection();
					conn.setInstanceFollowRedirects(true);
					final Bitmap source;
					try {
						InputStream is = conn.getInputStream();
						try {
							// The stream and the connection are closed in finally blocks even when
							// decoding throws.
							source = BitmapFactory.decodeStream(is);
						} finally {
							is.close();
						}
					} finally {
						conn.disconnect();
					}
					// Views may only be touched on the UI thread
					picture.post(new Runnable() {
						@Override
						public void run() {
							// The row may have been recycled for another position during the
							// download, so the tag is checked again and a stale bitmap is dropped.
							if (Integer.valueOf(position).equals(row.getTag())) picture.setImageBitmap(source);
							}
						});
				} catch (Exception e2) {
					// Network and decode errors are only logged, and the row keeps its current
					// image.
					Log.e("PickFriendsActivity", "" + e2);
				}
			}
		};
		thread.start();
	} catch (Exception e) {
		Log.e("PickFriendsActivity", "" + e);
	}
}
}

@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The check box must sit exactly two parents below the row view whose tag holds the position.
    View row = (View) buttonView.getParent().getParent();
    int position = (Integer) row.getTag();		              
    // Because mSelected is a Set of Integer, remove takes the boxed position as a value, not as an
    // index.
    if (isChecked) mSelected.add(position);
    else mSelected.remove(position);
	}

}
