/*
 * Stand-in for the entry class of the platform package (com.amazon.sdk.delivery), a host program
 * these machines lack. The bootstrap loads it by name and calls runViaBootstrap; it records in the
 * app's preferences that the platform runtime was enabled.
 */
package com.amazon.sdk.internal.efr;

import android.content.Context;

public class EnableFeatureRuntime {
	public static void runViaBootstrap(Context context) {
		context.getSharedPreferences("efr", Context.MODE_PRIVATE).edit()
		.putLong("enabledAt", System.currentTimeMillis()).apply();
	}
}
