/*
 * Stand-in for the Facebook SDK (a sign-in service these machines cannot reach): login grants a
 * local access token through the registered callback, and the friends graph request answers from
 * friends.json beside this file.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** Answers on the main thread; without a token, or for another path, with an empty object. */
	public void executeAsync() {
		final JSONObject answer = new JSONObject();
		try {
			if (accessToken != null && "/me/friends".equals(graphPath)) {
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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(new GraphResponse(answer));
			}
		});
	}
}
