package com.jaltanor.appyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.VC;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on the phone, as the device in stubs/ runs it, against the server replacement. C keeps its state in
 * statics, which a new process starts afresh: each test that starts C needs a sandbox of its own (a distinct
 * {@code @Config(instrumentedPackages = "...")}).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Activity activity;
    protected Server server;
    protected Location here;                // where the phone's GPS says it is; null: no fix

    @Before
    public void startServer() throws Exception {
        server = Server.start(Server.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // an account saved as Me.saveData keeps it, on a phone in the seeded users' town: logs in to the radar
    protected void startLoggedIn(String user, String pass) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", user).putString("currect_pass", pass).commit();
        at(52.52, 13.40);
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && C.navButtonsEnabled()));
    }

    protected void at(double lat, double lon) {
        here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
    }

    // as the phone does: the app's permissions granted, the Play Store's billing service there to bind
    protected void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "Billing"),
                Robolectric.buildService(BillingService.class).create().get().onBind(billing));
        activity = Robolectric.buildActivity(C.class).setup().get();
    }

    // runs the main looper, with time for the HTTP threads and GPS fixes, until the condition holds (at most 20 s)
    protected boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            pump();
        }
        return true;
    }

    protected void pump() throws Exception {
        if (here != null) shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    // a touch down and up at the view's centre, through the activity
    protected void tap(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    // screens stack in one layout and share ids (btLogin, list, ...): these act on the topmost shown view with the id
    protected void tap(int id) throws Exception {
        tap(top(id));
    }

    protected void type(int id, String text) {
        ((TextView) top(id)).setText(text);
    }

    protected View top(int id) {
        return find(activity.getWindow().getDecorView(), v -> v.getId() == id);
    }

    // the shown view with this text, topmost first
    protected View shown(String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View v, Predicate<View> wanted) {
        if (!v.isShown()) return null;
        if (wanted.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            View found = find(((ViewGroup) v).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    // the server replacement's site API, as the website or another phone calls it: the answer's text
    protected static String http(String method, String route, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api/" + route).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(route, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // the open dialog, or null
    // what the server replacement's site has recorded (feedback, processes)
    @SuppressWarnings("unchecked")
    protected List<Map<String, String>> recorded(String name) throws Exception {
        Field site = server.getClass().getDeclaredField("site");
        site.setAccessible(true);
        Object s = site.get(server);
        Field list = s.getClass().getDeclaredField(name);
        list.setAccessible(true);
        return (List<Map<String, String>>) list.get(s);
    }

    protected static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
