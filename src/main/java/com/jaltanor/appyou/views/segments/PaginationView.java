/*
 * Draws a centered row of page dots in one settable color, sized from the view height. setSize
 * resets the active dot to 0, and nothing is drawn while the size is 0.
 */
package com.jaltanor.appyou.views.segments;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.jaltanor.appyou.base.V;

public class PaginationView extends V {
    private int size;
    private int actual;
    private Paint paint = new Paint();

    public PaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setSize(int size) {
        this.size = size;
        actual = 0;
        invalidate();
    }

    /**
     * An index outside 0..size-1 leaves every dot drawn as inactive.
     */
    public void setActual(int actual) {
        this.actual = actual;
        invalidate();
    }

    @Override
    protected void onDraw() {
        if (size == 0) return;
        // ru is a tenth of the height, and dots sit 12·ru apart with the active one larger and
        // stroked, e.g. h 20 gives 24 px spacing, radius 10 and an active radius of 16.
        float ru = h / 10.0f;
        for (int i = 0; i < size; i++)
            if (i != actual)
                circle(cx - (size - 1) * ru * 6 + i * ru * 12, cy, ru * 5, paint);
            else
                circle(cx - (size - 1) * ru * 6 + i * ru * 12, cy, ru * 8, paint, ru);
    }
}
