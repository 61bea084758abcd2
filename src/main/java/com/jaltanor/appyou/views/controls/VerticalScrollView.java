/*
 * Locks each touch gesture to one direction on its first clear move: a horizontal move of 16 dp
 * hands the gesture to M with a synthetic down, and a vertical move of 8 dp scrolls this
 * ScrollView. onInterceptTouchEvent runs every event through onTouchEvent and takes the gesture
 * from children once a direction is chosen. nestedScroller is a static shared by all instances and
 * reset on down and up. While it is 2, moves are declined, and any nonzero value stops forwarding
 * to M.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;

public class VerticalScrollView extends ScrollView {

	public static int nestedScroller;
	private int touchX = -1, touchY = -1;
	private int scrollingView = 0; // 0 := undetermined, 1 := own vertical scrolling, 2 := forwarded to M

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		onTouchEvent(ev);
		// Children keep the touch while the direction is still undetermined.
		return scrollingView != 0;
	}

	@Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
		switch (MotionEventCompat.getActionMasked(ev)) {
			case MotionEvent.ACTION_DOWN:
				scrollingView = 0;
				touchX = (int)ev.getX();
				touchY = (int)ev.getY();
				nestedScroller = 0;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean result = true;
				if (scrollingView == 2) {
					M.touchEvent(ev);
					requestDisallowInterceptTouchEvent(false);
				} else {
					result = super.onTouchEvent(ev);
				}
				touchX = touchY = -1;
				nestedScroller = 0;
				return result;
			case MotionEvent.ACTION_MOVE:
				// If no down was recorded since the last up, this move becomes the start point.
				if (touchX == -1) {
					scrollingView = 0;
					touchX = (int)ev.getX();
					touchY = (int)ev.getY();
				}
				if (nestedScroller == 2)
					return false;
				if (scrollingView == 0) { // not yet determined
					if (Math.abs(ev.getX() - touchX) >= C.dp(16) && nestedScroller == 0) { // horizontal movement is forwarded to M
						scrollingView = 2;
						// M never saw the real down, so it gets one at the current point, and
						// parents are told not to take the horizontal drag.
						MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), ev.getMetaState());
						M.touchEvent(down);
						down.recycle();
						requestDisallowInterceptTouchEvent(true);
						return true;
					} else if (Math.abs(ev.getY() - touchY) >= C.dp(8)) { // vertical movement scrolls this view
						scrollingView = 1;
						// The ScrollView gets a down at the current point before the move, so
						// scrolling starts from where the lock was decided.
						MotionEvent down = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), ev.getMetaState());
						super.onTouchEvent(down);
						down.recycle();
						return super.onTouchEvent(ev);
					}
					return true;
				} else if (scrollingView == 2) { // keep forwarding to M
					M.touchEvent(ev);
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
