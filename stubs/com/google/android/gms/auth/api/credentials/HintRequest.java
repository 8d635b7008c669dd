/*
 * Stand-in for Google Play services' client and credentials API (Google Play services is a host
 * program these machines lack). The phone-number hint picker offers no number: its intent comes back
 * cancelled, so the caller goes on to its own number dialog.
 */
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
	public static class Builder {
		public Builder setPhoneNumberIdentifierSupported(boolean supported) {
			return this;
		}

		public HintRequest build() {
			return new HintRequest();
		}
	}
}
