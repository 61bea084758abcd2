/*
 * A loading indicator fills its area with a background color and can show a caption. Below that it
 * draws two concentric 270-degree arcs, a pink outer one and a green inner one. An Anim created in
 * init feeds frames from 0 to 360 into rotation and invalidates. The outer arc starts at twice
 * that angle, so it turns twice as fast as the inner one. The animation is ended on detach and
 * rebuilt on the next attach. Both paints and the RectF are static, so every instance shares them,
 * and each draw sets the stroke width again.
 */
package com.jaltanor.appyou.views.segments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Text;
import com.jaltanor.appyou.utils.Anim;

public class LoadingView extends V {

    private Anim loaderAnim;
    private Paint bckg = new Paint();
    private int rotation = 0;
    private Text caption;

    private static Paint pink = new Paint();
    private static Paint green = new Paint();

    static {
        green.setColor(C.GREEN);
        green.setStyle(Paint.Style.STROKE);
        pink.setColor(C.PINK);
        pink.setStyle(Paint.Style.STROKE);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Color 0 makes the background fully transparent for views created from XML.
        bckg.setColor(0);
        init();
    }

    public LoadingView(Context context, float background_alpha) {
        super(context);
        // background_alpha runs from 0 to 1 and is mapped onto a white fill, e.g. 0.5 gives alpha
        // 127.
        bckg.setColor(Color.argb((int) (background_alpha * 255), 255, 255, 255));
        init();
    }

    private void init() {
        loaderAnim = new Anim(0.0f, 360.0f, 2000, true) {
            @Override
            protected void update(float frame) {
                // Each animation frame is rounded into whole degrees and triggers a redraw.
                rotation = Math.round(frame);
                LoadingView.this.invalidate();
            }
        };
        setTouchHandler(new TouchHandler(true));
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        // The animation ended at a detach starts again when the view is attached again.
        if (loaderAnim == null)
            init();
    }

    @Override
    protected void onDetach() {
        if (loaderAnim != null) {
            loaderAnim.end();
            loaderAnim = null;
        }
        super.onDetach();
    }

    public void caption(String text) {
        caption = new Text(text, C.PINK, C.sp(16.0f), true);
        invalidate();
    }

    static private RectF rect = new RectF();

    @Override
    protected void onDraw() {
        rect(0, 0, w, h, bckg);
        // The arcs grow with the square root of the smaller side, e.g. a 64 px side gives scale 2
        // and an outer arc box 28 px wide.
        float scale = (float) Math.sqrt(Math.min(w, h) / 16.0f);
        // centerY holds twice the arc center, so with no caption the arcs sit at h / 2; a caption
        // adds dp(8·scale) and moves them down by half of that.
        float centerY = h;
        if (caption != null) {
            caption.draw(this, cx, cy - C.dp(10.0f * scale));
            centerY += C.dp(8.0f * scale);
        }
        rect.left = cx - 7.0f * scale;
        rect.right = cx + 7.0f * scale;
        rect.top = centerY / 2 - 7.0f * scale;
        rect.bottom = centerY / 2 + 7.0f * scale;

        pink.setStrokeWidth(2.0f * scale);
        getCanvas().drawArc(rect, rotation * 2, 270, false, pink);

        rect.left = cx - 4.0f * scale;
        rect.right = cx + 4.0f * scale;
        rect.top = centerY / 2 - 4.0f * scale;
        rect.bottom = centerY / 2 + 4.0f * scale;
        green.setStrokeWidth(2.0f * scale);
        // The inner arc uses rotation directly and the outer one uses rotation * 2.
        getCanvas().drawArc(rect, rotation, 270, false, green);
    }
}
