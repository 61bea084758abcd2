/*
 * A navigation title shows one of three things: centered text, text with a round web image framed
 * by the circle drawable, or a row of paging dots with the active dot outlined. Each setter clears
 * the state of the other modes, and setNone clears all of them. The circle drawable is created
 * once and attached and detached with the view. A web image is detached whenever it is replaced or
 * cleared.
 */
package com.jaltanor.appyou.views.segments;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Text;

public class NavTitle extends V {
    private int pagingCount;
    private int pagingAct;
    private Text text;
    private Img circle;
    private Img webImage;

    public NavTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In edit mode no drawable is created, and the attach and detach handlers return early for
        // the same reason.
        if (isInEditMode()) return;
        circle = Img.create(R.drawable.circle);
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        if (isInEditMode()) return;
        circle.attach(this);
        if (webImage != null) webImage.attach(this);
    }

    @Override
    protected void onDetach() {
        if (isInEditMode()) {
            super.onDetach();
            return;
        }
        circle.detach(this);
        if (webImage != null) webImage.detach(this);
        super.onDetach();
    }

    public void setText(String text) {
        this.text = new Text(text, C.WHITE, C.sp(16.0f), true);
        if (webImage != null) {
            webImage.detach(this);
            webImage = null;
        }
        pagingCount = 0;
        invalidate();
    }

    public void setTextWithImage(String text, Img webImage) {
        this.text = new Text(text, C.WHITE, C.sp(16.0f), true);
        // Passing the image already shown keeps it attached; a different one detaches the old
        // image first. webImage must be non-null.
        if (this.webImage != webImage) {
            if (this.webImage != null)
                this.webImage.detach(this);
            this.webImage = webImage.attach(this);
        }
        pagingCount = 0;
        invalidate();
    }

    public void setPaging(int count, int actIndex) {
        this.text = null;
        if (webImage != null) {
            webImage.detach(this);
            webImage = null;
        }
        pagingCount = count;
        // actIndex is clamped into 0..count-1, e.g. count 3 and index 5 give 2; a count of 0
        // leaves it at 0.
        pagingAct = Math.max(0, Math.min(count - 1, actIndex));
        invalidate();
    }

    public void setNone() {
        this.text = null;
        if (webImage != null) {
            webImage.detach(this);
            webImage = null;
        }
        pagingCount = 0;
        invalidate();
    }

    @Override
    protected void onDraw() {
        if (text != null) {
            if (webImage == null) {
                text.draw(this, cx, cy, w);
            } else {
                // The image is a square h minus 16dp tall, and the text may use the rest of the
                // width minus 4dp.
                float imageDim = h - C.dp(16.0f);
                float maxTextWidth = w - imageDim - C.dp(4.0f);
                // The image center moves left by half the measured text width plus 2dp. The circle
                // drawable is drawn over it as a frame, and the text is shifted right by half the
                // image plus 2dp.
                webImage.draw(this, cx - text.measure(maxTextWidth) / 2.0f - C.dp(2.0f), cy, imageDim, imageDim, Img.STYLE_CIRCLE);
                circle.draw(this, cx - text.measure(maxTextWidth) / 2.0f - C.dp(2.0f), cy, imageDim, imageDim);
                text.draw(this, cx + (imageDim / 2.0f + C.dp(2.0f)), cy, maxTextWidth);
            }

        } else if (pagingCount > 0) {
            // The dots are 20dp apart and centered, e.g. 3 dots fall at −20, 0 and +20 dp.
            // Inactive dots are filled 8dp circles, and the active one is a 10dp circle with a 2dp
            // stroke.
            for (int i = 0; i < pagingCount; i++) {
                if (i != pagingAct)
                    circle(cx - (pagingCount - 1) * C.dp(10.0f) + C.dp(20.0f) * i, cy, C.dp(8.0f), WHITE);
                else
                    circle(cx - (pagingCount - 1) * C.dp(10.0f) + C.dp(20.0f) * i, cy, C.dp(10.0f), WHITE, C.dp(2.0f));
            }
        }
    }

}
