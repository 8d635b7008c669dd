/*
 * Stand-in for the Firebase Cloud Messaging client (its push host, Google Play services, is a host
 * program these machines lack): a plain Service that the host can start, whose callbacks the push
 * host would call.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageSent(String msgId) {
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}
}
