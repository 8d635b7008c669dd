/*
 * Stand-in for the Facebook SDK (a sign-in service these machines cannot reach): login grants a
 * local access token through the registered callback, and the friends graph request answers from
 * friends.json beside this file.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject jsonObject;

	GraphResponse(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
