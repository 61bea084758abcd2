/*
 * Robolectric test that reaches the Tetris game by pulling the radar up and holding it, then
 * pauses and resumes, plays with the four bottom controls until the game ends, and checks the
 * stored best score. The best score is committed to the settings before start(), and the same
 * preference is read back at the end. The button helper taps the centre of one of four equal
 * squares along the bottom edge of the window.
 */
package com.jaltanor.appyou.vc.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tetris easter egg, from the radar held pulled up. */
public class GamesTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "games.tetris")
    public void tetrisFromHeldRadarPlayedPausedAndOver() throws Exception {
        // The best score is set to 3 before start(); the final assertion expects this stored value
        // to be unchanged after the game.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.usersettings", Context.MODE_PRIVATE).edit()
                .putInt("gameScoreTetris", 3).commit();
        startLoggedIn("ben", "ben123");
        assertTrue(until(() -> shown("3 people in 27 km") != null));
        // 1.5 s of real time for the first search and the radar's drawing to settle before the
        // pull.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) pump();
        // the radar pulled up to its stop and held: 3, 2, 1, then Tetris
        View radar = activity.findViewById(R.id.radar);
        int[] at = new int[2];
        radar.getLocationInWindow(at);
        float x = at[0] + radar.getWidth() / 2f, y = at[1] + radar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 10 dp up each, 16 ms apart, end 100 dp above the centre, and no up is sent,
        // so the radar is held there.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - C.dp(10) * i, 0));
        }
        assertTrue(until(() -> C.topVC() == VC.ID.TETRIS));
        // The finger is lifted only once the Tetris screen is on top, so the hold lasts through
        // the countdown.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - C.dp(100), 0));

        TextView right = activity.findViewById(R.id.navBtRight);
        tap(right);                                                  // Pause, then Resume
        assertTrue(until(() -> dialog() != null));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        View decor = activity.getWindow().getDecorView();
        // The controls are four equal squares across the bottom, each a quarter of the window's
        // width.
        int bs = decor.getWidth() / 4;
        button(0, bs);                                               // left, rotate, right
        button(1, bs);
        button(3, bs);
        // dropped piece after piece until the board is full
        assertTrue(until(() -> {
            button(2, bs);
            return "New game".equals(right.getText().toString());
        }));
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.usersettings",
                Context.MODE_PRIVATE).getInt("gameScoreTetris", 0));
    }

    // the control in the bottom row of four: 0 left, 1 rotate, 2 down, 3 right
    private void button(int i, int bs) throws Exception {
        // Centre of square i in the bottom row: for a 720 px wide window bs is 180, so control 2
        // is at x 450, 90 px above the bottom.
        float x = bs * i + bs / 2f, y = activity.getWindow().getDecorView().getHeight() - bs / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up carry the same time, which makes an instant tap; the single pump lets the
        // game handle it.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        pump();
    }
}
