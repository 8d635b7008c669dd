/*
 * Runs as a long-lived service that reacts to screen-on, unlock and in-app alert and overlay
 * broadcasts. It plays alarm sounds, launches alert activities, posts status-bar notifications and
 * manages note windows drawn over other apps. onCreate registers one Receiver instance, restores
 * the ids of always-on-top notes and, on Android 6 and up, listens to the call state;
 * onStartCommand mostly re-broadcasts its intents so the Receiver handles them. Static fields
 * (alarmAlertNoteId, the call flags, delayedAlarms, aots, wm) are shared between the receiver, the
 * phone listener, the handler runnables and the background tasks. Alerts are serialized through
 * alarmAlertNoteId, alarms arriving during ringing or a call are queued and replayed later, and
 * overlay drawings are saved by a background task that hands back to the main handler.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Besides the job entry point onHandleWork, onStartCommand is overridden and returns START_STICKY,
 * so the service also handles intents passed to startService.
 */
public class NotificationService extends JobIntentService {

	// tells a running PlaySoundTask whether to go on playing
	public static boolean keepPlaying = true;

	// let's create a Handler for posting stuff
	private static Handler myHandler = new Handler();

	// the note ID that triggered the alarm
	private static long alarmAlertNoteId = -1;

	// WindowManager stuff for our overlay view
	private static WindowManager wm = null;
	/**
	 * Created in onCreate; used only to pick the initial random position of an overlay note.
	 */
	private static Random rand;

	// maximum and minimum width of the overlay notes
	static int bigWidth;
	/**
	 * bigWidth and smallWidth are recomputed on every updateCrackScreenViews pass and bound the
	 * overlay width while dragging; matching heights are derived as width * 407 / 458.
	 */
	static int smallWidth;

	// plays the alarm sound of a note or the default notification sound
	private class PlaySoundTask extends AsyncTask<Void, Long, Boolean> {
		// Context
		Context context;
		/**
		 * Holds the alert extras (alarm type and optional sound URI) that doInBackground reads.
		 */
		Intent intent;
		
		// Constructor
		public PlaySoundTask(Context c, Intent int1) {
			context = c;
			intent = int1;
			// Resetting the shared flag here keeps a stop request left over from an earlier sound
			// from ending this one at once. The phone listener sets keepPlaying to false on
			// ringing or off-hook, which ends either polling loop below within about 100 ms.
			keepPlaying = true;
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			Log.d("PlaySoundTask", "doInBackground()");
			// The default is 1 when the extra is absent. Only the low three bits are tested: type
			// 2 or type 10 (binary 1010, and 10 & 7 = 2) select the note's own sound; any other
			// type uses the default notification sound.
			int alarmType = intent.getIntExtra("EXTRA_ALARM_TYPE", 1);
			if ((alarmType & 7) == 2) {
				// the note has its own alarm sound
				String alarmSound = intent.getStringExtra("EXTRA_ALARM_SOUND");
				if (alarmSound != null) {
					MediaPlayer mPlayer;
					// MediaPlayer.create returns null when it cannot prepare the URI; execution
					// then falls through to the default notification sound instead of staying
					// silent.
					if ((mPlayer = MediaPlayer.create(context, Uri.parse(alarmSound))) != null) {
						mPlayer.start();
						// Polls every 100 ms, blocking this background thread until playback ends
						// by itself or keepPlaying is cleared; an interrupt just shortens one
						// sleep.
						while (mPlayer.isPlaying() && 
								keepPlaying == true) {
							try {Thread.sleep(100);
							} catch (InterruptedException e) {}
						}
						// The player is stopped and released before returning, and returning here
						// skips the default sound below.
						mPlayer.stop();
						mPlayer.release();
						return true;
					} 
				}
			}
			// otherwise use the default notification sound
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// getRingtone can return null, in which case nothing plays and the task still reports
			// true.
			Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
			if (ringtone != null) {
				ringtone.play();
				// Same polling rule as for the note's own sound: stop at the end of the ringtone
				// or when keepPlaying turns false.
				while (ringtone.isPlaying() &&
						keepPlaying == true) {
					try {Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				ringtone.stop();
			}
			return true;
		}
	}

	// Our receiver we will use to receive our broadcast intents
	private static class Receiver extends BroadcastReceiver implements View.OnTouchListener, View.OnClickListener {
		// last touch position and time
		static float lastX = 0f, lastY = 0f;
		/**
		 * Position and time of the previous touch event. They are shared by all overlay windows
		 * and decide whether an event continues a drag or a stroke.
		 */
		static long lastTime = 0;
		/**
		 * The overlay last hit by a touch. It stays set between events, so a drag keeps acting on
		 * the same note even after the finger leaves its bounds; onTouch picks it again only after
		 * a gap of at least 100 ms. This Receiver is also the touch and click listener of every
		 * overlay view.
		 */
		static AlwaysOnTopNote aot = null;
		
		// process event
		@SuppressLint({ "InlinedApi", "Wakelock", "NewApi" })
		@Override
		public void onReceive(Context context, Intent intent) {

			SharedPreferences prefs;
			// Handles screen-on, unlock, in-app alert and overlay broadcasts. Other actions only
			// run the preference migration below.
			String action = intent.getAction();
	        Log.d("NotificationService$R", String.format("onReceive() - intent: %s", action));
			prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			
			// Bug-Me-introduction?
			if (!prefs.contains("enableBugMe")) {
				// The block runs only while the enableBugMe key has never been written. If both
				// show options are off, unlock showing is switched on and bug-me is stored as
				// false. Otherwise bug-me is stored as true only when both show keys already
				// exist. In any other case the key stays missing and the check repeats on the next
				// broadcast.
				if (!prefs.getBoolean("showLoveNoteOnUnlock", true) && 
					!prefs.getBoolean("showLoveNoteOnScreenOn", false)) {
					// the user did not want any notes shown, so switch on showing on unlock
					// while leaving Bug-Me disabled
					prefs.edit()
						.putBoolean("showLoveNoteOnUnlock", true)
						.putBoolean("enableBugMe", false)
						.apply();
				} else if (prefs.contains("showLoveNoteOnUnlock") && prefs.contains("showLoveNoteOnScreenOn")) {
					// introduce the Bug-Me option enabled by default
					prefs.edit()
						.putBoolean("enableBugMe", true)
						.apply();
				}
			}
			
			// check for love notes to show on unlock or screen on
			boolean result = false;
			// Screen-on always scans the notes; unlock scans only while showLoveNoteOnUnlock is
			// set. The scan both decides whether a note is due and posts notifications for new
			// messages.
			if (action.equals(Intent.ACTION_SCREEN_ON) || 
					(action.equals(Intent.ACTION_USER_PRESENT) &&
							prefs.getBoolean("showLoveNoteOnUnlock", true))) {
				DataAdapter dbHelper = new DataAdapter();
				dbHelper.open(true);
				Cursor c = dbHelper.fetchAllLoveNotes();
				Date now = new Date();
				// Current time in epoch milliseconds, compared with each note's alarm time.
				long ms = now.getTime();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DataAdapter.LoveNoteInfo info = DataAdapter.createLoveNoteInfoFromCursor(c);
					// A note can set result only when screen-on showing is enabled or the event is
					// an unlock. For example, on screen-on with showLoveNoteOnScreenOn false no
					// note sets result, but the message notifications below are still posted.
					if (info != null && (prefs.getBoolean("showLoveNoteOnScreenOn", false) ||
							action.equals(Intent.ACTION_USER_PRESENT))) {
						// Due means alarm type 1 or 2 with an alarm time at or before now. Bug-me
						// mode 1 makes a note eligible regardless of its alarm time.
						if ((info.getAlarmType() == 1 ||
								info.getAlarmType() == 2) &&
								info.getAlarmTime() <= ms) {
							result = true; // we can display a note
						} 
						if (info.getBugMeMode() == 1) result = true;
					}
					// Notes in send state 6 get a notification unless notifications are disabled.
					// The notification id is the note id plus 13372344, and showNotification maps
					// ids at or above that base back to the chat screen and the note id. For
					// example, note 5 gives id 13372349 and EXTRA_ID 5.
					if (!prefs.getBoolean("disableNotifications", false) &&
							info != null && info.getSendState() == 6) {
						String newMessageString = App.getContext().getResources().getString(R.string.newMessage);
						String tickerText = info.getText();
						// For text "Hi" the ticker becomes the newMessage string followed by ":
						// Hi"; empty text leaves just the newMessage string.
						if (tickerText.length() > 0) tickerText = newMessageString + ": " + info.getText();
						else tickerText = newMessageString;
						// substring(0, 32) needs a message group of at least 32 characters; a
						// shorter one throws StringIndexOutOfBoundsException.
						NotificationService.showNotification(info.getMsgGroup().substring(0, 32), tickerText, (int) info.getId() + 13372344);
					}
					c.moveToNext();
				}
				c.close();
				dbHelper.close();
			}
			// refresh our data on screen on
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				try {
					// Any exception from starting UpdateService is swallowed, so the alert
					// handling below still runs.
					App.getContext().startService(new Intent("ACTION_UPDATE", null, App.getContext(), UpdateService.class));
				} catch (Exception e) {}
			}
			// Alerts are handled for unlock or screen-on when the matching show option and bug-me
			// are enabled, for every ACTION_ALERT broadcast, or when the scan above found a due or
			// bug-me note.
			if ((action.equals(Intent.ACTION_USER_PRESENT) && prefs.getBoolean("showLoveNoteOnUnlock", true) && prefs.getBoolean("enableBugMe", false)) || 
					(action.equals(Intent.ACTION_SCREEN_ON) && prefs.getBoolean("showLoveNoteOnScreenOn", false) && prefs.getBoolean("enableBugMe", false)) ||
					action.equals("com.misatix.android.lovenotes.ACTION_ALERT") ||
					(result == true)) { // show alerts
				
				// Unlock and screen-on broadcasts carry no id, so noteId is -1 for them.
				long noteId = intent.getLongExtra("EXTRA_ID", -1);
				
				// the activity to start for this alert
				Intent alertWindow = null;

				// for handling selfie checks we need the note we are dealing with
				DataAdapter.LoveNoteInfo info = null;
				
				// Only ACTION_ALERT loads the note, so for unlock and screen-on info stays null
				// and NoteAlert is always the chosen activity. A note id no longer in the database
				// ends processing before any sound or lock.
				if (action.equals("com.misatix.android.lovenotes.ACTION_ALERT")) {
					DataAdapter dbHelper = new DataAdapter();
					dbHelper.open(true);
					info = dbHelper.fetchLoveNote(noteId);
					dbHelper.close();

					if (info == null) return;
				}
				// A received note with selfie check goes to SelfieCheckActivity. On Android 6 and
				// up, missing camera permission returns before the alert lock is taken, so nothing
				// is shown.
				if (info != null && info.getReceiveTime() != 0 &&
						info.hasSelfieCheckSet()) {
					// so this is an incoming note from someone AND it has selfie-check enabled.
					// On Android 6 or higher we need to check if we have the permission to use the camera
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							// no camera permission, so don't show anything
							return;
						}
					}
					alertWindow = new Intent(context.getApplicationContext(), SelfieCheckActivity.class);
				} else {
					alertWindow = new Intent(context.getApplicationContext(), NoteAlert.class);
				}
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// receiver context rather than an activity.
				alertWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// alerts on unlock/screen on or flagged as like-bug-me are handled like bug-me notes
				boolean mute = (action.equals(Intent.ACTION_USER_PRESENT) ||
						action.equals(Intent.ACTION_SCREEN_ON) ||
						intent.getBooleanExtra("EXTRA_LIKE_BUGME", false));
		
				// extract information whether we need to mute this alarm
				boolean noSound = intent.getBooleanExtra("EXTRA_NO_SOUND", false);

				// extract information whether we must show the bug-me notification
				boolean enforceBugMe = intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
				
				// extract information whether we are dealing with a note from a chat history
				boolean isFromChat = intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);

				// extract information whether we are dealing with a note that the user received
				boolean isIncomingNote = intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false);
				
				// alarms are delayed while the phone is ringing or a call is in progress
				if (action.equals("com.misatix.android.lovenotes.ACTION_ALERT") && !mute && !enforceBugMe) {
					// During ringing or a call, the note id is queued in delayedAlarms, which the
					// phone state listener replays. The alert lock is not taken, so later
					// alarms can queue as well.
					if (isRinging || isCalling) {
						// Each note id is queued once. The phone listener later replays the queue
						// through fireDelayedAlarms or ringForDelayedAlarms.
						if (noteId != -1) {
							Log.d("NotificationService$R", "remember alarm");
							if (delayedAlarms == null) delayedAlarms = new ArrayList<Long>();
							if (!delayedAlarms.contains(noteId)) delayedAlarms.add(noteId);
						}
						if (!prefs.getBoolean("disableNotifications", false)) {
							// Posted under the fixed id 13372343, which fireDelayedAlarms cancels
							// once the call has ended.
							showNotification(App.getContext().getResources().getString(R.string.app_name), "alarm during ring/call: " + info.getText(), 13372343);
						}
					}

					// While ringing, the method returns before any sound or alert window, leaving
					// only the queued id and the notification.
					if (isRinging) return; // the alarm has been delayed
					
					// no sound during the first 5 minutes of a call
					if (!noSound && (!isCalling || !first5minOfCall)) {
						// Sound plays unless EXTRA_NO_SOUND is set, and during a call only after
						// first5minOfCall has been cleared. For example, an alarm five minutes
						// into a call, after ringForDelayedAlarms ran, plays sound but still gets
						// no window. service.new needs a live service instance, which onCreate
						// sets.
						App.startAsyncTask(service.new PlaySoundTask(context, intent));
					}

					// During a call the sound may play, but no alert window opens and the alert
					// lock is not taken.
					if (isCalling) return;
					
				}

				// A reset of the alert lock is posted for every alert that reaches this point,
				// even if it returns just below: after 2 s for silent alarms and 5 s otherwise.
				// Earlier posts are not removed, so whichever reset runs first frees the lock.
				myHandler.postDelayed(allowNextAlerts, noSound ? 2000 : 5000);
				// alarmAlertNoteId acts as the alert lock: -1 means free, a note id means an alert
				// for that note is active, and -2 marks a muted alert. Any other value sends the
				// broadcast to the else branch and drops it.
				if (alarmAlertNoteId == -1 && !isCalling && !isRinging) { // only one alert at a time and none during calls
					// remember the note of this alert, so no further alerts are shown meanwhile
					alarmAlertNoteId = noteId;
					
					// put the information in the activity intent and send it
					if (alarmAlertNoteId != -1) {
						// Skipped for unlock and screen-on, whose noteId is -1, so the alert
						// activity gets no note id or alarm type from here.
						alertWindow.putExtra("EXTRA_ID", alarmAlertNoteId);
						alertWindow.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
					}
					if (mute) { // give some weak "like-bugme" hint, if applicable
						alertWindow.putExtra("EXTRA_LIKE_BUGME", true);
						// -2 still holds the lock until allowNextAlerts runs, and it makes showNow
						// false below, so the note scan decides whether anything is shown.
						alarmAlertNoteId = -2;
					}
					if (enforceBugMe) { // make the bug-me notification
						alertWindow.putExtra("EXTRA_ENFORCE_BUGME", true);
					}
					if (isFromChat) {
						alertWindow.putExtra("EXTRA_IS_FROM_CHAT", true);
					}
					if (isIncomingNote) {
						alertWindow.putExtra("EXTRA_INCOMING_NOTE", true);
					}
				} else return; // an alert or a call is in progress
				
				// A real note id shows at once; -1 (no id) and -2 (muted) need the scan to find an
				// eligible note first.
				boolean showNow = (alarmAlertNoteId >= 0);
				if (!showNow) {
					boolean bugMe = prefs.getBoolean("enableBugMe", false);
					Date now = new Date();
					long ms = now.getTime();
					DataAdapter dbHelper = new DataAdapter();
					dbHelper.open(true);
					Cursor c = dbHelper.fetchAllLoveNotes();
					// The loop stops at the first matching note. c.isLast() is true only for the
					// first row visited, so the bug-me-newest rule applies to that one note.
					c.moveToLast(); // start with the newest note
					while (!c.isBeforeFirst()) {
						DataAdapter.LoveNoteInfo currentInfo = DataAdapter.createLoveNoteInfoFromCursor(c);
						if (currentInfo != null) {
							int bugMeMode = currentInfo.getBugMeMode();
							// Mode 0 follows the global bug-me setting. The second condition
							// checks the raw mode, so only mode 2 opts out. For example, with
							// bug-me on, a newest note in mode 0 matches, while one in mode 2 can
							// match only through a reached type-1 alarm time.
							if (bugMeMode == 0 && 
								// an unspecified bug-me mode follows the global setting
								bugMe) {
							    bugMeMode = 1;
							}
							// alarm time reached
							if ((currentInfo.getAlarmType() == 1 && 
								currentInfo.getAlarmTime() <= ms) ||
								// or the newest note while bug-me is enabled and the note doesn't opt out
								(bugMe && c.isLast() && currentInfo.getBugMeMode() != 2) ||
								// or a note with bug-me switched on
								(bugMeMode == 1)) {
								showNow = true; // we can display a note
								break;
							}
						}
						c.moveToPrevious();
					}
					c.close();
					dbHelper.close();
				}
				if (showNow) {
					boolean wasInCall = false;

					// was the user using our application for doing something else?
					boolean didSomethingElse = false;
					// getRunningTasks(1) returns at most one entry, the most recent task, so only
					// the top task's base and top activities are compared.
					List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) App.getContext().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
					if(taskInfo.size() > 0) {
						ActivityManager.RunningTaskInfo rti0 = taskInfo.get(0);
						String basename0 = rti0.baseActivity.getClassName();
						String topname0 = rti0.topActivity.getClassName();
				        Log.d("NotificationService$R", "BASE0=" + basename0
							+ ", TOP0=" + topname0
							+ ", ACTIVITY=" + App.getCurrentActivity());
						// wasInCall is set whenever the current activity is NoteManagerActivity.
						// That activity is restarted with EXTRA_KILLYOU only when the top task's
						// base is not NoteManagerActivity and its top is not NoteAlert.
						// App.getCurrentActivity() must not be null here because equals is called
						// on it.
						if (App.getCurrentActivity().equals("NoteManagerActivity")) {
							wasInCall = true;
							if (!basename0.contains("NoteManagerActivity") && 
								!topname0.contains("NoteAlert")) {
							    didSomethingElse = true;
							}
						}
					}
					// tell the running NoteManagerActivity to finish itself
					if (wasInCall) {
						Intent restartNoteManager = new Intent(App.getContext(), NoteManagerActivity.class);
						restartNoteManager.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						if (didSomethingElse) {
							restartNoteManager.putExtra("EXTRA_KILLYOU", true);	
							// Issued before the alert activity is started, so the alert is the
							// later launch.
							context.startActivity(restartNoteManager);
						}
					}

					// show the note alert
					context.startActivity(alertWindow);
				}
			} else if (action.equals("com.misatix.android.lovenotes.ACTION_OVERLAY")) {
				// On Android 6 and up the overlay needs the draw-over-other-apps permission; older
				// versions proceed without the check.
				if (
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!Settings.canDrawOverlays(context)) {
					// we aren't allowed to draw anything
					return;
				}
				// Passing this receiver makes every overlay view report its touches and clicks
				// back to onTouch and onClick.
				updateCrackScreenViews(context, this);
			}
		}

		/**
		 * For each id in alwaysOnTopIds, finds or creates its AlwaysOnTopNote. If the note's
		 * rendered result file exists, it sizes the window, inflates a fresh view, wires its
		 * listeners and adds it to the window manager. Ids without a result file still get an aots
		 * entry but no view.
		 */
		@SuppressLint({ "NewApi", "InflateParams" })
		static void updateCrackScreenViews(Context context, Receiver receiver) {
			DataAdapter db = new DataAdapter();
			for (Long id : alwaysOnTopIds.m_list) {
				AlwaysOnTopNote aot = null;
				for (AlwaysOnTopNote noteFromAotList : aots) {
					if (noteFromAotList.id == id) {
						aot = noteFromAotList;
						break;
					}
				}
				if (aot == null) {
					aot = service.new AlwaysOnTopNote(id);
					aots.add(aot);
				}
				// The DataAdapter here is used only to resolve the result file path; no database
				// is opened.
				File f = db.getFileStreamPath(DataAdapter.getResultFileName(id));
				if (f.exists()) {
					// wm is set here and later used by onTouch, onStartCommand and
					// removeCrackScreenView, so those rely on at least one pass having reached
					// this line.
					wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
			    	int maxX;
			    	int maxY;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						Point size = new Point();
						wm.getDefaultDisplay().getSize(size);
						maxX = size.x;
						maxY = size.y;
					} else {
						maxX = wm.getDefaultDisplay().getWidth();
						maxY = wm.getDefaultDisplay().getHeight();
					}
					// Starts at 1054, is capped at 80% of the screen width, then capped so the
					// height (width * 407 / 458) stays within 80% of the screen height. On a
					// 1080x1920 screen the width cap gives 864. On 1920x1080, 1054 passes the
					// width cap, but its height of 936 exceeds 864, so bigWidth becomes 864 * 458
					// / 407 = 972.
					bigWidth = 1054;
					if (bigWidth > maxX * 8 / 10) bigWidth = maxX * 8 / 10;
					if ((bigWidth * 407) / 458 > maxY * 8 / 10) bigWidth = (maxY * 8 / 10) * 458 / 407;
					// smallWidth is 160, 200 above density 2, and 230 when both screen sides are
					// at least 800 dp; it is never larger than bigWidth.
					smallWidth = 160;
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					// adjust for HDPI
					if (displayMetrics.density > 2.0f) smallWidth = 200;
					// large screens
					if (displayMetrics.widthPixels >= 800 * displayMetrics.density &&
							displayMetrics.heightPixels >= 800 * displayMetrics.density) {
						smallWidth = 230;
					}
					if (smallWidth > bigWidth) smallWidth = bigWidth;
					if (aot.layParams == null) {
						// The window starts at full bigWidth with the 458:407 height. The overlay
						// type depends on the Android version, and FLAG_NOT_FOCUSABLE leaves key
						// input with the app underneath.
						aot.layParams = new WindowManager.LayoutParams(
								bigWidth, (bigWidth * 407 / 458),
								(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
										WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
										WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY),
										WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
										PixelFormat.TRANSLUCENT);
						aot.layParams.gravity = Gravity.TOP | Gravity.LEFT;
						aot.layParams.setTitle("LoveNotes Note");
					} else {
						// must remove the view in order to change some of its params
						try {
							// A view already added must be removed before a newly inflated one is
							// added with the same params; a view that is not attached throws, and
							// that exception is ignored.
							wm.removeView(aot.crackScreenView);
						} catch (Exception e) {}
					}
					// The random placement runs only when the screen width differs from the last
					// pass; oldMaxX starts at 0, so the first pass always places the note. The
					// nextInt bounds stay positive because bigWidth is at most 80% of each screen
					// side.
					if (aot.oldMaxX != maxX) {
						aot.oldMaxX = maxX;
						// and place it at a random position on the screen
						aot.layParams.x = rand.nextInt(maxX - bigWidth);
						aot.layParams.y = rand.nextInt(maxY - (bigWidth * 407 / 458));
					}
					try {
						// A fresh view is inflated on every pass. An inflation failure returns at
						// once, leaving the remaining ids of this pass unprocessed.
						aot.crackScreenView = LayoutInflater.from(context).inflate(R.layout.glass, null, false);
						aot.crackScreenView.setOnTouchListener(receiver);
						// The overlay is hidden while TextNoteActivity is the current activity.
						aot.crackScreenView.setVisibility((App.getCurrentActivity().equals("TextNoteActivity") ? View.GONE : View.VISIBLE));

					} catch (Throwable t) {
						return;
					}
					ImageView inFront = (ImageView) aot.crackScreenView.findViewById(R.id.glassView);
					try {
						inFront.setImageURI(Uri.fromFile(f));
					} catch (Throwable t) {
						Log.d("NotificationService$R", "updateCrackScreenViews(): " + t);
					}
					// this is the close button:
					ImageView closeButton = (ImageView) aot.crackScreenView.findViewById(R.id.closeButton);
					// Alpha 212 of 255 leaves the button about 83% opaque.
					closeButton.setAlpha(212);
					closeButton.setOnClickListener(receiver);
					// Buttons are hidden while DetectHomeScreen reports running, or when the
					// window is narrower than the midpoint of bigWidth and smallWidth. With 864
					// and 200 that midpoint is 532.
					boolean hideButtons = (DetectHomeScreen.areWeRunning() ||
							aot.layParams.width < ((bigWidth + smallWidth) / 2));
					aot.openOrDiscardButton = (ImageView) aot.crackScreenView.findViewById(R.id.openOrDiscardButton);
					aot.openOrDiscardButton.setAlpha(212);
					aot.openOrDiscardButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);
					aot.openOrDiscardButton.setOnClickListener(receiver);
				
					aot.lineWidthList = (LinearLayout) aot.crackScreenView.findViewById(R.id.lineWidthList);

					// data for button calls
					ImageView lineWidthButton;
					lineWidthButton = (ImageView) aot.crackScreenView.findViewById(R.id.line3black);
					lineWidthButton.setOnClickListener(receiver);
					lineWidthButton = (ImageView) aot.crackScreenView.findViewById(R.id.line5black);
					lineWidthButton.setOnClickListener(receiver);
					lineWidthButton = (ImageView) aot.crackScreenView.findViewById(R.id.line8black);
					lineWidthButton.setOnClickListener(receiver);
					aot.editOrSaveButton = (ImageView) aot.crackScreenView.findViewById(R.id.editOrSaveButton);
					aot.editOrSaveButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);
					aot.editOrSaveButton.setOnClickListener(receiver);
					aot.editOrSaveButton.setAlpha(212);
					aot.typeButton = (ImageView) aot.crackScreenView.findViewById(R.id.typeButton);
					// The type button is also hidden in paint mode, because typing and drawing
					// exclude each other.
					aot.typeButton.setVisibility(!hideButtons && !aot.paintMode ? View.VISIBLE : View.INVISIBLE);
					aot.typeButton.setOnClickListener(receiver);
			    	try {
			    		// Add failures are logged; the aots entry then keeps a view that is not
			    		// attached.
			    		wm.addView(aot.crackScreenView, aot.layParams);
			    	} catch (Exception e) {
			    		Log.e("NotificationService$R", "" + e);
			    	}
				}
			}
		}
		
		/**
		 * Merges the new strokes with the note's stored drawing, marks the note as having a
		 * drawing, writes the paths and rerenders the note, preview and sheet PNG, then starts
		 * UpdateService. Every path through doInBackground ends by setting finishSavingAot to this
		 * overlay.
		 */
		private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
			AlwaysOnTopNote aot = null;
			
			public CommitChangesTask(AlwaysOnTopNote aot) {
				this.aot = aot;
			}

			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected Boolean doInBackground(Void... unused) {
				Log.d("NotificationService$CT", "doInBackground()");
				// With no strokes nothing is written, but finishSaving still runs to restore the
				// buttons and clear savingInProgress.
				if (aot.paths == null || aot.paths.size() <= 0) {
					finishSavingAot = aot;
					return true;
				}
				DataAdapter dbHelper = new DataAdapter();
				dbHelper.open(false);
				DataAdapter.LoveNoteInfo info = dbHelper.fetchLoveNote(aot.id);
				// Stored paths are loaded first and the new ones appended, so older strokes come
				// first in the saved order. If loading throws or returns null, aot.paths keeps
				// only the new strokes, and those alone are written below.
				if (info.hasDrawing()) {
					// add our new paths to the paths already stored for this note
					try {
						ArrayList<DrawingHelpers.DrawingPath> newPaths = dbHelper.getPathsFromDrawingFile(aot.id);
						if (newPaths != null) {
							newPaths.addAll(aot.paths);
							aot.paths = newPaths;
						}
					} catch (Exception e) {
						Log.d("NotificationService$CT", "onClick1(): " + e);
					}
				}
				info.setHasDrawing(true);
				dbHelper.updateLoveNote(info);
				dbHelper.close();
				try {
					dbHelper.putPathsToDrawingFile(aot.id, aot.paths);
				} catch (Exception e) {
					Log.d("NotificationService$CT", "onClick2(): " + e);
				}
				DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), dbHelper, info);
				int sheetType = info.getSheetType();
				// A null sheet for this sheet type skips writing the sheet file; UpdateService is
				// still started.
				Bitmap sheet = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
				if (sheet != null) {
					Bitmap mask = TemplateManager.getMaskBitmap(App.getContext(), sheetType);
					sheet = DrawingHelpers.getSheetBitmap(dbHelper, sheet, mask, info);
					// The sheet is copied into a mutable ARGB_8888 bitmap because the strokes are
					// drawn onto it with a Canvas.
					Bitmap mutableBitmap = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(mutableBitmap);
					Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
					Matrix sheetMatrix = new Matrix();
					c.drawBitmap(sheet, sheetMatrix, p);
					DrawingHelpers.drawPaths(c, aot.paths, info.getAgeInDays(), true);
					FileOutputStream fos = null;
					try {
						fos = dbHelper.openSheetFileOutput(aot.id);
						// PNG is lossless, so the quality of 100 has no effect. The stream is
						// closed in the finally block even when compressing fails.
						mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (Exception e) {
						Log.d("NotificationService$CT", "doInBackground(): " + e);
					} finally {
						if (fos != null) 
							try {fos.close();
							} catch (IOException e1) {}
					}
				}
				// let the update service refresh everything else
				App.getContext().startService(new Intent("ACTION_UPDATE", null, App.getContext(), UpdateService.class));
				// finishSavingAot is a single static slot, which relies on the savingInProgress
				// check in onClick to keep one save running at a time.
				finishSavingAot = aot;
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the main thread and posts finishSaving through myHandler
				// instead of calling it directly.
				myHandler.post(finishSaving);
			}
		}
		
		// handles the buttons of the overlay notes
		@Override
		public void onClick(View view) {
			// Finds the clicked overlay by walking up from the button past LinearLayout parents to
			// the root of the glass layout. The branches below are not exclusive: a close or edit
			// click can still reach the final else-if and open NoteManagerActivity when it is not
			// paused.
			Log.d("NotificationService$R", "onClick()");
			// find the top non-linearlayout parent, which should be R.layout.glass
			View parentTopmost = (View) view.getParent();
			while (parentTopmost instanceof LinearLayout) parentTopmost = (View) parentTopmost.getParent();
			AlwaysOnTopNote aot = null;
			for (AlwaysOnTopNote aotIter : aots) {
				if (parentTopmost == aotIter.crackScreenView) {
					aot = aotIter;
					break;
				}
			}
			// Clicks on views that belong to no known overlay, and every click while a save is
			// running, are ignored.
			if (aot == null || savingInProgress == true) return;
			if (view.getId() == R.id.closeButton) {
				myHandler.removeCallbacks(removeCrackScreenNote);
				// Removing the pending callback first keeps one queued removal, which then uses
				// the id stored here.
				aotIdToRemove = aot.id;
				alwaysOnTopIds.removeId(aotIdToRemove);
				myHandler.post(removeCrackScreenNote);
			}
			if (view.getId() == R.id.editOrSaveButton) {
				// Outside paint mode the edit button toggles the line-width picker. In paint mode
				// it starts saving: the buttons hide, savingInProgress blocks clicks, and
				// finishSaving restores the buttons later.
				if (!aot.paintMode) {
					aot.lineWidthList.setVisibility(aot.lineWidthList.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				} else {
					// all paths will be in aot.paths
					aot.paintMode = false;
					savingInProgress = true;
					aot.openOrDiscardButton.setVisibility(View.INVISIBLE);
					aot.lineWidthList.setVisibility(View.INVISIBLE);
					aot.editOrSaveButton.setVisibility(View.INVISIBLE);
					App.startAsyncTask(new CommitChangesTask(aot));
					ImageView drawing = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
					drawing.setVisibility(View.INVISIBLE);
				}
			}
			if (view.getId() == R.id.typeButton) {
				// Opens TextNoteActivity for this note and returns before the open/discard
				// handling.
				Intent writeToNote = new Intent(App.getContext(), TextNoteActivity.class);
				writeToNote.putExtra("EXTRA_ID", aot.id);
				writeToNote.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(writeToNote);
				return;
			}
			if (view.getId() == R.id.line3black || 
				view.getId() == R.id.line5black || 
				view.getId() == R.id.line8black) {
				// go to paint mode first!
				aot.paintMode = true;
				// line3black gives 3 px, line8black gives 8 px, and line5black falls to 5 px.
				if (view.getId() == R.id.line3black) aot.paintWidth = 3.0f;
				else if (view.getId() == R.id.line8black) aot.paintWidth = 8.0f;
				else aot.paintWidth = 5.0f;
				aot.lineWidthList.setVisibility(View.INVISIBLE);
				ImageView drawing = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
				drawing.setVisibility(View.VISIBLE);
				if (aot.drawBitmap == null) {
					// Created only when missing, so the bitmap keeps its first size even if the
					// window is resized later in the same paint session.
					aot.drawBitmap = Bitmap.createBitmap(aot.layParams.width, aot.layParams.height, Bitmap.Config.ARGB_8888);
				}
				// Stroke coordinates are stored in 458x407 note units. For a 864x767 window, scale
				// is min(864/458, 767/407) = min(1.886, 1.885) = 1.885 pixels per unit.
				aot.scale = Math.min((float)aot.layParams.width / 458.0f, (float)aot.layParams.height / 407.0f);
				drawing.setImageBitmap(aot.drawBitmap);
				aot.openOrDiscardButton.setImageResource(R.drawable.discard);
				aot.editOrSaveButton.setImageResource(R.drawable.save);
				aot.typeButton.setVisibility(View.GONE);
				return;
			}
			if (view.getId() == R.id.openOrDiscardButton && aot.paintMode) {
				// this means we are discarding instead of saving changes to the paths
				aot.paintMode = false;
				// Discarding drops the unsaved strokes and bitmap and restores the normal icons;
				// nothing stored is touched.
				aot.paths = null;
				aot.drawBitmap = null;
				aot.openOrDiscardButton.setImageResource(R.drawable.open);
				aot.lineWidthList.setVisibility(View.INVISIBLE);
				aot.editOrSaveButton.setImageResource(R.drawable.draw2);
				aot.typeButton.setVisibility(View.VISIBLE);
				ImageView drawing = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
				drawing.setVisibility(View.INVISIBLE);
			} else if (view.getId() == R.id.openOrDiscardButton ||
					!NoteManagerActivity.isPaused) {
				// Reached by an open click outside paint mode, or by any other click falling
				// through while NoteManagerActivity.isPaused is false.
				Intent intent = new Intent(App.getContext(), NoteManagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				App.getContext().startActivity(intent);
			}
		}

		// handle moving, resizing and drawing on the overlay views
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// performClick on ACTION_UP lets click handling and accessibility see the gesture,
			// since every event is consumed here.
			if (event.getAction() == MotionEvent.ACTION_UP) view.performClick();
			float x = event.getRawX();
			float y = event.getRawY();
			long time = System.currentTimeMillis();
			// The target is picked again only after a pause of at least 100 ms. Raw screen
			// coordinates are compared with each window's bounds, and where overlays overlap, the
			// last match in aots wins.
			if (time - lastTime >= 100) {
				for (AlwaysOnTopNote aotIter : aots) {
					if (aotIter.layParams == null) continue;
					if (x >= aotIter.layParams.x && 
						y >= aotIter.layParams.y &&
						x <= (aotIter.layParams.x + aotIter.layParams.width) &&
						y <= (aotIter.layParams.y + aotIter.layParams.height)) {
						aot = aotIter;
					}
				}
			}
			if (aot == null) return false;
			if (aot.paintMode == true) {
				boolean newLine = true;
				if (aot.paths == null) aot.paths = new ArrayList();
				// A point within 100 px on both axes and less than 200 ms after the previous one
				// extends the current stroke; otherwise a new stroke starts with a zero-length
				// segment. Screen points are converted to note units: with layParams.x 100 and
				// scale 2, raw x 300 becomes (300 - 100) / 2 = 100.
				if (Math.abs(x-lastX) < 100 &&
				    Math.abs(y-lastY) < 100 &&
				    (time - lastTime) < 200) {
					// The continued segment starts at the end point (x1, y1) of the previous
					// segment, so the stroke follows the finger's path.
					DrawingHelpers.Line lastLine = aot.currentPath.lines.get(aot.currentPath.lines.size()-1);
					aot.currentPath.lines.add(new DrawingHelpers.Line(lastLine.x1, 
									   lastLine.y1,
									   (x - aot.layParams.x) / aot.scale,
									   (y - aot.layParams.y) / aot.scale));
					newLine = false;
				}
				if (newLine) {
					aot.currentPath = new DrawingHelpers.DrawingPath();
					aot.currentPath.paintColor = aot.paintColor; 
					aot.currentPath.paintStrokeWidth = aot.paintWidth;
					aot.currentPath.lines.add(new DrawingHelpers.Line((x - aot.layParams.x) / aot.scale, 
							   (y - aot.layParams.y) / aot.scale,
							   (x - aot.layParams.x) / aot.scale,
							   (y - aot.layParams.y) / aot.scale));
					aot.paths.add(aot.currentPath);
				}
				// All strokes are redrawn onto the same bitmap on each event through a matrix that
				// scales note units back to pixels; the bitmap is not cleared first.
				Canvas c = new Canvas(aot.drawBitmap);
				Matrix m = new Matrix();
				m.postScale(aot.scale, aot.scale);
				c.setMatrix(m);
				DrawingHelpers.drawPaths(c, aot.paths, 0, false);
				ImageView drawing = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
				drawing.setImageBitmap(aot.drawBitmap);
			} else {
				// Drag mode acts only on events less than 100 ms after the previous one, and only
				// once a previous position has been recorded; the first event of a gesture just
				// stores its position.
				if ((lastX + lastY) > 0 && (time - lastTime) < 100) {
					int maxY = wm.getDefaultDisplay().getHeight();
					int maxX = wm.getDefaultDisplay().getWidth();
					boolean stop = false;
					if (aot.layParams != null) {
						// The window first moves by the finger's delta; the edge checks below then
						// clamp and resize it.
						aot.layParams.x += (int) (x - lastX);
						aot.layParams.y += (int) (y - lastY);
						// Crossing the left edge shrinks the width by the overshoot and pins x to
						// 0, never below smallWidth. For example, x -30 with width 500 gives width
						// 470 at x 0. stop skips the growth and aspect steps below.
						if (aot.layParams.x <= 0) {
							aot.layParams.width += aot.layParams.x;
							aot.layParams.x     =  0;
							if (aot.layParams.width < smallWidth)
								aot.layParams.width = smallWidth;
							stop = true;
						} else {
							// At the right edge, x is held so that at least smallWidth stays
							// visible, and the width is cut to reach exactly the screen edge.
							if ((aot.layParams.x + aot.layParams.width) >= maxX) {
								stop = true;
								if (aot.layParams.x > (maxX - smallWidth)) {
									aot.layParams.x = maxX - smallWidth;
								}
								aot.layParams.width = maxX - aot.layParams.x;
							}
						}
						// The top limit is MINY, the status bar height, with a minimum height of
						// smallWidth * 407 / 458.
						if (aot.layParams.y <= MINY) {
							aot.layParams.height    += (aot.layParams.y - MINY);
							aot.layParams.y       = MINY;
							if (aot.layParams.height < smallWidth * 407 / 458) aot.layParams.height = smallWidth * 407 / 458;
							stop = true;
						} else {
							if ((aot.layParams.y + aot.layParams.height) >= maxY) {
								stop = true;
								if (aot.layParams.y - 1 > (maxY - (smallWidth * 407 / 458))) 
									aot.layParams.y = maxY - (smallWidth * 407 / 458);
								aot.layParams.height = maxY - aot.layParams.y;
							}
						}
						// Below bigWidth, any horizontal drag also widens the note. Width 400
						// moved right by 20: x rose by 20 above, diff is -20, so the width becomes
						// 420 and x moves back by 20. Moved left by 20: diff is +20 and the width
						// becomes 420 as well.
						if (aot.layParams.width >= bigWidth || stop) {
							// nothing
						} else {
							int diff = (int)(lastX - x);
							// check if we go over maximum width
							if ((aot.layParams.width + diff) > bigWidth) {
								// Limits the growth so the width ends exactly at bigWidth.
								diff = bigWidth - aot.layParams.width;
							} else {
								if ((aot.layParams.width - diff) > bigWidth) {
									diff = aot.layParams.width - bigWidth;
								}
							}
							// keep the note inside the screen
							if ((aot.layParams.x + diff) < 0) {
								// Growing past the left edge instead pins x to 0 and absorbs x
								// into the width.
								aot.layParams.width += aot.layParams.x;
								aot.layParams.x     = 0;
							} else {
								if (diff < 0) {
									aot.layParams.width -= diff;
									aot.layParams.x     += diff;
								} else {
									if ((aot.layParams.width + diff) < maxX) {
										aot.layParams.width += diff;
									} else {
										aot.layParams.width = maxX - aot.layParams.x;
									}
								}
							}
						}
						// Same growth rule vertically, capped at the height of a bigWidth note and
						// kept below MINY at the top.
						if (aot.layParams.height < bigWidth * 407 / 458 &&
								!stop) {
							int diff = (int)(lastY - y);
							// check if we go over maximum height
							if ((aot.layParams.height + diff) > (bigWidth * 407 / 458)) {
								diff = (bigWidth * 407 / 458) - aot.layParams.height;
							} else {
								if ((aot.layParams.height - diff) > (bigWidth * 407 / 458)) {
									diff = aot.layParams.height - (bigWidth * 407 / 458);
								}
							}
							// keep the note inside the screen
							if ((aot.layParams.y + diff) < MINY) {
								aot.layParams.height += aot.layParams.y - MINY;
								aot.layParams.y       = MINY;
							} else {
								if (diff < 0) {
									aot.layParams.height -= diff;
									aot.layParams.y      += diff;
								} else {
									if ((aot.layParams.height + diff) < maxY) {
										aot.layParams.height += diff;
									} else {
										aot.layParams.height = maxY - aot.layParams.y;
									}
								}
							}
						}
						// keep 458:407 aspect ratio
						if (!stop) {
							// Restores 458:407 by widening a note that is too tall, centered and
							// limited by the room on each side. Width 420 and height 380 give 380
							// * 458 / 407 = 427 in integer math, so x moves left by 7 / 2 = 3 and
							// the width becomes 427.
							if (aot.layParams.height > (1 + (aot.layParams.width * 407 / 458))) {
								float newWidth = aot.layParams.height * 458 / 407;
								if (aot.layParams.x < (newWidth - aot.layParams.width) / 2.0f)
									newWidth = (float) (aot.layParams.width + (aot.layParams.x * 2));
								if ((aot.layParams.x + aot.layParams.width + ((newWidth - aot.layParams.width) / 2.0f)) 
										> maxX)
									newWidth = aot.layParams.width + ((maxX-aot.layParams.x-aot.layParams.width) * 2);
								aot.layParams.x -= (int) (newWidth - aot.layParams.width) / 2;
								aot.layParams.width = (int) newWidth;
							} else {
								// Otherwise a note that is too wide gets its height raised the
								// same way, limited by the space above and below.
								if (aot.layParams.width > (1 + (aot.layParams.height * 458 / 407))) {
									float newHeight = aot.layParams.width * 407 / 458;
									if (aot.layParams.y < (newHeight - aot.layParams.height) / 2.0f)
										newHeight = (float) (aot.layParams.height + (aot.layParams.y * 2));
									if ((aot.layParams.y + aot.layParams.height + ((newHeight - aot.layParams.height) / 2.0f)) 
											> maxY)
										newHeight = aot.layParams.height + ((maxY-aot.layParams.y-aot.layParams.height) * 2);
									aot.layParams.y -= (int) (newHeight - aot.layParams.height) / 2;
									aot.layParams.height = (int) newHeight;
								}
							}
						}
						// Runs even after stop and trims whichever side is more than 2 px too
						// long, shifting by half the difference. Width 470 and height 420: 470 *
						// 407 / 458 = 417, and 418 > 417, so the height becomes 417 and y rises by
						// 1.
						if ((aot.layParams.height - 2) > (aot.layParams.width * 407 / 458)) {
							int diff = aot.layParams.height - (aot.layParams.width * 407 / 458);
							aot.layParams.height -= diff;
							aot.layParams.y      += (diff / 2);
						} else {
							if ((aot.layParams.width - 2) > (aot.layParams.height * 458 / 407)) {
								int diff = aot.layParams.width - (aot.layParams.height * 458 / 407);
								aot.layParams.width -= diff;
								aot.layParams.x     += (diff / 2);
							}
						}
						// show the buttons only on big notes
						boolean hideButtons = (DetectHomeScreen.areWeRunning() ||
								aot.layParams.width < ((bigWidth + smallWidth) / 2));
						// Button visibility is recomputed because resizing can cross the width
						// threshold used in updateCrackScreenViews.
						aot.openOrDiscardButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);
						aot.editOrSaveButton.setVisibility(!hideButtons ? View.VISIBLE : View.INVISIBLE);
						aot.typeButton.setVisibility(!hideButtons && !aot.paintMode ? View.VISIBLE : View.INVISIBLE);
						try {
							// Position and size changes take effect only through updateViewLayout;
							// failures are logged and leave the window unchanged.
							wm.updateViewLayout(aot.crackScreenView, aot.layParams);
						} catch (Exception e) {
							Log.d("NotificationService$R", "onTouch(): " + e);
						}
					}
				}
			}
			// Stored on every path, including a return with no target, so the next event measures
			// its delta and pause from this one.
			lastX     = x;
			lastY     = y;
			lastTime  = time;
			return true;
		}

	}

	// IDs of the notes shown always on top
	private static NoteIdList alwaysOnTopIds = null;
	/**
	 * Top limit for overlay windows; onCreate replaces it with the status bar height when the
	 * system resource exists.
	 */
	private static int MINY = 25;
	/**
	 * Connectivity state last seen by mNetworkStateReceiver.
	 */
	static boolean mIsConnected = false;

	// let us listen to phone calls and don't show anything when a user is using
	// their phone
	private static boolean isCalling = false;
	/**
	 * isRinging, isCalling and first5minOfCall are written only by the phone listener;
	 * ringForDelayedAlarms also clears first5minOfCall.
	 */
	private static boolean isRinging = false;
	private static boolean first5minOfCall = false;

	// this prevents multiple note alerts from overlapping
	private static Runnable allowNextAlerts = new Runnable() {

		// Frees the alert lock so the Receiver can start another alert; posted through myHandler
		// with a 2 s or 5 s delay.
		@Override
		public void run() {
			alarmAlertNoteId = -1;
		}
		
	};

	private static int counter = 0;
	/**
	 * Live instance set in onCreate and cleared in onDestroy; the static Receiver needs it to
	 * create PlaySoundTask and AlwaysOnTopNote instances.
	 */
	private static NotificationService service = null;

    // let us react to the ringing or initiating phone call, so alarm notes can be postponed
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Registered only on Android 6 and up. Ringing and off-hook both stop any playing alarm
		// sound through keepPlaying.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
	        Log.d("NotificationService", "onCallStateChanged(): state=" + state + ", #=" + incomingNumber);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				isRinging = true;
				isCalling = false;
				first5minOfCall = false;
				keepPlaying = false;
			} else {
				// An off-hook state marks a call in its first five minutes and, if alarms are
				// queued, posts ringForDelayedAlarms for 5 * 60000 = 300000 ms later. Each
				// off-hook callback posts another run.
				if (state != TelephonyManager.CALL_STATE_IDLE) {
					isRinging = false;
					isCalling = true;
					first5minOfCall = true;
					keepPlaying = false;
					// re-send the delayed alarms after the first 5 minutes of the call
					if (delayedAlarms != null) myHandler.postDelayed(ringForDelayedAlarms, 5 * 60000);
				} else {
					// Idle clears all call flags; queued alarms are fired 5 s later.
					isRinging = false;
					isCalling = false;
					first5minOfCall = false;
					// fire the alarms delayed during the call
					if (delayedAlarms != null) myHandler.postDelayed(fireDelayedAlarms, 5000);
				}
			}	
		}
	};
	
	// alarms delayed by a ringing phone or a call
	private static ArrayList<Long> delayedAlarms = null;
	/**
	 * Cancels the call notification and re-broadcasts ACTION_ALERT for each queued note still in
	 * the database, with its alarm type and, for own-sound types, its sound. The queue is then
	 * emptied. With two queued notes, both broadcasts start a sound, but only the first takes the
	 * alert lock and opens a window.
	 */
	private static Runnable fireDelayedAlarms = new Runnable() {

		@Override
		public void run() {
			if (delayedAlarms != null) {
				// first, cancel our notification about the ongoing call
				NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(13372343);
				DataAdapter dbHelper = new DataAdapter();
				dbHelper.open(true);
				for (int i = 0; i < delayedAlarms.size(); i++) {
					DataAdapter.LoveNoteInfo info = dbHelper.fetchLoveNote(delayedAlarms.get(i));
					if (info == null) continue;
					Intent coreIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT");
					coreIntent.putExtra("EXTRA_ID", info.getId());
					coreIntent.putExtra("EXTRA_ALARM_TYPE", info.getAlarmType());
					if ((info.getAlarmType() & 7) == 2 &&
							info.getAlarmSound() != null) {
						coreIntent.putExtra("EXTRA_ALARM_SOUND", info.getAlarmSound());
					}
					App.getContext().sendBroadcast(coreIntent);
				}
				dbHelper.close();
				delayedAlarms = null;
			}
		}
		
	};

	/**
	 * Runs five minutes into a call and re-broadcasts the queued alarms without emptying the
	 * queue, so they are sent again once the call ends. It also posts a notification per note.
	 * Broadcasts are delivered after this run finishes, so first5minOfCall is already false and
	 * the sounds play; isCalling still stops the alert windows.
	 */
	private static Runnable ringForDelayedAlarms = new Runnable() {

		@Override
		public void run() {
			if (delayedAlarms != null) {
				DataAdapter dbHelper = new DataAdapter();
				dbHelper.open(true);
				for (int i = 0; i < delayedAlarms.size(); i++) {
					DataAdapter.LoveNoteInfo info = dbHelper.fetchLoveNote(delayedAlarms.get(i));
					if (info == null) continue;
					Intent coreIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT");
					coreIntent.putExtra("EXTRA_ID", info.getId());
					coreIntent.putExtra("EXTRA_ALARM_TYPE", info.getAlarmType());
					if ((info.getAlarmType() & 7) == 2 &&
							info.getAlarmSound() != null) {
						coreIntent.putExtra("EXTRA_ALARM_SOUND", info.getAlarmSound());
					}
					App.getContext().sendBroadcast(coreIntent);
					// respect our notification settings
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
					if (!prefs.getBoolean("disableNotifications", false)) {
						showNotification(App.getContext().getResources().getString(R.string.app_name), "alarm during ringing: " + info.getText(), 13372343);
					}
				}
				dbHelper.close();
			}
			// Clearing the flag lets alarms arriving later during the same call play sound.
			first5minOfCall = false;
		}
		
	};
	
	// needed for start sticky
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// ACTION_UPDATE posts notification 13372342, which onDestroy cancels. ACTION_ALERT either
    	// re-registers the receiver or forwards the alert as a broadcast. ACTION_OVERLAY refreshes
    	// the overlay list. A null intent or action does nothing but still returns START_STICKY.
    	String act = null;
    	if (intent != null) {
    		act = intent.getAction();
    	}
        Log.d("NotificationService", String.format("onStartCommand() - intent: %s", act));
    	if (act != null) {
    		if (act.equals("com.misatix.android.lovenotes.ACTION_UPDATE")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            	if (!prefs.getBoolean("disableNotifications", false)) {
		    		String msg = intent.getStringExtra("EXTRA_TEXT");
		    		String tickerText = intent.getStringExtra("EXTRA_TICKER_TEXT");
		    		// Both extras are required and the ticker must be non-empty; otherwise only an
		    		// error is logged.
		    		if (msg == null || tickerText == null || tickerText.equals("")) {
		    			Log.e("NotificationService", "One or more extras are missing.");
		    		} else {
		    			showNotification(msg, tickerText, 13372342);
		    		}
            	}
	    	} else if (act.equals("com.misatix.android.lovenotes.ACTION_ALERT")) {
	    		// re-register our receivers?
	    		if (intent.getBooleanExtra("EXTRA_REREGISTER_RECEIVERS", false)) {
	    			// The receiver is unregistered once and registered again for all four actions;
	    			// this path returns without forwarding any alert.
	    			unregisterReceiver(receiver);
	    			myRegisterReceiver();
	    			return START_STICKY;
	    		}
				// Every extra is copied into a fresh broadcast so the Receiver's single
				// ACTION_ALERT path handles alerts from both sources. The alarm type defaults to 0
				// here rather than the receiver's 1.
				Intent i1 = new Intent("com.misatix.android.lovenotes.ACTION_ALERT");
				i1.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
				i1.putExtra("EXTRA_ALARM_SOUND", intent.getStringExtra("EXTRA_ALARM_SOUND"));
				i1.putExtra("EXTRA_ID", intent.getLongExtra("EXTRA_ID", -1));
				i1.putExtra("EXTRA_LIKE_BUGME", intent.getBooleanExtra("EXTRA_LIKE_BUGME", false));
				i1.putExtra("EXTRA_ENFORCE_BUGME", intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false));
				i1.putExtra("EXTRA_NO_SOUND", intent.getBooleanExtra("EXTRA_NO_SOUND", false));
				i1.putExtra("EXTRA_IS_FROM_CHAT", intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false));
				i1.putExtra("EXTRA_INCOMING_NOTE", intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false));
				sendBroadcast(i1);
	    	} else if (act.equals("com.misatix.android.lovenotes.ACTION_OVERLAY")) {
	    		// update our list of always-on-top notes (there could be changes, notably a removal of some of them)
	    		alwaysOnTopIds.retrieveFromPreferences(this);
	    		// remove the views of notes that are no longer always on top
	    		if (intent.getBooleanExtra("EXTRA_REMOVE_OVERLAY", false)) {
	    	        // With EXTRA_REMOVE_OVERLAY, overlays whose ids left the refreshed list lose
	    	        // their window and their aots entry; the iterator allows removal during the
	    	        // loop.
	    	        Iterator<AlwaysOnTopNote> it = aots.iterator();
	    	        while (it.hasNext()) {
	    	            AlwaysOnTopNote aot = it.next();
	    	            if (!alwaysOnTopIds.containsId(aot.id)) {
	    	            	if (aot.crackScreenView != null) {
	    	            		try {wm.removeView(aot.crackScreenView);
	    	            		} catch (Exception e) {}
	    	            	}
		    	            it.remove();
	    	            }
	    	        }
	    		}
	    		if (!alwaysOnTopIds.isEmpty()) {
	    			// The re-broadcast reaches the Receiver, which rebuilds the views of all
	    			// remaining ids.
	    			sendBroadcast(new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY"));
	    		}
			}
    	}
        return START_STICKY;
    }
    
    // posts a notification that opens the note manager or, for chat messages, the chat
    public static void showNotification(String msgGroup, String tickerText, int who) {
    	// who serves as both the notification id and the PendingIntent request code. Values below
    	// 13372344 open NoteManagerActivity. Values at or above it open ChatViewActivity with
    	// msgGroup as EXTRA_CHAT_WITH and who - 13372344 as EXTRA_ID. The title is always the app
    	// name; msgGroup only feeds the chat extra and the log.
    	Log.d("NotificationService", String.format("showNotification: text=\"%s\", tickerText=\"%s\"", msgGroup, tickerText));
    	Intent intent = new Intent(App.getContext(), who < (int)(13372344) ? NoteManagerActivity.class : ChatViewActivity.class);
    	if (who >= (int)(13372344)) {
        	intent.putExtra("EXTRA_CHAT_WITH", msgGroup);
        	intent.putExtra("EXTRA_ID", who - (13372344));
    	}
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, so the
        // extras always match the latest notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), who, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bm = null;
        try {
        	// A decode failure leaves bm null and the large icon is skipped.
        	bm = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.love_note_icon);
        } catch (Throwable t) {}
        NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	String channelName = App.getContext().getResources().getString(R.string.app_name);
        	NotificationChannel c = new NotificationChannel("Notes channel", 
        													channelName , 
        													NotificationManager.IMPORTANCE_DEFAULT);
        	// Creating a channel with an id that already exists does not add a second channel, so
        	// calling this on every notification is harmless.
        	mNotificationManager.createNotificationChannel(c);
            Notification.Builder mBuilder = new Notification.Builder(App.getContext(), c.getId())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.love_note_icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(App.getContext().getResources().getString(R.string.app_name))
                    .setContentText(tickerText);
            if (bm != null) mBuilder.setLargeIcon(bm);
            notification = mBuilder.build();
        } else {
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(App.getContext())
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.love_note_icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(App.getContext().getResources().getString(R.string.app_name))
                    .setContentText(tickerText);
            if (bm != null) mBuilder.setLargeIcon(bm);
            notification = mBuilder.build();
        }
        // The same who replaces an earlier notification with that id; notify failures are only
        // logged.
        try {mNotificationManager.notify(who, notification);
        } catch (Exception e) {
        	Log.d("NotificationService", "showNotification(): " + e);
        }
    }
    
    // registers our receiver for alerts, overlays, unlock and screen on
    void myRegisterReceiver() {
		// One Receiver object is registered four times, once per action, all not exported. A
		// single unregisterReceiver call removes all four registrations, which onStartCommand and
		// onDestroy rely on.
		IntentFilter generalFilter = new IntentFilter("com.misatix.android.lovenotes.ACTION_ALERT");
		ContextCompat.registerReceiver(this, receiver, generalFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		generalFilter = new IntentFilter("com.misatix.android.lovenotes.ACTION_OVERLAY");
		ContextCompat.registerReceiver(this, receiver, generalFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		generalFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		ContextCompat.registerReceiver(this, receiver, generalFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		generalFilter = new IntentFilter("android.intent.action.SCREEN_ON");
		ContextCompat.registerReceiver(this, receiver, generalFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // for our crack-screen popups on top of other apps
    class AlwaysOnTopNote {
    	/**
    	 * State of one overlay window: its note id, window params, inflated view and buttons,
    	 * paint settings, strokes in note units, drawing bitmap and the screen width last used for
    	 * placement.
    	 */
    	long id;
    	WindowManager.LayoutParams layParams = null;
    	View crackScreenView = null;
    	LinearLayout lineWidthList;
    	ImageView typeButton;
    	ImageView editOrSaveButton;
    	ImageView openOrDiscardButton;
    	boolean paintMode = false;
		/**
		 * Opaque black in ARGB.
		 */
		int paintColor = 0xff000000;
    	float paintWidth = 8.0f;
		/**
		 * Pixels per 458x407 note unit, set when paint mode starts.
		 */
		float scale = 1.0f;
		/**
		 * Strokes drawn in this session; null until the first stroke and again after a save or
		 * discard.
		 */
		ArrayList paths;
		DrawingHelpers.DrawingPath currentPath;
		Bitmap drawBitmap;
		/**
		 * 0 forces a random placement on the first layout pass.
		 */
		int oldMaxX = 0;
		
		AlwaysOnTopNote(long newId) {
			id = newId;
		}
    }
    /**
     * Overlay state matching alwaysOnTopIds, created together with that list in onCreate and used
     * from the main thread.
     */
    private static List<AlwaysOnTopNote> aots;

    // Receiver instance that we will register and use to receive updates.
    private Receiver receiver;
    
    /**
     * The order matters: service is set before the receiver is registered because the Receiver
     * uses service.new. The overlay ids are restored before the ACTION_OVERLAY broadcast that
     * builds their views.
     */
    @Override
	public void onCreate() {
    	super.onCreate();
        Log.d("NotificationService", "onCreate()");
        service = this;
    	rand = new Random();
		// create our receiver
		receiver = new Receiver();
		myRegisterReceiver();
		
        // register our general connectivity receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes drive mNetworkStateReceiver, which restarts the chat connection
        // when needed.
        ContextCompat.registerReceiver(this, mNetworkStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    	// first, restore alwaysOnTopIds, a list of notes that we are supposed to show always-on-top
    	if (alwaysOnTopIds == null) {
    		// alwaysOnTopIds is static, so only the first creation builds it and later onCreate
    		// calls re-read it from preferences. onDestroy empties aots, so each onCreate appends
    		// one entry per id.
    		alwaysOnTopIds = new NoteIdList(this);
    		aots = new ArrayList();
    	} else alwaysOnTopIds.retrieveFromPreferences(this);
    	for (long id : alwaysOnTopIds.m_list) {
    		aots.add(new AlwaysOnTopNote(id));
    	}

		// The broadcast goes through the Receiver's ACTION_OVERLAY path, which checks the overlay
		// permission and builds the windows.
		if (!aots.isEmpty()) {
            // after that, trigger an update
			sendBroadcast(new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY"));
		}
		// keep the overlay notes below the status bar
		int iResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Uses the status bar height resource when found; otherwise MINY keeps its last value.
		if (iResId > 0) MINY = getResources().getDimensionPixelSize(iResId);

        // restart our updater
        try {
        	// Starting UpdateService may throw, and the service still finishes its setup.
        	startService(new Intent("ACTION_UPDATE", null, this, UpdateService.class));
        } catch (Exception e) {
        }
        // listen to the call state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Only Android 6 and up listen to call state, so on older versions the call flags stay
            // false and no alarm is delayed.
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Called when the service should stop
     */
    @Override
    public void onDestroy() {
        // Cancels the update notification, drops both receivers, removes every overlay and stops
        // call listening before clearing the instance.
        super.onDestroy();

        Log.d("NotificationService", "onDestroy()");
        NotificationManager  mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(13372342);

        unregisterReceiver(receiver);
        unregisterReceiver(mNetworkStateReceiver);
    	// -1 makes removeCrackScreenView remove every overlay instead of one id.
    	aotIdToRemove = -1;
		// remove all overlay notes
        removeCrackScreenView();
        ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        service = null;
    }

    /**
     * -1 means all overlays; a value of 0 or more selects the single overlay with that note id.
     */
    static long aotIdToRemove = -1;
    private static Runnable removeCrackScreenNote = new Runnable() {
    	
    	@Override
    	public void run() {
    		// Runs on the main handler after the close button posted it.
    		removeCrackScreenView();
    	}
    };

    // shows the saved note again once saving has finished
    static AlwaysOnTopNote finishSavingAot;
    /**
     * Set by onClick when a save starts and cleared by finishSaving; while true, every overlay
     * click is ignored.
     */
    static boolean savingInProgress = false;
    /**
     * Runs on the main thread after CommitChangesTask finishes. It reloads the overlay image,
     * clears the strokes and bitmap, restores the open, draw and type buttons, and ends the save
     * lock.
     */
    private static Runnable finishSaving = new Runnable() {

    	@Override
    	public void run() {
    		// The saved result file for this note is the same file the overlay showed before, so
    		// the ImageView is cleared and set again to reload it.
    		File f = new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(finishSavingAot.id));
    		ImageView inFront = (ImageView) finishSavingAot.crackScreenView.findViewById(R.id.glassView);
    		// clear first, so the image is reloaded from the same file
    		inFront.setImageURI(null);
    		try {
    			inFront.setImageURI(Uri.fromFile(f));
    		} catch (Throwable t) {
    			Log.d("NotificationService", "finishSaving.run(): " + t);
    		}
    		finishSavingAot.paths = null;
    		finishSavingAot.drawBitmap = null;
    		finishSavingAot.openOrDiscardButton.setVisibility(View.VISIBLE);
    		finishSavingAot.openOrDiscardButton.setImageResource(R.drawable.open);
    		finishSavingAot.editOrSaveButton.setVisibility(View.VISIBLE);
    		finishSavingAot.editOrSaveButton.setImageResource(R.drawable.draw2);
    		finishSavingAot.typeButton.setVisibility(View.VISIBLE);
    		savingInProgress = false;
    	}
    };

    /**
     * Walks aots with an explicit iterator so entries can be removed during the walk. With
     * aotIdToRemove 7 only the entry for note 7 goes; with -1 all entries go. A window that fails
     * to detach is logged, and its entry is removed anyway.
     */
    static void removeCrackScreenView() {
        Iterator<AlwaysOnTopNote> it = aots.iterator();
        while (it.hasNext()) {
        	AlwaysOnTopNote aot = it.next();
        	if (aotIdToRemove >= 0 &&
        		aot.id != aotIdToRemove) continue;
        	if (aot.crackScreenView != null) {
        		try {wm.removeView(aot.crackScreenView);
        		} catch (Exception e) {
            		Log.d("NotificationService", "removeCrackScreenView(): " + e);
        		}
        	}
            it.remove();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
    	// Returning null refuses binding, so the service is used only through start and job
    	// intents.
    	return null;
    }
    
	/**
	 * Runs on the job's worker thread. It first starts the chat connection if needed, then checks
	 * whether the note is a received one with selfie check, which launches SelfieCheckActivity. A
	 * missing note returns before stopSelf.
	 */
	@Override
	protected void onHandleWork(Intent intent) {
    	// start XMPP if needed
		try {
			// Only checks that the class loads; the finally block runs the start check either way,
			// and every throwable inside it is swallowed.
			Class.forName("com.misatix.android.lovenotes.XMPPPhonenumber");
		} catch(Throwable t) {
			// nothing to do here
		} finally {
			try {
				// The sync starts when a phone number is stored but the connection is down, or
				// when the phone numbers were last sent too long ago.
				if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() &&
						!App.XMPPGlobals.xmppIsConnected()) ||
							XMPPTransfer.phonenumbersSentTimestampIsOld()) {
			        Log.d("NotificationService", "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
					XMPPTransfer.writeToLogFile("NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
					XMPPTransfer.SyncContactsAndStartXmpp(false);
				}
			} catch (Throwable t) {}
		}

		// and the normal activity starting...
		long id = intent.getLongExtra("EXTRA_ID", -1);
    	DataAdapter dbHelper = new DataAdapter();
		dbHelper.open(true);
		DataAdapter.LoveNoteInfo info = dbHelper.fetchLoveNote(id);
	    dbHelper.close();
	    
	    // A missing note, including the id -1 when no extra was given, ends the work here.
	    if (info == null) return;

	    if (info != null && info.getReceiveTime() != 0 &&
				info.hasSelfieCheckSet()) {
			// so this is an incoming note from someone AND it has selfie-check enabled.
			// On Android 6 or higher we need to check if we have the permission to use the camera
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without camera permission on Android 6 and up, nothing is shown and the method
				// returns before stopSelf.
				if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// no camera permission, so don't show anything
					return;
				}
			}
			Intent selfieCheck = new Intent(App.getContext(), SelfieCheckActivity.class);
			selfieCheck.putExtra("EXTRA_ID", id);
			selfieCheck.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(selfieCheck);
	    } else {
			String msgGroup = App.getContext().getResources().getString(R.string.newMessage);
		    String tickerText = info.getText();
		    if (tickerText.length() > 0) tickerText = msgGroup + ": " + tickerText;
	    }
    	stopSelf();
	}

    /**
     * Handles connectivity broadcasts. The start check runs only when an active connected network
     * is seen while mIsConnected is false; any other case clears mIsConnected.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnMgr != null) {
				NetworkInfo mActiveNetwork = mConnMgr.getActiveNetworkInfo();
				if (mActiveNetwork != null && mActiveNetwork.isConnected() && mIsConnected == false) {
					mIsConnected = true;
					// start XMPP if needed
					try {
						Class.forName("com.misatix.android.lovenotes.XMPPPhonenumber");
					} catch(Throwable t) {
						// nothing to do here
					} finally {
						try {
							// Same start rule as in onHandleWork: a stored phone number with no
							// connection, or phone numbers last sent too long ago.
							if ((!XMPPPhonenumber.ReadPhonenumber().isEmpty() &&
									 !App.XMPPGlobals.xmppIsConnected()) ||
										XMPPTransfer.phonenumbersSentTimestampIsOld()) {
						        Log.d("NotificationService", "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
								XMPPTransfer.writeToLogFile("NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
								XMPPTransfer.SyncContactsAndStartXmpp(false);
							}
						} catch (Throwable t) {}
					}
				} else {
					mIsConnected = false;
				}
			}
		}

	};
	
}
