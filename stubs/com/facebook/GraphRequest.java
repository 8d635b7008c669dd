/*
 * Stand-in for the Facebook SDK (a sign-in service these machines cannot reach): login grants a
 * local access token through the registered callback, the friends graph request answers from
 * friends.json beside this file, and a post is kept in the log under the tag "GraphRequest".
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private static int posts;

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Answers on the main thread; without a token, or for another path, with an empty object. */
	public void executeAsync() {
		final GraphResponse response = executeAndWait();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	/**
	 * Answers at once. A POST with the publish permission is logged with its parameters and gets
	 * a new id; without that permission it fails (no object), as the graph does.
	 */
	public GraphResponse executeAndWait() {
		JSONObject answer = new JSONObject();
		try {
			if (httpMethod == HttpMethod.POST) {
				if (accessToken == null || !accessToken.getPermissions().contains("publish_actions"))
					return new GraphResponse(null);
				StringBuilder post = new StringBuilder("POST " + graphPath);
				for (String key : parameters.keySet()) {
					Object value = parameters.get(key);
					post.append(' ').append(key).append('=').append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
				}
				Log.i("GraphRequest", post.toString());
				answer.put("id", String.valueOf(++posts));
			} else if (accessToken != null && "/me/friends".equals(graphPath)) {
				InputStream in = GraphRequest.class.getResourceAsStream("friends.json");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				in.close();
				answer.put("data", new JSONObject(out.toString("UTF-8")).getJSONArray("data"));
			}
		} catch (Exception e) {
			throw new FacebookException(String.valueOf(e));
		}
		return new GraphResponse(answer);
	}
}
