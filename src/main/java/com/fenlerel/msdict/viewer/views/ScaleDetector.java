package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows a two-finger pinch: the scale factor is the distance between the fingers over their
 * distance when the second finger went down, the focus their midpoint.
 */
public class ScaleDetector {
	public interface ScaleListener {
		void onScale(ScaleDetector detector);

		void onScaleBegin(ScaleDetector detector);

		void onScaleEnd(ScaleDetector detector);
	}

	private ScaleListener listener;
	private final PointF focus = new PointF();
	private float startSpan, span;
	private boolean scaling;

	public void setScaleListener(ScaleListener listener) {
		this.listener = listener;
	}

	public float getScaleFactor() {
		return span / startSpan;
	}

	public PointF getFocus() {
		return focus;
	}

	public boolean isIdle() {
		return !scaling;
	}

	/** Returns true while a pinch goes on, the event then being used up. */
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!scaling && e.getPointerCount() == 2 && measure(e) > 0) {
				startSpan = span;
				scaling = true;
				listener.onScaleBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (scaling) {
				measure(e);
				listener.onScale(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scaling) {
				scaling = false;
				listener.onScaleEnd(this);
				return true;
			}
			break;
		}
		return scaling;
	}

	private float measure(MotionEvent e) {
		float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
		focus.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
		span = (float) Math.sqrt(dx * dx + dy * dy);
		return span;
	}
}
