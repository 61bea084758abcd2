/*
 * A horizontal slider view with one knob, or two knobs in range mode, holding integer values
 * between min and max. The constructor reads bounds, values and colors by index from styled
 * attributes. The value setters clamp, request a redraw and notify the delegate. onDraw stores the
 * usable width that the value-to-pixel conversions depend on, so hit-testing uses the width from
 * the last draw. The touch handler picks a knob on down, turns finger x back into a value through
 * the setters on move, and reports the end of a drag on up.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;

public class Slider extends V {
	
	// parametres

	private boolean range;
	private int min, max, val1, val2;
	private Paint paintFore = new Paint(), paintBckg = new Paint(),
			paintFrame = new Paint(), paintBase = new Paint();
	private Delegate delegate;
	
	// dessin & interaction
	
	private float canvasWidth;
	/**
	 * draggedKnob is 0 when no knob is held, 1 for the first and 2 for the second; touchX is the x
	 * where the drag began.
	 */
	private int draggedKnob = 0, touchX;
	
	public static interface Delegate {
		
		public void sliderChanged(Slider slider);
		public void sliderDragEnded(Slider slider);
		
	}
	
	public Slider(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		final TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.Slider, 0, 0);
		TypedArray fb = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ColorFB, 0, 0);
		
		try {
			
			range = array.getBoolean(2, false);
			min = array.getInteger(1, 0);
			max = array.getInteger(0, 100);
			val1 = array.getInteger(3, 0);
			val2 = array.getInteger(4, 100);

			// Index 1 of ColorFB gives the foreground color used for the fill and frames, index 0
			// the track background.
			int colorFg = fb.getColor(1, 0), colorBg = fb.getColor(0, 0);
			
			paintFore.setColor(colorFg);
			paintFore.setStyle(Paint.Style.FILL);
			paintBckg.setColor(colorBg);
			paintBckg.setStyle(Paint.Style.FILL);
			paintFrame.setColor(colorFg);
			paintFrame.setStyle(Paint.Style.STROKE);
			paintBase.setColor(C.WHITE);
			paintBase.setStyle(Paint.Style.FILL);
			
		} finally {
			
			array.recycle();
			fb.recycle();
			
		}
		
		initTouchHandler();
		
	}
	
	public int getVal1() {
		
		return val1;
		
	}
	
	public int getVal2() {
		
		return val2;
		
	}
	
	public void setRange(boolean range) {
		
		this.range = range;
		
	}
	
	/**
	 * Raising newMax keeps max − min at least 1, which both pixel conversions divide by: min 5
	 * with max 5 becomes 5..6. Both values are then clamped into the new bounds.
	 */
	public void setMinWithMax(int newMin, int newMax) {
		
		if (newMin >= newMax - 1)
			newMax = newMin + 1;
		min = newMin;
		max = newMax;
		val1 = Math.min(max, Math.max(min, val1));
		val2 = Math.min(max, Math.max(min, val2));
		invalidate();
		if (delegate != null)
			delegate.sliderChanged(this);
		
	}
	
	/**
	 * min stays as it is; val1 is clamped and val2 is pushed up to at least val1.
	 */
	public void setMaxWithVal1(int newMax, int newVal1) {
		
		if (min >= newMax - 1)
			newMax = min + 1;
		max = newMax;
		val1 = Math.min(max, Math.max(min, newVal1));
		val2 = Math.min(max, Math.max(val1, val2));
		invalidate();
		if (delegate != null)
			delegate.sliderChanged(this);
		
	}
	
	/**
	 * In range mode a request above val2 pins val1 to val2, e.g. newVal 80 with val2 60 gives 60.
	 */
	public void setVal1(int newVal) {
		
		val1 = Math.min(max, Math.max(min, newVal));
		if (range && newVal > val2)
			val1 = val2;
		invalidate();
		if (delegate != null)
			delegate.sliderChanged(this);
		
	}
	
	/**
	 * Setting a second value switches the slider into range mode. The check uses the raw newVal,
	 * so any request below val1 pins val2 to val1.
	 */
	public void setVal2(int newVal) {
		
		range = true;
		val2 = Math.min(max, Math.max(min, newVal));
		if (val1 > newVal)
			val2 = val1;
		invalidate();
		if (delegate != null)
			delegate.sliderChanged(this);
		
	}
	
	/**
	 * Swapping first keeps val1 ≤ val2 before each value is clamped.
	 */
	public void setVal1WithVal2(int newVal1, int newVal2) {
		
		range = true;
		if (newVal1 > newVal2) {
			int temp = newVal2;
			newVal2 = newVal1;
			newVal1 = temp;
		}
		val1 = Math.min(max, Math.max(min, newVal1));
		val2 = Math.min(max, Math.max(min, newVal2));
		invalidate();
		if (delegate != null)
			delegate.sliderChanged(this);
		
	}
	
	public void setDelegate(Delegate delegate) {
		
		this.delegate = delegate;
		
	}
	
	/**
	 * Maps a value offset from min to pixels over the width minus 30dp, or 60dp for two knobs:
	 * 300dp usable, span 100, offset 50 gives 150dp.
	 */
	private float knobPosRatio(float val) {
		
		return (canvasWidth - C.dp(range ? 60 : 30)) * val
				/ (max - min);
		
	}
	
	/**
	 * Inverse of knobPosRatio, used to turn a finger position back into a value offset.
	 */
	private float knobPosRatioRec(float pos) {
		
		return pos * (max - min) / (canvasWidth - C.dp(range ? 60 : 30));
		
	}
	
	@Override
	protected void onDraw() {
		
		float w = this.w - C.dp(2), h = this.h - C.dp(2);
		
		canvasWidth = w;
		rect(C.dp(1), h / 2 - C.dp(1), w, C.dp(2),
				paintBckg);
		if (range) {
			
			// The second knob starts 30dp further right than the first, so equal values draw side
			// by side instead of overlapping.
			float knob1x = C.dp(16) + knobPosRatio(val1 - min), knob2x = C
					.dp(46) + knobPosRatio(val2 - min);
			rect(knob1x, h / 2 - C.dp(1), knob2x - knob1x,
					C.dp(2), paintFore);
			// Each knob is a filled circle with a 1dp stroked frame drawn over it.
			circle(knob1x, h / 2, C.dp(30), paintBase);
			circle(knob1x, h / 2, C.dp(30), paintFrame,
					C.dp(1));
			circle(knob2x, h / 2, C.dp(30), paintBase);
			circle(knob2x, h / 2, C.dp(30), paintFrame,
					C.dp(1));
			
		} else {
			
			float knbx = C.dp(16) + knobPosRatio(val1 - min);
			rect(C.dp(1), h / 2 - C.dp(1), knbx
					- C.dp(1), C.dp(2), paintFore);
			circle(knbx, h / 2, C.dp(30), paintBase);
			circle(knbx, h / 2, C.dp(30), paintFrame, C
					.dp(1));
			
		}
		
	}
	
	/**
	 * Builds an ACTION_UP at (0,0) and dispatches it to this view, so a drag in progress ends
	 * through the normal up path.
	 */
	public void cancelDragging() {
		
		dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0,
				0));
		
	}
	
	private void initTouchHandler() {
		
		setTouchHandler(new V.TouchHandler() {
			
			@Override
			public boolean down(float tx, float ty) {
				
				if (!range) {
					
					float knbx = C.dp(16)
							+ knobPosRatio(val1 - min);
					if (tx > knbx - C.dp(20)
							&& tx < knbx + C.dp(20)) {
						
						draggedKnob = 1;
						touchX = (int)tx;
						VerticalScrollView.nestedScroller = 1;
						return true;
						
					}
					
				} else {
					
					float knob1x = C.dp(16)
							+ knobPosRatio(val1 - min), knob2x = C
							.dp(46) + knobPosRatio(val2 - min);
					if (tx > knob1x - C.dp(20)
							&& tx < knob1x + C.dp(20)
							|| tx > knob2x - C.dp(20)
							&& tx < knob2x + C.dp(20)) {
						
						// In range mode the hit zones can overlap; the nearer knob wins, and a tie
						// goes to knob 2.
						draggedKnob = Math.abs(tx - knob1x) < Math.abs(tx
								- knob2x) ? 1 : 2;
						touchX = (int)tx;
						VerticalScrollView.nestedScroller = 1;
						return true;
						
					}
					
				}
				return false;
				
			}
			
			@Override
			public boolean move(float tx, float ty) {
				
				if (draggedKnob != 0) {
					
					// The same 16dp or 46dp offset used in drawing is removed before converting
					// back. The result is truncated, shifted by min and clamped, and the delegate
					// is notified on every move.
					if (draggedKnob == 1)
						setVal1(Math.min(max, Math.max(min, (int)knobPosRatioRec(tx
								- C.dp(16)) + min)));
					else
						setVal2(Math.min(max, Math.max(min, (int)knobPosRatioRec(tx
								- C.dp(46)) + min)));
					// nestedScroller moves from 1 to 2 once the finger is 8dp away from where it
					// started.
					if (Math.abs(tx - touchX) >= C.dp(8))
						VerticalScrollView.nestedScroller = 2;
					return true;
					
				} else
					return false;
				
			}
			
			@Override
			public boolean up(boolean intercepted, float tx, float ty) {
				
				// sliderDragEnded fires only when a knob was actually held.
				if (draggedKnob != 0) {
					
					draggedKnob = 0;
					if (delegate != null)
						delegate.sliderDragEnded(Slider.this);
					return true;
					
				} else
					return false;
				
			}
			
		});
		
	}
	
}
