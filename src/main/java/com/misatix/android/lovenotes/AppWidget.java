/*
 * Home-screen widget provider that handles two custom broadcast actions itself and passes all
 * others to AppWidgetProvider. ACTION_CLICK opens NoteManagerActivity, in edit mode for the
 * clicked note's EXTRA_ID when the broadcast has extras. ACTION_DOGEAR is forwarded to
 * UpdateService only below API 26. Each update request is handed to UpdateService with the widget
 * ids, which redraws the views.
 */
package com.misatix.android.lovenotes;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class AppWidget extends AppWidgetProvider 
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("AppWidget", String.format("onReceive() - intent: %s", action));
		
		if (action.equals("ACTION_CLICK")) {
			Intent i2 = new Intent(context, NoteManagerActivity.class);
			Bundle mExtras = intent.getExtras();
			if (mExtras != null) {
				i2.setAction("ACTION_EDITNOTE");
				// If extras exist but lack EXTRA_ID, -1 is passed on as the id.
				i2.putExtra("EXTRA_ID", mExtras.getLong("EXTRA_ID", -1));
			}		
			// NEW_TASK is required to start an activity from a receiver's context;
			// REORDER_TO_FRONT brings an existing NoteManagerActivity forward instead of stacking
			// a copy.
			i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			context.startActivity(i2);
		} else if (action.equals("ACTION_DOGEAR")) {
			Intent i2 = new Intent("ACTION_DOGEAR", null, context, UpdateService.class);
			// From API 26 on, this branch starts nothing, so the dog-ear action has no effect
			// there.
			if (Build.VERSION.SDK_INT < 26) 
			{ 
				context.startService(i2);
			}
		} else {
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		Log.d("AppWidget", "onUpdate(): #=" + appWidgetIds.length);
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			for (int id : appWidgetIds) {
				Log.d("AppWidget", "onUpdate(): id=" + id);
			}
		}
		
		// Let the update service refresh the views and bitmaps
		Intent i = new Intent("ACTION_UPDATE", null, context, UpdateService.class);
		// The full id array is passed so a single service call can refresh every instance of this
		// widget.
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		try {
			// Failures to start the service are caught and logged, so an update broadcast never
			// crashes the receiver.
			context.startService(i); 
		} catch (Exception e) {
			Log.e("AppWidget", "" + e);
		}
	}
}
