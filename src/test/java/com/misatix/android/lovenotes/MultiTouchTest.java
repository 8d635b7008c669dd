/*
 * Drives the move/rotate mode of DrawNoteActivity by feeding hand-built MotionEvents to its
 * onTouch, after a circle has been added to the drawing. The private field rotPathPosAndScale is
 * read through reflection after each step to check its offset, scale and angle. A one-finger drag
 * must shift the offset by the finger's movement. Two fingers moving apart must scale the shape,
 * and turning one finger around the other must rotate it.
 */
package com.misatix.android.lovenotes;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The replacement multitouch controller, driven through DrawNoteActivity's move/rotate mode. */
@RunWith(RobolectricTestRunner.class)
public class MultiTouchTest {
	private DrawNoteActivity activity;
	private View view;

	@Before
	public void drawACircle() {
		activity = Robolectric.buildActivity(DrawNoteActivity.class).setup().get();
		view = activity.findViewById(R.id.surfaceView);
		activity.onCircleButtonClick(null);
	}

	private PositionAndScale position() throws Exception {
		// The field is looked up by name, so renaming it in DrawNoteActivity breaks this test at
		// run time.
		Field field = DrawNoteActivity.class.getDeclaredField("rotPathPosAndScale");
		field.setAccessible(true);
		return (PositionAndScale) field.get(activity);
	}

	private void touch(int action, float... xy) {
		// The coordinates come in x,y pairs, so n pointers need 2n floats; pointer i gets id i.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; the arguments after the coordinates are meta
		// state 0, buttons 0, precision 1 by 1, device 0, edge flags 0, source 0 and flags 0.
		activity.onTouch(view, MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void dragMovesAndTwoFingersScaleAndRotate() throws Exception {
		PositionAndScale start = position();
		float x0 = start.getXOff(), y0 = start.getYOff();

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Moving from (100,100) to (130,90) is a change of +30 in x and -10 in y, which the offset
		// must follow exactly.
		touch(MotionEvent.ACTION_MOVE, 130, 90);
		assertEquals(x0 + 30, position().getXOff(), 0.01);
		assertEquals(y0 - 10, position().getYOff(), 0.01);
		touch(MotionEvent.ACTION_UP, 130, 90);

		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The pointer index 1 is shifted into the action, so this event reports the second finger
		// going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// The fingers' spacing grows from 100 to 200 pixels, so the expected scale is 200 / 100 =
		// 2.
		touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		assertEquals(2, position().getScale(), 0.01);
		// Relative to the first finger, the second moves from (200,0) to (0,200): same length, a
		// quarter turn, so the angle must be π/2 and the scale must stay 2.
		touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
		assertEquals(Math.PI / 2, position().getAngle(), 0.01);
		assertEquals(2, position().getScale(), 0.01);
	}
}
