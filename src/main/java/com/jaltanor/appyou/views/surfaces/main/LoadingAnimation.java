/*
 * Draws a loading indicator of six framed stickers on a flattened ring. start attaches the frame
 * and six images and runs a growth animation; when that ends, a second animation keeps turning the
 * ring. stop stops the animation and detaches everything. The Anim callbacks write the current
 * angle into rotation and invalidate, and onDraw reads rotation, state and size to place each
 * sticker. images and frame exist only between start and stop, and onDraw draws nothing while
 * state is NONE.
 */
package com.jaltanor.appyou.views.surfaces.main;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.utils.Anim;

public class LoadingAnimation extends V {

   private final float aspectRatio = 1.25f;

   private enum State {
      NONE, ZOOM_IN, ROTATE
   }

   private State state = State.NONE;

   private boolean loadingOn;
   private Anim   anim;
   private int    rotation;
   private float  size;
   private Img    frame;
   private Img[]  images;

   public LoadingAnimation(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void start() {
      if (loadingOn)
         return;
      loadingOn = true;

      frame = Img.create(R.drawable.sticker).attach(this);

      images = new Img[6];
      images[0] = Img.create(R.drawable.loading_1).attach(this);
      images[1] = Img.create(R.drawable.loading_2).attach(this);
      images[2] = Img.create(R.drawable.loading_3).attach(this);
      images[3] = Img.create(R.drawable.loading_4).attach(this);
      images[4] = Img.create(R.drawable.loading_5).attach(this);
      images[5] = Img.create(R.drawable.loading_6).attach(this);

      state = State.ZOOM_IN;
      // Growth phase: rotation runs from 0 to 120, and onDraw uses rotation/120 to scale the
      // radius and the sticker size, so the ring grows out of the centre while turning.
      anim = new Anim(0, 120, 2000) {
         @Override
         protected void update(float val) {
            rotation = Math.round(val);
            invalidate();
         }

         @Override
         protected void finished() {
            // If stop has already cleared loadingOn, the view stays in NONE instead of entering
            // ROTATE.
            if (!loadingOn)
               return;

            state = State.ROTATE;
            // Starts at 120, where growth ended, so the angle does not jump at the switch.
            anim = new Anim(120, 480, 6000, true) {
               @Override
               protected void update(float val) {
                  rotation = Math.round(val);
                  invalidate();
               }
            };
         }
      };
   }

   public void stop() {
      if (!loadingOn)
         return;
      loadingOn = false;

      // anim is whichever phase is current: the growth Anim, or the one created in finished.
      anim.stop();
      anim = null;
      state = State.NONE;

      frame.detach(this);
      frame = null;

      images[0].detach(this);
      images[1].detach(this);
      images[2].detach(this);
      images[3].detach(this);
      images[4].detach(this);
      images[5].detach(this);
      images = null;
   }

   @Override
   protected void sizeIsSet() {
      // size is the smaller of w and h/aspectRatio. For example, w=400 and h=400 give 320, and
      // w=200 and h=400 give 200.
      if (w > h / aspectRatio)
         size = h / aspectRatio;
      else
         size = w;
   }

   @Override
   protected void onDraw() {
      int rot, s;

      switch (state) {
         case NONE:
            break;

         case ZOOM_IN:
            float k = rotation / 120f;

            s = 12;
            rot = rotation;
            // Folds rotation into (−30, 30] in 60° steps and lowers s once per step. Up to 480, s
            // stays at 4 or more, so every modulo index is non-negative. Example: rotation 70
            // gives rot 10 and s 11, so the slot at 70° gets images[0], the image that was at 10°
            // when rotation was 10. Each image therefore keeps its place on the ring.
            while (rot > 30) {
               rot -= 60;
               s -= 1;
            }

            // Slots are drawn from 180° to 0°, far to near, because y grows with cos(angle) and
            // later draws cover earlier ones. Keeping rot near 0 keeps the nearest slot last.
            loadSticker(rot + 180, size / 2 * 0.70f * k, 0.40f * k, images[(s + 3) % 6]);
            loadSticker(rot - 120, size / 2 * 0.70f * k, 0.40f * k, images[(s + 4) % 6]);
            loadSticker(rot + 120, size / 2 * 0.70f * k, 0.40f * k, images[(s + 2) % 6]);
            loadSticker(rot - 60, size / 2 * 0.70f * k, 0.40f * k, images[(s + 5) % 6]);
            loadSticker(rot + 60, size / 2 * 0.70f * k, 0.40f * k, images[(s + 1) % 6]);
            loadSticker(rot, size / 2 * 0.70f * k, 0.40f * k, images[(s) % 6]);
            break;

         case ROTATE:
            s = 12;
            rot = rotation;
            while (rot > 30) {
               rot -= 60;
               s -= 1;
            }

            loadSticker(rot + 180, size / 2 * 0.70f, 0.40f, images[(s + 3) % 6]);
            loadSticker(rot - 120, size / 2 * 0.70f, 0.40f, images[(s + 4) % 6]);
            loadSticker(rot + 120, size / 2 * 0.70f, 0.40f, images[(s + 2) % 6]);
            loadSticker(rot - 60, size / 2 * 0.70f, 0.40f, images[(s + 5) % 6]);
            loadSticker(rot + 60, size / 2 * 0.70f, 0.40f, images[(s + 1) % 6]);
            loadSticker(rot, size / 2 * 0.70f, 0.40f, images[(s) % 6]);
            break;
      }
   }

   private void loadSticker(int deg, float radius, float relSize, Img img) {
      // Angle 0 falls below the centre, and the vertical offset is scaled by 0.6, which flattens
      // the circle into an ellipse.
      double angle = deg * (float) Math.PI / 180f;

      float x = (float) Math.sin(angle) * radius;
      float y = (float) Math.cos(angle) * radius;

      sticker(cx + x, cy + 0.6f * y, size * 0.9f * relSize, img);
   }

   private void sticker(float x, float y, float width, Img img) {
      // Sizes follow a 160-unit-wide design. k turns design units into the requested width, and
      // the 136 by 136 image sits 77.5 units below the frame's top edge. The frame is drawn after
      // the image, so it overlays it.
      float k = width / 160f;
      float height = width * aspectRatio;

      img.draw(this, x, y - height / 2 + 77.5f * k, 136 * k, 136 * k);

      frame.draw(this, x, y, width, height);
   }
}
