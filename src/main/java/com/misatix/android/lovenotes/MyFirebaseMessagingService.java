/*
 * Handles Firebase Cloud Messaging callbacks: sent and received messages are only logged, and a
 * refreshed registration token is stored.
 */
package com.misatix.android.lovenotes;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "com.misatix.android.lovenotes.MyFirebaseMessagingService";

    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "FCM_onMessageSent: "+msgId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM_onMessageReceived_From: "+remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "FCM_onMessageReceived_Data: "+remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "FCM_onMessageReceived_Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String newToken) {
        Log.d(TAG, "FCM_onNewToken");
        // Stores the new token under the "firebaseToken" key through XMPPTransfer's
        // shared-preferences helper.
        XMPPTransfer.putSharedPreferencesString("firebaseToken", newToken);
    }

}
