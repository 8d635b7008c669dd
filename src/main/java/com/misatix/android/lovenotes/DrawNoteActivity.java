/*
 * Runs a touch drawing editor for one note, whose id comes from the launching intent's EXTRA_ID.
 * Strokes and preset shapes are kept as a list of DrawingPath line segments in master-sheet
 * coordinates. They are painted on a SurfaceView over a background bitmap built from the note's
 * sheet template, hue, mask and text. operationMode routes touches to freehand drawing, proximity
 * erasing, or a MultiTouchController that moves, scales and rotates the newest path, which is
 * stored as a transformed copy of an untransformed original. Child activities started for a result
 * pick the paint color, sheet, sheet color and wallpaper. Saving runs generateNote on an AsyncTask
 * that updates the note row, drawing file and rendered images, then finishes the activity.
 */
package com.misatix.android.lovenotes;

import static com.misatix.android.lovenotes.DrawingHelpers.drawPaths;
import static com.misatix.android.lovenotes.DrawingHelpers.masterSize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.misatix.android.lovenotes.DataAdapter.LoveNoteInfo;
import com.misatix.android.lovenotes.DrawingHelpers.DrawingPath;
import com.misatix.android.lovenotes.DrawingHelpers.Line;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * The activity is its own touch listener, surface callback and multitouch canvas, so touch
 * handling, surface sizing and gesture updates all read and write the same fields below.
 */
public class DrawNoteActivity extends Activity implements OnTouchListener, SurfaceHolder.Callback, MultiTouchController.MultiTouchObjectCanvas<DrawingPath> {
	/**
	 * Set by every edit; it enables the save button and makes Back trigger an implicit save
	 * instead of leaving.
	 */
	boolean modified = false;
	private boolean alreadyAskedForPaintColor = false;
	/**
	 * Once true, recalcBackground does nothing more and renewBackground stops reading the stored
	 * result file and builds the background from the template instead.
	 */
	private boolean alreadyUndone = false;
	private Context context;
	private long idFromIntent;
	/**
	 * Starts true so the first onResume runs the loading block; onResume is also called again from
	 * touch and surface callbacks, and this flag keeps those calls from reloading.
	 */
	private boolean isPaused = true;
	private SurfaceHolder holder;
	private SurfaceView surfaceView;
	/**
	 * Can be clamped to the photo size in surfaceChanged, which limits the scale computed in
	 * draw().
	 */
	private float surfaceViewWidth;
	private float surfaceViewHeight;
	private int operationMode = 0; // 0 draw, 1 erase, 2 move/rotate/resize
	/**
	 * -1 means unset; onResume resolves it from the last stored path, then from the
	 * defaultLineWidth preference, falling back to 5.
	 */
	private int lineWidth = -1;
	private ProgressDialog progressDialog;
	/**
	 * -1 means unset until read from the note, a preference, a default of 1, or the sheet chooser
	 * result.
	 */
	private int sheetType = -1;
	private int hue = -1;
	private boolean hasSolidColor = false;
	private int targetSaturation = 130;
	private int paintColor = 0xff000000;
	private boolean hasPhoto = false;
	private boolean hasScaledPhoto = false;
	private Bitmap photo = null;
	/**
	 * Raw list of DrawingPath objects in master coordinates; list order is paint order, and undo
	 * removes from the end.
	 */
	private ArrayList paths;
	/**
	 * View pixels per master unit, recomputed in draw(); touch coordinates are divided by it, so
	 * with a scale of 1.5 a touch at x 300 becomes master x 200.
	 */
	private float scale = 1;
	private float ageInDays;
	/**
	 * Static, so the value is shared by every instance; onCreate resets it only when there is no
	 * saved state.
	 */
	private static boolean alreadyAskedForSheet;
	private boolean alwaysOnTop;
	
	/**
	 * The controller calls back into getDraggableObjectAtPoint, getPositionAndScale and
	 * setPositionAndScale on this activity.
	 */
	private MultiTouchController<DrawingPath> multiTouchController = new MultiTouchController<DrawingPath>(this);
	private ImageButton saveButton;
	/**
	 * Untransformed path that move gestures start from; calcRotPath derives currentRotPath from
	 * it.
	 */
	private DrawingPath currentOrigPath;
	/**
	 * Transformed copy that is actually stored as the last element of paths and painted.
	 */
	private DrawingPath currentRotPath;
	/**
	 * Rotation pivot of currentOrigPath in view pixels, that is, the master-coordinate center
	 * multiplied by scale.
	 */
	private float origPathPosX, origPathPosY;
	/**
	 * Offset, scale and angle of the current move gesture; a fresh value is centered on the pivot
	 * with scale 1 and angle 0, which leaves the copy equal to the original.
	 */
	private PositionAndScale rotPathPosAndScale;
	private static Handler myHandler = new Handler();
	/**
	 * Opens the options menu once, shortly after the window is attached, if the
	 * autoOpenTextOptions preference is still true and the activity is in front.
	 */
	private Runnable autoMenu = new Runnable() {
		@Override public void run() {
			if (!isPaused && context != null) {
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
				if (p.getBoolean("autoOpenTextOptions", true)) {
					// Opens only when a supported home screen is detected or the display is
					// narrower than 500 density-independent pixels.
					if (DetectHomeScreen.hasSupportedHome()
							|| getWindowManager().getDefaultDisplay().getWidth() < 500 * getResources().getDisplayMetrics().density) {
						openOptionsMenu();
					}

					// The preference is cleared whether or not the menu opened, so only the first
					// attach ever tries.
					p.edit().putBoolean("autoOpenTextOptions", false).apply();
				}
			}
		}
	};
	/**
	 * Set when a save or commit starts, so repeated clicks or Back presses start no second task
	 * and discard is ignored.
	 */
	private boolean finishing;
	/**
	 * Static timestamp of the last gesture redraw, read by the 33 ms check in setPositionAndScale.
	 */
	static long lastDrawn = 0;
	/**
	 * Advanced by pressing the shape buttons in the order line, heart, arrow, star, square,
	 * circle; any other press resets it to 0 (or to 1 for the line button), and level 6 turns off
	 * the photo-size clamp in surfaceChanged.
	 */
	private static int easterEggLevel = 0;
	/**
	 * Set by generateNote when a step fails and shown in the toast after the commit task ends.
	 */
	private String errorMsg = null;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d("DrawNoteActivity", "onCreate()");
		
		context = this;
		
		// A fresh activity clears the static flag so the sheet chooser can appear again for this
		// note.
		if (savedInstanceState == null) {
			alreadyAskedForSheet = false;
		}
		
		if (savedInstanceState != null) {
			paths = savedInstanceState.getParcelableArrayList("PathArray");
			alreadyAskedForPaintColor = savedInstanceState.getBoolean("AskedColor");
			paintColor = savedInstanceState.getInt("Color");
			hue = savedInstanceState.getInt("Hue");
			hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
			sheetType = savedInstanceState.getInt("Sheet");
			modified = savedInstanceState.getBoolean("Modified");
			lineWidth = savedInstanceState.getInt("LineWidth");
			operationMode = savedInstanceState.getInt("OperrationMode");
			
			// Re-anchors the last restored path as the move target: its center becomes the pivot,
			// and the stored element is replaced by an identity-transformed copy.
			if (paths != null && paths.size() > 0) {
				currentOrigPath = (DrawingPath) paths.get(paths.size()-1);
				calcOrigCenter();
				calcRotPath(true);
				paths.set(paths.size()-1, currentRotPath);
				
				// Restored drawings may have had paths removed or moved, so the background is
				// rebuilt from the template rather than the saved result file.
				recalcBackground();
			}
		}
		
		// Passing null builds the layout and binds the surface without calling the superclass
		// handler, which only runs for real configuration changes.
		onConfigurationChanged(null);
		
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
            Log.d("DrawNoteActivity", "onConfigurationChanged()");
            super.onConfigurationChanged(newConfig);
        }

		idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);

		if (idFromIntent != -1) {
			LoveNoteInfo info = dataAdapter.fetchLoveNote(idFromIntent);
			if (info != null
					&& Build.VERSION.SDK_INT >= 11) {
				long t = info.getReceiveTime();
				long autoDeleteTime = info.getAutoDeleteTime();
				// A note that was received (receive time > 0) and has an auto-delete time gets
				// FLAG_SECURE, which blocks screenshots and non-secure display of the window.
				if (t > 0 && autoDeleteTime > 0) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				} 
			}
		}

		dataAdapter.close();

        setContentView(R.layout.note_edit_draw);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(this);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        
        ImageButton imageButton = (ImageButton) findViewById(R.id.drawEraseMode);
        // Icon mapping: 1 shows the eraser, 0 the pen, and any other value (2) the resize icon.
        imageButton.setImageResource(operationMode == 1 ? R.drawable.eraser : operationMode == 0 ? R.drawable.draw : R.drawable.resize);
        saveButton = (ImageButton) findViewById(R.id.saveButton);
		updateSaveButton();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        Log.d("DrawNoteActivity", "onSaveInstanceState()");
		
		try {
			outState.putParcelableArrayList("PathArray", paths);
			
			outState.putBoolean("AskedColor", alreadyAskedForPaintColor);
			outState.putInt("Color", paintColor);
			outState.putInt("Hue", hue);
			outState.putBoolean("HasSolidColor", hasSolidColor);
			outState.putInt("Sheet", sheetType);
			outState.putBoolean("Modified", modified);
			outState.putInt("LineWidth", lineWidth);
			outState.putInt("OperrationMode", operationMode);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Rebuilds photo: it uses the stored result file when one exists and no path has been removed
	 * or moved yet; otherwise it composes the sheet template and mask with the note's colors and
	 * renders the note text onto a mutable copy. Any failure is only logged, which leaves photo as
	 * it was or null.
	 */
	public void renewBackground() {
		BitmapFactory.Options options1 = new BitmapFactory.Options();
		options1.inTargetDensity = 240;

		DataAdapter mDbHelper = new DataAdapter();
		FileInputStream in = null;
		try {
			File file = mDbHelper.getResultFile(idFromIntent);
			if (file.exists() && !alreadyUndone) {
		   		byte[] data = new byte[(int) file.length()];
                in = mDbHelper.openResultFileInput(idFromIntent);
				in.read(data);
		   		photo = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
			} else {
				Bitmap plainTemplate = TemplateManager.getSheetBitmap(context, sheetType);
				if (plainTemplate != null) {
		    		Bitmap maskTemplate = TemplateManager.getMaskBitmap(context, sheetType);
    				mDbHelper.open(true);
		    		LoveNoteInfo note = mDbHelper.fetchLoveNote(idFromIntent);
		    		mDbHelper.close();
		    		
					photo = DrawingHelpers.getSheetBitmap(mDbHelper, plainTemplate, maskTemplate, note);
					
					if (photo != null && note != null
							&& note.getText() != null && note.getText().length() > 0) {
						// The sheet bitmap is copied as mutable ARGB_8888 because a Canvas needs a
						// mutable bitmap to draw the text onto.
						photo = photo.copy(Bitmap.Config.ARGB_8888, true);
						
						Canvas bitmapCanvas = new Canvas(photo);
						Matrix matrix = new Matrix();
						DrawingHelpers.renderTextOnIt(bitmapCanvas, note, matrix);
					}
				}
			}
		} catch(Throwable e) {
			Log.d("DrawNoteActivity", "renewBackground(): " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused = false;
	        finishing = false;
	        
			idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);
			boolean askSheet = getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false);
			// The flag is reset for each newly created activity, so the sheet chooser appears once
			// per new note. The return skips loading, and onResume runs again when the chooser closes.
			if (askSheet && !alreadyAskedForSheet) {
				AskSheetType();
				return;
			}
	
			boolean loadPaths = false;
			// A non-null list here means it was restored in onCreate, so the drawing file is read
			// only on a fresh start.
			if (paths == null) {
				paths = new ArrayList();
				loadPaths = true;
			}
			
			if (loadPaths) {
				DataAdapter mDbHelper = new DataAdapter();
				mDbHelper.open(true);
				LoveNoteInfo note = mDbHelper.fetchLoveNote(idFromIntent);
				if (note != null) {
					hasPhoto = note.hasPhoto();
					hasScaledPhoto = note.hasScaledPhoto();
					ageInDays = note.getAgeInDays();
					
					if (note.getExpirationTime() == 0) {
						// aging effect was disabled
						CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
						if (cb != null) {
							cb.setChecked(false);
						}
					}

					boolean error = false;
					try {
						paths = mDbHelper.getPathsFromDrawingFile(idFromIntent);
					} catch (Exception e) {
						Log.d("DrawNoteActivity", "onResume(): " + e);
						error = true;
					}
					
					// A corrupt or unreadable drawing file leaves an empty list, so editing starts
					// from a blank drawing instead of failing.
					if (error)
						paths.clear();
				} else {
					Log.d("DrawNoteActivity", "Error: cant fetch note " + idFromIntent);
				}
				
				mDbHelper.close();
			}
			// Covers a missing note as well as a null result from the drawing file reader.
			if (paths == null)
				paths = new ArrayList();
			
			// An empty drawing asks for a paint color once; otherwise the color continues from the
			// newest stroke unless the user already chose one.
			if (paths.isEmpty() && !alreadyAskedForPaintColor) {
				AskPaintColor();
			} else if (!alreadyAskedForPaintColor) {
				paintColor = ((DrawingPath)paths.get(paths.size()-1)).paintColor;
			}
			
			if (!paths.isEmpty() && lineWidth == -1) {
				lineWidth = (int) ((DrawingPath)paths.get(paths.size()-1)).paintStrokeWidth;
			}
			
			if (lineWidth == -1) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				lineWidth = settings.getInt("defaultLineWidth", 5);  // default
			}
			
			setLineWidthImage();
			
			// With no background yet, the sheet settings come from the note; a note with no sheet
			// type falls back to the defaultSheetType preference (default 1) and that template's
			// own hue.
			if (photo == null) {
				DataAdapter mDbHelper = new DataAdapter();
				mDbHelper.open(true);
				LoveNoteInfo note = mDbHelper.fetchLoveNote(idFromIntent);
				if (sheetType == -1 && note != null) {
					sheetType = note.getSheetType();
					hue = note.getHueValue();
					hasSolidColor = note.hasSolidColor();
					targetSaturation = note.getTargetSaturation();
					
					if (sheetType == -1) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						sheetType = settings.getInt("defaultSheetType", 1);  // default
						hue = TemplateManager.getHueValue(sheetType);
						hasSolidColor = false;
					}
				}
				mDbHelper.close();
				renewBackground();
			} else {
				// The background already exists, so only a missing sheet type needs a default.
				if (sheetType == -1) {
					sheetType = 1;  // default
					hue = TemplateManager.getHueValue(sheetType);
					hasSolidColor = false;
				}
			}
			
			if (photo == null) {
				// Last fallback when no background could be built: the plain template is
				// recolored. For a template hue of 30 and a chosen hue of 90, a non-solid sheet is
				// shifted by 60, while a solid color passes the hue itself.
				photo = TemplateManager.getSheetBitmap(this, sheetType);
				if (photo != null) {
					photo = DrawingHelpers.getColoredBitmap(photo, hasSolidColor ? hue : hue - TemplateManager.getHueValue(sheetType), hasSolidColor, targetSaturation, ageInDays);
				}
			}
	
		}
	}
	
	@Override
	protected void onDestroy() {
		context = null;
		photo = null;
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The 100 ms delay lets the window finish attaching before autoMenu tries to open the
		// menu.
		myHandler.postDelayed(autoMenu, 100);  // schedule opening the menu
	}
	
	/**
	 * Starts the sheet chooser with the current sheet, using 1 and its template hue if none is set
	 * yet; the answer returns through onActivityResult request 1803.
	 */
	void AskSheetType() {
		if (sheetType == -1) {
			sheetType = 1;
			hue = TemplateManager.getHueValue(sheetType);
			hasSolidColor = false;
		}

		// open dialog to choose the sheet
		Intent intent = new Intent(this, ChooseSheetActivity.class);
		intent.putExtra("EXTRA_SHEET", sheetType);
		intent.putExtra("EXTRA_ID", idFromIntent);
		startActivityForResult(intent, 1803);
		
		alreadyAskedForSheet = true;
	}

	/**
	 * Starts the color chooser seeded with the current color; the answer returns as request 1801.
	 */
	void AskPaintColor() {
		Intent intent = new Intent(this, ChoosePaintColorActivity.class);
		intent.putExtra("EXTRA_COLOR", paintColor);
		startActivityForResult(intent, 1801);
		
		alreadyAskedForPaintColor = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Setting isPaused lets the next real onResume run its loading block again.
        if (!isPaused) {
            isPaused = true;
            Log.d("DrawNoteActivity", "onPause()");
        }
 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DrawNoteActivity", "onActivityResult(" + requestCode + ")");
		idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

		switch (requestCode) {
			case 1801: { // choose paint color
				if (resultCode != Activity.RESULT_CANCELED) {
					// The chosen color arrives as the result code; on cancel, a zero color falls
					// back to opaque black.
					paintColor = resultCode;
				} else {
					if (paintColor == 0) {
						paintColor = 0xff000000;
					}
				}
				// Choosing a color always returns the editor to draw mode.
				changeModeTo(0);
				break;
			}
			case 1802: { // change sheet background color
				if (data != null) {
					hue = resultCode;
					hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
					// recalcBackground sets the flag that makes renewBackground build from the
					// template, and renewBackground then applies the new hue on every later
					// change, since recalcBackground itself acts only once.
					recalcBackground();
					renewBackground();
					modified = true;
				}
				break;
			}
			case 1803: { // set sheet type
				if (data != null) {
					// A new sheet resets the hue to that template's own hue and clears the
					// solid-color choice.
					sheetType = resultCode;
					hue = TemplateManager.getHueValue(sheetType);
					hasSolidColor = false;
					recalcBackground();
					renewBackground();
					modified = true;
				}
				break;
			}
			case 1804: { // set wallpaper
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						modified = true;
						Bundle extras = data.getExtras();

						int tiles = extras.getInt("EXTRA_TILES", 0);
						if (tiles > 0) {
							SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
							// Stores white in ourWallPaperPix whenever a tiled wallpaper is
							// requested.
							sharedPrefs.edit().putInt("ourWallPaperPix", 0xffffff).apply();  // White
						}

						int wallpaperMode = extras.getInt("EXTRA_WALLPAPER_MODE", 0);
						int alpha = extras.getInt("EXTRA_ALPHA", 128);

						// Mode 1 passes this note's id and other modes pass -1; mode 0 passes -1
						// tiles, which makes the task clear the wallpaper instead of generating
						// one.
						SetWallpaperTask task = new SetWallpaperTask(
								wallpaperMode == 1 ? idFromIntent : -1,
								alpha, wallpaperMode == 0 ? -1 : tiles);
						App.startAsyncTask(task);
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("DrawNoteActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.draw_menu, menu);
		if (!DetectHomeScreen.hasSupportedHome()) {
			menu.removeItem(R.id.draw_restoreWallPaper);
			menu.removeItem(R.id.draw_setWallPaper);
		}
		return super.onCreateOptionsMenu(menu);
	}
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    long wallpaperId = settings.getLong("wallpaperId", -1);
		
	    MenuItem item;
	    item = menu.findItem(R.id.draw_restoreWallPaper);
	    if (item != null) {
	    	// Restore is offered only when this note is the one recorded as the current wallpaper.
	    	item.setVisible(idFromIntent != -1 && wallpaperId == idFromIntent);
	    }

		item = menu.findItem(R.id.draw_changeColor);
		boolean hasSheetMask = TemplateManager.getMaskBitmap(this, sheetType) != null;
		if (item != null) {
			// The sheet color item is hidden when the note has an unscaled photo on a sheet
			// without a mask, or when the hue equals 360.
			item.setVisible(hasPhoto && !hasScaledPhoto && !hasSheetMask || hue == 360 ? false : true);
		}

	    return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("ServiceCast")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("DrawNoteActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case R.id.draw_undo: {
				// An empty list makes undo a no-op that still reports the item as handled.
				if (paths != null && !paths.isEmpty()) {
					// Undo drops the last path. When none remain, the drawing file is removed on
					// save.
					paths.remove(paths.size()-1);
					if (paths.isEmpty()) {
						changeModeTo(0);
					} else {
						// The new last path becomes the move target, so move mode acts on it next.
						currentOrigPath = (DrawingPath) paths.get(paths.size()-1);
						calcOrigCenter();
						calcRotPath(true);
						paths.set(paths.size()-1, currentRotPath);
					}
					
					modified = true;
					
					// The removed stroke may be part of the background, so it is rebuilt from the
					// template before redrawing.
					recalcBackground();
					
					draw();
					updateSaveButton();
				}
				return true;
			}
			case R.id.draw_paintColor: {
				// open dialog to choose the paint color
				AskPaintColor();
				return true;
			}
			case R.id.draw_changeColor: {
				// open dialog to choose the sheet background color
				Intent intent = new Intent(this, ChooseSheetColorActivity.class);
				intent.putExtra("EXTRA_HUE", hue);
				intent.putExtra("EXTRA_ID", idFromIntent);
				startActivityForResult(intent, 1802);
				return true;
			}
			case R.id.draw_changeSheet: {
				AskSheetType();
				return true;
			}
			case R.id.draw_setWallPaper: {
				// open dialog to set wall paper
				Intent intent = new Intent(this, WallpaperActivity.class);
				intent.putExtra("EXTRA_ID", idFromIntent);
				startActivityForResult(intent, 1804);
				return true;
			}
			case R.id.draw_restoreWallPaper: {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// Forgets which note is the wallpaper, then clears the system wallpaper; a failure
				// to clear is ignored.
				settings.edit()
					.putLong("wallpaperId", -1)
					.putInt("wallpaperTiles", 0)
					.apply();

				WallpaperManager wmgr = (WallpaperManager)getSystemService(WALLPAPER_SERVICE);
				try {
					wmgr.clear();
				} catch (IOException e) {
				}
				return true;
			}
			case android.R.id.home: {
				// The action bar's up arrow discards the edits like the discard button.
				onDiscardButtonClick(null);
				return true;
			}
		}
 
        return super.onOptionsItemSelected(item);
	}

	public void onAlwaysOnTopClick(View v) {
        Log.d("DrawNoteActivity", "onAlwaysOnTopClick()");
		// Same commit as the save button, but the result intent asks for the note to stay on top.
		if (!finishing) {
			finishing = true;
			App.startAsyncTask(new CommitChangesTask(true));
		}
	}
	
	public void onSaveButtonClick(View v) {
        Log.d("DrawNoteActivity", "onSaveButtonClick()");
		if (!finishing) {
			finishing = true;
			// Runs the save off the main thread; the task finishes the activity when it is done.
			App.startAsyncTask(new CommitChangesTask(false));
			
			// count save button clicks
			XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick") + 1);
		}
	}

	/**
	 * Only widths 3, 5 and 8 have an icon; any other value leaves the previous image.
	 */
	void setLineWidthImage() {
		final ImageButton img = (ImageButton) findViewById(R.id.lineWidth);
		switch (lineWidth) {
		case 3:
			img.setImageResource(R.drawable.line3black);
			break;
		case 5:
			img.setImageResource(R.drawable.line5black);
			break;
		case 8:
			img.setImageResource(R.drawable.line8black);
			break;
		}
	}

	public void onLineWidthClick(View v) {
        Log.d("DrawNoteActivity", "onLineWidthClick()");
		// Cycles 3 to 5 to 8 and back to 3; a width outside these three is left unchanged but is
		// still saved as the default.
		switch (lineWidth) {
			case 3:
				lineWidth = 5;
				break;
			case 5:
				lineWidth = 8;
				break;
			case 8:
				lineWidth = 3;
				break;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit()
			.putInt("defaultLineWidth", lineWidth)
			.apply();  // save as new default setting
		setLineWidthImage();
	}
	
	/**
	 * Switches mode and icon; entering erase mode also re-anchors the newest path, so a later move
	 * acts on it.
	 */
	void changeModeTo(int newMode) {
		operationMode = newMode;
		ImageButton imageButton = (ImageButton) findViewById(R.id.drawEraseMode);
        imageButton.setImageResource(operationMode == 1 ? R.drawable.eraser : operationMode == 0 ? R.drawable.draw : R.drawable.resize);

        if (operationMode == 1 && paths.size() > 0) {
        	currentOrigPath = (DrawingPath) paths.get(paths.size()-1);
			calcOrigCenter();
			calcRotPath(true);
			paths.set(paths.size()-1, currentRotPath);
        }
	}

	public void onChangeModeClick(View v) {
        Log.d("DrawNoteActivity", "onChangeModeClick()");

        // toggle mode
        changeModeTo((operationMode + 1) % 3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving with Back while modified saves as well, and the save finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && modified) {
    		// implicitly commit
    		if (!finishing) {
    			finishing = true;
    			App.startAsyncTask(new CommitChangesTask(false));
    		}
    		return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	public void onDiscardButtonClick(View v) {
        Log.d("DrawNoteActivity", "onDiscardButtonClick()");
		// Ignored once a save has started, so a running commit is not cut short.
		if (!finishing) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Averages every segment endpoint: a single line from (0,0) to (10,20) gives (5,10), which is
	 * then multiplied by scale to get a pivot in view pixels; a path with no lines gives (0,0).
	 */
	void calcOrigCenter() {
		float x = 0, y = 0;
		for (int lineIndex = 0; lineIndex < currentOrigPath.lines.size(); lineIndex++) {
			x += currentOrigPath.lines.get(lineIndex).x0 + currentOrigPath.lines.get(lineIndex).x1;
			y += currentOrigPath.lines.get(lineIndex).y0 + currentOrigPath.lines.get(lineIndex).y1;
		}
		
		if (currentOrigPath.lines.size() > 0) {
			x /= 2 * currentOrigPath.lines.size();
			y /= 2 * currentOrigPath.lines.size();
		}
		
		origPathPosX = x * scale;
		origPathPosY = y * scale;
		
	}

	/**
	 * Rebuilds currentRotPath from currentOrigPath by rotating each endpoint around the pivot,
	 * scaling its distance, and moving it to the gesture offset. For example, with scale 2, a
	 * pivot of (200,100), point (110,50), angle π/2, gesture scale 1.5 and offset (200,100), the
	 * point lies 20 pixels right of the pivot and maps to view (200,130), that is, master
	 * (100,65). fullRecalc starts a new identity transform; false keeps the current gesture.
	 */
	void calcRotPath(boolean fullRecalc) {
		if (fullRecalc) {
			currentRotPath = new DrawingPath();
			currentRotPath.paintColor = currentOrigPath.paintColor;
			currentRotPath.paintStrokeWidth = currentOrigPath.paintStrokeWidth;
			rotPathPosAndScale = new PositionAndScale();
			rotPathPosAndScale.set(origPathPosX, origPathPosY, 1, 0);
		}
	
		// Trims or pads the copy to the original's line count, so strokes that grow during drawing
		// stay in step without reallocating the copy.
		while (currentRotPath.lines.size() > currentOrigPath.lines.size()) {
			currentRotPath.lines.remove(currentRotPath.lines.size()-1);
		}
		while (currentRotPath.lines.size() < currentOrigPath.lines.size()) {
			currentRotPath.lines.add(new Line(0, 0, 1, 1));
		}
		for (int lineIndex = 0; lineIndex < currentOrigPath.lines.size(); lineIndex++) {
			Line origLine = currentOrigPath.lines.get(lineIndex);
			Line rotLine = currentRotPath.lines.get(lineIndex);
			
			// Each endpoint is converted to polar form around the pivot in view pixels, the
			// gesture angle is added, and the result is divided by scale to return to master
			// coordinates.
			double angle0 = Math.atan2(origLine.y0 * scale - origPathPosY, origLine.x0 * scale - origPathPosX) + rotPathPosAndScale.getAngle();
			float dist0 = (float)Math.sqrt((origLine.x0 * scale - origPathPosX) * (origLine.x0 * scale - origPathPosX) + (origLine.y0 * scale - origPathPosY) * (origLine.y0 * scale - origPathPosY));
			double angle1 = Math.atan2(origLine.y1 * scale - origPathPosY, origLine.x1 * scale - origPathPosX) + rotPathPosAndScale.getAngle();
			float dist1 = (float)Math.sqrt((origLine.x1 * scale - origPathPosX) * (origLine.x1 * scale - origPathPosX) + (origLine.y1 * scale - origPathPosY) * (origLine.y1 * scale - origPathPosY));

			rotLine.x0 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float)Math.cos(angle0) * dist0) / scale;
			rotLine.y0 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float)Math.sin(angle0) * dist0) / scale;
			rotLine.x1 = (rotPathPosAndScale.getXOff() + rotPathPosAndScale.getScale() * (float)Math.cos(angle1) * dist1) / scale;
			rotLine.y1 = (rotPathPosAndScale.getYOff() + rotPathPosAndScale.getScale() * (float)Math.sin(angle1) * dist1) / scale;
			
		}
	}

	public void onCircleButtonClick(View v) {
        // Adds a 90-segment circle centered on the master sheet with a radius of a quarter of its
        // height; each segment spans 4 degrees. If the master height were 800, the radius would be
        // 200.
        Log.d("DrawNoteActivity", "onCircleButtonClick()");
		if (easterEggLevel == 5)
			easterEggLevel = 6;
		else
			easterEggLevel = 0;
		
		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		for (int i = 0; i < 90; i++) {
			currentOrigPath.lines.add(new Line(
					(float)(centerX + Math.cos(i * Math.PI / 45) * centerY / 2), 
					(float)(centerY + Math.sin(i * Math.PI / 45) * centerY / 2), 
					(float)(centerX + Math.cos((i+1) * Math.PI / 45) * centerY / 2), 
					(float)(centerY + Math.sin((i+1) * Math.PI / 45) * centerY / 2)));
		}
		
		origPathPosX = centerX * scale;
		origPathPosY = centerY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();
		
		// Every preset shape switches to move mode, so it can be placed, scaled and rotated at
		// once.
		changeModeTo(2);
	}

	public void onSquareButtonClick(View v) {
        Log.d("DrawNoteActivity", "onSquareButtonClick()");
		// Adds a square with corners at 45, 135, 225 and 315 degrees on a circle of radius
		// centerY/2, so its sides are axis-aligned.
		if (easterEggLevel == 4)
			easterEggLevel = 5;
		else
			easterEggLevel = 0;
	
		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		for (int i = 0; i < 4; i++) {
			currentOrigPath.lines.add(new Line(
					(float)(centerX + Math.cos(i * Math.PI / 2 + Math.PI / 4) * centerY / 2), 
					(float)(centerY + Math.sin(i * Math.PI / 2 + Math.PI / 4) * centerY / 2), 
					(float)(centerX + Math.cos((i+1) * Math.PI / 2 + Math.PI / 4) * centerY / 2), 
					(float)(centerY + Math.sin((i+1) * Math.PI / 2 + Math.PI / 4) * centerY / 2)));
		}
		
		origPathPosX = centerX * scale;
		origPathPosY = centerY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();
		
		changeModeTo(2);
	}

	public void onStarButtonClick(View v) {
        Log.d("DrawNoteActivity", "onStarButtonClick()");
		// Adds a five-pointed star of 10 segments that alternates between outer points at radius
		// centerY/2 and inner points at centerY/4, starting straight up at -π/2.
		if (easterEggLevel == 3)
			easterEggLevel = 4;
		else
			easterEggLevel = 0;
	
		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		for (int i = 0; i < 10; i+=2) {
			currentOrigPath.lines.add(new Line(
					(float)(centerX + Math.cos(i * Math.PI / 5 - Math.PI / 2) * centerY / 2), 
					(float)(centerY + Math.sin(i * Math.PI / 5 - Math.PI / 2) * centerY / 2), 
					(float)(centerX + Math.cos((i+1) * Math.PI / 5 - Math.PI / 2) * centerY / 4), 
					(float)(centerY + Math.sin((i+1) * Math.PI / 5 - Math.PI / 2) * centerY / 4)));
			currentOrigPath.lines.add(new Line(
					(float)(centerX + Math.cos((i+1) * Math.PI / 5 - Math.PI / 2) * centerY / 4), 
					(float)(centerY + Math.sin((i+1) * Math.PI / 5 - Math.PI / 2) * centerY / 4), 
					(float)(centerX + Math.cos((i+2) * Math.PI / 5 - Math.PI / 2) * centerY / 2), 
					(float)(centerY + Math.sin((i+2) * Math.PI / 5 - Math.PI / 2) * centerY / 2)));
		}
		
		origPathPosX = centerX * scale;
		origPathPosY = centerY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();
		
		changeModeTo(2);
	}

	public void onArrowButtonClick(View v) {
        Log.d("DrawNoteActivity", "onArrowButtonClick()");
		// Adds a closed 7-segment right-pointing arrow made of a shaft and a head, all sized from
		// the master height.
		if (easterEggLevel == 2)
			easterEggLevel = 3;
		else
			easterEggLevel = 0;
	
		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		// With centerY 400, the arrow is 200 to each side of center, the shaft is 50 to each side
		// of the center line, and the head rises 150 above and below it.
		int arrowWidth = centerY/2;
		int arrowHeight = centerY/8;
		int arrowBase = centerY*3/8;
		int middleX = centerX+arrowHeight/2;
		int middleY = centerY-arrowHeight;
		int middleX2 = centerX;
		int middleY2 = centerY-arrowBase;
		int rightX = centerX+arrowWidth;
		int rightY = centerY;
		int middleX3 = centerX;
		int middleY3 = centerY+arrowBase;
		int middleX4 = centerX+arrowHeight/2;
		int middleY4 = centerY+arrowHeight;
		int leftX = centerX-arrowWidth;
		int leftY = centerY+arrowHeight;
		int leftX2 = centerX-arrowWidth;
		int leftY2 = centerY-arrowHeight;

		currentOrigPath.lines.add(new Line(
				leftX, 
				leftY2, 
				middleX, 
				middleY));

		currentOrigPath.lines.add(new Line(
				middleX, 
				middleY, 
				middleX2, 
				middleY2));

		currentOrigPath.lines.add(new Line(
				middleX2, 
				middleY2, 
				rightX, 
				rightY));

		currentOrigPath.lines.add(new Line(
				rightX, 
				rightY, 
				middleX3, 
				middleY3));

		currentOrigPath.lines.add(new Line(
				middleX3, 
				middleY3, 
				middleX4, 
				middleY4));

		currentOrigPath.lines.add(new Line(
				middleX4, 
				middleY4, 
				leftX, 
				leftY));

		currentOrigPath.lines.add(new Line(
				leftX, 
				leftY, 
				leftX2, 
				leftY2));
		
		// The pivot is (centerX, centerY), the middle of the arrow, because middleX2 equals
		// centerX and rightY equals centerY.
		origPathPosX = middleX2 * scale;
		origPathPosY = rightY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();
		
		changeModeTo(2);
	}

	public void onHeartButtonClick(View v) {
        Log.d("DrawNoteActivity", "onHeartButtonClick()");
		// Adds a heart from two 30-segment half circles of radius centerY/3, whose centers sit
		// diagonally up-left and up-right of center, plus two lines meeting at a point below
		// center.
		if (easterEggLevel == 1)
			easterEggLevel = 2;
		else
			easterEggLevel = 0;

		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		for (int i = 0; i < 30; i++) {
			currentOrigPath.lines.add(new Line(
					(float)(centerX + centerY/Math.sqrt(2)/3 + Math.cos(Math.PI * i / 30 - Math.PI / 4) * centerY / 3), 
					(float)(centerY - centerY/Math.sqrt(2)/3 - Math.sin(Math.PI * i / 30 - Math.PI / 4) * centerY / 3), 
					(float)(centerX + centerY/Math.sqrt(2)/3 + Math.cos(Math.PI * (i+1) / 30 - Math.PI / 4) * centerY / 3), 
					(float)(centerY - centerY/Math.sqrt(2)/3 - Math.sin(Math.PI * (i+1) / 30 - Math.PI / 4) * centerY / 3)));
		}

		for (int i = 0; i < 30; i++) {
			currentOrigPath.lines.add(new Line(
					(float)(centerX - centerY/Math.sqrt(2)/3 + Math.cos(Math.PI * i / 30 + Math.PI / 4) * centerY / 3), 
					(float)(centerY - centerY/Math.sqrt(2)/3 - Math.sin(Math.PI * i / 30 + Math.PI / 4) * centerY / 3), 
					(float)(centerX - centerY/Math.sqrt(2)/3 + Math.cos(Math.PI * (i+1) / 30 + Math.PI / 4) * centerY / 3), 
					(float)(centerY - centerY/Math.sqrt(2)/3 - Math.sin(Math.PI * (i+1) / 30 + Math.PI / 4) * centerY / 3)));
		}

		// The two lines run from the outer ends of the arcs down to a point √2·centerY/3 below
		// center.
		currentOrigPath.lines.add(new Line(
				(float)(centerX - Math.sqrt(2) * centerY/3), 
				centerY, 
				centerX, 
				(float)(centerY + Math.sqrt(2) * centerY/3)));
		currentOrigPath.lines.add(new Line(
				centerX, 
				(float)(centerY + Math.sqrt(2) * centerY/3), 
				(float)(centerX + Math.sqrt(2) * centerY/3), 
				centerY));

		origPathPosX = centerX * scale;
		origPathPosY = centerY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();
		
		changeModeTo(2);
	}

	public void onLineButtonClick(View v) {
        Log.d("DrawNoteActivity", "onLineButtonClick()");
		// The line button starts the shape sequence from level 0; pressing it at any other level
		// resets the sequence.
		if (easterEggLevel == 0)
			easterEggLevel = 1;
		else
			easterEggLevel = 0;
	
		currentOrigPath = new DrawingPath();
		currentOrigPath.paintColor = paintColor;
		currentOrigPath.paintStrokeWidth = lineWidth;
	
		int centerX = masterSize[0]/2;
		int centerY = masterSize[1]/2;

		// One segment through the center at 30 degrees from horizontal with length centerY, or
		// half the master height.
		currentOrigPath.lines.add(new Line(
				(float)(centerX + Math.cos(Math.PI / 6) * centerY / 2), 
				(float)(centerY - Math.sin(Math.PI / 6) * centerY / 2), 
				(float)(centerX - Math.cos(Math.PI / 6) * centerY / 2), 
				(float)(centerY + Math.sin(Math.PI / 6) * centerY / 2)));
		
		origPathPosX = centerX * scale;
		origPathPosY = centerY * scale;
		
		calcRotPath(true);
		
		paths.add(currentRotPath);
		modified = true;
		updateSaveButton();
		
		draw();

		changeModeTo(2);
	}

	private void updateSaveButton() {
		// The save button is enabled only when the drawing or its settings differ from what was
		// loaded.
		saveButton.setEnabled(modified);
	}
	
	/**
	 * Paints the background scaled to fit the surface, then the paths. When the background's width
	 * differs from masterSize, scale is recomputed against the master size so paths stay in master
	 * coordinates. For a surface of 800x600 and a 400x300 photo, scale is 2. Touch handling
	 * divides by this scale, so touches before the first draw use the initial scale of 1.
	 */
	private void draw() {
       	Canvas canvas = holder.lockCanvas();
       	
    	// The surface may not exist yet, and the photo may still be missing; nothing is painted in
    	// either case.
    	if (canvas != null && photo != null) {
	       	canvas.drawColor(Color.BLACK);
	
	       	Matrix transform = new Matrix();
	
	       	scale = Math.min(surfaceViewWidth / photo.getWidth(), surfaceViewHeight / photo.getHeight());
	       	transform.postScale(scale, scale);
			canvas.setMatrix(transform);
	       	canvas.drawBitmap(photo, 0, 0, null);
	
	       	if (photo.getWidth() != masterSize[0]) {
	       		transform = new Matrix();
		       	scale = Math.min(surfaceViewWidth / masterSize[0], surfaceViewHeight / masterSize[1]);
		       	transform.postScale(scale, scale);
				canvas.setMatrix(transform);
	       	}
	
	       	drawPaths(canvas, paths, ageInDays, false);
    	}
    	// The canvas is posted whenever it was locked, so the surface is never left locked when
    	// photo is null.
    	if (canvas != null) {
    		holder.unlockCanvasAndPost(canvas);
    	}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		if (operationMode == 2) {
			boolean handled = multiTouchController.onTouchEvent(event);
			// Gesture redraws are throttled, so lifting the finger forces a final redraw of the
			// end position.
			if (event.getAction() == MotionEvent.ACTION_UP && modified) {
				recalcBackground();
				draw();
				updateSaveButton();
			}
			return handled;
		}
		
		boolean needRefresh = false;
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		if (action == MotionEvent.ACTION_DOWN) {
			needRefresh = true;
			if (operationMode == 0) {
				currentOrigPath = new DrawingPath();
				currentOrigPath.paintColor = paintColor;
				currentOrigPath.paintStrokeWidth = lineWidth;
				// The first segment has zero length at the touch point, giving the stroke a start
				// point to extend and a center for later moves.
				currentOrigPath.lines.add(new Line(x / scale, y / scale, x / scale, y / scale));
				calcOrigCenter();
				calcRotPath(true);
				paths.add(currentRotPath);
			}
		} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// Removes every path whose last endpoint or nearest segment lies within 10 master
			// units (squared distance 100) of the touch; a single touch can remove several paths.
			if (operationMode == 1) {
				needRefresh = false;
				for (int i = 0;i < paths.size(); i++) {
					DrawingPath path = (DrawingPath) paths.get(i);
					// dist1 is the squared distance to the end point of the last segment. The loop
					// below covers every segment.
					float dx = x/scale - path.lines.get(path.lines.size()-1).x1;
					float dy = y/scale - path.lines.get(path.lines.size()-1).y1;
					float dist1 = dx * dx + dy * dy;
					// This starts dist2 above the limit of 100.
					float dist2 = 10000;
					for (int lineIndex = 0;lineIndex < path.lines.size(); lineIndex++) {
						float px = (float) (x/scale - path.lines.get(lineIndex).x0);
						float py = (float) (y/scale - path.lines.get(lineIndex).y0);
					
						float distSquare = px * px + py * py;
						float lineSquare = (path.lines.get(lineIndex).x1-path.lines.get(lineIndex).x0) * (path.lines.get(lineIndex).x1-path.lines.get(lineIndex).x0)
							 + (path.lines.get(lineIndex).y1-path.lines.get(lineIndex).y0) * (path.lines.get(lineIndex).y1-path.lines.get(lineIndex).y0);
						// projection of the touch point onto the segment
						float pLineDist = px * (path.lines.get(lineIndex).x1 - path.lines.get(lineIndex).x0)
								 + py * (path.lines.get(lineIndex).y1 - path.lines.get(lineIndex).y0);
					
						// A projection between 0 and the squared length means the foot of the
						// perpendicular falls inside the segment, so the perpendicular distance
						// replaces the distance to the start point.
						if (pLineDist > 0 && pLineDist < lineSquare) {
							px = (float) (x/scale - (path.lines.get(lineIndex).x0 + (path.lines.get(lineIndex).x1-path.lines.get(lineIndex).x0) * pLineDist / lineSquare));
							py = (float) (y/scale - (path.lines.get(lineIndex).y0 + (path.lines.get(lineIndex).y1-path.lines.get(lineIndex).y0) * pLineDist / lineSquare));
							distSquare = px * px + py * py;
						}
						if (distSquare < dist2)
							dist2 = distSquare;
					}
								
					if (Math.min(dist1, dist2) <= 100) {
						needRefresh = true;
						// The decrement keeps the index on the element that shifted into the
						// removed slot.
						paths.remove(i--);
					}
				}
				// After an erase, the new last path is re-anchored as the move target.
				if (needRefresh && paths.size() > 0) {
					currentOrigPath = (DrawingPath) paths.get(paths.size()-1);
					calcOrigCenter();
					calcRotPath(true);
					paths.set(paths.size()-1, currentRotPath);
				}
			} else {
				needRefresh = true;
				if (currentOrigPath != null) {
					// Each move appends a segment from the previous end point to the touch,
					// converted to master coordinates.
					Line origLine = currentOrigPath.lines.get(currentOrigPath.lines.size()-1);
					currentOrigPath.lines.add(new Line(
							origLine.x1, 
							origLine.y1, 
							x / scale, 
							y / scale));

					// The transform set on the down event is still identity, so the copy simply
					// gains the new segment.
					calcRotPath(false);
				}
			}
		}
		
		if (needRefresh) {
			modified = true;

			if (operationMode == 1) {
				// Erasing exposes the background, so it is rebuilt from the template before
				// redrawing.
				recalcBackground();
			}
			
			// Because isPaused is false while the activity is in front, this call skips the
			// loading block.
			onResume();
			updateSaveButton();
			draw();
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        Log.d("DrawNoteActivity", "surfaceChanged()");
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();

		if (easterEggLevel != 6) {
			if (photo != null) {
				// The clamp applies only to photos wider than 458 or taller than 407 pixels.
				if (photo.getWidth() > 458 && surfaceViewWidth > photo.getWidth()) {
					surfaceViewWidth = photo.getWidth();
				}
				if (photo.getHeight() > 407 && surfaceViewHeight > photo.getHeight()) {
					surfaceViewHeight = photo.getHeight();
				}
			}
		}
		
		// On the first surface change this performs the delayed loading (when the activity was
		// still paused) before the first draw.
		onResume();
		setLineWidthImage();
		draw();
		
		updateSaveButton();
	}

	@Override
	public void surfaceCreated(SurfaceHolder _holder) {
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder) {
	}
	
	/**
	 * Shows a progress dialog, runs generateNote off the main thread, then reports the result to
	 * the caller, asks UpdateService to refresh, and finishes.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		public CommitChangesTask(boolean _alwaysOnTop) {
			// Writes the outer field, because generateNote reads alwaysOnTop and may force it to
			// true.
			alwaysOnTop = _alwaysOnTop;
		}
		
		@Override
		protected void onPreExecute() {
	        Log.d("DrawNoteActivity$Commit", "onPreExecute()");
			progressDialog = ProgressDialog.show(DrawNoteActivity.this, null, getResources().getString(R.string.saving), true);
		}
		
		@SuppressLint("WorldReadableFiles")
		@Override
		protected Boolean doInBackground(Void... nothing) {
	        Log.d("DrawNoteActivity$Commit", "doInBackground()");
			return generateNote();
		}

		@Override
		protected void onPostExecute(Boolean result) {
	        Log.d("DrawNoteActivity$Commit", "onPostExecute()");
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
			}

			// A failed save still finishes the activity after the toast reports errorMsg.
			if (!result)
				Toast.makeText(App.getContext(),
						App.getContext().getResources().getString(android.R.string.dialog_alert_title) + ": " + errorMsg,
						Toast.LENGTH_LONG).show();
			
			Intent output = new Intent(App.getContext(), DrawNoteActivity.class);
			output.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
			output.putExtra("EXTRA_ID", idFromIntent);
			// Success returns RESULT_OK; failure returns 2 with the same extras.
			setResult(result ? RESULT_OK : 2, output);
			
			try {
				// A failure to start the update service is ignored, so it cannot block finishing.
				startService(new Intent("ACTION_UPDATE", null, App.getContext(), UpdateService.class));
			} catch (Exception ignore) {
			}

			finish();
		}
	}

	/**
	 * Writes the edited note: the row with sheet and aging settings, the drawing file, the
	 * rendered note and preview, and a pre-rendered sheet PNG. Each failure sets the error flag
	 * and errorMsg but the later steps still run; the method returns true only when none failed.
	 */
	boolean generateNote() {
    	// generate preview and result
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());
	    boolean isFromChat = getIntent().getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
    	// The first save not started from chat forces always-on-top once and records that in a
    	// preference.
    	if (!settings.getBoolean("forcedAlwaysOnTopOnce", false)
    			&& !isFromChat) {
    		alwaysOnTop = true;
    		settings.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
    	}
    	long creationTime = System.currentTimeMillis();
    	
    	// aging
    	long expirationTime = 0;
    	CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
    	if (cb != null && cb.isChecked()) {
			// When the checkbox is checked, the note expires 7 days from now; otherwise
			// expirationTime stays 0, which onResume reads as aging disabled.
			Calendar endOfDay = Calendar.getInstance();
			// add moves the date forward by 7 days, carrying into the next year if needed.
			endOfDay.add(Calendar.DAY_OF_YEAR, 7);
			expirationTime = endOfDay.getTimeInMillis();
		}
    	
    	DataAdapter mDbHelper = new DataAdapter();
		mDbHelper.open(false);
		LoveNoteInfo note = mDbHelper.fetchLoveNote(idFromIntent);
		
		boolean error = false;
		if (note != null) {
			// mark whether the note has a drawing
			note.setHasDrawing(paths != null && paths.size() > 0);
			// update creation date and aging setting
			note.setCreationTime(creationTime);
			note.setExpirationTime(expirationTime);
			// sheet settings
			note.setSheetType(sheetType);
			note.setHueValue(hue);
			note.setSolidColor(hasSolidColor);
			
			// finally update note in DB
			boolean updated = mDbHelper.updateLoveNote(note);
			if (!updated) {
				error = true;
				errorMsg = "Updating note in database failed.";
			}
			
			try {
				// An empty drawing deletes the drawing file unless always-on-top is requested, in
				// which case the (possibly empty) list is still written.
				if ( (paths != null && paths.size() > 0) || alwaysOnTop ) {
					mDbHelper.putPathsToDrawingFile(note.getId(), paths);
				} else {
					mDbHelper.getFileStreamPath(DataAdapter.getDrawingFileName(note.getId())).delete();
				}
			} catch (Exception e) {
				Log.d("DrawNoteActivity", "doInBackground()1: " + e + DataAdapter.getDrawingFileName(note.getId()));
				error = true;
				errorMsg = " " + e + DataAdapter.getDrawingFileName(note.getId());
			}
			
			// Rendering runs only after a successful row update, so it works from the stored
			// values.
			if (updated) {
				Bitmap generatedBitmap = DrawingHelpers.renderAndSaveNoteAndPreview(this, mDbHelper, note);
				// A failed render sets the error flag, and earlier errors are kept.
				if (generatedBitmap == null) {
					error = true;
					errorMsg = "renderAndSaveNoteAndPreview failed.";
				}
			}
			
			// Writes the sheet background with all paths drawn onto it as a full-quality PNG;
			// sheets without a template write no file.
			Bitmap backgroundTemplate = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
			if (backgroundTemplate != null) {
				Bitmap background = DrawingHelpers.getSheetBitmap(mDbHelper, backgroundTemplate, TemplateManager.getMaskBitmap(App.getContext(), sheetType), note);
				FileOutputStream out = null;
				try {
					// save pre-rendered sheet background
					Bitmap resultBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(resultBitmap);

					Paint backgroundColorPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
					
					c.drawBitmap(background, new Matrix(), backgroundColorPaint);
					DrawingHelpers.drawPaths(c, paths, note.getAgeInDays(), true);

					out = mDbHelper.openSheetFileOutput(idFromIntent);
					resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Throwable e) {
					error = true;
					errorMsg = "saving pre-rendered sheet background failed: " + e;
					Log.d("DrawNoteActivity", "doInBackground(): " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
			}
			
			// Records a save event with the analytics tracker; it is sent even when earlier steps
			// failed.
			Tracker mTracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
			mTracker.setScreenName("DrawNote");
			// log the save event
			mTracker.send(new HitBuilders.EventBuilder()
			           .setAction("saveDrawing")
			           .setCategory("myEventCategory")
			           .build());
		} else {
			error = true;
			errorMsg = "Getting note to modify from database failed.";
		}
		mDbHelper.close();

		return !error;
	}
	
	@Override
	public DrawingPath getDraggableObjectAtPoint(PointInfo touchPoint) {
		return currentOrigPath;
	}

	@Override
	public void getPositionAndScale(DrawingPath obj, PositionAndScale objPosAndScaleOut) {
		objPosAndScaleOut.set(rotPathPosAndScale.getXOff(), rotPathPosAndScale.getYOff(), 
				rotPathPosAndScale.getScale(), rotPathPosAndScale.getAngle());
	}

	/**
	 * Runs once per activity instance: it sets alreadyUndone and composes the background from the
	 * sheet template, mask, note colors and note text without the stored result file. Undo, erase,
	 * move and chooser results call it before redrawing.
	 */
	void recalcBackground() {
		if (!alreadyUndone) {
			alreadyUndone = true;
			Bitmap plainTemplate = TemplateManager.getSheetBitmap(context, sheetType);
			if (plainTemplate != null) {
	    		Bitmap maskTemplate = TemplateManager.getMaskBitmap(context, sheetType);
				DataAdapter mDbHelper = new DataAdapter();
				mDbHelper.open(true);
	    		LoveNoteInfo note = mDbHelper.fetchLoveNote(idFromIntent);
	    		mDbHelper.close();
	    		
	    		if (note != null) {
					// The database is already closed here, and the adapter is passed only as a
					// helper for building the sheet bitmap.
					photo = DrawingHelpers.getSheetBitmap(mDbHelper, plainTemplate, maskTemplate, note);
					
	    			if (photo != null && note.getText() != null && note.getText().length() > 0) {
	    				try {
							photo = photo.copy(Bitmap.Config.ARGB_8888, true);
							Canvas bitmapCanvas = new Canvas(photo);
							Matrix matrix = new Matrix();
							DrawingHelpers.renderTextOnIt(bitmapCanvas, note, matrix);
	    				} catch (Throwable e) {
							Log.d("DrawNoteActivity", "onOptionsItemSelected(): " + e);
	    				}
					}
				}
			}
		}
	}
	
	@Override
	public boolean setPositionAndScale(DrawingPath obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		rotPathPosAndScale.set(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(),
				newObjPosAndScale.getScale(), newObjPosAndScale.getAngle());
		
		long t = System.currentTimeMillis();
		// This throttles gesture updates to at most one redraw every 33 ms, which is about 30
		// frames per second. Events in between update the path without redrawing, and the
		// redraw follows with the next accepted event or when the gesture ends.
		calcRotPath(false);
		modified = true;
		if (t - lastDrawn >= 33) {
			recalcBackground();
			lastDrawn = t;
	
			draw();
			updateSaveButton();
		}
		
		// Returns false on every call; onTouch returns whatever the controller reports.
		return false;
	}
	
	@Override
	public void selectObject(DrawingPath obj, PointInfo touchPoint) {
	}

	/**
	 * Shows its own progress dialog while it either clears the system wallpaper or saves the note
	 * and generates a wallpaper from it; it does not finish the activity.
	 */
	private class SetWallpaperTask extends AsyncTask<Void, Long, Boolean> {
		/**
		 * This dialog is separate from the outer progressDialog, so the commit task's dismissal
		 * does not touch it.
		 */
		private ProgressDialog progressDialog;
		long wallpaperId;
		int alpha;
		int tiles;
		
		public SetWallpaperTask(long _wallpaperId, int _alpha, int _tiles) {
			wallpaperId = _wallpaperId;
			alpha = _alpha;
			tiles = _tiles;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DrawNoteActivity.this, null, getResources().getString(R.string.saving), true);
		}
		
		@SuppressLint("ServiceCast")
		@Override
		protected Boolean doInBackground(Void... nothing) {
			// tiles is -1 for wallpaper mode 0 and can be 0 when no tiles were chosen; both clear
			// the wallpaper.
			if (tiles < 1) {
				WallpaperManager wmgr = (WallpaperManager)getSystemService(Context.WALLPAPER_SERVICE);
				try {
					wmgr.clear();
				} catch (IOException e) {
				}
			} else {
				// The note is saved first so the wallpaper is generated from current data;
				// generateNote's result is not checked, and the task returns true in every case.
				generateNote();
				DrawingHelpers.generateWallpaper(DrawNoteActivity.this, wallpaperId, alpha, tiles);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
	        Log.d("DrawNoteActivity", "onPostExecute()");
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
		}
	}
}
