/*
 * Lets the user pan and pinch-zoom an image behind a fixed crop frame with a 35:40 width-to-height
 * ratio, then cuts a 350x400 result from it. imageState is what gets drawn and follows the fingers
 * live. Every move is computed from the touchStartState snapshot plus the total finger offset. On
 * release, up() builds cropState as a copy of imageState that is scaled and shifted to cover the
 * frame, and a 50 ms timer eases imageState toward it. Sizing needs both the view size and the
 * source, so setSource and sizeIsSet each call updateImageSize only once the other is present.
 * getResult reads cropState.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;

import java.util.Timer;
import java.util.TimerTask;

public class ImageCropView extends V {

    private Img image;
    /**
     * Crop frame size in view pixels; cropHeight is always cropWidth * 40/35.
     */
    private float cropWidth, cropHeight;
    /**
     * Screen rectangle of the crop frame, centred in the view.
     */
    private RectF cropBorder = new RectF();
    /**
     * Image height divided by width; a displayed width s gives a displayed height of s *
     * aspectRatio.
     */
    private float aspectRatio;
    /**
     * Running easing timer, or null when none is running; it is cancelled by a new touch and by
     * getResult.
     */
    private Timer posCorrectTimer;
    /**
     * imageState x, y is the image centre and s is its displayed width; cropState is the corrected
     * target that the timer eases toward.
     */
    private ImageState imageState = new ImageState(), cropState = new ImageState();

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandler();
    }

    public ImageCropView setSource(Img i) {
        image = i;
        // Before layout the frame size is unknown, so sizing waits for sizeIsSet.
        if (sizeIsSet) updateImageSize();
        return this;
    }

    // Cuts the image to a 350x400 result covering the crop frame.
    public Img getResult() {
        // The timer reads cropState, so it must stop before cropState is rewritten into result
        // coordinates below.
        touchState = TouchState.NONE;
        float resultWidth = 350;
        float resultHeight = 400;
        if (posCorrectTimer != null) {
            posCorrectTimer.cancel();
            posCorrectTimer = null;
        }
        // Converts view pixels to result pixels, e.g. a 700 px frame gives a factor of 0.5.
        float factor = resultWidth / cropWidth;
        // Moves the origin to the view centre, where the frame is centred, then scales.
        cropState.x = (cropState.x - w / 2f) * factor;
        cropState.y = (cropState.y - h / 2f) * factor;
        cropState.s *= factor;
        // Offset from the image's left edge to the result's left edge, e.g. x=0 and s=400 put the
        // image left at -200, so l = -175 + 200 = 25.
        float l = -resultWidth / 2 - (cropState.x - cropState.s / 2);
        float t = -resultHeight / 2 - (cropState.y - cropState.s * aspectRatio / 2);
        // Now converts result pixels to source pixels, e.g. getW 1600 and s 400 give 4, so the
        // source rectangle runs from 100 to (350+25)*4 = 1500 horizontally.
        factor = image.getW() / cropState.s;
        image.cut(Math.round(resultWidth), Math.round(resultHeight),
                Math.round(l * factor), Math.round(t * factor),
                Math.round((resultWidth + l) * factor), Math.round((resultHeight + t) * factor));
        return image;
    }

    @Override
    protected void sizeIsSet() {
        // Takes the widest frame that leaves dp(20f) horizontally and dp(140f) vertically, e.g.
        // w=1080, h=1920 with 60 and 420 gives min(1020, 1312.5) = 1020.
        cropWidth = Math.min(w - C.dp(20f), (h - C.dp(140f)) * 35f / 40f);
        cropBorder.left = w / 2f - cropWidth / 2;
        cropBorder.right = w / 2f + cropWidth / 2;
        cropHeight = cropWidth * 40f / 35f;
        cropBorder.top = h / 2f - cropHeight / 2;
        cropBorder.bottom = h / 2f + cropHeight / 2;
        // The image starts centred in the view.
        imageState.x = w / 2f;
        imageState.y = h / 2f;
        // Covers the case where setSource ran before the size was known.
        if (image != null) updateImageSize();
    }

    private void updateImageSize() {
        aspectRatio = image.getH() / image.getW();
        // Smallest width whose image still covers the frame. A relatively tall image matches the
        // frame width, otherwise the height matches, e.g. a square image (ratio 1 < 1.143) gets s
        // = cropHeight.
        imageState.s = aspectRatio > 40f / 35f ? cropWidth : cropHeight / aspectRatio;
        // Starting both states equal means no easing begins until a touch ends.
        cropState.overwrite(imageState);
    }

    @Override
    protected void onDraw() {
        if (image != null) image.draw(this, imageState.x, imageState.y, imageState.s, imageState.s * aspectRatio);
        // Four half-white bands mask everything outside the frame. Because the frame is centred,
        // the right band's width equals left and the bottom band's height equals top.
        rect(0, 0, w, cropBorder.top, WHITE_50);
        rect(0, cropBorder.top, cropBorder.left, cropHeight, WHITE_50);
        rect(cropBorder.right, cropBorder.top, cropBorder.left, cropHeight, WHITE_50);
        rect(0, cropBorder.bottom, w, cropBorder.top, WHITE_50);
        rect(cropBorder.left, cropBorder.top, cropBorder.right - cropBorder.left, cropBorder.bottom - cropBorder.top, WHITE, C.dp(1f));
        // A square of side cropWidth, centred vertically inside the taller frame, drawn twice with
        // different colours and widths.
        rect(cropBorder.left, h / 2f - cropWidth / 2, cropWidth, cropWidth, WHITE_50, C.dp(4f));
        rect(cropBorder.left, h / 2f - cropWidth / 2, cropWidth, cropWidth, WHITE, C.dp(2f));
    }

    /**
     * NONE is idle, DRAG is one-finger pan, and ZOOM_DRAG is two-finger pan and zoom.
     */
    private enum TouchState {
        NONE,
        DRAG,
        ZOOM_DRAG
    }
    private TouchState touchState = TouchState.NONE;
    private Point touchPoint0 = new Point(), touchPoint1 = new Point();
    /**
     * Snapshot taken at each gesture change, so moves add the total offset to it instead of
     * accumulating per-event steps.
     */
    private ImageState touchStartState = new ImageState();
    private void initTouchHandler() {
        setTouchHandler(new TouchHandler() {
            @Override
            public boolean down(float x, float y) {
                // A new touch stops any easing so it does not fight the finger.
                if (posCorrectTimer != null) {
                    posCorrectTimer.cancel();
                    posCorrectTimer = null;
                }
                touchState = TouchState.DRAG;
                touchPoint0.x = (int) x;
                touchPoint0.y = (int) y;
                touchStartState.overwrite(imageState);
                return true;
            }
            @Override
            public boolean pdown(int count, int index, float[] x, float[] y) {
                // Only the second pointer starts a zoom; a third pointer down changes nothing
                // here.
                if (count == 2) {
                    touchState = TouchState.ZOOM_DRAG;
                    touchPoint0.x = (int) x[0];
                    touchPoint0.y = (int) y[0];
                    touchPoint1.x = (int) x[1];
                    touchPoint1.y = (int) y[1];
                    touchStartState.overwrite(imageState);
                }
                return true;
            }
            @Override
            public boolean move(float x, float y) {
                if (touchState == TouchState.DRAG) {
                    // E.g. start x 500 and a finger moved from 100 to 160 gives 560.
                    imageState.x = touchStartState.x + x - touchPoint0.x;
                    imageState.y = touchStartState.y + y - touchPoint0.y;
                    invalidate();
                }
                return true;
            }
            @Override
            public boolean move(int count, int index, float[] x, float[] y) {
                if (touchState == TouchState.ZOOM_DRAG) {
                    // The pan follows the midpoint of the two fingers.
                    imageState.x = touchStartState.x + (x[0] + x[1]) / 2
                            - (touchPoint0.x + touchPoint1.x) / 2;
                    imageState.y = touchStartState.y + (y[0] + y[1]) / 2
                            - (touchPoint0.y + touchPoint1.y) / 2;
                    // Scales by the ratio of finger distances, e.g. fingers moving from 200 to 300
                    // px apart give s * 1.5.
                    imageState.s = touchStartState.s
                            * distance(x[0], y[0], x[1], y[1])
                            / distance(touchPoint0.x, touchPoint0.y, touchPoint1.x, touchPoint1.y);
                    invalidate();
                }
                return true;
            }
            @Override
            public boolean pup(int c, int i, float[] x, float[] y) {
                if (c == 2) {
                    // one finger stays: continue dragging with the remaining pointer
                    touchState = TouchState.DRAG;
                    // i is the lifted pointer, so the other one becomes the drag anchor.
                    switch (i) {
                        case 0:
                            touchPoint0.x = (int) x[1];
                            touchPoint0.y = (int) y[1];
                            break;
                        case 1:
                            touchPoint0.x = (int) x[0];
                            touchPoint0.y = (int) y[0];
                            break;
                    }
                    // Re-snapshot so the drag continues from the current spot without a jump.
                    touchStartState.overwrite(imageState);
                } else {
                    // From three or more fingers, lifting pointer 0 or 1 re-pairs the other one
                    // with pointer 2; lifting a higher index keeps the current pair.
                    switch (i) {
                        case 0:
                            touchPoint0.x = (int) x[1];
                            touchPoint0.y = (int) y[1];
                            touchPoint1.x = (int) x[2];
                            touchPoint1.y = (int) y[2];
                            touchStartState.overwrite(imageState);
                            break;
                        case 1:
                            touchPoint0.x = (int) x[0];
                            touchPoint0.y = (int) y[0];
                            touchPoint1.x = (int) x[2];
                            touchPoint1.y = (int) y[2];
                            touchStartState.overwrite(imageState);
                            break;
                    }
                }
                return true;
            }
            @Override
            public boolean up(boolean c, float x, float y) {
                touchState = TouchState.NONE;
                cropState.overwrite(imageState);
                // If either displayed dimension is smaller than the frame, the same cover size as
                // updateImageSize is restored.
                if (cropState.s < cropWidth || cropState.s * aspectRatio < cropHeight) {
                    cropState.s = aspectRatio > 40f / 35f ? cropWidth : cropHeight / aspectRatio;
                }
                float sw = cropState.s / 2;
                float sh = cropState.s * aspectRatio / 2;
                // Pulls an image edge that sits inside the frame back to the frame edge. Because s
                // now covers the frame, a left shift cannot also trigger the right check, and top
                // and bottom behave the same way.
                if (cropState.x - sw > cropBorder.left) cropState.x = cropBorder.left + sw;
                if (cropState.x + sw < cropBorder.right) cropState.x = cropBorder.right - sw;
                if (cropState.y - sh > cropBorder.top) cropState.y = cropBorder.top + sh;
                if (cropState.y + sh < cropBorder.bottom) cropState.y = cropBorder.bottom - sh;

                // A timer that is already running picks up the new cropState by itself, so a
                // second one is not started.
                if (posCorrectTimer == null && !cropState.equals(imageState)) {
                    // The tick ends its own timer; the field may be cleared or replaced meanwhile.
                    final Timer timer = new Timer();
                    posCorrectTimer = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Each tick closes a quarter of the remaining gap (100 px becomes 75,
                            // then 56.25, and so on) and snaps within 0.1 so the exact equals
                            // check can end the timer.
                            imageState.x = (imageState.x * 3f + cropState.x) / 4f;
                            if (Math.abs(imageState.x - cropState.x) < 0.1) imageState.x = cropState.x;
                            imageState.y = (imageState.y * 3f + cropState.y) / 4f;
                            if (Math.abs(imageState.y - cropState.y) < 0.1) imageState.y = cropState.y;
                            imageState.s = (imageState.s * 3f + cropState.s) / 4f;
                            if (Math.abs(imageState.s - cropState.s) < 0.1) imageState.s = cropState.s;
                            // The timer runs off the UI thread, hence postInvalidate.
                            postInvalidate();
                            if (cropState.equals(imageState)) {
                                timer.cancel();
                                if (posCorrectTimer == timer) posCorrectTimer = null;
                            }
                        }
                    }, 0, 50);
                }
                return true;
            }
        });
    }
    /**
     * Euclidean distance between two points, used for the pinch scale ratio.
     */
    private float distance(float x0, float y0, float x1, float y1) {
        float dx = Math.abs(x0 - x1), dy = Math.abs(y0 - y1);
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    private class ImageState {
        public float x, y, s;

        /**
         * Copies the values rather than sharing the object, so snapshots stay independent of later
         * moves.
         */
        public void overwrite(ImageState s) {
            x = s.x;
            y = s.y;
            this.s = s.s;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImageState)) return  false;
            ImageState s = (ImageState)o;
            // Exact float comparison; this only ends the easing because each tick snaps the
            // values.
            return x == s.x && y == s.y && this.s == s.s;
        }
    }
}
