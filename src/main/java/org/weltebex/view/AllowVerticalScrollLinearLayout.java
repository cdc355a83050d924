/*
 * Decides from a gesture's first clear movement whether its touches go to the children. The
 * initial DOWN is held back. A move of more than 30 px horizontally and less than 30 px vertically
 * sends the children a CANCEL and then a new DOWN at the start point, and later moves pass
 * straight through. A mostly vertical move cancels the children and returns false, reporting the
 * move as not handled here. dispatchDown records whether the children already got that replayed
 * DOWN.
 */
package org.weltebex.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class AllowVerticalScrollLinearLayout extends LinearLayout {

	public AllowVerticalScrollLinearLayout(Context context) {
		super(context);
	}

	public AllowVerticalScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AllowVerticalScrollLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	boolean dispatchDown = false;
	float startX, startY;
	MotionEvent actionDownEvent = null;

	private MotionEvent createMotionEvent(float x, float y, int action) {
		// Builds a synthetic event at (x, y) with down time now, event time 100 ms later and no
		// meta state.
		long currentTime = SystemClock.uptimeMillis();
		return MotionEvent.obtain(currentTime, currentTime + 100, action, x, y,
				0); // create motion event
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			// A new DOWN while dispatchDown is still set only clears the flag and reports the
			// event as not handled.
			if (dispatchDown) {
				dispatchDown = false;
				return false;
			}
			dispatchDown = false;
			actionDownEvent = ev;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dispatchDown) {

				return super.dispatchTouchEvent(ev);
			}
			float x = ev.getX();
			float y = ev.getY();
			float offsetX = Math.abs(x - startX);
			float offsetY = Math.abs(y - startY);
			int MIN_OFFSET = 30;
			if (offsetX > MIN_OFFSET && offsetY < MIN_OFFSET) {
				// horizontal move: cancel and replay the down event to the children once
				if (!dispatchDown) {
					// This CANCEL goes through this method's own switch, which clears
					// dispatchDown. The flag is then set to true below, after the children get a
					// CANCEL and a DOWN rebuilt from startX and startY.
					dispatchTouchEvent(createMotionEvent(0, 0,
							MotionEvent.ACTION_CANCEL));
					super.dispatchTouchEvent(createMotionEvent(0, 0,
							MotionEvent.ACTION_CANCEL));
					super.dispatchTouchEvent(createMotionEvent(startX, startY,
							MotionEvent.ACTION_DOWN));
					dispatchDown = true;
				}
				return true;
			} else if (offsetX < MIN_OFFSET && offsetY > MIN_OFFSET) {
				super.dispatchTouchEvent(createMotionEvent(0, 0,
						MotionEvent.ACTION_CANCEL));
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap with no deciding move still reaches the children as the held-back DOWN
			// followed by the real UP, so clicks work.
			if (!dispatchDown) {
				super.dispatchTouchEvent(createMotionEvent(startX, startY,
						MotionEvent.ACTION_DOWN));
			}
			super.dispatchTouchEvent(ev);
			dispatchDown = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dispatchDown = false;
			break;
		}
		return true;
	}
}
