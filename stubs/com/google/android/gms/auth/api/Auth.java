/*
 * Stand-in for Google Play services' client and credentials API (Google Play services is a host
 * program these machines lack). The phone-number hint picker offers no number: its intent comes back
 * cancelled, so the caller goes on to its own number dialog.
 */
package com.google.android.gms.auth.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
	public static final Object CREDENTIALS_API = new Object();

	public static final CredentialsApi CredentialsApi = new CredentialsApi();

	public static class CredentialsApi {
		/** A pending result of the calling activity that returns cancelled: no number is offered. */
		public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
			return ((Activity) client.getContext()).createPendingResult(24603, new Intent(),
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		}
	}
}
