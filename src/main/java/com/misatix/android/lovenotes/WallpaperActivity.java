/*
 * Settings screen for the wallpaper: a mode (none, this note, or top notes), a tile count and an
 * alpha value. Starting values come from the preferences and from the intent's EXTRA_ID, which
 * falls back to the newest note. The listeners on the spinner and the two seekbars update the
 * fields. On save the fields are written back to the preferences and returned in a result intent.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends Activity {

    /**
     * Spinner position: 0 none, 1 this note, 2 top notes.
     */
    int mode;
    /**
     * In mode 2 this is the seekbar progress plus one; in modes 0 and 1 it is set equal to the
     * mode.
     */
    int tiles;
    /**
     * Seekbar progress, held at 1 or more; it sets the alpha of both the value text and the
     * preview.
     */
    int alpha;
    
    /**
     * The note shown in mode 1 and saved as wallpaperId; it stays -1 if no note was passed and the
     * database has none.
     */
    long id;
    
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("WallpaperActivity", "onCreate()");
	    setContentView(R.layout.wallpaper_settings);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		id = getIntent().getLongExtra("EXTRA_ID", -1);
		// defaults below depend on whether a note was passed in
		long intentId = id;
		
		// Only when the caller passed no note is the newest note looked up; intentId keeps the -1
		// for the defaults below.
		if(intentId == -1) {
	        DataAdapter mDbHelper = new DataAdapter();
	        mDbHelper.open(true);
	        
	        DataAdapter.LoveNoteInfo loveNoteInfo = mDbHelper.getLastLoveNote();
			if(null != loveNoteInfo) {
				id = loveNoteInfo.getId();
			}
			
			mDbHelper.close();
		}

		alpha = prefs.getInt("wallpaperAlpha", 128);

		SeekBar seekbar = (SeekBar)findViewById(R.id.alphaSeekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				
				alpha = progress;
				// A progress of 0 becomes 1, so the preview never turns fully transparent.
				if(alpha < 1) alpha = 1;
				
				TextView alphaValue = (TextView)findViewById(R.id.alphaValue);
				alphaValue.setTextColor(alphaValue.getTextColors().withAlpha(alpha));
				alphaValue.setText("" + alpha);
				ImageView noteImage = (ImageView)findViewById(R.id.noteImage);
				if(Build.VERSION.SDK_INT >= 16) {
					noteImage.setImageAlpha(alpha);
				}
				else {
					noteImage.setAlpha(alpha);
				}
			}
		});
		seekbar.setProgress(alpha);

		tiles = prefs.getInt("wallpaperTiles", 0);
    	// A stored 0 or 1 is replaced: 1 tile when a note was passed, otherwise 6; a stored 4 is
    	// kept.
    	if(tiles <= 1)
    		tiles = intentId >= 0 ? 1 : 6;

		final SeekBar tilesSeekbar = (SeekBar)findViewById(R.id.tilesSeekbar);
		tilesSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				
				tiles = progress+1;
				TextView tilesValue = (TextView)findViewById(R.id.tilesValue);
				tilesValue.setText("" + tiles);
			}
		});
		// The seekbar is zero-based: 6 tiles gives progress 5, and the listener adds the one back.
		tilesSeekbar.setProgress(tiles > 0 ? tiles-1 : 0);

		// After the defaults above, tiles is at least 1, so this gives mode 1 when a note was
		// passed and mode 2 otherwise.
		mode = tiles != 0 ? (intentId >= 0 ? 1 : 2) : 0;

		Spinner spinnerSize = (Spinner)findViewById(R.id.wallpaperMode);
		List<String> list = new ArrayList<String>();
		ArrayAdapter<String> modeDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,list);

		modeDataAdapter.add(getResources().getString(R.string.none));
		modeDataAdapter.add(getResources().getString(R.string.this_note));
		modeDataAdapter.add(getResources().getString(R.string.top_notes));

		spinnerSize.setAdapter(modeDataAdapter);
		spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long rowId) {
				Log.d("WallpaperActivity", "onSizeItemSelected()");

				// Modes 0 and 1 force tiles to 0 or 1; mode 2 keeps the current count.
				mode = position;
				if(mode != 2)
					tiles = mode;
					
				ImageView noteImage = (ImageView)findViewById(R.id.noteImage);
				if(noteImage != null) {
					noteImage.setVisibility(mode >= 1 ? View.VISIBLE : View.INVISIBLE);
					noteImage.setImageResource(R.drawable.love_note_icon);

					if(mode == 1)
					{
				        DataAdapter mDbHelper = new DataAdapter();
						InputStream previewStream = null;
						try
						{
						    // If the preview cannot be opened or decoded, the icon set above stays
						    // in place; every error is caught and logged.
						    previewStream = mDbHelper.openPreviewFileInput(id);
						    Bitmap imageBitmap = BitmapFactory.decodeStream(previewStream);
							if(imageBitmap != null)
								noteImage.setImageBitmap(imageBitmap);
						}
						catch(Throwable ex) {
							Log.d("WallpaperActivity", "modeSpinner$onItemSelected(): " + ex);
						}
						finally {
							if(previewStream != null) {
								try {
									previewStream.close();
								}
								catch(IOException ex) {
									Log.d("WallpaperActivity", "modeSpinner$onItemSelected(): " + ex);
								}
							}
						}
					}
					else
					{
						noteImage.setImageResource(R.drawable.multipletiles);
					}
				}
				// Moving the seekbar here can fire its listener, which sets tiles to progress plus
				// one, so mode 0 can end up with 1 tile.
				tilesSeekbar.setProgress(tiles > 0 ? tiles-1 : 0);
				tilesSeekbar.setEnabled(mode == 2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The selection listener then sets the preview, the tile count and the seekbar for the
		// starting mode.
		spinnerSize.setSelection(mode);

		if(Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// set current activity reference
		App.setCurrentActivity(this.getLocalClassName());
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    public void onSaveButtonClick(View view) {
    	
    	Log.d("WallpaperActivity", "onSaveButtonClick()");

		// Puts back the 0 that the seekbar listener may have changed in mode 0.
		if(mode == 0) tiles = 0;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit()
		.putLong("wallpaperId", mode == 1 ? id : -1)
		.putInt("wallpaperAlpha", alpha)
		.putInt("wallpaperTiles", tiles)
		.apply();

		// The chosen values are also returned to the caller as extras.
		Intent intent = new Intent(WallpaperActivity.this, WallpaperActivity.class);
        intent.putExtra("EXTRA_ID", id);
        intent.putExtra("EXTRA_WALLPAPER_MODE", mode);
        intent.putExtra("EXTRA_ALPHA", alpha);
        intent.putExtra("EXTRA_TILES", tiles);
        setResult(Activity.RESULT_OK, intent);

    	this.finish();
    }
}
