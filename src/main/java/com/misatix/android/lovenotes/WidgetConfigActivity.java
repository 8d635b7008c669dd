/*
 * Lets the user choose which love note a home-screen widget shows. onCreate reads the widget id
 * from the launching intent, collects every note id in sorted order and fills a grid with their
 * previews. Building WidgetContentAdapter also stores those ids in noteIds, which
 * updateRevolveImage reads. While the activity is resumed, updateRevolveImage reposts itself every
 * two seconds through a static Handler to cycle a preview image through the notes, and onPause
 * removes that callback. A tap saves the chosen id under "widget" plus the widget id, refreshes
 * both widget providers and returns RESULT_OK.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

@SuppressWarnings("deprecation")
public class WidgetConfigActivity extends Activity
{
	private int 			widgetId;
	private Long[]			noteIds;
	LayoutInflater 			inflater;
	private static Handler 	myHandler = new Handler();
	int						currentRevolvePos = 0;
	ImageView				revolveImage = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		widgetId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,	AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			finish();
		}
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DataAdapter data = new DataAdapter();
		data.open(true);
		Cursor cursor = data.fetchAllLoveNotesSorted();

		// Each pass reads the row under the cursor and then advances it. An empty table gives a
		// zero-length ids array.
		cursor.moveToFirst();
		Long[]	ids = new Long[cursor.getCount()];
		for (int i = 0; i < cursor.getCount(); i++)
		{
			ids[i] = DataAdapter.createLoveNoteInfoFromCursor(cursor).getId();
			cursor.moveToNext();
		}
		cursor.close();
		data.close();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
		// Set as the default result before any UI exists, so leaving the screen by any path other
		// than onNoteClick reports cancellation to the widget host.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.widget_config);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		if (gridview != null)
		{
			gridview.setAdapter(new WidgetContentAdapter(this, 0, ids));
		}
		
		// currentRevolvePos is still 0 here, so this holds whenever at least one note exists. With
		// no notes revolveImage stays null, and updateRevolveImage then does nothing.
		if (currentRevolvePos < ids.length)
		{
			revolveImage = (ImageView)findViewById(R.id.noteImageRevo);
			File file = data.getFileStreamPath(DataAdapter.getPreviewFileName(ids[currentRevolvePos]));
			revolveImage.setImageURI(Uri.fromFile(file)); 
		}
		
		ImageView stack 	= (ImageView)findViewById(R.id.noteImageStack);
		// The stack option always shows the fixed file LoveNote.png from app file storage,
		// whatever notes exist.
		File 	file 	= data.getFileStreamPath("LoveNote.png");
		stack.setImageURI(Uri.fromFile(file)); 
		
		// onNoteClick reads these tags as the note id, so the stack and revolve choices store -1
		// and 0 rather than a real note id.
		findViewById(R.id.stackLayout).setTag(-1L);
		findViewById(R.id.revoLayout).setTag(0L);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		App.setCurrentActivity(this.getLocalClassName());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("WidgetConfigActivity", "onResume()");
		updateRevolveImage();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("WidgetConfigActivity", "onPause()");
		myHandler.removeCallbacks(revolve);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("WidgetConfigActivity", "onDestroy()");
		revolveImage = null;
	}
	
	public void onNoteClick(View v)
	{
		Log.d("WidgetConfigActivity", "onNoteClick()");
		// The tag is always a boxed Long, set either in getView or in onCreate, and the cast
		// unboxes it.
		long noteId = (long) v.getTag();
		// Tints the tapped tile half-transparent green (alpha 128) as feedback just before the
		// activity closes.
		v.setBackgroundColor(Color.argb(128, 0, 128, 0));
		// The key is "widget" followed by the id; widget 42 gives "widget42". apply() writes
		// asynchronously.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("widget" + widgetId, noteId).apply();
		Log.d("WidgetConfigActivity", "onOK() widgetId " + widgetId + " -> noteId " + noteId);

		AppWidgetManager widgetManager 	= AppWidgetManager.getInstance(this); 
		ComponentName 	componentName 		= new ComponentName(getPackageName(), AppWidget.class.getName()); 
		Intent 			intent1			= new Intent(this, AppWidget.class);
		// Every instance of this provider is asked to update, not only widgetId, so the new choice
		// is drawn at once.
		int[] 			ids1 			= widgetManager.getAppWidgetIds(componentName); 
		intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1); 
		sendBroadcast(intent1); 

		ComponentName 	componentName2 		= new ComponentName(getPackageName(), AppWidget2.class.getName()); 
		Intent 			intent2 			= new Intent(this, AppWidget2.class);
		int[] 			ids2 				= widgetManager.getAppWidgetIds(componentName2); 
		intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 
		intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2); 
		sendBroadcast(intent2); 
		
		Intent resultValue = new Intent(); 
		// The host keeps the new widget only when RESULT_OK carries this same widget id.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId); 
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	class WidgetContentAdapter extends ArrayAdapter<Long>
	{
		public WidgetContentAdapter(Context context, int textViewResourceId, Long[] objects)
		{
			super(context, textViewResourceId, objects);
			// Assigns the activity's noteIds. Constructing this adapter in onCreate is therefore
			// what lets updateRevolveImage index the notes before onResume runs.
			noteIds = objects;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			Log.d("WidgetConfigActivity", "getView()");
			// A recycled row keeps its old content, so the tag and image are set again on every
			// call to avoid showing a previous note.
			if (view == null)
			{
				view = inflater.inflate(R.layout.widget_config_row, parent, false);
			}
			long id = noteIds[position];
			view.setTag(id);
			ImageView 		previewImage 	= (ImageView) view.findViewById(R.id.noteImage);
			DataAdapter data = new DataAdapter();
			data.open(true);
			File file = data.getFileStreamPath(DataAdapter.getPreviewFileName(id));
			data.close();
			previewImage.setImageURI(Uri.fromFile(file)); 
			return view;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   switch (item.getItemId())
	   {
	      case android.R.id.home:
		      // Leaving through the Up button deletes the widget id through a host with id 0 and
		      // then closes, instead of returning a result.
		      AppWidgetHost widgetHost = new AppWidgetHost(this, 0);
		      widgetHost.deleteAppWidgetId(widgetId);
	    	  finish();
	    	  return true;
	   }
	   return super.onOptionsItemSelected(item);
	}
	
    private Runnable revolve = new Runnable()
    {
 	   public void run() 
 	   {
 		   updateRevolveImage();
 	   } 
 	};
 	
 	/**
 	 * Only runs while revolveImage is set, which means at least one note existed and onDestroy has
 	 * not cleared it. If the full-size result file for the current note is missing, the note is
 	 * rendered and saved first. The position then wraps, so with 3 notes the sequence is 0, 1, 2,
 	 * 0. Each call posts revolve again for 2000 ms later, which keeps the loop going until onPause
 	 * removes it.
 	 */
 	final void updateRevolveImage()
 	{
 		if (revolveImage != null)
 		{
 			DataAdapter data = new DataAdapter();
 			File file = data.getFileStreamPath(DataAdapter.getResultFileName(noteIds[currentRevolvePos]));
 			if (!file.exists())
 			{
 				data.open(true);
 				DataAdapter.LoveNoteInfo	loveNote = 	data.fetchLoveNote(noteIds[currentRevolvePos]);
 				if (loveNote != null)
 				{
 					DrawingHelpers.renderAndSaveNoteAndPreview(this, data, loveNote);
 				}
 			}
 			data.close();
			
 			revolveImage.setImageURI(Uri.fromFile(file)); 
    		currentRevolvePos++;
    		if (currentRevolvePos >= noteIds.length)
    		{
    			currentRevolvePos = 0;
    		}
    		myHandler.postDelayed(revolve, 2000);	
 		}
 	}
}
