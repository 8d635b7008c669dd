/*
 * Runs a color wheel on a SurfaceView so the user can pick a hue and saturation for a note's
 * sheet. Touches map the distance from the wheel center to a saturation ring and the angle to a
 * hue stripe, and redraw the sample square in the top-left corner. Lifting the finger on the wheel
 * or the sample returns the choice as the activity result. For a stored note, CommitChangesTask
 * then saves the values, rerenders the sheet PNG and pings UpdateService before finishing. The
 * button and the up action switch between 5-degree solid and 15-degree tinted stripes by editing
 * this activity's intent and rebuilding the activity.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;

public class ChooseSheetColorActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback {

	/**
	 * Surface size in pixels, 0 until surfaceCreated or surfaceChanged records it; onTouch
	 * measures the wheel from it.
	 */
	private int										width = 0;
	private int										height = 0;
	private SurfaceHolder holder;
	/**
	 * Id of the note to recolor; a negative value means there is no stored note, so a pick only
	 * returns the result without saving.
	 */
	private long idFromIntent = -1;
	/**
	 * Chosen hue in degrees and saturation on a 0 to 255 scale; they feed the sample square, the
	 * result intent and the saved note.
	 */
	private int h = 0;
	private int s = 224;
	private Context context;
	boolean solidColors = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChooseSheetColor", "onCreate()");
		setContentView(R.layout.choose_color);
		SurfaceView colorView = (SurfaceView) findViewById(R.id.colorView);
		colorView.setOnTouchListener(this);
		holder = colorView.getHolder();
		holder.addCallback(this);
		solidColors = getIntent().getBooleanExtra("EXTRA_SOLID_COLORS", false);
		
		Button colorButton = (Button) findViewById(R.id.solidColorsButton);
		// Solid mode shows the up arrow (API 11 and up) so onOptionsItemSelected can return to
		// tinted mode; the button label always names the other mode.
		if(solidColors) {
			if ( Build.VERSION.SDK_INT >= 11 ) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			colorButton.setVisibility(View.VISIBLE);
			colorButton.setText(R.string.tinted_colors);
		} else {
			colorButton.setVisibility(View.VISIBLE);
			colorButton.setText(R.string.solid_colors);
		}
		context = this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ChooseSheetColor", "onResume()");
		Bundle extras = getIntent().getExtras();
		// Reread on every resume; getExtras() returns null when the intent has no extras, so the
		// caller must pass them.
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		h = extras.getInt("EXTRA_HUE", 0);
	}
	
	@SuppressLint("NewApi")
	public void onSolidColorsButtonClick(View v) {
		Log.d("ChooseSheetColor", "onSolidColorsButtonClick()");
		// Toggles the mode by editing this activity's own intent, so the rebuilt activity reads
		// the new value in onCreate.
		if(solidColors) {
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
		} else {
			getIntent().putExtra("EXTRA_SOLID_COLORS", true);
		}
		if ( Build.VERSION.SDK_INT >= 11 ) {
			recreate();
		} else {
			// Without recreate(), this relies on the orientation switch to landscape, portrait and
			// back to sensor rebuilding the activity.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reported as a click on lift; handling continues below, so the same lift also confirms
		// the pick.
		if( event.getAction() == MotionEvent.ACTION_UP ) v.performClick();
		float x = event.getX();
		float y = event.getY();
		int size = Math.min(height, width);
		int centerX = width / 2;
		int centerY = height / 2;
		float dX = x - centerX;
		float dY = y - centerY;
		// if inside innermost circle, do nothing
		int distance = (int) Math.sqrt(dX * dX + dY * dY);
		// The wheel has radius size/2 around the surface center and a black hole of radius size/8,
		// matching the shapes draw() paints.
		int innerRadius = size / 8;
		if ( distance < innerRadius ) {
			return true;
		}
		int outerRadius = size / 2;
		
		// if inside rainbow area, change saturation as well as hue, and then redraw
		if ( distance < outerRadius ) {
			// The band between the radii is size*3/8 wide and split into five rings; for size 800
			// a touch 250 px out gives 5*150/300 = 2, so s = 90 + 30*2 = 150, running from 210 at
			// the inner ring to 90 at the outer.
			int s = 90 + 30 * (4 - (5 * (distance - innerRadius)) / (size * 3 / 8));
			int h;
			// With y pointing down, atan2 measures clockwise from 3 o'clock, as drawArc does; a
			// touch straight above the center gives -90 + 362.5 = 272.5, truncated to 272 and
			// floored to 270 in solid mode, and -90 + 367.5 = 277.5, floored to 270 in tinted
			// mode.
			if(solidColors) {
				// on solid colors, each stripe is 5 degrees; add half a stripe before rounding down
				h = (int) (Math.atan2(dY, dX) * 180.0 / Math.PI + 362.5) % 360 / 5 * 5;
			} else {
				// on tinted colors, each stripe is 15 degrees instead
				h = (int) (Math.atan2(dY, dX) * 180.0 / Math.PI + 367.5) % 360 / 15 * 15;
			}
			// Repaints only when the pick changes, so moves within one stripe cost nothing;
			// lockCanvas returns null when the surface is not ready.
			if ( h != this.h || s != this.s ) {
				this.h = h; this.s = s;
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					draw(canvas, true);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		// outside the rainbow area, only the color sample in the top-left corner counts
		if ( distance > outerRadius ) {
			// Same corner size as the sample square in draw(), so lifting on the square confirms
			// the current color.
			float corner = size / 6;
			if ( !(x < corner) || !(y < corner) ) return true;
		}
		// Here h and s are the fields, because the locals above are scoped to their block and were
		// already copied in.
		if ( event.getAction() == MotionEvent.ACTION_UP ) {
			Intent i = new Intent(this, ChooseSheetColorActivity.class);
			i.putExtra("EXTRA_ID", idFromIntent);
			i.putExtra("EXTRA_SOLID_COLORS", solidColors);
			i.putExtra("EXTRA_TARGET_SATURATION", s);
			// The hue travels back as the result code itself, with the saturation and mode as
			// extras.
			setResult(h, i);
			// With a stored note, the task saves it and finishes the activity in onPostExecute.
			if( idFromIntent >= 0 ) {
				App.startAsyncTask(new CommitChangesTask()); // return when done
			} else {
				finish(); // return immediately, as no change is needed.
			}
		}
		return true;
	}

	/**
	 * Integer HSV to packed ARGB, where saturation and value run 0 to 255, hue/60 picks the
	 * sextant and p is the lowest channel. For hue 90, saturation 150 and value 255: fraction 30,
	 * p 105, and case 1 gives r = 255 - 150*30/60 = 180, g 255, b 105. Hues of 360 and up, or
	 * below 0, fall to the default sextant, so callers reduce them modulo 360.
	 */
	public static int getColorFromHSV(int hue, int saturation, int value, int alpha) {
		int r;  int g;  int b;
		int fraction = hue % 60;
		int p = (255 - saturation) * value / 255;
		switch (hue / 60) {
			default:
				r = value;	  g = p + (value - p) * fraction / 60;		b = p;
				break;
			case 1:
				r = value - (value - p) * fraction / 60;		g = value;	  b = p;
				break;
			case 2:
				r = p;		g = value;	  b = p + (value - p) * fraction / 60;
				break;
			case 3:
				r = p;		g = value - (value - p) * fraction / 60;		  b = value;
				break;
			case 4:
				r = p + (value - p) * fraction / 60;		g = p;		  b = value;
				break;
			case 5:
				r = value;	  g = p;		b = value - (value - p) * fraction / 60;
				break;
		}
		return (alpha << 24) | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * With fullSwitch false, only the sample square is repainted over the old frame; true clears
	 * to black and redraws the whole wheel.
	 */
	public void draw(Canvas canvas, boolean fullSwitch) {
		Log.d("ChooseSheetColor", "onTouch(" + fullSwitch + ")");
		
		if(fullSwitch) canvas.drawColor(0xff000000);
		
		int size = Math.min(canvas.getHeight(), canvas.getWidth());
		
		// Left, top and side of the largest square centered on the canvas; the wheel is inscribed
		// in it.
		int outerCircle[] = {
			(canvas.getWidth() - size) >> 1,
			(canvas.getHeight() - size) >> 1,
			size
		};
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		// get current color from H and S settings
		int currentColor = getColorFromHSV( h % 360, s, 255, 255);
		paint.setColor(currentColor);
		// small rectangle showing the color being chosen
		int c = size / 6;
		canvas.drawRect(1, 1, c, c, paint);
		if( fullSwitch ) {
			RectF arcArea;
			int backoff;
			// Five filled pies are drawn from the outside in, each inset a further size*3/40, so
			// each smaller pie covers the center of the last and leaves a band 3/40 of size wide;
			// the outer band has saturation 90 and the inner 210, matching onTouch.
			for ( int i = 0 ; i < 5 ; i++ ) {
				backoff = size * i * 3 / 40;
				arcArea = new RectF(outerCircle[0] + backoff, outerCircle[1] + backoff, outerCircle[0] + size - backoff, outerCircle[1] + size - backoff);
				if(solidColors) {
					for ( int j = 0 ; j < 72 ; j++ ) { // draw 72 arcs, one for each 5 degrees
						currentColor = getColorFromHSV( j * 5, i * 30 + 90, 255, 255);
						paint.setColor(currentColor);
						canvas.drawArc(arcArea, j * 5, 5, true, paint);
					}
				} else {
					for ( int j = 0 ; j < 24 ; j++ ) { // draw 24 arcs, one for each 15 degrees
						// get color from H and S settings
						currentColor = getColorFromHSV( j * 15, i * 30 + 90, 255, 255);
						paint.setColor(currentColor);
						canvas.drawArc(arcArea, j * 15, 15, true, paint);
					}
				}
			}
			// black circle last, and in the middle
			paint.setColor(0xff000000);
			// ribbonWidth>>3 is size*3/8 and the circle is size/4 across, so it is centered with
			// radius size/8; for size 800 its box runs from 300 to 500.
			int ribbonWidth = size * 3;
			arcArea = new RectF(outerCircle[0] + (ribbonWidth >> 3), outerCircle[1] + (ribbonWidth >> 3), outerCircle[0] + (ribbonWidth >> 3) + (size >> 2), outerCircle[1] + (ribbonWidth >> 3) + (size >> 2));
			canvas.drawArc( arcArea, 0, 360, true, paint);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("ChooseSheetColor", "surfaceChanged()");
		// Redraws only on an actual size change, since surfaceCreated already painted the first
		// frame.
		if ( this.width != width || this.height != height ) {
			this.width = width;
			this.height = height;
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				draw(canvas, true);
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("ChooseSheetColor", "surfaceCreated()");
		// first-notification of surface size
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			width = canvas.getWidth();
			height = canvas.getHeight();

			Button colorButton = (Button) findViewById(R.id.solidColorsButton);
			int size = Math.min(height, width);
			// Makes the mode button at least as tall as the sample square.
			if (colorButton.getHeight() < size / 6) {
				colorButton.setMinimumHeight(size / 6);
			}
			
			draw(canvas, true);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("ChooseSheetColor", "surfaceDestroyed()");
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up leaves solid mode the same way the toggle button does, by rebuilding the
				// activity in tinted mode.
				solidColors = false;
				getIntent().removeExtra("EXTRA_SOLID_COLORS");
				if ( Build.VERSION.SDK_INT >= 11 ) {
					recreate();
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the pick to the note and rerenders its sheet image off the main thread under a modal
	 * progress dialog; the activity finishes when it ends, whatever the outcome.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

		private ProgressDialog progressDialog;

		public CommitChangesTask() {}

		@Override
		protected void onPreExecute() {
			Log.d("ChooseSheetColor$Commit", "onPreExecute()");
			progressDialog = ProgressDialog.show(ChooseSheetColorActivity.this, null, ChooseSheetColorActivity.this.getResources().getString(R.string.saving), true);
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			Log.d("ChooseSheetColor$Commit", "doInBackground()");
			DataAdapter dataAdapter = new DataAdapter();

			dataAdapter.open(false);
			DataAdapter.LoveNoteInfo loveNote = dataAdapter.fetchLoveNote(idFromIntent);
			if( loveNote == null ) {
				Log.d("ChooseSheetColor$Commit", "doInBackground(): no Info with id " + idFromIntent);
				dataAdapter.close();
				return false;
			}
			// The creation time is reset to now along with the color settings.
			loveNote.setHueValue(h);
			loveNote.setSolidColor(solidColors);
			loveNote.setTargetSaturation(s);
			loveNote.setCreationTime(System.currentTimeMillis());
			boolean result = false;

			// update database
			result = dataAdapter.updateLoveNote(loveNote);
			if( ! result ) {
				Log.d("ChooseSheetColor$Commit", "Unable to update notes database");
				dataAdapter.close();
				return false;
			}
			result = dataAdapter.updateLoveNote(loveNote);
			dataAdapter.close();
			
			// The sheet is rendered from its template, mask and note, then copied into a mutable
			// ARGB_8888 bitmap so the drawing can be painted on it; Throwable is caught because
			// the allocation can fail with OutOfMemoryError.
			int sheetType = loveNote.getSheetType();
			Bitmap sheetImage = TemplateManager.getSheetBitmap(context, sheetType);
			if(sheetImage == null) return false;
			Bitmap sheet = DrawingHelpers.getSheetBitmap(dataAdapter, sheetImage, TemplateManager.getMaskBitmap(context, sheetType), loveNote);
			Bitmap writable;
			try {
				writable = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (Throwable e) {
				return false;
			}
			Canvas canvas = new Canvas(writable);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(sheet, new Matrix(), paint);
			// A failing drawing is only logged, so the sheet is still saved without it.
			if((loveNote).hasDrawing()) {
				try {
					DrawingHelpers.drawPaths(canvas, dataAdapter.getPathsFromDrawingFile(idFromIntent), loveNote.getAgeInDays(), true);
				} catch (Exception e) {
					Log.d("ChooseSheetColor$Commit", "paint drawing on sheet:" + e);
				}
			}
			FileOutputStream out = null;
			try {
				// Written as PNG at quality 100; write errors are logged and the task still
				// reports success.
				out = dataAdapter.openSheetFileOutput(idFromIntent);
				writable.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.d("ChooseSheetColor$Commit", "doInBackground(): " + e);
			} finally {
			    try{if (out != null)out.close();} catch (IOException e) {}
			}
			try {
				// Asks UpdateService to refresh with ACTION_UPDATE; any failure to start it is
				// ignored.
				startService( new Intent("ACTION_UPDATE", null, context, UpdateService.class));
			} catch (Exception e) {
			}

			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			Log.d("ChooseSheetColor$Commit", "onPostExecute()");
			// Errors while dismissing are swallowed so that finish() is always reached.
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
			finish();
		}
	}
}
