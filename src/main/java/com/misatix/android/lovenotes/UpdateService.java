/*
 * Keeps the home-screen widgets and the combined note image up to date, and cycles revolving
 * widgets through the notes. An ACTION_UPDATE start runs a worker thread that collects widget ids,
 * rebuilds LoveNote.png from the three newest notes when it is stale, refreshes every widget
 * through updateWidgetView, may schedule the revolve runnable, and starts the notification
 * service. An ACTION_DOGEAR start posts revolve at once, which moves every revolving widget to the
 * next note. The static fields are shared between the worker thread, the handler's thread and
 * updateWidgetView: updateWidgetView sets anyRevolvingWidget, and runnablePending stops a second
 * revolve from being queued.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class UpdateService extends Service {

	/**
	 * Created when the class loads, so it is bound to the looper of the thread that loads the
	 * class, and revolve runs on that thread.
	 */
	private static Handler myHandler = new Handler();
	/**
	 * Set by updateWidgetView when a widget shows the rotating note; read after each pass to
	 * decide whether revolve should be posted again.
	 */
	static boolean anyRevolvingWidget = false;
	/**
	 * True while revolve is queued; it is tested and set while holding the lock on myHandler so
	 * that the worker thread and revolve never both queue it.
	 */
	static boolean runnablePending = false;
	
	/**
	 * Offset from the newest note of the note shown by revolving widgets; revolve moves it on and
	 * wraps it to 0.
	 */
	static int currentRevolvePos = 0;

	@Override
	public int onStartCommand(final Intent myIntent, int flags, int startId) {

		String intent = null != myIntent ? myIntent.getAction() : null;

    	Log.d("UpdateService", String.format("onStartCommand() - intent: %s", intent));

    	// Cleared before the widgets are refreshed, so that only widgets still set to revolve can
    	// make it true again.
    	anyRevolvingWidget = false;
    	
		if(null != intent && intent.equals("ACTION_UPDATE"))
		{
			// does a lot of work
			Thread thread =  new Thread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {

					int[] theIds = null;
					if(myIntent != null) {
						theIds = myIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
						if(theIds != null) {
							Log.d("UpdateService", "onStartCommand_appWidgetIds: " + theIds.length);
							for(int i=0; i < theIds.length; i++) {
								Log.d("UpdateService", "onStartCommand_appWidgetId: " + theIds[i]);
							}
						}
					}

					// With no ids in the intent, the ids of both widget providers are joined: for
					// 2 and 1 ids the array holds 3, and the second provider's ids start at index
					// 2.
					if(theIds == null) {
						AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
						ComponentName thisApp1 = new ComponentName(getPackageName(), AppWidget.class.getName());
						ComponentName thisApp2 = new ComponentName(getPackageName(), AppWidget2.class.getName());
						int[] in1 = manager.getAppWidgetIds(thisApp1);
						int[] in2 = manager.getAppWidgetIds(thisApp2);
						theIds = new int[in1.length+in2.length];
						System.arraycopy(in1, 0, theIds, 0, in1.length);
						System.arraycopy(in2, 0, theIds, in1.length, in2.length);
					}					

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UpdateService.this);

					try {
						// Removes any queued revolve so that the rescheduling further down starts
						// a fresh 9-second wait.
						myHandler.removeCallbacks(revolve);
						runnablePending = false;
						
						DataAdapter mDbHelper = new DataAdapter();
						mDbHelper.open(true);
						Cursor cursor = mDbHelper.fetchAllLoveNotesSorted();
						// The newest note comes first. On an empty cursor moveToFirst fails, and
						// this info is only read when rowCount is above 0.
						cursor.moveToFirst();
						DataAdapter.LoveNoteInfo loveNoteInfo = DataAdapter.createLoveNoteInfoFromCursor(cursor);

						int rowCount = cursor.getCount();
						
						Resources res = UpdateService.this.getResources();
						
						File resultFile = mDbHelper.getFileStreamPath("LoveNote.png");
						
						if(rowCount > 0) {
							// The combined image holds at most the 3 newest notes, the first rows of
							// the cursor, filled from index count-1 down to 0 so the newest is the
							// array's last, the note on top.
							int count = Math.min(rowCount, 3);
							DataAdapter.LoveNoteInfo[] loveNoteInfoArray = new DataAdapter.LoveNoteInfo[count];
							boolean needRebuildCombinedNote = false;
							
							do {
								count--;
							
								loveNoteInfoArray[count] = DataAdapter.createLoveNoteInfoFromCursor(cursor);
								// lastModified gives 0 for a missing file, so any note with a
								// positive creation time forces a rebuild, and so does a note
								// created after the image was last written.
								needRebuildCombinedNote |= (loveNoteInfoArray[count].getCreationTime() > resultFile.lastModified());
								long currTime = System.currentTimeMillis(); 
								// A note counts as expired here only if its expiration time is
								// later than the image's write time and the image is over a day
								// old: an image written 30 hours ago with such a note is rebuilt.
								boolean noteExpired = (loveNoteInfoArray[count].getExpirationTime() > resultFile.lastModified()) && (resultFile.lastModified() + DateUtils.DAY_IN_MILLIS < currTime);
								needRebuildCombinedNote |= noteExpired;
								// Stepping on happens only while slots remain, so the cursor is
								// never moved past the last of the chosen rows.
								if(count > 0)
									cursor.moveToNext();
								
							} while(count > 0);

							if(!resultFile.exists() || needRebuildCombinedNote) {
								Bitmap bitmap = DrawingHelpers.renderLoveNote(UpdateService.this, mDbHelper, loveNoteInfoArray);
								if(null != bitmap) {
									// Overwrites the previous LoveNote.png; PNG is lossless, so
									// the quality value of 100 has no effect.
									FileOutputStream tempOfs = mDbHelper.openFileOutput("LoveNote.png");
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, tempOfs);
									tempOfs.close();
								}
							}
						}

						cursor.close();
						mDbHelper.close();

						if(null != theIds) {
							for(int appWidgetId : theIds) {
								updateWidgetView(appWidgetId);
							}
						}

						if(anyRevolvingWidget) {
							PowerManager powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
							// Parsed as (API 20+ and isInteractive) or isScreenOn, so isScreenOn
							// is also checked on newer devices that report not interactive.
							boolean interactive = Build.VERSION.SDK_INT >= 20 && powerManager.isInteractive()
									|| powerManager.isScreenOn();
							// This runs on the worker thread while revolve runs on the handler's
							// thread, so both check and set runnablePending under the same lock.
							synchronized(myHandler) {
								if(interactive && !runnablePending) {
									runnablePending = true;
									myHandler.postDelayed(revolve, 9000L);
								}
							}
						}
						
						// The notification service is started unless the user has turned
						// notifications off in the preferences.
						if(!prefs.getBoolean("disableNotifications", false)) {
							Intent bIntent = new Intent("com.misatix.android.lovenotes.ACTION_UPDATE", null, UpdateService.this, NotificationService.class);
							// The notification gets the newest note's text and is sent only when
							// there is at least one note.
							if(rowCount > 0) {
								bIntent.putExtra("EXTRA_TEXT", res.getString(R.string.app_name));
								bIntent.putExtra("EXTRA_TICKER_TEXT", loveNoteInfo.getText());
								startService(bIntent);
							}
						}
					}
					catch(Exception ex) {
						Log.d("UpdateService", "onStartCommand(): " + ex);
					}
				}
			});
			thread.start();
			// Sticky, so the system can start the service again after killing it; other actions
			// return not sticky.
			return Service.START_STICKY;
		}
		else if(null != intent && intent.equals("ACTION_DOGEAR")) {
			myHandler.removeCallbacks(revolve);
			// Marked as queued before the post, so a worker pass that finishes in the meantime
			// does not queue a second revolve.
			runnablePending = true;
			myHandler.post(revolve);
		}

		return Service.START_NOT_STICKY;
	}

    /**
     * Moves the shared position on by one, wraps it against the current note count, and refreshes
     * the widgets of both providers. With 3 notes, position 2 becomes 3 and wraps to 0; with no
     * notes it becomes 0. While any revolving widget is shown and the screen is on, it posts
     * itself again after 9000 ms.
     */
    private Runnable revolve = new Runnable() {

		@Override
		@SuppressLint("NewApi")
		public void run() {
			runnablePending = false;
			
			currentRevolvePos = currentRevolvePos +  1;
			
			DataAdapter mDbHelper = new DataAdapter();
			mDbHelper.open(true);
			Cursor cursor = mDbHelper.fetchAllLoveNotesSorted();
			int rowCount = cursor.getCount();
			if(currentRevolvePos >= rowCount) currentRevolvePos = 0;
			cursor.close();
			mDbHelper.close();
				
			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
			ComponentName thisApp = new ComponentName(UpdateService.this, AppWidget.class);
			int[] theIds = manager.getAppWidgetIds(thisApp);
			for(int appWidgetId : theIds) {
				updateWidgetView(appWidgetId);
			}
			
			ComponentName thisApp2 = new ComponentName(UpdateService.this, AppWidget2.class);
			int[] theIds2 = manager.getAppWidgetIds(thisApp2);
			for(int appWidgetId : theIds2) {
				updateWidgetView(appWidgetId);
			}
			
			if(anyRevolvingWidget) {
				PowerManager powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
				boolean interactive = Build.VERSION.SDK_INT >= 20 && powerManager.isInteractive()
						|| powerManager.isScreenOn();
				synchronized(myHandler) {
					if(interactive && !runnablePending) {
						runnablePending = true;
						myHandler.postDelayed(this, 9000L);
					}
				}
			}
		}
    };
    
    /**
     * Returns a FileProvider URI for the file. On API 16 and later, a file outside the app's files
     * directory is copied there under outFileName when the copy is missing or older than the
     * source, and the URI of the copy is returned. If anything fails, the error is logged and the
     * first URI is returned.
     */
    final Uri uriToShow(File resultFile, String outFileName) {
        Uri uri = FileProvider.getUriForFile(App.getContext(), "com.misatix.android.lovenotes.fileprovider", resultFile);
    	try {
    		if(Build.VERSION.SDK_INT >= 16) {
    			// files outside the app's files dir are copied there before sharing
    			if (!resultFile.getAbsolutePath().contains(App.getContext().getFilesDir().getPath())) {
    				String to = App.getContext().getFilesDir().getPath() + File.separator + outFileName;
        			File toFile = new File(to);
        			if(!toFile.exists() || toFile.lastModified() < resultFile.lastModified()) {
                		FileOutputStream ofs = App.getContext().openFileOutput(outFileName, Context.MODE_PRIVATE);
                		DataAdapter mDbHelper = new DataAdapter();
                		mDbHelper.open(true);
            			FileInputStream ifs = mDbHelper.openFileInput(outFileName);

            			SettingsActivity.copyFile(ifs, ofs);
            			ifs.close();
            			ofs.close();
            			mDbHelper.close();

        			}
        	        uri = FileProvider.getUriForFile(App.getContext(), "com.misatix.android.lovenotes.fileprovider", toFile);
    			}
    		}
		}
		catch(Exception ex) {
			Log.d("UpdateService", "uriToShow(): " + ex);
		}
		return uri;
    }    
    
	/**
	 * Picks the image for one widget from the preference "widget<id>": 0 means revolving, a
	 * positive value is a fixed note id, and a negative value means the combined LoveNote.png. It
	 * builds the RemoteViews with a click intent to AppWidget and pushes them through
	 * AppWidgetManager. Errors are only logged, so a failing widget keeps its old view.
	 */
	final void updateWidgetView(int currentAppWidgetId) {

		final int appWidgetId = currentAppWidgetId;

    	try {

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean revolvingWidget = prefs.getBoolean("revolvingWidget", true);
        	// The default follows the global revolving switch: widget 42 with no "widget42" key
        	// and revolvingWidget true gets 0 and revolves; with the switch off it gets -1, the
        	// combined image.
        	long noteId = prefs.getLong("widget" + appWidgetId, revolvingWidget ? 0L : -1L);

        	Log.d("UpdateService", "updateWidgetView(" + appWidgetId + "): noteId=" + noteId);

        	Uri uri = null;
        	// id of the note actually shown; noteId keeps the widget's setting
        	long id = noteId;
        	DataAdapter mDbHelper = new DataAdapter();
        	mDbHelper.open(true);
        	Cursor cursor = mDbHelper.fetchAllLoveNotesSorted();
        	cursor.moveToFirst();

	    	if(cursor.getCount() > 0) {

        		if(noteId == 0L) {
        			anyRevolvingWidget = true;
        			// Walks currentRevolvePos rows on from the newest. The position was last
        			// wrapped against the row count, so a deleted row can move the cursor past the
        			// end and the note info can come back null.
        			int count = currentRevolvePos;
        			while(count > 0) {
        				cursor.moveToNext();
        				count--;
        			}

        			DataAdapter.LoveNoteInfo loveNoteInfo = DataAdapter.createLoveNoteInfoFromCursor(cursor);

        			if(loveNoteInfo != null) {
		        		File source = mDbHelper.getFileStreamPath(DataAdapter.getResultFileName(loveNoteInfo.getId()));
		        		// The note's image is rendered on demand, and exists is checked again
		        		// afterwards because rendering may not produce the file.
		        		if(!source.exists())
		        			DrawingHelpers.renderAndSaveNoteAndPreview(UpdateService.this, mDbHelper, loveNoteInfo);
		        		if (source.exists() && source.isFile()) {
		        			uri = uriToShow(source, DataAdapter.getResultFileName(loveNoteInfo.getId()));
		        		}

		        		// The shown note's id replaces 0, so the click and dogear intents open the
		        		// note that is actually on screen.
		        		id = loveNoteInfo.getId();
        			}
        		}

        		else if(noteId > 0L) {
	        		File source = mDbHelper.getFileStreamPath(DataAdapter.getResultFileName(noteId));
	        		if (source.exists() && source.isFile()) {
	        			uri = uriToShow(source, DataAdapter.getResultFileName(noteId));
	        		}
        		}
        		else {
	        		File source = mDbHelper.getFileStreamPath("LoveNote.png");
	        		if (source.exists() && source.isFile()) {
	        			uri = uriToShow(source, "LoveNote.png");
	        		}
        		}

    		}
    		
        	cursor.close();
        	mDbHelper.close();

        	// Used when no image was found, which includes an empty note list.
        	if(uri == null)
        		uri = Uri.parse("android.resource://com.misatix.android.lovenotes/2131165896");

        	final RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        	// reset image data first
        	views.setImageViewUri(R.id.noteImageView, Uri.parse(""));

			Intent tmpIntent = new Intent(Intent.ACTION_MAIN);
			tmpIntent.addCategory(Intent.CATEGORY_HOME);
			// RemoteViews are drawn by the home-screen app, so every app that answers the HOME
			// intent is granted access to the content URI.
			List<ResolveInfo> launcherList = this.getPackageManager().queryIntentActivities(tmpIntent, 0);
			for (ResolveInfo resolve : launcherList)
				this.grantUriPermission(resolve.activityInfo.packageName, uri,  Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        	views.setImageViewUri(R.id.noteImageView, uri);

        	Intent intent = new Intent("ACTION_CLICK", null, this, AppWidget.class);
        	intent.putExtra("EXTRA_ID", id);
        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	// The request code is the widget id, so each widget keeps its own PendingIntent with
        	// current extras.
        	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        	views.setOnClickPendingIntent(R.id.noteImageView, pendingIntent);

        	if(noteId == 0L) {
	        	intent = new Intent("ACTION_DOGEAR", null, this, AppWidget.class);
	        	intent.putExtra("EXTRA_ID", id);
	        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        	// For the dogear the request code is the shown note's id, not the widget id.
	        	pendingIntent = PendingIntent.getBroadcast(this, (int)id, intent, 0);
	        	
	        	views.setOnClickPendingIntent(R.id.dogear, pendingIntent);
	
	        	views.setViewVisibility(R.id.dogear, View.VISIBLE);
        	}
        	else {
        		// Fixed-note and combined widgets hide the dogear, since only revolving widgets
        		// can advance.
        		views.setViewVisibility(R.id.dogear, View.GONE);
        	}

    		AppWidgetManager manager = AppWidgetManager.getInstance(this);
    		manager.updateAppWidget(appWidgetId, views);
        	
    	}
    	catch(Exception ex) {
    		Log.d("UpdateService", "updateWidgetView(): " + ex);
    	}
		
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
        return null;
	}

}
