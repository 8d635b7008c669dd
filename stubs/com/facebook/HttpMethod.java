/*
 * Stand-in for the Facebook SDK (a sign-in service these machines cannot reach): login grants a
 * local access token through the registered callback, and the friends graph request answers from
 * friends.json beside this file.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
