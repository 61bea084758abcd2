/*
 * Scrolls horizontally page by page over the children of its single child, using its own drag
 * tracking. A touch down records the x position. A move only starts a drag after passing a
 * C.dp(8f) threshold; from then on it stops parents from intercepting, scrolls by the finger's
 * offset, and keeps the last five timed x samples. On up or cancel it estimates a velocity from
 * those samples, picks a page at most one away from the current one, clamps it to the child's
 * range, reports it and smooth-scrolls there. The delegate is called without a null check, so
 * setDelegate must run before the first drag.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.jaltanor.appyou.base.C;

public class PageScrollView extends HorizontalScrollView {

    public interface Delegate {
		/**
		 * Receives the rounded page during a drag and the settled page on release.
		 */
		public void updatePagination(int page);
    }


    // ATTRIBUTES -------------------------------------------------------------
    private int touchScroll = -1;
    /**
     * This is the x at touch down, and it is reset to the x where the drag actually begins.
     */
    private int touchPos;
    /**
     * Holds five samples, with the oldest at index 0 and the newest at index 4; they are shifted
     * one slot on each move.
     */
    private TimedPos[] lastPoss = new TimedPos[5];
    /**
     * Holds the last settled page, which limits how far the next release may jump.
     */
    private int page;

    private Delegate delegate;


    // INITIALIZATION ---------------------------------------------------------
    public PageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }


    // TOUCH HANDLING ---------------------------------------------------------
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch(MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                touchPos = (int)event.getX();
                touchScroll = -1;
                // Sets the shared VerticalScrollView.nestedScroller flag to 1 on every touch down.
                VerticalScrollView.nestedScroller = 1;
                return true;

            case MotionEvent.ACTION_MOVE:
                // A touchScroll of -1 means no drag has started yet, so moves inside the threshold
                // are consumed but do not scroll.
                if(touchScroll == -1) {
                    if(Math.abs(event.getX() - touchPos) < C.dp(8f))
                        break;

                    requestDisallowInterceptTouchEvent(true);
                    touchPos = (int)event.getX();
                    touchScroll = getScrollX();
                    // All five slots get the starting sample, so the velocity window is filled at
                    // once; a release with no further move then gives a velocity of 0.
                    lastPoss[0] = new TimedPos(touchPos, System.nanoTime() / 1000000);
                    lastPoss[1] = lastPoss[0];
                    lastPoss[2] = lastPoss[0];
                    lastPoss[3] = lastPoss[0];
                    lastPoss[4] = lastPoss[0];
                } else {
                    // For example, a start scroll of 300 with the finger going from 100 to 40
                    // gives 300 - (40 - 100) = 360.
                    int sc = touchScroll - ((int)event.getX() - touchPos);
                    scrollTo(sc, 0);
                    // With a width of 1000, a scroll of 1600 reports page 2.
                    delegate.updatePagination(Math.round((float)sc / getWidth()));
                    lastPoss[0] = lastPoss[1];
                    lastPoss[1] = lastPoss[2];
                    lastPoss[2] = lastPoss[3];
                    lastPoss[3] = lastPoss[4];
                    lastPoss[4] = new TimedPos((int)event.getX(), System.nanoTime() / 1000000);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                if(touchScroll != -1) {
                    // Velocity in pixels per 200ms across the window. For example, 100px over 50ms
                    // gives 400. A window within one millisecond counts as one millisecond.
                    float v = (lastPoss[4].pos - lastPoss[0].pos) * (200.0f / Math.max(1, lastPoss[4].time - lastPoss[0].time));
                    // The velocity is subtracted so that a fast swipe carries past the halfway
                    // point. For example, with a width of 1000, a scroll of 1200 and v = -400 (a
                    // quick leftward swipe), (1200 + 400) / 1000 = 1.6 rounds to page 2.
                    int p = Math.round((getScrollX() - v) / getWidth());
                    // A result more than one page away is cut to a single step; for example, going
                    // from page 0 toward 3 lands on 1.
                    if(Math.abs(p - page) > 1)
                        page = p > page ? page + 1 : page - 1;
                    else
                        page = p;
                    // The page is clamped to the last index of the first child's children, and
                    // that first child is cast to ViewGroup.
                    if(page > ((ViewGroup)getChildAt(0)).getChildCount() - 1)
                        page = ((ViewGroup)getChildAt(0)).getChildCount() - 1;
                    if(page < 0)
                        page = 0;
                    delegate.updatePagination(page);
                    smoothScrollTo(page * getWidth(), 0);
                }
                // Parents may intercept again after every up or cancel, whether or not a drag took
                // place.
                requestDisallowInterceptTouchEvent(false);
                break;

            default:
                // Any other action is not consumed.
                return false;
        }
        return true;
    }

    /**
     * Stores an x position in pixels and its time in milliseconds, taken from System.nanoTime()
     * divided by one million.
     */
    private class TimedPos {
    	public int pos;
    	public long time;
    	
    	public TimedPos(int pos, long time) {
    		this.pos = pos;
    		this.time = time;
    	}
    }
}
