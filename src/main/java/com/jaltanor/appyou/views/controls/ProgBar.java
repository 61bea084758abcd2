/*
 * A progress bar that eases toward a target instead of jumping. Callers start with load(max), call
 * step() after each finished item, and call complete() at the end. While the bar is attached, a
 * Timer ticks every 50 ms and moves progress, on a 0 to 1000 scale, toward target/goal. Detaching
 * cancels the timer and fills the bar.
 */
package com.jaltanor.appyou.views.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class ProgBar extends ProgressBar {
	
	// ATTRIBUTES -------------------------------------------------------------
	private Timer timer;
	private int goal;
	private int target;

	
	
	// INITIALIZATION ---------------------------------------------------------
	public ProgBar(Context context) {
		super(context);
	}

	public ProgBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProgBar(Context context, AttributeSet attrs, int ds, int dres) {
		super(context, attrs, ds, dres);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		timer = new Timer();
		timer.schedule(new TimerTask() {
            public void run() {
            	// A goal of 0 means nothing is loaded, so the bar is held at 0.
            	if(goal == 0) {
            		setProgress(0);
            		return;
            	}
            	if(getProgress() == 1000)
            		return;
            	
            	// move current progress 1/40th of the way towards the target (which is advanced by step())
            	float t = (float)Math.min(target, goal) / goal;
            	float p = (float)getProgress() / 1000;
            	// The upward move is capped at 0.01, that is 10 of 1000, per tick. For example, p
            	// = 0.5 and t = 1 give (1 + 19.5) / 40 - 0.5 = 0.0125, which is capped to 0.01, so
            	// the progress becomes 510.
            	float np = p + Math.min(0.01f, (t + 39 * p) / 40 - p);
            	setProgress(Math.round(np * 1000));
            }
        }, 0, 50);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
		timer = null;
		setProgress(1000);
	}


	// INTERFACE --------------------------------------------------------------
	public void load(int max) {
		// Resets the target and the progress; the timer then animates from 0.
		goal = max;
		target = 0;
		setProgress(0);
	}
	
	public void step() {
		target++;
	}
	
	public void complete() {
		// Jumps to full at once, and the timer's early return at 1000 stops any further easing.
		target = goal;
		setProgress(1000);
	}
}
