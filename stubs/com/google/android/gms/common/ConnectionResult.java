/*
 * Stand-in for Google Play services' client and credentials API (Google Play services is a host
 * program these machines lack). The phone-number hint picker offers no number: its intent comes back
 * cancelled, so the caller goes on to its own number dialog.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
