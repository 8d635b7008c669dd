/*
 * Lets the user edit the text of one stored note drawn over its sheet picture, then saves the note
 * and re-renders it. Fields come from the saved instance state or from DataAdapter.
 * renewBackground turns the sheet image into the EditText background and fits the padding, text
 * size and line limit to the template's writable area. Menu items open picker activities, and
 * their results update the fields, redraw the background and set modified, which enables the save
 * button. Saving runs CommitChangesTask: the text is copied on the UI thread, generateNote writes
 * and renders the note on a worker thread, and onPostExecute sets the result and finishes.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * onConfigurationChanged rebuilds the whole layout. onCreate also calls it, so every rotation
 * re-inflates the view and refits the background from the current fields.
 */
public class TextNoteActivity extends Activity implements TextWatcher,
		View.OnFocusChangeListener {
	/**
	 * Database row id of the note, read from EXTRA_ID in onCreate and onResume. It is -1 when the
	 * extra is missing.
	 */
	private long id;
	/**
	 * -1 means no sheet is known yet. onConfigurationChanged then uses sheet 1 and its template
	 * hue before loading the stored note.
	 */
	private int sheetType = -1;
	/**
	 * Passed to the sheet colour picker and replaced by its result code. A value of 360 hides the
	 * change-colour menu item.
	 */
	private int hue = -1;
	private boolean hasSolidColor = false;
	/**
	 * 0 means no text colour has been chosen, which makes onResume open the colour picker.
	 */
	int paintColor = 0;
	/**
	 * Index into DrawingHelpers.typeFace. A value equal to that array's length selects the font
	 * file at fontPath instead.
	 */
	int fontType = 0;
	/**
	 * Size at master sheet scale. renewBackground scales it by the displayed sheet width over
	 * DrawingHelpers.masterSize[0].
	 */
	int fontSize = 30;
	int fontAlign = Gravity.CENTER_HORIZONTAL;
	String fontPath = null;
	/**
	 * Both photo flags are read from the stored note and used only to decide whether the
	 * change-colour item is shown.
	 */
	private boolean hasPhoto = false;
	private boolean hasScaledPhoto = false;
	/**
	 * null means not loaded yet, so onConfigurationChanged then reads the note from the database.
	 * afterTextChanged keeps it equal to the field's text.
	 */
	private String noteText = null;

	/**
	 * Drives the save button's enabled state and makes the back key save instead of leaving.
	 */
	boolean modified = false;
	/**
	 * Set once a commit task starts, so a second save or a discard cannot run while the first save
	 * is in progress.
	 */
	private boolean finishing;
	/**
	 * Set by the CommitChangesTask constructor and possibly forced true once in generateNote. It
	 * is returned to the caller as EXTRA_ALWAYS_ONTOP.
	 */
	private boolean alwaysOnTop;
	private ImageButton saveButton;
	private EditText textField;
	/**
	 * Static, so it is shared by all instances. It only delays autoMenu.
	 */
	private static Handler myHandler = new Handler();
	private DataAdapter dataAdapter;

	/**
	 * Static so it survives recreation after rotation. This stops the sheet chooser from reopening
	 * each time onResume runs.
	 */
	private static boolean alreadyAskedForSheet = false;
	/**
	 * Opens the options menu at most once per install. The preference is cleared after the first
	 * run even if the menu was not opened.
	 */
	private Runnable autoMenu = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(TextNoteActivity.this);
			if (prefs.getBoolean("autoOpenDrawOptions", true)) {
				// The menu opens on a supported home screen or on narrow screens. Example: at
				// density 2 a 900 px wide display is under 1000 px, so the menu opens.
				if (DetectHomeScreen.hasSupportedHome()
						|| getWindowManager().getDefaultDisplay().getWidth() < 500
								* getResources().getDisplayMetrics().density)
					openOptionsMenu();
				prefs.edit().putBoolean("autoOpenDrawOptions", false).apply();
			}
		}
	};

	/**
	 * Restores the editing state from the bundle, then builds the UI through
	 * onConfigurationChanged.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TextNoteActivity", "onCreate()");
		dataAdapter = new DataAdapter();
		id = getIntent().getLongExtra("EXTRA_ID", -1L);
		// Only a fresh start resets the flag, so a new editing session may ask for the sheet
		// again.
		if (savedInstanceState == null)
			alreadyAskedForSheet = false;
		if (savedInstanceState != null) {
			noteText = savedInstanceState.getString("String");
			paintColor = savedInstanceState.getInt("Color");
			hue = savedInstanceState.getInt("Hue");
			hasSolidColor = savedInstanceState.getBoolean("HasSolidColor");
			sheetType = savedInstanceState.getInt("Sheet");
			fontType = savedInstanceState.getInt("Font");
			fontSize = savedInstanceState.getInt("Size");
			fontAlign = savedInstanceState.getInt("Align");
			fontPath = savedInstanceState.getString("FontPath");
		}
		// A null config means the call comes from onCreate, which skips the super call inside.
		onConfigurationChanged(null);
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

    /**
     * Records this activity as the current one and asks NotificationService to remove its overlay.
     * Any failure to start the service is ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(getLocalClassName());
        try {
            Intent broadcastIntent = new Intent("com.misatix.android.lovenotes.ACTION_OVERLAY", null,
                    TextNoteActivity.this, NotificationService.class);
            broadcastIntent.putExtra("EXTRA_REMOVE_OVERLAY", true);
            startService(broadcastIntent);
        } catch (Exception e) {}
    }

	/**
	 * Loads or renders the sheet bitmap, sets it as the text field's background, and derives text
	 * size, padding and max lines from the template's writable area. Every view-dependent step
	 * must run after textField is assigned.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void renewBackground() {
		// Clears any earlier shadow so only the font branch below can add one.
		textField.setShadowLayer(0, 0, 0, Color.BLACK);
		if (fontType == DrawingHelpers.typeFace.length) {
			if (fontPath != null) {
				try {
					Typeface tf = Typeface.createFromFile(fontPath);
					if (tf != null)
						textField.setTypeface(tf);
				} catch (RuntimeException e) {
					Log.d("TextNoteActivity", "renewBackground(): " + e);
				}
			}
		} else if (DrawingHelpers.typeFace[fontType] != null) {
			Typeface tf = Typeface.createFromAsset(getAssets(),
					DrawingHelpers.typeFace[fontType]);
			textField.setTypeface(tf);
			textField
					.setShadowLayer(
							DrawingHelpers.fontName[fontType]
									.startsWith("Impact") ? 8.0f : 0.0f, 0, 0,
							Color.BLACK);
		} else {
			textField.setTypeface(null);
		}
		// Font indexes past the table, such as the custom-file value, keep the default line
		// spacing.
		if (fontType < DrawingHelpers.lineSpaceMult.length)
			textField.setLineSpacing(0f, DrawingHelpers.lineSpaceMult[fontType]);
		// ORZ, about screen size...
		int myWidth = 0;
		int myHeight = 0;
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(size);
			myWidth = size.x;
			myHeight = size.y;
		} else {
			myWidth = this.getWindowManager().getDefaultDisplay().getWidth();
			myHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		}
		// In landscape only 70% of the width is used for the sheet.
		if (myWidth > myHeight) {
			myWidth *= 0.7;
		}
		// Clamps to the sheet's full size, then shrinks one side to keep the 1054:937 ratio.
		// Example: 720x1280 portrait: height is capped to 937, 937*1054/937 = 1054 is not below
		// 720, so height becomes 720*937/1054 = 640.
		if (myWidth > 1054)
			myWidth = 1054; // all sheet width
		if (myHeight > 937)
			myHeight = 937;
		if (myHeight * 1054 / 937 < myWidth)
			myWidth = myHeight * 1054 / 937;
		else
			myHeight = myWidth * 937 / 1054;
		// First size estimate from the computed width. Dividing pixels by density gives the unit
		// setTextSize expects. The size is recomputed below once the real sheet width is known.
		textField.setTextSize((int) (0.5 + (double) fontSize
				* ((double) myWidth / DrawingHelpers.masterSize[0])
				/ this.getResources().getDisplayMetrics().density));
		textField.setGravity(fontAlign);
		try {
			Bitmap background;
			// A cached PNG for this note is reused. Otherwise the sheet is composed from the
			// template, the mask and the stored note, then written to that file so later calls
			// skip the rendering.
			File f = dataAdapter.getSheetFile(id);
			if (f.exists()) {
				int size = (int) f.length();
				byte[] bytes = new byte[size];
				FileInputStream fis = dataAdapter.openSheetFileInput(id);
				fis.read(bytes);
				fis.close();
				background = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
			} else {
				Bitmap backImg = TemplateManager.getSheetBitmap(this, sheetType);
				Bitmap paperImg1 = TemplateManager.getMaskBitmap(this, sheetType);
				dataAdapter.open(true);
				DataAdapter.LoveNoteInfo note = dataAdapter.fetchLoveNote(id);
				dataAdapter.close();
				background = DrawingHelpers.getSheetBitmap(dataAdapter,
						backImg, paperImg1, note);
				FileOutputStream fos = dataAdapter.openSheetFileOutput(id);
				background.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
			// By default the bitmap is scaled to the width computed above.
			double scale = (double) myWidth / (double) background.getWidth();
			View sheetImageView = findViewById(R.id.noteEditLeft);
			// When the left view is already laid out with a usable size that reaches near the
			// screen bottom, the sheet is fitted inside it. The smaller axis scale keeps the
			// aspect ratio.
			if (sheetImageView.getHeight() > 100 && sheetImageView.getHeight() > sheetImageView.getWidth() / 3 && sheetImageView.getBottom() > myHeight - 128) {
				double xscale = (double) (sheetImageView.getWidth())
						/ (double) background.getWidth();
				double yscale = (double) (sheetImageView.getHeight())
						/ (double) background.getHeight();
				scale = Math.min(xscale, yscale);
			}
			// only small sheets may be enlarged
			if (background.getWidth() > 458 && scale > 1) {
				scale = 1;
			}
			int yValue = (int) ((double) background.getHeight() * scale);
			int xValue = (int) ((double) background.getWidth() * scale);
			sheetImageView.setLayoutParams(new LinearLayout.LayoutParams(xValue, yValue));
			// From here on, width and height are the displayed sheet size, and the text size is
			// recomputed from that width.
			myWidth = xValue;
			myHeight = yValue;
			textField.setTextSize((int)(0.5 +
					(float) (fontSize * myWidth / DrawingHelpers.masterSize[0])
							/ this.getResources().getDisplayMetrics().density));

			Bitmap scaledBackground = background;
			// Rescaling is skipped when the scale is exactly 1.
			if (scale != 1.0)
				scaledBackground = Bitmap.createScaledBitmap(background, xValue, yValue, false);
			@SuppressWarnings("deprecation")
			BitmapDrawable draw = new BitmapDrawable(getResources(), scaledBackground);
			if (Build.VERSION.SDK_INT >= 16)
				textField.setBackground(draw);
			else
				textField.setBackgroundDrawable(draw);
			// scale2 maps master template coordinates to bitmap pixels, and sc maps them on to
			// screen pixels. Example: if the bitmap width equals masterSize[0], sc equals scale.
			float scale2 = (float) background.getWidth()
					/ (float) DrawingHelpers.masterSize[0];
			double sc = (double) scale2 * scale;
			int paddingLeft = (int) ((double) TemplateManager
					.getWritableAreaX(sheetType) * sc);
			// The top padding is raised by the font's extra line offset, scaled by fontSize/30, so
			// larger fonts start higher.
			int paddingTop = (int) ((double) (TemplateManager
					.getWritableAreaY(sheetType)
					- (fontType < DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType] : 0)
							* fontSize / 30) * sc);
			// Right and bottom paddings are the gaps between the writable area's far edges and the
			// view's edges. The bottom gets 4 extra master units.
			int paddingRight = myWidth
					- (int) ((double) (TemplateManager
							.getWritableAreaX(sheetType) + TemplateManager
							.getWritableAreaWidth(sheetType)) * sc);
			int paddingBottom = myHeight
					- (int) ((double) (TemplateManager
							.getWritableAreaY(sheetType)
							+ TemplateManager.getWritableAreaHeight(sheetType)
							+ 4) * sc);
			textField.setPadding(paddingLeft, paddingTop, paddingRight,
					paddingBottom);
			// A Paint set up like the field measures one line's spacing. The writable height on
			// screen divided by it gives the line limit. Example: 400 px over 50 px spacing allows
			// 8 lines.
			float lineSpacing = 0;
			double height = 0;
			Paint paint = new Paint();
			paint.setTextSize(textField.getTextSize());
			paint.setTypeface(textField.getTypeface());
			paint.setShadowLayer(
					textField.getTypeface() != null && textField.getTypeface().toString().startsWith("Impact") ? 8.0f
							: 0.0f, 0, 0, Color.BLACK);
			lineSpacing = paint.getFontSpacing()
					* (fontType < DrawingHelpers.lineSpaceMult.length ? DrawingHelpers.lineSpaceMult[fontType]
							: 1);
			height = (TemplateManager
					.getWritableAreaHeight(sheetType)
					+ (fontType < DrawingHelpers.lineSpaceAdd.length ? DrawingHelpers.lineSpaceAdd[fontType]
							: 0) * fontSize / 30 + 4)
					* scale2 * scale;
			textField.setMaxLines((int) (height / lineSpacing));
		} catch (Throwable tr) {
			Log.d("TextNoteActivity", "renewBackground(): " + tr);
		}
	}

	/**
	 * Rebuilds the content view, so textField and saveButton are looked up again and their
	 * listeners attached anew. Text is restored from noteText, not from the old view.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
			Log.d("TextNoteActivity", "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}
		DataAdapter data = new DataAdapter();
		data.open(true);
		// A received note with an auto-delete time gets FLAG_SECURE, which blocks screenshots of
		// the window.
		if (id != -1) {
			DataAdapter.LoveNoteInfo info = data.fetchLoveNote(id);
			if (info != null) {
				long receiveTime = info.getReceiveTime();
				long autoDeleteTime = info.getAutoDeleteTime();
				if (Build.VERSION.SDK_INT >= 11 && receiveTime > 0 && autoDeleteTime > 0)
			        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
		data.close();
		setContentView(R.layout.note_edit);
		View view = findViewById(R.id.editTextField);
		view.setOnFocusChangeListener(this);
		textField = (EditText) view;
		saveButton = (ImageButton) findViewById(R.id.saveButton);
		if (sheetType == -1) {
			this.sheetType = 1;
			this.hue = TemplateManager.getHueValue(this.sheetType);
		}

		// The stored note overrides the defaults only when there is no saved or typed text yet.
		// The adapter is closed in both branches.
		if (noteText == null) {
			data.open(true);
			DataAdapter.LoveNoteInfo info = data.fetchLoveNote(id);
			if (info != null) {
				this.sheetType = info.getSheetType();
				this.hue = info.getHueValue();
				hasSolidColor = info.hasSolidColor();
				paintColor = info.getPaintColor();
				this.noteText = info.getText();
				fontType = info.getFontType();
				fontSize = info.getFontSize();
				fontAlign = info.getFontAlign();
				fontPath = info.getFontPath();
				hasPhoto = info.hasPhoto();
				hasScaledPhoto = info.hasScaledPhoto();
				data.close();
				// An expiration time of 0 means the note has no aging, so the aging checkbox is
				// cleared.
				boolean destroy = info.getExpirationTime() == 0;
				if (destroy) {
					CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
					if (cb != null) {
						cb.setChecked(false);
					}
				}
			} else {
				data.close();
			}
		}
		textField.setGravity(fontAlign);
		textField.setTextColor(paintColor);
		renewBackground();
		// The text is set before the TextWatcher is added, so filling the field here does not mark
		// the note modified.
		textField.setText(EmojiSupport.getEmotifiedText(noteText,
				(int) textField.getTextSize()));

		// Runs after layout. It moves the cursor to the end unless a selection was already set.
		textField.post(new Runnable() {
			public void run() {
				if (textField.getSelectionEnd() == 0) {
					int len = textField.getText().length();
					textField.setSelection(len);
				}
			}
		});

		updateSaveButton();
		textField.addTextChangedListener(this);
		textField.requestFocus();
	}

	/**
	 * The text is read from the view, not from noteText. A failure only prints the stack trace,
	 * and the rest of the bundle is kept.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("TextNoteActivity", "onSaveInstanceState()");
		try {
			String str = ((EditText) findViewById(R.id.editTextField)).getText().toString();
			outState.putString("String", str);
			outState.putInt("Color", paintColor);
			outState.putInt("Hue", hue);
			outState.putBoolean("HasSolidColor", hasSolidColor);
			outState.putInt("Sheet", sheetType);
			outState.putInt("Font", fontType);
			outState.putInt("Size", fontSize);
			outState.putInt("Align", fontAlign);
			outState.putString("FontPath", fontPath);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The sheet chooser takes priority and returns early. The colour check then runs on the next
	 * resume, after the chooser result arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("TextNoteActivity", "onResume()");
		finishing = false;
		id = getIntent().getLongExtra("EXTRA_ID", -1L);
		// Ask for sheet type if necessary
		if (getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false) && !alreadyAskedForSheet) {
			AskSheetType();
			return;
		}
		// An empty note starts with the last chosen text colour. If none was saved the value is 0,
		// which opens the picker below.
		if (noteText == null || noteText.length() == 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			paintColor = sp.getInt("defaultPaintColor", 0);
			textField.setTextColor(paintColor);
		}
		if (paintColor == 0) {
			AskPaintColor();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Delayed 100 ms so the menu opens after the window is attached.
		myHandler.postDelayed(autoMenu, 100L);
	}

	/**
	 * ChooseSheetActivity returns the chosen sheet type as its result code under request 1903.
	 */
	void AskSheetType() {
		Intent intent = new Intent(this, ChooseSheetActivity.class);
		intent.putExtra("EXTRA_SHEET", this.sheetType);
		intent.putExtra("EXTRA_ID", this.id);
		startActivityForResult(intent, 1903);
		alreadyAskedForSheet = true;
	}

	/**
	 * The picker returns the colour itself as its result code under request 1902.
	 */
	void AskPaintColor() {
		Intent intent = new Intent(this, ChoosePaintColorActivity.class);
		intent.putExtra("EXTRA_COLOR", paintColor);
		intent.putExtra("EXTRA_FOR_TEXT", true);
		startActivityForResult(intent, 1902);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("TextNoteActivity", "onPause()");
	}

	/**
	 * Detaches this activity from the field's listeners when it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("TextNoteActivity", "onDestroy()");
		textField.removeTextChangedListener(this);
		textField.setOnFocusChangeListener(null);
	}

	/**
	 * For requests 1901, 1902 and 1903 the result code itself carries the chosen hue, colour or
	 * sheet.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("TextNoteActivity", "onActivityResult(" + requestCode + ")");
		switch (requestCode) {
		case 1901:
			if (data != null) {
				hue = resultCode;
				hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
				renewBackground();
				modified = true;
			}
			break;
		case 1902:
			// A result code of 0 keeps the current colour, or falls back to black. paintColor is
			// then never 0, so onResume does not reopen the picker. The choice becomes the default
			// even when unchanged.
			if (resultCode != 0) {
				paintColor = resultCode;
			} else if (paintColor == 0)
				paintColor = Color.BLACK;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("defaultPaintColor", paintColor).apply();
			textField.setTextColor(paintColor);
			modified = true;
			break;
		case 1903:
			if (data != null) {
				sheetType = resultCode;
				hue = TemplateManager.getHueValue(sheetType);
				hasSolidColor = false;
				renewBackground();
				modified = true;
			}
			break;
		case 1904:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				fontType = extras.getInt("EXTRA_FONT", 0);
				fontSize = extras.getInt("EXTRA_SIZE", 30);
				fontAlign = extras.getInt("EXTRA_ALIGN", Gravity.CENTER_HORIZONTAL);
				fontPath = extras.getString("EXTRA_FONTPATH");
				renewBackground();
				// Emoji image sizes follow the text size, so the text is re-emotified after the
				// font change.
				textField.setText(EmojiSupport.getEmotifiedText(noteText,
						(int) textField.getTextSize()));
				modified = true;
			}
			break;
		case 1905:
			if (resultCode == Activity.RESULT_OK && data != null) {
				modified = true;
				Bundle extras = data.getExtras();
				int tiles = extras.getInt("EXTRA_TILES", 0);
				if (tiles > 0) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
					prefs.edit().putInt("ourWallPaperPix", 0xffffff).apply();
				}
				// Mode 1 builds the wallpaper from this note. Other modes pass id -1, and mode 0
				// passes tiles -1, which makes the task clear the wallpaper. Example: mode 2 with
				// 3 tiles generates with id -1 and 3 tiles.
				int mode = extras.getInt("EXTRA_WALLPAPER_MODE", 0);
				int alpha = extras.getInt("EXTRA_ALPHA", 128);
				SetWallpaperTask generateWallpaperTask;
				if (mode == 1)
					generateWallpaperTask = new SetWallpaperTask(id, alpha, tiles);
				else
					generateWallpaperTask = new SetWallpaperTask(-1, alpha, mode == 0 ? -1 : tiles);
				App.startAsyncTask(generateWallpaperTask);
			}
			break;
		}
		if (modified)
			updateSaveButton();
	}

	/**
	 * Wallpaper items are removed when no supported home screen is detected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("TextNoteActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.text_menu, menu);
		if (!DetectHomeScreen.hasSupportedHome()) {
			menu.removeItem(R.id.text_restoreWallPaper);
			menu.removeItem(R.id.text_setWallPaper);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Restore is shown only when this note is the wallpaper recorded in preferences. Change-colour
	 * is hidden for hue 360, or for an unscaled photo on a sheet without a mask.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		long wallpaperId = PreferenceManager.getDefaultSharedPreferences(this).getLong("wallpaperId", -1);
		MenuItem mitem = menu.findItem(R.id.text_restoreWallPaper);
		if (mitem != null) {
			mitem.setVisible(id != -1 && wallpaperId == id);
		}
		mitem = menu.findItem(R.id.text_changeColor);
		if (mitem != null) {
			boolean doubleColor = TemplateManager.getMaskBitmap(this, sheetType) != null;
			mitem.setVisible(!(hasPhoto && !hasScaledPhoto && !doubleColor) && hue != 360);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("ServiceCast")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("TextNoteActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		// The up arrow behaves like discard.
		case android.R.id.home:
			onDiscardButtonClick(null);
			return true;
		case R.id.text_changeColor:
			Intent intent = new Intent(this, ChooseSheetColorActivity.class);
			intent.putExtra("EXTRA_HUE", this.hue);
			intent.putExtra("EXTRA_ID", this.id);
			intent.putExtra("EXTRA_SOLID_COLORS", this.hasSolidColor);
			startActivityForResult(intent, 1901);
			return true;
		case R.id.text_paintColor:
			AskPaintColor();
			return true;
		case R.id.text_changeSheet:
			AskSheetType();
			return true;
		case R.id.text_changeFont:
			intent = new Intent(this, ChooseFontActivity.class);
			intent.putExtra("EXTRA_FONT", fontType);
			intent.putExtra("EXTRA_SIZE", fontSize);
			intent.putExtra("EXTRA_ALIGN", fontAlign);
			intent.putExtra("EXTRA_FONTPATH", fontPath);
			startActivityForResult(intent, 1904);
			return true;
		case R.id.text_setWallPaper:
			intent = new Intent(this, WallpaperActivity.class);
			intent.putExtra("EXTRA_ID", id);
			startActivityForResult(intent, 1905);
			return true;
		case R.id.text_restoreWallPaper:
			// Forgets the recorded wallpaper note and clears the system wallpaper. An IOException
			// from clearing is ignored.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putLong("wallpaperId", -1).putInt("wallpaperTiles", 0).apply();
			WallpaperManager wm = (WallpaperManager) (getSystemService(Context.WALLPAPER_SERVICE));
			try {
				wm.clear();
			} catch (IOException e) {}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the emoji grid in a dialog. A tap inserts a space and the emoji at the cursor when the
	 * field has focus, and appends them otherwise.
	 */
	public void onInsertEmo(View aView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.emo_chooser,
				(ViewGroup) findViewById(R.id.layout_root));
		GridView gridview = (GridView) layout.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Refreshes the background first, so the emoji is sized from the current text
				// size.
				renewBackground();
				Spannable ss = EmojiSupport.getEmotifiedText(
						EmojiSupport.mEmoDefaultStrings[(int) position],
						(int) textField.getTextSize());
				if (textField.hasFocus() && textField.getSelectionStart() >= 0) {
					textField.getText().insert(textField.getSelectionStart(),
							" ");
					// The selection start is read again after the space has been inserted.
					textField.getText().insert(textField.getSelectionStart(),
							ss);
				} else {
					textField.getText().append(" ");
					textField.getText().append(ss);
				}
				try {
					dialog.dismiss();
				} catch (Exception e) {}
			}
		});
		dialog.show();
	}

	/**
	 * Saves with alwaysOnTop set. The finishing flag ignores repeated taps.
	 */
	public void onAlwaysOnTopClick(View v) {
		Log.d("TextNoteActivity", "onAlwaysOnTopClick()");
		if (!finishing) {
			finishing = true;
            App.startAsyncTask(new CommitChangesTask(true));
		}
	}

	public void onSaveButtonClick(View v) {
		Log.d("TextNoteActivity", "onSaveButtonClick()");
		if (!finishing) {
			finishing = true;
            App.startAsyncTask(new CommitChangesTask(false));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& modified) {
			// Back with unsaved changes starts a save, and the back key is consumed so the save
			// task finishes the activity.
			if (!finishing) {
				finishing = true;
				App.startAsyncTask(new CommitChangesTask(false));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignored while a save is running, so the task's result is not replaced by RESULT_CANCELED.
	 */
	public void onDiscardButtonClick(View v) {
		Log.d("TextNoteActivity", "onDiscardButtonClick()");
		if (!finishing) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Enabled only while there are unsaved changes.
	 */
	private void updateSaveButton() {
		saveButton.setEnabled(modified);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including programmatic setText while the watcher is attached, marks the note
		// modified.
		modified = true;
		updateSaveButton();
		noteText = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Called on worker threads by both tasks. Writes the current fields and text to the stored
	 * note, then renders the note and its preview. Returns false and sets errorMsg at the first
	 * failing step.
	 */
	boolean generateNote() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		boolean error = false;
		// The first save not flagged EXTRA_IS_FROM_CHAT forces alwaysOnTop on, and the preference
		// keeps that from happening again.
		boolean isFromDesktop = intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
		// for only once, forcedAlwaysOnTopOnce
		if (!prefs.getBoolean("forcedAlwaysOnTopOnce", false) && !isFromDesktop) {
			alwaysOnTop = true;
			prefs.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
		}

		dataAdapter.open(false);
		DataAdapter.LoveNoteInfo note = dataAdapter.fetchLoveNote(id);

		// setCreationTime
		long creationTime = System.currentTimeMillis();

		// setExpirationTime
		long expirationTime = 0;
		CheckBox cb = (CheckBox) findViewById(R.id.agingEffectCheckBox);
		// Aging is on when the box is checked: the note expires seven days from now. Otherwise the
		// expiration time stays 0.
		if (cb != null && cb.isChecked()) {
			Calendar calendar = Calendar.getInstance();
			// add carries into the year, so near year end the expiry lands early next year.
			calendar.add(Calendar.DAY_OF_YEAR, 7);
			expirationTime = calendar.getTimeInMillis();
		}

		if (note != null) {
			note.setCreationTime(creationTime);
			note.setExpirationTime(expirationTime);
			note.setSheetType(sheetType);
			note.setHueValue(hue);
			note.setSolidColor(hasSolidColor);
			note.setPaintColor(paintColor);
			note.setFontType(fontType);
			note.setFontSize(fontSize);
			note.setFontAlign(fontAlign);
			note.setFontPath(fontPath);
			// text was captured on the UI thread by the task's onPreExecute.
			note.setText(text);

			boolean ok = false;
			if (dataAdapter.updateLoveNote(note)) {
				ok = true;
			} else {
				errorMsg = "Updating note in database failed.";
				error = true;
			}
			// Rendering runs only after the database update succeeded.
			if (ok) {
				if (DrawingHelpers.renderAndSaveNoteAndPreview(this,
						dataAdapter, note) == null) {
					error = true;
					errorMsg = "renderAndSaveNoteAndPreview failed.";
				}
			}
		} else {
			errorMsg = "Getting note to modify from database failed.";
			error = true;
		}
		dataAdapter.close();
		return !error;
	}

	/**
	 * Written in a task's onPreExecute and read by generateNote in doInBackground.
	 */
	String text;
	private String errorMsg = null;

	/**
	 * Shows a progress dialog, saves through generateNote, records an analytics event, then
	 * returns the result and finishes the activity.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {

		private ProgressDialog progressDialog;

		public CommitChangesTask(boolean flg) {
			alwaysOnTop = flg;
		}

		@Override
		protected void onPreExecute() {
			try {
				// A dialog that cannot be shown is skipped, and the save goes on without it.
				progressDialog = ProgressDialog.show(TextNoteActivity.this,
						null, getResources().getString(R.string.saving), true);
			} catch (Exception e) {
		    }

			EditText editText = (EditText) findViewById(R.id.editTextField);
			text = editText.getText().toString();
		}

		@SuppressLint("WorldReadableFiles")
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = generateNote();
	        // The analytics event is sent whatever the save result.
	        Tracker tracker = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
			tracker.setScreenName("TextNote");
			tracker.send(new HitBuilders.EventBuilder()
					.setAction("saveText")
					.setCategory("myEventCategory")
					.build());
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("TextNoteActivity$Commit", "onPostExecute()");
			try {
				progressDialog.dismiss();
				progressDialog = null;
		    } catch (Exception e) {
		    }
			// On failure the toast shows errorMsg after the platform's alert title.
			if (!result) {
				Toast.makeText(
						App.getContext(),
						App.getContext().getResources()
								.getString(android.R.string.dialog_alert_title)
								+ ": " + errorMsg, Toast.LENGTH_LONG).show();
			}
			Intent intent = new Intent(TextNoteActivity.this, TextNoteActivity.class);
			intent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
			intent.putExtra("EXTRA_ID", id);
			// The caller gets RESULT_OK, or RESULT_FIRST_USER + 1 on failure. The note id and
			// always-on-top choice go with either result.
			setResult(result ? RESULT_OK : (RESULT_FIRST_USER + 1), intent);
        	startService(new Intent("ACTION_UPDATE", null, TextNoteActivity.this, UpdateService.class));
			
			ActivityManager ar = (ActivityManager)(App.getContext().getSystemService(Context.ACTIVITY_SERVICE));
			List<ActivityManager.RunningTaskInfo> rixs = ar.getRunningTasks(1);
			// If the top task was not started from NoteManagerActivity, that activity is brought
			// forward so the user lands on the note list after this one finishes.
			if (rixs.size() > 0) {
				ActivityManager.RunningTaskInfo rix = rixs.get(0);
				ComponentName b = rix.baseActivity;
				if (!b.getClassName().contains("NoteManagerActivity")) {
					intent = new Intent(TextNoteActivity.this, NoteManagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			}
			finish();
		}
	}

	/**
	 * Redraws the background and re-emotifies the text whenever focus changes. modified is
	 * restored because setText fires the watcher.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		renewBackground();
		boolean wasModified = modified;
		int sel = textField.getSelectionEnd();
		textField.setText(EmojiSupport.getEmotifiedText(noteText, (int) textField.getTextSize()));
		modified = wasModified;
		updateSaveButton();
		// The old cursor position is kept only if it still fits the new text.
		if (sel >= 0 && sel <= textField.length())
			textField.setSelection(sel);
		if(v.equals(textField) && hasFocus) {
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Feeds the emoji grid one picture per entry of EmojiSupport.mEmoPics. getItem and getItemId
	 * are unused because the click handler works from the position.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return EmojiSupport.mEmoPics.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ImageView imageView;
			// New cells are 48 dp squares. Recycled cells only get their picture replaced.
			if (v == null) {
				imageView = new ImageView(TextNoteActivity.this);
				float scale = getResources().getDisplayMetrics().density;
				int dps = (int) (48 * scale);
				imageView.setLayoutParams(new AbsListView.LayoutParams(dps, dps));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) v;
			}
			imageView.setImageResource(EmojiSupport.mEmoPics[pos]);
			return imageView;
		}
	}

	/**
	 * Replaces or clears the wallpaper off the UI thread. tiles below 1 clears it. Otherwise the
	 * note is saved first, then the wallpaper is generated from wallpaperId.
	 */
	private class SetWallpaperTask extends AsyncTask<Void, Long, Boolean> {

		private ProgressDialog progressDialog;
		long wallpaperId;
		int alpha;
		int tiles;

		public SetWallpaperTask(long id, int a, int t) {
			wallpaperId = id;
			alpha = a;
			tiles = t;
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog.show(TextNoteActivity.this,
						null, getResources().getString(R.string.saving), true);
			} catch (Exception e) {
		    }

			EditText editText = (EditText) findViewById(R.id.editTextField);
			text = editText.getText().toString();
		}

		@SuppressLint("ServiceCast")
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is always true, and onPostExecute only dismisses the dialog.
			if (tiles < 1) {
				WallpaperManager wm = (WallpaperManager) (getSystemService(Context.WALLPAPER_SERVICE));
				try {
					wm.clear();
				} catch (IOException e) {}
			} else {
				generateNote();
				DrawingHelpers.generateWallpaper(TextNoteActivity.this,
						wallpaperId, alpha, tiles);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("TextNoteActivity", "onPostExecute()");
			try {
				progressDialog.dismiss();
				progressDialog = null;
		    } catch (Exception e) {
		    }
		}
	}
}
