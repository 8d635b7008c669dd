/*
 * A list screen offering the installed apps that can receive an ACTION_SEND of type image/png,
 * minus a fixed set of excluded packages, and returning the chosen app's package name to the
 * caller. onCreate queries PackageManager, filters the result, and hands it to AppAdapter, which
 * fills apps_row rows with each app's label and icon. Tapping a row sets RESULT_OK with extra
 * EXTRA_PACKAGENAME and finishes; the action-bar home button finishes without setting a result, so
 * the caller receives RESULT_CANCELED.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppChooser extends ListActivity {

	AppAdapter adapter;

	/**
	 * Matched against the package of each resolved activity, so a listed package hides every share
	 * target it offers.
	 */
	private static final Set<String> excludeList = new HashSet<String>(
			Arrays.asList("com.samsung.groupcast", "com.sec.android.widgetapp.diotek.smemo",
					"com.android.bluetooth", "com.sec.android.app.FileShareClient",
					"com.dropbox.android", "com.sec.chaton", "com.dama.paperartist",
					"com.google.android.apps.uploader", "com.facebook.katana"));

	@SuppressLint("NewApi")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final int layoutId = R.layout.apps_main;
		setContentView(layoutId);

		PackageManager pm = getPackageManager();

		Intent i = new Intent(Intent.ACTION_SEND, null);
		// This stores the int resource id, not the text; the intent is used only to query matching
		// activities and is never sent.
		i.putExtra(Intent.EXTRA_TEXT, R.string.mail_text);
		i.setType("image/png");
		List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);

		// Entries are removed through the iterator because removing from the list inside a
		// for-each loop throws ConcurrentModificationException.
		Iterator<ResolveInfo> iterator = apps.iterator();
		while (iterator.hasNext()) {
			ResolveInfo ri = iterator.next();
			String p = ri.activityInfo.applicationInfo.packageName;
			if (excludeList.contains(p)) {
				iterator.remove();
			}
		}
		
		adapter = new AppAdapter(pm, apps);
		setListAdapter(adapter);
		
		// getActionBar exists only from API 11, hence the version guard and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Records this screen's class name, relative to the package, as the app's current activity
		// each time it becomes visible.
		App.setCurrentActivity(getLocalClassName());
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
		    // app icon in action bar clicked; close the chooser
		    finish();
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected final void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the filtered list passed to the adapter, so it matches the row the
		// user saw.
		ResolveInfo launchable = adapter.getItem(position);
		ActivityInfo activity = launchable.activityInfo;
		// This intent only carries the result back through setResult; it is never started.
		Intent data = new Intent(this, AppChooser.class);
		data.putExtra("EXTRA_PACKAGENAME", activity.applicationInfo.packageName);
		setResult(RESULT_OK, data);
		finish();
	}

	class AppAdapter extends ArrayAdapter<ResolveInfo>
	{
		private PackageManager pm = null;

		AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(AppChooser.this, R.layout.apps_row, apps);
			this.pm = pm;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is and only rebound, so the inflate cost is paid once
			// per visible row.
			if (convertView == null) {
				convertView = newView(parent);
			}
			bindView(position, convertView);
			return convertView;
		}

		private View newView(ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.apps_row, parent, false);
		}

		private void bindView(int position, View row) {
			TextView label = (TextView)row.findViewById(R.id.label);
			CharSequence s = getItem(position).loadLabel(pm);
			// A label exactly equal to this string is shown with a suffix; every other label is
			// shown unchanged.
			if (s.equals("Facebook")) 
				s = "Facebook (own status)";
			label.setText(s);
			ImageView icon = (ImageView)row.findViewById(R.id.icon);
			icon.setImageDrawable(getItem(position).loadIcon(pm));
		}
	}
}
