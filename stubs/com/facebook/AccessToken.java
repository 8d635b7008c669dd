/*
 * Stand-in for the Facebook SDK (a sign-in service these machines cannot reach): login grants a
 * local access token through the registered callback, and the friends graph request answers from
 * friends.json beside this file.
 */
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken currentAccessToken;

	private final Set<String> permissions;

	public AccessToken(Set<String> permissions) {
		this.permissions = new HashSet<String>(permissions);
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		currentAccessToken = token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
