/*
 * Shows a looping horizontal carousel of images as seven stickers, with slot 3 at the centre, each
 * sticker having its own position, scale and opacity. A drag or the self-running timer feeds
 * offsets into moveToLocation. That method lays the stickers out from the offset and, once the
 * offset passes half a step, rotates the list by one and moves current. On release the stickers
 * animate back to their rest layout and the timer is scheduled again. Every offset change reaches
 * the delegate through reportScroll, and sizeIsSet needs images from setImages before it can
 * compute the gaps and start the timer.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.List;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ImageScrollView extends V {
       private float touchShift = 10F;
    /**
     * Draw state for one carousel slot, holding a reference to an Img from images.
     */
    private class Sticker {
        private Img image;
        private float opacity;
        private Point position;
        private float scale;

        public Img getImage() {
            return image;
        }

        public void setImage(Img image) {
            this.image = image;
        }

        public float getOpacity() {
            return opacity;
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        public Point getLocation() {
            return position;
        }

        public void setLocation(int x, int y) {
            position.x = x;
            position.y = y;
        }

        public void setLocation(float x, float y) {
            position.x = Math.round(x);
            position.y = Math.round(y);
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public Sticker() {
            position = new Point();
        }

        /**
         * The copy gets its own Point, so later location changes on this sticker leave the copy
         * untouched.
         */
        public Sticker copy() {
            Sticker s = new Sticker();
            s.image = image;
            s.opacity = opacity;
            s.setLocation(position.x, position.y);
            s.scale = scale;
            return s;
        }
    }

    /**
     * Layout lengths, all derived in sizeIsSet from h and the first image's aspect ratio.
     */
    private class Sizes {
        float width;
        float centerWidth;
        float largeGap;
        float smallGap;
        float height;
    }

    private List<Img> images = new List<>();
    /**
     * Always seven stickers: slot 3 is drawn at the centre, and slots 0 and 6 are the faded spares
     * at either end.
     */
    private List<Sticker> stickers = new List<>(7);
    private Sizes sizes = new Sizes();
    /**
     * Index of the image at the centre; it changes by one on each rotation and is not kept in
     * range here, being passed through C.loopNum with the image count before it reaches the
     * delegate.
     */
    private int current;
    /**
     * True from a press until the release animation finishes, so the timer's scroll does not run
     * during a drag.
     */
    private boolean moving;
    /**
     * Last offset sent to the delegate, in steps of smallGap; up animates it back to zero.
     */
    private float diff;

    private Delegate delegate;
    /**
     * Offsets are measured from touchPoint; moveToLocation shifts it by one smallGap per rotation
     * so the offset restarts around the new centre.
     */
    private Point touchPoint;
    private Point lastTouchPoint;

    /**
     * Blocks presses while the timer scroll or the release animation runs, and until sizeIsSet has
     * laid out the stickers.
     */
    private boolean active;

    private Timer timer;

    public ImageScrollView(Context c, AttributeSet s) {
        super(c, s);

        for (int i = 0; i < 7; i++) {
            stickers.add(new Sticker());
        }

        initTouchHandler();
    }

    @Override
    protected void onDetach() {
        // Nulling images below makes moveToLocation and reportScroll return early for any
        // animation still running after detach.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (images != null) {
            for (Img image : images) {
                image.detach(this);
            }
            images = null;
        }

        delegate = null;

        super.onDetach();
    }

    public void setImages(int[] resIds) {
        // Four or fewer ids are ignored, keeping the previous images.
        if (resIds.length <= 4) {
            return;
        }

        for (Img image : images) {
            image.detach(this);
        }
        images.clear();

        for (int resId : resIds) {
            images.add(Img.create(resId).attach(this));
        }

        // Example: with ten ids, slots 0 to 6 take the images C.arrayGetLooped gives for indices
        // -3 to 3, so slot 3 shows images[0], matching current = 0.
        for (int i = 0; i < 7; i++) {
            stickers.get(i).setImage(C.arrayGetLooped(images, i-3));
        }

        current = 0;
    }

    public void setDelegate(Delegate d) {
        delegate = d;
    }

    float unitSize;

    public interface Delegate {
        void imageScrollViewScrolled(int section, float diff);
    }

    // Periodically scrolls to the next image on its own
    private void scheduleTimer(int delay, int period) {
        // Only one timer is kept; a new schedule replaces the old one.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs off the main thread; clearing active here already refuses
                // presses before the posted animation starts.
                active = false;
                C.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // A finger that came down meanwhile keeps the stickers; its release
                        // snaps them and schedules the next scroll.
                        if (moving) {
                            return;
                        }

                        // With touchPoint at the origin the location is the offset itself, so the
                        // animation drags the carousel one smallGap left over two seconds,
                        // rotating once past halfway and ending at offset zero.
                        touchPoint = new Point();
                        final Point location = new Point();
                        new Anim(0, -sizes.smallGap, 2000, Anim.Ease.INOUT) {
                            @Override
                            protected void update(float d) {
                                location.x = (int)d;
                                moveToLocation(location);
                            }

                            @Override
                            public void finished() {
                                active = true;
                            }
                        };
                    }
                });
            }
        }, delay, period);
    }

    private void initTouchHandler() {
        setTouchHandler(new TouchHandler() {
            @Override
            public boolean down(float x, float y) {
                // Returning false refuses the press during an automatic or release animation.
                if (!active) {
                    return false;
                }

                if (!moving) {
                    // Stops automatic scrolling for the length of the drag; up schedules it again.
                    timer.cancel();
                    timer = null;

                    touchPoint = new Point((int)x, (int)y);
                    lastTouchPoint = new Point((int)x, (int)y);
                    moving = true;

                    // touchShift starts at 0 for a press within four unitSize of cx and at 10
                    // elsewhere; moveToLocation then raises it to the largest offset seen.
                    if (x > cx - unitSize*4 && x < cx + unitSize*4) {
                        touchShift = 0;
                    } else {
                        touchShift = 10;
                    }
                }

                return true;
            }

            @Override
            public boolean move(float x, float y) {
                if (moving) {
                    // Because one moveToLocation call rotates at most once, a jump beyond 2.4
                    // unitSize is split into n intermediate x values; with unitSize 10 and dx 60,
                    // n = ceil(60 / 10 * 2.4) = 15.
                    if (Math.abs(x - lastTouchPoint.x) > unitSize * 2.4f) {
                        float startX = lastTouchPoint.x;
                        float dx = x - startX;
                        int n = (int)Math.ceil(Math.abs(dx) / unitSize * 2.4);
                        Point p = new Point((int)startX, (int)y);
                        for (int i = 0; i < n; i++) {
                            p.x = (int)(startX + i * dx / n);
                            moveToLocation(p);
                        }
                    }

                    moveToLocation(new Point((int)x, (int)y));
                }

                return true;
            }

            @Override
            public boolean up(boolean canceled, float x, float y) {
                if (moving) {
                    // Start and end states are copied because the animation writes into the live
                    // stickers every frame.
                    final ArrayList<Sticker> stickersFr = new ArrayList<>(7);
                    final ArrayList<Sticker> stickersTo = new ArrayList<>(7);

                    for (int i = 0; i < 7; i++) {
                        stickersFr.add(stickers.get(i).copy());
                        Sticker s = stickers.get(i).copy();
                        s.setOpacity((i > 0 && i < 6 && s.getImage() != null) ? 1 : 0);
                        // Rest layout: scale 1 at the centre, about 0.92 in slots 2 and 4, 0.68 in
                        // slots 1 and 5 and 0.31 at the ends; slots 2 and 4 sit largeGap from cx,
                        // the others (i-3)*smallGap, and only slots 1 to 5 with an image are
                        // visible.
                        s.setScale(1 - (1 - (float) Math.cos((i - 3) / 3f)) * 1.5f);
                        s.setLocation(cx + (i - 3) * (Math.abs(i-3) <= 1 ? sizes.largeGap : sizes.smallGap), cy);
                        stickersTo.add(s);
                    }

                    final float diffFr = diff;

                    // Refuses presses until finished resets moving.
                    active = false;

                    new Anim(0, 1, 300, Anim.Ease.OUT) {
                        @Override
                        protected void update(float d) {
                            for (int i = 0; i < 7; i++) {
                                Sticker sfr = stickersFr.get(i);
                                Sticker sto = stickersTo.get(i);
                                Sticker s = stickers.get(i);
                                s.setOpacity(d * sto.getOpacity() + (1 - d) * sfr.getOpacity());
                                s.setScale(d * sto.getScale() + (1 - d) * sfr.getScale());
                                s.setLocation(d * sto.getLocation().x + (1 - d) * sfr.getLocation().x, cy);
                            }
                            invalidate();
                            // The reported offset eases from its value at release to zero together
                            // with the stickers.
                            reportScroll((1 - d) * diffFr);
                        }

                        @Override
                        protected void finished() {
                            moving = false;
                            active = true;
                        }
                    };

                    // The next automatic scroll comes six seconds after release, then every six
                    // seconds.
                    scheduleTimer(6000, 6000);
                }

                return true;
            }
        });
    }

    /**
     * Turns p in place into an offset from touchPoint, so callers reset p before each call.
     */
    private void moveToLocation(Point p) {
        if (images == null) {
            return;
        }

        // Keeps the absolute point for move's jump check.
        lastTouchPoint = new Point(p.x, p.y);
        p.x -= touchPoint.x;
        p.y -= touchPoint.y;

        touchShift = Math.max(Math.max(touchShift, Math.abs(p.x)), Math.abs(p.y));

        // Without an image in slot 2 the offset cannot go right of zero, and without one in slot 4
        // it cannot go left, so the carousel cannot scroll onto an empty slot.
        if (stickers.get(2).getImage() == null) {
            p.x = Math.min(p.x, 0);
        }

        if (stickers.get(4).getImage() == null) {
            p.x = Math.max(p.x, 0);
        }

        Sticker s = stickers.get(3);

        // curDiff is the offset in steps of smallGap, negated for the delegate so a drag to the
        // left reports a positive value.
        float shift = 3 + p.x / sizes.smallGap;
        float curDiff = shift - 3;
        reportScroll(-curDiff);
        float diff = Math.abs(curDiff);

        float shift1;

        // Maps steps to the centre sticker's pixel offset piecewise: 0.5 step reaches
        // centerWidth/2, 1 step largeGap, 2 steps 2*smallGap; with centerWidth 194 and largeGap
        // 116.4, 0.75 step gives 97 + 38.8*0.25 = 106.7.
        if (diff < 0.5f) {
            shift1 = diff * sizes.centerWidth;
        } else if (diff < 1) {
            shift1 = sizes.centerWidth/2 + (sizes.largeGap*2 - sizes.centerWidth)*(diff - 0.5f);
        } else {
            shift1 = sizes.largeGap + (sizes.smallGap*2 - sizes.largeGap)*(diff - 1);
        }

        if (shift < 3) {
            shift1 *= -1;
        }

        s.setLocation(cx + shift1, cy);

        for (int i = 0; i < 7; i++) {
            s = stickers.get(i);
            float absShift = Math.abs(shift1);
            float step;

            // Inverts that mapping to recover the shift in steps; every sticker is moved by it,
            // and its scale and place come from its new position pos, matching the rest layout at
            // whole steps.
            if (absShift < sizes.centerWidth / 2) {
                step = absShift / sizes.centerWidth;
            } else if (absShift < sizes.largeGap) {
                step = (absShift - sizes.centerWidth/2) / (sizes.largeGap*2 - sizes.centerWidth) + 0.5f;
            } else {
                step = (absShift - sizes.largeGap) / (sizes.smallGap*2 - sizes.largeGap) + 1;
            }

            if (shift1 < 0) {
                step *= -1f;
            }

            float pos = i + step;

            float posDiff = pos - 3;
            s.setScale(1 - (1 - (float) Math.cos(posDiff / 3f)) * 1.5f);

            // Slot 3 was already placed from shift1.
            if (i != 3) {
                float absPos = Math.abs(posDiff);
                float offset;

                if (absPos < 0.5f) {
                    offset = absPos * sizes.centerWidth;
                } else if (absPos < 1) {
                    offset = sizes.centerWidth/2 + (sizes.largeGap*2 - sizes.centerWidth)*(absPos - 0.5f);
                } else {
                    offset = sizes.largeGap + (sizes.smallGap*2 - sizes.largeGap)*(absPos - 1);
                }

                if (pos < 3) {
                    offset *= -1f;
                }

                s.setLocation(cx + offset, cy);
            }
        }

        // Moving left fades slot 6 in and slot 1 out in proportion to |shift1|/centerWidth, moving
        // right the mirror; shift1 = -48.5 with centerWidth 194 gives slot 1 opacity 0.75 and slot
        // 6 opacity 0.25.
        if (shift1 < 0) {
            stickers.get(0).setOpacity(0);
            stickers.get(1).setOpacity(1f - Math.abs(shift1) / sizes.centerWidth);
            stickers.get(5).setOpacity(1);
            stickers.get(6).setOpacity(Math.abs(shift1) / sizes.centerWidth);
        } else {
            stickers.get(0).setOpacity(Math.abs(shift1) / sizes.centerWidth);
            stickers.get(1).setOpacity(1);
            stickers.get(5).setOpacity(1f - Math.abs(shift1) / sizes.centerWidth);
            stickers.get(6).setOpacity(0);
        }

        // Past half a step: rotate the stickers by one and recycle the one that left
        if (Math.abs(shift1) > sizes.centerWidth / 2) {
            // n is 1 when the stickers moved left and -1 when right; moving touchPoint by
            // n*smallGap keeps later offsets continuous, turning -0.5 step into +0.5.
            int n = (int)(-shift1/Math.abs(shift1));
            touchPoint.x -= sizes.smallGap * n;

            List<Sticker> old = stickers;
            stickers = new List<>(7);
            for (int i = 0; i < 7; i++) {
                // New slot i takes old slot i+n, so for n = 1 every sticker moves one slot toward
                // the start.
                stickers.add(C.arrayGetLooped(old, i + n));
            }

            // The far slot gets a fresh invisible sticker at w or 0; for n = 1 it takes image
            // current+4, three past the new centre once current becomes current+1.
            Sticker stickerNew = new Sticker();
            stickerNew.setLocation(n == 1 ? w : 0f, cy);

            // drawSticker skips a sticker left without an image.
            if (images.size() > 4) {
                stickerNew.setImage(C.arrayGetLooped(images, current + n*4));
            }

            stickerNew.setOpacity(0);

            if (n == 1) {
                stickers.set(6, stickerNew);
            } else {
                stickers.set(0, stickerNew);
            }

            current += n;
        }

        invalidate();
    }

    private void reportScroll(float diff) {
        // Stored so up can animate the reported offset back from it.
        this.diff = diff;

        if (images != null) {
            delegate.imageScrollViewScrolled(C.loopNum(current, images.size()), diff);
        }
    }

    @Override
    protected void sizeIsSet() {
        // Without images nothing is laid out and active stays false, so presses are refused and no
        // timer starts.
        if (images.size() == 0) {
            return;
        }
        // Example: h = 100 and a 200 by 100 image give unitSize 10, width 200, centerWidth 194,
        // largeGap 116.4 and smallGap 93.12.
        unitSize = h/10f;
        sizes = new Sizes();
        sizes.height = h;
        sizes.width = sizes.height * images.get(0).getW()/images.get(0).getH();
        sizes.centerWidth = sizes.width * 0.97f;
        sizes.largeGap = sizes.centerWidth * 0.6f;
        sizes.smallGap = sizes.largeGap * 0.8f;

        for (int i = 0; i < 7; i++) {
            Sticker s = stickers.get(i);
            // Opacity is only raised here, so slots 0 and 6 keep their starting value.
            if (i > 0 && i < 6 && s.getImage() != null) {
                s.setOpacity(1);
            }
            s.setScale(1 - (1 - (float) Math.cos((i - 3) / 3f)) * 1.5f);
            s.setLocation(cx + (i-3) * (Math.abs(i-3) <= 1 ? sizes.largeGap : sizes.smallGap), cy);
        }

        active = true;
        scheduleTimer(4000, 6000);
    }

    @Override
    protected void onDraw() {
        if (images.size() == 0) {
            return;
        }
        // Slots are drawn from the ends inward with slot 3 last, so nearer stickers overlap
        // farther ones and the centre one is on top.
        for (int i = 0; i <= 2; i++) {
            drawSticker(i);
        }

        for (int i = 6; i >= 3; i--) {
            drawSticker(i);
        }
    }

    private void drawSticker(int i) {
        Sticker s = stickers.get(i);

        if (s.getImage() == null) {
            return;
        }

        // The drawn size is the base width and height times the sticker's scale.
        s.getImage().draw(this, s.getLocation().x, s.getLocation().y, sizes.width * s.getScale(), sizes.height * s.getScale(), s.getOpacity());
    }
}
