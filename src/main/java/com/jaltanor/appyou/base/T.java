/*
 * A TextView that paints an Img background beneath its text, keeps that Img's attach state in step
 * with window attachment, and adds helpers that measure and trim wrapped text. A nine-patch
 * background declared in XML is moved out of the normal background into an Img. onDraw draws
 * nothing, text included, until onSizeChanged has recorded the size and center. The attach and
 * detach callbacks skip the Img and state update while VC.viewMoving is this view or one of its
 * ancestors.
 */
package com.jaltanor.appyou.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.W;

public class T extends TextView implements W {

	private Canvas canvas;
	private Img bckg;
	protected float w, h, cx, cy;
	protected boolean sizeIsSet;
	private State state = State.CREATED;

	protected void sizeIsSet () {
	}

	/**
	 * This constructor skips init, so only views built from attributes get the nine-patch
	 * conversion.
	 */
	public T (Context context) {
		super(context);
	}

	public T (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public T (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(21)
	public T (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init (Context context, AttributeSet attrs) {
		// check to see if there's a nine patch background defined for this view
		if (getBackground() != null && getBackground() instanceof NinePatchDrawable && !this.isInEditMode()) {
			// load the attributes from the context
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.background});

			// The id is read before the background is cleared, so the framework no longer draws
			// the nine-patch itself and the Img copy takes its place.
			try {
				// retrieve the id
				int backgroundId = a.getResourceId(0, 0);

				// clear the original background
				setBackgroundResource(0);

				// set the background using the nine patch drawable
				if (backgroundId != 0) {
					setBckgNP(backgroundId);
				}

			} finally {
				// recycle TypedArray
				a.recycle();
			}
		}
	}

	@Override
	public void setText (CharSequence text, BufferType type) {
		super.setText(text, type);
		requestLayout();
		invalidate();
	}

	/**
	 * Returns false only when VC.viewMoving is this view or an ancestor, found by walking
	 * getParent() until a parent that is not a View ends the chain; otherwise it returns true.
	 */
	private boolean realMove () {
		if (VC.viewMoving == null) return true;

		View v = this;
		do {
			if (v == VC.viewMoving) return false;

			ViewParent p = v.getParent();
			v = p instanceof View ? (View) p : null;
		}
		while (v != null);

		return true;
	}

	@Override
	protected final void onAttachedToWindow () {
		super.onAttachedToWindow();
		if (realMove()) {
			if (bckg != null) bckg.attach(this);
			state = State.ATTACHED;
		}
	}

	@Override
	protected final void onDetachedFromWindow () {

		if (realMove()) {
			if (bckg != null) bckg.detach(this);
			state = State.DETACHED;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged (int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);

		if (w == width && h == height) return;

		w = width;
		h = height;

		// Integer division happens before widening: a width of 101 gives cx 50.0, not 50.5.
		cx = width / 2;
		cy = height / 2;

		sizeIsSet = true;
		sizeIsSet();
		invalidate();
	}

	@Override
	public Canvas getCanvas () {
		return this.canvas;
	}

	public T setBckgNP (int id) {
		if (bckg != null) bckg.detach(this);
		bckg = Img.create(id, Img.TYPE_NINE_PATCH).attach(this);
		bckg.attach(this);

		invalidate();
		return this;
	}

	public T setBckg (int id) {
		if (bckg != null) bckg.detach(this);
		bckg = Img.create(id).attach(this);
		bckg.attach(this);

		invalidate();
		return this;
	}

	public void clearBckg () {
		if (bckg != null) {
			bckg.detach(this);
			bckg = null;
		}
		invalidate();
	}

	@Override
	public State getState () {
		return state;
	}

	@Override
	protected final void onDraw (@NonNull Canvas canvas) {
		this.canvas = canvas;

		if (!sizeIsSet) return;

		if (bckg != null) bckg.draw(this, 0, 0, w, h, Img.STYLE_LEFT_TOP);

		super.onDraw(canvas);
	}

	private int lines (CharSequence text, int width) {
		TextPaint tp = new TextPaint();
		tp.setTextSize(getTextSize());

		// Counts lines at the given pixel width, using a fresh TextPaint that carries only this
		// view's text size, with a spacing multiplier of 1 and no extra spacing.
		StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return sl.getLineCount();
	}

	public int lines (int width) {
		return lines(getText(), width);
	}

	public int height (int width) {
		// Measures with the width as an upper bound and the height unconstrained; this overwrites
		// the view's measured size until the next layout pass.
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}

	public void maximizeLines (int width, int lines) {
		Editable txt = getEditableText();
		if (txt == null) txt = new SpannableStringBuilder(getText());

		int nl = lines(txt, width);
		if (nl > lines) {
			CharSequence s = txt;
			while (nl > lines) {
				// Cuts the text in proportion to the excess lines, minus four characters, then
				// recounts. For example, 200 chars over 5 lines with a limit of 2 gives len 80,
				// which is cut to 76, and the loop repeats while the count stays above the limit.
				int len = s.length() * lines / nl;
				s = s.subSequence(0, Math.max(0, len - 4));
				nl = lines(s, width);
			}
			txt.clear();
			txt.append(s);
			txt.append(" ...");
		}

		// For a plain-text view the trimming was done on a SpannableStringBuilder copy, which must
		// be set back; editable text was already changed in place.
		if (getEditableText() == null) setText(txt);
	}
}
