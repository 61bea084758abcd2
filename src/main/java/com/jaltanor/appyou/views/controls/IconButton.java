/*
 * Draws a text label with an optional icon, either centred as a group or laid out from the left
 * edge. The constructor reads the label's text, colour and size from the TextAttrs styled
 * attributes. setIcon attaches a new image to this view and detaches any previous one, and
 * onDetach releases it. Every setter invalidates so that the next onDraw shows the change, and
 * returns this so that calls can be chained.
 */
package com.jaltanor.appyou.views.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Text;

public class IconButton extends V {
	
	private Text text;
	private Img icon;
	private int iconSize;
	private boolean center;

	public IconButton(Context c, AttributeSet as) {
		super(c, as);
		TypedArray array = c.getTheme().obtainStyledAttributes(as, R.styleable.TextAttrs, 0, 0);
		try {
			// TextAttrs indices 0, 1 and 2 give the text, colour and size; when they are absent
			// the colour falls back to 0 and the size to 10 pixels.
			text = new Text(array.getString(0), array.getColor(1, 0), array.getDimensionPixelSize(2, 10), true);
		} finally {
			// The recycle call sits in finally so the TypedArray is returned even if building the
			// Text throws.
			array.recycle();
		}
		center = true;
	}

	@Override
	protected void onDetach() {
		if(icon != null) {
			icon.detach(this);
			icon = null;
		}
		super.onDetach();
	}
	
	public IconButton setIcon(int resid, int iconSize) {
		if(icon != null)
			icon.detach(this);
		icon = Img.create(resid).attach(this);
		this.iconSize = iconSize;
		invalidate();
		return this;
	}
	
	public IconButton setTextColor(int color) {
		text.setColor(color);
		invalidate();
		return this;
	}
	
	/** <p><i>default = true</i></p> */
	public IconButton setCenter(boolean center) {
		this.center = center;
		text.setAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
		invalidate();
		return this;
	}
	
	@Override
	protected void onDraw() {
		
		if(center) {
			if(icon == null)
				text.draw(this, cx, cy);
			else {
				int w = C.dp(iconSize);
				
				// The text moves right by half of the icon width plus the C.dp(4f) gap, and the
				// icon sits half the text width plus C.dp(2f) left of cx, so the pair stays
				// balanced around cx.
				text.draw(this, cx + (w + C.dp(4f)) / 2, cy);
				icon.draw(this, cx - text.measure() / 2f - C.dp(2f), cy, w, w);
			}
		} else {
			if(icon == null)
				text.draw(this, 0, cy);
			else {
				int w = C.dp(iconSize);
				
				// The text starts after the icon width plus the same C.dp(4f) gap, and the icon's
				// x is half its width.
				text.draw(this, w + C.dp(4f), cy);
				icon.draw(this, w / 2, cy, w, w);
			}
		}
	}
}
