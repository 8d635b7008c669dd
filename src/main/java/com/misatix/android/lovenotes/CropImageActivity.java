/*
 * Lets the user place a rotatable crop frame over a photo and saves the cropped area as a love
 * note's picture. onCreate decodes the image and turns it upright from its EXIF orientation. The
 * surface callbacks size the view and build the frame. Touches go through a MultiTouchController,
 * which picks a corner, edge or the whole frame and moves it, with redraws limited in rate. The
 * frame is kept in surface pixels and divided by the fit scale whenever it is saved or used for
 * cropping. Saving runs an AsyncTask that draws the crop, writes the database row and the PNG,
 * then returns a result or opens the photo note screen.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.misatix.android.lovenotes.App.TrackerName;
import com.misatix.android.lovenotes.DataAdapter.LoveNoteInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class CropImageActivity extends Activity
		implements OnTouchListener, MultiTouchObjectCanvas<CropImageActivity.FramePart>,
		SurfaceHolder.Callback {
	/**
	 * Asks this activity for the draggable part under a touch and for its position, and passes
	 * drag and pinch results back through setPositionAndScale.
	 */
	private final MultiTouchController<FramePart> multiTouchController =
		new MultiTouchController<CropImageActivity.FramePart>(this);
	private final PointInfo mCurrTouchPoint = new PointInfo();

	/**
	 * Decoded and upright source image, sized by DrawingHelpers.masterSize[0]; every coordinate
	 * change divides or multiplies by its fit scale to the surface.
	 */
	Bitmap bitmap;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;

	/**
	 * The crop frame in surface pixels; it is null until surfaceCreated runs.
	 */
	FrameCore frame;

	/**
	 * Frame geometry in bitmap pixels, with the angle in radians, filled from the saved state or
	 * by surfaceDestroyed; a positive width tells surfaceCreated to rebuild the frame from these
	 * values.
	 */
	private float initialCropWidth;
	private float initialCropAngle;
	private float initialCropCenterX;
	private float initialCropHeight;
	private float initialCropCenterY;
	/**
	 * Surface size read in surfaceCreated and surfaceChanged, and used to compute the fit scale
	 * min(surfaceWidth / bitmapWidth, surfaceHeight / bitmapHeight).
	 */
	private float surfaceViewHeight;
	private float surfaceViewWidth;

	private ProgressDialog progressDialog;

	/**
	 * Time of the last redraw during a drag. It is static, so all instances of this activity share
	 * it.
	 */
	static long lastDrawn;
	boolean modified;
	/**
	 * Set once saving starts, so a second save click and the discard button are ignored from then
	 * on.
	 */
	boolean finishing;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CropImageActivity", "onCreate()");
		Intent intent = getIntent();
		String imagePath = intent.getStringExtra("EXTRA_IMAGE_PATH");

		Bundle extras = null;
		// Only a restored state supplies the initial crop; on a first launch the fields stay 0 and
		// surfaceCreated uses the default frame.
		if(savedInstanceState != null) {
			extras = savedInstanceState;
		}
		if(extras != null) {
			initialCropCenterX = extras.getFloat("CropCenterX");
			initialCropCenterY = extras.getFloat("CropCenterY");
			initialCropWidth = extras.getFloat("CropWidth");
			initialCropHeight = extras.getFloat("CropHeight");
			initialCropAngle = extras.getFloat("CropAngle");
		}

		bitmap = App.decodeFile(imagePath, DrawingHelpers.masterSize[0]);
		if(bitmap != null) {
			try {
				ExifInterface exif = new ExifInterface(imagePath);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, -1);
				// Rotations of 90, 180 and 270 degrees are applied. Any other value, including the
				// -1 default when the tag is missing, leaves the matrix as identity, so the image
				// is not rotated.
				if(orientation != ExifInterface.ORIENTATION_NORMAL) {
					Matrix matrix = new Matrix();
					if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						matrix.postRotate(90);
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						matrix.postRotate(180);
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						matrix.postRotate(270);
					}
					bitmap = Bitmap.createBitmap(
							bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			} catch(IOException e) {
				Log.d("CropImageActivity", "doInBackground(): " + e);
				bitmap = null;
			}
		}
		// Reached when decoding failed or the EXIF read threw; the activity shows the path and
		// finishes.
		if(bitmap == null) {
			Toast.makeText(App.getContext(), "image not available: " + imagePath, Toast.LENGTH_LONG)
			             .show();
			finish();
		}

		// A null configuration skips the super call and the log, so this only inflates the layout
		// and registers the surface callback.
		onConfigurationChanged(null);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig != null) {
			Log.d("CropImageActivity", "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}
		// Each call inflates the layout again, so the new SurfaceView and holder must get the
		// touch listener and callback again, or drawing and touch input would stop.
		setContentView(R.layout.cropper);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		Log.d("CropImageActivity", "onSaveInstanceState()");
		try {
			// Converts the frame from surface pixels back to bitmap pixels, so the restore works
			// even if the new surface has another size. Example: min 0.5 and frame width 400 give
			// a stored width of 800. Exceptions, for example when frame is still null, are only
			// printed.
			float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());

			outstate.putFloat("CropCenterX", frame.centerX / min);
			outstate.putFloat("CropCenterY", frame.centerY / min);
			outstate.putFloat("CropWidth", frame.width / min);
			outstate.putFloat("CropHeight", frame.height / min);
			// The snapped angle in degrees is stored as radians, the unit FramePart.angle uses.
			float a = (float) (Math.PI * frame.getSnappedAngle() / 180);
			outstate.putFloat("CropAngle", a);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the current surface. draw returns early when no canvas can be locked, so calling
	 * this before the surface exists does nothing.
	 */
	public void renewBackground() {
		draw();
	}

	@Override
	protected void onResume() {
		super.onResume();
		renewBackground();
	}

	@Override
	protected void onDestroy() {
		try {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch(Exception e) {
			/*NOP*/
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("CropImageActivity", "onPause()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CropImageActivity", "onActivityResult(" + requestCode + ")");
		// Request code 0 is the PhotoNoteActivity that onPostExecute starts; its result is passed
		// on to this activity's caller.
		if(requestCode == 0) {
			setResult(resultCode,
					data);
			finish();
		}
	}

	public void onSaveButtonClick(View view) {
		Log.d("CropImageActivity", "onSaveButtonClick()");
		if(!finishing) {
			finishing = true;
			// Save goes through App.startAsyncTask, while the back key below calls execute
			// directly.
			App.startAsyncTask(new CommitChangesTask());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			onDiscardButtonClick(null);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Only a set modified flag triggers a save on back; the back key is then always passed
			// to the superclass.
			if(modified) {
				new CommitChangesTask().execute();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onDiscardButtonClick(View view) {
		Log.d("CropImageActivity", "onDiscardButtonClick()");
		// After a save has started, discard does nothing, so the commit task can still deliver its
		// result.
		if(!finishing) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void draw() {
		// lockCanvas returns null while no valid surface is available; the early return keeps
		// frame and the sizes from being read before surfaceCreated.
		Canvas canvas = holder.lockCanvas();
		if(canvas == null) {
			return;
		}
		canvas.drawColor(Color.BLACK);

		// The bitmap is scaled by the fit scale and anchored at the top-left, which makes surface
		// coordinates equal bitmap coordinates times min.
		float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
				surfaceViewHeight / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(min, min);
		canvas.drawBitmap(bitmap, matrix, null);

		Paint paint = new Paint();
		paint.setStyle(Style.STROKE);

		NinePatchDrawable resizeframe =
			(NinePatchDrawable) getResources()
			.getDrawable(R.drawable.resizeframe);
		if(resizeframe != null) {
			FramePart frame = this.frame;
			float centerX = frame.centerX;
			float width = frame.width;
			float centerY = frame.centerY;
			float height = frame.height;
			// The nine-patch is drawn as an axis-aligned box padded by 7 px on each side, and the
			// rotation below turns it around the frame center by the snapped angle.
			resizeframe.setBounds((int) (centerX - width / 2 - 7),
					(int) (centerY - height / 2 - 7),
					(int) (centerX + width / 2 + 7),
					(int) (centerY + height / 2 + 7));
			matrix.reset();
			float angle = frame.getSnappedAngle();
			matrix.postRotate(
					angle,
					frame.centerX,
					frame.centerY);
			canvas.setMatrix(matrix);
			resizeframe.draw(canvas);

			// The identity matrix is set back after the frame is drawn.
			matrix.reset();

			canvas.setMatrix(matrix);
		}
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// performClick is called on ACTION_UP, and the event is then handed to the controller,
		// whose return value decides whether the touch is consumed.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}
		return multiTouchController.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("CropImageActivity", "surfaceChanged()");
		// Only the cached sizes change here; the frame keeps its surface-pixel geometry and is not
		// rescaled to the new size.
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();
		draw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("CropImageActivity", "surfaceCreated()");

		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();

		float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
				surfaceViewHeight / bitmap.getHeight());

		// Values restored in bitmap pixels are multiplied by min to get surface pixels. Example:
		// stored center x 1000 with min 0.5 gives 500.
		if(initialCropWidth > 0) {
			frame = new FrameCore(
					initialCropCenterX * min,
					initialCropCenterY * min,
					initialCropWidth * min,
					initialCropHeight * min,
					initialCropAngle);
		} else {
			// Default frame: centered on the shown image and 4/5 of its size. Example: a 2000x1000
			// bitmap on a 1000x800 surface gives min 0.5, center (500, 250) and size 800x400.
			frame = new FrameCore(
					bitmap.getWidth() * min / 2,
					bitmap.getHeight() * min / 2,
					bitmap.getWidth() * min * 4 / 5,
					bitmap.getHeight() * min * 4 / 5,
					0);
		}
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Keeps the frame in bitmap pixels, so a later surfaceCreated, for example after the
		// activity is paused and resumed, rebuilds it at the new scale.
		if(frame != null) {
			float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			initialCropCenterX = frame.centerX / min;
			initialCropCenterY = frame.centerY / min;
			initialCropWidth = frame.width / min;
			initialCropHeight = frame.height / min;
			initialCropAngle = (float) (Math.PI * frame.getSnappedAngle() / 180);
		}
	}

	/**
	 * Base for the parts that can be dragged. Center and size are in surface pixels and the angle
	 * is in radians. The base setPos returns false, so a plain part takes no moves.
	 */
	class FramePart {
		float centerX;
		float centerY;
		float angle;
		float width;
		float height;

		public FramePart() {
			/*NOP*/
		}

		public boolean setPos(PositionAndScale positionAndScale) {
			return setPos(positionAndScale.getXOff(), positionAndScale.getYOff(),
					positionAndScale.getScale(), positionAndScale.getAngle());
		}

		/**
		 * Axis-aligned test that ignores angle; only FrameCore uses it, to catch drags inside the
		 * frame body.
		 */
		public boolean containsPoint(float x, float y) {
			return
			x >= centerX - width / 2 &&
			x <= centerX + width / 2 &&
			y >= centerY - height / 2 &&
			y <= centerY + height / 2;
		}

		public float getCenterX() {
			return centerX;
		}

		public float getCenterY() {
			return centerY;
		}

		public float getAngle() {
			return angle;
		}

		/**
		 * Rounds the radian angle to the nearest 5-degree step and returns it in degrees within
		 * [0, 360). The +360.5 keeps the value positive before it is truncated. Example: PI/4
		 * gives 9 + 360.5, which truncates to 369, and 369 * 5 % 360 = 45. Example: -PI/4 gives
		 * 351 * 5 % 360 = 315.
		 */
		public int getSnappedAngle() {
			return (int) (36 * angle / (float) Math.PI + 360.5f) * 5 % 360;
		}

		public float getScale() {
			return 1;
		}

		boolean setPos(float cx, float cy, float sx, float ang) {
			return false;
		}
	}

	/**
	 * The frame itself. It owns four corner handles and four edge handles, and recalcChildren
	 * moves them after each change of center, size or angle.
	 */
	class FrameCore extends FramePart {
		FrameCorner topleft;
		FrameCorner topright;
		FrameCorner bottomleft;
		FrameCorner bottomright;
		FrameEdge left;
		FrameEdge right;
		FrameEdge top;
		FrameEdge bottom;
		/**
		 * Size at scale 1. The controller's pinch scale multiplies these values, and the corner
		 * and edge handlers set them to the current size, so the next pinch starts from scale 1.
		 */
		float normWidth;
		float normHeight;

		FrameCore(float centerX, float centerY, float width, float height, float angle) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.normWidth = width;
			this.width = width;
			this.normHeight = height;
			this.height = height;
			this.angle = angle;
			// These corner positions are only starting values; recalcChildren overwrites them at
			// once from the snapped angle.
			topleft = new FrameCorner(centerX - width / 2, centerY + height / 2, this);
			topright = new FrameCorner(centerX + width / 2, centerY + height / 2, this);
			bottomleft = new FrameCorner(centerX - width / 2, centerY - height / 2, this);
			bottomright = new FrameCorner(centerX + width / 2, centerY - height / 2, this);
			left = new FrameEdge(topleft, bottomleft);
			right = new FrameEdge(topright, bottomright);
			top = new FrameEdge(topleft, topright);
			bottom = new FrameEdge(bottomleft, bottomright);
			recalcChildren();
		}

		/**
		 * Rotates the half-width and half-height vectors by the snapped angle to place the
		 * corners, then sets each edge to the midpoint of its two corners. Example at angle 0 with
		 * center (100,100) and size 80x40: topright (140,120), bottomright (140,80), topleft
		 * (60,120), bottomleft (60,80), left edge (60,100), top edge (100,120).
		 */
		public void recalcChildren() {
			topright.centerX = centerX + width / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180)
			- height / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180);
			topright.centerY = centerY + width / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180)
			+ height / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180);
			bottomright.centerX = centerX + width / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180)
			+ height / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180);
			bottomright.centerY = centerY + width / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180)
			- height / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180);
			topleft.centerX = centerX - width / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180)
			- height / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180);
			topleft.centerY = centerY - width / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180)
			+ height / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180);
			bottomleft.centerX = centerX - width / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180)
			+ height / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180);
			bottomleft.centerY = centerY - width / 2 * (float) Math.sin(Math.PI * getSnappedAngle() / 180)
			- height / 2 * (float) Math.cos(Math.PI * getSnappedAngle() / 180);
			left.centerX = (topleft.centerX + bottomleft.centerX) / 2;
			left.centerY = (topleft.centerY + bottomleft.centerY) / 2;
			top.centerX = (topleft.centerX + topright.centerX) / 2;
			top.centerY = (topleft.centerY + topright.centerY) / 2;
			right.centerX = (topright.centerX + bottomright.centerX) / 2;
			right.centerY = (topright.centerY + bottomright.centerY) / 2;
			bottom.centerX = (bottomleft.centerX + bottomright.centerX) / 2;
			bottom.centerY = (bottomleft.centerY + bottomright.centerY) / 2;
		}

		@Override
		boolean setPos(float cx, float cy, float sx, float ang) {
			// Pinch scale works on the norm size, not on the current size, so the scales do not
			// build up during one gesture.
			width = normWidth * sx;
			height = normHeight * sx;
			float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			// Clamps the center to the shown image, from 0 to bitmap size times min. Example: a
			// 2000 px wide bitmap at min 0.5 allows x from 0 to 1000. The raw angle is stored, and
			// every use snaps it.
			centerX = (cx < 0) ? 0 : (cx < bitmap.getWidth() * min) ? cx : bitmap.getWidth() * min;
			centerY = (cy < 0) ? 0 : (cy < bitmap.getHeight() * min) ? cy : bitmap.getHeight() * min;
			angle = ang;
			recalcChildren();
			return true;
		}

		@Override
		public float getScale() {
			return width / normWidth;
		}
	}

	/**
	 * A handle on one side of the frame. Dragging it moves only that side, and the opposite side
	 * stays in place.
	 */
	class FrameEdge extends FramePart {
		FrameCorner cornerA;
		FrameCorner cornerB;
		FrameCore parent;

		FrameEdge(FrameCorner cornerA, FrameCorner cornerB) {
			this.cornerA = cornerA;
			this.cornerB = cornerB;
			centerX = (this.cornerA.centerX + this.cornerB.centerX) / 2;
			centerY = (this.cornerA.centerY + this.cornerB.centerY) / 2;
			// The parent is taken from the first corner; the center set above is replaced when the
			// parent's constructor calls recalcChildren.
			parent = cornerA.parent;
		}

		@Override
		public boolean containsPoint(float x, float y) {
			// u is the projection of the touch onto the segment from cornerA to cornerB, as a
			// fraction of its length. Beyond either end, the distance to that corner is used;
			// between the ends, the distance to the projected point. A hit is within 20 px, since
			// 400 = 20 squared.
			double u = ((cornerB.centerX - cornerA.centerX) * (cornerB.centerX - cornerA.centerX) +
					(cornerB.centerY - cornerA.centerY) * (cornerB.centerY - cornerA.centerY));
			u = ((x - cornerA.centerX) * (cornerB.centerX - cornerA.centerX) +
					(y - cornerA.centerY) * (cornerB.centerY - cornerA.centerY))
					/ u;
			if(u < 0) {
				return (x - cornerA.centerX) * (x - cornerA.centerX) + (y - cornerA.centerY)
						* (y - cornerA.centerY) < 400;
			}
			if(u > 1) {
				return (x - cornerB.centerX) * (x - cornerB.centerX) + (y - cornerB.centerY)
						* (y - cornerB.centerY) < 400;
			}
			return (cornerA.centerX + (cornerB.centerX - cornerA.centerX) * u - x)
					* (cornerA.centerX + (cornerB.centerX - cornerA.centerX) * u - x)
					+ (cornerA.centerY + (cornerB.centerY - cornerA.centerY) * u - y)
					* (cornerA.centerY + (cornerB.centerY - cornerA.centerY) * u - y) < 400;
		}

		@Override
		boolean setPos(float cx, float cy, float sx, float ang) {
			// projection of the touch point onto the line from the frame center through this edge
			double u = ((centerX - parent.centerX) * (centerX - parent.centerX) +
					(centerY - parent.centerY) * (centerY - parent.centerY));
			u = ((cx - parent.centerX) * (centerX - parent.centerX) +
					(cy - parent.centerY) * (centerY - parent.centerY))
					/ u;
			// Shifts the center by half of the overshoot, so the opposite edge stays fixed.
			// Example: width 200, and the touch projects to u = 1.5 on the right edge. The center
			// moves 25 px, the width becomes 200 * 2.5 / 2 = 250, and the left edge stays at old
			// center - 100.
			parent.centerX =
				(float) (parent.centerX + (centerX - parent.centerX) * (u - 1) / 2);
			parent.centerY =
				(float) (parent.centerY + (centerY - parent.centerY) * (u - 1) / 2);
			double a = Math.atan2(centerY - parent.centerY, centerX - parent.centerX);
			// adding 4.25 * PI keeps the value positive and shifts the split by a quarter of PI
			if((a - parent.angle + 13.351768777756622) % Math.PI < Math.PI / 2) // left or right edge
			{
				// The new side is at least 20 dp, and at least 64 px after that.
				parent.width =
					(float) Math.max(
							20 * getResources().getDisplayMetrics().density,
							parent.width * (u + 1) / 2);
				if(parent.width < 64) {
					parent.width = 64;
				}
			} else // top or bottom edge
			{
				parent.height =
					(float) Math.max(
							20 * getResources().getDisplayMetrics().density,
							parent.height * (u + 1) / 2);
				if(parent.height < 64) {
					parent.height = 64;
				}
			}
			// Resets the norm size, so the controller's scale for the frame goes back to 1 after
			// an edge drag.
			parent.normWidth = parent.width;
			parent.normHeight = parent.height;
			parent.recalcChildren();
			return true;
		}
	}

	/**
	 * A handle at one corner. Dragging it keeps the opposite corner fixed, and the frame's size
	 * follows the drag.
	 */
	class FrameCorner extends FramePart {
		FrameCore parent;

		FrameCorner(float centerX, float centerY, FrameCore parent) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.parent = parent;
		}

		@Override
		public boolean containsPoint(float x, float y) {
			// A hit is within 30 px of the corner (900 = 30 squared), a wider radius than the
			// edges use. Corners are checked first, so they win where both overlap.
			return (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y) < 900;
		}

		@Override
		boolean setPos(float cx, float cy, float sx, float ang) {
			// The opposite corner is at 2 * center - this corner, and the new center is the
			// midpoint between it and the touch. Example: center (100,100), corner (140,120) and
			// touch (160,130) give opposite (60,80) and new center (110,105).
			parent.centerX = (parent.centerX + (parent.centerX - centerX) + cx) / 2;
			parent.centerY = (parent.centerY + (parent.centerY - centerY) + cy) / 2;
			double diagonal = Math.sqrt((cx - parent.centerX) * (cx - parent.centerX) +
					(cy - parent.centerY) * (cy - parent.centerY));
			// The angle is snapped in place, so the split of the diagonal below uses the same
			// angle that the drawing uses.
			parent.angle = (float) (Math.PI * parent.getSnappedAngle() / 180);
			double u = Math.atan2(cy - parent.centerY, cx - parent.centerX);
			// Angle of the diagonal relative to the frame, reduced modulo PI. Its cosine and sine
			// split the full diagonal into width and height. Example: from (110,105) to (160,130)
			// at angle 0, the half-diagonal is 55.9, a = atan2(25, 50), and the size is 100x50.
			double a = (u - parent.angle + 4 * Math.PI) % Math.PI;
			parent.width =
				Math.max(
						20 * getResources().getDisplayMetrics().density,
						Math.abs((float) (Math.cos(a) * diagonal * 2)));
			if(parent.width < 64) {
				parent.width = 64;
			}
			parent.height =
				Math.max(
						20 * getResources().getDisplayMetrics().density,
						Math.abs((float) (Math.sin(a) * diagonal * 2)));
			if(parent.height < 64) {
				parent.height = 64;
			}
			parent.normWidth = parent.width;
			parent.normHeight = parent.height;
			parent.recalcChildren();
			return true;
		}
	}

	/**
	 * Hit order is corners, then edges, then the body, so a touch near a corner resizes rather
	 * than moves the frame. null means nothing is picked.
	 */
	@Override
	public FramePart getDraggableObjectAtPoint(PointInfo touchPoint) {
		float x = touchPoint.getX();
		float y = touchPoint.getY();
		if(frame.topleft.containsPoint(x, y)) {
			return frame.topleft;
		} else if(frame.topright.containsPoint(x, y)) {
			return frame.topright;
		} else if(frame.bottomleft.containsPoint(x, y)) {
			return frame.bottomleft;
		} else if(frame.bottomright.containsPoint(x, y)) {
			return frame.bottomright;
		} else if(frame.left.containsPoint(x, y)) {
			return frame.left;
		} else if(frame.right.containsPoint(x, y)) {
			return frame.right;
		} else if(frame.top.containsPoint(x, y)) {
			return frame.top;
		} else if(frame.bottom.containsPoint(x, y)) {
			return frame.bottom;
		} else if(frame.containsPoint(x, y)) {
			return frame;
		} else {
			return null;
		}
	}

	@Override
	public void getPositionAndScale(FramePart obj, PositionAndScale objPosAndScaleOut) {
		// Gives the controller the part's current center, scale and raw angle as the base of the
		// gesture; only FrameCore reports a scale other than 1.
		objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(), obj.getScale(), obj.getAngle());
	}

	@Override
	public boolean setPositionAndScale(FramePart obj, PositionAndScale newObjPosAndScale,
			PointInfo touchPoint) {
		// Caps the pinch scale so the larger side reaches at most 1.2 times the larger surface
		// dimension. Example: surface 1000x800, frame 500x300 at scale 1 gives a limit of 2.4.
		// Corner and edge parts have a width and height of 0, so their limit is infinite and no
		// cap applies.
		float limit = Math.max(surfaceViewWidth, surfaceViewHeight) /
		Math.max(obj.width, obj.height) * obj.getScale() * 1.2f;
		if(newObjPosAndScale.getScale() > limit) {
			newObjPosAndScale.set(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(),
					limit, newObjPosAndScale.getAngle());
		}
		Log.d("CropImageActivity", "setPositionAndScale() " + newObjPosAndScale.getScale());
		boolean ok = obj.setPos(newObjPosAndScale);
		mCurrTouchPoint.set(touchPoint);

		long now = System.currentTimeMillis();
		// Redraws at most once every 33 ms during a drag; selectObject always redraws.
		if(now - lastDrawn >= 33) {
			draw();
			lastDrawn = now;
		}
		return ok;
	}

	@Override
	public void selectObject(FramePart obj, PointInfo touchPoint) {
		mCurrTouchPoint.set(touchPoint);
		draw();
	}

	/**
	 * Saves the crop. onPreExecute shows a progress dialog, doInBackground renders the PNG and
	 * writes the database row and file, and onPostExecute routes the result. keepItSheetless and
	 * rowId carry the outcome from the background step to onPostExecute.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
		boolean keepItSheetless;
		long rowId;

		public CommitChangesTask() { /*NOP*/
		}

		@Override
		protected void onPreExecute() {
			Log.d("CropImage$Commit", "onPreExecute()");
			// An indeterminate dialog that cannot be canceled; onPostExecute or onDestroy
			// dismisses it, whichever runs first, and sets it to null.
			progressDialog = ProgressDialog.show(CropImageActivity.this, null,
					getResources().getString(R.string.saving), true);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(Void... unused) {
			Log.d("CropImage$Commit", "doInBackground()");
			float min = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			// Crop size in bitmap pixels. Example: an 800x400 frame at min 0.5 gives a 1600x800
			// bitmap.
			int width = (int) (frame.width / min);
			int height = (int) (frame.height / min);
			if((width < 0) || (height < 0)) {
				return false;
			}
			boolean ret = true;
			try {
				Bitmap crop = Bitmap.createBitmap(width, height, Config.ARGB_8888);
				Canvas canvas = new Canvas(crop);
				Matrix matrix = new Matrix();
				// Turns the source backward by the snapped angle around the frame center in bitmap
				// pixels, then shifts the frame's unrotated top-left to the origin. Example:
				// center (500,250), size 800x400 and min 0.5 give a shift of (-200, -100).
				matrix.postRotate(-frame.getSnappedAngle(),
						frame.centerX / min, frame.centerY / min);
				matrix.postTranslate(-(frame.centerX - frame.width / 2) / min,
						-(frame.centerY - frame.height / 2) / min);
				canvas.drawBitmap(bitmap, matrix, null);

				Calendar now = Calendar.getInstance();
				// The delivery date for a new note is one week after now.
				now.add(Calendar.DAY_OF_YEAR, 7);
				long timeStamp = System.currentTimeMillis();
				long deliveryDate = now.getTimeInMillis();
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
						CropImageActivity.this);
				int sheetType = pref.getInt("defaultSheetType", 1);
				DataAdapter dba = new DataAdapter();
				dba.open(false);
				rowId = getIntent().getLongExtra("EXTRA_ID", -1);
				LoveNoteInfo ht_loveNote = null;
				// An existing note is marked as having a photo. It gets the default sheet type
				// only when it has none (-1) and the caller did not ask to keep it without a
				// sheet. A new note always starts with the default sheet type and leaves
				// keepItSheetless false.
				if(rowId != -1) {
					ht_loveNote = dba.fetchLoveNote(rowId);
					ht_loveNote.setHasPhoto(true);
					keepItSheetless = getIntent().getBooleanExtra("EXTRA_KEEP_SHEETLESS", false);
					if((ht_loveNote.getSheetType() == -1) && !keepItSheetless) {
						ht_loveNote.setSheetType(sheetType);
					}
					dba.updateLoveNote(ht_loveNote);
				} else {
					ht_loveNote = new LoveNoteInfo(18, timeStamp, deliveryDate, sheetType);
					rowId = dba.createLoveNote(ht_loveNote);
				}
				// Centers the photo in the master canvas, scaled so that the whole crop fits.
				// Example: a master of 1000x800 and a crop of 1600x800 give a scale of min(0.625,
				// 1.0) = 0.625.
				ht_loveNote.setPhotoScaling(DrawingHelpers.masterSize[0] / 2,
						DrawingHelpers.masterSize[1] / 2,
						Math.min((DrawingHelpers.masterSize[0] / (float) crop.getWidth()),
								(DrawingHelpers.masterSize[1] / (float) crop.getHeight())), 0);
				dba.updateLoveNote(ht_loveNote);
				dba.close();

				// Counts each save in the preferences and then reports an analytics event.
				int prefInt = pref.getInt("noteCreationCount", 0);
				pref.edit()
				    .putInt("noteCreationCount", prefInt + 1)
				    .apply();

				Tracker t = App.getTracker(TrackerName.GLOBAL_TRACKER);
				t.setScreenName("CropImage");
				t.send(new HitBuilders.EventBuilder()
						   .setAction("createPhotoNote")
						   .setCategory("myEventCategory")
						   .build());

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The PNG is built in memory first and only then written to the note's photo file.
				// A failed write sets the result to false and still closes the stream.
				crop.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = null;
				try {
					fos = dba.openPhotoFileOutput(rowId);
					baos.writeTo(fos);
				} catch(Throwable th) {
					Log.d("CropImage$Commit", "doInBackground(): " + th);
					ret = false;
				} finally {
					if(fos != null) {
						try {
							fos.close();
						} catch(IOException e) {
							/*NOP*/
						}
					}
				}
			} catch(Throwable th) {
				Log.d("CropImage$Commit", "doInBackground2(): " + th);
				ret = false;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("CropImage$Commit", "onPostExecute()");
			try {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch(Exception e) {
				/*NOP*/
			}
			// A failed save is reported and answered with RESULT_FIRST_USER + 1, as the note
			// editors do. A caller that wants the note kept without a sheet gets the row id back
			// directly. Otherwise the photo note screen opens, and its result is forwarded in
			// onActivityResult.
			if(!result) {
				Toast.makeText(App.getContext(), getResources().getString(android.R.string.dialog_alert_title), Toast.LENGTH_LONG).show();
				setResult(RESULT_FIRST_USER + 1);
				finish();
			} else if(keepItSheetless) {
				// The intent only carries the row id back to the caller through setResult; nothing
				// is started with it.
				Intent intent = new Intent(App.getContext(), CropImageActivity.class);
				intent.putExtra("EXTRA_ID", rowId);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(CropImageActivity.this, PhotoNoteActivity.class);
				intent.putExtra("EXTRA_ID", rowId);
				startActivityForResult(intent, 0);
			}
		}
	}
}
