/*
 * Draws a number in a pink, white-outlined circle near the right of the view, and draws nothing
 * while the number is 0. setSize derives the circle position and radius from the current view
 * size, and sizeIsSet reapplies the stored size whenever the dimensions change.
 */
package com.jaltanor.appyou.views.segments;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Text;

public class CircleNumber extends V {
    private int size;
    float circleX;
    float radius;
    private Text number;

    public CircleNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumber(int number) {
        if (number == 0)
            this.number = null;
        else
            this.number = new Text(Integer.toString(number), C.WHITE, true);
        invalidate();
    }

    public void setSize(int size) {
        this.size = size;
        // The circle's right edge sits 0.7·h right of center, capped at w, e.g. w 200 and h 50
        // give 135.
        circleX = Math.min(w, w / 2.0f + h * 7.0f / 10.0f);
        radius = size;
        // A zero size, or one larger than either dimension, falls back to the smaller dimension.
        if ((size == 0) || (radius > h) || (radius > w))
            radius = Math.min(w, h);
        invalidate();
    }

    @Override
    protected void sizeIsSet() {
        setSize(size);
    }

    @Override
    protected void onDraw() {
        if (number == null) return;
        float r = radius / 2f;
        circle(circleX - r, r, radius, PINK);
        circle(circleX - r, r, radius, WHITE, C.dp(1.0f));
        // The text is parsed back to an int, and the font is 0.7 of the radius below 10 and 0.6
        // otherwise, so two digits still fit.
        number.setSize(radius * (Integer.parseInt(number.getString()) < 10 ? 0.7f : 0.6f)).draw(this, circleX - r, r);
    }
}
