/*
 * Shows error text to the user as a short toast, either through an instance bound to a Context or
 * through a static shortcut that builds a new instance for each call.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.content.Context;
import android.widget.Toast;

public class AlertManager {
	private final Context mContext;

	public static AlertManager newInstance(final Context context) {
		return new AlertManager(context);
	}

	public static void handleError(final Context context, final String error) {
		AlertManager.newInstance(context).handleError(error);
	}

	AlertManager(final Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Shows the error message in a short toast.
	 * 
	 */
	public void handleError(final String error) {
		Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
	}

}
