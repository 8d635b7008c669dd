/*
 * Lets the user place, scale and rotate a note's photo over its sheet template on a SurfaceView,
 * then saves the composed note and can set it as the wallpaper. The surface callbacks fit a
 * drawing area of 458:407 proportions, create the single Img (which loads the photo and picks its
 * starting placement) and call renewBackground, which builds sheetBitmap for the current mode and
 * redraws through draw() and Img.draw(). Touches go to MultiTouchController, which calls back into
 * getDraggableObjectAtPoint, selectObject, getPositionAndScale and setPositionAndScale to move the
 * Img and redraw it. Stored placements are scaled to a 458-wide reference so they survive changes
 * in surface size. Saving runs generateNote on a background task, which writes the placement to
 * the database, renders the note, sets the result and finishes the activity.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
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
import android.widget.FrameLayout;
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
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Acts as its own touch listener, as the MultiTouchController's object canvas (with Img as the
 * draggable type) and as the surface callback, so all of these share the fields below.
 */
public class PhotoNoteActivity
        extends Activity
        implements View.OnTouchListener,
            MultiTouchController.MultiTouchObjectCanvas<PhotoNoteActivity.Img>,
            SurfaceHolder.Callback {

    private static final String TAG_PHOTO_NOTE_ACTIVITY = "PhotoNoteActivity";
    /**
     * Shown by CommitChangesTask while saving; cleared to null once dismissed so that onDestroy
     * and onPostExecute do not dismiss it twice.
     */
    private ProgressDialog progressDialog;
    /**
     * true while the activity is paused.
     */
    private boolean isPaused = true;
    /**
     * id of note corresponding to this photo note.
     */
    private long idFromIntent = -1;


    /**
     * -1 means not yet known; onCreate fills it from the note, or from the "defaultSheetType"
     * preference when the note itself has -1.
     */
    int sheetType = -1;
    /**
     * Photo lovenote needs to save state.
     */
    boolean modified = false;


    /**
     * List of Image objects we are dragging around.
     */
    private ArrayList<Img> mImages = new ArrayList<>();


    /**
     * modes for photo lovenotes.
     */
    short scaleAndRotateMode = 0;


    /**
     * canvas surface.
     */
    private SurfaceView surfaceView;
    /**
     * holder for a canvas surface.
     */
    private SurfaceHolder holder;

    /**
     * close button overlay.
     * lets the user finish editing a photo lovenote.
     */
    private ImageView closeButton;

    /**
     * initialImgCenterX, ...CenterY, ...Scale, ...Angle
     * are the values retrieved from the last state.
     * These will be applied to the photo after initialization.
     */
    private float initialImgCenterX, initialImgCenterY,
            initialImgScale, initialImgAngle;


    /**
     * Multi touch controller for touch events,
     * handles dragging, scaling and rotating.
     */
    private MultiTouchController<Img>
            multiTouchController = new MultiTouchController<>(this);
    /**
     * The most recent point info we received from the multitouch controller.
     */
    private PointInfo
            mCurrTouchPoint = new PointInfo();


    /**
     * Background drawn by Img.draw; in mode 1 renewBackground builds it with the photo already
     * composed into the sheet, so Img.draw then skips the photo.
     */
    Bitmap sheetBitmap;
    /**
     * Surface width at the previous layout, so surfaceChanged can rescale the Img proportionally
     * when the width changes; 0 means no layout has happened yet.
     */
    private float lastSurfaceViewWidth;
    /**
     * Size of the drawing area, not of the view: trimmed to 458:407 proportions and capped, so the
     * sheet and stored positions map onto it.
     */
    private float surfaceViewWidth, surfaceViewHeight;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onCreate()");
        // get database id from calling parent
        idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);

        // get sheet type from number/id
        DataAdapter da = new DataAdapter();
        da.open(true);
        DataAdapter.LoveNoteInfo ni = da.fetchLoveNote(idFromIntent);
        // The note's stored sheet type wins; only a stored -1 falls back to the preference, whose
        // default is 1. A missing note leaves sheetType at -1.
        if ( sheetType == -1 && ni != null ) {
            sheetType = ni.getSheetType();
            if ( sheetType == -1 ) {
                SharedPreferences
                        sp = PreferenceManager
                            .getDefaultSharedPreferences(this);
                sheetType = sp.getInt("defaultSheetType", 1);
            }
        }
        da.close();

        // restore state, if we can
        if ( savedInstanceState != null ) {
            // These values were written by onSaveInstanceState relative to a 458-wide area; the
            // Img constructor converts them back to screen units once the surface size is known.
            scaleAndRotateMode =
                    savedInstanceState.getShort("ImgScaleMode");
            initialImgCenterX =
                    savedInstanceState.getFloat("ImgCenterX");
            initialImgCenterY =
                    savedInstanceState.getFloat("ImgCenterY");
            initialImgScale =
                    savedInstanceState.getFloat("ImgScale");
            initialImgAngle =
                    savedInstanceState.getFloat("ImgAngle");
        }

        // Passing null builds the layout without calling super or logging, which must happen only
        // for a real configuration change.
        onConfigurationChanged(null);

        // show the up button in the action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this.getLocalClassName());
    }

    /**
     * Initializes the surfaceview and everything else needed
     * for this activity. Called whenever the device is
     * rotated (orientation change).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // onCreate calls this with null before the activity is fully created, so super is called
        // only for a real configuration change.
        if ( newConfig != null ) {
            // this gets called even when it's not finished
            // being created
            Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onConfigurationChanged()");
            super.onConfigurationChanged(newConfig);
        }

        // Re-inflating replaces every view, so the views are fetched again and a new surface is
        // created, which in turn runs surfaceCreated and surfaceChanged and redraws.
        setContentView(R.layout.note_edit_photo);
        // hide draw menu
        LinearLayout shapeBar =
                (LinearLayout) findViewById(R.id.shapeBar);
        shapeBar.setVisibility(View.GONE);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(this);

        closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setImageResource(R.drawable.close);
        closeButton.setVisibility(View.VISIBLE);

        // The holder will allow us to draw on the canvas
        holder = surfaceView.getHolder();
        // The callbacks, not onCreate, create the Img and start drawing, because the surface size
        // is only known once the surface exists.
        holder.addCallback(this);

    }

    /**
     * Stores the state of this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onSaveInstanceState()");
        // When no Img exists yet, get(0) throws, and the catch skips the photo values; the mode
        // has already been stored by then.
        try {
        	savedInstanceState.putShort("ImgScaleMode", scaleAndRotateMode);
			// Screen units are converted to a 458-wide reference; e.g. centerX 600 on a 916-wide
			// area is stored as 300. Y and scale use the width too, matching the Img constructor's
			// reverse conversion.
			savedInstanceState.putFloat("ImgCenterX", mImages.get(0).centerX * 458 / surfaceViewWidth);
			savedInstanceState.putFloat("ImgCenterY", mImages.get(0).centerY * 458 / surfaceViewWidth);
			savedInstanceState.putFloat("ImgScale", mImages.get(0).scale * 458 / surfaceViewWidth);
            // angle needs to be accessed differently
            // in order not to save the unsnapped angle
            savedInstanceState.putFloat("ImgAngle",
                (float)(
                    (mImages.get(0).getSnappedAngle()*Math.PI)/180 ));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
    }


    /**
     * Resets background and renews the buttons and such.
     */
    @SuppressLint("NewApi")
    public void renewBackground() {

        // Each mode button is disabled and dimmed to alpha 111 while its mode is current, so only
        // the other modes can be chosen.
        ImageButton
                btn = (ImageButton) findViewById(R.id.drawModePlaceOntop);
		btn.setEnabled(scaleAndRotateMode != 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			btn.setImageAlpha(scaleAndRotateMode != 0 ? 255 : 111);
		else
			btn.setAlpha(scaleAndRotateMode != 0 ? 255 : 111);

		
		btn = (ImageButton)findViewById(R.id.drawModeAutoFrame);
		btn.setEnabled(scaleAndRotateMode != 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			btn.setImageAlpha(scaleAndRotateMode != 1 ? 255 : 111);
		else
			btn.setAlpha(scaleAndRotateMode != 1 ? 255 : 111);

		
		btn = (ImageButton)findViewById(R.id.drawModeFaceInHole);
		btn.setEnabled(scaleAndRotateMode != 2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			btn.setImageAlpha(scaleAndRotateMode == 2? 111 : 255);
		else
			btn.setAlpha(scaleAndRotateMode == 2 ? 111 : 255);


        // Mode 1 has no manual placement: the photo is composed into the sheet with the mask here.
        // The other modes use the plain sheet and draw the photo live in Img.draw.
        DataAdapter da = new DataAdapter();
        if ( scaleAndRotateMode != 1 )
            sheetBitmap =
                    TemplateManager.getSheetBitmap(PhotoNoteActivity.this, sheetType);
        else
            try {
                da.open(true);

                DataAdapter.LoveNoteInfo ni =
                        da.fetchLoveNote(idFromIntent);

                Bitmap
                        sheet = TemplateManager.getSheetBitmap(PhotoNoteActivity.this, sheetType);
                Bitmap
                        mask = TemplateManager
                        .getMaskBitmap(PhotoNoteActivity.this, sheetType);

                // Changes only this fetched copy, which is never written back, so the composed
                // preview ignores any stored placement without altering the database.
                ni.setPhotoNoScaling();

                sheetBitmap =
                        DrawingHelpers
                        .getSheetBitmap(da, sheet, mask, ni);

                da.close();
            } catch ( Exception ignored ) {
            }

        draw();
    }

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
        // Clears the guard set by the save buttons, so saving is possible again after the activity
        // comes back.
        finishing = false;

        // The id is read again, because onActivityResult and the tasks rely on it matching the
        // launching intent.
        idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);
        this.renewBackground();
    }
    @Override
    protected void onDestroy() {
        // Dismissing a dialog whose window is already gone can throw, so errors here are ignored
        // and super.onDestroy still runs.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {}

        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Delays the one-time menu hint until the window exists, because opening the options menu
        // needs an attached window.
        myHandler.postDelayed(autoMenu, 100);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the first pause of each resumed period is logged; autoMenu reads isPaused to do
        // nothing when the delayed post arrives after a pause.
        if ( !isPaused ) {
            isPaused = true;
            Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onPause()");
        }
    }

    /**
     * Static, so it is shared by all instances of the activity; only autoMenu is posted to it
     * here.
     */
    private static Handler myHandler = new Handler();
    private Runnable autoMenu = new Runnable() {
        @Override
        public void run() {
            if (!isPaused) {
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(PhotoNoteActivity.this);
                // Opens the menu at most once: the flag is cleared after the first run even when
                // the size check did not open the menu. The width test compares pixels with 500 *
                // density, i.e. a display narrower than 500 dp.
                if (sp.getBoolean("autoOpenPhotoOptions", true)) {
                    if (DetectHomeScreen.hasSupportedHome()
                            || getWindowManager()
                            .getDefaultDisplay()
                            .getWidth() < 500
                                            * getResources()
                                            .getDisplayMetrics().density)
                        openOptionsMenu();
                    sp.edit()
                            .putBoolean("autoOpenPhotoOptions", false)
                            .apply();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onActivityResult("
                + requestCode + ")");
        // Any result without an Intent, a plain cancel included, is ignored.
        if (data == null)
            return;
        idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);

        // Result from ChooseSheetActivity. The sheet type is reread from the database, the
        // place-on-top button shows only for sheets without a mask and the face-in-hole button
        // only for sheets with one.
        if (requestCode == 1900) {
            // we've been changing the sheet type
            DataAdapter da = new DataAdapter();
            da.open(true);
            DataAdapter.LoveNoteInfo
                    ni = da.fetchLoveNote(idFromIntent);
            da.close();
            if (ni != null) {
                sheetType = ni.getSheetType();
                Bitmap test = TemplateManager.getMaskBitmap(this, sheetType);
                boolean hasHole = test != null;
                ImageButton
                        btn = (ImageButton) findViewById(R.id.drawModePlaceOntop);
                btn.setVisibility(hasHole ? View.INVISIBLE : View.VISIBLE);
                btn = (ImageButton) findViewById(R.id.drawModeFaceInHole);
                btn.setVisibility(hasHole ? View.VISIBLE : View.INVISIBLE);
                // An unscaled photo gives mode 1; a scaled photo gives mode 2 on a sheet with a
                // mask and mode 0 otherwise.
                scaleAndRotateMode = ni.hasScaledPhoto() ? (short) (hasHole ? 2
                        : 0) : 1;
            }

            this.renewBackground();
        } else if (requestCode == 1901) {
            // Result from WallpaperActivity. Setting modified makes the back key save before
            // leaving.
            if (resultCode == RESULT_OK) {
                modified = true;
                Bundle b = data.getExtras();
                int tiles = b.getInt("EXTRA_TILES", 0);
                // clear wallpaper pixel memory
                if (tiles > 0) {
                    PreferenceManager.getDefaultSharedPreferences(App.getContext())
                            .edit().putInt("ourWallPaperPix", 0x00ffffff)
                            .apply();
                }
                int mode = b.getInt("EXTRA_WALLPAPER_MODE", 0);
                int alpha = b.getInt("EXTRA_ALPHA", 128);
                // Wallpaper mode 1 ties the wallpaper to this note's id, while other modes pass
                // -1; mode 0 passes -1 tiles, which makes the task clear the wallpaper instead of
                // generating one.
                App.startAsyncTask(
                    new SetWallpaperTask(
                        mode == 1 ? idFromIntent : -1,
                        alpha,
                        mode == 0 ? -1 : tiles));
                this.renewBackground();
            }
        }

    }

    /**
     * Pass touch events to the MT controller
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Calls performClick on release, so accessibility click handling still sees the view being
        // clicked.
        if (event.getAction() == MotionEvent.ACTION_UP)
            v.performClick();

        // In mode 1 the photo is already baked into the sheet, so touches are not handed to the
        // controller and the method returns false.
        return scaleAndRotateMode != 1 ? multiTouchController.onTouchEvent(event) : false;
    }

    /**
     * Button handlers for the three modes; each stores the mode, and renewBackground rebuilds the
     * sheet and button states for it.
     */
    public void onMode0(View v) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "scaleAndRotateMode=0");
        scaleAndRotateMode = 0;
        this.renewBackground();
    }

    public void onMode1(View v) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "scaleAndRotateMode=1");
        scaleAndRotateMode = 1;
        this.renewBackground();
    }

    public void onMode2(View v) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "scaleAndRotateMode=2");
        scaleAndRotateMode = 2;
        this.renewBackground();
    }

    /**
     * redraw on size/format change.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "surfaceChanged()");
        // Fits the largest 458:407 area into the view. E.g. 1080x1700: 1080*407/458 ≈ 959.7 <
        // 1700, so the height becomes 959.7. E.g. 1920x1080: 1080 is not above 1706.2, so the
        // width becomes 1080*458/407 ≈ 1215.3.
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();

        if (surfaceViewHeight > surfaceViewWidth * 407 / 458)
            surfaceViewHeight = surfaceViewWidth * 407 / 458;
        else
            surfaceViewWidth = surfaceViewHeight * 458 / 407;

        // A sheet bitmap larger than the 458x407 reference is never shown above its own pixel
        // size, so large sheets are not enlarged.
        if ( sheetBitmap != null
                && sheetBitmap.getWidth() > 458
                && surfaceViewWidth > sheetBitmap.getWidth() )
            surfaceViewWidth = sheetBitmap.getWidth();
        if ( sheetBitmap != null
                && sheetBitmap.getHeight() > 407
                && surfaceViewHeight > sheetBitmap.getHeight() )
            surfaceViewHeight = sheetBitmap.getHeight();


        // Rescales the existing Img when the width changes, e.g. a rotation, so it keeps the same
        // place relative to the sheet; on the first layout lastSurfaceViewWidth is 0 and this is
        // skipped.
        if ( !mImages.isEmpty() && lastSurfaceViewWidth > 0 &&
                lastSurfaceViewWidth != surfaceViewWidth ) {
            mImages.get(0).adjustScaling(lastSurfaceViewWidth, surfaceViewWidth);
        }
        lastSurfaceViewWidth = surfaceViewWidth;

        // A mask bitmap marks a sheet with a hole: then only the face-in-hole button is shown,
        // otherwise only the place-on-top button.
        Bitmap holeTest = TemplateManager.getMaskBitmap(this, sheetType);
        boolean hasHole = holeTest != null;
        ImageButton
                btn = (ImageButton) findViewById(R.id.drawModePlaceOntop);
        btn.setVisibility(hasHole ? View.INVISIBLE : View.VISIBLE);
        btn = (ImageButton) findViewById(R.id.drawModeFaceInHole);
        btn.setVisibility(hasHole ? View.VISIBLE : View.INVISIBLE);


        renewBackground();
    }

    /**
     * Initial draw when created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Same 458:407 fit as surfaceChanged, followed by fixed caps of 1054 and 937, which keep
        // nearly the same ratio (1054*407/458 ≈ 936.6).
        surfaceViewWidth = surfaceView.getWidth();
        surfaceViewHeight = surfaceView.getHeight();

        if (surfaceViewHeight > surfaceViewWidth * 407 / 458)
            surfaceViewHeight = surfaceViewWidth * 407 / 458;
        else
            surfaceViewWidth = surfaceViewHeight * 458 / 407;

        if (surfaceViewWidth > 1054)
            surfaceViewWidth = 1054;
        if (surfaceViewHeight > 937)
            surfaceViewHeight = 937;

        lastSurfaceViewWidth = surfaceViewWidth;

        // The Img is created once, here, after the surface size is known, because its constructor
        // converts stored positions using surfaceViewWidth and surfaceViewHeight.
        if (mImages.isEmpty())
            mImages.add(new Img());

        renewBackground();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Set by generateNote only when saving throws; CommitChangesTask shows it in its error toast.
     */
    private String errorMsg = null;


    /**
     * generate Note from template, text and photo
     * and save it to internal disk
     */
    boolean generateNote() {
        // get essential info on screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The first save not coming from chat forces always-on-top once, and the preference makes
        // sure this happens only one time; this overrides the value that CommitChangesTask passed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        if ( !sp.getBoolean("forcedAlwaysOnTopOnce", false )
                && !this.getIntent().getBooleanExtra("EXTRA_IS_FROM_CHAT", false )) {
            alwaysOnTop = true;
            sp.edit().putBoolean("forcedAlwaysOnTopOnce", true).apply();
        }


        // get settings from db
        DataAdapter da = new DataAdapter();
        // Runs on a task thread from CommitChangesTask and SetWallpaperTask. It writes the
        // placement to the note row, renders note and preview, then saves the composed sheet as a
        // PNG; any failed step makes it return false.
        da.open(false);
        DataAdapter.LoveNoteInfo ni = da.fetchLoveNote(idFromIntent);

        if (ni != null && ni.hasPhoto()) {
            // set center point and scale relative to a width of 458
            if (scaleAndRotateMode != 1) {

                // Screen values go back to the 458-wide reference, e.g. scale 2.0 on a 916-wide
                // area is stored as 1.0. The angle is stored in whole degrees, snapped to steps of
                // 5.
                ni.setPhotoScaling(
                    (int) (mImages.get(0).getCenterX() * 458 / surfaceViewWidth),
                    (int) (mImages.get(0).getCenterY() * 458 / surfaceViewWidth),
                    mImages.get(0).getScale() * 458 / surfaceViewWidth,
                    mImages.get(0).getSnappedAngle());
            } else {
                // Mode 1 stores no placement, so the photo is composed into the sheet without a
                // manual transform.
                ni.setPhotoNoScaling();
            }

            ni.setSheetType(sheetType);
            da.updateLoveNote(ni);
        }


        // render lovenote sheet
        boolean returnValue = true;
        // A missing note or a failed render marks the save as failed, but the PNG export below is
        // still attempted.
        if (ni == null
                || DrawingHelpers.renderAndSaveNoteAndPreview(this, da, ni) == null)
            returnValue = false;


        // save as image
        FileOutputStream fos = null;
        try {
            Bitmap
                sheet = TemplateManager.getSheetBitmap(this, sheetType),
                mask = TemplateManager.getMaskBitmap(this, sheetType);
            Bitmap result = DrawingHelpers.getSheetBitmap(da, sheet, mask, ni);

            // The composed sheet is saved under the note id, whole, as PNG at quality 100.
            fos = da.openSheetFileOutput(idFromIntent);
            result.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Throwable e) {
            // Throwable is caught, so errors such as running out of memory while composing also
            // end in a failed result with a message instead of crashing the task.
            returnValue = false;
            errorMsg = e.toString();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
	    }
		da.close();

        return returnValue;
    }

    /**
     * Sent back to the caller as EXTRA_ALWAYS_ONTOP; the task constructor sets it, and
     * generateNote can later force it to true.
     */
    private boolean alwaysOnTop;



    /**
     * Saves on a background thread and then always finishes the activity, whether or not the save
     * worked, after setting a result and starting UpdateService.
     */
    private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
        public CommitChangesTask(boolean alwaysOnTop) {
            PhotoNoteActivity.this.alwaysOnTop = alwaysOnTop;
        }


        @Override
        protected void onPreExecute() {
            Log.d("CommitChangesTask","onPreExecute()");

            // The dialog is stored in the activity's field so that onDestroy can dismiss it if the
            // activity is destroyed first.
            progressDialog =
                    ProgressDialog.show(PhotoNoteActivity.this,
                        null, getResources().getString(R.string.saving), true);
        }

        @Override
        @SuppressLint("WorldReadableFiles")
        protected Boolean doInBackground(Void... unused) {
            Log.d("CommitChangesTask","doInBackground()");
            // The analytics event is sent whether or not generateNote succeeded.
            boolean result = generateNote();

            Tracker t = App.getTracker(App.TrackerName.GLOBAL_TRACKER);
            // Set screen name.
            t.setScreenName("PhotoNote");

            // Send an event.
            t.send(new HitBuilders.EventBuilder()
                    .setAction("savePhoto")
                    .setCategory("myEventCategory")
                    .build());

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("CommitChangesTask","onPostExecute()");
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ignored) {}

            // On failure the user sees an alert title followed by errorMsg, but the activity still
            // finishes.
            if ( !result )
                Toast.makeText(App.getContext(),
                        App.getContext().getResources().getString
                                (android.R.string.dialog_alert_title) + ": "
                                + errorMsg,
                    Toast.LENGTH_LONG).show();


            Intent i = new Intent(App.getContext(), PhotoNoteActivity.class);
            i.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
            i.putExtra("EXTRA_ID", idFromIntent);

            // Result 2 signals a failed save to the caller; the intent carries the note id and the
            // always-on-top flag either way.
            setResult(result ? RESULT_OK : 2, i);

            // Starts UpdateService with ACTION_UPDATE after every save attempt.
            Intent intent = new Intent("ACTION_UPDATE",
                    null,
                    App.getContext(),
                    UpdateService.class);
            startService(intent);

            finish();
        }
    }

    /**
     * Either clears the system wallpaper or regenerates the note and builds a wallpaper from it
     * with the given id, alpha and tile count, on a background thread.
     */
    private class SetWallpaperTask
            extends AsyncTask<Void, Long, Boolean>
    {
        /**
         * A dialog of its own, separate from the activity's field, so that a running save dialog
         * is not replaced.
         */
        private ProgressDialog progressDialog;
        long wallpaperId;
        int alpha, tiles;

        public SetWallpaperTask(long wallpaperId, int alpha, int tiles) {
            super();
            this.wallpaperId = wallpaperId;
            this.alpha = alpha;
            this.tiles = tiles;
        }

        @Override
        protected void onPreExecute() {
            progressDialog =
                    ProgressDialog.show(PhotoNoteActivity.this, null,
                            getResources().getString(R.string.saving), true);
        }

        @Override
        @SuppressLint("ServiceCast")
        protected Boolean doInBackground(Void... unused) {
            // A tile count below 1, e.g. the -1 passed for wallpaper mode 0, clears the wallpaper;
            // errors while clearing are ignored and the task still returns true.
            if (this.tiles < 1) {
                WallpaperManager mgr = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
                try {
                    mgr.clear();
                } catch (IOException e) {
                }
            } else {
                // The note is saved first, so the wallpaper is built from its current placement.
                generateNote();
                DrawingHelpers.generateWallpaper(PhotoNoteActivity.this,
                        this.wallpaperId, this.alpha, this.tiles);
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onPostExecute()");
            try {
                // A dismiss that fails, e.g. when the window is gone, is ignored.
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored) {}
        }
    }



    //
    // options menu
    //
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onCreateOptionsMenu()");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_menu, menu);

        // The wallpaper items are dropped entirely unless DetectHomeScreen.hasSupportedHome() is
        // true.
        if (!DetectHomeScreen.hasSupportedHome()) {
            menu.removeItem(R.id.photo_restoreWallPaper);
            menu.removeItem(R.id.photo_setWallPaper);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences
                sp = PreferenceManager.getDefaultSharedPreferences(this);
        // "Restore wallpaper" is shown only while this note (with a known id) is the one stored as
        // the wallpaper.
        long wallpaper = sp.getLong("wallpaperId", -1);
        MenuItem item = menu.findItem(R.id.photo_restoreWallPaper);
        if (item != null)
            item.setVisible(idFromIntent != -1 && wallpaper == idFromIntent);

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("ServiceCast")
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onOptionsItemSelected()");
        int id = item.getItemId();

        // The up button discards changes, like the discard button.
        if (id == android.R.id.home) {
            onDiscardButtonClick(null);
            return true;
        } else if (id == R.id.photo_changeSheet) {

            DataAdapter da = new DataAdapter();
            da.open(true);
            DataAdapter.LoveNoteInfo
                    ni = da.fetchLoveNote(idFromIntent);
            da.close();
            Intent chooseLayout = new Intent(this, ChooseSheetActivity.class);
            // The chooser gets the sheet type stored in the database when the note exists,
            // otherwise the one held here; the result comes back with request code 1900.
            chooseLayout.putExtra("EXTRA_SHEET", ni != null ? ni.getSheetType() : sheetType);
            chooseLayout.putExtra("EXTRA_ID", idFromIntent);
            startActivityForResult(chooseLayout, 1900);
            return true;
        } else if (id == R.id.photo_setWallPaper) {

            DataAdapter da = new DataAdapter();
            da.open(true);
            DataAdapter.LoveNoteInfo
                    ni = da.fetchLoveNote(idFromIntent);
            // The note and preview are rendered and saved before WallpaperActivity starts; its
            // result comes back with request code 1901.
            DrawingHelpers.renderAndSaveNoteAndPreview(this, da, ni);
            da.close();

            Intent
                i = new Intent(this, WallpaperActivity.class);
            i.putExtra("EXTRA_ID", idFromIntent);
            startActivityForResult(i, 1901);
            return true;
        } else if (id == R.id.photo_restoreWallPaper) {

            SharedPreferences
                    sp =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // Forgets which note is the wallpaper and clears the system wallpaper; errors while
            // clearing are ignored.
            sp.edit().putLong("wallpaperId", -1).putInt("wallpaperTiles", 0).apply();
            WallpaperManager mgr = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
            try {
                mgr.clear();
            } catch (IOException ignored) {
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    //
    // button clicks
    //
    public void onAlwaysOnTopClick(View view) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onAlwaysOnTopClick()");
        // The finishing guard lets only one commit task start, however often the button is
        // pressed.
        if (!finishing) {
            finishing = true;
            CommitChangesTask
                    cct = new CommitChangesTask(true);
            cct.execute();
        }
    }

    /**
     * The photo flag is cleared in the database first, so the following save skips storing a
     * placement, since generateNote writes it only for notes with a photo.
     */
    public void onRemoveImageClick(View view) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onRemoveImageClick()");
        DataAdapter da = new DataAdapter();
        da.open(false);
        DataAdapter.LoveNoteInfo
                ni = da.fetchLoveNote(idFromIntent);
        if ( ni != null ) {
            ni.setHasPhoto(false);
            da.updateLoveNote(ni);
        }
        da.close();
        onSaveButtonClick(view);
    }



    /**
     * Set when a commit starts and cleared in onResume; while set, further saves and discards are
     * ignored.
     */
    private boolean finishing = false;
    public void onSaveButtonClick(View view) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onSaveButtonClick()");

        if ( !finishing ) {
            finishing = true;
            App.startAsyncTask(new CommitChangesTask(false));
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves instead of leaving only when modified is true, which in this class happens
        // only after a successful wallpaper result; the task finishes the activity. Otherwise the
        // default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The commit runs in the background and finishes the activity when done.
            if (modified) {
                if (!finishing) {
                    finishing = true;
                    CommitChangesTask
                            cct = new CommitChangesTask(false);
                    cct.execute();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Discard changes
    public void onDiscardButtonClick(View view) {
        Log.d(TAG_PHOTO_NOTE_ACTIVITY, "onDiscardButtonClick()");
        // A discard during a running commit is ignored, so it cannot cancel the result that the
        // commit will set.
        if ( !finishing ) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * helper method for drawing.
     */
    private void draw() {
        // lockCanvas returns null while no surface is available, e.g. before surfaceCreated, and
        // then nothing is drawn.
        Canvas canvas = holder.lockCanvas();
        if ( canvas != null ) {
            canvas.drawColor(Color.BLACK);
            int numImgs = mImages.size();
            for (int i = 0; i < numImgs; i++) {
                Img img = mImages.get(i);
                if (img != null)
                    img.draw(canvas);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Time of the last redraw during a drag; static, so it is shared by all instances and drives
     * the throttle in setPositionAndScale.
     */
    static long lastDrawn = 0;


    //
    // draw sheet & photo
    //
    // contains photo bitmap & data
    class Img {
        /**
         * Decoded photo, or null when loading failed; a null bitmap skips all photo drawing.
         */
        private Bitmap bitmap;

        /**
         * Center of the photo in surface pixels; the bounding box from setPos is always symmetric
         * around it.
         */
        private float centerX, centerY;
        private float scale;
        /**
         * Rotation in radians as the controller reports it; drawing and saving use getSnappedAngle
         * instead.
         */
        private float angle;
        /**
         * Bitmap size in pixels, used by setPos for the minimum scale and the bounding box; both
         * stay 0 when loading failed.
         */
        private int width, height;

        /**
         * Axis-aligned box of the scaled photo, ignoring rotation; used for hit testing, corner
         * marks and the close button.
         */
        private float minX, minY;
        private float maxX, maxY;

        /**
         * Builds the only Img. It loads the photo, then picks its placement and sets
         * scaleAndRotateMode and the mode buttons as a side effect.
         */
        public Img() {
            load();

            DataAdapter da = new DataAdapter();
            da.open(true);
            DataAdapter.LoveNoteInfo ni = da.fetchLoveNote(idFromIntent);
            da.close();

            if (ni != null && bitmap != null) {
                // A saved instance state wins: a non-zero scale means onSaveInstanceState ran, and
                // its 458-based values are scaled to the current width, e.g. center 300 at width
                // 916 becomes 600.
                if (initialImgScale != 0) {
                    scale = initialImgScale * surfaceViewWidth / 458;
                    setPos(initialImgCenterX * surfaceViewWidth / 458,
                            initialImgCenterY * surfaceViewWidth / 458, scale,
                            initialImgAngle);
                } else {

                    // Without saved state, the mode follows the note: an unscaled photo gives mode
                    // 1, a scaled one gives mode 2 with a mask and mode 0 without one.
                    Bitmap mask = TemplateManager.getMaskBitmap(PhotoNoteActivity.this, sheetType);
                    boolean hasHole = mask != null;
                    ImageButton
                            btn = (ImageButton) findViewById(R.id.drawModePlaceOntop);
                    btn.setVisibility(hasHole ? View.INVISIBLE : View.VISIBLE);
                    btn = (ImageButton) findViewById(R.id.drawModeFaceInHole);
                    btn.setVisibility(hasHole ? View.VISIBLE : View.INVISIBLE);
                    scaleAndRotateMode = ni.hasScaledPhoto() ? (short) (hasHole ? 2 : 0) : 1;

                    // A non-zero stored center x means the database holds a placement; its angle
                    // is stored in degrees and is converted here to radians.
                    if (ni.getPhotoCenterX() != 0) {
                        scale = ni.getPhotoScale() * surfaceViewWidth / 458;
                        setPos(ni.getPhotoCenterX() * surfaceViewWidth / 458,
                                ni.getPhotoCenterY() * surfaceViewWidth / 458,
                                scale, ni.getPhotoAngle() * (float) Math.PI / 180);
                    } else {
                        // Otherwise the photo is centered and fitted whole, e.g. a 2000x1000 photo
                        // in a 916x814 area gets min(0.458, 0.814) = 0.458.
                        scale = Math.min(surfaceViewWidth / bitmap.getWidth(),
                                surfaceViewHeight / bitmap.getHeight());
                        setPos(surfaceViewWidth / 2, surfaceViewHeight / 2,
                                scale, 0);
                    }
                }

                // Seeds two touch points at 3/4 of the half-width left and right of the center,
                // marked as not down, so the first frame shows two outlined circles joined by a
                // line.
                if (scaleAndRotateMode != 1) {
                    float[] trackedX = new float[2];
                    trackedX[0] = centerX - (centerX - minX) * 3 / 4;
                    trackedX[1] = centerX + (centerX - minX) * 3 / 4;
                    float[] trackedY = new float[2];
                    trackedY[0] = trackedY[1] = centerY;
                    float[] pressure = { 1.0f, 1.0f };
                    int[] touchPoint = { 0, 0 };
                    mCurrTouchPoint.set(2,
                            trackedX, trackedY, pressure, touchPoint, 0, false,
                            0);

                }

            }
        }

        /**
         * Load the image from disk
         * into the internal bitmap object.
         */
        public void load() {
            // Reads the whole photo file into memory and decodes it. Any failure is only logged
            // and leaves bitmap null; setPos(0, 0, 1, 0) then gives the box a defined starting
            // state.
            FileInputStream fis = null;
            DataAdapter da = new DataAdapter();
            try {
                File file = da.getPhotoFile(idFromIntent);
                // The buffer is sized from the file length, so the cast limits it to files under 2
                // GB.
                byte[] bytes = new byte[(int)file.length()];

                fis = da.openPhotoFileInput(idFromIntent);
                fis.read(bytes);

                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
            } catch (Throwable t) {
                Log.d(TAG_PHOTO_NOTE_ACTIVITY, ": " + t);
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
            }

            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            setPos(0, 0, 1, 0);

        }

        /**
         * Entry point for MultiTouchController updates; the controller's offsets are used as the
         * photo's center.
         */
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            return setPos(newImgPosAndScale.getXOff(),
                    newImgPosAndScale.getYOff(), newImgPosAndScale.getScale(),
                    newImgPosAndScale.getAngle());
        }

        /**
         * Keeps the photo at the same relative place when the width changes, e.g. from 916 to 458
         * every value halves: center 600 becomes 300 and scale 2 becomes 1.
         */
        void adjustScaling(float lastSurfaceViewWidth, float surfaceViewWidth) {
            setPos(this.centerX * surfaceViewWidth / lastSurfaceViewWidth,
                this.centerY * surfaceViewWidth / lastSurfaceViewWidth,
                this.scale * surfaceViewWidth / lastSurfaceViewWidth,
                this.angle);
        }

        private boolean setPos(float centerX, float centerY, float scale,
                               float angle) {
            float fingerX = centerX, fingerY = centerY;
            // The scale is raised so both sides are at least 20 dp on screen, e.g. density 2 and
            // height 400 give a minimum of 0.1. The test uses the size in pixels, so it is skipped
            // for neither side.
            if (scale < 20 * getResources().getDisplayMetrics().density / height)
                scale = 20 * getResources().getDisplayMetrics().density / height;
            if (scale < 20 * getResources().getDisplayMetrics().density / width)
                scale = 20 * getResources().getDisplayMetrics().density / width;
            // Half the size is taken in whole pixels (integer division) before scaling, so odd
            // sizes lose half a pixel.
            float minX = fingerX - width / 2 * scale, minY = fingerY
                - height / 2 * scale;
            float maxX = fingerX + width / 2 * scale, maxY = fingerY
                + height / 2 * scale;

            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
            this.angle = angle;

			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;

			return true;
		}

        /**
         * Hit test against the unrotated box from setPos; the edges count as inside.
         */
        public boolean containsPoint(float scaledTouchPointX,
                float scaledTouchPointY) {
			return (scaledTouchPointX >= minX && scaledTouchPointX <= maxX
					&& scaledTouchPointY >= minY && scaledTouchPointY <= maxY);

		}

		public void draw(Canvas canvas) {
			Matrix mMatrix = new Matrix();

			// In mode 2 the sheet is drawn last, over the photo, so here it is drawn first only in
			// modes 0 and 1.
			if ( sheetBitmap != null && scaleAndRotateMode != 2 ) {
                float          sheetScale =
                                       Math.min(surfaceViewWidth / sheetBitmap.getWidth(),
                                           surfaceViewHeight / sheetBitmap.getHeight());

                mMatrix.postScale(sheetScale, sheetScale);
                canvas.drawBitmap(sheetBitmap, mMatrix, null);
                mMatrix.reset();
            }

            if (scaleAndRotateMode != 1 && bitmap != null) {
                // The center is taken from the box again, which matches the center set by setPos
                // since the box is symmetric around it.
                centerX = (minX + maxX) / 2;
                centerY = (minY + maxY) / 2;

                // The bitmap center is moved to the origin, rotated by the snapped angle, moved to
                // the photo center, then scaled about that center, so scaling never shifts the
                // photo.
                mMatrix.setTranslate(-bitmap.getWidth() / 2,
                        -bitmap.getHeight() / 2);
                int snappedAngle = getSnappedAngle();
                mMatrix.postRotate(snappedAngle);
                mMatrix.postTranslate(centerX, centerY);
                mMatrix.postScale(scale, scale, centerX, centerY);

                canvas.drawBitmap(bitmap, mMatrix, null);

                Paint paint = new Paint();
                // At most 6 touch points are drawn, with a radius of 30 px + 25 dp; while a finger
                // is down they are filled, and the outline then turns light gray.
                int numPoints = mCurrTouchPoint.getNumTouchPoints();
                float xs[] = mCurrTouchPoint.getXs();
                float ys[] = mCurrTouchPoint.getYs();
                paint.setStrokeWidth(4.0f);
                paint.setColor(0x7fffffff);
                if (mCurrTouchPoint.isDown()) {
                    paint.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < numPoints && i < 6; i++) {
                        canvas.drawCircle(xs[i],
                                ys[i],
                        30 + 25 * getResources().getDisplayMetrics().density,
                            paint);
                    }
                    paint.setColor(0xffdddddd);
                }
                paint.setStyle(Paint.Style.STROKE);
                // Draw circles around trackball/touch points
                for (int i = 0; i < numPoints && i < 6; i++) {
                    canvas.drawCircle(xs[i],
                            ys[i],
                    30 + 25 * getResources().getDisplayMetrics().density,
                        paint);
                }

                // Draw line between two points

                if (numPoints >= 2)
                    canvas.drawLine(xs[0], ys[0], xs[1], ys[1], paint);

                // Each guide is drawn black and thick first, then white and thinner on top, so the
                // crosshair and corner marks stay visible on both light and dark photos.
                paint.setColor(0xff000000);
                paint.setStrokeWidth(9);
                canvas.drawLine(centerX - 41, centerY, centerX + 41, centerY,
                    paint);
                canvas.drawLine(centerX, centerY - 41, centerX, centerY + 41,
                    paint);

                canvas.drawLine(minX - 2, minY, minX + 31, minY, paint);
                canvas.drawLine(minX, minY - 2, minX, minY + 31, paint);
                canvas.drawLine(maxX + 2, minY, maxX - 31, minY, paint);
                canvas.drawLine(maxX, minY - 2, maxX, minY + 31, paint);
                canvas.drawLine(minX - 2, maxY, minX + 31, maxY, paint);
                canvas.drawLine(minX, maxY + 2, minX, maxY - 31, paint);
                canvas.drawLine(maxX + 2, maxY, maxX - 31, maxY, paint);
                canvas.drawLine(maxX, maxY + 2, maxX, maxY - 31, paint);


                paint.setColor(0xffffffff);
                paint.setStrokeWidth(5);
                canvas.drawLine(centerX - 40, centerY, centerX + 40, centerY,
                    paint);
                canvas.drawLine(centerX, centerY - 40, centerX, centerY + 40,
                    paint);

                canvas.drawLine(minX - 1, minY, minX + 30, minY, paint);
                canvas.drawLine(minX, minY - 1, minX, minY + 30, paint);
                canvas.drawLine(maxX + 1, minY, maxX - 30, minY, paint);
                canvas.drawLine(maxX, minY - 1, maxX, minY + 30, paint);
                canvas.drawLine(minX - 1, maxY, minX + 30, maxY, paint);
                canvas.drawLine(minX, maxY + 1, minX, maxY - 30, paint);
                canvas.drawLine(maxX + 1, maxY, maxX - 30, maxY, paint);
                canvas.drawLine(maxX, maxY + 1, maxX, maxY - 30, paint);


                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(2);
                paint.setTextSize(28);
                paint.setColor(0xffffffff);
                // Shows the snapped angle in degrees next to the crosshair.
                canvas.drawText(snappedAngle + "\u00B0", centerX + 11, centerY - 9, paint);

                // Puts the close button at the top edge and the right edge of the photo's box, in
                // view coordinates.
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                params.topMargin = (int) minY;
                params.rightMargin = surfaceView.getWidth() - (int) maxX;
                closeButton.setLayoutParams(params);

                // Mode 2 draws the sheet over the photo, after the guides, so the sheet also
                // covers them.
                if ( sheetBitmap != null && scaleAndRotateMode == 2 ) {
                    mMatrix.reset();
                    float sheetScale = Math.min(surfaceViewWidth / sheetBitmap.getWidth(), surfaceViewHeight / sheetBitmap.getHeight());
                    mMatrix.postScale(sheetScale, sheetScale);
                    canvas.drawBitmap(sheetBitmap, mMatrix, null);
                }

            } else {
                // With no live photo (mode 1 or no bitmap), the close button goes to the top right
                // of the drawing area inside the frame.
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) closeButton.getLayoutParams();
                params.topMargin = 0;
                params.rightMargin = (int) ((
                    (FrameLayout)findViewById(R.id.surfaceFrame)).getWidth() - surfaceViewWidth);
                closeButton.setLayoutParams(params);

            }

        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScale() {
            return scale;
        }

        public float getAngle() {
            return angle;
        }
        /**
         * Rounds to the nearest 5 degrees in 0..355. E.g. 0.1 rad: 0.1*36/π ≈ 1.146, plus 360.5 is
         * 361.646, cast to 361, times 5 is 1805, mod 360 is 5. The added 360 keeps angles down to
         * about -1800 degrees non-negative.
         */
        public int getSnappedAngle() {
            return (int)
                    ((this.angle * 36 / (float)Math.PI) + 360.5f)
                            *5%360
                    ;
        }
	}

	//
	// Interface methods for MultiTouchController
	//
	/**
	 * Get the image that is under the single-touch point, or return null
	 * (canceling the drag op) if none
	 */
	public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
		// The list is searched from the end, because the last Img is drawn last and is therefore
		// on top.
		float x = touchPoint.getX(), y = touchPoint.getY();
		// Try to return the topmost object under the touch point
		for (int i = mImages.size() - 1; i >= 0; i--) {
			Img img = mImages.get(i);
			if (img.containsPoint(x, y))
				return img;
		}
		return null;
	}

	/**
	 * Select an object for dragging. Called whenever an object is found to be
	 * under the point (non-null is returned by getDraggableObjectAtPoint()) and
	 * a drag operation is starting. Called with null when drag op ends.
	 */
	public void selectObject(Img obj, PointInfo touchPoint) {
		// Moving the Img to the end of the list makes it drawn last and found first by the next
		// hit test.
		if (obj != null) {
			mImages.remove(obj);
			mImages.add(obj);
		}
		// A null object marks the end of a drag; the touch point is still copied so the guide
		// circles update.
		mCurrTouchPoint.set(touchPoint);
		draw();
	}

	/**
	 * Get the current position and scale of the selected image. Called whenever
	 * a drag starts or is reset.
	 */
	public void getPositionAndScale(Img obj,
			PositionAndScale objPosAndScaleOut) {
		// Gives the controller the current center, scale and unsnapped angle, so a drag continues
		// from where the photo is.
		objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
				obj.getScale(), obj.getAngle());
	}

	/**
	 * Set the position and scale of the dragged/stretched image.
	 */
	public boolean setPositionAndScale(Img img,
			PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
		// Redraws are limited to one every 33 ms, about 30 per second; updates in between change
		// the Img but are not drawn until the next one.
		boolean ok = img.setPos(newImgPosAndScale);
		if (ok) {
			mCurrTouchPoint.set(touchPoint);
			long now = System.currentTimeMillis();
			if ( now - lastDrawn >= 33 ) {
                draw();
                lastDrawn = now;
            }
        }
        return ok;
	}

}
