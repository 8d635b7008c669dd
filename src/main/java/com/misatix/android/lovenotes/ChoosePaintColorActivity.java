/*
 * Lets the user pick a color by touching a wedge-shaped color wheel drawn on a SurfaceView, then
 * returns it to the caller. onResume reads the starting color, an id and whether the color is for
 * text from the launching intent's extras. The surface callbacks record the view size and draw the
 * wheel. onTouch maps a touch back through the same geometry that draw uses to a hue band and a
 * brightness step, redraws the preview, and on finger lift finishes with the color as the result
 * code and the id in the result intent.
 */
package com.misatix.android.lovenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class ChoosePaintColorActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback {
	
	private static final String TAG = "ChoosePaintColor";
	
	private SurfaceHolder mSurfaceHolder;

	private int mWidth = 0;
	private int mHeight = 0;
	private long mIdFromIntent = 0;
	/**
	 * Current preview color. It starts from EXTRA_COLOR and is returned by the home button.
	 */
	private int mColor = 0;
	private boolean mColorIsForText = false;
	/**
	 * Number of brightness slices across the wedge. Each step lowers the value by 30 in both draw
	 * and onTouch, so the two must agree.
	 */
	private final int N = 5;

	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate()");
		
		setContentView(R.layout.choose_color);
		SurfaceView sv = (SurfaceView)findViewById(R.id.colorView);
        sv.setOnTouchListener(this);
		mSurfaceHolder = sv.getHolder();
		mSurfaceHolder.addCallback(this);
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	

	@Override
	protected void onStart(){
		super.onStart();
		App.setCurrentActivity(getLocalClassName());
	}
	
	
	/**
	 * Home-up returns whatever mColor holds, even if unchanged, as the result code, and echoes the
	 * id back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent ChooseSheetColorActivity = new Intent(this, ChoosePaintColorActivity.class);
			ChooseSheetColorActivity.putExtra("EXTRA_ID", mIdFromIntent);
			setResult(mColor, ChooseSheetColorActivity);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume()");
		
		// The extras are read on every resume, so mColor is reset to the intent's color each time.
		Bundle b = getIntent().getExtras();
		mIdFromIntent = b.getLong("EXTRA_ID", -1);
		mColor = b.getInt("EXTRA_COLOR", 0);
		mColorIsForText = b.getBoolean("EXTRA_FOR_TEXT", false);
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		
		float xtouch = event.getX();
		float ytouch = event.getY();
		// Moves the touch into the centered square of side s, with the origin at its bottom-left
		// corner and y pointing up, so the wedge axis is the line x = y.
		int s = Math.min(mHeight, mWidth);
		float sx = (mWidth - s) / 2;
		float sy = (mHeight - s) / 2;
		xtouch -= sx;
		ytouch = sy + s - ytouch;
		float touchXDiff = xtouch - ytouch;
		// xDown is the distance from the axis. A touch with |x − y| above s/4 lies outside the
		// wedge and is ignored.
		float xDown = (float) (Math.abs(touchXDiff) / Math.sqrt(2));
		if (xDown > Math.sqrt(2) * s / 8) {
			return true;
		}
		
		// brightness step (0..N-1) across the width of the wheel band
		int val = (int) ((touchXDiff / 2 * 8 / s + 1) / 2 * N);
		// val grows with x − y: a touch on the axis gives (int)(0.5 * 5) = 2, which is brightness
		// 255 − 60.
		int newColor = 0;
		int hue;
		
		float baseX;
		// In either branch baseX works out to (x + y) / 2, the x of the axis point nearest the
		// touch.
		if (xtouch > ytouch) {
			baseX = (float)(xtouch - (xDown / Math.sqrt(2)));
		} else {
			baseX = (float)(xtouch + (xDown / Math.sqrt(2)));
		}
		// xRight equals draw's r_circle_2, the radius of every band arc. yArc is how far along the
		// axis an arc's edge lies from its center at offset xDown, so xUp recovers draw's loop
		// index i of the band arc passing through the touch, scaled by 440 over border = s − 3s/8.
		float xRight = (float)(s * Math.sqrt(2) * 2 / 8 / Math.cos(Math.atan(0.5)));
		float yArc = (float)Math.sqrt(xRight * xRight - xDown * xDown);
		float xUp = (float)(baseX - yArc / Math.sqrt(2)) * 440 / (s - s * 3 / 8);
		
		// No band was drawn outside 0..440.
		if ((xUp < 0) || (xUp > 440)) {
			return true;
		} else {
			hue = (int)xUp;
		}
		
		// These are the same three bands as draw's loop: below 40 dark grays, below 80 light
		// grays, otherwise hue xUp − 80, spanning 0..360.
		if (xUp < 40) {
			newColor = ChooseSheetColorActivity.getColorFromHSV(0, 0, 120 - val * 30, 255);
		} else if (xUp < 80) {
			newColor = ChooseSheetColorActivity.getColorFromHSV(0, 0, 255 - val * 30, 255);
		} else {
			newColor = ChooseSheetColorActivity.getColorFromHSV(hue - 80, 255, 255 - val * 30, 255);
		}
		
		if (mColor != newColor) {
			mColor = newColor;
			// lockCanvas can return null while no surface exists; the redraw is then skipped.
			Canvas c = mSurfaceHolder.lockCanvas();
			if (c != null) {
				draw(c, true);
				mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
		
		// On lift the chosen color travels as the result code, not as an extra.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent result = new Intent(this, ChoosePaintColorActivity.class);
			result.putExtra("EXTRA_ID", mIdFromIntent);
			setResult(newColor, result);
			finish();
		}
		
		return true;
	}
	
	
	/**
	 * Paints black, then the preview indicator at the top-left, and the wheel only when
	 * drawBackground is set.
	 */
	public void draw(Canvas canvas, boolean drawBackground) {

		Log.d(TAG, "onTouch(" + drawBackground + ")");
		
		if (drawBackground) {
			canvas.drawColor(0xff000000);
		}
		
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int s = Math.min(height, width); 
		int sx = (width - s) / 2;
		int sy = (height - s) / 2;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(0);

		p.setColor(0xffcccccc);
		
		// A gray "ABC" one size larger drawn underneath gives the colored text an outline.
		if (mColorIsForText) {
			p.setTextSize(63);
			canvas.drawText("ABC", 2, 63, p);
			p.setColor(mColor);
			p.setTextSize(62);
			canvas.drawText("ABC", 2, 63, p);
		} else {
			// indicator 
			canvas.drawCircle(s / 12, s / 12, s / 12, p);
			p.setColor(mColor);
			canvas.drawCircle(s / 12, s / 12, s / 12 - 1, p);
		}
		
		if (drawBackground) {
			// color wheel
			float r2 = (float)Math.sqrt(2) * s * (float)1.0 / 8;
			// r_circle_2 comes out twice r_circle_1. Dividing by cos(atan 0.5) sizes the radius so
			// the arc reaches the wedge's edge lines.
			float r_circle_1 = (float)(r2 / Math.cos(Math.atan(0.5))); 
			r2 = (float)Math.sqrt(2) * s * 2 * (float)1.0 / 8;
			float r_circle_2 = (float)(r2 / Math.cos(Math.atan(0.5)));;
			int r_circle_diff = s * 3 / 8;
			float r_rect_diff = (float)(s - r_circle_diff) / 110;
			int r_rect_diff_h = (int)(r_rect_diff / Math.sqrt(2));
			
			// About 26.57 degrees, half the wedge. Arcs are centered on 315 degrees, which with
			// the canvas y axis pointing down aims up-right along the axis.
			float oval_angle_a = (float)(180 * Math.atan(0.5)/Math.PI);

			float border = s - r_circle_diff;
			// This gray arc sits just past the farthest band and forms the wedge's far border.
			RectF oval = new RectF((int) (sx - r_circle_2 + border + r_rect_diff_h), (int) (sy + s - r_circle_2 - border - r_rect_diff_h), (int) (sx + r_circle_2 + border + r_rect_diff_h), (int) (sy + s + r_circle_2 - border - r_rect_diff_h));
			int thickness = (int) r_rect_diff;
			p.setColor(0xffcccccc);
			canvas.drawArc(oval, 315 - oval_angle_a, oval_angle_a * 2, true, p);
			// Arcs are drawn from far (i = 440) to near, each centered i·border/440 along the
			// axis. Each nearer arc covers most of the one before, leaving one thin band per step
			// of 4, split into N brightness slices.
			for (int i = 440; i > 0; i -= 4) {
				float i4_h = i * border / 440;
				RectF rectf = new RectF(sx - r_circle_2 + i4_h, sy + s - r_circle_2 - i4_h, sx + r_circle_2 + i4_h, sy + s + r_circle_2 - i4_h);
				for (int j = 0; j < N; j++) {
					if (i < 40) {
						p.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, 120 - j * 30, 255));
					} else if (i < 80) {
						p.setColor(ChooseSheetColorActivity.getColorFromHSV(0, 0, 255 - j * 30, 255));
					} else {
						p.setColor(ChooseSheetColorActivity.getColorFromHSV(i - 80, 255, 255 - j * 30, 255));
					}
					canvas.drawArc(rectf, 315 - oval_angle_a + j * 2 * oval_angle_a / N, oval_angle_a * 2 / N, true, p);
				}
			}
			
			// A gray arc, then a smaller one in mColor, both centered at the corner, make the
			// selection preview at the wedge's tip.
			RectF ova2 = new RectF(sx - r_circle_2, sy + s - r_circle_2, sx + r_circle_2, sy + s + r_circle_2);
			p.setColor(0xffcccccc);
			float oval_angle_b = (float)(180 * Math.atan(0.5)/Math.PI);
			canvas.drawArc(ova2, 315 - oval_angle_b, oval_angle_b * 2, true, p);
			RectF ova3 = new RectF(sx - r_circle_1, sy + s - r_circle_1, sx + r_circle_1, sy + s + r_circle_1);
			p.setColor(mColor);
			canvas.drawArc(ova3, 315 - oval_angle_b, oval_angle_b * 2, true, p);
			
			// touchpoint
			p.setColor(0xffcccccc);
			// Thin lines run from the corner, then thick lines of width thickness continue along
			// the wedge's two edges.
			canvas.drawLine(sx, sy + s, sx + r_circle_diff / 2, sy + s - s / 8 / 2, p);
			canvas.drawLine(sx, sy + s, sx + s / 8 / 2, sy + s - r_circle_diff / 2, p);
			p.setStrokeWidth(thickness);
			canvas.drawLine(sx + r_circle_diff / 2 - (thickness - 1) / 4, sy + s - s / 8 / 2 - (thickness - 1) / 4, sx + r_circle_diff - (thickness - 1) / 2, sy + s - s / 8 - (thickness - 1) / 2, p);
			canvas.drawLine(sx + r_circle_diff - (thickness - 1) / 2, sy + s - s / 8 - (thickness - 1) / 2, sx + s + r_rect_diff_h - (thickness - 1) / 2, sy + s * 2 / 8 - r_rect_diff_h - (thickness - 1) / 2, p);
			canvas.drawLine(sx + s / 8 / 2 + (thickness - 1) / 4, sy + s - r_circle_diff / 2 - (thickness - 1) / 4, sx + s / 8 + (thickness - 1) / 2, sy + s - r_circle_diff + (thickness - 1) / 2, p);
			canvas.drawLine(sx + s / 8 + (thickness - 1) / 2, sy + s - r_circle_diff + (thickness - 1) / 2, sx + s - s * 2 / 8 + r_rect_diff_h + (thickness - 1) / 2, sy - r_rect_diff_h + (thickness - 1) / 2, p);
		}
		
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int ww, int hh) {
		Log.d(TAG, "surfaceChanged()");
		// Redraws only when the size really changes, and stores it for onTouch's geometry.
		if ((mWidth != ww) || (mHeight != hh)) {
			mWidth = ww;
			mHeight = hh;
	    	Canvas c = holder.lockCanvas();
	    	if (c != null) {
	    		draw(c, true);
		    	holder.unlockCanvasAndPost(c);
	    	}
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated()");
    	Canvas c = holder.lockCanvas();
    	if (c != null) {
    		// The size is taken from the canvas so onTouch has dimensions even before
    		// surfaceChanged runs.
    		mWidth = c.getWidth();
    		mHeight = c.getHeight();
    		draw(c, true);
	        holder.unlockCanvasAndPost(c);
    	}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed()");
	}
}
