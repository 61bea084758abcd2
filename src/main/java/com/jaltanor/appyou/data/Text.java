/*
 * Holds a string with its own Paint and draws it on a W's canvas, centered horizontally by default
 * and shifted so y falls near its middle. It can shorten the string with an ellipsis to fit a
 * width. Setters return this for chaining.
 */
package com.jaltanor.appyou.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.jaltanor.appyou.utils.W;

public class Text {
	private static final Typeface typefaceBold = Typeface.create(
			Typeface.DEFAULT, Typeface.BOLD);

	private String string;
	private Paint paint = new Paint();

	public Text(String string, int color, float size, boolean bold) {
		this.string = string;

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size);

		if (bold) {
			paint.setTypeface(typefaceBold);
		}

		paint.setTextAlign(Paint.Align.CENTER);
	}

	public Text(String string, int color, boolean bold) {
		this(string, color, 0, bold); // default text size
	}

	public String getString() {
		return this.string;
	}
	
	public Text setString(String string) {
		this.string = string;
		return this;
	}

	public Text setColor(int color) {
		this.paint.setColor(color);
		return this;
	}

	public Text setSize(float size) {
		this.paint.setTextSize(size);
		return this;
	}
	
	public Text setAlign(Paint.Align align) {
		this.paint.setTextAlign(align);
		return this;
	}

	/**
	 * Appends "..." and deletes the character just before it until the text fits: "Hello" becomes
	 * "Hell...", then "Hel...", and so on, and "Hello..." itself is never measured. When only the
	 * dots remain, "..." is returned even if it is still too wide.
	 */
	private String dottedString(float width) {
		float textWidth = paint.measureText(string);
		if (textWidth <= width) {
			return string;
		}

		StringBuilder dottedString = new StringBuilder(string);
		dottedString.append("...");

		while (textWidth > width) {
			if (dottedString.length() < 4) {
				return "...";
			}
			dottedString.deleteCharAt(dottedString.length() - 4);
			textWidth = paint.measureText(dottedString.toString());
		}

		return dottedString.toString();
	}

	public void draw(W surface, float x, float y) {
		Canvas canvas = surface.getCanvas();
		// ascent is negative, so with ascent -20 and descent 4 the baseline moves to y + 8.5,
		// placing the glyphs around y.
		canvas.drawText(string, x, y - (paint.descent() * 3.0f / 4.0f + paint
				.ascent()) / 2, paint);
	}

	public void draw(W surface, float x, float y, float width) {
		Canvas canvas = surface.getCanvas();
		canvas.drawText(dottedString(width), x, y - (paint.descent() * 3.0f / 4.0f + paint
				.ascent()) / 2, paint);
	}
	
	public float measure() {
		return paint.measureText(string);
	}
	
	public float measure(float width) {
		return paint.measureText(dottedString(width));
	}
}
