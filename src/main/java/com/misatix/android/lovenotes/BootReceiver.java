/*
 * Receives broadcasts and decides whether to start NotificationService. It reads an optional note
 * id, alarm type and alarm sound from the intent's data URI. It adds delayed notes that are due to
 * App.XMPPGlobals.mXMPPDelayedNotesToSend, and in most cases scans all stored love notes for due
 * alarms, bug-me notes and due delayed sends. If any reason to run is found, it starts the service
 * with the parsed values as extras, but only on API levels below 24.
 */
package com.misatix.android.lovenotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(final Context context, Intent intent) {
		Log.d("BootReceiver", "onReceive()");
		// True for the WAKEUP_NOTE action; such intents later start the service with ACTION_ALERT.
		boolean fromSelf = intent != null && intent.getAction().equals("com.misatix.android.lovenotes.WAKEUP_NOTE");
		
		Uri uri = intent.getData();
     	String uriParts[];
     	long loveNoteId = -1;
     	int alarmType = 0;
     	String alarmSound = null;
     	try {
     		// Drops the first six characters of the data string and splits the rest on commas. For
     		// example, a remainder of "42,2,tone" gives id 42, alarm type 2 and sound "tone". A
     		// missing URI or a non-numeric field is logged and leaves the defaults of -1, 0 and
     		// null. Fields parsed before the failure keep their values.
     		uriParts = uri.toString().substring(6).split(",");
     		loveNoteId = Integer.parseInt(uriParts[0]);
     		
     		if ( uriParts.length > 1 ) {
     			alarmType = Integer.parseInt(uriParts[1]);

     			if ( uriParts.length > 2 ) {
     				alarmSound = uriParts[2];
     			} 
     		}
     	} catch ( Exception ex ) {
     		Log.d("BootReceiver", ": " + ex);
     	}
     	
     	// A SEND_DELAYED broadcast queues its own note at once, and never adds the same id twice.
     	boolean fromSelfSendDelayed = intent != null && intent.getAction().equals("com.misatix.android.lovenotes.SEND_DELAYED") && loveNoteId > 0;
     	if ( fromSelfSendDelayed ) {
         	if ( !App.XMPPGlobals.mXMPPDelayedNotesToSend.contains(loveNoteId) ) {
         		App.XMPPGlobals.mXMPPDelayedNotesToSend.add(loveNoteId);
         	}
     	}
     	
		DataAdapter ldbh = new DataAdapter();
		boolean bugMeNotes = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// Because && binds tighter than ||, the scan is skipped only for a SEND_DELAYED broadcast
		// with a valid id while enableBugMe is on.
		if ( !pref.getBoolean("enableBugMe", false) && !fromSelf || !fromSelfSendDelayed ) {
			ldbh.open(true);
			Cursor cursor = ldbh.fetchAllLoveNotes();
			cursor.moveToFirst();

			long now = System.currentTimeMillis();
			while ( cursor.isAfterLast() == false ) {
				DataAdapter.LoveNoteInfo lnInfo = DataAdapter.createLoveNoteInfoFromCursor(cursor);
	
				if ( lnInfo != null ) {
					// Read as (alarm set and already due) or bug-me mode 1; either one later
					// counts as a reason to start the service.
					if ( lnInfo.getAlarmType() > 0 && lnInfo.getAlarmTime() <= now || lnInfo.getBugMeMode() == 1 ) {
						bugMeNotes = true;
					}
					if ( lnInfo.getSendState() == 7 && lnInfo.getSentTime() <= now ) { //queue delayed notes that are due
						if ( !App.XMPPGlobals.mXMPPDelayedNotesToSend.contains(lnInfo.getId()) ) {
							App.XMPPGlobals.mXMPPDelayedNotesToSend.add(lnInfo.getId());
						}
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			ldbh.close();
		}

		String sOntopList = pref.getString("showLoveNotesOntop", "");
		boolean enteredPhonenumber = !XMPPTransfer.getSharedPreferencesString("MyXmppJid1").equals("");
		
		if ( enteredPhonenumber ) {
			XMPPTransfer.writeToLogFile("BootReceiver onReceive(): found myjid -> start NotificationService\n");
		}

		// Any one of these starts the service: a wakeup broadcast, a non-empty on-top list, bug-me
		// enabled, a due alarm or bug-me note, or a stored own JID.
		if ( fromSelf || sOntopList.length() > 0 || pref.getBoolean("enableBugMe", false) || bugMeNotes || enteredPhonenumber ) {
			Log.d("BootReceiver", "we have some reason to start NotificationService");
			if ( Build.VERSION.SDK_INT < 24 ) {
				Intent NoteIntent;
				if ( fromSelf ) {
					NoteIntent = new Intent("com.misatix.android.lovenotes.ACTION_ALERT", null, context, NotificationService.class);
				} else {
					NoteIntent = new Intent(context, NotificationService.class);
				}
				// Extras are added only when the URI parsed. The sound is sent only together with
				// a non-zero alarm type.
				if ( loveNoteId != -1 ) {
					NoteIntent.putExtra("EXTRA_ID", loveNoteId);
				}
				if ( alarmType != 0 ) {
					NoteIntent.putExtra("EXTRA_ALARM_TYPE", alarmType);
					if ( alarmSound != null ) {
						NoteIntent.putExtra("EXTRA_ALARM_SOUND", alarmSound);
					}
				}
				context.startService(NoteIntent);
			}
		}
	}

}
