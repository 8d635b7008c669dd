/*
 * Stand-in for Google Play services' analytics client (Google Play services is a host program these
 * machines lack): the calls the app makes, with hits going nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
