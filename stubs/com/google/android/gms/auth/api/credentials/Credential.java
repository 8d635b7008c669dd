/*
 * Stand-in for Google Play services' client and credentials API (Google Play services is a host
 * program these machines lack). The phone-number hint picker offers no number: its intent comes back
 * cancelled, so the caller goes on to its own number dialog.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
	public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

	private final String id;

	public Credential(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
	}

	public static final Creator<Credential> CREATOR = new Creator<Credential>() {
		public Credential createFromParcel(Parcel in) {
			return new Credential(in.readString());
		}

		public Credential[] newArray(int size) {
			return new Credential[size];
		}
	};
}
