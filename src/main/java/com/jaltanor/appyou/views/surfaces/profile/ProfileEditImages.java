/*
 * Shows up to six of the user's profile pictures in an editable grid: one large slot at the top
 * left and five small slots around it. Pictures can be reordered by dragging, deleted by tapping,
 * or added by tapping an empty slot. The images list holds one Image per slot in slot order, and
 * imagePosition gives each index its target centre and size. A 50 ms Timer eases every Image
 * toward its slot until nothing moves, and the touch handlers, the timer thread and onDraw all
 * lock images. Uploads and deletions update the global picture lists, and save moves the slot-0
 * picture to their front.
 */
package com.jaltanor.appyou.views.surfaces.profile;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.ViewGroup;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.Status;
import com.jaltanor.appyou.vc.main.ProfileEditVC;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class ProfileEditImages extends V implements ProfileEditVC.Savable, ImageUpload.Delegate {
    /**
     * One entry per slot, six after construction since deletion removes one and appends one; index
     * equals slot, so reordering moves entries, while x, y and size hold the animated current
     * values.
     */
    private final ArrayList<Image> images = new ArrayList<>();
    /**
     * Offset from the finger to the dragged image's centre, taken at touch-down so the image keeps
     * its place under the finger.
     */
    private Point dragPoint = new Point();
    /**
     * Finger position at touch-down, truncated to whole pixels.
     */
    private Point touchPoint = new Point();
    /**
     * Largest distance on either axis from touchPoint during the gesture; under 8 at release
     * counts as a tap.
     */
    private int touchShift;
    /**
     * The slot hit at touch-down, filled or empty.
     */
    private Image touchImage;
    /**
     * Set only for filled slots, and it stays set after release until the timer has eased it back
     * into its slot, so onDraw keeps drawing it on top meanwhile.
     */
    private Image draggedImage;
    /**
     * Non-null only while the easing animation runs.
     */
    private Timer timer;
    private Img image_add;
    private Img image_rem;
    /**
     * Side lengths of the small and large slots, derived in the constructor.
     */
    private float smallSize;
    private float bigSize;
    /**
     * Parent set by addToLayout; the touch handlers use it to block or allow parent interception,
     * so addToLayout must run before touches arrive.
     */
    private ViewGroup layout;
    private VC vc;

    public ProfileEditImages(VC vc, int width) {
        super(C.activity());
        this.vc = vc;
        // Three small columns and four 10dp gaps fill the width, and a big slot spans two small
        // ones plus the gap between them. For example, with width 400 and C.dp(n) equal to n,
        // smallSize is (400 - 40) / 3 = 120 and bigSize is 250.
        smallSize = (width - C.dp(40)) / 3;
        bigSize = smallSize * 2 + C.dp(10);
        // Fills slots in the current picture list's order and leaves null for slots beyond it;
        // each Image starts at its own slot, so nothing animates at first.
        for (int i = 0; i < 6; i++) {
            Img image = null;
            if (i < ME.getPics().size())
                image = ME.getPics().get(i).attach(this);
            float position[] = imagePosition(i);
            images.add(new Image(image, position[0], position[1], position[2]));
        }
        // Overlay icons for empty (add) and filled (remove) slots, attached here and detached in
        // onDetach.
        image_add = Img.create(R.drawable.edit_image_add).attach(this);
        image_rem = Img.create(R.drawable.edit_image_remove).attach(this);
        initTouchHandler();
    }

    public ProfileEditImages addToLayout(ViewGroup layout) {
        layout.addView(this);
        this.layout = layout;
        return this;
    }

    @Override
    protected void onDetach() {
        for (int i = 0; i < 6; i++) {
            if (images.get(i).webImage != null)
                images.get(i).webImage.detach(this);
        }
        image_add.detach(this);
        image_add = null;
        image_rem.detach(this);
        image_rem = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetach();
    }

    private void scheduleTimer() {
        // Does nothing if an animation is already running.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it locks images against the UI thread's
                    // draw and touch code and redraws through postInvalidate.
                    synchronized (images) {
                        boolean change = false;
                        // ease each image towards its slot position
                        for (int i = 0; i < images.size(); i++) {
                            Image image = images.get(i);
                            // The image under the finger follows the finger instead of its slot.
                            if (image == draggedImage && draggedImage.dragged)
                                continue;
                            float position[] = imagePosition(i);
                            if (image.x == position[0] && image.y == position[1] && image.size == position[2])
                                continue;
                            // Each 50 ms tick moves a quarter of the remaining distance and snaps
                            // once within one pixel; for example, x going from 0 toward 100 reads
                            // 25, 43.75, 57.8 and so on, and snaps to 100 after 17 ticks.
                            image.x = (image.x * 3.0f + position[0]) / 4.0f;
                            if (Math.abs(image.x - position[0]) < 1f)
                                image.x = position[0];
                            image.y = (image.y * 3.0f + position[1]) / 4.0f;
                            if (Math.abs(image.y - position[1]) < 1f)
                                image.y = position[1];
                            image.size = (image.size * 3.0f + position[2]) / 4.0f;
                            if (Math.abs(image.size - position[2]) < 1f)
                                image.size = position[2];
                            change = true;
                        }
                        postInvalidate();
                        // Stops only when nothing moved this tick and no drag is in progress;
                        // clearing draggedImage then returns onDraw to plain slot order.
                        if (!change && (draggedImage == null || !draggedImage.dragged)) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            draggedImage = null;
                        }
                    }
                }
            }, 0, 50);
        }
    }

    /**
     * Returns {centre x, centre y, size} of slot i. Slot 0 is the big top-left square, slots 1 to
     * 3 run down the right column, and 4 and 5 go right to left along the bottom row; any other
     * index yields zeros.
     */
    private float[] imagePosition(int i) {
        float x = 0, y = 0, size = 0;
        switch (i) {
            case 0:
                size = bigSize;
                x = C.dp(10) + 0.5f * bigSize;
                y = C.dp(10) + 0.5f * bigSize;
                break;
            case 1:
                size = smallSize;
                x = C.dp(30) + 2.5f * smallSize;
                y = C.dp(10) + 0.5f * smallSize;
                break;
            case 2:
                size = smallSize;
                x = C.dp(30) + 2.5f * smallSize;
                y = C.dp(20) + 1.5f * smallSize;
                break;
            case 3:
                size = smallSize;
                x = C.dp(30) + 2.5f * smallSize;
                y = C.dp(30) + 2.5f * smallSize;
                break;
            case 4:
                size = smallSize;
                x = C.dp(20) + 1.5f * smallSize;
                y = C.dp(30) + 2.5f * smallSize;
                break;
            case 5:
                size = smallSize;
                x = C.dp(10) + 0.5f * smallSize;
                y = C.dp(30) + 2.5f * smallSize;
                break;
        }
        return new float[]{x, y, size};
    }

    /**
     * Returns the first slot whose fixed square, not the animated image, contains the point, or -1
     * if none does.
     */
    private int indexPosition(float x, float y) {
        for (int i = 0; i < images.size(); i++) {
            float position[] = imagePosition(i);
            if (position[0] - position[2] / 2f <= x && x <= position[0] + position[2] / 2f && position[1] - position[2] / 2f <= y && y <= position[1] + position[2] / 2f)
                return i;
        }
        return -1;
    }

    @Override
    protected void onDraw() {
        synchronized (images) {
            // The dragged image is drawn last so it appears above the others.
            for (Image image : images) {
                if (image == draggedImage)
                    continue;
                drawImage(image);
            }
            if (draggedImage != null) {
                drawImage(draggedImage);
            }
        }
    }

    private void drawImage(Image image) {
        // Image x and y are centres, converted here to the top-left corner. The picture or green
        // placeholder takes 95% of the side, leaving a gap, and the 15% icon sits in the
        // bottom-right corner starting at 85%.
        float x = image.x - image.size / 2f;
        float y = image.y - image.size / 2f;
        if (image.webImage != null) {
            image.webImage.draw(this, x, y, image.size * 0.95f, image.size * 0.95f, Img.STYLE_LEFT_TOP);
            image_rem.draw(this, x + 0.85f * image.size, y + 0.85f * image.size, image.size * 0.15f, image.size * 0.15f, Img.STYLE_LEFT_TOP);
        } else {
            rect(x, y, image.size * 0.95f, image.size * 0.95f, GREEN);
            image_add.draw(this, x + 0.85f * image.size, y + 0.85f * image.size, image.size * 0.15f, image.size * 0.15f, Img.STYLE_LEFT_TOP);
        }
    }

    private void initTouchHandler() {
        setTouchHandler(new TouchHandler() {
            @Override
            public boolean down(float x, float y) {
                // Hit-tests against the current animated squares and uses only the first match in
                // list order.
                synchronized (images) {
                    touchImage = null;
                    for (Image image : images) {
                        if (image.x - image.size / 2f <= x && x <= image.x + image.size / 2f && image.y - image.size / 2f <= y && y <= image.y + image.size / 2f) {
                            // Only filled slots can be dragged; empty ones can only be tapped.
                            if (image.webImage != null) {
                                draggedImage = image;
                                draggedImage.dragged = true;
                                dragPoint.x = (int) (image.x - x);
                                dragPoint.y = (int) (image.y - y);
                            }
                            touchImage = image;
                            touchPoint.x = (int) x;
                            touchPoint.y = (int) y;
                            touchShift = 0;
                            break;
                        }
                    }
                    // draggedImage may still hold an image settling from an earlier drag;
                    // scheduleTimer does nothing if the animation is already running.
                    if (draggedImage != null) {
                        scheduleTimer();
                    }
                    if (touchImage != null) {
                        // Keeps a scrolling parent from taking over a drag; empty slots leave
                        // interception allowed.
                        if (touchImage.webImage != null)
                            layout.requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    return false;
                }
            }

            @Override
            public boolean move(float x, float y) {
                if (touchImage == null)
                    return false;
                // Movement is tracked for any touched slot, but only a dragged filled image moves.
                touchShift = Math.max(Math.max(touchShift, Math.abs((int) x - touchPoint.x)), Math.abs((int) y - touchPoint.y));
                if (draggedImage == null || !draggedImage.dragged)
                    return false;
                draggedImage.x = dragPoint.x + x;
                draggedImage.y = dragPoint.y + y;
                // grow the dragged image as it approaches the large first slot
                float size2Area = C.dp(10) + bigSize / 2f;
                float size1Area = C.dp(10) + bigSize / 2f + smallSize / 2f;
                float shift = size1Area;
                if (x > size2Area)
                    shift = Math.min(shift, size1Area - (draggedImage.x - size2Area));
                if (y > size2Area)
                    shift = Math.min(shift, size1Area - (draggedImage.y - size2Area));
                if (shift < 0)
                    shift = 0;
                float sizeAdd = (C.dp(10) + smallSize) / size1Area * shift;
                draggedImage.size = smallSize + sizeAdd;
                int sourceIndex = -1;
                synchronized (images) {
                    // The dragged image's index changes as it moves through the list, so it is
                    // looked up on every move.
                    for (int i = 0; i < images.size(); i++) {
                        if (draggedImage == images.get(i)) {
                            sourceIndex = i;
                            break;
                        }
                    }
                    int targetIndex = indexPosition(draggedImage.x, draggedImage.y);
                    // Entering another filled slot moves the dragged entry to that index and
                    // shifts the entries in between, which the timer then slides to their new
                    // slots. Empty slots are never targets, so filled entries stay ahead of empty
                    // ones.
                    if (targetIndex != -1 && targetIndex != sourceIndex) {
                        if (images.get(targetIndex).webImage != null) {
                            images.remove(draggedImage);
                            images.add(targetIndex, draggedImage);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean up(boolean cancel, float x, float y) {
                if (touchImage == null)
                    return false;
                // A tap, not a drag nor a gesture the parent took over.
                if (!cancel && touchShift < 8) {
                    final Image image = touchImage;
                    touchImage = null;
                    if (image.webImage != null) {
                        // Slot 1 being filled means at least two pictures exist, because filled
                        // entries come first; the last picture cannot be deleted.
                        if (images.get(1).webImage != null) {
                            Alert.custom(C.S(R.string.confirm), C.S(R.string.confirm_image_delete), new String[]{C.S(R.string.no), C.S(R.string.yes)}, new Alert.ButtonHandler() {
                                @Override
                                public void action(int button) {
                                    if (button == 1) {
                                        image.webImage.detach(ProfileEditImages.this);
                                        synchronized (images) {
                                            // Later entries shift down, and an empty entry is
                                            // appended at slot 5's position. If the picture list
                                            // holds more than six pictures, the seventh goes into
                                            // that slot; this check runs before the deleted
                                            // picture leaves the list.
                                            images.remove(image);
                                            float position[] = imagePosition(images.size());
                                            images.add(new Image(null, position[0], position[1], position[2]));
                                            if (ME.getPics().size() > images.size())
                                                images.get(images.size() - 1).webImage = ME.getPics().get(images.size()).attach(ProfileEditImages.this);
                                        }
                                        // Animates the shifted entries into place, then drops the
                                        // picture from both lists and sends the delete request.
                                        scheduleTimer();
                                        ME.getPics().remove(image.webImage);
                                        Me.getBackupPics().remove(image.webImage);
                                        new SiteIT(SiteIT.ACTION.DELETE_PICTURE, image.webImage);
                                    }
                                }
                            });
                        } else {
                            Alert.info(C.S(R.string.must_have_one_pic));
                        }
                    } else {
                        // Tapping an empty slot starts an upload with this view as its delegate.
                        new ImageUpload(ProfileEditImages.this);
                    }
                }
                // Runs for every gesture that hit a slot: it re-allows parent interception and
                // ends the drag, and the timer then eases the image into its slot.
                layout.requestDisallowInterceptTouchEvent(false);
                if (draggedImage != null)
                    draggedImage.dragged = false;
                return true;
            }
        });
    }

    @Override
    public void saveImage(final Img image) {
        vc.showLoading();
        vc.captionLoading(C.S(R.string.image_upload));
        C.navButtonsTempDisable(true);
        image.upload(new Img.LoadHandler() {
            @Override
            protected void status(Status status) {
                vc.hideLoading();
                C.navButtonsTempDisable(false);
                if (status.isOk()) {
                    ME.getPics().add(image);
                    Me.getBackupPics().add(image);
                    Image empty = null;
                    for (Image pic : images)
                        if (pic.webImage == null) {
                            empty = pic;
                            break;
                        }
                    empty.webImage = image.attach(ProfileEditImages.this);
                    invalidate();
                }
            }
        });
    }

    @Override
    public ReadyState readyForSave() {
        boolean hasImage = false;
        for (Image image : images)
            if (image.webImage != null && image.webImage.isConfirmed()) {
                hasImage = true;
                break;
            }
        if (!hasImage)
            return ReadyState.READY;
        if (!images.get(0).webImage.isConfirmed()) {
            Alert.info(C.S(R.string.profile_pic_must_be_moderated));
            return ReadyState.INVALID;
        }
        return ReadyState.READY;
    }

    @Override
    public void save() {
        if (ME.getPics().size() > 0) {
            ME.getPics().remove(images.get(0).webImage);
            ME.getPics().add(0, images.get(0).webImage);
        }
    }

    /**
     * Mutable state for one slot: its picture, or null when empty, the animated centre and side,
     * and whether a finger is holding it.
     */
    private class Image {
        Img webImage;
        float x;
        float y;
        float size;
        boolean dragged;

        Image(Img webImage, float x, float y, float size) {
            this.webImage = webImage;
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }
}
