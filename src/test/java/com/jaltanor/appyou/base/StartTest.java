package com.jaltanor.appyou.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltanor.appyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start through its launcher activity C. C keeps its state in statics, which a new process starts
 * afresh: each test gets a sandbox of its own (a distinct instrumentedPackages entry).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Activity activity;
    private Location here;                  // where the phone's GPS says it is

    @Test
    @Config(instrumentedPackages = "start.info")
    public void withoutSavedAccountShowsInfo() throws Exception {
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        assertTrue(activity.findViewById(R.id.btLogin).isShown());
    }

    @Test
    @Config(instrumentedPackages = "start.main")
    public void withSavedAccountLogsInToRadar() throws Exception {
        Server server = Server.start(Server.PORT);
        try {
            startLoggedIn();
            assertTrue(C.vcIsOpen(VC.ID.MAIN));
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(instrumentedPackages = "start.menu")
    public void leftMenuTapOpensItsScreen() throws Exception {
        Server server = Server.start(Server.PORT);
        try {
            startLoggedIn();
            tap(activity.findViewById(R.id.navBtLeft));
            assertTrue(until(M::leftMenuIsActive));
            tap(shown(C.S(R.string.settings)));
            assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS));
        } finally {
            server.stop();
        }
    }

    // an account saved as Me.saveData keeps it, on a phone in the seeded users' town
    private void startLoggedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", "ben").putString("currect_pass", "ben123").commit();
        here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
    }

    private void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        activity = Robolectric.buildActivity(C.class).setup().get();
    }

    // runs the main looper, with time for the HTTP threads and GPS fixes, until the condition holds (at most 20 s)
    private boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            if (here != null) shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return true;
    }

    // a touch down and up at the view's centre, through the activity
    private void tap(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private View shown(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
