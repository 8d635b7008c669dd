/*
 * Runs as a started, unbound service: each start command first tries to restart the XMPP
 * connection, then loads the love note whose id arrives in the intent's EXTRA_ID extra. A received
 * note with its selfie check set launches SelfieCheckActivity. Any other note goes to
 * showNotification, which builds the notification and makes the service foreground with it. An
 * ACTION_STOP_FOREGROUND intent drops that foreground state, and every start returns
 * START_NOT_STICKY, so the system does not recreate the service after killing it.
 */
package com.misatix.android.lovenotes;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationServiceNew extends Service {
@Override
public void onCreate() {
	super.onCreate();
	Log.d("NotificationServiceNew", "onCreate()");
	}

@Override
public void onDestroy() {
	super.onDestroy();
	Log.d("NotificationServiceNew", "onDestroy()");
	}

@Override
public IBinder onBind(Intent intent) {
	// Binding is refused by returning null, so the service can only be driven through start
	// commands.
	return null;
	}

@Override
public int onStartCommand(Intent incomingIntent, int flags, int startId) {
	// A null intent gives a null action; the ACTION_STOP_FOREGROUND test below still works because
	// the constant, not the action, receives the equals call.
	String action = (incomingIntent == null) ? null : incomingIntent.getAction();
	Log.d("NotificationServiceNew", String.format("onStartCommand() - intent: %s", action));
	
	// Loads XMPPPhonenumber by name before it is used below; any error, including one from its
	// static initialisation, is swallowed.
	try {
		Class.forName("com.misatix.android.lovenotes.XMPPPhonenumber");
	} catch (Throwable e) {
	}
	// Any error while reconnecting is swallowed, so the note handling below always runs.
	try {
		// Try to re-connect XMPP regardless of which Activity is active:
		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		// Because && binds tighter than ||, a sync starts when a number is stored and XMPP is
		// disconnected, or whenever the sent-numbers timestamp is old on its own.
		if (!phonenumber.isEmpty() && !App.XMPPGlobals.xmppIsConnected() || XMPPTransfer.phonenumbersSentTimestampIsOld()) {
			Log.d("NotificationServiceNew", "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
			XMPPTransfer.writeToLogFile("NotificationServiceNew: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");  
			XMPPTransfer.SyncContactsAndStartXmpp(false);
			}
		} catch (Throwable e) {
		}

	// The stop request removes the foreground notification (true) and returns before any note is
	// read.
	if ("com.misatix.android.lovenotes.ACTION_STOP_FOREGROUND".equals(action)) {
		stopForeground(true);
		return START_NOT_STICKY;
	} 
	Intent intent = incomingIntent;
	// A missing EXTRA_ID falls back to -1; if the fetch then yields no note, the command ends just
	// below.
	long index = intent.getLongExtra("EXTRA_ID", -1);
	DataAdapter dataAdapter = new DataAdapter();
	// The database is open only around the single fetch and is closed before any UI work starts.
	dataAdapter.open(true);
	DataAdapter.LoveNoteInfo loveNoteInfo = dataAdapter.fetchLoveNote(index);
	dataAdapter.close();
	if (loveNoteInfo == null) return START_NOT_STICKY; 
	
	if (loveNoteInfo != null && loveNoteInfo.getReceiveTime() != 0 && loveNoteInfo.hasSelfieCheckSet()) {
		// On API 23 and later the camera permission is checked at run time; without it neither the
		// selfie screen nor a notification is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				return START_NOT_STICKY;
			}
		intent = new Intent(App.getContext(), SelfieCheckActivity.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getContext().startActivity(intent);
	} else {
		String text = App.getContext().getResources().getString(R.string.newMessage);
		String msg = loveNoteInfo.getText();
		// Example: note text "hi" gives the newMessage string plus ": hi"; empty text leaves just
		// the string.
		if (msg.length() > 0) text += ": " + msg;
		// The note id is offset by 13372344 to form the notification id, e.g. id 5 becomes
		// 13372349, which showNotification maps back to 5. The first 32 characters of the message
		// group go in as chatWith.
		showNotification(loveNoteInfo.getMsgGroup().substring(0, 32), text, (int) loveNoteInfo.getId() + 13372344);
		}
	
	return START_NOT_STICKY;
	}

public void showNotification(String chatWith, String text, int notificationId) {
	Intent intent = new Intent(App.getContext(), NewFeatureActivity.class);
	// Example: id 13372349 puts EXTRA_ID 5 and the chatWith value into the intent; a smaller id
	// sends neither extra.
	if (notificationId >= 13372344) { // ids from 13372344 on carry a love note id
		intent.putExtra("EXTRA_CHAT_WITH", chatWith);
		intent.putExtra("EXTRA_ID", notificationId - 13372344);
		}
	// The three flags are separate bits, so adding them gives the same value as or-ing them.
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
	// The notification id doubles as the request code, so each note gets its own PendingIntent,
	// and FLAG_CANCEL_CURRENT replaces an older one with the same code, together with its extras.
	PendingIntent pIntent = PendingIntent.getActivity(App.getContext(), notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	Notification notification = null;
	Bitmap icon = null;
	// A decode failure leaves icon null, and the large icon is then skipped in both builder
	// branches.
	try {
		icon = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.love_icon);
	} catch (Throwable e) {
	}
	
	DataAdapter dataAdapter = new DataAdapter();
	dataAdapter.open(true);
	// The number of notes whose sendState is 6 is counted afresh on every call and shown as the
	// notification's number.
	Cursor cursor = dataAdapter.fetchAllLoveNotesWhere("sendState = 6");
	int numUnread = cursor.getCount();
	cursor.close();
	dataAdapter.close();
	
	NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	
	// API 26 and later need a channel; creating one with an existing id again does not add a
	// duplicate.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		CharSequence name = App.getContext().getResources().getString(R.string.app_name);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel notificationChannel = new NotificationChannel("Notes channel", name, importance);
		notificationManager.createNotificationChannel(notificationChannel);
		Notification.Builder builder = new Notification.Builder(App.getContext(), notificationChannel.getId());
		builder.setContentIntent(pIntent)
		.setSmallIcon(R.drawable.love_icon)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setNumber(numUnread)
		.setContentTitle(App.getContext().getResources().getString(R.string.app_name))
		.setContentText(text);
		if (icon != null) builder.setLargeIcon(icon);
		notification = builder.build();
	} else {
		// Before API 26 the compat builder is used, with no channel.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext());
		builder.setContentIntent(pIntent);
		builder.setSmallIcon(R.drawable.love_icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setNumber(numUnread);
		builder.setContentTitle(App.getContext().getResources().getString(R.string.app_name));
		builder.setContentText(text);
		if (icon != null) builder.setLargeIcon(icon);
		notification = builder.build();
	}
	
	try {
		// The same id is used for startForeground, so the notification shown is the one the
		// PendingIntent request code matches; any failure is only logged.
		startForeground(notificationId, notification);
	} catch (Exception e) {
		Log.d("NotificationServiceNew", "showNotification(): " + e);
	}
	
}
}
