// Stand-in for the phone: starts the app's launcher activity under Robolectric and drives it by commands read from standard input.
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.facebook.login.LoginManager;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.E;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.GcmIT;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Commands, one a line (VIEW: an id name, a shown text or, without either, a class name; NAME#N the Nth such view; @X,Y a point in dp):
 * tap VIEW | type VIEW TEXT | drag VIEW DX DY (dp) | hold SECONDS VIEW DX DY | back | wait SECONDS | texts | shot FILE.png | location LAT LON |
 * facebook TOKEN|none | push KEY=VALUE... | home | notification [N] | pick FILE | quit. Each answer is its output lines, then "ok" or "error: ..."; "ready" follows
 * the start. Properties: -Dsandbox=true, -Doffline=true, -Dlocation=LAT,LON, -Ddevice.dir=FOLDER (default
 * ~/.appyou-device: preferences, location and Facebook account kept across runs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Device {
    private static final String EOF = "\u0000EOF";
    private static final String GALLERY = "device.gallery";

    private PrintStream out;
    private File dir;
    private Application app;
    private Activity activity;
    private org.robolectric.android.controller.ActivityController<C> controller;
    private boolean background;         // the home key sent the app to the background
    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final List<String> events = new ArrayList<>();
    private int toastsSeen, notificationsSeen;
    private boolean finished;
    private double[] here;
    private long lastFix;

    public static void main(String[] args) {
        // JUnitCore's own main would print its header and summary on the protocol's stream.
        Result result = new JUnitCore().run(Device.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        out = System.out;
        System.setOut(System.err);      // Robolectric's and the app's prints stay off the protocol
        app = RuntimeEnvironment.getApplication();
        dir = new File(System.getProperty("device.dir", System.getProperty("user.home") + "/.appyou-device"));
        loadPrefs();
        grantPermissions();
        String loc = read("location");
        if (System.getProperty("location") != null) loc = System.getProperty("location").replace(',', ' ');
        if (loc != null) setLocation(loc.trim().split("\\s+"));
        String fb = read("facebook");
        if (fb != null) facebook(fb.trim());
        playStore();
        Robolectric.setupContentProvider(Gallery.class, GALLERY);

        C.SANDBOX_MODE = Boolean.getBoolean("sandbox");
        C.OFFLINE_MODE = Boolean.getBoolean("offline");
        controller = Robolectric.buildActivity(C.class, launchIntent()).setup();
        activity = controller.get();
        final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            out.println("crash " + e);
            out.flush();
            if (appHandler != null) appHandler.uncaughtException(t, e);
        });

        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) input.put(line);
                input.put(EOF);
            } catch (Exception e) {
                input.add(EOF);
            }
        }, "device-stdin");
        reader.setDaemon(true);
        reader.start();

        settle();
        flushEvents();
        out.println("ready");
        out.flush();
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {         // no command: the phone keeps running
                step();
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) break;
            if (line.trim().isEmpty()) continue;
            String error = null;
            try {
                if (finished) throw new IllegalStateException("app finished");
                command(line.trim());
                settle();
            } catch (Throwable e) {
                e.printStackTrace();
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            flushEvents();
            savePrefs();
            out.println(error == null ? "ok" : "error: " + error.replace('\n', ' '));
            out.flush();
        }
        savePrefs();
    }

    private Intent launchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(app, C.class));
        return intent;
    }

    // ===================================================================
    // Commands

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": tap(find(arg)); break;
            case "type": {
                int i = splitTarget(arg);
                Target t = find(arg.substring(0, i));
                if (!(t.view instanceof EditText)) throw new IllegalArgumentException("not a text field: " + arg.substring(0, i));
                tap(t);
                EditText et = (EditText) t.view;
                et.requestFocus();
                et.setText(arg.substring(i).trim());
                et.setSelection(et.getText().length());
                break;
            }
            case "hold":                // hold SECONDS VIEW DX DY: a drag whose finger stays down SECONDS before it lifts
                hold = (long) (Double.parseDouble(arg.split("\\s+")[0]) * 1000);
                arg = arg.replaceFirst("\\S+\\s+", "");
            case "drag": {
                String[] p = arg.split("\\s+");
                if (p.length < 3) throw new IllegalArgumentException("drag VIEW DX DY");
                String name = arg.substring(0, arg.length() - p[p.length - 1].length() - p[p.length - 2].length() - 1).trim();
                float d = app.getResources().getDisplayMetrics().density;
                try {
                    drag(find(name), Float.parseFloat(p[p.length - 2]) * d, Float.parseFloat(p[p.length - 1]) * d);
                } finally {
                    hold = 0;
                }
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) dialog.onBackPressed();
                else activity.onBackPressed();
                break;
            }
            case "wait": {
                long until = SystemClock.uptimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (SystemClock.uptimeMillis() < until) step();
                break;
            }
            case "texts": texts(); break;
            case "shot": shot(new File(arg)); break;
            case "location": {
                setLocation(arg.split("\\s+"));
                write("location", arg);
                break;
            }
            case "facebook": {
                facebook(arg);
                write("facebook", arg);
                break;
            }
            case "push": push(arg); break;
            case "home": home(); break;
            case "notification": notification(arg); break;
            case "pick": pick(new File(arg)); break;
            default: throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    // index where the target name of "type VIEW TEXT" ends: a known id name or shown text, else the first word
    private int splitTarget(String arg) {
        for (int i = arg.length(); i > 0; i--) {
            if (i < arg.length() && arg.charAt(i) != ' ') continue;
            try {
                find(arg.substring(0, i));
                return i;
            } catch (IllegalArgumentException e) {
                // try a shorter name
            }
        }
        int i = arg.indexOf(' ');
        return i < 0 ? arg.length() : i;
    }

    private void tap(Target t) {
        if (t.dialog != null && t.view.getWidth() == 0) {
            t.view.performClick();
            return;
        }
        float[] c = t.at != null ? t.at : centre(t.view);
        long down = SystemClock.uptimeMillis();
        touch(t, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        step();
        touch(t, down, MotionEvent.ACTION_UP, c[0], c[1]);
    }

    private void drag(Target t, float dx, float dy) {
        float[] c = t.at != null ? t.at : centre(t.view);
        long down = SystemClock.uptimeMillis();
        touch(t, down, MotionEvent.ACTION_DOWN, c[0], c[1]);
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            touch(t, down, MotionEvent.ACTION_MOVE, c[0] + dx * i / steps, c[1] + dy * i / steps);
        }
        // the app's timers run in real time, its handlers on the device's clock: the finger stays down for both
        long until = SystemClock.uptimeMillis() + hold, real = System.currentTimeMillis() + hold;
        while (SystemClock.uptimeMillis() < until || System.currentTimeMillis() < real) step();
        touch(t, down, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
    }

    private long hold;

    private void touch(Target t, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        if (t.window != null) t.window.dispatchTouchEvent(ev);
        else if (t.dialog != null) t.dialog.dispatchTouchEvent(ev);
        else activity.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static float[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new float[]{loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f};
    }

    private void texts() {
        out.println("screen " + C.topVC());
        for (View v : shown(activity.getWindow().getDecorView())) describe("", v);
        // a web view has no size here, so no touch reaches it: the browser screen's page is listed as it is
        WebView web = C.topVC() == VC.ID.BROWSER ? topWeb(activity.getWindow().getDecorView()) : null;
        if (web != null && web.getWidth() == 0) describe("", web);
        Dialog dialog = dialog();
        if (dialog != null) for (View v : shown(dialog.getWindow().getDecorView())) describe("dialog ", v);
        for (View b : banners()) for (View v : shown(b)) describe("banner ", v);
    }

    // the last shown web view in drawing order: the one on the top screen
    private static WebView topWeb(View v) {
        if (!v.isShown()) return null;
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            WebView web = topWeb(((ViewGroup) v).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    // the app's windows over the activity that are no dialog (in-app banners added through the WindowManager)
    private List<View> banners() {
        List<View> list = new ArrayList<>();
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (!v.getClass().getName().endsWith(".DecorView") && v.isAttachedToWindow()) list.add(v);
        return list;
    }

    private void describe(String prefix, View v) {
        String id = idName(v);
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            out.println(prefix + "edit " + (id == null ? "-" : id) + " " + quote(et.getText())
                    + (et.getHint() != null ? " hint " + quote(et.getHint()) : ""));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.println(prefix + (v.isClickable() ? "button " : "text ") + (id == null ? "-" : id) + " " + quote(((TextView) v).getText()));
        } else if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
            out.println(prefix + "web " + (id == null ? "-" : id) + " " + web.getLastLoadedUrl()
                    + (page != null ? " " + quote(page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()) : ""));
        } else if (id != null && v.isClickable()) {
            out.println(prefix + "button " + id);
        }
    }

    private void shot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        canvas.setMatrix(null);
        for (View b : banners()) b.draw(canvas);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("shot " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    // ===================================================================
    // The phone's side: permissions, location, accounts, Play Store, push, pictures

    private void grantPermissions() throws Exception {
        String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null) shadowOf(app).grantPermissions(perms);
    }

    private void setLocation(String[] latLon) {
        if (latLon.length != 2) throw new IllegalArgumentException("location LAT LON");
        here = new double[]{Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        report();
    }

    // the GPS reports where the phone is, once a second
    private void report() {
        if (here == null) return;
        lastFix = SystemClock.uptimeMillis();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(here[0]);
            l.setLongitude(here[1]);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.simulateLocation(provider, l);
        }
    }

    private void facebook(String token) {
        if (token.isEmpty()) throw new IllegalArgumentException("facebook TOKEN|none");
        LoginManager.setDeviceAccessToken(token.equals("none") ? null : token);
    }

    // the Play Store's billing service answers the intent IabIT binds
    private void playStore() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        IBinder binder = Robolectric.buildService(BillingService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", BillingService.class.getName()), binder);
    }

    // the home key: the app goes to the background
    private void home() {
        if (background) return;
        controller.pause().stop();
        background = true;
    }

    // a tap on the Nth posted notification (from 0; the latest by default): its intent reaches the running
    // activity as Android delivers it (onNewIntent between pause or restart and resume), and it goes away
    private void notification(String arg) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification[] all = nm.getActiveNotifications();
        if (all.length == 0) throw new IllegalStateException("no notification");
        android.service.notification.StatusBarNotification n = all[arg.isEmpty() ? all.length - 1 : Integer.parseInt(arg)];
        if (n.getNotification().contentIntent == null) throw new IllegalStateException("the notification opens nothing");
        Intent intent = shadowOf(n.getNotification().contentIntent).getSavedIntent();
        if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            nm.cancel(n.getTag(), n.getId());
            notificationsSeen--;
        }
        if (background) controller.restart();
        else controller.pause();
        controller.newIntent(intent).resume();
        background = false;
    }

    private void push(String arg) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(app.getPackageName());
        for (String kv : arg.split("\\s+(?=[^\\s=]+=)")) {
            int i = kv.indexOf('=');
            if (i <= 0) throw new IllegalArgumentException("push KEY=VALUE...");
            intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
        }
        if (!shadowOf(app).hasReceiverForIntent(intent)) app.registerReceiver(new GcmIT(), new IntentFilter(intent.getAction()));
        app.sendOrderedBroadcast(intent, null);
    }

    private void pick(File file) throws Exception {
        if (!file.isFile()) throw new IllegalArgumentException("no file " + file);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; )
            if (r.requestCode == 15301 || r.requestCode == 15302) request = r;
        if (request == null) throw new IllegalStateException("no pending gallery or camera request");
        Intent data = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            // the camera writes into the file the app named
            Uri target = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            OutputStream os = null;
            try {
                os = app.getContentResolver().openOutputStream(target);
            } catch (Exception e) {
                File f = new File(new File(Environment.getExternalStorageDirectory(), app.getPackageName()), "appyou_temp.jpg");
                f.getParentFile().mkdirs();
                os = new FileOutputStream(f);
            }
            try (OutputStream o = os) {
                Files.copy(file.toPath(), o);
            }
        } else {
            data.setData(Uri.parse("content://" + GALLERY + "/images" + file.getAbsolutePath()));
        }
        sa.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** The gallery app's media store: an image Uri answers its file path and an upright orientation. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(MediaStore.Images.ImageColumns.DATA) ? uri.getPath().substring("/images".length()) : 0;
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ===================================================================
    // Looper, events

    private void step() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw();
            pageLoads(activity.getWindow().getDecorView());
        } catch (Throwable e) {
            events.add("exception " + e);
            e.printStackTrace();
        }
        startServices();
        if (SystemClock.uptimeMillis() - lastFix >= 1000) report();
        if (!finished && activity.isFinishing()) {
            finished = true;
            events.add("finished");
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final java.util.Map<WebView, Object> pages = new java.util.WeakHashMap<>();

    // as a web view does, tells its client when the page it was given has loaded
    private void pageLoads(View v) {
        if (v instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) v);
            Object page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL() : web.getLastLoadData();
            if (page != null && pages.put((WebView) v, page) != page && web.getWebViewClient() != null)
                web.getWebViewClient().onPageFinished((WebView) v, web.getLastLoadedUrl());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pageLoads(((ViewGroup) v).getChildAt(i));
        }
    }

    private Canvas frame;

    // as the display does each frame, what has changed is drawn (views compute parts of their state in onDraw)
    private void draw() {
        View decor = activity.getWindow().getDecorView();
        if (!decor.isDirty() || decor.getWidth() == 0) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
            frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        decor.draw(frame);
    }

    // a command's effects: at least 0.6 s, then while background jobs run or the app loads with no dialog open
    // (at most 30 s real time)
    private void settle() {
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; i < 12 || (busy() && System.currentTimeMillis() < end); i++) step();
    }

    private boolean busy() {
        return !finished && (!E.runnings.isEmpty() || C.topVC() == VC.ID.LOAD && dialog() == null);
    }

    // services the app starts run as Android runs them
    private void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName c = intent.getComponent();
            if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(c.getClassName());
                ServiceController<? extends android.app.Service> sc = Robolectric.buildService(cls, intent);
                sc.create().startCommand(0, 1);
            } catch (Throwable e) {
                events.add("exception " + e);
            }
        }
    }

    private void flushEvents() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) continue;
            events.add("intent " + describe(intent));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            events.add("toast " + quote(String.valueOf(ShadowToast.getTextOfLatestToast())));
        }
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsSeen < notes.size(); notificationsSeen++) {
            Bundle x = notes.get(notificationsSeen).extras;
            events.add("notification " + quote(String.valueOf(x.get(Notification.EXTRA_TITLE))) + " " + quote(String.valueOf(x.get(Notification.EXTRA_TEXT))));
        }
        for (String e : events) out.println(e);
        events.clear();
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(" ").append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        if (intent.getPackage() != null) s.append(" package=").append(intent.getPackage());
        Bundle extras = intent.getExtras();
        if (extras != null) for (String k : extras.keySet()) {
            Object v = extras.get(k);
            s.append(" ").append(k).append("=").append(v instanceof Intent ? "{" + describe((Intent) v) + "}" : quote(String.valueOf(v)));
        }
        return s.toString();
    }

    // ===================================================================
    // Views

    private static class Target {
        final View view;
        final Dialog dialog;
        float[] at;                 // a point on the screen (@X,Y) instead of the view's centre
        View window;                // the banner window the view lies in
        Target(View view, Dialog dialog) { this.view = view; this.dialog = dialog; }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    // an id name or a shown text, the top one where several match or the Nth (from 0, in drawing order) for
    // NAME#N; the open dialog first
    private Target find(String name) {
        if (name.isEmpty()) throw new IllegalArgumentException("which view?");
        java.util.regex.Matcher xy = java.util.regex.Pattern.compile("@(\\d+),(\\d+)").matcher(name);
        if (xy.matches()) {
            float d = app.getResources().getDisplayMetrics().density;
            Target t = new Target(activity.getWindow().getDecorView(), null);
            t.at = new float[]{Integer.parseInt(xy.group(1)) * d, Integer.parseInt(xy.group(2)) * d};
            return t;
        }
        int nth = -1;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(name);
        if (m.matches()) {
            name = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            View v = pick(match(shown(dialog.getWindow().getDecorView()), name), nth);
            if (v != null) return new Target(v, dialog);
        }
        for (View b : banners()) {
            View v = pick(match(shown(b), name), nth);
            if (v == null) continue;
            Target t = new Target(v, null);
            t.window = b;
            return t;
        }
        View v = pick(match(shown(activity.getWindow().getDecorView()), name), nth);
        if (v == null) throw new IllegalArgumentException("no view " + name + (nth >= 0 ? "#" + nth : ""));
        return new Target(v, null);
    }

    private static View pick(List<View> found, int nth) {
        if (nth < 0) return found.isEmpty() ? null : found.get(found.size() - 1);
        return nth < found.size() ? found.get(nth) : null;
    }

    private List<View> match(List<View> views, String name) {
        List<View> found = new ArrayList<>();
        for (View v : views) if (name.equals(idName(v))) found.add(v);
        if (found.isEmpty()) for (View v : views)
            if (v instanceof TextView && name.equals(((TextView) v).getText().toString().trim())) found.add(v);
        if (found.isEmpty()) for (View v : views)
            if (v instanceof TextView && ((TextView) v).getHint() != null && name.equals(((TextView) v).getHint().toString())) found.add(v);
        if (found.isEmpty()) for (View v : views)
            if (v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString().trim())) found.add(v);
        if (found.isEmpty()) for (View v : views)      // a view without id or text, by its class (e.g. EditText)
            if (idName(v) == null && name.equals(v.getClass().getSimpleName())) found.add(v);
        return found;
    }

    // views on screen whose centre a touch reaches: no clickable view drawn later covers it
    private static List<View> shown(View root) {
        List<View> all = new ArrayList<>(), list = new ArrayList<>();
        collect(root, all);
        Rect r = new Rect();
        for (int i = 0; i < all.size(); i++) {
            float[] c = centre(all.get(i));
            boolean covered = false;
            for (int j = i + 1; j < all.size() && !covered; j++) {
                View w = all.get(j);
                if (!w.isClickable() || descends(w, all.get(i))) continue;
                int[] at = new int[2];
                w.getLocationInWindow(at);
                covered = c[0] >= at[0] && c[0] < at[0] + w.getWidth() && c[1] >= at[1] && c[1] < at[1] + w.getHeight();
            }
            if (!covered) list.add(all.get(i));
        }
        return list;
    }

    private static boolean descends(View v, View ancestor) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) if (p == ancestor) return true;
        return false;
    }

    private static void collect(View v, List<View> list) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        Rect r = new Rect();
        if (v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(r)) list.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), list);
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static String quote(CharSequence s) {
        return "\"" + s.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"") + "\"";
    }

    // ===================================================================
    // The phone's storage: preferences and settings kept in dir across runs

    private File prefsDir() {
        return app.getSharedPreferencesPath("x").getParentFile();
    }

    private void loadPrefs() throws Exception {
        File[] saved = new File(dir, "shared_prefs").listFiles();
        if (saved == null) return;
        File to = prefsDir();
        to.mkdirs();
        for (File f : saved) if (f.getName().endsWith(".xml"))
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void savePrefs() {
        try {
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        } catch (Throwable e) {
            // pending writes land at the next save
        }
        File[] now = prefsDir().listFiles();
        File to = new File(dir, "shared_prefs");
        to.mkdirs();
        Set<String> names = new HashSet<>();
        try {
            if (now != null) for (File f : now) if (f.getName().endsWith(".xml")) {
                names.add(f.getName());
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            File[] old = to.listFiles();
            if (old != null) for (File f : old) if (!names.contains(f.getName())) f.delete();
        } catch (Exception e) {
            events.add("exception " + e);
        }
    }

    private String read(String name) throws Exception {
        File f = new File(dir, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private void write(String name, String value) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), value.getBytes(StandardCharsets.UTF_8));
    }
}
