/*
 * Stand-in for the outside multitouch controller library, which no registry serves in a version
 * that fits its callers: a small replacement written from DrawNoteActivity, CropImageActivity and
 * PhotoNoteActivity. One finger drags the object picked at touch-down; two fingers move it with
 * their midpoint, scale it by the change of their distance and rotate it by the change of their
 * angle, all measured from the anchor taken when the fingers went down.
 */
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	private static final int MAX_POINTS = 2;

	private final MultiTouchObjectCanvas<T> objectCanvas;
	private final PointInfo currentPoint = new PointInfo();
	private final PositionAndScale anchorPosAndScale = new PositionAndScale();
	private final PositionAndScale newPosAndScale = new PositionAndScale();
	private T selectedObject;
	private int anchorPoints;
	private float anchorX, anchorY, anchorDistance, anchorAngle;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		boolean down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		float[] xs = new float[MAX_POINTS], ys = new float[MAX_POINTS], pressures = new float[MAX_POINTS];
		int[] ids = new int[MAX_POINTS];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < MAX_POINTS; i++) {
			if (i == lifted)
				continue;
			xs[n] = event.getX(i);
			ys[n] = event.getY(i);
			pressures[n] = event.getPressure(i);
			ids[n] = event.getPointerId(i);
			n++;
		}
		currentPoint.set(n, xs, ys, pressures, ids, action, down, event.getEventTime());

		if (!down) {
			if (selectedObject != null)
				objectCanvas.selectObject(null, currentPoint);
			selectedObject = null;
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoint);
			if (selectedObject == null)
				return false;
			objectCanvas.selectObject(selectedObject, currentPoint);
			takeAnchor();
			return true;
		}
		if (selectedObject == null)
			return false;
		if (n != anchorPoints) {
			takeAnchor();
			return true;
		}
		float scale = anchorPosAndScale.getScale();
		float angle = anchorPosAndScale.getAngle();
		if (n == MAX_POINTS && anchorDistance > 0) {
			scale *= distance(currentPoint) / anchorDistance;
			angle += angle(currentPoint) - anchorAngle;
		}
		newPosAndScale.set(anchorPosAndScale.getXOff() + currentPoint.getX() - anchorX,
				anchorPosAndScale.getYOff() + currentPoint.getY() - anchorY, scale, angle);
		objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currentPoint);
		return true;
	}

	private void takeAnchor() {
		objectCanvas.getPositionAndScale(selectedObject, anchorPosAndScale);
		anchorPoints = currentPoint.getNumTouchPoints();
		anchorX = currentPoint.getX();
		anchorY = currentPoint.getY();
		anchorDistance = distance(currentPoint);
		anchorAngle = angle(currentPoint);
	}

	private static float distance(PointInfo p) {
		return p.numPoints < 2 ? 0 : (float) Math.hypot(p.xs[1] - p.xs[0], p.ys[1] - p.ys[0]);
	}

	private static float angle(PointInfo p) {
		return p.numPoints < 2 ? 0 : (float) Math.atan2(p.ys[1] - p.ys[0], p.xs[1] - p.xs[0]);
	}

	/** The touch points of one event; getX and getY give their midpoint. */
	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[MAX_POINTS], ys = new float[MAX_POINTS];
		private float[] pressures = new float[MAX_POINTS];
		private int[] ids = new int[MAX_POINTS];
		private int action;
		private boolean down;
		private long eventTime;

		public void set(int numPoints, float[] xs, float[] ys, float[] pressures, int[] ids,
				int action, boolean down, long eventTime) {
			this.numPoints = numPoints;
			this.xs = xs.clone();
			this.ys = ys.clone();
			this.pressures = pressures.clone();
			this.ids = ids.clone();
			this.action = action;
			this.down = down;
			this.eventTime = eventTime;
		}

		public void set(PointInfo other) {
			set(other.numPoints, other.xs, other.ys, other.pressures, other.ids, other.action,
					other.down, other.eventTime);
		}

		public float getX() {
			return numPoints < 2 ? xs[0] : (xs[0] + xs[1]) / 2;
		}

		public float getY() {
			return numPoints < 2 ? ys[0] : (ys[0] + ys[1]) / 2;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public boolean isDown() {
			return down;
		}
	}

	/** An object's centre, scale and angle (radians). */
	public static class PositionAndScale {
		private float xOff, yOff, scale = 1, angle;

		public void set(float xOff, float yOff, float scale, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getAngle() {
			return angle;
		}
	}
}
