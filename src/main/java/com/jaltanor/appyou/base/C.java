package com.jaltanor.appyou.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaltanor.appyou.AppYou;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.PushAlert;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.interfaces.IabIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.others.Line;
import com.jaltanor.appyou.others.Rect;
import com.jaltanor.appyou.utils.Anim;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.ImageUpload;
import com.jaltanor.appyou.utils.JSON;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.MandatoryVersion;
import com.jaltanor.appyou.utils.Perm;
import com.jaltanor.appyou.vc.entry.LoadVC;
import com.jaltanor.appyou.views.segments.NavTitle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/// AppYou root view controller
/** Main activity of the app, manages the list of opened view controllers and the navigation bar,
  * makes shared components accessible */

public class C extends Activity {
    // constants
    public static int SERVER;                           // 0 - Live, 1- Test, 2 - Local
    public static int INITIAL_MENU = 3;
    public static boolean SANDBOX_MODE;                 // enables debug logging and sandbox version text
    public static boolean OFFLINE_MODE;
    public static final int CLEAR = 0x00000000;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int GRAY = 0xFF626262;
    public static final int LIGHT_GRAY = 0xFFCCCCCC;
    public static final int WHITE_50 = 0x80FFFFFF;
    public static final int GREEN = 0xFFB9CC53;
    public static final int PINK = 0xFFAE0073;
    public enum LOAD_ACTION {
        NO_ACTION, AUTO_LOGIN, INFO, LOGIN_USER_PASS,
        LOGIN_FACEBOOK, REG_EMAIL, REG_FACEBOOK, MERGE_FACEBOOK,
        DELETE_ACCOUNT, VIP_PURCHASE, VIP_RECHECK, SET_DEBUG }
    private static float dp = 1.0f;                     // DisplayMetrics::density
    private static float sp = 1.0f;                     // DisplayMetrics::scaledDensity
    private static int statusBarHeight;
    private static int NAV_BAR_HEIGHT = 50;
    private static int maxMemory;                       // max Java heap in MB
    private static int webImageSize;                    // image size chosen by available memory
    // variables
    private static AppYou app;                          // parent for accessing application context
    private static Context appContext;
    private static Resources resources;
    private static Handler handler;                     // main thread handler
    private static Activity activity;                   // root activity

    private static String appVerNumber;
    private static String appVerText;

    private static Point winSize = new Point();         // device screen size
    private static boolean winLarge;                    // large screen - landscape orientation

    private static boolean appActive;

    private static List<VC> openVCs = new List<>();

    private static boolean navBarVisible = false;        // bar starts hidden

    private static boolean navButtonsEnabled = true;    // global nav buttons enable flag

    private static Dict theChars;
    private static Dict countries;                      // all countries parsed from resources

    private static PushAlert actionNotification;

    private static List<PushAlert> pendingNotifications = new List<>();

    // DEBUG
    private static StringBuilder consoleLog = new StringBuilder();

    // remaining private
    private static LoadVC loadVC;                       // load overlay VC
    private static LOAD_ACTION waitLoadAction;          // load action to resume after waiting
    private static Object waitLoadParams;               // load parameters to resume after waiting

    private static boolean quitNow = false;             // quit by clicking back the second time in 3 s.

    // ===================================================================
    // Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the push notification tapped to start the app, for M to open
        setActionNotification((PushAlert) getIntent().getParcelableExtra("pushAlert"));

        // don't init again if already initialized (class level)
        if (app != null) return;

        // initialize root class variables
        C.init(this);

        // set main layout
        setContentView(R.layout.activity_c);
        updateDisplaySizes();

        // check mandatory app version
        new MandatoryVersion.Check() {
            @Override protected void handler(boolean success) {
                // force update - open UPDATE
                if (success) {
                    C.open(VC.ID.UPDATE,null);
                }
            }
        };

        // start app logic
        C.load(LOAD_ACTION.AUTO_LOGIN);
    }

    // !!! shared static init
    public static void init(Activity activity) {
        // initialize main variables
        C.app = (AppYou)activity.getApplication();
        C.appContext = activity.getApplicationContext();
        C.resources = C.appContext.getResources();
        handler = new Handler(Looper.getMainLooper());

        // get maximum memory from VM (in MB)
        maxMemory = (int)Math.round(Runtime.getRuntime().maxMemory() / 1048576.0);
        LOG("MEMORY AVAILABLE: %d mb", maxMemory);
        // web image size depends on available memory
        webImageSize = 350;
        // Example: 20 MB heap gives 200 px images; anything above 32 MB keeps 350.
        if (maxMemory <= 16) webImageSize = 160;
        else if (maxMemory <= 24) webImageSize = 200;
        else if (maxMemory <= 32) webImageSize = 240;

        // parse countries list from resources
        countries = (Dict)new JSON(C.S(R.string.countries)).parse();

        appVerNumber = "2.3";
        switch (SERVER) {
            case 0:
                // SANDBOX_MODE changes the version text only for server 0.
                appVerText = SANDBOX_MODE ? C.SF("v%s (live-sandbox)",appVerNumber) : C.SF("v%s",appVerNumber);
                break;
            case 1:
                appVerText = C.SF("v%s (testing)",appVerNumber);
                break;
            case 2:
            default:
                appVerText = C.SF("v%s (local)",appVerNumber);
                break;
        }

        // Set last; appIsRunning() reports true from here until onDestroy clears it.
        C.activity = activity;
    }

    // a push notification tapped while the app runs (singleTask), for M to open on resume
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setActionNotification((PushAlert) intent.getParcelableExtra("pushAlert"));
    }

    @Override protected void onResume() {
        super.onResume();

        appActive = true;

        for (VC vc : openVCs) vc.resume();
    }


    @Override protected void onPause() {
        super.onPause();

        appActive = false;
        for (VC vc : openVCs) vc.pause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // update display sizes only if no image upload is in progress
        if (ImageUpload.current == null) updateDisplaySizes();
    }

    // ===================================================================
    // Callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // upload dialog = ImageUpload
            case 15301:
                if (ImageUpload.current != null && resultCode == RESULT_OK)
                    ImageUpload.current.imageResult(data.getData());
                break;
            case 15302:
                if (ImageUpload.current != null && resultCode == RESULT_OK)
                    ImageUpload.current.imageResult(null);
                break;
            // IAP
            case 15303:
                IabIT.purchaseResult(resultCode,data);
                break;
            // FACEBOOK login
            default:
                // Every request code not matched above goes to the Facebook callback manager.
                FaceIT.getCallbackManager().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // send result to processing
        Perm.processResult(requestCode,grantResults);
    }

    @Override public void onBackPressed() {
        // others - dismiss main object in set
        for (int i = openVCs.size() - 1; i >= 0; i--) if (openVCs.get(i).back()) return;

        // if no VC was processed, deliver back press to LoadVC which cannot be back popped
        if (loadVC != null) loadVC.back();
    }

    // ===================================================================

    private void updateDisplaySizes() {
        getWindowManager().getDefaultDisplay().getSize(winSize);

        dp = resources.getDisplayMetrics().density;
        sp = resources.getDisplayMetrics().scaledDensity;

        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Without the system dimension the height keeps its previous value, 0 at start.
        if (id > 0) statusBarHeight = resources.getDimensionPixelSize(id);

        winLarge = resources.getBoolean(R.bool.screen_large);
        // Small screens are locked to portrait, large ones to landscape following the sensor.
        if (!winLarge) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onDestroy() {
        C.activity = null;           // cannot be used anymore

        FaceIT.closeClass();

        super.onDestroy();

        // Ends the whole process, so every static here starts fresh on the next launch.
        System.exit(0);
    }

    // ===================================================================
    // Static management methods

    // shared components getters
    public static Resources resources() {
        return resources;
    }
    public static int maxMemory() {
        return maxMemory;
    }
    public static int webImageSize() {
        return webImageSize;
    }
    public static int statusBarHeight() {
         return statusBarHeight;
    }

    public static Activity activity() {
        return activity;
    }
    public static RelativeLayout layout() {
        return (RelativeLayout)activity.findViewById(R.id.layout);
    }

    public static boolean appIsActive() {
        return appActive;
    }
    public static boolean appIsRunning() {
        return activity != null;
    }
    public static void setAppActive(boolean appActive) {
        C.appActive = appActive;
    }

    public static String appVerNumber() { return appVerNumber; }
    public static String appVerText() { return appVerText; }

    // window height excludes the status bar and the nav bar if visible
    public static int winWidth() {
        return winSize.x;
    }
    public static int winHeight() {
        // Example: 1920 px screen, 75 px status bar, 150 px nav bar while visible gives 1695.
        return winSize.y - statusBarHeight - (navBarVisible ? navBarHeight() : 0);
    }
    public static int winFullHeight() {
        return  winSize.y - statusBarHeight;
    }
    public static boolean winLarge() {
        return winLarge;
    }
    public static int navBarHeight() {
        return dp(NAV_BAR_HEIGHT);
    }
    public static int barHeight() {
        // Status bar plus nav bar, whether or not the nav bar is currently visible.
        return C.statusBarHeight + C.dp(NAV_BAR_HEIGHT);
    }

    public static List<PushAlert> pendingNotifications() { return pendingNotifications; }

    public static PushAlert actionNotification() { return actionNotification; }
    public static void setActionNotification(PushAlert actionNotification) { C.actionNotification = actionNotification; }

    // !!! thread execution
    public static void runOnMain(Runnable runnable) {
        // Requires init to have created the handler first.
        handler.post(runnable);
    }
    public static void runDelayed(final long millis, Runnable runnable) {
        handler.postDelayed(runnable, millis);
    }

    // load management
    public static void load(LOAD_ACTION action, Object... params) {
        if (loadVC == null) {
            loadVC = (LoadVC) VC.create(VC.ID.LOAD);
            // Created lazily and reused across loads until the first full-size VC opens.
            loadVC.put(true);   // set cannot back pop flag
        }

        // update and show spinner with appropriate text
        loadVC.loadAction = action;
        // Packing rule: no params gives null, one param is stored unwrapped, two or more keep the
        // whole array. endWaiting passes its saved Object as a single argument, so it comes back
        // here unchanged, null included.
        loadVC.params = params.length == 0 ? null : (params.length == 1 ? params[0] : params);

        // hide navbar if visible
        if (navBarVisible) {
            navBarVisible = false;
            navBarHide();
            navButtonLeftNone();
            navButtonRightNone();
        }

        // willOpen runs right away; didOpen waits until the existing stack has closed.
        loadVC.willOpen();

        // clear all other views first (if not empty) - remove from here == remove from array
        if (openVCs.size() > 0) {
            // cancel all children non-animatedly
            for (int i = 1; i < openVCs.size(); i++) openVCs.get(i).fade();
            // close root
            openVCs.getFirst().close(new VC.Handler() {
                @Override public void action(VC vc) {
                    // close all others
                    for (int i = 1; i < openVCs.size(); i++) {
                        openVCs.get(i).pause();
                        openVCs.get(i).destroy();
                        openVCs.get(i).didClose();
                        openVCs.get(i).childVC = null;
                    }
                    // close root
                    openVCs.getFirst().pause();
                    openVCs.getFirst().didClose();
                    openVCs.clear();

                    // The overlay counts as open only after the old stack is gone.
                    loadVC.didOpen();
                }
            });
        }
        else loadVC.didOpen();
    }

    // set loadVC to top, waiting for manual or automatic load continuation
    public static void waitFor(final String reason) {
        // Posted to the main thread so it can be called from any thread; all stack and view
        // changes below then run on the UI thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // create load VC if not already there
                if (loadVC == null) {
                    loadVC = (LoadVC) VC.create(VC.ID.LOAD);
                    loadVC.put(true);
                }

                // store parameters to be used when loading continues
                waitLoadAction = loadVC.loadAction;
                waitLoadParams = loadVC.params;

                // suspend load action
                loadVC.loadAction = LOAD_ACTION.NO_ACTION;
                loadVC.params = null;
                // Called on every wait, even when the overlay already exists.
                loadVC.willOpen();  // invoke every time

                // clear other views
                if (openVCs.size() > 0) {
                    // cancel all children non-animatedly
                    for (int i = 1; i < openVCs.size(); i++) openVCs.get(i).fade();
                    // close root
                    openVCs.getFirst().close(new VC.Handler() {
                        @Override public void action(VC vc) {
                            // close all others
                            for (int i = 1; i < openVCs.size(); i++) {
                                openVCs.get(i).pause();
                                openVCs.get(i).destroy();
                                openVCs.get(i).didClose();
                                openVCs.get(i).childVC = null;
                            }
                            // close root
                            openVCs.getFirst().pause();
                            openVCs.getFirst().didClose();
                            openVCs.clear();

                            // log out
                            Me.logout();

                            // show waiting screen
                            open(VC.ID.WAIT,reason,null);
                        }
                    });
                }
                else open(VC.ID.WAIT,reason,null);
            }
        });
    }

    // continue loading from LoadVC
    public static void endWaiting() {
        // if not set by any screen, fall to auto login
        if (waitLoadAction == LOAD_ACTION.NO_ACTION) waitLoadAction = LOAD_ACTION.AUTO_LOGIN;

        // Resumes the load that was suspended by waitFor, with its original parameters.
        load(waitLoadAction, waitLoadParams);
    }

    // new VC opening: maintain and hide nav bar if necessary
    public static void open(VC.ID vcId, VC.Conf conf) {
        open(vcId,null, conf);
    }
    public static void open(VC.ID vcId, final Object param, VC.Conf conf) {
        final VC vc = VC.create(vcId);

        // check if vcId is existing
        if (vc == null) return;

        vc.params = param;
        // default open line = center of the screen
        vc.openLine = new Line(winSize.x / 2, winHeight() / 2,0);

        vc.frame = new Rect(0,0,winSize.x,winHeight());

        // callback for VC settings
        if (conf != null) conf.configure(vc);

        // link as child of the current top unless the parent was set by conf
        if (openVCs.size() > 0) {
            // A conf that set the parent itself keeps that link; otherwise the previous top
            // becomes the parent.
            if (conf == null || !conf.parentSet) openVCs.getLast().childVC = vc;

            // set open line position according to nav bar visibility
            if (openVCs.getLast().requiresNavBar) vc.openLine.y += navBarHeight();
        }

        // put view on top of the stack
        openVCs.add(vc);

        // nav bar: set visibility state properly both for opening and closing VC
        // correct vc frame located beneath or above navBar
        if (vc.requiresNavBar != navBarVisible) {
            // Measured before navBarVisible changes, because winHeight() subtracts the nav bar
            // only while it is visible; reading it after the flag flips would compare against the
            // wrong height and skip the resize.
            boolean fullScreen = vc.frame.height == winHeight();

            navBarVisible = vc.requiresNavBar;
            if (navBarVisible) {
                // Example: winHeight() 1695 with the bar visible, bar 150 px; a frame of 1695
                // shrinks to 1545 so the new VC sits below the bar.
                if (fullScreen) vc.frame.height -= navBarHeight();      // open: full screen resize
                navBarShow();
            }
            else {
                // The frame was built from winHeight() while the bar was still counted, so it
                // grows back by the bar height to fill the space the bar leaves.
                if (fullScreen) vc.frame.height += navBarHeight();      // close: full screen resize
                navBarHide();
            }
        }

        // finally open orderly
        vc.willOpen();
        vc.open(new VC.Handler() {
            @Override public void action(VC vc) {
                // destroy underlying LoadVC once the first full size VC is open
                if (vc.fullSize() && openVCs.size() == 1 && loadVC != null) {
                    loadVC.destroy();
                    loadVC.didClose();
                    loadVC = null;
                }

                vc.didOpen();
                vc.didBecomeActive();
                vc.resume();

                if (vc.openedHandler != null) vc.openedHandler.action(vc);
            }
        });
    }

    // close the topmost VC with given id
    public static void close(VC.ID id) {
        for (int i = openVCs.size()-1; i >= 0; i--)
            if (openVCs.get(i).id == id) {
                close(openVCs.get(i));
                return;
            }
    }

    // fades all children above vc, closes vc and removes them all from the stack
    public static boolean close(VC vc) {
        // underlying root VC cannot be closed
        if (vc == openVCs.getFirst() || !openVCs.contains(vc)) return false;

        int iVC = openVCs.indexOf(vc);

        // fade all VCs above
        for (int i = iVC + 1; i < openVCs.size(); i++) openVCs.get(i).fade();

        // Runs before the close animation; closedHandler runs only after the VC has left the
        // stack.
        if (vc.closingHandler != null) vc.closingHandler.action(vc);

        // nav bar: set visibility state properly both for opening and closing VC
        boolean prevNavBar = iVC > 0 && openVCs.get(iVC - 1).requiresNavBar;
        if (prevNavBar != navBarVisible) {
            navBarVisible = prevNavBar;
            if (navBarVisible) navBarShow();
            else navBarHide();
        }

        vc.close(new VC.Handler() {
            @Override public void action(VC vc) {
                // error check - skip if nothing is there
                if (!openVCs.contains(vc)) return;

                // close all VCs above
                while (openVCs.getLast() != vc) {
                    openVCs.getLast().pause();
                    openVCs.getLast().destroy();
                    openVCs.getLast().didClose();
                    openVCs.removeLast();
                    // After each removal the new top stops pointing at the removed child.
                    openVCs.getLast().childVC = null;
                }

                // safe to truncate final VC now
                openVCs.getLast().pause();
                openVCs.getLast().didClose();
                openVCs.removeLast();
                openVCs.getLast().childVC = null;

                // make new top active, but do not fire resume
                openVCs.getLast().didBecomeActive();

                // closed VC notifier
                if (vc.closedHandler != null) vc.closedHandler.action(vc);
            }
        });

        return true;
    }

    // remove VC and all VCs above it from the stack without closing them
    public static void take(VC vc) {
        if (vc == null || !openVCs.contains(vc)) return;

        // remove all VCs above
        while (openVCs.getLast() != vc && openVCs.size() > 1) openVCs.removeLast();

        // remove selected VC
        openVCs.removeLast();
    }

    // get top VC id
    public static VC.ID topVC() {
        // An empty stack reports LOAD, since only the load overlay can be showing then.
        return openVCs.size() == 0 ? VC.ID.LOAD : openVCs.getLast().id;
    }
    // get top VC params, if any
    public static Object topVcParams() {
        return openVCs.size() > 0 ? openVCs.getLast().params : null;
    }

    // checks for given view controller id if any instance is opened
    public static boolean vcIsOpen(VC.ID id) {
        for (VC vc : openVCs) if (vc.id == id) return true;
        return false;
    }

    public static String consoleLog() {
        return consoleLog.toString();
    }

    public static void quit() {
        // A second call within 3000 ms finishes the activity; the first only shows the hint and
        // arms the flag.
        if (quitNow) quitNow();
        else {
            Toast.makeText(activity, C.S(R.string.exit_confirm), Toast.LENGTH_LONG).show();
            quitNow = true;
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    quitNow = false;
                }
            },3000);
        }
    }

    public static void quitNow() {
        activity.finish();
    }
    // ===================================================================
    // Navigation bar
    private static void navBarShow() {
        final View navBar = activity.findViewById(R.id.navBar);
        // Made visible before the height animates up from 0.
        navBar.setVisibility(View.VISIBLE);
        new Anim(0,navBarHeight(),500,Anim.Ease.OUT){
            @Override protected void update(float val) {
                V.l(navBar,new double[]{V.HEIGHT,val});
            }
        };
    }

    private static void navBarHide() {
        final View navBar = activity.findViewById(R.id.navBar);
        new Anim(navBarHeight(),0,500,Anim.Ease.OUT){
            @Override protected void update(float val) {
                V.l(navBar,new double[]{V.HEIGHT,val});
            }
            // Hidden only once the collapse animation has reached 0.
            @Override protected void finished() { navBar.setVisibility(View.GONE); }
        };
    }

    public static boolean navButtonsEnabled() {
        // Clicks pass only with a VC on the stack, that VC allowing them, no global disable and no
        // VC animation running.
        return openVCs.size() > 0 && openVCs.getLast().navButtonsEnabled && navButtonsEnabled && !VC.animationInProgress();
    }
    // globally disable nav buttons temporarily
    public static void navButtonsTempDisable(boolean disable) {
        navButtonsEnabled = !disable;
    }

    public static abstract class NavButtonHandler implements View.OnClickListener {
        // declare final so that inheriting classes can't override the condition
        @Override public final void onClick(View v) {
            // The check lives in this final method so subclasses cannot skip it.
            if (!navButtonsEnabled()) return;
            onClick();
        }

        protected abstract void onClick();      // don't duplicate View param
    }

    public static void navButtonLeft(String title, NavButtonHandler handler) {
        // text variant - automatic width extension
        final T t = (T)activity.findViewById(R.id.navBtLeft);
        t.setText(title);
        t.clearBckg();
        t.setOnClickListener(handler);
        V.l(t,new double[]{V.WIDTH, V.WRAP_CONTENT});
    }
    public static void navButtonLeft(int icon, NavButtonHandler handler) {
        // image variant - fixed width for matching title
        final T t = (T)activity.findViewById(R.id.navBtLeft);
        t.setText("");
        t.setBckg(icon);
        t.setOnClickListener(handler);
        V.l(t, new double[]{V.WIDTH, C.dp(NAV_BAR_HEIGHT)});
    }

    public static void navButtonLeftNone() {
        // remove listener
        final T t = (T)activity.findViewById(R.id.navBtLeft);
        t.setText("");
        t.clearBckg();
        t.setOnClickListener(null);
        V.l(t,new double[]{V.WIDTH, C.dp(NAV_BAR_HEIGHT)});
    }

    public static void navButtonRight(String title, NavButtonHandler handler) {
        // text variant - automatic width extension
        final T t = (T)activity.findViewById(R.id.navBtRight);
        t.setText(title);
        t.clearBckg();
        t.setOnClickListener(handler);
        V.l(t,new double[]{V.WIDTH, V.WRAP_CONTENT});

        // reset layout after messages icon
        if (t.getPaddingBottom() != 0) C.navButtonRightReset(t);
    }
    public static void navButtonRight(int res, NavButtonHandler handler) {
        // image variant - fixed width for matching title
        final T t = (T)activity.findViewById(R.id.navBtRight);
        t.setText("");
        t.setBckg(res);
        t.setOnClickListener(handler);
        V.l(t, new double[]{V.WIDTH, C.dp(NAV_BAR_HEIGHT)});

        // messages button: smaller text with bottom padding
        if (res == R.drawable.nav_button_2) {
            // A nonzero bottom padding marks the messages layout; the other right-button methods
            // and navButtonRightMessageNum test for it.
            if (t.getPaddingBottom() == 0) {
                t.setTextSize(12f);
                t.setPadding(C.dp(32),0,0,C.dp(14));
                t.setGravity(Gravity.CENTER);
            }
        }
        else if (t.getPaddingBottom() != 0) C.navButtonRightReset(t);
    }
    // update messages button with the number of new messages
    public static void navButtonRightMessageNum(int num) {
        // skip if no messages button was set
        final T t = (T)activity.findViewById(R.id.navBtRight);
        // Only acts while the messages layout is in place.
        if (t.getPaddingBottom() == 0) return;

        // Zero shows the plain icon with no text; any other count picks the numbered icon and
        // prints the number.
        t.setBckg(num == 0 ? R.drawable.nav_button_2 : R.drawable.nav_button_2_num);
        t.setText(num == 0 ? "" : Integer.toString(num));
    }


    public static void navButtonRightNone() {
        final T t = (T)activity.findViewById(R.id.navBtRight);
        t.setText("");
        t.clearBckg();
        t.setOnClickListener(null);
        V.l(t, new double[]{V.WIDTH, C.dp(NAV_BAR_HEIGHT)});

        // invoke reset layout after messages icon
        if (t.getPaddingBottom() != 0) C.navButtonRightReset(t);
    }

    public static void navButtonRightReset(T t) {
        t.setTextSize(16f);
        t.setPadding(0,0,0,0);
        t.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    }

    public static NavTitle navTitle() {
        return (NavTitle) activity.findViewById(R.id.navTitle);
    }

    // ===================================================================
    // Desktop/Android methods

    // Account logout
    public static void logOut() {
        new SiteIT(SiteIT.ACTION.DELETE_DEVICE_TOKEN);

        // delete account data
        Me.deleteData();

        // Facebook logout
        if (FaceIT.getAccessToken() != null) new FaceIT(FaceIT.ACTION.LOGOUT);

        // clear cached search settings
        AppSettings.clear("listingViewStyle");
        AppSettings.clear("searchDistance");
        AppSettings.clear("searchGender");
        AppSettings.clear("searchAgeFrom");
        AppSettings.clear("searchAgeTo");

        // clear stored purchase receipts
        AppSettings.clear("theAppReceipt");
        AppSettings.clear("theAppReceiptOnServer");
        AppSettings.clear("theAppReceiptTransactionId");
        AppSettings.clear("serverReceiptLastRefreshDate");

        // load info screen
        load(LOAD_ACTION.INFO);
    }

    public static void gotoPlayStore() {
        try {
            Intent playStoreIntent = C.playIntentForUrl("market://details");
            activity.startActivity(playStoreIntent);
        }
        // no Google Play Store app is installed -> open browser.
        catch (ActivityNotFoundException e) {
            // The same details page opened through a browser.
            Intent webIntent = C.playIntentForUrl("http://play.google.com/store/apps/details");
            activity.startActivity(webIntent);

        }
    }

    private static Intent playIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(C.SF("%s?id=%s", url, appContext.getPackageName())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    // ===================================================================
    // Social interface

    public static void share(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, C.S(R.string.invite_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(sendIntent, C.S(R.string.invite)));
    }

    // ===================================================================
    // External URL and server links

    public static boolean checkInternet() {
        ConnectivityManager connec = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ARE WE CONNECTED TO THE NET
        NetworkInfo activeNetwork;
        if (connec != null) {
            activeNetwork = connec.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) return false;
        }
        return true;
    }

    // ===================================================================

    // hide the soft keyboard
    public static void keyboardDismiss() {
        ((InputMethodManager)app.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(layout().getWindowToken(), 0);
    }

    // return app preferences in app context
    public static SharedPreferences getSharedPreferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // ===================================================================
    // Static info getters

    // webpage url according to server selection
    public static String webpageUrl() {
        switch (SERVER) {
            case 0: return C.S(R.string.WebpageUrlLive);
            case 1: return C.S(R.string.WebpageUrlTest);
            case 2:
            default: return C.S(R.string.WebpageUrlLocal);
        }
    }

    public static String siteApiUrl() {
        switch (SERVER) {
            case 0: return C.S(R.string.SiteApiUrlLive);
            case 1: return C.S(R.string.SiteApiUrlTest);
            case 2:
            default: return C.S(R.string.SiteApiUrlLocal);
        }
    }

    // no local
    public static String statsApiUrl() {
        // Test and local both use the test stats URL.
        return SERVER != 0 ? C.S(R.string.StatsApiUrlTest) : C.S(R.string.StatsApiUrlLive);
    }

    public static Dict chars() {
        return theChars;
    }
    public static void setChars(Dict theChars) { C.theChars = theChars; }
    public static Dict countries() {
        return countries;
    }

    // ===================================================================
    // Static text/general methods

    public static String S(int resId) {
        return appContext.getString(resId);
    }

    public static String SF(String format, Object... params) {
        return String.format(format,params);
    }

    public static String urlEncode(String string) {
        try {
            // UTF-8 is always supported in Java, so the catch is not expected to run.
            return URLEncoder.encode(string,"UTF-8");
        }
        catch(UnsupportedEncodingException e) { throw new Error(); }
    }
    public static String capitalize(String string) {
        // Expects at least one character; "hELLO" becomes "Hello".
        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    // generic density scale
    public static int dp(float value) {
        // Truncates toward zero, e.g. 50 at density 2.625 is 131.25, giving 131.
        return (int) (value * dp);
    }   // cast to int
    public static int sp(float value) {
        return (int) (value * sp);
    }

    public static void LOG(String format, Object... params) {
        // log in sandbox mode only
        if (SANDBOX_MODE) {
            String s;
            try {
                // Formatting errors fall back to logging the raw format string.
                s = C.SF(format, params);
            }
            // if fails, log original format string
            catch (Exception e) {
                consoleLog.append(format);
                consoleLog.append("\n");
                Log.d("AppYou", format);
                return;
            }
            catch (Throwable e) {
                consoleLog.append("");
                consoleLog.append("\n");
                Log.d("AppYou", "");
                throw e;
            }
            consoleLog.append(s);
            consoleLog.append("\n");
            Log.d("AppYou", s);
        }
    }

    // wraps index into range [0, size)
    public static int loopNum(int index, int size) {
        // Size must be positive. Examples with size 5: 7 gives 2, -7 gives 3, 3 stays 3.
        if (index >= 0 && index < size) return index;
        else if (index >= size) return index % size;
        else {
            while (index < 0) index += size;
            return index;
        }
    }
    public static <T> T arrayGetLooped(List<T> array, int index) {
        // An empty list returns null instead of wrapping into a size of 0.
        if (array.size() == 0) return null;
        return array.get(loopNum(index, array.size()));
    }

    // ===================================================================
    // View ids

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // API 17 and later use the platform generator; older versions count from 1 up to
        // 0x00FFFFFF.
        if (Build.VERSION.SDK_INT >= 17) return View.generateViewId();
        else {
            for (;;) {
                // If another thread advances the counter first, compareAndSet fails and the loop
                // retries, so each id is handed out once.
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) return result;
            }
        }
    }

    // ===================================================================

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent( event);
    }

}
