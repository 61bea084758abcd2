/*
 * Draws a selector as a rounded frame split into horizontal or vertical segments, with the
 * selected one filled. Titles come from a comma-separated attribute or from setTitles.
 * updateTitlePositions turns them into cumulative fractions from 0 to 1: proportional to text
 * width when horizontal, equal slots when vertical. onDraw maps those fractions onto the view's
 * width or height. A release looks up its position in the same fractions to choose a segment, then
 * notifies the delegate.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Text;

import java.util.regex.Pattern;

public class SegmentedControl extends V {
	
	public interface Delegate {
		public void segmentChanged(SegmentedControl sc);
	}
	
	
	// ATTRIBUTES -------------------------------------------------------------
	private Delegate delegate;
	private int selected;
	private Text[] titles;
	private float[] titlePositions;
	private Paint paintFrame = new Paint();
	
	private int foreColor;
	private int bckgColor;
	private float textSize;
	private boolean vertical;
	
	
	
	// INITIALIZATION ---------------------------------------------------------
	public SegmentedControl(Context c, AttributeSet as) {
		super(c, as);
		TypedArray array = c.getTheme().obtainStyledAttributes(as, R.styleable.SegmentedControl, 0, 0);
		TypedArray colorFB = c.getTheme().obtainStyledAttributes(as, R.styleable.ColorFB, 0, 0);
		try {
			selected = array.getInteger(0, 0);
			String str = array.getString(2);
			// A missing titles attribute gives one empty title.
			String[] ts = str != null ? str.split(Pattern.quote(",")) : new String[] {""};
			titles = new Text[ts.length];
			for(int i = 0; i < ts.length; i++) {
				// Attribute index 1 sets the text size, with a default of 10 pixels.
				textSize = array.getDimensionPixelSize(1, 10);
				titles[i] = new Text(ts[i], foreColor, textSize, false);
			}
			vertical = array.getBoolean(3, false);
			
			foreColor = colorFB.getColor(1, 0);
			bckgColor = colorFB.getColor(0, 0);
			paintFrame.setColor(foreColor);
			paintFrame.setStrokeWidth(C.dp(1f));
		} finally {
			array.recycle();
			colorFB.recycle();
		}
		// This must run after titles and vertical are read, because it depends on both.
		updateTitlePositions();
		initTouchHandler();
	}

	public void setTitles(String[] ts) {
		titles = new Text[ts.length];
		for(int i = 0; i < ts.length; i++)
			titles[i] = new Text(ts[i], foreColor, textSize, false);
		
		updateTitlePositions();
		invalidate();
	}
	
	/**
	 * For example, horizontal titles measuring 30 and 90 give a total of 120, fractions of 0.25
	 * and 0.75, and positions [0, 0.25, 1].
	 */
	private void updateTitlePositions() {
		float[] sc = new float[titles.length];
		float total = 0;
		for(int i = 0; i < titles.length; i++) {
			sc[i] = vertical ? 1 : titles[i].measure();
			total += sc[i];
		}
		for(int i = 0; i < titles.length; i++) {
			sc[i] /= total;
		}
		titlePositions = new float[sc.length + 1];
		titlePositions[0] = 0;
		for(int i = 0; i < sc.length - 1; i++) {
			titlePositions[i + 1] = titlePositions[i] + sc[i];
		}
		// The last position is set to exactly 1 rather than summed, so the final segment always
		// reaches the edge.
		titlePositions[sc.length] = 1;
	}

	public int getSelected() {
		return selected;
	}
	
	public void setSelected(int sel) {
		selected = sel;
		invalidate();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	private RectF rect1 = new RectF(), rect2 = new RectF(), rect3 = new RectF();
	@Override
	protected void onDraw() {
		
		// Everything is inset by C.dp(1f) on each side, so the frame stroke stays inside the view.
		float sx = C.dp(1f), sy = sx;
		float ew = w - C.dp(2f), eh = h - C.dp(2f);
		float r = C.dp(10f);
		
		if(titles == null)
			return;
		
		rect1.left = sx;
		rect1.right = sx + ew;
		rect1.top = sy;
		rect1.bottom = sy + eh;
		
		if(vertical)
			for(int i = 0; i < titles.length; i++) {
				rect2.left = sx;
				rect2.right = sx + ew;
				rect2.top = sy + titlePositions[i] * eh;
				rect2.bottom = sy + titlePositions[i + 1] * eh;
				if(i > 0)
					getCanvas().drawLine(rect2.left, rect2.top, rect2.right, rect2.top, paintFrame);
				// The selected segment is filled as a rounded rectangle. Then rect3, which is the
				// segment minus r on one side, squares off the corners that face other segments. A
				// middle segment ends up fully square, while the first and last keep their outer
				// rounded corners.
				if(i == selected) {
					paintFrame.setStyle(Paint.Style.FILL);
					getCanvas().drawRoundRect(rect2, r, r, paintFrame);
					if(i > 0) {
						rect3.set(rect2);
						rect3.bottom -= r;
						getCanvas().drawRect(rect3, paintFrame);
					}
					if(i < titles.length - 1) {
						rect3.set(rect2);
						rect3.top += r;
						getCanvas().drawRect(rect3, paintFrame);
					}
				}
				// The selected title is drawn in the background colour so that it shows against
				// the fill.
				titles[i].setColor(i == selected ? bckgColor : foreColor).draw(this, ew / 2, (rect2.top + rect2.bottom) / 2);
			}
		else
			for(int i = 0; i < titles.length; i++) {
				rect2.left = sx + titlePositions[i] * ew;
				rect2.right = sx + titlePositions[i + 1] * ew;
				rect2.top = sy;
				rect2.bottom = sy + eh;
				if(i > 0)
					getCanvas().drawLine(rect2.left, rect2.top, rect2.left, rect2.bottom, paintFrame);
				if(i == selected) {
					paintFrame.setStyle(Paint.Style.FILL);
					getCanvas().drawRoundRect(rect2, r, r, paintFrame);
					if(i > 0) {
						rect3.set(rect2);
						rect3.right -= r;
						getCanvas().drawRect(rect3, paintFrame);
					}
					if(i < titles.length - 1) {
						rect3.set(rect2);
						rect3.left += r;
						getCanvas().drawRect(rect3, paintFrame);
					}
				}
				titles[i].setColor(i == selected ? bckgColor : foreColor).draw(this, (rect2.left + rect2.right) / 2, eh / 2);
			}
		
		// The style is reset to STROKE because the selected segment left it as FILL; the outline
		// is drawn last so it lies over the segments.
		paintFrame.setStyle(Paint.Style.STROKE);
		getCanvas().drawRoundRect(rect1, r, r, paintFrame);
	}

	private void initTouchHandler() {
		setTouchHandler(new V.TouchHandler() {
			@Override
			public boolean up(boolean touched, float x, float y) {
				// A cancelled gesture, such as a scroll of the page taken over by a parent, selects nothing.
				if(touched)
					return true;
				// The release point is taken as a fraction along the active axis.
				float v = vertical ? y / getHeight() : x / getWidth();
				// The last segment is the fallback when the fraction is not below any position,
				// which happens for a value of 1 or more. For example, with positions [0, 0.25,
				// 1], a tap at 0.3 fails against 0.25, passes against 1, and selects 1.
				selected = titles.length - 1;
				for(int i = 1; i < titlePositions.length; i++)
					if(v < titlePositions[i]) {
						selected = i - 1;
						break;
					}
				invalidate();
				performClick();
				if(delegate != null)
					delegate.segmentChanged(SegmentedControl.this);
				return true;
			}
			
			@Override
			public boolean down(float x, float y) {
				return true;
			}
		});
	}
}
