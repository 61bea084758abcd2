/*
 * Runs a pairs-matching memory game over the images passed in as params. start picks six distinct
 * images and hands them to MemoryView. MemoryView lays out two face-down MemoryBlocks per image in
 * a shuffled grid and starts the score at 100. The score drops by one each second and by one for
 * each wrong pair, never below zero. When every pair is found, the timer stops and the handler
 * built in willOpen shows the score and stores any new high score in AppSettings. didClose pauses
 * the timer so the score stops changing off screen.
 */
package com.jaltanor.appyou.vc.games;

import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.V;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.List;

import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MemoryVC extends VC {
  private List<Img> images;
  private MemoryView memory;
  
  /* LIFE CYCLE */
  @Override
  public void willOpen() {
    // params must be a List<Img> holding at least six distinct images, or the selection loop in
    // start never ends.
    images = (List<Img>)params;
    // The handler puts the score in the nav title; on game over the stored high score is only ever
    // raised, never lowered.
    memory = new MemoryView(layout, frame.width, frame.height) { protected void handler(int score, boolean gameOver) {
      C.navTitle().setText(C.SF("%d", score));
      if (gameOver) {
        int highscore = AppSettings.getInt("gameScoreMemory", 0);
        if (score > highscore) {
          AppSettings.set("gameScoreMemory", score);
          highscore = score;
        }
        Alert.info(C.SF("You won!\nYour score is: %d\nYour highest score is: %d", score, highscore));
      }
    }};
  }
  @Override
  public void didOpen() {
    StatsIT.reportProcess("EASTER_EGG", "Memory");
    start();
  }
  
  /* ESSENTIALS */
  @Override
  public void didBecomeActive() {
    C.navButtonLeft(R.drawable.nav_button_3, new C.NavButtonHandler() { protected void onClick() {
      back();
    }});
    C.navButtonRight("New game", new C.NavButtonHandler() { protected void onClick() {
      start();
    }});
  }
  @Override
  public void didClose() {
    memory.pause();
    C.navTitle().setNone();
  }
  @Override
  public boolean back() {
    if (!C.navButtonsEnabled()) return true; // ignore back while the nav buttons are disabled
    C.close(this);
    return true;
  }
  
  /* MEMORY EVENTS */
  private void start() {
    List<Img> chosen = new List<Img>();
    Random rand = new Random();
    // The do-while keeps drawing until it finds an image not yet chosen, so six draws give six
    // different images and twelve blocks.
    for (int n = 0; n < 6; n++) {
      Img rim;
      do { // make sure we don't get two of the same
        rim = images.get(rand.nextInt(images.size()));
      } while (chosen.contains(rim));
      chosen.add(rim);
    }
    memory.start(chosen);
  }
  
  /* MEMORY */
  private abstract class MemoryView extends RelativeLayout {
    private List<Img> images;
    private List<MemoryBlock> blocks;
    private MemoryBlock seenBlock;
    private int height;
    private int width;
    private int size; // block size
    private int score;
    private int found;
    private Timer scoreTimer;
    
    private MemoryView(ViewGroup parent, int width, int height) {
      super(C.activity());
      parent.addView(this);
      V.l(this, new double[] { V.WIDTH, width, V.HEIGHT, height });
      this.width = width;
      this.height = height;
    }
    private void start(List<Img> images) {
      this.images = images;
      int w = width-C.dp(10), h = height-C.dp(10); // spaceX/Y
      
      //>> calc element location
      int cols = (w < h ? 3 : 4);
      int rows = images.size()*2/cols;
      int cellSize = Math.min(w/cols, h/rows);
      size = cellSize-C.dp(10);
      // startX and startY are the centre of the first cell, chosen so the whole grid is centred;
      // with cols 3 and cellSize 100, startX = dp(5) + 150 - 100.
      int startX = C.dp(5)+w/2-(cols-1)*cellSize/2;
      int startY = C.dp(5)+h/2-(rows-1)*cellSize/2;
      
      //>> init elements
      if (blocks != null) for (MemoryBlock mb: blocks) removeView(mb);
      blocks = new List<MemoryBlock>();
      for (Img img: images) {
        blocks.add(new MemoryBlock(this, img, size));
        blocks.add(new MemoryBlock(this, img, size));
      }
      
      //>> randomize elements
      Random rand = new Random();
      // The blocks are shuffled by 100 swaps of two different indices; the inner loop draws again
      // until ri2 differs from ri1.
      for (int n = 0; n < 100; n++) {
        int ri1 = rand.nextInt(blocks.size());
        int ri2;
        for (ri2 = ri1; ri1 == ri2;) ri2 = rand.nextInt(blocks.size());
        Collections.swap(blocks, ri1, ri2);
      }
      
      //>> place elements
      for (int n = 0; n < blocks.size(); n ++) {
        // Block n goes to column n%cols and row n/cols; the position passed is the block's centre.
        blocks.get(n).setPos(n%cols*cellSize+startX, n/cols*cellSize+startY);
      }
      
      //>> calculate and display score
      seenBlock = null;
      found = 0;
      // Resets the score to 100 and shows it before the timer starts.
      handler(score = 100, false);
      
      //>> start game
      resume();
    }
    protected abstract void handler(int score, boolean gameOver);
    private void pause() {
      if (scoreTimer != null) {
        scoreTimer.cancel();
        scoreTimer = null;
      }
    }
    private void resume() {
      // Any earlier timer is cancelled so only one ever ticks. Once every pair is found, no timer
      // is created and scoreTimer is null.
      if (scoreTimer != null) scoreTimer.cancel();
      if (found < images.size()) {
        scoreTimer = new Timer();
        scoreTimer.schedule(new TimerTask() { public void run() {
          // The timer runs on its own thread, so the score change and the UI update are posted to
          // the main thread, where taps change the score too. A stopped game keeps its score.
          C.runOnMain(new Runnable() { public void run() {
            if (scoreTimer == null) return;
            score = Math.max(0, score-1);
            handler(score, false);
          }});
        }}, 1000, 1000);
      } else scoreTimer = null;
    }
    
    /* TOUCH */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Only the initial press is acted on; returning true keeps this view receiving the gesture.
      if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
        touchDown(new Point((int)event.getX(), (int)event.getY()));
      }
      return true;
    }
    private void touchDown(Point location) {
      MemoryBlock touchedBlock = null;
      for (int n = 0; n < blocks.size(); n++) {
        int x = blocks.get(n).x;
        int y = blocks.get(n).y;
        // The hit test uses a size-wide square around each block's centre, with strict bounds, so
        // taps in the gaps or exactly on an edge hit nothing.
        if (x-size/2 < location.x && location.x < x+size/2 && y-size/2 < location.y && location.y < y+size/2) {
          touchedBlock = blocks.get(n);
          break;
        }
      }
      if (touchedBlock == null) return; // touched nothing
      else if (touchedBlock.seen) return; // this block was already seen
      touchedBlock.open(); // open and show image
      // The first tap of a pair is remembered; the second tap is compared with it.
      if (seenBlock == null) {
        seenBlock = touchedBlock;
      } else {
        if (!touchedBlock.sameImage(seenBlock)) {
          // final copies for the delayed runnable
          final MemoryBlock b1 = touchedBlock;
          final MemoryBlock b2 = seenBlock;
          // Opening takes two 200 ms steps, so the wrong pair is fully shown for about 200 ms
          // before the 600 ms delay flips both back.
          C.runDelayed(600L, new Runnable() { public void run() {
            b1.close();
            b2.close(); // close blocks (turn backwards)
          }});
          handler(score = Math.max(0, score-1), false); // subtract for opening wrong
        } else if (++found == images.size()) {
          pause();
          handler(score, true); // we finished the game with this
        }
        // After every second tap, matched or not, the next tap starts a new pair.
        seenBlock = null;
      }
    }
  }
  private class MemoryBlock extends RelativeLayout {
    private int x;
    private int y;
    private int size;
    private boolean seen;
    private String picid;
    private V image;
    private V cover1;
    private V cover2;
    private MemoryBlock(ViewGroup parent, Img image, int size) {
      super(C.activity());
      parent.addView(this);
      V.l(this, new double[] { V.SIZE, size });
      this.size = size;
      this.setCameraDistance(C.dp(2000)); // required for 3D animations
      picid = image.getPicId();
      this.image = new V(C.activity());
      this.addView(this.image);
      this.image.l(new double[] { V.SIZE, size });
      this.image.setBckg(image);
      // The pink cover fills the block and the green one is inset by dp(1) on each side, giving a
      // pink border; open hides both.
      cover1 = new V(C.activity());
      cover1.setBackgroundColor(C.PINK);
      this.addView(cover1);
      V.l(cover1, new double[] { V.SIZE, size });
      cover2 = new V(C.activity());
      cover2.setBackgroundColor(C.GREEN);
      this.addView(cover2);
      V.l(cover2, new double[] { V.SIZE, size-C.dp(2), V.LEFT, C.dp(1), V.TOP, C.dp(1) });
    }
    /**
     * x and y are the block's centre, and the layout offset subtracts half the size; touchDown's
     * hit test depends on this.
     */
    private void setPos(int x, int y) {
      this.x = x;
      this.y = y;
      V.l(this, new double[] { V.LEFT, x-size/2, V.TOP, y-size/2 });
    }
    private boolean sameImage(MemoryBlock mb) {
      // Pairs are matched by their pic id string, so the two blocks of one image compare equal.
      return picid.equals(mb.picid);
    }
    private void open() {
      seen = true;
      // seen is set before the flip starts, so taps during the animation are ignored. The block
      // turns edge-on at 90 degrees, drops its covers, then turns from -90 back to 0 with the
      // image showing.
      new Anim(0, 90, 200) { protected void update(float progress) {
        setRotationY(progress);
      } protected void finished() {
        cover1.setAlpha(0);
        cover2.setAlpha(0);
        new Anim(-90, 0, 200) { protected void update(float progress) {
          setRotationY(progress);
        }};
      }};
    }
    private void close() {
      // Mirrors open in the other direction: the covers return while edge-on, and seen is cleared
      // only after the turn back finishes.
      new Anim(0, -90, 200) { protected void update(float progress) {
        setRotationY(progress);
      } protected void finished() {
        cover1.setAlpha(1);
        cover2.setAlpha(1);
        new Anim(90, 0, 200) { protected void update(float progress) {
          setRotationY(progress);
        } protected void finished() {
          seen = false;
        }};
      }};
    }
  }
}
